// Stand-in for the XRecyclerView library's header base (com.an.xrecyclerview, not served): the
// members that the app's XRefreshHeader overrides and XRecyclerView drives.
package com.an.xrecyclerview.view;

import android.content.Context;
import android.widget.LinearLayout;

public abstract class XRefreshView extends LinearLayout {

    public static final int STATE_NORMAL = 0;
    public static final int STATE_RELEASE_TO_REFRESH = 1;
    public static final int STATE_REFRESHING = 2;

    protected XRefreshView(Context context, byte unused) {
        super(context);
    }

    public abstract void setState(int state);

    public abstract int getState();

    public abstract void setHeaderIcon(int res);

    public abstract void showPullToRefresh();

    public abstract void showReleaseToRefresh();

    public abstract void showRefreshing();

    public abstract void setVisibleHeight(int height);

    public abstract int getVisibleHeight();

    public abstract int getRealHeaderContentHeight();

    public abstract void setPullRefreshEnable(boolean enable);

    public abstract void setRefreshTime(String time);

    public abstract void setMoreText(int resId);

    public abstract void setLoadText(int resId);
}
