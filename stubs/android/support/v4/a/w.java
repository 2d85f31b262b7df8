// Stand-in for the shrunk support library's FragmentPagerAdapter (android.support.v4.a.w): gives the
// ViewPager stand-in its pages, each put into the pager through the fragment manager given here.
package android.support.v4.a;

import android.view.ViewGroup;

public abstract class w {

    private final r manager;

    public w(r manager) {
        this.manager = manager;
    }

    // The fragment of page `position`.
    public abstract m getItem(int position);

    public abstract int getCount();

    // Used by ViewPager: shows page `position` in the pager in place of the page it showed before.
    public void showPage(ViewGroup pager, int position) {
        // Unlike the library, never reuses tagged pages.
        manager.beginTransaction().replace(pager.getId(), getItem(position), "android:switcher:" + pager.getId() + ":" + position).commit();
    }
}
