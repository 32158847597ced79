/*
 * Shows an animated GIF from a raw resource by decoding it into an android.graphics.Movie and
 * drawing one frame per draw pass. onMeasure fits the movie into the measure spec while keeping
 * its aspect ratio, and onLayout centres the scaled result. Each unpaused onDraw works out the
 * frame time from the uptime elapsed since the first draw, then schedules another draw. That loop
 * runs only while the visible flag is set, and the visibility and screen-state callbacks keep the
 * flag current. The view is put on a software layer at construction.
 */
package com.lorrelix.homeinn.base.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

import com.lorrelix.homeinn.base.R;

public class GifMovieView extends View {

	private Movie movie;

	private int movieResId;

	private long startTime;

	/**
	 * Position in milliseconds passed to Movie.setTime; recomputed on every unpaused draw.
	 */
	private int movieTime = 0;

	/**
	 * Factor computed in onMeasure and applied to the canvas in drawFrame; scaledWidth and
	 * scaledHeight are the movie's size times this factor.
	 */
	private float scale;

	private int scaledHeight;

	private int scaledWidth;

	/**
	 * When true, playback holds the last frame after one duration; when false it loops.
	 */
	private boolean oneShot = true;

	private float offsetY;

	private float offsetX;

	private boolean timeUpdated = false;

	/**
	 * When true, onDraw still draws the current frame but neither advances movieTime nor schedules
	 * the next draw, so the animation freezes.
	 */
	private volatile boolean paused = false;

	/**
	 * Gates invalidateIfVisible, so the redraw loop stops while the view, its window or the screen
	 * is off.
	 */
	private boolean visible = true;

	/**
	 * Instantiates a new movie view.
	 * 
	 * @param context
	 *            the context
	 * @param attrs
	 *            the attrs
	 * @param defStyle
	 *            the def style
	 */
	public GifMovieView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// setLayerType only exists from API 11, hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// 关闭硬件加速
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.GifMoviewView, defStyle,
				R.style.Widget_GifMoviewView);
		// -1 marks a missing gif attribute, and a movie is decoded only when a real resource id
		// was given.
		movieResId = a.getResourceId(R.styleable.GifMoviewView_gif, -1);
		paused = a.getBoolean(R.styleable.GifMoviewView_paused, false);
		a.recycle();

		if (movieResId != -1) {
			movie = decodeMovie(movieResId);
		}
	}

	/**
	 * Instantiates a new movie view.
	 * 
	 * @param context
	 *            the context
	 */
	public GifMovieView(Context context) {
		this(context, null);
	}

	/**
	 * Instantiates a new movie view.
	 * 
	 * @param context
	 *            the context
	 * @param attrs
	 *            the attrs
	 */
	public GifMovieView(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.gifMoviewViewStyle);
	}

	/**
	 * Sets the movie resource.
	 * 
	 * @param movieResId
	 *            the new movie resource
	 */
	public void setMovieResource(int movieResId) {
		this.movieResId = movieResId;
		// Decoding runs on the calling thread, movieTime restarts at the first frame, and
		// requestLayout is needed because onMeasure sizes the view from the new movie's
		// dimensions.
		movie = decodeMovie(this.movieResId);
		movieTime = 0;
		timeUpdated = false;
		requestLayout();
	}

	/**
	 * Sets the movie.
	 * 
	 * @param movie
	 *            the new movie
	 */
	public void setMovie(Movie movie) {
		this.movie = movie;
		requestLayout();
	}

	/**
	 * Gets the movie.
	 * 
	 * @return the movie
	 */
	public Movie getMovie() {
		return movie;
	}

	/**
	 * Sets the movie time.
	 * 
	 * @param time
	 *            the new movie time
	 */
	public void setMovieTime(int time) {
		// An unpaused draw overwrites this value, so a manual time only holds while paused.
		movieTime = time;
		invalidate();
	}

	/**
	 * Sets the one shot.
	 * 
	 * @param oneShot
	 *            the new one shot
	 */
	public void setOneShot(boolean oneShot) {
		this.oneShot = oneShot;
		requestLayout();
	}

	/**
	 * Sets the paused.
	 * 
	 * @param paused
	 *            the new paused
	 */
	public void setPaused(boolean paused) {
		this.paused = paused;
		invalidate();
	}

	/**
	 * Each constrained axis gives a movie-to-space ratio, and the larger ratio sets the scale.
	 * Example: a 200x100 movie in 400x400 gives 0.5 and 0.25, so scale is 2 and the view is
	 * 400x200. An UNSPECIFIED axis contributes 1, which caps scale at 1, so the movie is never
	 * enlarged then.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (movie != null) {
			int movieWidth = movie.width();
			int movieHeight = movie.height();
			float scaleH = 1f;
			float scaleW = 1f;

			int widthMode = MeasureSpec.getMode(widthMeasureSpec);
			if (widthMode != MeasureSpec.UNSPECIFIED) {
				int maximumWidth = MeasureSpec.getSize(widthMeasureSpec);
				scaleW = (float) movieWidth / (float) maximumWidth;
			}

			int heightMode = MeasureSpec.getMode(heightMeasureSpec);
			if (heightMode != MeasureSpec.UNSPECIFIED) {
				int maximumHeight = MeasureSpec.getSize(heightMeasureSpec);
				scaleH = (float) movieHeight / (float) maximumHeight;
			}
			scale = 1f / Math.max(scaleW, scaleH);
			scaledWidth = (int) (movieWidth * scale);
			scaledHeight = (int) (movieHeight * scale);

			setMeasuredDimension(scaledWidth, scaledHeight);
		} else {
			setMeasuredDimension(getSuggestedMinimumWidth(),
					getSuggestedMinimumHeight());
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// center the movie in the view
		offsetX = (getWidth() - scaledWidth) / 2.0f;
		offsetY = (getHeight() - scaledHeight) / 2.0f;
		visible = getVisibility() == View.VISIBLE;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The flag is set before it is tested, so the time advance below runs on every unpaused
		// draw.
		timeUpdated = true;
		if (movie != null) {
			if (!paused) {
				if (timeUpdated) {
					long now = SystemClock.uptimeMillis();
					// The first animated draw anchors the playback clock.
					if (startTime == 0)
						startTime = now;
					int duration = movie.duration();
					// Movie reports 0 for some GIFs, and a 1000 ms fallback keeps the modulo below
					// from dividing by zero.
					if (duration == 0) {
						duration = 1000;
					}

					// Example with duration 800 and 1000 ms elapsed: one-shot holds 799, looping
					// gives 1000 % 800 = 200.
					if (oneShot && now - startTime > duration) {
						movieTime = duration - 1;
					} else {
						movieTime = (int) ((now - startTime) % duration);
					}
				}

				drawFrame(canvas);
				// Scheduling the next draw from inside onDraw is what keeps the animation running.
				invalidateIfVisible();
			} else {
				drawFrame(canvas);
			}
		}

	}

	@SuppressLint("NewApi")
	private void invalidateIfVisible() {
		if (visible) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				// From API 16 the redraw is aligned with the next display frame.
				postInvalidateOnAnimation();
			} else {
				invalidate();
			}
		}
	}

	private void drawFrame(Canvas canvas) {
		movie.setTime(movieTime);
		// Save and restore keep the scale from leaking into later drawing. The offsets are in view
		// pixels but apply after scaling, hence the division: offset 50 at scale 2 becomes 25.
		canvas.save(Canvas.MATRIX_SAVE_FLAG);
		canvas.scale(scale, scale);
		movie.draw(canvas, offsetX / scale, offsetY / scale);
		canvas.restore();
	}

	private Movie decodeMovie(int resId) {
		// The stream is closed in finally even if decoding throws, and close failures are ignored.
		InputStream is = getResources().openRawResource(resId);
		try {
			return Movie.decodeStream(is);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onScreenStateChanged(int screenState) {
		super.onScreenStateChanged(screenState);
		// Turning the screen off stops the redraw loop; turning it back on restarts it.
		visible = screenState == SCREEN_STATE_ON;
		invalidateIfVisible();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		visible = visibility == VISIBLE;
		invalidateIfVisible();
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		visible = visibility == VISIBLE;
		invalidateIfVisible();
	}
}
