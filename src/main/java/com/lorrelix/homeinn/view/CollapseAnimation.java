/*
 * Animates a view's height from fromHeight to toHeight over 300 ms. Each frame writes the height
 * into the LayoutParams captured at construction and requests layout. The end callback fires once,
 * when the final frame is reached.
 */
package com.lorrelix.homeinn.view;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public final class CollapseAnimation extends Animation {
	private View targetView = null;
	private ViewGroup.LayoutParams layoutParams = null;
	private int fromHeight = 0;
	private int toHeight = 0;
	private OnAnimationEnd listener;
	private boolean ended = false;

	/**
	 * LayoutParams are captured once here, so the target needs layout params before the animation
	 * is built.
	 */
	private CollapseAnimation(View targetView, int toHeight) {
		this.setDuration(300l);
		this.setFillAfter(true);
		this.targetView = targetView;
		layoutParams = targetView.getLayoutParams();
		this.toHeight = toHeight;
	}

	/**
	 * The argument order is toHeight then fromHeight, the reverse of ExpandAnimation.
	 */
	public CollapseAnimation(View targetView, int toHeight, int fromHeight) {
		this(targetView, toHeight);
		this.toHeight = toHeight;
		this.fromHeight = fromHeight;
	}

	/**
	 * Only the view changes; height updates still go to the LayoutParams object captured at
	 * construction.
	 */
	public final void setTargetView(View targetView) {
		this.targetView = targetView;
	}

	@Override
	protected final void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);
		// Example from 300 to 0 at time 0.5: 300 + (int)(-150) = 150.
		if (interpolatedTime < 1.0f) {
			ended = false;
			layoutParams.height = fromHeight
					+ (int) ((toHeight - fromHeight) * interpolatedTime);
			targetView.setLayoutParams(layoutParams);
			targetView.requestLayout();
		} else if (!ended) {
			ended = true;
			layoutParams.height = toHeight;
			targetView.setLayoutParams(layoutParams);
			targetView.requestLayout();

			if (listener != null)
				listener.onEnd();

		}
	}

	public interface OnAnimationEnd {
		void onEnd();
	}

	public final CollapseAnimation setOnEnd(OnAnimationEnd listener) {
		this.listener = listener;
		return this;
	}

}
