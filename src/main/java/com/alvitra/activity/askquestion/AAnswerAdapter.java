/*
 * Binds a caller-supplied list of Answer records into RecyclerView rows. Each row shows the answer
 * text, the author's name, a formatted creation time and an avatar, plus a status marker that is
 * shown for "correct" answers. refreshData replaces the list, while refreshAddData and
 * refreshAddDataTop change the same list in place; all three then redraw every row. The click and
 * long-click callbacks are attached when a row is bound, and only if a listener has already been
 * set.
 */
package com.alvitra.activity.askquestion;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.model.askquestion.Answer;
import com.alvitra.utility.DateTimeUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.view.RoundedImageView;

import java.util.List;

public class AAnswerAdapter extends RecyclerView.Adapter<AAnswerAdapter.MyViewHolder> {

    /**
     * Stored as given, not copied, so the add methods also change the caller's list, which must
     * support add.
     */
    private List<Answer> mList;
    private Context mContext;
    private LayoutInflater mInflater;
    private OnItemClickLitener mOnItemClickLitener;

    public AAnswerAdapter(Context context, List<Answer> list) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(mContext);
        this.mList = list;
    }

    public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener) {
        this.mOnItemClickLitener = mOnItemClickLitener;
    }

    public void refreshData(List<Answer> list) {
        this.mList = list;
        this.notifyDataSetChanged();
    }

    /**
     * A null answer is ignored; otherwise it is appended after the last row.
     */
    public void refreshAddData(Answer answer) {
        if (answer != null) {
            this.mList.add(answer);
            this.notifyDataSetChanged();
        }
    }


    /**
     * Inserting at index 0 shifts every row down by one: with three answers, the old first answer
     * moves to position 1 and the new one becomes position 0.
     */
    public void refreshAddDataTop(Answer answer) {
        if (answer != null) {
            this.mList.add(0, answer);
            this.notifyDataSetChanged();
        }
    }


    @Override
    public int getItemCount() {
        return mList.size();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        MyViewHolder holder = new MyViewHolder(mInflater.inflate(R.layout.frag_4_askquestion_detail_list_item, parent, false));
        return holder;
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        Answer answer = mList.get(position);
        holder.txtContent.setText(answer.getContent());
        holder.txtName.setText(answer.getReal_name());
        holder.txtTime.setText(DateTimeUtil.getDateStringFromTs(answer.getCreate_time()));
        // "correct" shows the marker, while "open" and "incorrect" hide it.
        if (answer.getStatus().equals("correct")) {
            holder.txtStatus.setVisibility(View.VISIBLE);
        } else if (answer.getStatus().equals("open")) {
            holder.txtStatus.setVisibility(View.GONE);
        } else if (answer.getStatus().equals("incorrect")) {
            holder.txtStatus.setVisibility(View.GONE);
        }
        ImageManager.imageLoaderNoUrlMap(answer.getHeader_pic(), holder.roundedImageView, R.drawable.default_points_mall);
        // Rows bound before setOnItemClickLitener is called get no listeners until they are bound
        // again.
        if (mOnItemClickLitener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the click happens, not taken from the bound
                    // position, so it follows any inserts made since binding.
                    int pos = holder.getLayoutPosition();
                    mOnItemClickLitener.onItemClick(holder.itemView, pos);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int pos = holder.getLayoutPosition();
                    mOnItemClickLitener.onItemLongClick(holder.itemView, pos);
                    // Returning false leaves the long press unconsumed, so onItemClick may also
                    // fire when the press is released.
                    return false;
                }
            });
        }
    }

    /**
     * Looks up the row's five views once per inflated layout, so rebinding a reused row skips
     * findViewById.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView txtContent;
        TextView txtName;
        TextView txtTime;
        TextView txtStatus;
        RoundedImageView roundedImageView;

        public MyViewHolder(View view) {
            super(view);
            txtContent = (TextView) view.findViewById(R.id.item_question_content);
            txtName = (TextView) view.findViewById(R.id.item_question_realname);
            txtTime = (TextView) view.findViewById(R.id.item_question_createtime);
            txtStatus = (TextView) view.findViewById(R.id.item_question_status);
            roundedImageView = (RoundedImageView) view.findViewById(R.id.item_question_header);
        }
    }

    public interface OnItemClickLitener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }


}
