/*
 * Builds the pull-to-refresh header: it inflates a layout holding an arrow, a hint text, a
 * progress bar and a time label, and adds it with zero height so nothing shows at first. Callers
 * grow or shrink the header through setVisibleHeight while the user drags. The three show methods
 * swap the hint text and toggle the arrow and progress bar. The arrow animation they choose
 * depends on the integer stored by setState, so the result depends on whether setState is called
 * before or after a show method.
 */
package com.an.xrecyclerview.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zhl.dragablerecyclerview.R;

/**
 * 刷新头部界面
 */
public class XRefreshHeader extends XRefreshView {

    /** 当前状态位置 */
    private int headerState = 0;
    private int moreText = R.string.refresh_header_tip_release2refresh;
    private int loadText = R.string.refresh_header_tip_pull2refresh;

    private LinearLayout headerLayout;
    private RelativeLayout headerContent;
    /**
     * Mirrors the height last applied to the header layout's params, so reading it needs no layout
     * pass.
     */
    private int visibleHeight = 0;

    private TextView  refreshTimeView;
    private ImageView arrowImage;
    private TextView  hintText;
    private ProgressBar progressBar;

    private Animation  rotateUpAnimation;
    private Animation  rotateDownAnimation;

    /**
     * 初始化操作
     * @param context 上下文对象
     * @param unused 未使用
     */
    private XRefreshHeader(Context context, byte unused) {
        super(context, (byte) 0);

        visibleHeight = 0;
        // Zero height keeps the header collapsed until setVisibleHeight is called.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0);
        headerLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.recyclerview_header,null);
        //actual content
        headerContent = (RelativeLayout) headerLayout.findViewById(R.id.cbrefresh_header_content);
        refreshTimeView = (TextView) headerLayout.findViewById(R.id.cbrefresh_header_time);

        addView(headerLayout, layoutParams);
        setGravity(Gravity.BOTTOM);

        // These lookups run after addView, so they search the inflated layout through this view.
        arrowImage = (ImageView) findViewById(R.id.cbrefresh_header_arrow);
        hintText = (TextView) findViewById(R.id.cbrefresh_header_hint_textview);
        progressBar = (ProgressBar)findViewById(R.id.cbrefresh_header_progressbar);

        // Both rotations pivot on the arrow's center over 200 ms. fillAfter keeps the arrow at the
        // final angle instead of snapping back.
        rotateUpAnimation = new RotateAnimation(0f, -180f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateUpAnimation.setDuration(200);
        rotateUpAnimation.setFillAfter(true);
        rotateDownAnimation = new RotateAnimation(-180f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateDownAnimation.setDuration(200);
        rotateDownAnimation.setFillAfter(true);
    }

    public XRefreshHeader(Context context) {
        this(context, (byte) 0);
    }

    @Override
    public void setState(int state) {
        this.headerState = state;
    }

    @Override
    public int getState() {
        return headerState;
    }

    /**
     * 设置header箭头的图标
     * @param res 资源id
     */
    @Override
    public void setHeaderIcon(int res) {
        arrowImage.setBackgroundResource(res);
    }

    /**
     * 设置header的背景
     * @param res 背景资源
     */
    public void setHeaderBg(int res) {
        setBackgroundResource(res);
    }

    /**
     * 设置头部的背景颜色
     * @param color 颜色表达值
     */
    public void setHeaderBackgroundColor(int color) {
        setBackgroundColor(color);
    }

    /**
     * 显示下拉刷新状态
     */
    @Override
    public final void showPullToRefresh() {
        hintText.setText(loadText);
        arrowImage.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);

        // The arrow rotates back down only when the stored state is 1; when it is 2, any rotation
        // is simply cleared.
        if (headerState == 1) {
            arrowImage.startAnimation(rotateDownAnimation);
        }
        if (headerState == 2) {
            arrowImage.clearAnimation();
        }
    }

    /**
     * 显示释放刷新状态
     */
    @Override
    public final void showReleaseToRefresh() {
        hintText.setText(moreText);
        // When the stored state is already 1 the arrow is left alone, so it does not flip up a
        // second time.
        if (headerState != 1) {
            arrowImage.clearAnimation();
            arrowImage.startAnimation(rotateUpAnimation);
        }
    }

    /**
     * 显示正在刷新状态
     */
    @Override
    public final void showRefreshing() {
        // The arrow is hidden in favor of the spinner, and its animation is cleared so no
        // fill-after rotation lingers.
        hintText.setText(loadText);
        arrowImage.clearAnimation();
        arrowImage.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * 设置头部可见高度
     */
    @Override
    public void setVisibleHeight(int height) {
        // Negative drag offsets clamp to zero, for example -15 becomes 0, so the layout never gets
        // a negative height.
        if (height < 0) {
            height = 0;
        }
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) headerLayout.getLayoutParams();
        lp.height = height;
        visibleHeight = height;
        headerLayout.setLayoutParams(lp);
    }

    /**
     * 获取头部的可见高度
     * @return 可见高度值
     */
    @Override
    public int getVisibleHeight() {
        return visibleHeight;
    }

    /**
     * 获取头部内容的实际高度
     * @return 实际头部内容高度
     */
    @Override
    public int getRealHeaderContentHeight() {
        // Returns 0 until the content has been measured and laid out.
        int result = (headerContent != null) ? headerContent.getHeight() : 0;
        return result;
    }

    /**
     * 设置下拉刷新的可用性
     * @param visible  是否可用
     */
    @Override
    public void setPullRefreshEnable(boolean visible) {
        if (!visible) {
            // INVISIBLE hides the content but keeps its space in the layout.
            headerContent.setVisibility(View.INVISIBLE);
        } else {
            headerContent.setVisibility(View.VISIBLE);
        }
    }

    /**
     *  设置刷新时间
     * @param time 刷新时间字符串
     */
    @Override
    public void setRefreshTime(String time) {
        refreshTimeView.setText(time);
    }

    /**
     * 设置对应的字符串资源
     * @param resId 字符串资源id
     */
    @Override
    public void setMoreText(int resId) {
        // Takes effect only on the next showReleaseToRefresh call, because the text is set there
        // and not here.
        moreText = resId;
    }

    /**
     * 设置对应的字符串资源
     * @param resId 字符串资源id
     */
    @Override
    public void setLoadText(int resId) {
        // Used by both showPullToRefresh and showRefreshing on their next call.
        loadText = resId;
    }

}
