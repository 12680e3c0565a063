/*
 * Binds click and long-click handlers on every row's itemView. They forward to the adapter's two
 * optional listeners with the row's current position.
 */
package com.alvitra.widget;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * RecyclerView adapter that reports taps and long presses on a row's item view to its listeners.
 * Subclasses call super.onBindViewHolder to get this.
 */
public abstract class MyRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(View view, int position);
    }

    private OnItemClickListener mOnItemClickListener;
    private OnItemLongClickListener mOnItemLongClickListener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.mOnItemLongClickListener = listener;
    }

    @Override
    public void onBindViewHolder(final VH holder, int position) {
        // Handlers are set anew on each bind, replacing those from the row's previous bind. The
        // listener fields are read at tap time, so listeners set after binding still take effect.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    // getLayoutPosition is read when the row is tapped, not taken from the bound
                    // position, so it stays right after rows move without a rebind.
                    mOnItemClickListener.onItemClick(v, holder.getLayoutPosition());
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The listener runs before showContextMenu, so any context menu opens after it.
                if (mOnItemLongClickListener != null) {
                    mOnItemLongClickListener.onItemLongClick(v, holder.getLayoutPosition());
                    // Consumed so the tap does not also fire; a context menu on the row still opens.
                    v.showContextMenu();
                    return true;
                }
                // Not consumed, so a context menu on the row still opens.
                return false;
            }
        });
    }
}
