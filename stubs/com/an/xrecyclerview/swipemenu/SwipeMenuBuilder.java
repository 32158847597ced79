// Stand-in for the XRecyclerView library's swipe menus (com.an.xrecyclerview, not served): the
// buttons of one list item, in the order they are added.
package com.an.xrecyclerview.swipemenu;

import java.util.ArrayList;
import java.util.List;

public class SwipeMenuBuilder {

    private final List<SwipeMenu> menus = new ArrayList<>();

    public void addMenu(SwipeMenu menu) {
        menus.add(menu);
    }

    public List<SwipeMenu> getMenus() {
        return menus;
    }
}
