/*
 * Shows one drug fetched by the key in the intent and lets the doctor toggle whether it is in
 * their common list. onCreate reads the key, sets up the back bar and views, then requests the
 * drug. bindData fills the screen only once the response arrives and stores the drug in mDrug. The
 * add button calls the add or delete endpoint depending on mDrug.isCommon(), updates the drug and
 * the button on success, and posts an UpdateDrugStatusEvent with true so the library screen, whose
 * own posts pass false, can copy the new state.
 */
package com.alvitra.activity;

import android.os.Bundle;
import android.view.View;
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
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class DrugDetailActivity extends BaseActivity implements
	View.OnClickListener {

    
    TextView mTitleView;
    /**
     * Key of the drug to show; it is 0 when the launching intent has no "drug_pk" extra, and the
     * request then goes to drugs/0/.
     */
    long mDrugPk;    
    int mPosition;
    ImageView mDrugPicImg;
    TextView mDrugNameView;
    TextView mDrugUniversalNameView;
    TextView mMakerView;
    TextView mStandardView;
    TextView mUseLevelView;
    TextView mPriceView;
    TextView mAddBtn;
    /**
     * Null until getDrugDetail succeeds; both bindData and the add button read it.
     */
    Drug mDrug;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drug_detail);
        // initData must run before getDrugDetail, whose URL is built from mDrugPk; views are
        // looked up before the request so bindData can fill them in the callback.
        initData();
        initActionBar();
        initViews();
        getDrugDetail();
    }
    

    private void initActionBar() {
	ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
	mTitleView = (TextView) findViewById(R.id.title);
	View leftView = findViewById(R.id.left);
	leftView.setOnClickListener(this);
    }
    
    private void initViews() {
	mDrugPicImg = (ImageView) findViewById(R.id.drug_pic_img);
	mDrugNameView = (TextView) findViewById(R.id.drug_name_tv);
	mDrugUniversalNameView = (TextView) findViewById(R.id.drug_universal_name_tv);
	mMakerView = (TextView) findViewById(R.id.maker_tv);
	mStandardView = (TextView) findViewById(R.id.standard_tv);
	mUseLevelView = (TextView) findViewById(R.id.use_level_tv);
	mPriceView = (TextView) findViewById(R.id.price_tv);
	mAddBtn = (TextView) findViewById(R.id.add_btn);
    }
    
    
    private void initData() {
	mDrugPk = getIntent().getLongExtra("drug_pk", 0);
	mPosition = getIntent().getIntExtra("position", 0);
    }
    
    private void bindData() {
	mTitleView.setText(mDrug.getName());
	mDrugNameView.setText(mDrug.getName());
	mDrugUniversalNameView.setText(mDrug.getGenericName());
	mMakerView.setText(mDrug.getManufacturer());
	mStandardView.setText(mDrug.getDrugPackage());
	mUseLevelView.setText(mDrug.getInstructions());
	setPrice(mPriceView, mDrug.getUnitPrice());
	// Prefers the first detail picture and falls back to the list picture URL when the detail
	// picture list is empty.
	if (mDrug.getDetailDrugPics().size() > 0) {
	    ImageManager
	    .imageLoader(mDrug.getDetailDrugPics().get(0),
		    mDrugPicImg, R.drawable.drug_img_placeholder);
	} else {
	     ImageManager
		.imageLoader(mDrug.getPicUrl(),
			mDrugPicImg, R.drawable.drug_img_placeholder);
	}
	
	// The button shows the current common state: a gray "added" when the drug is already in the
	// list, a green "add" otherwise. The post callbacks apply the same two styles.
	if (mDrug.isCommon()) {
	    mAddBtn.setText(R.string.added);
	    mAddBtn.setTextColor(ResUtil.getResources().getColor(R.color.text_gray));
	    mAddBtn.setBackgroundResource(R.drawable.background_panel_plan_gray_corners_with_border);
	} else {
	    mAddBtn.setText(R.string.add);
	    mAddBtn.setTextColor(ResUtil.getResources().getColor(R.color.text_white));
	    mAddBtn.setBackgroundResource(R.drawable.background_panel_green_corners);
	}
	mAddBtn.setOnClickListener(this);
    }
    
    // The price comes in fen; show it in yuan, or as-is if it is not a number
    private void setPrice(TextView priceView, String price) {
	try {
	    // Example: "1250" parses to 1250 and shows "12.5 元"; "12.50" is not an integer, so parsing
	    // throws and the raw text is shown.
	    int p = Integer.valueOf(price);
	    priceView.setText(p / 100.0 + " 元");
	} catch (Exception e) {
	    priceView.setText(price);
	}
    }

    @Override
    public void onClick(View v) {
	switch (v.getId()) {
	case R.id.left:
	    finish();
	    break;
	case R.id.add_btn:
	    // A common drug is removed and any other drug is added; the flag flips only in the success
	    // callbacks, so a failed request leaves the button as it was.
	    if (mDrug.isCommon()) {
		MobclickAgent.onEvent(myHandler.activity, "Services_Drug_Drug_Detail_Delete");
		postDrugDeleteCommon(mDrug.getPk(), mDrug, mAddBtn);
	    } else {
		MobclickAgent.onEvent(myHandler.activity, "Services_Drug_Drug_Detail_Add");
		postDrugAdd2Common(mDrug.getPk(), mDrug, mAddBtn);
	    }
	    break;
	default:
	    break;
	}
    }
    
    

	private void getDrugDetail() {
		KKHVolleyClient
				.newConnection(String.format("drugs/%d/", mDrugPk))
				.addParameter("doctor_pk", DoctorProfile.getPK())
				.doGet(new KKHIOAgent() {
					@Override
					public void success(JSONObject json) {
						JSONObject drug = json.optJSONObject("drug");
						// The response's "drug" object rebuilds mDrug, replacing any earlier one,
						// before the screen is bound.
						mDrug = new Drug(drug, true);
						bindData();
					}
				});
	}

	private void postDrugAdd2Common(final long pk, final Drug drug, 
		    final TextView addBtn) {
		KKHVolleyClient
				.newConnection(
						String.format("doctors/%d/drugs/add/", DoctorProfile.getPK()))
				.addParameter("drug_pk", pk)
				.doPost(new KKHIOAgent() {
					@Override
					public void success(JSONObject json) {
					    // The shared Drug instance is updated first, so the next tap on the button
					    // sends the delete request instead.
					    drug.setCommon(true);
					    addBtn.setText(R.string.added);
				    	mAddBtn.setTextColor(ResUtil.getResources().getColor(R.color.text_gray));
				    	addBtn.setBackgroundResource(R.drawable.background_panel_plan_gray_corners_with_border);
						// The true flag marks the change as coming from this screen;
						// DrugLibraryActivity.onEvent acts only on such events.
						eventBus.post(new UpdateDrugStatusEvent(drug, true));
					}

				});
	}

	private void postDrugDeleteCommon(final long pk, final Drug drug, final TextView addBtn) {
		KKHVolleyClient
				.newConnection(
						String.format("doctors/%d/drugs/%d/delete/", DoctorProfile.getPK(),
								pk))
				.doPost(new KKHIOAgent() {
					@Override
					public void success(JSONObject json) {
					    drug.setCommon(false);
					    addBtn.setText(R.string.add);
					    mAddBtn.setTextColor(ResUtil.getResources().getColor(R.color.text_white));
					    addBtn.setBackgroundResource(R.drawable.background_panel_green_corners);
						eventBus.post(new UpdateDrugStatusEvent(drug, true));
					}

				});
	}
	
}
