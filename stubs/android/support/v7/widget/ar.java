// Stand-in for the shrunk support library's PopupMenu (android.support.v7.widget.ar): the PopupMenu
// stand-in under its shrunk member names.
package android.support.v7.widget;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

public class ar extends PopupMenu {

    // OnMenuItemClickListener
    public interface b {
        boolean a(MenuItem item);
    }

    public ar(Context context, View anchor) {
        super(context, anchor);
    }

    // getMenuInflater
    public MenuInflater b() {
        return getMenuInflater();
    }

    // getMenu
    public Menu a() {
        return getMenu();
    }

    // setOnMenuItemClickListener
    public void a(final b listener) {
        setOnMenuItemClickListener(new OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return listener.a(item);
            }
        });
    }

    // show
    public void c() {
        show();
    }
}
