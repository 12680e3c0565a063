/*
 * RecyclerView version of the specialty tab strip: each item shows a name, the item at the
 * selected position uses the highlight colour and the rest use the default colours. Callers
 * replace the list and selection with refreshData, or only the selection with refreshItem, and
 * either call redraws all items. An optional listener receives click and long-click events with
 * the item's current position.
 */
package com.alvitra.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.model.SpecialtyType;

import java.util.List;

public class CommodityRecyclerviewHorizonListAdapter extends
        RecyclerView.Adapter<CommodityRecyclerviewHorizonListAdapter.MyViewHolder> {
    private Context mContext;
    private List<SpecialtyType> mList;
    private int mSelection;
    private LayoutInflater mInflater;


    public CommodityRecyclerviewHorizonListAdapter(Context context,
                                                   List<SpecialtyType> list, int selection) {
        mContext = context;
        // The inflater is created once here and reused for every new holder.
        mInflater = LayoutInflater.from(mContext);
        mList = list;
        mSelection = selection;
    }

    public void refreshData(List<SpecialtyType> list, int selection) {
        mList = list;
        mSelection = selection;
        notifyDataSetChanged();
    }

    public void refreshItem(int selection) {
        mSelection = selection;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup viewGroup,
                                           int i) {
        MyViewHolder holder = new MyViewHolder(mInflater.inflate(
                R.layout.commodity_horizonlist_item, viewGroup, false));
        return holder;
    }
    @Override
    public void onBindViewHolder(final MyViewHolder viewHolder, int i) {
        SpecialtyType specialType = mList.get(i);
        String sc = specialType.getName();
        viewHolder.textView.setText(sc);
        // Colours are reset in both branches because a holder bound to the selected item may later
        // be rebound to another position.
        if (mSelection == i) {
            viewHolder.textView.setTextColor(Color.parseColor("#54BD00"));
            viewHolder.textLine.setBackgroundColor(Color.parseColor("#54BD00"));
        } else {
            viewHolder.textView.setTextColor(Color.parseColor("#7E807D"));
            viewHolder.textLine.setBackgroundColor(Color.parseColor("#ffffff"));
        }

        // Listeners are attached during binding, so a listener set after an item is bound reaches
        // that item only when it is next rebound.
        if (mOnItemClickLitener != null) {
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time rather than captured from i, so it
                    // follows later moves that did not rebind this holder.
                    int pos = viewHolder.getLayoutPosition();
                    mOnItemClickLitener.onItemClick(viewHolder.itemView, pos);
                }
            });

            viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int pos = viewHolder.getLayoutPosition();
                    mOnItemClickLitener.onItemLongClick(viewHolder.itemView, pos);
                    // Returning false reports the long press as not consumed.
                    return false;
                }
            });
        }
    }

    /**
     * Holds the name view and the line view whose background marks the selection; both are looked
     * up once per inflated item.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView textView;
        TextView textLine;

        public MyViewHolder(View view) {
            super(view);
            textView = (TextView) view
                    .findViewById(R.id.commdity_tab_name);
            textLine = (TextView) view
                    .findViewById(R.id.commdity_green_line);
        }
    }

    private OnItemClickLitener mOnItemClickLitener;

    public void setOnItemClickLitener(
            OnItemClickLitener mOnItemClickLitener) {
        this.mOnItemClickLitener = mOnItemClickLitener;
    }

    /**
     * Callback for item taps; position is the holder's layout position at the moment of the event.
     */
    public interface OnItemClickLitener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }
}
