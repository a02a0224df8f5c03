/*
 * A RelativeLayout for grid cells whose height follows the width it is given, so each cell lays
 * out as a square.
 */
package com.pelmezo.android.fullcloud.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Layout that measures itself square, using the width spec for both dimensions.
 */
public class SquareGridViewItem extends RelativeLayout {

	public SquareGridViewItem(Context context) {
		super(context);
		init(context);
	}

	public SquareGridViewItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SquareGridViewItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A cell offered exactly 120px of width also measures 120px tall, whatever height the
		// parent offered, because the height spec is discarded.
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}
	

}
