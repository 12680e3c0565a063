/*
 * Displays the commodities of a completed set meal order. Each row shows a picture, name, price,
 * reward figure and ordered quantity, plus an overlay label when the item cannot be bought.
 * Tapping a row opens CommodityDetailActivity with the commodity and the source page, patient key
 * and chat key last passed to refreshData. Until refreshData runs, those three fields are null,
 * zero and null, so the detail screen gets only the commodity and the default source value.
 */
package com.alvitra.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.activity.CommodityDetailActivity;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.setmeal.CommodityDetail;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.MathUtil;
import com.alvitra.utility.ResUtil;

import java.util.List;

public class SetmealSuccessAdapter extends BaseAdapter {
    private Context mContext;
    private List<CommodityDetail> mList;
    private int mSelection;
    /**
     * Context forwarded to the detail screen; null means the default source value is sent.
     */
    String mSourcePage;
    /**
     * Zero means no patient key is added to the intent.
     */
    long mPatientPk;
    String mChatPk;

    public SetmealSuccessAdapter(Context context,
                                 List<CommodityDetail> list) {
        mContext = context;
        mList = list;
    }

    public void refreshData(List<CommodityDetail> list, String sourcePage,
                            long patient_pk, String chatPk) {
        mList = list;
        mSourcePage = sourcePage;
        mPatientPk = patient_pk;
        mChatPk = chatPk;
        notifyDataSetChanged();
    }

    public void refreshItem(int selection) {
        mSelection = selection;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        HolderView holder = null;
        if (convertView == null) {
            holder = new HolderView();
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.item_4_setmeal_success_listvew, parent, false);
            holder.emptyLayout = convertView.findViewById(R.id.empty_layout);
            holder.qpgCommodityTitleLayout = convertView
                    .findViewById(R.id.qpg_recommend_commodity_title_layout);
            holder.commodityLayout = convertView
                    .findViewById(R.id.commodity_layout);
            holder.commodityPicImg = (ImageView) convertView
                    .findViewById(R.id.commodity_pic_img);
            holder.commodityShaow = (TextView) convertView
                    .findViewById(R.id.commodity_pic_shaow);
            holder.commodityTitleView = (TextView) convertView
                    .findViewById(R.id.commodity_title_tv);
            holder.commodityPriceView = (TextView) convertView
                    .findViewById(R.id.commodity_price_tv);
            holder.commodityAwardView = (TextView) convertView
                    .findViewById(R.id.commodity_recommend_award_tv);
            holder.couponView = (ImageView) convertView
                    .findViewById(R.id.coupon_icon);
            holder.recommendLinear = (LinearLayout) convertView
                    .findViewById(R.id.commodity_recommend_linear);


            holder.imgReduce = (ImageView) convertView
                    .findViewById(R.id.item_setmeal_listpage_reduce);
            holder.imgAdd = (ImageView) convertView
                    .findViewById(R.id.item_setmeal_listpage_add);
            holder.txtNum = (TextView) convertView
                    .findViewById(R.id.item_setmeal_success_num);
            convertView.setTag(holder);

        } else {
            holder = (HolderView) convertView.getTag();
        }
        final CommodityDetail commodityDetail = mList.get(position);
        ImageManager.imageLoaderNoUrlMap(
                commodityDetail.getPic(),
                holder.commodityPicImg, R.drawable.default_points_mall);

        // Overlay rules: a disabled item shows one fixed label whatever its stock, and an enabled
        // item shows the other label only when inventory is 0 or less. Example: enabled with
        // inventory 3 hides the overlay, enabled with inventory 0 shows it, and disabled with
        // inventory 3 still shows it.
        if (commodityDetail.is_enable()){
            holder.commodityShaow.setVisibility(View.GONE);
            if (commodityDetail.getInventory() <= 0){
                holder.commodityShaow.setVisibility(View.VISIBLE);
                holder.commodityShaow.setText("已卖完");
            }else{
                holder.commodityShaow.setVisibility(View.GONE);
            }
        }else{
            holder.commodityShaow.setVisibility(View.VISIBLE);
            holder.commodityShaow.setText("已下架");
        }

        // The overlay background is applied on every bind, whether or not the overlay is visible.
        holder.commodityShaow.setBackgroundColor(Color.parseColor("#661D1E1C"));

        holder.commodityTitleView.setText(commodityDetail.getName());
        // The market amount is cast to int before being passed to keepTwoDecimals for the price
        // string.
        holder.commodityPriceView.setText(ResUtil.getStringRes(
                R.string.platform_price_how_much_yuan,
                MathUtil.keepTwoDecimals((int)commodityDetail.getMarket_amount())));

        // The reward row is hidden for profiles whose membership level equals NON and shown for
        // any other level, checked on each bind.
        if (DoctorProfile.MembershipLavel.NON.equals(DoctorProfile
                .getInstance().getMembershipLevel())) {
            holder.recommendLinear.setVisibility(View.GONE);
        } else {
            holder.recommendLinear.setVisibility(View.VISIBLE);
        }
        // Long division truncates, so a reward amount of 99 shows as 9.
        holder.commodityAwardView.setText(ResUtil.getStringRes(
                R.string.how_many_ge, commodityDetail.getReward_amount() / 10L));

        // The quantity appears with an x prefix, for example x3 for a quantity of 3.
        holder.txtNum.setText("x"+String.valueOf(commodityDetail.getQuantity()));

        // The listener is replaced on each bind and captures this row's commodityDetail, so a
        // recycled view opens the item it currently shows.
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(mContext,
                        CommodityDetailActivity.class);
                intent.putExtra("commodity", commodityDetail);
                // The source page falls back to commodity_page when none was supplied through
                // refreshData.
                if (mSourcePage != null) {
                    intent.putExtra("source_4_commodity_recommend",
                            mSourcePage);
                } else {
                    intent.putExtra("source_4_commodity_recommend",
                            "commodity_page");
                }
                // Patient and chat keys are added only when present, so the receiving screen finds
                // them absent rather than set to 0 or null.
                if (mPatientPk != 0) {
                    intent.putExtra("patient_pk", mPatientPk);
                }
                if (mChatPk != null){
                    intent.putExtra("chat_pk", mChatPk);
                }
                mContext.startActivity(intent);

            }
        });

        return convertView;
    }

    /**
     * Child-view cache stored in the row's tag and filled once per inflated row.
     */
    class HolderView {
        View emptyLayout;
        View qpgCommodityTitleLayout;
        View commodityLayout;
        ImageView commodityPicImg;
        TextView commodityTitleView;
        TextView commodityShaow;
        TextView commodityPriceView;
        TextView commodityAwardView;
        ImageView couponView;
        LinearLayout recommendLinear;
        ImageView imgReduce;
        TextView txtNum;
        ImageView imgAdd;

    }
}
