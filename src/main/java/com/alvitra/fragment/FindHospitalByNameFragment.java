/*
 * Lets the user search hospitals by typed name and pick one. Results come from the
 * hospitals/search/ endpoint, ten per page, into a list with a load-more footer. Each text change
 * clears the list, resets the page to 1 and requests that page; load-more asks for the next page
 * with the same keyword. A response is dropped unless the keyword it was sent with still equals
 * the current keyword, and bindData appends its rows and advances currentPageNum. Picking a
 * hospital opens its department list, and an empty result offers manual entry; a RESULT_OK from
 * either screen is handed to the host activity, which then finishes.
 */
package com.alvitra.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.activity.DepartmentListActivity;
import com.alvitra.activity.ManualInputHospitalActivity;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.KeyboardHideManager;
import com.alvitra.manager.VolleySingleton;
import com.alvitra.model.RegisterHospital;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.view.PullToRefreshListView;
import com.alvitra.view.XListViewFooter;
import com.alvitra.view.XListViewHeader;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONObject;

public class FindHospitalByNameFragment extends BaseFragment {

    /**
     * Sent as page_size. A response with fewer entries than this is treated as the last page and
     * turns load-more off.
     */
    static final int LIMIT = 10;

    /**
     * Request codes for the two screens this fragment starts. onActivityResult handles both alike
     * and forwards any RESULT_OK.
     */
    static final int ADD_HOSPITAL = 101;
    static final int DEPARTMENT_LIST = 102;

    PullToRefreshListView mHospitalList;
    View mEmptyView;

    EditText searchEdit;
    ImageView searchClear;
    Button mAddHospitalBtn;
    /**
     * Hospitals parsed from the latest accepted response, or null when it had none; bindData reads
     * it right after it is set.
     */
    RegisterHospital registerHospital;

    /**
     * Rows behind mAdapter. Because the list has a header view, list position p shows item p - 1.
     */
    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);

    /**
     * One-based page to request next. It is reset to 1 on each text change and increased by
     * bindData after every accepted response, even an empty one. Example: typing "a" requests page
     * 1, bindData moves it to 2, and the next load-more requests page 2.
     */
    int currentPageNum = 1;
    /**
     * Latest search text. Each request keeps its own copy to compare with this field when the
     * reply arrives.
     */
    String keyword;
    String source;
    XListViewHeader xListViewHeader;
    XListViewFooter xListViewFooter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs arguments to have been set, because getArguments() is dereferenced here without a
        // check. SOURCE is only passed on to the manual-entry screen.
        source = getArguments().getString("SOURCE");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_find_hospital_by_name, null);
        mHospitalList = (PullToRefreshListView) view.findViewById(R.id.hospital_list_view);
        xListViewHeader = new XListViewHeader(getActivity());
        xListViewFooter = new XListViewFooter(getActivity());
        mHospitalList.setHeaderView(xListViewHeader);
        mHospitalList.setFooterView(xListViewFooter);
        mEmptyView = view.findViewById(R.id.empty_ll);
        mAddHospitalBtn = (Button) view.findViewById(R.id.add_hospital_btn);
        mAddHospitalBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(myHandler.activity, "Register_Search_Hospital_No_Result_Add_Click");
                // Hides the keyboard before leaving, so it does not stay open over the
                // manual-entry screen.
                SystemServiceUtil.hideKeyBoard(searchEdit.getWindowToken());
                Intent intent = new Intent(getActivity(), ManualInputHospitalActivity.class);
                intent.putExtra("SOURCE", source);
                startActivityForResult(intent, ADD_HOSPITAL);
            }
        });
        ThemeUtil.applyTheme(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initActionBar();
        // Only load-more is used, which is why onRefresh below does nothing.
        mHospitalList.setPullRefreshEnable(false);
        mHospitalList.setPullLoadEnable(true);
        mHospitalList.setXListViewListener(new PullToRefreshListView.IXListViewListener() {
            @Override
            public void onRefresh() {

            }

            @Override
            public void onLoadMore() {
                // Uses the current keyword and the page number that bindData already advanced, so
                // this fetches the page after the last one shown.
                getMatchedHospitalByName();
            }
        });

        mHospitalList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // -1 for header view
                MobclickAgent.onEvent(myHandler.activity, "Register_Search_Hospital_Auto_Complete_Result_Select");
                // Position 0 is the header, so the first hospital row (position 1) maps to item 0.
                RegisterHospital rh = (RegisterHospital) mItems.getItem(position - 1).getData();
                Intent intent = new Intent(getActivity(), DepartmentListActivity.class);
                intent.putExtra("HOSPITAL_NAME", rh.getHospitalName());
                intent.putExtra("HOSPITAL_ID", rh.getHospitalPk());
                startActivityForResult(intent, DEPARTMENT_LIST);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // searchClear is assigned in initActionBar, which runs from onActivityCreated before
        // onResume, so it is non-null here.
        KeyboardHideManager.registerKeyboardHideEvent(getActivity(), 12);
        KeyboardHideManager.addClickableView(searchClear);
    }

    private void initActionBar() {
        // The back button and search views belong to the host activity's layout, not this
        // fragment's, so they are found through getActivity().
        ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
        mLeftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        // 搜索栏处理
        searchEdit = (EditText) getActivity().findViewById(R.id.search_edit);
        searchClear = (ImageView) getActivity().findViewById(R.id.search_clear);
        searchClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(myHandler.activity, "Register_Search_Hospital_Clear");
                // Setting empty text also fires onTextChanged with blank input, which clears the
                // list too; the steps that follow repeat that reset directly.
                searchEdit.setText("");
                searchClear.setVisibility(View.INVISIBLE);
                mEmptyView.setVisibility(View.GONE);
                mItems.clear();
                mHospitalList.setPullLoadEnable(false);
                mAdapter.notifyDataSetChanged();
            }
        });

        searchEdit.setHint(R.string.search_hospital);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    SystemServiceUtil.hideKeyBoard();
                    KeyboardHideManager.hideSoftInput(getActivity());
                }
                // Returning false leaves the editor's default handling of the action in place.
                return false;
            }
        });

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String query = s.toString();
                // Clears old rows before any new request, so results for the previous text never
                // mix with the new ones.
                mItems.clear();
                mAdapter.notifyDataSetChanged();
                keyword = query;
                if (StringUtil.isNotBlank(query)) {
                    MobclickAgent.onEvent(myHandler.activity, "Register_Search_Hospital_Auto_Complete");
                    // A new keyword always starts again from the first page.
                    currentPageNum = 1;
                    getMatchedHospitalByName();
                    searchClear.setVisibility(View.VISIBLE);
                } else {
                    // For blank text no request is made; the empty view and load-more are both
                    // hidden.
                    searchClear.setVisibility(View.INVISIBLE);
                    mEmptyView.setVisibility(View.GONE);
                    mHospitalList.setPullLoadEnable(false);
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Opens the keyboard on the search box as soon as the screen is set up.
        SystemServiceUtil.showKeyBoard(searchEdit);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An OK result from either the department list or manual entry is passed up with the same
        // data, and the activity closes.
        if (resultCode == Activity.RESULT_OK) {
            getActivity().setResult(Activity.RESULT_OK, data);
            getActivity().finish();
        }
    }

    private void getMatchedHospitalByName() {
        // Cancels requests in the shared Volley queue tagged with this fragment before a new one
        // is sent.
        VolleySingleton.getInstance().getRequestQueue().cancelAll(this);
        // Snapshot of the keyword for this request. Example: if "ab" is still in flight when the
        // text becomes "abc", the "ab" reply stops the footer and is then ignored.
        final String requestKeyword = keyword;
        KKHVolleyClient.newConnection("hospitals/search/")
                .addParameter("keyword", keyword)
                .addParameter("page_size", LIMIT)
                .addParameter("page", currentPageNum)
                .doGet(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        mHospitalList.stopLoadMore();
                        if (!requestKeyword.equals(keyword)) {
                            return;
                        }
                        JSONArray array = json.optJSONArray("objects");
                        // A missing or empty "objects" array becomes an empty array, so the length
                        // check below still runs.
                        if (array == null || array.length() == 0) {
                            array = new JSONArray();
                            mHospitalList.setPullLoadEnable(false);
                            registerHospital = null;
                        } else {
                            registerHospital = new RegisterHospital(array);
                        }

                        // Example: 10 entries on a page keeps load-more on; 7 entries turns it
                        // off.
                        if (array.length() < LIMIT) {
                            mHospitalList.setPullLoadEnable(false);
                        } else {
                            mHospitalList.setPullLoadEnable(true);
                        }
                        bindData();
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        // On failure the page number is not advanced, so the next load-more asks
                        // for the same page again.
                        mHospitalList.stopLoadMore();
                    }
                });
    }

    private void bindData() {
        // An empty first page clears the list and shows the empty view. An empty later page leaves
        // the rows already shown in place.
        if (registerHospital == null || registerHospital.getRegisterHospitals().size() == 0) {
            if (currentPageNum == 1) {
                mItems.clear();
                mAdapter.notifyDataSetChanged();
                mEmptyView.setVisibility(View.VISIBLE);
            }
        } else {
            // If the text went blank while the request was in flight, the results are discarded
            // and the search UI is reset instead.
            if (StringUtil.isNotBlank(keyword)) {
                for (RegisterHospital rh : registerHospital.getRegisterHospitals()) {
                    mItems.addItem(new RegisterHospitalItem(rh));
                }
                mEmptyView.setVisibility(View.GONE);
                // The first page attaches the adapter to the list; later pages only notify it of
                // the appended rows.
                if (currentPageNum != 1) {
                    mAdapter.notifyDataSetChanged();
                } else {
                    mHospitalList.setAdapter(mAdapter);
                }
            } else {
                mItems.clear();
                searchClear.setVisibility(View.INVISIBLE);
                mEmptyView.setVisibility(View.GONE);
                mHospitalList.setPullLoadEnable(false);
                mAdapter.notifyDataSetChanged();
            }
        }
        // Runs for empty and non-empty pages alike.
        currentPageNum++;
    }

    /**
     * Row for one hospital; only the hospital name is bound to the item layout.
     */
    private static class RegisterHospitalItem extends GenericListItem<RegisterHospital> {
        static final int LAYOUT = R.layout.register_hospital_item;

        public RegisterHospitalItem(RegisterHospital rh) {
            super(rh, LAYOUT, true);
        }

        @Override
        public boolean isInteractive() {
            return true;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);

            TextView nameView = (TextView) view.findViewById(R.id.name_show);
            nameView.setText(getData().getHospitalName());
        }
    }
}
