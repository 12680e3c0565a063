/*
 * Shows a spring promotion: a list of the doctor's gift packages, plus the promotion's picture,
 * title and text. Loading is chained: getAppleBags fetches the packages for this doctor and device
 * and fills the list, and only then calls getPromotionDetail. That call loads the promotion named
 * by the PROMOTION_TYPE argument and binds it. Tapping a package opens ShowApplePackageFragment in
 * the main container on the back stack, passing the package URL and its opened count.
 */
package com.alvitra.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.Promotion;
import com.alvitra.model.SpringGiftPackage;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SpringPromotionFragment extends BaseFragment {

	ImageView mContentImage;
	TextView mTitleShow;
	TextView mTextShow;
	ListView mAppleBagsList;

	Promotion promotion;
	SpringGiftPackage springGiftPackage;
	/**
	 * The rows are built from the gift packages, and the adapter wraps this same collection, so
	 * clearing and refilling it changes what the list shows.
	 */
	ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
	GenericListAdapter mAdapter = new GenericListAdapter(mItems);

	/**
	 * Inserted into the promotion URL path; if the argument is absent it becomes an empty string.
	 */
	String mPromotionType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPromotionType = getArguments().getString(
				"PROMOTION_TYPE", "");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_spring_activity, null);
		mContentImage = (ImageView) view.findViewById(R.id.content_img);
		mTitleShow = (TextView) view.findViewById(R.id.title_show);
		mTextShow = (TextView) view.findViewById(R.id.text_show);
		mAppleBagsList = (ListView) view.findViewById(R.id.my_apple_bags_list);
		mAppleBagsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						
						// Each row's data is the SpringGiftPackage it was built from in
						// bindGiftPackageData, which is why this cast holds.
						SpringGiftPackage sgp = (SpringGiftPackage) mItems.getItem(position).getData();
						
						Map<String, String> params = new HashMap<String, String>();
						params.put("select", String.valueOf(sgp.getPk()));
						MobclickAgent.onEvent(myHandler.activity, "Spring_Promo_Select", params);
						
						String url  = sgp.getUrl();
						Fragment fragment = new ShowApplePackageFragment();
				        Bundle args = new Bundle();
				        args.putString("url", url);
				        args.putInt("opened_count", sgp.getOpenedCount());
				        fragment.setArguments(args);
						
						// Replaces the whole main container and adds the transaction to the back
						// stack, so pressing back returns to this list.
						getFragmentManager().beginTransaction()
								.replace(R.id.main, fragment)
		                        .addToBackStack(null)
		                        .commit();
					}
				});

		ThemeUtil.applyTheme(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		initActionBar();
		// Promotion detail is not requested here; it waits for the gift-package response, so if
		// that request never succeeds, the picture, title and text are never filled.
		getAppleBags();
	}

	private void getPromotionDetail() {
		KKHVolleyClient
				.newConnection(
						String.format("doctors/%d/promotions/%s/",
								DoctorProfile.getPK(), mPromotionType))
				.doGet(new KKHIOAgent(getFragmentManager(), null) {
					@Override
					public void success(JSONObject response) {
						promotion = new Promotion(response);
						bindPromotionData();
					}
				});
	}
	
	private void getAppleBags() {
		KKHVolleyClient
			.newConnection(
					"promotions/spring_package/")
			.addParameter("doctor_id", DoctorProfile.getPK())
			.addParameter("device_id", MyApplication.getInstance().deviceid)		
			.doGet(new KKHIOAgent(getFragmentManager(), null) {
				@Override
				public void success(JSONObject response) {
					springGiftPackage = new SpringGiftPackage(response);
					bindGiftPackageData();
					// Chained after the list is bound so the two requests run one after the other
					// rather than at the same time.
					getPromotionDetail();
				}
			});
	}
	
	private void bindGiftPackageData() {
		mItems.clear();
		for(SpringGiftPackage sgp : springGiftPackage.getSpringGiftPackageList()) {
			mItems.addItem(new SpringGiftPackageItem(sgp)); 
		}
		// Setting the adapter again after each refill makes the list rebuild from the new rows.
		mAppleBagsList.setAdapter(mAdapter);
	}

	private void bindPromotionData() {
		
		// A blank picture URL shows the built-in new-year image; otherwise the remote image is
		// loaded with welfare_default passed as its default image.
		if (StringUtil.isBlank(promotion.getContentPicUrl())) {
			mContentImage.setImageResource(R.drawable.table_new_year);
		} else {
			ImageManager.imageLoader(promotion.getContentPicUrl(),
					mContentImage, R.drawable.welfare_default);
		}

		mTextShow.setText(promotion.getDetail());
		mTitleShow.setText(promotion.getTitle());

	}

	private void initActionBar() {
		getActivity().setTitle(R.string.activity_content);
		ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);

		mLeftView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Back finishes the whole activity rather than popping this fragment.
				myHandler.activity.finish();
			}
		});
	}
	
	/**
	 * List row for one gift package, showing its index and how many of its gifts are opened out of
	 * the total.
	 */
	private static class SpringGiftPackageItem extends GenericListItem {
		static final int LAYOUT = R.layout.spring_gift_package_item;
		
		public SpringGiftPackageItem(SpringGiftPackage sgp) {
			super(sgp, LAYOUT, true);
		}
		
		@Override
		public boolean isInteractive() {	
			return false;
		}
		
		@Override
		public void prepareView(View view) {
			super.prepareView(view);
			
			SpringGiftPackage sgp = (SpringGiftPackage)getData();
			
			int totalCount = sgp.getTotalCount();
			int openedCount = sgp.getOpenedCount();
			
			TextView packageIndex = (TextView) view.findViewById(R.id.package_index_show);
			TextView giftCountShow = (TextView) view.findViewById(R.id.gift_count_show);
			
			packageIndex.setText(sgp.getIndex());
			// The opened count gets a 完 prefix once every gift is open: 5 of 5 fills
			// package_status with "完5" and 5, while 3 of 5 fills it with "3" and 5.
			giftCountShow.setText(String.format(ResUtil.getStringRes(R.string.package_status), 
					totalCount == openedCount ? ("完" + openedCount) : String.valueOf(openedCount), 
					totalCount));

			// A fully opened package is also shown in orange text.
			if (openedCount == totalCount) {
				giftCountShow.setTextColor(ResUtil.getResources().getColor(R.color.orange_fa7));
			}
		}
	}

}
