// Stand-in for the shrunk MPAndroidChart's ComponentBase (charting.c.b): a chart part (axis, legend,
// description) that can be switched off.
package com.github.mikephil.charting.c;

public class b {

    private boolean enabled = true;

    // setEnabled
    public void d(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
