/*
 * Hosts a ViewPager of guide pages with a circle indicator, using the child fragment manager so
 * the pages are nested in this fragment. The page count is the length of the GUIDE_PAGE_TITLES
 * array, and each page receives its zero-based position as CURRENT_PAGE_NO.
 */
package com.alvitra.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvitra.R;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.ThemeUtil;
import com.viewpagerindicator.CirclePageIndicator;

/**
 * Pager of the guide pages: one GuidePageFragment per entry of GUIDE_PAGE_TITLES, the last entry
 * shown by GuidePageVersionFragment (its start button leaves the guide).
 */
public class GuidePagesFragment extends BaseFragmentV4 {

    ViewPager mViewPager;
    CirclePageIndicator mIndicator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent; the pager and indicator come from the view_pager_promotion
        // layout.
        View view = inflater.inflate(R.layout.view_pager_promotion, null);
        mViewPager = (ViewPager) view.findViewById(R.id.pager);
        mIndicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
        ThemeUtil.applyTheme(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Uses the child fragment manager because the pages are nested inside this fragment and
        // follow its lifecycle.
        mViewPager.setAdapter(new GuidePagesAdapter(getChildFragmentManager()));
        // The adapter must be set first, since CirclePageIndicator rejects a pager that has none.
        mIndicator.setViewPager(mViewPager);
    }

    /**
     * A state adapter destroys off-screen page fragments, keeps only their saved state, and
     * recreates them through getItem.
     */
    private class GuidePagesAdapter extends FragmentStatePagerAdapter {

        /**
         * Read once, when the adapter is created. With 4 titles, for example, positions 0 to 2 are
         * GuidePageFragment and position 3 is GuidePageVersionFragment.
         */
        final int mPageCount = ResUtil.getStringArray(R.array.GUIDE_PAGE_TITLES).length;

        GuidePagesAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            // Only the last position gets the version page; with a single title that position is
            // 0, so the only page is the version page.
            if (position == mPageCount - 1) {
                fragment = new GuidePageVersionFragment();
            } else {
                fragment = new GuidePageFragment();
            }
            Bundle args = new Bundle();
            // The zero-based position, the same index used to count GUIDE_PAGE_TITLES.
            args.putInt("CURRENT_PAGE_NO", position);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return mPageCount;
        }
    }
}
