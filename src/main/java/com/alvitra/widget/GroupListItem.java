/*
 * Interactive list item that also carries a group position type (title, top, middle, bottom or
 * divider) paired with its layout. GroupListItemCollection rewrites that type when it lays out a
 * group, so each pair maps to its own view type.
 */
package com.alvitra.widget;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

public class GroupListItem<T> extends InteractiveListItem<T> {
	public enum GroupItemType {
		LIST_ITEM_TITLE, LIST_ITEM_TOP, LIST_ITEM_DEFAULT, LIST_ITEM_BOTTOM, LIST_ITEM_DIVIDER, LIST_DIVIDER
	};

	protected GroupViewTypeManager.GroupItemViewType mItemViewType;

	/**
	 * Changes the shared pair in place. GroupListItemCollection sets the type before registering
	 * the pair as a view type.
	 */
	protected void setGroupItemType(GroupItemType itemType) {
		mItemViewType.mGroupItemType = itemType;
	};

	protected GroupViewTypeManager.GroupItemViewType getItemViewType() {
		return mItemViewType;
	};

	public GroupListItem(T data, int layoutResId) {
		// Without an explicit flag the item is disabled.
		this(data, layoutResId, false);
	}

	public GroupListItem(T data, int layoutResId, boolean isEnabled) {
		super(data, layoutResId, isEnabled);
		// Every constructor starts with the middle-of-group type LIST_ITEM_DEFAULT.
		mItemViewType = new GroupViewTypeManager.GroupItemViewType(
				GroupItemType.LIST_ITEM_DEFAULT, layoutResId);
	}

	public GroupListItem(T data, int layoutResId, boolean isEnabled,
			Class<? extends Fragment> fragmentType, Bundle arg,
			boolean retainInstance) {
		super(data, layoutResId, isEnabled, fragmentType, arg, retainInstance);
		mItemViewType = new GroupViewTypeManager.GroupItemViewType(
				GroupItemType.LIST_ITEM_DEFAULT, layoutResId);
	}

	public GroupListItem(T data, int layoutResId, Fragment fragmentInstance) {
		this(data, layoutResId, new FragmentCreator(fragmentInstance));
	}

	public GroupListItem(T data, int layoutResId, FragmentCreator fragmentCreator) {
		// The item is enabled exactly when a fragment creator is supplied.
		super(data, layoutResId, fragmentCreator != null, fragmentCreator);
		mItemViewType = new GroupViewTypeManager.GroupItemViewType(
				GroupItemType.LIST_ITEM_DEFAULT, layoutResId);
	}

	@Override
	public void prepareView(View view) {
		super.prepareView(view);
	}

	@Override
	public View getLayoutView() {
		return super.getLayoutView();
	}

}
