// Stand-in for the SwipeMenuListView library's BaseSwipListAdapter: a plain BaseAdapter (no swipe
// menu is created anywhere in the app).
package com.baoyz.swipemenulistview;

import android.widget.BaseAdapter;

public abstract class BaseSwipListAdapter extends BaseAdapter {
}
