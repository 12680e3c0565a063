package com.alvitra.widget;

/**
 * Collection that maps each item's layout id to a dense view type index for adapters.
 */
public class ComplexListItemCollection<T extends IGenericListItem> extends
        SimpleListItemCollection<T> {

    LayoutViewTypeManager viewTypeMap = new LayoutViewTypeManager();


    public ComplexListItemCollection() {
        super();
    }

    @Override
    public int getViewTypeCount() {
        return viewTypeMap.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        return viewTypeMap.getViewType(getItem(position).getViewType());
    }

    public void addViewType(int layout) {
        viewTypeMap.addViewType(layout);
    }

    @Override
    public void addItem(T item) {
        super.addItem(item);
        // Registers the item's layout so getItemViewType finds it; removal leaves the mapping,
        // keeping indexes stable.
        this.viewTypeMap.addViewType(item.getViewType());
    }

    @Override
    public void removeItem(T item) {
        super.removeItem(item);
    }

    @Override
    public void clear() {
        super.clear();
        // The mapping stays: a list refilled with its layouts in another order keeps each layout's
        // index, so recycled views still go to items of their own layout.
    }

}
