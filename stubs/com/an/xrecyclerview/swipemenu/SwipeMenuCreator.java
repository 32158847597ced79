// Stand-in for the XRecyclerView library's swipe menus (com.an.xrecyclerview, not served): called
// once for each list item, to add the buttons that a swipe to the left shows.
package com.an.xrecyclerview.swipemenu;

public interface SwipeMenuCreator {

    void create(SwipeMenuBuilder builder);
}
