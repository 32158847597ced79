// Stand-in for XRecyclerView (com.an.xrecyclerview, not served): a RecyclerView with a
// pull-to-refresh header (the app's XRefreshHeader), a load-more footer and swipe menus. A pull
// past the header's height calls onRefresh, a scroll that reaches the footer calls onLoadMore, and
// a swipe to the left shows an item's menu, whose buttons call the menu-item listener.
package com.an.xrecyclerview.view;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.an.xrecyclerview.swipemenu.SwipeMenu;
import com.an.xrecyclerview.swipemenu.SwipeMenuBuilder;
import com.an.xrecyclerview.swipemenu.SwipeMenuCreator;
import com.zhl.dragablerecyclerview.R;

public class XRecyclerView extends RecyclerView {

    public interface PullRefreshListener {
        void onRefresh();

        void onLoadMore();
    }

    /** Gets the item's position in the app's adapter and the index of the tapped button. */
    public interface OnSwipedMenuItemClickListener {
        void onMenuItemClick(int position, int menuIndex);
    }

    private static final int TYPE_HEADER = Integer.MIN_VALUE;
    private static final int TYPE_FOOTER = Integer.MIN_VALUE + 1;
    /** A pull moves the header by half the finger's way. */
    private static final float DRAG_RATE = 2f;

    private final XRefreshHeader header;
    private final LinearLayout footer;
    private final ProgressBar footProgress;
    private final TextView footText;
    private final int touchSlop;
    private int footLoadText = R.string.xrecyclerview_footer_loading;
    private int footMoreText = R.string.xrecyclerview_footer_more;
    private String refreshTag;
    private boolean pullRefreshEnable = true;
    private boolean pullLoadMoreEnable = true;
    private boolean swipeEnable;
    private boolean loadingMore;
    private PullRefreshListener pullRefreshListener;
    private SwipeMenuCreator menuCreator;
    private OnSwipedMenuItemClickListener menuItemClickListener;
    private WrapAdapter wrapAdapter;
    private float lastY = -1;
    private float downX;
    private float downY;
    private int swipeStartScroll;
    private boolean swiping;
    private SwipeItemLayout touchedItem;
    private SwipeItemLayout openItem;

    public XRecyclerView(Context context) {
        this(context, null);
    }

    public XRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public XRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        refreshTag = context.getString(R.string.xrecyclerview_refresh_tag);
        header = new XRefreshHeader(context);
        header.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        footer = new LinearLayout(context);
        footer.setGravity(Gravity.CENTER);
        int padding = dp(12);
        footer.setPadding(padding, padding, padding, padding);
        footer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        footProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        footProgress.setVisibility(GONE);
        footer.addView(footProgress);
        footText = new TextView(context);
        footText.setPadding(padding, 0, 0, 0);
        footText.setText(footMoreText);
        footer.addView(footText);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        if (wrapAdapter != null) {
            wrapAdapter.release();
        }
        wrapAdapter = adapter == null ? null : new WrapAdapter(adapter);
        super.setAdapter(wrapAdapter);
        spanHeaderAndFooter();
    }

    @Override
    public void setLayoutManager(LayoutManager layout) {
        super.setLayoutManager(layout);
        spanHeaderAndFooter();
    }

    public void setPullRefreshListener(PullRefreshListener listener) {
        pullRefreshListener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnable = enable;
        header.setPullRefreshEnable(enable);
    }

    public boolean isPullRefreshEnable() {
        return pullRefreshEnable;
    }

    public void setPullLoadMoreEnable(boolean enable) {
        pullLoadMoreEnable = enable;
        footer.getLayoutParams().height = enable ? LayoutParams.WRAP_CONTENT : 0;
        footer.setVisibility(enable ? VISIBLE : GONE);
        footer.requestLayout();
    }

    public boolean isPullLoadMoreEnable() {
        return pullLoadMoreEnable;
    }

    /** Shows the header refreshing, as a pull would, and calls onRefresh. */
    public void refresh() {
        showHeaderState(XRefreshView.STATE_REFRESHING);
        header.setVisibleHeight(refreshHeight());
        scrollToPosition(0);
        if (pullRefreshListener != null) {
            pullRefreshListener.onRefresh();
        }
    }

    public void stopRefresh() {
        showHeaderState(XRefreshView.STATE_NORMAL);
        header.setVisibleHeight(0);
    }

    /** Shows the footer loading, as reaching the end would, and calls onLoadMore. */
    public void loadMore() {
        loadingMore = true;
        footProgress.setVisibility(VISIBLE);
        footText.setText(footLoadText);
        if (pullRefreshListener != null) {
            pullRefreshListener.onLoadMore();
        }
    }

    public void stopLoadMore() {
        loadingMore = false;
        footProgress.setVisibility(GONE);
        footText.setText(footMoreText);
    }

    public void setRefreshTag(String tag) {
        refreshTag = tag;
    }

    public void setRefreshTime(String time) {
        header.setRefreshTime(refreshTag + time);
    }

    public void setHeadLoadText(int resId) {
        header.setLoadText(resId);
    }

    public void setHeadMoreText(int resId) {
        header.setMoreText(resId);
    }

    public void setFootLoadText(int resId) {
        footLoadText = resId;
        footText.setText(loadingMore ? footLoadText : footMoreText);
    }

    public void setFootMoreText(int resId) {
        footMoreText = resId;
        footText.setText(loadingMore ? footLoadText : footMoreText);
    }

    public void setHeaderBackgroundColor(int color) {
        header.setHeaderBackgroundColor(color);
    }

    public void setSwipeEnable(boolean enable) {
        swipeEnable = enable;
        if (!enable) {
            closeOpenItem();
        }
    }

    public void setMenuCreator(SwipeMenuCreator creator) {
        menuCreator = creator;
    }

    public void setOnSwipedMenuItemClickListener(OnSwipedMenuItemClickListener listener) {
        menuItemClickListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (swipeEnable && menuCreator != null) {
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downX = e.getX();
                downY = e.getY();
                View child = findChildViewUnder(downX, downY);
                touchedItem = child instanceof SwipeItemLayout ? (SwipeItemLayout) child : null;
                if (openItem != touchedItem) {
                    closeOpenItem();
                }
                swipeStartScroll = touchedItem == null ? 0 : touchedItem.getScrollX();
            } else if (startsSwipe(e)) {
                return true;
            }
        }
        return super.onInterceptTouchEvent(e);
    }

    /** A sideways move on an item with a menu starts a swipe. */
    private boolean startsSwipe(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_MOVE && swipeEnable && touchedItem != null && !swiping) {
            float dx = e.getX() - downX;
            swiping = Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(e.getY() - downY);
        }
        return swiping;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (startsSwipe(e)) {
            swipe(e);
            return true;
        }
        if (lastY == -1) {
            lastY = e.getRawY();
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = e.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = (e.getRawY() - lastY) / DRAG_RATE;
                lastY = e.getRawY();
                if (pullRefreshEnable && header.getParent() != null
                        && header.getState() != XRefreshView.STATE_REFRESHING
                        && (dy > 0 || header.getVisibleHeight() > 0)) {
                    header.setVisibleHeight(header.getVisibleHeight() + (int) dy);
                    showHeaderState(header.getVisibleHeight() > refreshHeight()
                            ? XRefreshView.STATE_RELEASE_TO_REFRESH : XRefreshView.STATE_NORMAL);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastY = -1;
                if (pullRefreshEnable && header.getState() != XRefreshView.STATE_REFRESHING
                        && header.getVisibleHeight() > 0) {
                    if (header.getVisibleHeight() > refreshHeight()) {
                        refresh();
                    } else {
                        stopRefresh();
                    }
                }
                break;
        }
        return super.onTouchEvent(e);
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        if (dy > 0) {
            loadMoreAtEnd();
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == SCROLL_STATE_IDLE) {
            loadMoreAtEnd();
        }
    }

    private void loadMoreAtEnd() {
        if (pullLoadMoreEnable && !loadingMore && pullRefreshListener != null && footer.getParent() != null
                && header.getState() != XRefreshView.STATE_REFRESHING) {
            loadMore();
        }
    }

    private void swipe(MotionEvent e) {
        int menuWidth = touchedItem.menuWidth();
        if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
            int scroll = swipeStartScroll - (int) (e.getX() - downX);
            touchedItem.scrollTo(Math.max(0, Math.min(menuWidth, scroll)), 0);
        } else if (e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            swiping = false;
            boolean open = touchedItem.getScrollX() > menuWidth / 2;
            touchedItem.scrollTo(open ? menuWidth : 0, 0);
            openItem = open ? touchedItem : null;
        }
    }

    private void closeOpenItem() {
        if (openItem != null) {
            openItem.scrollTo(0, 0);
            openItem = null;
        }
    }

    /** The state change goes to the header's show method first, which compares with the old state. */
    private void showHeaderState(int state) {
        if (header.getState() == state) {
            return;
        }
        if (state == XRefreshView.STATE_RELEASE_TO_REFRESH) {
            header.showReleaseToRefresh();
        } else if (state == XRefreshView.STATE_REFRESHING) {
            header.showRefreshing();
        } else {
            header.showPullToRefresh();
        }
        header.setState(state);
    }

    private int refreshHeight() {
        int height = header.getRealHeaderContentHeight();
        return height > 0 ? height : dp(60);
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private void spanHeaderAndFooter() {
        if (getLayoutManager() instanceof GridLayoutManager && wrapAdapter != null) {
            final GridLayoutManager grid = (GridLayoutManager) getLayoutManager();
            grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return position == 0 || position == wrapAdapter.getItemCount() - 1 ? grid.getSpanCount() : 1;
                }
            });
        }
    }

    /** An item with its menu buttons to the right, out of sight until the item is swiped. */
    private static final class SwipeItemLayout extends LinearLayout {

        SwipeItemLayout(Context context) {
            super(context);
        }

        int menuWidth() {
            int width = 0;
            for (int i = 1; i < getChildCount(); i++) {
                width += getChildAt(i).getWidth();
            }
            return width;
        }
    }

    private static final class FixedHolder extends ViewHolder {
        FixedHolder(View view) {
            super(view);
        }
    }

    private final class SwipeHolder extends ViewHolder {
        final ViewHolder item;

        SwipeHolder(ViewHolder item, SwipeItemLayout layout) {
            super(layout);
            this.item = item;
        }
    }

    /** The app's adapter between the header and the footer. */
    @SuppressWarnings("unchecked")
    private final class WrapAdapter extends Adapter<ViewHolder> {
        private final Adapter inner;
        private final AdapterDataObserver observer = new AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int start, int count) {
                notifyItemRangeChanged(start + 1, count);
            }

            @Override
            public void onItemRangeChanged(int start, int count, Object payload) {
                notifyItemRangeChanged(start + 1, count, payload);
            }

            @Override
            public void onItemRangeInserted(int start, int count) {
                notifyItemRangeInserted(start + 1, count);
            }

            @Override
            public void onItemRangeRemoved(int start, int count) {
                notifyItemRangeRemoved(start + 1, count);
            }

            @Override
            public void onItemRangeMoved(int from, int to, int count) {
                notifyItemMoved(from + 1, to + 1);
            }
        };

        WrapAdapter(Adapter inner) {
            this.inner = inner;
            inner.registerAdapterDataObserver(observer);
        }

        void release() {
            inner.unregisterAdapterDataObserver(observer);
        }

        @Override
        public int getItemCount() {
            return inner.getItemCount() + 2;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return TYPE_HEADER;
            }
            return position == getItemCount() - 1 ? TYPE_FOOTER : inner.getItemViewType(position - 1);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_HEADER) {
                return new FixedHolder(header);
            }
            if (viewType == TYPE_FOOTER) {
                return new FixedHolder(footer);
            }
            ViewHolder item = inner.onCreateViewHolder(parent, viewType);
            if (menuCreator == null) {
                return item;
            }
            SwipeItemLayout layout = new SwipeItemLayout(parent.getContext());
            ViewGroup.LayoutParams itemParams = item.itemView.getLayoutParams();
            layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            layout.addView(item.itemView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    itemParams == null ? LayoutParams.WRAP_CONTENT : itemParams.height));
            final SwipeHolder holder = new SwipeHolder(item, layout);
            SwipeMenuBuilder builder = new SwipeMenuBuilder();
            menuCreator.create(builder);
            for (int i = 0; i < builder.getMenus().size(); i++) {
                final int menuIndex = i;
                SwipeMenu menu = builder.getMenus().get(i);
                View button = menu.createView(parent.getContext());
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeOpenItem();
                        if (menuItemClickListener != null && holder.getAdapterPosition() != NO_POSITION) {
                            menuItemClickListener.onMenuItemClick(holder.getAdapterPosition() - 1, menuIndex);
                        }
                    }
                });
                layout.addView(button);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            if (position == 0 || position == getItemCount() - 1) {
                return;
            }
            inner.onBindViewHolder(holder instanceof SwipeHolder ? ((SwipeHolder) holder).item : holder, position - 1);
        }
    }
}
