// Stand-in for the banner library's view (com.youth.banner 1.x in the form the app calls, not
// served), under the names its caller uses: a looping ViewPager whose pages a BannerAdapter makes,
// with the library's own FixedSpeedScroller, DelayedTaskScheduler and a PageTransformers effect.
package com.youth.banner;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.youth.banner.adapter.BannerAdapter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class Banner extends FrameLayout {

    private static final long PLAY_DELAY_MILLIS = 3000;

    private final ViewPager pager;
    private final LinearLayout indicator;
    private final DelayedTaskScheduler scheduler = new DelayedTaskScheduler();
    private final List<View> pages = new ArrayList<>();
    private final List<Object> data = new ArrayList<>();
    private BannerAdapter adapter;
    private boolean autoPlay;
    private boolean playing;

    private final Runnable nextPage = new Runnable() {
        @Override
        public void run() {
            if (pages.size() > 3) {
                int current = pager.getCurrentItem();
                if (current == pages.size() - 1) {
                    current = 1;
                    pager.setCurrentItem(current, false);
                }
                pager.setCurrentItem(current + 1);
            }
            scheduler.postDelayed(this, PLAY_DELAY_MILLIS);
        }
    };

    public Banner(Context context) {
        this(context, null);
    }

    public Banner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Banner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        pager = new ViewPager(context);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        indicator = new LinearLayout(context);
        indicator.setVisibility(GONE);
        int padding = dp(8);
        indicator.setPadding(padding, padding, padding, padding);
        addView(indicator, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.RIGHT));
        try {
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            scroller.set(pager, new FixedSpeedScroller(context));
        } catch (ReflectiveOperationException e) {
            // the pager keeps its own scroller
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                for (int i = 0; i < indicator.getChildCount(); i++) {
                    indicator.getChildAt(i).setSelected(i == level(position));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // the end pages show the other end's item: the loop goes on from its twin
                if (state == ViewPager.SCROLL_STATE_IDLE && pages.size() > 2) {
                    if (pager.getCurrentItem() == 0) {
                        pager.setCurrentItem(pages.size() - 2, false);
                    } else if (pager.getCurrentItem() == pages.size() - 1) {
                        pager.setCurrentItem(1, false);
                    }
                }
            }
        });
    }

    /** Shows a row of dots for the items, the current one white. */
    public void c() {
        indicator.setVisibility(VISIBLE);
    }

    /** The effect of a page change, one of PageTransformers' classes. */
    public void a(Class<? extends ViewPager.PageTransformer> transformer) {
        try {
            // A transformer class that cannot be instantiated throws IllegalArgumentException
            // here, whereas the library's setter catches the failure and only logs it.
            pager.setPageTransformer(true, transformer.newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(transformer.getName(), e);
        }
    }

    /** Pages move on by themselves every three seconds once started. */
    public void b() {
        autoPlay = true;
    }

    /** Puts the dots at the bottom centre. */
    public void a() {
        ((LayoutParams) indicator.getLayoutParams()).gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        indicator.requestLayout();
    }

    public void a(BannerAdapter bannerAdapter) {
        adapter = bannerAdapter;
    }

    public Banner a(List<?> items) {
        data.clear();
        data.addAll(items);
        return this;
    }

    /** Makes the pages from the data and shows the first item. */
    public void d() {
        stopPlay();
        adapter.setData(data);
        pages.clear();
        pages.addAll(adapter.a(adapter.c()));
        for (int i = 0; i < pages.size(); i++) {
            adapter.a(pages.get(i), level(i));
        }
        indicator.removeAllViews();
        for (int i = 0; i < adapter.a(); i++) {
            View dot = new View(getContext());
            dot.setBackground(dot(Color.WHITE, Color.argb(0x88, 0x88, 0x88, 0x88)));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(6), dp(6));
            params.leftMargin = dp(3);
            params.rightMargin = dp(3);
            indicator.addView(dot, params);
        }
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(pages.get(position));
                return pages.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        if (pages.size() > 2) {
            pager.setCurrentItem(1, false);
        }
        if (indicator.getChildCount() > 0) {
            indicator.getChildAt(0).setSelected(true);
        }
        startPlay();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startPlay();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopPlay();
    }

    private void startPlay() {
        if (autoPlay && !playing && !pages.isEmpty()) {
            playing = true;
            scheduler.postDelayed(nextPage, PLAY_DELAY_MILLIS);
        }
    }

    private void stopPlay() {
        if (playing) {
            playing = false;
            scheduler.cancel(nextPage);
        }
    }

    /** The data index that a page shows. */
    private int level(int page) {
        int count = pages.size() - 2;
        return count <= 0 ? 0 : (page - 1 + count) % count;
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private static StateListDrawable dot(int selected, int normal) {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_selected}, oval(selected));
        states.addState(new int[0], oval(normal));
        return states;
    }

    private static GradientDrawable oval(int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(color);
        return shape;
    }
}
