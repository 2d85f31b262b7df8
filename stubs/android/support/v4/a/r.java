// Stand-in for the shrunk support library's FragmentManager (android.support.v4.a.r): hands on to
// android.app.FragmentManager.
package android.support.v4.a;

import android.app.FragmentManager;

public class r {

    final FragmentManager manager;

    public r(FragmentManager manager) {
        this.manager = manager;
    }

    public m findFragmentByTag(String tag) {
        return (m) manager.findFragmentByTag(tag);
    }

    public FragmentTransactionStandIn beginTransaction() {
        return new FragmentTransactionStandIn(manager.beginTransaction());
    }
}
