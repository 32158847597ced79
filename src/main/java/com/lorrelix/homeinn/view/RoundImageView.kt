/*
 * Draws its image clipped to a rounded rectangle, with a radius for each corner that starts at the
 * default_round_size dimension. When the drawable is a LayerDrawable with a default_icon layer,
 * that layer is resized before drawing to a centred square 40% of the view's shorter side. Each
 * onDraw rebuilds the clip path from the measured size, clips the canvas, and then lets ImageView
 * draw.
 */
package com.lorrelix.homeinn.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.LayerDrawable
import android.util.AttributeSet
import android.widget.ImageView
import com.lorrelix.homeinn.R
import kotlin.math.min

/**
 * @description 为图片设置圆角
 */
class RoundImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : ImageView(context, attrs, defStyle) {

    private val path = Path()
    private val rectF = RectF()
    private val iconBounds = Rect()
    private val roundSize = context.resources.getDimensionPixelSize(R.dimen.default_round_size).toFloat()
    /**
     * Eight values, an x and y radius for each corner, in Path.addRoundRect order: top-left,
     * top-right, bottom-right, bottom-left.
     */
    private var radii = floatArrayOf(roundSize, roundSize, roundSize, roundSize, roundSize, roundSize, roundSize, roundSize)

    /**
     * left, top, right, bottom 对应四个顶点的半径
     */
    fun setCornerRadii(left: Float, top: Float, right: Float, bottom: Float) {
        // Each argument sets both radii of one corner: left sets top-left, top sets top-right,
        // right sets bottom-right, and bottom sets bottom-left.
        radii = floatArrayOf(left, left, top, top, right, right, bottom, bottom)
    }

    override fun onDraw(canvas: Canvas?) {

        val width = measuredWidth.toFloat()
        val height = measuredHeight.toFloat()

        val mDrawable = drawable
        //将默认的图居中显示 占比控件的40%
        if (mDrawable is LayerDrawable && mDrawable.findDrawableByLayerId(R.id.default_icon) != null) {
            // For a 200x100 view the icon is 40px square, at left 80 and top 30.
            val iconSize = min(width, height) * 0.4f
            val iconLeft = (width - iconSize) / 2.0f
            val iconTop = (height - iconSize) / 2.0f

            iconBounds.set(iconLeft.toInt(), iconTop.toInt(), (iconLeft + iconSize).toInt(), (iconTop + iconSize).toInt())
            mDrawable.findDrawableByLayerId(R.id.default_icon).bounds = iconBounds
        }

        path.reset()
        canvas?.save()

        rectF.set(0f, 0f, width, height)
        path.addRoundRect(rectF, radii, Path.Direction.CW)
        // The clip is set before super.onDraw, so the image is drawn only inside the rounded
        // shape.
        canvas?.clipPath(path)
        super.onDraw(canvas)
    }
}
