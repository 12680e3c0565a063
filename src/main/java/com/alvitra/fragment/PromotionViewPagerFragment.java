/*
 * Shows a paged carousel of promotions that are passed in the fragment arguments under
 * "PROMOTIONS", with one PromotionFragment per entry in the promotion list. onCreate reads the
 * arguments, onCreateView finds the pager and indicator, and onActivityCreated calls bindData, so
 * both views exist before they are bound. bindData hides the views when there is nothing to show
 * and attaches the adapter. It then starts a self-repeating handler message that moves to the next
 * page every five seconds. The message is cleared before each bind and in onDestroyView, so the
 * loop stops once the views are gone.
 */
package com.alvitra.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvitra.R;
import com.alvitra.model.Promotion;
import com.alvitra.utility.ThemeUtil;
import com.viewpagerindicator.CirclePageIndicator;

public class PromotionViewPagerFragment extends BaseFragmentV4 {
	ViewPager viewPager;
	CirclePageIndicator indicator;
	boolean isAsc = true;
	Promotion promotions;

	/**
	 * Message code for the auto-advance loop; removeMessages uses it to cancel a pending step.
	 */
	public static final int SWITCH_PROMOTION_START = 1;
	/**
	 * Delay between page switches, in milliseconds (5 seconds).
	 */
	public static final int SWITCH_PROMOTION_DELAYED_TIME = 5 * 1000;
	/**
	 * Runs on the thread that created the fragment. Each handled message advances one page and
	 * posts the next message, so there is one pending step at a time.
	 */
	Handler mSwitchPagerHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int currentPosition = viewPager.getCurrentItem();
			switch (msg.what) {

			case SWITCH_PROMOTION_START:
				int nextPosition;
				// Wraps from the last page to the first. With 3 promotions, position 2 goes to 0
				// and position 1 goes to 2.
				if (currentPosition == promotions.getPromotionList().size() - 1) {
					nextPosition = 0;
				} else {
					nextPosition = currentPosition + 1;
				}
				// The page changes through the indicator, which bindData bound to viewPager.
				indicator.setCurrentItem(nextPosition);
				// Re-posting here keeps the loop running until removeMessages cancels it.
				mSwitchPagerHandler.sendEmptyMessageDelayed(SWITCH_PROMOTION_START,
						SWITCH_PROMOTION_DELAYED_TIME); 
				break;

			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// May be null if no Parcelable is stored under this key; bindData then hides both views.
		promotions = getArguments().getParcelable("PROMOTIONS");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.view_pager_promotion, null);
		viewPager = (ViewPager) view.findViewById(R.id.pager);
		indicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
		ThemeUtil.applyTheme(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		bindData();
	}

	@Override
	public void onDestroyView() {
		// Cancels the pending step first, so the handler never reads viewPager after the view is
		// torn down.
		mSwitchPagerHandler.removeMessages(SWITCH_PROMOTION_START);
		super.onDestroyView();
	}

	 
	private void bindData() {
		// Clears any pending step so that a repeated bind does not start a second loop running
		// alongside the first.
		mSwitchPagerHandler.removeMessages(SWITCH_PROMOTION_START);
		if (promotions != null) {
			if (promotions.getPromotionList().isEmpty()) {
				viewPager.setVisibility(View.GONE);
				indicator.setVisibility(View.GONE);
			} else {
				viewPager.setVisibility(View.VISIBLE);
				// A single page needs no dots, so only the indicator is hidden.
				if (promotions.getPromotionList().size() == 1) {
					indicator.setVisibility(View.GONE);
				} else {
					indicator.setVisibility(View.VISIBLE);
				}
				// Uses the child fragment manager because the pages are nested inside this
				// fragment.
				FragmentStatePagerAdapter adapter = new PromotionAdapter(
						getChildFragmentManager());
				viewPager.setAdapter(adapter);
				indicator.setViewPager(viewPager);
				// The first switch happens one delay after binding, not at once.
				mSwitchPagerHandler.sendEmptyMessageDelayed(
						SWITCH_PROMOTION_START, SWITCH_PROMOTION_DELAYED_TIME);  
			}
		} else {
			viewPager.setVisibility(View.GONE);
			indicator.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds each page on demand; every page receives the same Promotion object plus its own
	 * index.
	 */
	private class PromotionAdapter extends FragmentStatePagerAdapter {

		public PromotionAdapter(android.support.v4.app.FragmentManager fm) {
			super(fm);
		}

		@Override
		public android.support.v4.app.Fragment getItem(int position) {
			Fragment fragment = new PromotionFragment();
			Bundle args = new Bundle();
			args.putParcelable("PROMOTIONS", promotions);
			// PromotionFragment reads this index to choose which entry of the list to show.
			args.putInt("PARAMS_POSITION", position);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public int getCount() {
			// Only reached after bindData has checked that promotions is non-null.
			return promotions.getPromotionList().size();
		}

	};
}
