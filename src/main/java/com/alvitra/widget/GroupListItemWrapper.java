/*
 * Adapts a plain GenericListItem into a GroupListItem by copying its data, layout and enabled
 * flag. Enabled, interactive, view binding and dirty state are forwarded to the wrapped item, so
 * the wrapper only adds the group type.
 */
package com.alvitra.widget;

import android.view.View;

@SuppressWarnings("unchecked")
public class GroupListItemWrapper<T> extends GroupListItem<T> {

	private IGenericListItem wrappedListItem;

	public GroupListItemWrapper(GenericListItem<T> listItem) {
		super(listItem.data, listItem.layoutResId, listItem.enabled);
		this.wrappedListItem = listItem;
		this.mItemViewType = new GroupViewTypeManager.GroupItemViewType(GroupItemType.LIST_ITEM_DEFAULT, listItem.layoutResId);
	}

	public IGenericListItem getWrappedListItem() {
		return this.wrappedListItem;
	}
	
	@Override
	public boolean isEnabled() {
		return wrappedListItem.isEnabled();
	}
	
	@Override
	public boolean isInteractive() {
		return wrappedListItem.isInteractive();
	}

	@Override
	public void prepareView(View view) {
		wrappedListItem.prepareView(view);
	}
	
	@Override
	public void setDirty() {
		wrappedListItem.setDirty();
	}
	
	@Override
	public boolean isDirty() {
		return wrappedListItem.isDirty();
	}
	
	@Override
	public void resetDirty() {
		wrappedListItem.resetDirty();
	}
	
	@Override
	public void setCollectionWeakReference(IGenericListItemCollection<IGenericListItem> wr){
		// The collection reference lands on the wrapped item, whose setDirty is what marks the
		// collection.
		wrappedListItem.setCollectionWeakReference(wr);
	}
	
	@Override
	public FragmentCreator getFragmentCreator() {
		FragmentCreator fc;
		// An InteractiveListItem supplies its own creator. Any other wrapped item falls back to
		// this wrapper's.
		if (wrappedListItem instanceof InteractiveListItem){
			 fc = ((InteractiveListItem<?>) wrappedListItem).getFragmentCreator();
		} else {
			fc = super.getFragmentCreator();
		}
		return fc;
	}
}
