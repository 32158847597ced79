// Stand-in for the banner library's page adapter (com.youth.banner 1.x in the form the app calls,
// not served): makes and fills the page views of a Banner, under the names its subclass uses.
package com.youth.banner.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public abstract class BannerAdapter {

    private final Context context;
    private final LayoutInflater inflater;
    private final List<Object> data = new ArrayList<>();

    public BannerAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    /** The number of data items. */
    public abstract int a();

    /** The page views for the data: one for each item, and one more at each end for the loop. */
    public abstract List<View> a(List<Object> data);

    /** Fills a page view with the data item at the level. */
    public abstract void a(View view, int level);

    public Context b() {
        return context;
    }

    public List<Object> c() {
        return data;
    }

    public LayoutInflater d() {
        return inflater;
    }

    /** Called by the Banner with the data it is given. */
    public void setData(List<?> items) {
        data.clear();
        data.addAll(items);
    }
}
