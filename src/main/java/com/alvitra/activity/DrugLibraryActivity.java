/*
 * Lists the drugs available to the current doctor in pages of 30 and lets them search by keyword
 * or toggle each drug's common status from its row. Paging state lives in mAfterPk, the cursor
 * from the last response, and mIsFirstLoad, which makes the next response clear the list and
 * reattach the adapter. Every path back to the full list resets both before calling getDrugList.
 * Search mode hides the title bar, disables load-more and replaces mItems with one unpaged result
 * set. Rows open DrugDetailActivity, and onEvent copies common-state changes posted from that
 * screen back into matching rows.
 */
package com.alvitra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.event.UpdateDrugStatusEvent;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.manager.KeyboardHideManager;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.Drug;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.StringUtil;
import com.alvitra.view.PullToRefreshListView;
import com.alvitra.view.XListViewFooter;
import com.alvitra.view.XListViewHeader;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONObject;

public class DrugLibraryActivity extends BaseActivity implements
	View.OnClickListener {

    /**
     * Rows requested per page; sent as page_size with each getDrugList call.
     */
    private static final int PAGE_SIZE = 30;
    
    XListViewHeader xListViewHeader;
    XListViewFooter xListViewFooter;
    
    PullToRefreshListView mListView;
    /**
     * When true, the next getDrugList response clears mItems and sets the adapter instead of
     * appending.
     */
    boolean mIsFirstLoad = true;
    /**
     * Paging cursor: 0 starts from the first page, and each response sets it to meta.last_pk for
     * the next load.
     */
    long mAfterPk;
    ComplexListItemCollection<GenericListItem> mItems;
    GenericListAdapter mAdapter;
    
    
    View mNormalMode;
    View mSearchMode;
    EditText mSearchEditView;
    String mKeyword;
    
    /**
     * The collection and adapter are created once and reused by every load and search, so both
     * list paths write into the same mItems.
     */
    public DrugLibraryActivity() {
	mItems = new ComplexListItemCollection<GenericListItem>();
	mAdapter = new GenericListAdapter(mItems);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_drug_library);
	initActionBar();
	initViews();
	getDrugList();
    }
    
    
    private void initActionBar() {
	ActionBarFactory.setActionBar(this, R.layout.actionbar_drug_search);
	TextView titleView = (TextView) findViewById(R.id.title);
	ImageView leftView = (ImageView) findViewById(R.id.left);
	mNormalMode = findViewById(R.id.normal_mode);
	mSearchMode = findViewById(R.id.search_mode);
	mSearchMode.setVisibility(View.GONE);
	mSearchEditView = (EditText) findViewById(R.id.search_et);
	ImageView searchBtn = (ImageView) findViewById(R.id.search_btn);
	titleView.setText("药品库");
	mSearchEditView.setOnKeyListener(new View.OnKeyListener() {
	    
	    @Override
	    public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Acts only on the Enter key-up, so one press runs one search; returning false lets the
		// edit text handle the key as well.
		if (keyCode == KeyEvent.KEYCODE_ENTER
			&& event.getAction() == KeyEvent.ACTION_UP) {
		    mKeyword = mSearchEditView.getText().toString();
		    if (StringUtil.isNotBlank(mKeyword)) {
			getSearchDrugList();
			KeyboardHideManager.hideSoftInput(DrugLibraryActivity.this);
		    } else {
			mNormalMode.setVisibility(View.VISIBLE);
			mSearchMode.setVisibility(View.GONE);
			KeyboardHideManager.hideSoftInput(DrugLibraryActivity.this);
			mListView.setPullLoadEnable(true);
			mIsFirstLoad = true;
			mAfterPk = 0;
			getDrugList();
		    }
		}
		return false;
	    }
	});
	mSearchEditView.addTextChangedListener(new TextWatcher() {

	    @Override
	    public void onTextChanged(CharSequence s, int start, int before,
		    int count) {
		// Runs on each edit. Non-blank text starts a new search with the whole field text, while
		// blank text resets the cursor and reloads the first page of the full list.
		if (StringUtil.isNotBlank(s)) {
		    mKeyword = mSearchEditView.getText().toString();
		    getSearchDrugList();
		} else {
		    mIsFirstLoad = true;
		    mAfterPk = 0;
		    getDrugList();
		}
	    }

	    @Override
	    public void beforeTextChanged(CharSequence s, int start, int count,
		    int after) {

	    }

	    @Override
	    public void afterTextChanged(Editable s) {
	    }
	});
	findViewById(R.id.search_left).setOnClickListener(this);
	findViewById(R.id.search_clear).setOnClickListener(this);
	leftView.setOnClickListener(this);
	searchBtn.setOnClickListener(this);
    }

    private void initViews() {
	mListView = (PullToRefreshListView) findViewById(R.id.list);
	xListViewHeader = new XListViewHeader(this);
	xListViewFooter = new XListViewFooter(this);
	mListView.setHeaderView(xListViewHeader);
	mListView.setFooterView(xListViewFooter);
	// Only load-more is used; onRefresh is empty, so pulling down does nothing.
	mListView.setPullRefreshEnable(false);
	mListView.setPullLoadEnable(true);
	mListView.setXListViewListener(new PullToRefreshListView.IXListViewListener() {

	    @Override
	    public void onRefresh() {

	    }

	    @Override
	    public void onLoadMore() {
		// Loads the page after mAfterPk and appends it, since mIsFirstLoad is false once the first
		// page has arrived.
		getDrugList();
	    }
	});
	mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	    @Override
	    public void onItemClick(AdapterView<?> parent, View view,
		    int position, long id) {
		// position is shifted by one for the list header
		Intent intent = new Intent(DrugLibraryActivity.this, DrugDetailActivity.class);
		// Example: tapping the first drug row gives position 1, which reads item 0; the same index
		// is passed as "position".
		intent.putExtra("drug_pk", 
			((Drug)mItems.getItem(position - 1).getData()).getPk());
		intent.putExtra("position", position - 1);
		startActivity(intent);
	    }
	});
    }

    @Override
    public void onClick(View v) {
	switch (v.getId()) {
	case R.id.left:
	    finish();
	    break;
	case R.id.search_btn:
	    // Entering search mode turns off load-more because search results are not paged.
	    mNormalMode.setVisibility(View.GONE);
	    mSearchMode.setVisibility(View.VISIBLE);
	    mListView.setPullLoadEnable(false);
	    mSearchEditView.requestFocus();
	    KeyboardHideManager.showKeyboard(mSearchEditView);
	    break;
	// Leaving search mode restores the full list from the first page, as the blank-Enter path
	// does.
	case R.id.search_left:
	    mNormalMode.setVisibility(View.VISIBLE);
	    mSearchMode.setVisibility(View.GONE);
	    KeyboardHideManager.hideSoftInput(DrugLibraryActivity.this);
	    mListView.setPullLoadEnable(true);
	    mIsFirstLoad = true;
	    mAfterPk = 0;
	    getDrugList();
	    break;
	case R.id.search_clear:
	    // Clearing the text fires the text watcher, which reloads the first page of the full list.
	    mSearchEditView.setText("");
	    mSearchEditView.requestFocus();
	    KeyboardHideManager.showKeyboard(mSearchEditView);
	    break;
	default:
	    break;
	}
    }

    private void getDrugList() {
	KKHVolleyClient
		.newConnection(String.format("doctors/%d/drugs/", DoctorProfile.getPK()))
		.addParameter("after_pk", mAfterPk)
		.addParameter("page_size", PAGE_SIZE)
		.doGet(new KKHIOAgent(DrugLibraryActivity.this, KKHIOAgent.TITLE_LOADING) {
		    @Override
		    public void success(JSONObject json) {
			// Stops the footer's loading state before the list is rebuilt or extended.
			mListView.stopLoadMore();
			JSONObject meta = json.optJSONObject("meta");
			mAfterPk = meta.optLong("last_pk");
			boolean hasNextPage = meta.optBoolean("has_next_page");
			// Once the server reports no next page, load-more stays off until search_left or a
			// blank Enter turns it on again.
			if (!hasNextPage) {
			    mListView.setPullLoadEnable(false);
			}
			if (mIsFirstLoad) {
			    mItems.clear();
			}
			JSONArray drugList = json.optJSONArray("objects");
			if (drugList != null && drugList.length() > 0) {
			    for (int i = 0; i < drugList.length(); i++) {
				JSONObject obj = drugList.optJSONObject(i);
				mItems.addItem(new DrugItem(new Drug(obj)));
			    }
			}
			// The first page attaches the adapter; later pages only notify it of the appended
			// rows.
			if (mIsFirstLoad) {
			    mListView.setAdapter(mAdapter);
			    mIsFirstLoad = false;
			} else {
			    mAdapter.notifyDataSetChanged();
			}
		    }
		});
    }
	private void getSearchDrugList() {
		KKHVolleyClient.newConnection("drugs/search/")
				.addParameter("q", mKeyword)
				.addParameter("doctor_pk", DoctorProfile.getPK())
				.doGet(new KKHIOAgent() {
					@Override
					public void success(JSONObject json) {
						// Each search result replaces the whole list. mIsFirstLoad and mAfterPk
						// are left alone, so only the paths that reload the full list reset the
						// paging state.
						mItems.clear();
						JSONArray drugList = json.optJSONArray("drug_list");
						if (drugList != null && drugList.length() > 0) {
							for (int i = 0; i < drugList.length(); i++) {
								JSONObject obj = drugList.optJSONObject(i);
								mItems.addItem(new DrugItem(new Drug(obj)));
							}
						}
						mListView.setAdapter(mAdapter);
					}
				});
	}
    
	private void postDrugAdd2Common(final long pk, final Drug drug, 
		    final ImageView addedOrNotImg) {
		KKHVolleyClient
				.newConnection(
						String.format("doctors/%d/drugs/add/", DoctorProfile.getPK()))
				.addParameter("drug_pk", pk)
				.doPost(new KKHIOAgent() {
					@Override
					public void success(JSONObject json) {
						// On success the row's icon flips and an event with false is posted, which
						// this activity's own onEvent ignores.
						drug.setCommon(true);
						addedOrNotImg
								.setImageResource(R.drawable.drug_added);
						eventBus.post(new UpdateDrugStatusEvent(drug, false));
					}

				});
	}

	private void postDrugDeleteCommon(final long pk, final Drug drug, final ImageView addedOrNotImg) {
		KKHVolleyClient
				.newConnection(
						String.format("doctors/%d/drugs/%d/delete/", DoctorProfile.getPK(),
								pk))
				.doPost(new KKHIOAgent() {
					@Override
					public void success(JSONObject json) {
						drug.setCommon(false);
						addedOrNotImg.setImageResource(R.drawable.drug_add);
						eventBus.post(new UpdateDrugStatusEvent(drug, false));
					}

				});
	}
    
    /**
     * One row per drug, showing its picture, its name and an icon for its common status that can
     * be tapped to toggle it.
     */
    class DrugItem extends GenericListItem<Drug> {

	static final int LAYOUT = R.layout.item_drug_add_2_common;

	public DrugItem(Drug data) {
	    super(data, LAYOUT, false);
	}

	@Override
	public boolean isInteractive() {
	    return false;
	}

	@Override
	public void prepareView(View view) {
	    super.prepareView(view);
	    final Drug drug = getData();
	    final ViewHolder holder;
	    // A recycled row view keeps the holder stored in its tag; a new ViewHolder stores itself
	    // in the tag so the next bind can reuse it.
	    if (view.getTag() != null && view.getTag() instanceof ViewHolder) {
		holder = (ViewHolder) view.getTag();
	    } else {
		holder = new ViewHolder(view);
	    }

	    ImageManager
		.imageLoader(drug.getPicUrl(),
			holder.drugPic, R.drawable.drug_img_placeholder);
	    holder.nameView.setText(drug.getName());
	    if (drug.isCommon()) {
		holder.addedOrNotImg.setImageResource(R.drawable.drug_added);
	    } else {
		holder.addedOrNotImg.setImageResource(R.drawable.drug_add);
	    }
	    // The listener is set again on every bind, so a recycled view acts on the drug it now
	    // shows and not on the one it showed before.
	    holder.addedOrNotImg
	    .setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View v) {
		    // isCommon is read at tap time, so repeated taps alternate between add and delete as
		    // each request succeeds.
		    if (drug.isCommon()) {
			MobclickAgent.onEvent(myHandler.activity, "Services_Drug_Drug_Library_Delete");
			postDrugDeleteCommon(drug.getPk(), drug, holder.addedOrNotImg);
		    } else {
			MobclickAgent.onEvent(myHandler.activity, "Services_Drug_Drug_Library_Add");
			postDrugAdd2Common(drug.getPk(), drug, holder.addedOrNotImg);
		    }

		}
	    });
	}

	
	class ViewHolder {
	    ImageView drugPic;
	    TextView nameView;
	    ImageView addedOrNotImg;
	    public ViewHolder(View view) {
		drugPic = (ImageView) view.findViewById(R.id.drug_pic_img);
		nameView = (TextView) view.findViewById(R.id.drug_name_tv);
		addedOrNotImg = (ImageView) view.findViewById(R.id.added_or_not_img);
		view.setTag(this);
	    }
	}
    }
    
    // Syncs the "common" state changed on the drug detail screen
    public void onEvent(final UpdateDrugStatusEvent event) {
	// Only changes made on the detail screen are applied. Every row with the same pk gets the new
	// state, then the list redraws.
	if (event.isFromDetail()) {
	    for (int i=0; i< mItems.count(); i++) {
		Drug d = (Drug) mItems.getItem(i).getData();
		if (d.getPk() == event.getDrug().getPk()) {
		    d.setCommon(event.getDrug().isCommon());
		}
	    }
	    mAdapter.notifyDataSetChanged();
	}
    }
    
}
