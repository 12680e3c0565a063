/*
 * Binds commodities to rows showing a picture, name, formatted price, reward figure and coupon
 * icon, plus a quantity stepper. Quantities live in mNumStr, one int per position, held by the
 * adapter rather than the views so a recycled row shows the count of its current position. The add
 * and reduce buttons change that array directly and update the row in place. refreshData replaces
 * the list and, for a non-empty list, allocates a zeroed array, so every count restarts at zero.
 */
package com.alvitra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.model.Commodity;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.MathUtil;
import com.alvitra.utility.ResUtil;

import java.util.List;

public class SetmealListAdapter extends BaseAdapter {
	private Context mContext;
	private List<Commodity> mList;
	private int mSelection;
    /**
     * Chosen quantity per list position; its length equals the list size at the last allocation,
     * and new arrays start with every count at zero.
     */
    int[] mNumStr;

	public SetmealListAdapter(Context context,
							  List<Commodity> list) {
		mContext = context;
		mList = list;
        if(list.size() > 0){
            mNumStr=new int[list.size()];
        }
	}

	public void refreshData(List<Commodity> list) {
		mList = list;
        if(list.size() > 0){
            mNumStr=new int[list.size()];
        }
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
                    R.layout.item_4_setmeal_listpage, parent, false);
            holder.emptyLayout = convertView.findViewById(R.id.empty_layout);
            holder.qpgCommodityTitleLayout = convertView
                    .findViewById(R.id.qpg_recommend_commodity_title_layout);
            holder.commodityLayout = convertView
                    .findViewById(R.id.commodity_layout);
            holder.commodityPicImg = (ImageView) convertView
                    .findViewById(R.id.commodity_pic_img);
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
                    .findViewById(R.id.item_setmeal_listpage_txtnum);
            convertView.setTag(holder);

        } else {
            holder = (HolderView) convertView.getTag();
        }
        Commodity commodity = mList.get(position);
        // The first carousel picture is loaded when any exist; otherwise the placeholder is set
        // directly so a recycled row does not keep an earlier picture.
        if (commodity.getCarouselPicUrls().size() > 0) {
            ImageManager.imageLoader(
                    commodity.getCarouselPicUrls().get(0),
                    holder.commodityPicImg, R.drawable.default_points_mall);
        } else {
            holder.commodityPicImg
                    .setImageResource(R.drawable.default_points_mall);
        }
        holder.commodityTitleView.setText(commodity.getName());
        holder.commodityPriceView.setText(ResUtil.getStringRes(
				R.string.platform_price_how_much_yuan,
				MathUtil.keepTwoDecimals(commodity.getAmount())));

        // Membership level is read from the shared profile on every bind, so the reward row is
        // hidden for level NON and shown for any other level after the next redraw.
        if (DoctorProfile.MembershipLavel.NON.equals(DoctorProfile
                .getInstance().getMembershipLevel())) {
            holder.recommendLinear.setVisibility(View.GONE);
        } else {
            holder.recommendLinear.setVisibility(View.VISIBLE);
        }
        // Integer division truncates: a reward amount of 125 shows as 12.
        holder.commodityAwardView.setText(ResUtil.getStringRes(
				R.string.how_many_ge, commodity.getRewardAmount() / 10));

        // The else branch hides the icon again for recycled rows that showed it.
        if (commodity.getCouponType() == Commodity.CouponType.DOC) {
            holder.couponView.setVisibility(View.VISIBLE);
            holder.couponView.setImageResource(R.drawable.shop_benefit_icon_right);
        } else {
            holder.couponView.setVisibility(View.GONE);
        }

        /**
         * 左右按钮
         */
        final HolderView finalHolder = holder;
        // Stepper state is restored from mNumStr on each bind: a count of 0 or less hides the
        // reduce button and the number, and anything above shows both with the count.
        if(mNumStr.length>0){
            if (mNumStr[position] <= 0) {
                holder.imgReduce.setVisibility(View.GONE);
                holder.txtNum.setVisibility(View.GONE);
            } else {
                holder.imgReduce.setVisibility(View.VISIBLE);
                holder.txtNum.setVisibility(View.VISIBLE);
                holder.txtNum.setText(String.valueOf(mNumStr[position]));
            }

            // Listeners are replaced on each bind, so the captured position and holder match the
            // row this view was last bound to.
            holder.imgAdd.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Example: a count of 0 becomes 1, which reveals the reduce button and the
                    // number showing 1.
                    mNumStr[position]++;
                    if (mNumStr[position] > 0) {
                        finalHolder.txtNum.setVisibility(View.VISIBLE);
                        finalHolder.imgReduce.setVisibility(View.VISIBLE);
                        finalHolder.txtNum
                                .setText(String.valueOf(mNumStr[position]));
                    }

                }
            });
            holder.imgReduce.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Example: from 1 the count drops to 0 and the number and reduce button hide
                    // again; the add button stays visible throughout.
                    mNumStr[position]--;
                    if (mNumStr[position] <= 0) {
                        finalHolder.txtNum.setVisibility(View.GONE);
                        finalHolder.imgReduce.setVisibility(View.GONE);
                    } else {
                        finalHolder.txtNum
                                .setText(String.valueOf(mNumStr[position]));
                    }

                }
            });
        }


		return convertView;
	}

	/**
	 * Caches the row's child views so recycled rows skip the lookups.
	 */
	class HolderView {
        View emptyLayout;
        View qpgCommodityTitleLayout;
        View commodityLayout;
        ImageView commodityPicImg;
        TextView commodityTitleView;
        TextView commodityPriceView;
        TextView commodityAwardView;
        ImageView couponView;
        LinearLayout recommendLinear;
        ImageView imgReduce;
        TextView txtNum;
        ImageView imgAdd;

    }
}
