/*
 * Lists the doctor's common drugs and lets the doctor open, add or remove them. onCreate sets up
 * the action bar and an empty RecyclerView, then fetches the list from the server. Only when that
 * request succeeds are the list, the adapter and the click handlers created and the empty state
 * chosen. Deleting runs long press, then context menu, then server delete, then local removal,
 * with mCurrentPosition carrying the row through those steps. Drugs marked common or not common
 * elsewhere arrive through onEvent and are added to or dropped from the list.
 */
package com.alvitra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.event.UpdateDrugStatusEvent;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.Drug;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.widget.MyRecyclerViewAdapter;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyCommonDrugActivity extends BaseActivity implements View.OnClickListener {
    RecyclerView mRecyclerView;
    private DrugListAdapter mAdapter;
    ArrayList<Drug> mDrugList;
    /**
     * Index of the row long-pressed most recently. It is read when the delete request is sent and
     * read again when that request succeeds.
     */
    private int mCurrentPosition;
    View mEmptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_common_drug);
        initActionBar();
        initViews();
        getMyCommonDrugs();
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setText(ResUtil.getResources().getString(R.string.my_common_drug));
        TextView rightView = (TextView) findViewById(R.id.right);
        rightView.setText(R.string.add);
        rightView.setTextColor(ResUtil.getResources().getColor(R.color.apple_green));
        rightView.setOnClickListener(this);
        ImageView addSymbol = (ImageView) findViewById(R.id.add_symbol);
        addSymbol.setImageResource(R.drawable.add_round);
        addSymbol.setVisibility(View.VISIBLE);
        // Both the add text and its enclosing right_layout are clickable, and onClick treats them
        // the same. A tap on either the icon or the text opens the drug library.
        findViewById(R.id.right_layout).setOnClickListener(this);
        findViewById(R.id.left).setOnClickListener(this);
    }

    private void initViews() {
        mEmptyView = findViewById(R.id.empty_layout);
        mEmptyView.setVisibility(View.GONE);
        mRecyclerView = (RecyclerView) findViewById(R.id.list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    private void bindData() {
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(new MyRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Intent intent = new Intent(MyCommonDrugActivity.this, DrugDetailActivity.class);
                // Only the tapped row's pk is passed to the detail screen, as drug_pk.
                intent.putExtra("drug_pk", mDrugList.get(position).getPk());
                startActivity(intent);
            }
        });
        mAdapter.setOnItemLongClickListener(new MyRecyclerViewAdapter.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(View view, int position) {
                // remembered for the context menu's delete action
                mCurrentPosition = position;
            }
        });
    }

    private void checkEmpty() {
        // Switches between the list and the empty layout. It must run after every change to
        // mDrugList so the two views match the data.
        if (mDrugList.size() > 0) {
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
        } else {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        MobclickAgent.onEvent(myHandler.activity, "Services_Drug_My_Common_Drug_Delete");
        postDrugDeleteCommon(mDrugList.get(mCurrentPosition).getPk());
        return super.onContextItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left:
                finish();
                break;
            case R.id.right:
            case R.id.right_layout:
                MobclickAgent.onEvent(myHandler.activity, "Services_Drug_My_Common_Drug_Add");
                Intent intent = new Intent(this, DrugLibraryActivity.class);
                startActivity(intent);
                break;
        }
    }

    private void getMyCommonDrugs() {
        // mDrugList and mAdapter stay null until this request succeeds. bindData and checkEmpty
        // assume it already has; onEvent ignores events until then.
        KKHVolleyClient.newConnection(String.format("doctors/%d/drugs/common/", DoctorProfile.getPK())).doGet(new KKHIOAgent(this, KKHIOAgent.CENTER_LOADING) {
            @Override
            public void success(JSONObject json) {
                // The response's objects array is wrapped in a Drug. The activity keeps that
                // Drug's list, while the adapter keeps the Drug itself and reads its list on every
                // bind.
                JSONArray drugList = json.optJSONArray("objects");
                Drug drug = new Drug(drugList);
                mDrugList = drug.getDrugList();
                mAdapter = new DrugListAdapter(drug);
                bindData();
                checkEmpty();
            }
        });
    }

    private void postDrugDeleteCommon(long drugPk) {
        // Posts to doctors/{doctor pk}/drugs/{drug pk}/delete/. The local list changes only in
        // success, so a request that fails leaves the row in place.
        KKHVolleyClient.newConnection(String.format("doctors/%d/drugs/%d/delete/", DoctorProfile.getPK(), drugPk)).doPost(new KKHIOAgent() {
            @Override
            public void success(JSONObject json) {
                // mCurrentPosition is read at response time, not when the request was sent.
                // notifyItemRemoved refreshes just that one row.
                mDrugList.remove(mCurrentPosition);
                mAdapter.notifyItemRemoved(mCurrentPosition);
                checkEmpty();
            }
        });
    }

    /**
     * The drug in the event carries its new common status. Common means it joins this list;
     * otherwise any row with the same pk leaves it.
     */
    public void onEvent(UpdateDrugStatusEvent event) {
        if (mDrugList == null || mAdapter == null) {
            return;
        }
        // A drug whose pk is already listed is skipped, so a repeated event adds no duplicate. A
        // new drug is appended at the end.
        if (event.getDrug().isCommon()) {
            for (Drug drug : mDrugList) {
                if (drug.getPk() == event.getDrug().getPk()) {
                    return;
                }
            }
            mDrugList.add(event.getDrug());
            mAdapter.notifyDataSetChanged();
            checkEmpty();
        } else {
            // The loop keeps the last matching index. With pks [4, 7, 9] and an event for pk 7,
            // removePosition becomes 1. If nothing matches, the list is unchanged but still
            // refreshed.
            int removePosition = -1;
            for (int i = 0; i < mDrugList.size(); i++) {
                if (mDrugList.get(i).getPk() == event.getDrug().getPk()) {
                    removePosition = i;
                }
            }
            if (removePosition != -1) {
                mDrugList.remove(removePosition);
            }
            mAdapter.notifyDataSetChanged();
            checkEmpty();
        }
    }

    /**
     * Row count and row contents both come from drug.getDrugList(), read fresh on every call.
     */
    static class DrugListAdapter extends MyRecyclerViewAdapter<DrugListAdapter.ViewHolder> {
        static final int LAYOUT = R.layout.item_drug_list;
        Drug drug;

        public DrugListAdapter(Drug drug) {
            this.drug = drug;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View mView = SystemServiceUtil.getLayoutInflater().inflate(LAYOUT, null);
            ViewHolder viewHolder = new ViewHolder(mView);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            Drug d = drug.getDrugList().get(position);
            ImageManager.imageLoader(d.getPicUrl(), holder.drugPic);
            holder.nameView.setText(d.getName());
        }

        @Override
        public int getItemCount() {
            return drug.getDrugList().size();
        }

        /**
         * Each row registers itself as the creator of its context menu, so a long press on any row
         * shows the one-item menu. Which row the menu acts on comes from the long-click listener,
         * not from this holder.
         */
        class ViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
            ImageView drugPic;
            TextView nameView;

            public ViewHolder(View view) {
                super(view);
                drugPic = (ImageView) view.findViewById(R.id.drug_pic_img);
                nameView = (TextView) view.findViewById(R.id.drug_name_tv);
                view.setOnCreateContextMenuListener(this);
            }

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // The single delete entry uses group NONE, id FIRST and order 1.
                menu.add(Menu.NONE, Menu.FIRST, 1, "删除");
            }
        }
    }

}
