/*
 * Subclasses supply getItem, getCount and a string identifier per position; page identity comes
 * from that string instead of from the position.
 */
package com.alvitra.adapter;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * A fragment pager adapter whose pages are kept under getIdentifier(position) instead of the
 * position, so after notifyDataSetChanged a position holding other data gets a new fragment
 * while unchanged pages keep theirs.
 */
public abstract class MyFragmentPagerAdapter extends FragmentPagerAdapter {

	public MyFragmentPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	/**
	 * Names the data shown at position; equal identifiers mean the same page.
	 */
	public abstract String getIdentifier(int position);

	@Override
	public long getItemId(int position) {
		// String.hashCode widened to long; for example an identifier "a" gives id 97, whatever
		// position it sits at.
		return getIdentifier(position).hashCode();
	}

	/**
	 * Every page is rebuilt after notifyDataSetChanged; pages whose identifier is unchanged find
	 * their detached fragment again by tag.
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}
