/*
 * Keeps items in an ArrayList in insertion order and reports them all as one enabled view type 0;
 * subclasses override the view type methods. Adding an item passes this collection to the item's
 * setCollectionWeakReference, and removing or clearing does not undo that. The dirty flag changes
 * only through setDirty and resetDirty, never through adds or removes.
 */
package com.alvitra.widget;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain ordered list of items with a single view type; subclasses add view type mapping.
 */
@SuppressWarnings("unchecked")
public class SimpleListItemCollection<T extends IGenericListItem> implements
        IGenericListItemCollection<T> {

    protected List<T> mItems = new ArrayList<T>();
    boolean isDirty = false;

    public SimpleListItemCollection() {
        super();
    }

    @Override
    public void addItem(T item) {
        mItems.add(item);
        // The unchecked cast here is what the class-level SuppressWarnings covers.
        item.setCollectionWeakReference((IGenericListItemCollection<IGenericListItem>) this);
    }

    @Override
    public void addItem(int index, T item) {
        mItems.add(index, item);
        item.setCollectionWeakReference((IGenericListItemCollection<IGenericListItem>) this);
    }

    @Override
    public void clear() {
        mItems.clear();
    }

    @Override
    public void removeItem(T item) {
        // Removes the first item equal to the argument by its equals method; an absent item leaves
        // the list unchanged.
        mItems.remove(item);
    }

    @Override
    public void removeItem(int index) {
        mItems.remove(index);
    }

    @Override
    public int count() {
        return mItems.size();
    }

    @Override
    public T getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when items are inserted or removed.
        return position;
    }

    @Override
    public int getPosition(T item) {
        return mItems.indexOf(item);
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    /** Every row takes a tap; the lists' listeners tell title rows apart themselves. */
    @Override
    public boolean isItemEnabled(int position) {
        return true;
    }

    @Override
    public boolean isEmpty() {
        return mItems.isEmpty();
    }

    @Override
    public void setDirty() {
        this.isDirty = true;
    }

    @Override
    public boolean isDirty() {
        return this.isDirty;
    }

    @Override
    public void resetDirty() {
        this.isDirty = false;
    }

    @Override
    public boolean hasDivider() {
        return false;
    }

    /**
     * Position of the item that is, or whose data is, the given object; -1 when none.
     */
    @Override
    public int indexOf(Object other) {
        for (int i = 0; i < mItems.size(); i++) {
            T item = mItems.get(i);
            if (item == other) {
                return i;
            }
            // The instanceof check is needed because T is only known to be an IGenericListItem.
            // Example: with items holding data "x" and "y", indexOf("y") returns 1.
            if (item instanceof GenericListItem && other != null
                    && other.equals(((GenericListItem<?>) item).getData())) {
                return i;
            }
        }
        return -1;
    }
}
