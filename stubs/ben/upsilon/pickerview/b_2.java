// Stand-in for the wheel picker ben.upsilon.pickerview (not served), under the name its caller
// uses: a wheel's text adapter. Each row is the item layout, whose root is a TextView.
package ben.upsilon.pickerview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class b_2 {

    private final LayoutInflater inflater;
    private final int itemResource;

    protected b_2(Context context, int itemResource) {
        this.inflater = LayoutInflater.from(context);
        this.itemResource = itemResource;
    }

    public abstract int getItemsCount();

    public abstract CharSequence getItemText(int index);

    /** The row for the item at the index; a blank row for -1. */
    public View getItem(int index, ViewGroup parent) {
        TextView row = (TextView) inflater.inflate(itemResource, parent, false);
        row.setText(index < 0 ? "" : getItemText(index));
        return row;
    }
}
