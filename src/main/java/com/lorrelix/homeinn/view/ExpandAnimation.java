/*
 * Animates a view's height from fromHeight to toHeight over 500 ms, writing each frame into the
 * LayoutParams captured at construction. The constructor immediately sets the starting height and
 * makes the view visible, so it appears at that height before the animation begins. A one-time
 * callback runs when the final frame is reached.
 */
package com.lorrelix.homeinn.view;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public final class ExpandAnimation extends Animation {
	private View targetView = null;
	private ViewGroup.LayoutParams layoutParams = null;
	private int fromHeight = 0;
	private int toHeight = 0;
	private OnAnimationEnd listener;
	private boolean ended = false;

	/**
	 * These side effects happen at construction time, not when the animation starts.
	 */
	private ExpandAnimation(View targetView, int fromHeight) {
		this.setDuration(500L);
		this.setFillAfter(true);
		this.targetView = targetView;
		layoutParams = targetView.getLayoutParams();
		this.fromHeight = fromHeight;
		layoutParams.height = fromHeight;
		targetView.requestLayout();
		targetView.setVisibility(View.VISIBLE);
	}

	/**
	 * The argument order is fromHeight then toHeight, the reverse of CollapseAnimation.
	 */
	public ExpandAnimation(View targetView, int fromHeight, int toHeight) {
		this(targetView, fromHeight);
		this.fromHeight = fromHeight;
		this.toHeight = toHeight;
	}

	/**
	 * Only the view changes; the captured LayoutParams object stays the same.
	 */
	public final void setTargetView(View targetView) {
		this.targetView = targetView;
	}

	@Override
	protected final void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);
		if (interpolatedTime < 1.0f) {
			ended = false;
			// Example from 0 to 240 at time 0.25: 0 + (int)60 = 60.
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

	public final ExpandAnimation setListener(OnAnimationEnd listener) {
		this.listener = listener;
		return this;
	}

}
