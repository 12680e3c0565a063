/*
 * Binds a list of Commodity objects to RecyclerView cards, with an optional single header view
 * placed before them at adapter position 0. While a header is set, getItemCount adds one,
 * getItemViewType reports position 0 as TYPE_HEADER, and getRealPosition shifts every other
 * position down by one before the list is indexed. onAttachedToRecyclerView and
 * onViewAttachedToWindow make the first row span the full width on grid and staggered layouts.
 * Each card reads the commodity plus the membership level from the shared DoctorProfile instance,
 * and click callbacks are wired during binding only when a listener was registered beforehand.
 */
package com.alvitra.adapter;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.model.Commodity;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.DateTimeUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.MathUtil;
import com.alvitra.utility.ResUtil;
import com.alvitra.view.MyImageSpan;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class StaggeredHomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	/**
	 * onBindViewHolder tests for header rows with the literal 0, so this value has to stay 0.
	 */
	public static final int TYPE_HEADER = 0;
	public static final int TYPE_NORMAL = 1;

	private LayoutInflater mInflater;
	private Context mContext;
	private List<Commodity> mDatas;
	/**
	 * Null means no header, so adapter positions and list indices coincide.
	 */
	private View mHeaderView;

	/**
	 * Listeners are attached in onBindViewHolder, so rows bound before this call get no click
	 * handlers until they are rebound.
	 */
	public void  setOnItemClickLitener(OnItemClickLitener OnItemClickLitener)
	{
		this.mOnItemClickLitener = OnItemClickLitener;
	}
	public interface OnItemClickLitener
	{
		void onItemClick(View view, int position);
		void onItemLongClick(View view , int position);
	}

	private OnItemClickLitener mOnItemClickLitener;

	/**
	 * The list is held by reference, so addData and removeData change the caller's list too.
	 */
	public StaggeredHomeAdapter(Context context, List<Commodity> datats) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mDatas = datats;
	}

	@Override
	public int getItemCount() {
		// With a header, 8 commodities give 9 rows.
		return null == mHeaderView ? mDatas.size() : mDatas.size() + 1;

	}

	@Override
	public int getItemViewType(int position) {
		if (null == mHeaderView) {
			return TYPE_NORMAL;
		}
		if (position == 0) {
			return TYPE_HEADER;
		}

		return TYPE_NORMAL;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (null != mHeaderView && viewType == TYPE_HEADER) {
			return new HeadViewHolder(mHeaderView);
		} else {
			return new NormalViewHolder(mInflater.inflate(R.layout.item_4_fragment_commodity,
				parent, false));
		}

	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (0 == getItemViewType(position)) {
			return;
		}
		// Based on the holder's layout position, not the position argument; with a header, row 3
		// reads mDatas index 2.
		final int pos = getRealPosition(holder);
		if (holder instanceof HeadViewHolder) {

		} else if (holder instanceof NormalViewHolder) {
			final NormalViewHolder normalViewHolder = (NormalViewHolder)holder;
			Commodity commodity = mDatas.get(pos);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)normalViewHolder.commodityStageview.getLayoutParams();
			// A null, empty or whitespace-only selling point hides the label and clears its text,
			// so a recycled card does not show the previous item's value.
			if (StringUtils.isEmpty(commodity.getUsp()) || commodity.getUsp().trim().isEmpty()) {
				normalViewHolder.commodityStageview.setVisibility(View.GONE);
				normalViewHolder.commodityStageview.setText("");
			} else {
				normalViewHolder.commodityStageview.setVisibility(View.VISIBLE);
				normalViewHolder.commodityStageview.setText(commodity.getUsp().trim());
			}
			// The recommend row is hidden only for the NON membership level and shown for every
			// other value.
			if (DoctorProfile.MembershipLavel.NON.
				equals(DoctorProfile.getInstance().getMembershipLevel())) {
				normalViewHolder.recommendLayout.setVisibility(View.GONE);
			} else {
				normalViewHolder.recommendLayout.setVisibility(View.VISIBLE);
			}

			// Only the first carousel picture is loaded; with no pictures the default drawable is
			// set directly.
			if (commodity.getCarouselPicUrls().size() > 0) {
				String caUrl = commodity.getCarouselPicUrls().get(0);
				Log.d("itemPic", "position = " + position + "::" + caUrl);
				ImageManager.imageLoaderNoUrlMap(commodity.getCarouselPicUrls().get(0),
					normalViewHolder.commodityPicImg,
					R.drawable.default_points_mall);

			} else {
				normalViewHolder.commodityPicImg.setImageResource(R.drawable.default_points_mall);
			}

			// Items published within the last 30 days get the "new" icon
			if (DateTimeUtil.getNowTS() - commodity.getPublishTs() > 60 * 60 * 24 * 30) {
				normalViewHolder.commodityTitleView.setText(commodity.getName());
			} else {
				// The span covers characters 0 to 5 of "image  name", that is the five letters and
				// the first space, so the icon replaces them and one space remains before the
				// name.
				ImageSpan imgSpan = new MyImageSpan(mContext, R.drawable.commodity_new_icon);
				SpannableString spannableString = new SpannableString("image" + "  " +
					commodity.getName());
				spannableString.setSpan(imgSpan, 0, 5 + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				normalViewHolder.commodityTitleView.setText(spannableString);
			}

			normalViewHolder.commodityPriceView.setText(ResUtil
				.getStringRes(R.string.platform_price_how_much_yuan, MathUtil
					.keepTwoDecimals(commodity.getAmount())));
			// The reward amount is shown divided by 10, e.g. a stored 150 appears as 15.
			normalViewHolder.commodityRecommendAwardView.setText(ResUtil
				.getStringRes(R.string.how_many_ge, commodity.getRewardAmount() / 10));
			// Other coupon types hide the icon, so a recycled card does not keep an icon from an
			// earlier DOC item.
			if (commodity.getCouponType() == Commodity.CouponType.DOC) {
				normalViewHolder.couponView.setVisibility(View.VISIBLE);
				normalViewHolder.couponView.setImageResource(R.drawable.shop_benefit_icon_right);
			} else {
				normalViewHolder.couponView.setVisibility(View.GONE);
			}

			//如果设置了回调，则设置点击事件
			if (mOnItemClickLitener != null)
			{
				normalViewHolder.itemView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Read at click time, so it reflects inserts and removals since binding;
						// it is the layout position, which includes the header's offset rather
						// than being a list index.
						int pos = normalViewHolder.getLayoutPosition();
						mOnItemClickLitener.onItemClick(normalViewHolder.itemView, pos);
					}
				});

				normalViewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener()
				{
					@Override
					public boolean onLongClick(View v)
					{
						int pos = normalViewHolder.getLayoutPosition();
						mOnItemClickLitener.onItemLongClick(normalViewHolder.itemView, pos);
						// Returning false leaves the long press unconsumed, so a normal click can
						// still fire on release.
						return false;
					}
				});
			}
		}
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
		RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
		if (manager instanceof GridLayoutManager) {
			final GridLayoutManager gridManager = (GridLayoutManager)manager;
			gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
				@Override
				public int getSpanSize(int position) {
					// The header takes all columns of the grid, each commodity one.
					return (getItemViewType(position) == TYPE_HEADER) ? gridManager.getSpanCount() : 1;
				}
			});
		}
	}

	@Override
	public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
		super.onViewAttachedToWindow(holder);
		ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
		// The check is by layout position, not view type, so on a staggered grid without a header
		// the first commodity is also made full width.
		if (lp != null
			&& lp instanceof StaggeredGridLayoutManager.LayoutParams
			&& holder.getLayoutPosition() == 0) {
			StaggeredGridLayoutManager.LayoutParams p = (StaggeredGridLayoutManager.LayoutParams)lp;
			p.setFullSpan(true);
		}
	}

	public void setHeaderView(View headerView) {
		mHeaderView = headerView;
		// Row 0 becomes the header and every commodity moves down one adapter position.
		notifyItemInserted(0);
	}

	public View getHeaderView() {
		return mHeaderView;
	}

	public void removeHeadView() {
		// Without a header nothing is removed or notified.
		if (null != mHeaderView) {
			mHeaderView = null;
			notifyItemRemoved(0);
		}
	}

	public class HeadViewHolder extends RecyclerView.ViewHolder {
		public HeadViewHolder(View itemView) {
			super(itemView);
		}
	}

	/**
	 * Child views are looked up once per inflated item layout and reused on every bind.
	 */
	class NormalViewHolder extends RecyclerView.ViewHolder {
		View recommendLayout;
		RelativeLayout itemLayout;
		ImageView commodityPicImg;
		TextView commodityTitleView;
		TextView commodityPriceView;
		TextView commodityRecommendAwardView;
		ImageView commodityNewIcon;
		ImageView couponView;
		TextView commodityStageview;

		public NormalViewHolder(View view) {
			super(view);
			recommendLayout = view.findViewById(R.id.recommend_layout);
			itemLayout = (RelativeLayout)view.findViewById(R.id.item_layout);
			commodityPicImg = (ImageView)view.findViewById(R.id.commodity_pic_img);
			commodityTitleView = (TextView)view.findViewById(R.id.commodity_title_tv);
			commodityPriceView = (TextView)view.findViewById(R.id.commodity_price_tv);
			commodityRecommendAwardView = (TextView)view
				.findViewById(R.id.commodity_recommend_award_tv);
			commodityNewIcon = (ImageView)view.findViewById(R.id.commodity_new_icon);
			couponView = (ImageView)view.findViewById(R.id.coupon_icon);
			commodityStageview = (TextView)view.findViewById(R.id.txt_stageview);
		}
	}

	public void addData(Commodity msg, int position) {
		mDatas.add(position, msg);
		notifyItemInserted(position);
	}

	public void removeData(int position) {
		mDatas.remove(position);
		notifyItemRemoved(position);
	}

	/**
	 * Replaces the held reference, so later addData and removeData act on this new list, and
	 * redraws every row.
	 */
	public void refreshData(List<Commodity> list) {
		mDatas = list;
		notifyDataSetChanged();
	}

	/**
	 * E.g. with a header, layout position 1 maps to list index 0; without one the position is
	 * returned unchanged.
	 */
	public int getRealPosition(RecyclerView.ViewHolder holder) {
		int position = holder.getLayoutPosition();
		return null == mHeaderView ? position : position - 1;
	}
}
