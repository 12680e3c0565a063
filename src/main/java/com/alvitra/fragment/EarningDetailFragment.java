/*
 * Shows the doctor's income records as a list grouped by year and month, and loads them from the
 * server one page at a time. Each request asks the incomes endpoint for records after afterPk. On
 * success, afterPk moves to meta.next_pk, the response goes into the one shared IncomeDetail, and
 * bindData rebuilds every row from its year-to-month map. Each month gets a title row with the
 * summed amount, followed by that month's income rows. The first pk bound is kept as lastPk and
 * written to preferences in onDestroy. An empty map replaces the list with a placeholder layout.
 */
package com.alvitra.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.IncomeDetail;
import com.alvitra.utility.DateTimeUtil;
import com.alvitra.utility.MathUtil;
import com.alvitra.utility.Preference;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.view.PullToRefreshListView;
import com.alvitra.view.XListViewFooter;
import com.alvitra.view.XListViewHeader;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class EarningDetailFragment extends BaseFragment {
	/**
	 * Pull-to-refresh is turned off; load-more stays on until a response carries no next page.
	 */
	PullToRefreshListView earningListView;
	XListViewHeader xListViewHeader;
    XListViewFooter xListViewFooter;
    View view;
    /**
     * Rows shown through mAdapter; bindData clears them and rebuilds them from scratch on each
     * successful page.
     */
    ComplexListItemCollection<GenericListItem> mItems
            = new ComplexListItemCollection<GenericListItem>();

    GenericListAdapter mAdapter = new GenericListAdapter(mItems);
    /**
     * Created on the first successful response and reused for every later page.
     */
    IncomeDetail mIncomeDetail;
	/**
	 * Page size, sent with every request as the "offset" parameter.
	 */
	static final int limit = 20;
    /**
     * Paging cursor sent as after_pk. It starts at 0 and is replaced by meta.next_pk after each
     * page that reports one.
     */
    long afterPk;
    long lastPk;
    /**
     * Running count of income records received over all pages. refreshCount holds the size of the
     * latest page only, and the two together set the scroll position in bindData.
     */
    int totalCount;
    int refreshCount;
    /**
     * Set by the first bindData so that later pages never overwrite lastPk.
     */
    boolean isLastPkSaved;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.frag_list_income, null);
		earningListView = (PullToRefreshListView) view.findViewById(R.id.earning_list_view);
        xListViewHeader = new XListViewHeader(getActivity());
        xListViewFooter = new XListViewFooter(getActivity());
        earningListView.setHeaderView(xListViewHeader);
        earningListView.setFooterView(xListViewFooter);
        ThemeUtil.applyTheme(view);
        return view;
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initActionBar();
        earningListView.setPullRefreshEnable(false);  //close to refresh
        earningListView.setPullLoadEnable(true); //set to load more
        earningListView.setXListViewListener(new PullToRefreshListView.IXListViewListener() {
			
			// Left empty because pull-to-refresh is disabled in onActivityCreated.
			@Override
			public void onRefresh() {
				
				
			}
			
			@Override
			public void onLoadMore() {  //to load more
				MobclickAgent.onEvent(myHandler.activity, "Profile_My_Income_Detail_Load_More");
				getIncomesDetail();
			}
		});
        // Requests the first page; later pages come only from onLoadMore.
        getIncomesDetail();
	}
	
	private void initActionBar() {
		getActivity().setTitle("收入详细");
        ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
        // Hides the host action bar's right button and badge dot, which this screen does not use.
        getActivity().findViewById(R.id.right).setVisibility(View.INVISIBLE);
        getActivity().findViewById(R.id.badge_dot).setVisibility(View.INVISIBLE);
        mLeftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	getFragmentManager().popBackStack();
            }
        });
	}

    private void getIncomesDetail(){
        KKHVolleyClient.newConnection(String.format("doctors/%d/incomes/", DoctorProfile.getPK()))
        .addParameter("after_pk", afterPk)
        .addParameter("offset", limit)
        .doGet(new KKHIOAgent(getActivity(), KKHIOAgent.TITLE_LOADING) {
            @Override
            public void success(JSONObject json) {
                // Ends the footer's loading state first, so load-more can fire again once this
                // page is bound.
                earningListView.stopLoadMore();
                JSONObject meta = json.optJSONObject("meta");
                // optLong gives 0 both when next_pk is 0 and when it is missing. Either case is
                // treated as the last page: load-more is switched off and afterPk keeps its old
                // value.
                if(meta.optLong("next_pk") == 0l){
                    earningListView.setPullLoadEnable(false);
                }else {
                    afterPk = meta.optLong("next_pk");
                }
                JSONArray array = json.optJSONArray("income_list");
                // Example: pages of 20, 20 and 7 records leave totalCount at 47 and refreshCount
                // at 7.
                totalCount += array.length();
                refreshCount = array.length();
                if(mIncomeDetail == null){
                    mIncomeDetail = new IncomeDetail();
                }
                mIncomeDetail.setIncomeDetail(json);
                bindData();
            }

            @Override
            public void failure(boolean isTimeout, int errorCode,
                                String errorMsgToUser, JSONObject jsonObject) {
                super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                // Turns load-more back on after a failed request so the user can retry by pulling
                // up.
                earningListView.setPullLoadEnable(true);
            }
        });

    }

    private void bindData(){
        mItems.clear();
        if(!mIncomeDetail.getIncomeDetailMap().keySet().isEmpty()) {
            // Rows follow the key order of the year map and of each month map; the month maps are
            // LinkedHashMaps, so months keep their insertion order.
            for (int yKey : mIncomeDetail.getIncomeDetailMap().keySet()) {
                LinkedHashMap<Integer, List<IncomeDetail>> monthIncomes = mIncomeDetail.getIncomeDetailMap().get(yKey);
                for (int mKey : monthIncomes.keySet()) {
                    List<IncomeDetail> incomeDetailList = monthIncomes.get(mKey);
                    double totalAmount = 0D;
                    for (IncomeDetail incomeDetails : incomeDetailList) {
                        totalAmount = MathUtil.dSum(totalAmount, incomeDetails.getAmount());
                    }
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("monthDesc", IncomeDetail.monthConvertDesc(yKey, mKey));
                    params.put("totalAmount", totalAmount);
                    // The title row is added before that month's income rows, so each month reads
                    // as a header followed by its entries.
                    mItems.addItem(new TitleItem(params));
                    for (IncomeDetail incomeDetails : incomeDetailList) {
                        mItems.addItem(new InComeItem(incomeDetails));
                    }
                    // Only the first month group of the first bind sets lastPk, and it takes that
                    // list's first record.
                    if (!isLastPkSaved) {
                        lastPk = incomeDetailList.get(0).getPK();
                        isLastPkSaved = true;
                    }
                }
            }
            earningListView.setAdapter(mAdapter);
            // Scrolls to totalCount minus refreshCount. With pages of 20, 20 and 7, that is
            // position 40.
            earningListView.setSelection(totalCount - refreshCount);
        }else{
            showNullLayout();
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Persists lastPk under TAG_LAST_EARNING_PK. It is still 0 if nothing was ever bound.
        Preference.putLong("TAG_LAST_EARNING_PK", lastPk);

    }

    /**
     * Hides the list and shows the shared null layout, filled with the income-specific image and
     * text.
     */
    private void showNullLayout(){
        earningListView.setVisibility(View.GONE);
        view.findViewById(R.id.null_layout).setVisibility(View.VISIBLE);
        ImageView nullImage = (ImageView) view.findViewById(R.id.null_img);
        TextView nullText = (TextView) view.findViewById(R.id.null_text_show);
        nullImage.setImageResource(R.drawable.null_image_earning);
        nullText.setText(R.string.null_text_earning);
    }

    /**
     * Row for one income record, built from an IncomeDetail; unlike the month title row, it
     * reports itself as interactive.
     */
    static class InComeItem extends GenericListItem<IncomeDetail>{

        static final int LAYOUT = R.layout.income_detail_item;

        public InComeItem(IncomeDetail data) {
            super(data, LAYOUT, false);
        }

        @Override
        public boolean isInteractive() {
            return true;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            TextView titleText = (TextView) view.findViewById(R.id.title);
            ImageView prizeImage = (ImageView) view.findViewById(R.id.prize_img);
            TextView amountText = (TextView) view.findViewById(R.id.amount);
            ImageView newImage = (ImageView) view.findViewById(R.id.new_earning_img);
            TextView infoText = (TextView) view.findViewById(R.id.info);
            TextView dateText = (TextView) view.findViewById(R.id.date);

            titleText.setText(getData().getTitle());
            // The prize icon appears only for income from a system award, and the new badge only
            // for records flagged as new.
            if(getData().isFromSystemAward()){
                prizeImage.setVisibility(View.VISIBLE);
            }else{
                prizeImage.setVisibility(View.GONE);
            }
            if(getData().isNew()){
                newImage.setVisibility(View.VISIBLE);
            }else{
                newImage.setVisibility(View.GONE);
            }
            // The amount is turned into text by string concatenation, with no number formatting.
            amountText.setText(getData().getAmount() + "");
            infoText.setText(getData().getDesc());
            dateText.setText(DateTimeUtil.tsToString(DateTimeUtil.getDateOnlyDateFormat(), getData().getTs()));
        }
    }

    /**
     * Non-interactive month header row. Its map carries the "monthDesc" and "totalAmount" keys
     * filled in by bindData.
     */
    static class TitleItem extends GenericListItem<Map<String, Object>>{

        static final int LAYOUT = R.layout.income_title_item;

        public TitleItem(Map<String, Object> data) {
            super(data, LAYOUT, false);
        }

        @Override
        public boolean isInteractive() {
            return false;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            TextView monthDesc = (TextView) view.findViewById(R.id.month_desc);
            TextView totalAmount = (TextView) view.findViewById(R.id.total_amount);
            monthDesc.setText(getData().get("monthDesc").toString());
            StringBuilder sb = new StringBuilder();
            // Wraps the summed amount's toString in the fixed label and unit text.
            sb.append("总额:  ").append(getData().get("totalAmount").toString()).append("元");
            totalAmount.setText(sb.toString());
        }
    }
}
