/*
 * A vertical index strip that draws labels in equal-height rows; the labels default to a
 * string-array resource. Touch handling lives entirely in dispatchTouchEvent. It maps the touch's
 * y coordinate to a row, notifies the listener when the row changes, highlights that row and dims
 * the background while touched. Lifting or cancelling the touch clears the highlight.
 */
package com.lorrelix.homeinn.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lorrelix.homeinn.R;

public class ListSideBar extends View {

	private Context context;

	private OnTouchingLetterChangedListener listener;
	/**
	 * Never null: setSideTexts turns null into an empty array.
	 */
	private String[] sideTexts;
	private Paint paint = new Paint();

	/**
	 * -1 means no row is highlighted.
	 */
	private int selectedIndex = -1;

	public ListSideBar(Context context) {
		this(context, null);
		sideTexts = context.getResources().getStringArray(
				R.array.city_list_sider);
	}

	/**
	 * Used as a vertical offset when placing each label's baseline.
	 */
	private int textSize;
	private boolean touching = false;

	public ListSideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		textSize = (int) (context.getResources().getDimensionPixelOffset(
				R.dimen.min_text_size));
		sideTexts = context.getResources().getStringArray(
				R.array.city_list_sider);
	}

	public void setSideTexts(String[] sideTexts) {
		if (sideTexts == null) {
			this.sideTexts = new String[] {};
		} else {
			this.sideTexts = sideTexts;
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (touching) {
			canvas.drawColor(Color.parseColor("#30000000"));
		}
		// The guard avoids dividing by zero with no labels.
		if (sideTexts.length > 0) {
			int height = getHeight();
			int width = getWidth();
			// Integer division; for example, 540 pixels and 27 labels give 20-pixel rows, and any
			// remainder is left empty at the bottom.
			int singleHeight = height / sideTexts.length;
			for (int i = 0; i < sideTexts.length; i++) {
				paint.setColor(Color.parseColor("#75777e"));
				paint.setTextSize(context.getResources().getDimensionPixelSize(
						R.dimen.min_text_size));
				paint.setAntiAlias(true);
				if (i == selectedIndex) {
					paint.setColor(Color.parseColor("#e66531"));
					paint.setFakeBoldText(true);
				}
				float xPos = width / 2 - paint.measureText(sideTexts[i]) / 2;
				// The baseline sits half a text size above the row's bottom: with row 20, text 20
				// and i = 2, that is 40 + 20 - 10 = 50.
				float yPos = singleHeight * i + singleHeight - textSize / 2;
				canvas.drawText(sideTexts[i], xPos, yPos, paint);
				// Reset clears the highlight colour and bold, so each row starts from the same
				// paint settings.
				paint.reset();
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		final float y = event.getY();
		final int oldSelectedIndex = selectedIndex;
		final OnTouchingLetterChangedListener charChangedListener = listener;
		// Example: y 105 on a 540-pixel bar with 27 labels gives 5.25, truncated to row 5.
		// Out-of-range rows are filtered below.
		final int c = (int) (y / getHeight() * sideTexts.length);
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			touching = true;

			// The selection only changes while a listener is set, and only when the row differs
			// from the previous one.
			if (oldSelectedIndex != c && charChangedListener != null) {
				if (c >= 0 && c < sideTexts.length) {
					charChangedListener.onLetterChanged(sideTexts[c]);
					selectedIndex = c;
					invalidate();
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:

			if (oldSelectedIndex != c && charChangedListener != null) {
				if (c >= 0 && c < sideTexts.length) {
					charChangedListener.onLetterChanged(sideTexts[c]);
					selectedIndex = c;
					invalidate();
				}
			}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Lifting or cancelling the touch clears the dim background and highlight.
			touching = false;
			selectedIndex = -1;
			invalidate();
			break;
		}
		// Returning true without calling super consumes the whole gesture, so MOVE events keep
		// arriving and onTouchEvent is never reached.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	public void setOnTouchingLetterChangedListener(
			OnTouchingLetterChangedListener listener) {
		this.listener = listener;
	}

	public interface OnTouchingLetterChangedListener {
		public void onLetterChanged(String s);
	}

}
