/*
 * A LinearLayout whose touch listener consumes every event that reaches the layout itself, so
 * those touches do not fall through to views beneath it. Any listener set later is ignored and the
 * blocker is installed again.
 */
package com.lorrelix.homeinn.base.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class ProgressLayout extends LinearLayout {

	public ProgressLayout(Context context) {
		this(context, null);
	}

	public ProgressLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ProgressLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// installs the touch blocker through the overridden setOnTouchListener
		setOnTouchListener(null);

	}

	@Override
	public void setOnTouchListener(OnTouchListener l) {
		// The argument is discarded, so callers cannot replace the blocker.
		super.setOnTouchListener(touchBlocker);
	}

	/**
	 * The initializer runs after the superclass constructor returns and before the constructor
	 * body, so setOnTouchListener(null) there installs a non-null blocker.
	 */
	private TouchBlocker touchBlocker = new TouchBlocker();

	private final class TouchBlocker implements OnTouchListener {

		@Override
		public final boolean onTouch(View v, MotionEvent event) {
			return true;
		}

	}
}
