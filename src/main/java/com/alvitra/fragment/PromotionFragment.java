/*
 * One page of a promotion banner. The arguments give a Promotion container and a position, and the
 * entry at that position supplies the image and the click target. A tap logs analytics and then
 * opens a screen chosen by the entry's click type, link and type.
 */
package com.alvitra.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alvitra.R;
import com.alvitra.activity.BaseWebViewForPayActivity;
import com.alvitra.activity.LotteryDrawActivity;
import com.alvitra.activity.MyAppleActivity;
import com.alvitra.activity.PointsMallActivity;
import com.alvitra.activity.PromotionDetailActivity;
import com.alvitra.activity.WebViewWithShakeAndShareActivity;
import com.alvitra.manager.TabHostManager;
import com.alvitra.model.Promotion;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.ThemeUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class PromotionFragment extends BaseFragmentV4 {

    ImageView promotionImageView;
    View outView;
    /**
     * Container whose getPromotionList supplies the entries; position indexes into it and defaults
     * to 0.
     */
    Promotion promotions;
    int position;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        promotions = getArguments().getParcelable("PROMOTIONS");
        position = getArguments().getInt("PARAMS_POSITION", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup
            container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_promotion_image, null);
        outView = rootView.findViewById(R.id.out_layout);
        promotionImageView = (ImageView) rootView.findViewById(R.id.promotion_img);
        ThemeUtil.applyTheme(rootView);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindData();
    }

    private void bindData() {

        // Without a PROMOTIONS argument nothing is bound, so the page has no image load and no
        // click listener.
        if (promotions != null) {
            // position must be a valid index into the promotion list.
            final Promotion pro = promotions.getPromotionList().get(position);
            ImageManager.imageLoader(pro.getPicUrl(), promotionImageView, R.drawable.welfare_default);

            outView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Map<String, String> params = new HashMap<String, String>();
                    // The analytics "activity_id" value is the promotion type, not a numeric id.
                    params.put("activity_id", pro.getType());
                    MobclickAgent.onEvent(getActivity(), "Activity_Banner_Clicked", params);
                    goToPromotionDetail(pro);
                }
            });

        }
    }

    /**
     * The checks run in order. The first is click type "link" with a non-blank URL; only if that
     * fails are points_mall, stock_lottery_draw and exchange_commodity tried, with the detail
     * screen as the last fallback. A "link" promotion whose URL is blank therefore falls through
     * to the type checks.
     */
    private void goToPromotionDetail(final Promotion pro) {
        String type = pro.getType();
        String titleId = pro.getTitle();
        if (StringUtil.isNotBlank(pro.getLinkUrl()) && "link".equals(pro.getClickType())) {
            Intent intent = new Intent(myHandler.activity, WebViewWithShakeAndShareActivity.class);
            intent.putExtra("PROMOTIONS_SHAKE_URL", pro.getLinkUrl());
            intent.putExtra("BENEFIT_TYPE", pro.getType());
            if ("happy_monday_shake".equals(pro.getType())) {
                // Known link types open the shake-and-share web view, and some replace the
                // promotion's title with a string resource.
                titleId = ResUtil.getStringRes(R.string.title_shake);
            } else if ("hunting_doctor".equals(pro.getType())) {
                // keeps the promotion's own title
            } else if ("invite_doctor_promotion".equals(type)
                    || "new_invite_doctor_promotion".equals(type)) {
                titleId = ResUtil.getStringRes(R.string.share_my_card);
            } else if ("insurance_promotion".equals(type)) {
                titleId = ResUtil.getStringRes(R.string.title_insurance_promotion);
            } else if ("christmas_party".equals(type)) {
                titleId = ResUtil.getStringRes(R.string.christmas_party);
            } else {
                // Link types not listed above open the payment web view with only the URL and
                // return early, so no TITLE_ID is sent.
                Intent intentPay = new Intent(getActivity(), BaseWebViewForPayActivity.class);
                intentPay.putExtra("arg_url", pro.getLinkUrl());
                startActivity(intentPay);
                return;
            }
            // The title is either the promotion's own title or the override chosen above.
            intent.putExtra("TITLE_ID", titleId);
            startActivity(intent);
        } else if ("points_mall".equals(pro.getType())) {
            Intent intent = new Intent(myHandler.activity, PointsMallActivity.class);
            startActivity(intent);
        } else if ("stock_lottery_draw".equals(pro.getType())) {
            Intent intent = new Intent(myHandler.activity, LotteryDrawActivity.class);
            startActivity(intent);
        } else if ("exchange_commodity".equals(type)) {
            // Opens MyAppleActivity on the tab whose index is the PROFILE tab type's ordinal.
            MyAppleActivity.startActivity(getActivity(), TabHostManager.TabHostType.PROFILE.ordinal());
        } else {
            // Fallback: the detail screen receives the promotion's type and name.
            Intent intent = new Intent(myHandler.activity, PromotionDetailActivity.class);
            intent.putExtra("PROMOTION_TYPE", pro.getType());
            intent.putExtra("PROMOTION_NAME", pro.getName());
            startActivity(intent);
        }
    }
}
