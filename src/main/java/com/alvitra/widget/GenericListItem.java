package com.alvitra.widget;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.alvitra.utility.ResUtil;
import com.alvitra.utility.ThemeUtil;

import java.lang.ref.WeakReference;

/**
 * Base list item pairing a data value with a layout resource, where the layout id also serves as
 * the view type. A change marks the item dirty and, through a weak reference, its owning
 * collection too.
 */
public abstract class GenericListItem<T> implements IGenericListItem {

    int layoutResId = 0;
    boolean enabled = true;
    T data = null;
    boolean isDirty = false;
    View mView;

    /**
     * Weak, so an item kept elsewhere does not hold the collection alive. It may be null or
     * cleared, and setDirty tolerates both.
     */
    WeakReference<IGenericListItemCollection<IGenericListItem>> collectionWeakReference;

    public GenericListItem(T data, int layoutResId, boolean isEnabled) {
        this.data = data;
        this.layoutResId = layoutResId;
        this.enabled = isEnabled;
    }

    public void setCollectionWeakReference(
            IGenericListItemCollection<IGenericListItem> wr) {
        collectionWeakReference = new WeakReference<IGenericListItemCollection<IGenericListItem>>(
                wr);
    }

    public T getData() {
        return this.data;
    }

    public void setData(T data) {
        this.data = data;
        this.setDirty();
    }

    public void setDirty() {
        // tell the founder (IGenericListItemCollection) that this item has been
        // updated, thus need to refresh
        if (collectionWeakReference != null
                && collectionWeakReference.get() != null) {
            collectionWeakReference.get().setDirty();
        }
        this.isDirty = true;
    }

    public boolean isDirty() {
        return this.isDirty;
    }

    public void resetDirty() {
        this.isDirty = false;
    }

    public View getLayoutView() {
        // Creates a new view from layoutResId on each call. GenericListAdapter calls it only when
        // no recycled view exists.
        return ResUtil.getLayoutRes(layoutResId);
    }

    public View getContentView(){
    	return this.mView;
    }
    @Override
    public int getViewType() {
        return this.layoutResId;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void prepareView(View view) {
        // Kept so that getContentView returns the view this item was last bound to.
        mView = view;
        ThemeUtil.applyTheme(mView);
    }

    /**
     * Sets the background drawable's level, as used by level-list backgrounds. Does nothing when
     * the view has no background.
     */
    public void setViewBackgroundLevel(View view, int level) {
        Drawable drawable = view.getBackground();

        if (drawable != null) {
            drawable.setLevel(level);
        }

    }
}
