/*
 * Flattens groups of items into one list. It inserts a group divider before a group's first row
 * unless a title precedes it, puts item dividers between rows, and tags rows as top, middle or
 * bottom. Each distinct pair of group type and layout gets a view type index from a
 * GroupViewTypeManager.
 */
package com.alvitra.widget;

import android.view.View;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.utility.ResUtil;
import com.alvitra.widget.GroupListItem.GroupItemType;

import java.util.ArrayList;
import java.util.List;

public class GroupListItemCollection<T extends IGenericListItem> extends
		SimpleListItemCollection<T> {
	GroupViewTypeManager viewTypeManager = new GroupViewTypeManager();
	GroupItemDivider divider = new GroupItemDivider();
	GroupDivider groupDivider = new GroupDivider();

	public GroupListItemCollection() {
		super();
		// Registered first, so the item divider and group divider pairs hold indices 0 and 1.
		viewTypeManager.addViewType(divider.getItemViewType());
		viewTypeManager.addViewType(groupDivider.getItemViewType());
	}

	@Override
	public int getViewTypeCount() {
		return this.viewTypeManager.getViewTypeCount();
	}

	@Override
	public int getItemViewType(int position) {
		// Every stored item must be a GroupListItem or this cast throws ClassCastException.
		// addGroup wraps other items to meet this.
		GroupListItem item = (GroupListItem) getItem(position);
		return viewTypeManager.getViewType(item.getItemViewType());
	}

	public void addViewType(GroupItemType itemType, int layoutViewId) {
		viewTypeManager.addViewType(itemType, layoutViewId);
	}

	public static class Group<T extends IGenericListItem> {

		List<T> list = new ArrayList<T>();

		public void addItem(T item) {
			list.add(item);
		}

		public void remove(T item) {
			list.remove(item);
		}

		public void clear() {
			list.clear();
		}

		public int size() {
			return list.size();
		}

		public T get(int i) {
			return list.get(i);
		}
	}

	public void addGroup(Group group) {
		GroupListItem item;
		boolean contentAlreadyAdded = false;
		for (int i = 0; i < group.size(); ++i) {
			if (GroupListItem.class.isInstance(group.get(i))) {
				item = (GroupListItem) group.get(i);
			} else {
				// Other items must be GenericListItem. The wrapper delegates their behaviour and
				// gives them a group type.
				item = new GroupListItemWrapper((GenericListItem) (group.get(i)));
			}
			// Respect for wrapped group item
			switch (item.getItemViewType().mGroupItemType) {
			// A title marks the group as started, so the next row gets neither a group divider nor
			// the top type.
			case LIST_ITEM_TITLE:
				// This is group title item. Break.
				contentAlreadyAdded = true;
				break;
			// Content rows are reset to middle first, so an item reused from an earlier layout
			// loses its old top or bottom type.
			case LIST_ITEM_DEFAULT:
			case LIST_ITEM_BOTTOM:
			case LIST_ITEM_TOP:
				// Handle for group item. Just continue process them...
				item.setGroupItemType(GroupItemType.LIST_ITEM_DEFAULT);
				if (!contentAlreadyAdded) {
					this.addItem((T) this.groupDivider);
					item.setGroupItemType(GroupItemType.LIST_ITEM_TOP);
				}
				// The last row becomes bottom, overriding top, so a one-item group [A] yields a
				// group divider followed by A as bottom.
				if (i == group.size() - 1) {
					item.setGroupItemType(GroupItemType.LIST_ITEM_BOTTOM);
				}
				contentAlreadyAdded = true;
				break;
			default:
				contentAlreadyAdded = true;
				break;
			}
			this.addItem((T) item);
			// add view type
			viewTypeManager.addViewType(item.getItemViewType());
			// add divider at here? because the end of the collection is an
			// "bottom group" -- don't want to break the logic... so as long as
			// it is not the last one, and not group item
			if (i != group.size() - 1
					&& item.getItemViewType().mGroupItemType != GroupItemType.LIST_ITEM_TITLE
					&& this.hasDivider()) {
				// Example: a group [A, B, C] with no title yields group divider, A top, divider,
				// B, divider, C bottom. No divider follows a title or the last row.
				this.addItem((T) divider);
				viewTypeManager.addViewType(divider.getItemViewType());
			}
		}
	}

	/**
	 * Returning false makes the list check isItemEnabled per position, so the disabled dividers
	 * cannot be clicked.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isItemEnabled(int position) {
		T item = this.getItem(position);
		return item.isEnabled();
	}

	@Override
	public boolean hasDivider() {
		return true;
	}

	public static class GroupTitle extends GroupListItem<String> {

		public static final int LAYOUT = R.layout.group_title;

		public GroupTitle(int stringId) {
			this(ResUtil.getStringRes(stringId));
		}

		public GroupTitle(String text) {
			super(text, R.layout.group_title);
			// Replaces the default pair so that titles get their own view type.
			mItemViewType = new GroupViewTypeManager.GroupItemViewType(
					GroupItemType.LIST_ITEM_TITLE, R.layout.group_title);
		}

		@Override
		public void prepareView(View view) {
			super.prepareView(view);
			TextView title = (TextView) view.findViewById(R.id.title);
			title.setText(this.getData());
		}

		@Override
		public boolean isInteractive() {
			return false;
		}

	}

	public static class GroupDivider extends GroupListItem {

		public static final int LAYOUT = R.layout.group_divider;

		public GroupDivider() {
			super(null, R.layout.group_divider, false);
			// The resulting pair of LIST_DIVIDER and the group_divider layout matches the one
			// registered by the collection constructor.
			setGroupItemType(GroupItemType.LIST_DIVIDER);
		}

	}

	public static class GroupItemDivider extends GroupListItem {

		public static final int LAYOUT = R.layout.group_item_divider;

		public GroupItemDivider() {
			super(null, R.layout.group_item_divider, false);
			setGroupItemType(GroupItemType.LIST_ITEM_DIVIDER);
		}

	}
}
