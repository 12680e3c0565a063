/*
 * Shows the doctor's promotions and routes a tapped promotion to the screen for its type. When the
 * activity is ready it sets up the action bar and requests the promotion list with
 * "is_show_promotion" set to 1. A successful reply replaces promotion, and bindData refills the
 * list with a PromotionItem per entry. A timeout opens a bad-network popup whose refresh button
 * repeats the same request. A tap logs an analytics event carrying the promotion type, then
 * gotoPromotionDetail picks a web view, the points mall, the lottery draw or the generic detail
 * screen. An UpdatePromotionsEvent reloads the list.
 */
package com.alvitra.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.activity.BaseWebViewForPayActivity;
import com.alvitra.activity.LotteryDrawActivity;
import com.alvitra.activity.PointsMallActivity;
import com.alvitra.activity.PromotionDetailActivity;
import com.alvitra.activity.WebViewWithShakeAndShareActivity;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.event.UpdatePromotionsEvent;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.Promotion;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.view.BadNetworkPopupWindow;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MyWelfareFragment extends BaseListFragment {
	ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
	GenericListAdapter mAdapter = new GenericListAdapter(mItems);
	/**
	 * Promotion type keys; gotoPromotionDetail compares some of them with Promotion.getType() to
	 * choose a screen.
	 */
	public static final String SPRING_PROMOTION = "spring_promotion";// 春节
	public static final String HAPPY_MONDAY_SHAKE = "happy_monday_shake";// 摇钱树
	public static final String WECHAT_Q_CODE = "wechat_promo_code";// 微信二维码
	public static final String RECRUIT_PATIENT_PROMOTION = "recruit_patient_stage";
	// 招募病人
	public static final String HUNTING_DOCTOR = "hunting_doctor";// 招募医生
	public static final String APPLY_TABLE_CARD_PROMOTION = "apply_table_card_promotion";// 申请桌卡和手机端展示卡等
	public static final String APPLY_NAME_CARD_PROMOTION = "apply_name_card_promotion";// 申请名片
	public static final String INVITE_DOCTOR_PROMOTION = "invite_doctor_promotion";// 邀请医生
    public static final String NEW_INVITE_DOCTOR_PROMOTION = "new_invite_doctor_promotion";//新邀请医生红包
	public static final String INSURANCE_PROMOTION = "insurance_promotion";//保险
    public static final String CHRISTMAS_PARTY = "christmas_party";//圣诞派对
	public static final String EXCHANGE_COMMODITY = "exchange_commodity";//兑换商品
	/**
	 * Holds the last successful server response; bindData iterates its promotion list.
	 */
	Promotion promotion = new Promotion();
    public static final String POINTS_MALL = "points_mall";//积分商城
    public static final String STOCK_LOTTERY_DRAW = "stock_lottery_draw";//积分抽奖


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_my_welfare, null);
		ThemeUtil.applyTheme(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initActionBarView();
		getPromotionsList();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Every row is a PromotionItem, so the row data is always a Promotion.
		Promotion pro = (Promotion) mItems.getItem(position).getData();
		String type = pro.getType();
		Map<String, String> params = new HashMap<String, String>();
		params.put("select", type);
		// Records the "My_Benefit_Select" analytics event with the promotion type under the key
		// "select".
		MobclickAgent.onEvent(myHandler.activity, "My_Benefit_Select", params);

		gotoPromotionDetail(pro);

	}

	private void gotoPromotionDetail(Promotion pro) {
		String type = pro.getType();
		String titleId = pro.getName();
		// The web route needs both a non-blank link URL and the click type "link". A promotion
		// without them falls through to the type checks below, so, for example, a points-mall
		// promotion that has a link URL and click type "link" goes to the web branch and not to
		// PointsMallActivity.
		if (StringUtil.isNotBlank(pro.getLinkUrl())
				&& "link".equals(pro.getClickType())) {
			Intent intent = new Intent(myHandler.activity,
					WebViewWithShakeAndShareActivity.class);
			intent.putExtra("PROMOTIONS_SHAKE_URL",
					pro.getLinkUrl());
			intent.putExtra("BENEFIT_TYPE",
					pro.getType());
			// Only these types change the title; for example, a shake promotion gets the shake
			// title string instead of its own name.
			if (HAPPY_MONDAY_SHAKE.equals(pro.getType())) {
				titleId = ResUtil.getStringRes(R.string.title_shake);
			} else if (HUNTING_DOCTOR.equals(pro.getType())) {
				// keeps the promotion name as title
			} else if (INVITE_DOCTOR_PROMOTION.equals(type) || NEW_INVITE_DOCTOR_PROMOTION.equals(type)) {
				titleId = ResUtil.getStringRes(R.string.share_my_card);
			} else if (INSURANCE_PROMOTION.equals(type)) {
                titleId = ResUtil.getStringRes(R.string.title_insurance_promotion);
			} else if (CHRISTMAS_PARTY.equals(type)) {
                titleId = ResUtil.getStringRes(R.string.christmas_party);
            } else {
                // Any other linked type opens the pay web view with only the URL, and returns
                // before the shake-and-share screen is started.
                Intent intent2 = new Intent(getActivity(),
                        BaseWebViewForPayActivity.class);
                intent2.putExtra("arg_url", pro.getLinkUrl());
                startActivity(intent2);
                return;
            }
			intent.putExtra("TITLE_ID", titleId);
			startActivity(intent);
		} else if (POINTS_MALL.equals(pro.getType())) {
            Intent intent = new Intent(myHandler.activity, PointsMallActivity.class);
            startActivity(intent);
        } else if (STOCK_LOTTERY_DRAW.equals(pro.getType())) {
            Intent intent = new Intent(myHandler.activity, LotteryDrawActivity.class);
            startActivity(intent);
        } else {
			// Fallback for types without a link: the detail screen receives the promotion type and
			// name.
			Intent intent = new Intent(myHandler.activity,
					PromotionDetailActivity.class);
			intent.putExtra("PROMOTION_TYPE",
					pro.getType());
			intent.putExtra("PROMOTION_NAME",
					pro.getName());
			startActivity(intent);
		}
	}



	private void getPromotionsList() {
		KKHVolleyClient client = KKHVolleyClient.newConnection(String.format(
				"doctors/%d/promotions/", DoctorProfile.getPK()));
		// The extra parameter restricts the request; the agent also gets the fragment manager and
		// LoadingDialog class.
		client.addParameter("is_show_promotion", 1).doGet(
				new KKHIOAgent(getFragmentManager(), LoadingDialog.class) {
					@Override
					public void success(JSONObject json) {
						promotion = new Promotion(json);
						bindData();
					}

					@Override
					public void failure(boolean isTimeout, int errorCode,
							String errorMsgToUser, JSONObject jsonObject) {
						// The base failure handling always runs; only a timeout additionally opens
						// the bad-network popup.
						super.failure(isTimeout, errorCode, errorMsgToUser,
								jsonObject);
						if (isTimeout) {
							showBadNetwork();
						}
					}

				});
	}

	/**
	 * Created on the first timeout and reused afterwards; its refresh button calls
	 * getPromotionsList again.
	 */
	BadNetworkPopupWindow popupWindow;

	private void showBadNetwork() {
		if (popupWindow == null) {
			popupWindow = new BadNetworkPopupWindow(myHandler.activity) {
				@Override
				protected void onRefreshImageClick() {
					super.onRefreshImageClick();
					getPromotionsList();
				}

			};
			popupWindow.show();
		} else {
			// A later timeout reopens the popup only when it is not already showing, so it is
			// never shown twice.
			if (!popupWindow.isShowing()) {
				popupWindow.show();
			}
		}
	}

	private void bindData() {
		// The reply can arrive after the fragment has left its activity; in that case nothing is
		// bound.
		if (getActivity() != null) {
			mItems.clear();
			for (Promotion p : promotion.getPromotionList()) {
				mItems.addItem(new PromotionItem(p));
			}
			// The list is cleared and refilled in place, and the same adapter is set on every
			// successful load.
			getListView().setAdapter(mAdapter);
		}
	}

	private void initActionBarView() {
		getActivity().setTitle(R.string.welfare);
		ImageView leftView = (ImageView) getActivity().findViewById(R.id.left);
		leftView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getActivity().finish();
			}
		});

		View rightView = getActivity().findViewById(R.id.right);
		rightView.setVisibility(View.INVISIBLE);
	}

    /**
     * Event-bus handler; it repeats the full request, so the loading and timeout handling apply
     * again.
     */
    public void onEvent(UpdatePromotionsEvent promotionsEvent) {
		getPromotionsList();
    }

	/**
	 * List row for one promotion, showing its name and picture.
	 */
	private static class PromotionItem extends GenericListItem {
		static final int LAYOUT = R.layout.frag_promotion_item;

		public PromotionItem(Promotion p) {
			super(p, LAYOUT, true);
		}

		@Override
		public void prepareView(View view) {
			super.prepareView(view);
			Promotion promotion = (Promotion) getData();
			TextView nameView = (TextView) view
					.findViewById(R.id.promotion_name_show);
			ImageView welImg = (ImageView) view.findViewById(R.id.wel_img);
			nameView.setText(promotion.getName());

			// The picture is loaded from the promotion's URL, with welfare_default passed as the
			// default image.
			ImageManager.imageLoader(promotion.getPicUrl(), welImg,
					R.drawable.welfare_default);
		}

		@Override
		public boolean isInteractive() {
			return false;
		}
	}

}
