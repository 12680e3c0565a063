/*
 * Assigns each distinct pair of group type and layout a dense view type index (0, 1, 2 and so on)
 * in order of first registration. Repeat registrations are ignored.
 */
package com.alvitra.widget;

import java.util.HashMap;
import java.util.Map;

public class GroupViewTypeManager {
	public static class GroupItemViewType {
		GroupListItem.GroupItemType mGroupItemType;
		int mLayout;

		GroupItemViewType(GroupListItem.GroupItemType groupItemType, int layout) {
			mGroupItemType = groupItemType;
			mLayout = layout;
		}
		
		@Override
		public boolean equals(Object obj) {
			boolean ret = false;
			if (GroupItemViewType.class.isInstance(obj)) {
				GroupItemViewType other = (GroupItemViewType) obj;
				if(mGroupItemType.equals(other.mGroupItemType) && mLayout == other.mLayout) {
					ret = true;
				} else {
					ret = false;
				}
			}
			return ret;
		}
		
		/**
		 * Equal pairs share type and layout, so they hash alike. For example, LIST_ITEM_DEFAULT
		 * (ordinal 2) with layout 1234 gives 100000 + 234 + 200000 = 300234.
		 */
		@Override
		public int hashCode() {
			// Item type ordinal in steps of 100000, refined by the layout id modulo 500
			int hash = 100000 + (mLayout % 500) + mGroupItemType.ordinal() * 100000;
			return hash;
		}
	}

	Map<GroupItemViewType, Integer> mRepository = new HashMap<GroupItemViewType, Integer>();

	public int getViewTypeCount() {
		// Reports 1 for an empty repository, since an adapter may not declare zero view types.
		return mRepository.size() == 0 ? 1 : mRepository.size();
	}

	public int getViewType(GroupItemViewType viewType) {
		// The pair must be registered first, or unboxing the missing value throws
		// NullPointerException.
		return mRepository.get(viewType);
	}

	public void addViewType(GroupListItem.GroupItemType groupItemType, int layout) {
		GroupItemViewType grouItemViewType = new GroupItemViewType(groupItemType, layout);
		addViewType(grouItemViewType);
	}
	
	public void addViewType(GroupItemViewType viewType) {
		if (!mRepository.containsKey(viewType))
			mRepository.put(viewType, mRepository.size());
	}

	public void clear() {
		mRepository.clear();
	}
}
