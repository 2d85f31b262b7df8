// Stand-in for the shrunk support library's AppCompatActivity (android.support.v7.a.d): a plain
// android.app.Activity that hands out its fragment manager under the support library's type.
package android.support.v7.a;

import android.app.Activity;
import android.support.v4.a.r;

public class d extends Activity {

    // The activity's framework fragment manager.
    public r getSupportFragmentManager() {
        return new r(getFragmentManager());
    }
}
