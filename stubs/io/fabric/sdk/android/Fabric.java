// Stand-in for Fabric (io.fabric.sdk.android.Fabric): starting it with kits does nothing.
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {

    private Fabric() {
    }

    public static Fabric with(Context context, Crashlytics... kits) {
        return new Fabric();
    }
}
