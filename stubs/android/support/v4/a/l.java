// Stand-in for the shrunk support library's DialogFragment (android.support.v4.a.l): an
// android.app.DialogFragment whose j() hands out the activity under the support library's type and
// which shows itself through the shrunk fragment manager.
package android.support.v4.a;

import android.app.DialogFragment;
import android.support.v7.a.d;

public class l extends DialogFragment {

    // getActivity
    public d j() {
        return (d) getActivity();
    }

    public void show(r manager, String tag) {
        show(manager.manager, tag);
    }
}
