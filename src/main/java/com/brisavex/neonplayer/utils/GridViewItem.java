/*
 * Square image view for grid cells: its height always follows the width it is given.
 */
package com.brisavex.neonplayer.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GridViewItem extends ImageView {

	public GridViewItem(Context context) {
		super(context);

	}

	public GridViewItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GridViewItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Passing the width spec for both dimensions makes the measured height equal the width, so
		// each cell keeps a 1:1 shape.
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);

	}

}
