/*
 * Lists specialty types by name, each with a quantity stepper whose counts are kept per position
 * in mNumStr inside the adapter. getView restores the stepper from that array on every bind and
 * installs add and reduce handlers. These handlers change the count and update the row directly,
 * without notifying the adapter. refreshData replaces the list and selection and, for a non-empty
 * list, resets all counts to zero; refreshItem changes only the selection and redraws.
 */
package com.alvitra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.model.SpecialtyType;

import java.util.List;

public class SetmealSelectAdapter extends BaseAdapter {
    private Context mContext;
    private List<SpecialtyType> mList;
    private int mSelection;
    /**
     * One count per position, zero on allocation; counts survive scrolling because they are not
     * stored in the views.
     */
    int[] mNumStr;

    public SetmealSelectAdapter(Context context,
                                List<SpecialtyType> list) {
        mContext = context;
        mList = list;
        if (list.size() > 0) {
            mNumStr = new int[list.size()];
        }
    }

    public void refreshData(List<SpecialtyType> list, int selection) {
        mList = list;
        mSelection = selection;
        if (list.size() > 0) {
            mNumStr = new int[list.size()];
        }
        notifyDataSetChanged();
    }

    public void refreshItem(int selection) {
        mSelection = selection;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The row count follows mList, so every position indexes both mList and mNumStr.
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
            // Holder lookups happen only for newly inflated rows; recycled rows read the holder
            // back from the tag.
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.item_4_setmeal_listpage_select, parent, false);
            holder.setmealTitle = (TextView) convertView
                    .findViewById(R.id.txt_item_listpage_select_name);
            holder.txtNum = (TextView) convertView
                    .findViewById(R.id.item_setmeal_listpage_txtnum);
            holder.imgReduce = (ImageView) convertView
                    .findViewById(R.id.item_setmeal_listpage_reduce);
            holder.imgAdd = (ImageView) convertView
                    .findViewById(R.id.item_setmeal_listpage_add);

            convertView.setTag(holder);

        } else {
            holder = (HolderView) convertView.getTag();
        }
        // The name is set on every bind because the view may have been recycled from another
        // position.
        holder.setmealTitle.setText(mList.get(position).getName());

        if (mSelection == position) {
        }

        //先把右边的--和中间的数字隐藏

        final HolderView finalHolder = holder;
        // Example: a stored count of 2 shows the reduce button and the number 2, while a count of
        // 0 hides both and leaves only the add button.
        if(mNumStr.length>0){
            if (mNumStr[position] <= 0) {
                holder.imgReduce.setVisibility(View.GONE);
                holder.txtNum.setVisibility(View.GONE);
            } else {
                holder.imgReduce.setVisibility(View.VISIBLE);
                holder.txtNum.setVisibility(View.VISIBLE);
                holder.txtNum.setText(String.valueOf(mNumStr[position]));
            }

            // Handlers are set again on every bind so that position and finalHolder refer to the
            // row this view now represents.
            holder.imgAdd.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Each tap adds one and reveals the number and reduce button with the new
                    // value.
                    mNumStr[position]++;
                    if (mNumStr[position] > 0) {
                        finalHolder.txtNum.setVisibility(View.VISIBLE);
                        finalHolder.imgReduce.setVisibility(View.VISIBLE);
                        finalHolder.txtNum
                                .setText(String.valueOf(mNumStr[position]));
                        finalHolder.imgReduce.setVisibility(View.VISIBLE);
                    }
                }
            });
            holder.imgReduce.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // At zero or below the number and reduce button hide, so the count cannot be
                    // reduced further from the UI.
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

    class HolderView {
        TextView setmealTitle;
        TextView txtNum;
        ImageView imgReduce;
        ImageView imgAdd;

    }
}
