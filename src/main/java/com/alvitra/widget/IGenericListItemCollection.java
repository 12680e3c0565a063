package com.alvitra.widget;

import java.io.Serializable;

/**
 * Ordered store of list items that supplies adapter counts, view types and enabled state.
 */
public interface IGenericListItemCollection<T extends IGenericListItem> extends Serializable {
  public void addItem(T item);

  public void addItem(int index, T item);

  public void clear();

  public void removeItem(T item);
  
  public void removeItem(int index);

  // how many items in the collection
  public int count();

  // get one item from the collection, position = 0 is the 1st item
  public T getItem(int position);
  
  /**
   * Row id for the adapter at the given position.
   */
  public long getItemId(int position);

  // get the position of the item in the collection
  int getPosition(T item);

  // get the number of distinct view types in the collection
  public int getViewTypeCount();

  // need to know viewType by position
  public int getItemViewType(int position);

  public boolean areAllItemsEnabled();

  public boolean isItemEnabled(int position);

  public boolean isEmpty();
  
  /**
   * Dirty marks the collection for refresh when an item changes.
   */
  public void setDirty();
  
  public boolean isDirty();
  
  public void resetDirty();
  
  /**
   * Whether separators are inserted between items.
   */
  public boolean hasDivider();
  
  public int indexOf(Object other);
}
