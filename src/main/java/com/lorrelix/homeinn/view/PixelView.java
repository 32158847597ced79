/*
 * Fills a triangle in a colour resource: its top edge spans the canvas width and its apex is at
 * bottom centre. A single Path is reused and rebuilt on every draw.
 */
package com.lorrelix.homeinn.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.lorrelix.homeinn.R;

public class PixelView extends View {
  private Path path;
  private Paint paint = new Paint();

  public PixelView(Context context) {
    this(context, null);
  }

  public PixelView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public PixelView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    paint.setColor(context.getResources().getColor(R.color.map_tip_bg_color));
    paint.setAntiAlias(true);
    paint.setStyle(Paint.Style.FILL);

    path = new Path();
  }

  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    int width = canvas.getWidth();
    int height = canvas.getHeight();
    // Clearing the path keeps points from earlier draws from piling up.
    path.reset();
    path.moveTo(0, 0);
    path.lineTo(width, 0);
    // Example on a 40x20 canvas: the vertices are (0,0), (40,0) and (20,20).
    path.lineTo(width/2, height);
    path.close();

    canvas.drawPath(path, paint);
  }
}
