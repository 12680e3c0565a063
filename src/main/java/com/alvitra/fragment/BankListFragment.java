/*
 * Loads the list of card-issuing banks from the banks/ endpoint and shows each bank's logo and
 * name in a RecyclerView. The adapter is created only when the reply arrives. Tapping a bank posts
 * an UpdateBankInfoEvent with that bank's code on the shared event bus, then pops this fragment
 * off the back stack, so the choice goes back to whoever listens for the event. The back button
 * also pops the fragment, without posting anything.
 */
package com.alvitra.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.event.UpdateBankInfoEvent;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.Banks;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.widget.MyRecyclerViewAdapter;

import org.json.JSONObject;

public class BankListFragment extends BaseFragment {
    RecyclerView recyclerView;
    Banks mBanks;
    private BankListAdapter mBankListAdapter;

    public BankListFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_recyclerview, null);
        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        ThemeUtil.applyTheme(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initActionBar();
        // The title and button setup touch the host activity's views, so this runs once the
        // activity exists; the request then shows a LoadingDialog until the reply comes.
        getBankList();
    }

    private void initActionBar() {
        getActivity().setTitle("发卡银行");
        ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
        mLeftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        TextView rightView = (TextView) getActivity().findViewById(R.id.right);
        // The right-hand action is hidden, because a selection is made by tapping a row.
        rightView.setVisibility(View.GONE);
    }

    private void getBankList() {
        KKHVolleyClient.newConnection("banks/")
                .doGet(new KKHIOAgent(getFragmentManager(), LoadingDialog.class) {
                    @Override
                    public void success(JSONObject json) {
                        mBanks = new Banks(json);
                        bindData();
                    }
                });
    }

    private void bindData() {
        // The adapter and the click handler read the same mBanks object, so a tapped position maps
        // directly to the bank that was drawn at that position.
        recyclerView.setAdapter(mBankListAdapter = new BankListAdapter(mBanks));
        mBankListAdapter.setOnItemClickListener(new MyRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Banks bankItem = mBanks.getList().get(position);
                // The event carries only the bank code, and it is posted before the pop so
                // listeners receive it while this fragment is still on the back stack.
                eventBus.post(new UpdateBankInfoEvent(bankItem.getCode()));
                getFragmentManager().popBackStack();
            }
        });
    }

    /**
     * Adapter over a Banks object whose list supplies both the row count and each row's data.
     */
    private static class BankListAdapter extends MyRecyclerViewAdapter<BankListAdapter.MyViewHolder> {

        Banks banks;

        public BankListAdapter(Banks banks) {
            this.banks = banks;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return new MyViewHolder(SystemServiceUtil.getLayoutInflater().inflate(R.layout.bank_list_item, null));
        }

        @Override
        public void onBindViewHolder(MyViewHolder viewHolder, int i) {
            super.onBindViewHolder(viewHolder, i);
            Banks bankItem = banks.getList().get(i);
            // The logo comes from the bank code through Banks.EBanks, and the name is shown as the
            // server sent it.
            viewHolder.bankLogo.setImageResource(Banks.EBanks.getLogo(bankItem.getCode()));
            viewHolder.bankName.setText(bankItem.getName());
        }


        @Override
        public int getItemCount() {
            return banks.getList().size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            ImageView bankLogo;
            TextView bankName;

            public MyViewHolder(View itemView) {
                super(itemView);
                bankLogo = (ImageView) itemView.findViewById(R.id.bank_logo);
                bankName = (TextView) itemView.findViewById(R.id.bank_name);
            }
        }
    }
}
