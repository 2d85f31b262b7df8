// Stand-in for the shrunk support library's FragmentPagerAdapter (android.support.v4.a.w): gives the
// ViewPager stand-in its pages, each put into the pager through the fragment manager given here.
package android.support.v4.a;

import android.view.ViewGroup;

public abstract class w {

    private final r manager;

    public w(r manager) {
        this.manager = manager;
    }

    // getItem: the fragment of page `position`
    public abstract m a(int position);

    // getCount
    public abstract int b();

    // Used by ViewPager: shows page `position` in the pager in place of the page it showed before.
    public void showPage(ViewGroup pager, int position) {
        manager.beginTransaction().replace(pager.getId(), a(position), "android:switcher:" + pager.getId() + ":" + position).commit();
    }
}
