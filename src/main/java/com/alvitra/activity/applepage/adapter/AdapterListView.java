/*
 * Feeds the pinned-section list with a flat list that mixes two kinds of rows, told apart by each
 * model's type: 0 is a commodity row drawn from a RecommendBean and 1 is a month header drawn from
 * a RecommendTitleBean. That type decides the layout, the cast in getView, the view type reported
 * to the ListView and which rows are pinned. Data is replaced wholesale through refresh or
 * refreshDataList, which both swap the list reference and notify observers.
 */
package com.alvitra.activity.applepage.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.model.applemine.BasePinnerModel;
import com.alvitra.model.applemine.RecommendBean;
import com.alvitra.model.applemine.RecommendTitleBean;
import com.alvitra.utility.MathUtil;
import com.alvitra.view.pinnedsectionlistview.PinnedSectionListView;

import java.util.ArrayList;
import java.util.List;

public class AdapterListView extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {
    private List<BasePinnerModel> list;
    private Context context;

    public List<BasePinnerModel> getList() {
        return list;
    }

    /**
     * Keeps the caller's list by reference rather than copying it, and substitutes an empty list
     * for null so getCount and getItem never see null.
     */
    public void setList(List<BasePinnerModel> list) {
        if (list != null) {
            this.list = list;
        } else {
            this.list = new ArrayList<>();
        }
    }

    public AdapterListView(Context context, ArrayList<BasePinnerModel> list) {
        setList(list);
        this.context = context;
    }

    public void refreshDataList(ArrayList<BasePinnerModel> list) {
        setList(list);
        notifyDataSetChanged();
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    public int getCount() {
        return list.size();
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    public BasePinnerModel getItem(int position) {
        return list.get(position);
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across refreshes.
        return position;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    public View getView(int position, View converView, ViewGroup viewGrop) {
        // Types other than 0 and 1 fall through both branches and return the convertView as it was
        // passed in.
        BasePinnerModel bean = getItem(position);
        int type = bean.getType();
        if (type == 0){
            ViewHolder vh;
            // A recycled view reuses its holder from the tag; it matches this row kind because the
            // ListView recycles only within the view type returned by getItemViewType.
            if (converView == null) {
                vh = new ViewHolder();
                converView = LayoutInflater.from(context).inflate(R.layout.item_content_view, null);
                vh.txtName = (TextView) converView.findViewById(R.id.spannel_item_body_name);
                vh.txtContent = (TextView) converView.findViewById(R.id.spannel_item_body_content);
                vh.txtDate = (TextView) converView.findViewById(R.id.spannel_item_body_time);
                vh.txtPrice = (TextView) converView.findViewById(R.id.spannel_item_body_price);
                converView.setTag(vh);

            } else {
                vh = (ViewHolder) converView.getTag();
            }
            RecommendBean recommendBean = (RecommendBean) getItem(position);
            vh.txtName.setText(recommendBean.getName());
            vh.txtContent.setText(recommendBean.getCommodity_name());
            vh.txtDate.setText(recommendBean.getCreate_time());
            // The amount is cast to int before formatting, so any fraction is dropped before
            // oneSitCount sees it.
            vh.txtPrice.setText(String.valueOf(MathUtil.oneSitCount((int) recommendBean.getAmount())));
        }else if (type == 1){
            ViewHolderTitle vhTitle;
            if (converView == null){
                vhTitle = new ViewHolderTitle();
                converView = LayoutInflater.from(context).inflate(R.layout.item_title_view, null);
                vhTitle.txtMonth = (TextView) converView.findViewById(R.id.spannel_item_date);
                vhTitle.txtPrice = (TextView) converView.findViewById(R.id.spannel_item_price);
                converView.setTag(vhTitle);

            }else {
                vhTitle = (ViewHolderTitle) converView.getTag();
            }
            RecommendTitleBean recommendBean = (RecommendTitleBean) getItem(position);
            vhTitle.txtMonth.setText(recommendBean.getMonth());
            vhTitle.txtPrice.setText(String.valueOf(MathUtil.oneSitCount((int) recommendBean.getTotal_amount())));

        }
        return converView;
    }

    @Override
    public boolean isItemViewTypePinned(int viewType) {
        // Only month headers, type 1, stick to the top while their section scrolls.
        return viewType == 1;
    }

    @Override
    public int getViewTypeCount() {
        // Two layouts; getItemViewType must return 0 or 1 to stay inside the range the ListView
        // expects for this count.
        return 2;
    }

    public int getItemViewType(int position) {
        return getItem(position).getType();
    }

    /**
     * Same as refreshDataList but accepts any List, which is what the activity passes.
     */
    public void refresh(List<BasePinnerModel> list) {
        setList(list);
        notifyDataSetChanged();
    }

    /**
     * Holds the row views found once at inflation so getView can fill recycled rows without new
     * lookups.
     */
    public class ViewHolder {
        public TextView txtName;
        public TextView txtContent;
        public TextView txtDate;
        public TextView txtPrice;
        public ImageView image;
        public TextView company_item;
    }

    public class ViewHolderTitle {
        public TextView txtMonth;
        public TextView txtPrice;
    }
}
