// Stand-in for the XRecyclerView library's swipe menus (com.an.xrecyclerview, not served): one
// button behind a list item. Without a title of its own it reads 删除 (delete).
package com.an.xrecyclerview.swipemenu;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zhl.dragablerecyclerview.R;

public class SwipeMenu {

    private final Context context;
    private int background = Color.TRANSPARENT;
    private int width;
    private String title;
    private int titleColor = Color.BLACK;
    private float titleSize = 14f;

    public SwipeMenu(Context context) {
        this.context = context;
    }

    /** The delete red. */
    public void initBackground() {
        background = Color.rgb(0xE5, 0x3B, 0x3B);
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void initTitleColor() {
        titleColor = Color.WHITE;
    }

    public void initTitleSize() {
        titleSize = 16f;
    }

    /** Gives the button its default title where none was set. */
    public void initTitle() {
        if (title == null) {
            title = context.getString(R.string.xrecyclerview_menu_delete);
        }
    }

    /** The button as a view, as wide as set and as high as its item. */
    public TextView createView(Context viewContext) {
        TextView view = new TextView(viewContext);
        view.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT));
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(background);
        view.setText(title);
        view.setTextColor(titleColor);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSize);
        return view;
    }
}
