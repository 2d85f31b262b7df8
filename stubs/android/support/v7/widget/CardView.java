// Stand-in for the support library's CardView (android.support.v7.widget.CardView): a FrameLayout
// whose card colour and elevation are its background colour and elevation.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CardView extends FrameLayout {

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCardBackgroundColor(int color) {
        setBackgroundColor(color);
    }

    public void setCardElevation(float elevation) {
        setElevation(elevation);
    }
}
