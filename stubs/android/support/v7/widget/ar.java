// Stand-in for the shrunk support library's PopupMenu (android.support.v7.widget.ar): hands on to
// android.widget.PopupMenu.
package android.support.v7.widget;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

public class ar {

    // OnMenuItemClickListener
    public interface b {
        boolean a(MenuItem item);
    }

    private final PopupMenu menu;

    public ar(Context context, View anchor) {
        menu = new PopupMenu(context, anchor);
    }

    // getMenuInflater
    public MenuInflater b() {
        return menu.getMenuInflater();
    }

    // getMenu
    public Menu a() {
        return menu.getMenu();
    }

    // setOnMenuItemClickListener
    public void a(final b listener) {
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return listener.a(item);
            }
        });
    }

    // show
    public void c() {
        menu.show();
    }
}
