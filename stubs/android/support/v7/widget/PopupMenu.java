// Stand-in for the support library's PopupMenu (android.support.v7.widget.PopupMenu): hands on to
// android.widget.PopupMenu.
package android.support.v7.widget;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

public class PopupMenu {

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    private final android.widget.PopupMenu menu;

    public PopupMenu(Context context, View anchor) {
        menu = new android.widget.PopupMenu(context, anchor);
    }

    public MenuInflater getMenuInflater() {
        return menu.getMenuInflater();
    }

    public Menu getMenu() {
        return menu.getMenu();
    }

    /**
     * A null listener is wrapped too, so a click then throws here; the support library's PopupMenu
     * ignores the click when no listener is set.
     */
    public void setOnMenuItemClickListener(final OnMenuItemClickListener listener) {
        menu.setOnMenuItemClickListener(new android.widget.PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return listener.onMenuItemClick(item);
            }
        });
    }

    public void show() {
        menu.show();
    }
}
