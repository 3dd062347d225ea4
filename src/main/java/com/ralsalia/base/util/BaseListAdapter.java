/*
 * Adapter over a replaceable List: setItems swaps it and refreshes attached views, a null list
 * counts as empty, and item ids equal positions.
 */
package com.ralsalia.base.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public class BaseListAdapter<T> extends BaseAdapter {

    protected Context context;

    protected List<T> items;

    /**
     * Set new items
     */
    public void setItems(List<T> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public BaseListAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public T getItem(int position) {
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Returns the recycled view as given, which may be null, so rows only appear when a
        // subclass overrides this.
        return convertView;
    }

}
