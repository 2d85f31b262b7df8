// Stand-in for the shrunk support library's AppCompatActivity (android.support.v7.a.d): a plain
// android.app.Activity whose e() hands out its fragment manager.
package android.support.v7.a;

import android.app.Activity;
import android.support.v4.a.r;

public class d extends Activity {

    // getSupportFragmentManager(): the activity's framework fragment manager.
    public r e() {
        return new r(getFragmentManager());
    }
}
