// Stand-in for the shrunk support library's Fragment (android.support.v4.a.m): an
// android.app.Fragment whose screens override the framework's own callbacks; j() and m() hand out
// the activity and the child fragment manager under the support library's types.
package android.support.v4.a;

import android.app.Fragment;
import android.support.v7.a.d;

public class m extends Fragment {

    // getActivity
    public d j() {
        return (d) getActivity();
    }

    // getChildFragmentManager
    public r m() {
        return new r(getChildFragmentManager());
    }
}
