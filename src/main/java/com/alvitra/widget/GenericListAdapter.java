/*
 * BaseAdapter that forwards every query to an IGenericListItemCollection, which setDataCollection
 * can swap. Rows are created from each item's own layout and filled in by the item itself.
 */
package com.alvitra.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class GenericListAdapter extends BaseAdapter {

  IGenericListItemCollection<IGenericListItem> mDataCollection;

  public GenericListAdapter(IGenericListItemCollection data) {
    super();
    this.mDataCollection = data;
  }

  public void setDataCollection(IGenericListItemCollection data) {
    this.mDataCollection = data;
  }

  @Override
  public int getViewTypeCount() {
    return mDataCollection.getViewTypeCount();
  }

  @Override
  public int getItemViewType(int position) {
    return mDataCollection.getItemViewType(position);
  }

  @Override
  public int getCount() {
    return mDataCollection.count();
  }

  @Override
  public Object getItem(int position) {
    return mDataCollection.getItem(position);
  }

  @Override
  public long getItemId(int position) {
    return mDataCollection.getItemId(position);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // position starts with 0
    View view = convertView;
    // ListView only hands back a convertView of the same item view type, so a new view is needed
    // only when none is offered.
    if (view == null) {
      view = mDataCollection.getItem(position).getLayoutView();
    }
    // Runs on every call, for new and recycled views alike, so stale content from a recycled row
    // is overwritten.
    mDataCollection.getItem(position).prepareView(view);
    return view;
  }

  @Override
  public boolean isEnabled(int position) {
    return mDataCollection.isItemEnabled(position);
  }

  @Override
  public boolean isEmpty() {
    return mDataCollection.isEmpty();
  }

  @Override
  public boolean areAllItemsEnabled() {
    return mDataCollection.areAllItemsEnabled();
  }
}
