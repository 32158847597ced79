// Stand-in for the wheel picker ben.upsilon.pickerview (not served), with its members under the
// names its caller uses: a column of rows with the current item in the middle. A drag up or down
// moves the current item by one for each row's height and tells the changed listeners; a tap on a
// row tells the click listeners which item it shows.
package ben.upsilon.pickerview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class WheelView extends LinearLayout {

    private final List<d> changedListeners = new ArrayList<>();
    private final List<e> clickListeners = new ArrayList<>();
    private final int touchSlop;
    private b_2 adapter;
    private int currentItem;
    private int visibleItems = 5;
    private boolean cyclic;
    private float downY;
    private float lastY;
    private boolean dragging;
    private int rowHeight;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setViewAdapter(b_2 viewAdapter) {
        adapter = viewAdapter;
        a(true);
    }

    public void setCyclic(boolean isCyclic) {
        cyclic = isCyclic;
        a(true);
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        a(true);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem$2563266(int index) {
        moveTo(index);
    }

    /** Moves to the item; the move is made at once, whether animated or not. */
    public void a(int index, boolean animated, int duration) {
        moveTo(index);
    }

    public void a(e listener) {
        clickListeners.add(listener);
    }

    public void a(d listener) {
        changedListeners.add(listener);
    }

    /** Rebuilds the rows from the adapter, which may hold other items now. */
    public void a(boolean clearCaches) {
        removeAllViews();
        int count = itemsCount();
        if (count == 0) {
            return;
        }
        currentItem = Math.max(0, Math.min(currentItem, count - 1));
        for (int row = 0; row < visibleItems; row++) {
            View view = adapter.getItem(itemAt(row), this);
            view.setAlpha(row == visibleItems / 2 ? 1f : 0.4f);
            addView(view);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                lastY = downY;
                dragging = false;
                rowHeight = getChildCount() > 0 ? getChildAt(0).getHeight() : 0;
                return true;
            case MotionEvent.ACTION_MOVE:
                dragging = dragging || Math.abs(event.getY() - downY) > touchSlop;
                if (dragging && rowHeight > 0 && Math.abs(event.getY() - lastY) >= rowHeight) {
                    int rows = (int) ((lastY - event.getY()) / rowHeight);
                    lastY -= rows * rowHeight;
                    moveTo(cyclic ? currentItem + rows : Math.max(0, Math.min(itemsCount() - 1, currentItem + rows)));
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    for (int row = 0; row < getChildCount(); row++) {
                        View view = getChildAt(row);
                        if (event.getY() >= view.getTop() && event.getY() < view.getBottom() && itemAt(row) >= 0) {
                            for (e listener : new ArrayList<>(clickListeners)) {
                                listener.onItemClicked(this, itemAt(row));
                            }
                        }
                    }
                }
                return true;
            default:
                return true;
        }
    }

    private void moveTo(int index) {
        int count = itemsCount();
        if (count == 0) {
            return;
        }
        int item = cyclic ? ((index % count) + count) % count : index;
        if (item < 0 || item >= count) {
            return;
        }
        int old = currentItem;
        currentItem = item;
        a(false);
        if (old != item) {
            for (d listener : new ArrayList<>(changedListeners)) {
                listener.onChanged(this, old, item);
            }
        }
    }

    private int itemsCount() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    /** The item that a row shows: -1 past either end of a wheel that is not cyclic. */
    private int itemAt(int row) {
        int count = itemsCount();
        int item = currentItem + row - visibleItems / 2;
        if (cyclic) {
            return ((item % count) + count) % count;
        }
        return item < 0 || item >= count ? -1 : item;
    }
}
