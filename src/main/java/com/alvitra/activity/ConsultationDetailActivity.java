/*
 * Shows one consultation for the signed-in doctor. onCreate reads the consultation pk and a
 * history flag from the intent, then requests doctors/{doctor}/consultations/{pk}/. The response
 * becomes a Consultation, and bindData fills the text views and a photo grid of PhotoItem rows.
 * Tapping a photo opens OldPhotoDetailActivity with its URL. fitGridViewHeight gives the grid an
 * explicit height that fits all its rows.
 */
package com.alvitra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.model.Consultation;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.DateTimeUtil;
import com.alvitra.utility.DisplayUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;

import org.json.JSONObject;

public class ConsultationDetailActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Intent key for the history flag: true colours the date black, false colours it apple green.
     */
    public static final String ARG_IS_FROM_HISTORY = "arg_is_from_history";
    long mConsultationPk;

    boolean mIsFromHistory = false;

    View mWholeLayout;
    TextView mDateAndTimeView;
    TextView mRecommendOrOperateDoctorView;
    TextView mHospitalView;
    TextView mHospitalAddressView;
    TextView mDoctorAndHospitalView;
    TextView mPatientInfoView;
    TextView mPatientIntroView;

    GridView mGridView;

    View mRecommendOrOperateDoctorLayout;

    Consultation mConsultation;

    /**
     * Holds only PhotoItem rows, which the grid click handler relies on when it casts the row data
     * to String.
     */
    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_4_consultation_detail);
        initActionBar();
        initViews();
        initData();

        getConsultationDetail();
    }

    private void initActionBar(){
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        TextView title = (TextView) findViewById(R.id.title);
        title.setText("会诊详情");
        findViewById(R.id.left).setOnClickListener(this);
    }

    private void initViews(){
        mWholeLayout = findViewById(R.id.whole_layout);
        mDateAndTimeView = (TextView) findViewById(R.id.date_and_time_tv);
        mRecommendOrOperateDoctorView = (TextView) findViewById(R.id.recommend_or_operate_doctor_tv);
        mHospitalView = (TextView) findViewById(R.id.hospital_tv);
        mHospitalAddressView = (TextView) findViewById(R.id.hospital_address_tv);
        mDoctorAndHospitalView = (TextView) findViewById(R.id.doctor_and_hospital_tv);
        mPatientInfoView = (TextView) findViewById(R.id.patient_info_tv);
        mPatientIntroView = (TextView) findViewById(R.id.patient_intro_tv);
        mGridView = (GridView) findViewById(R.id.grid_view);
        mRecommendOrOperateDoctorLayout = findViewById(R.id.recommend_or_operate_doctor_layout);

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String photoUrl = (String) mItems.getItem(position).getData();
                Intent intent = new Intent(ConsultationDetailActivity.this, OldPhotoDetailActivity.class);
                intent.putExtra("arg_url", photoUrl);
                startActivity(intent);
            }
        });
    }

    private void initData(){
        // A missing pk extra gives 0, which is still used in the request path.
        mConsultationPk = getIntent().getLongExtra("pk", 0);
        mIsFromHistory = getIntent().getBooleanExtra(ARG_IS_FROM_HISTORY, false);
    }

    private void bindData(){
        if (mConsultation != null){
            // The whole layout is made visible only once a consultation is present.
            mWholeLayout.setVisibility(View.VISIBLE);
        }
        if (mIsFromHistory){
            mDateAndTimeView.setTextColor(ResUtil.getResources().getColor(R.color.black));
        }else{
            mDateAndTimeView.setTextColor(ResUtil.getResources().getColor(R.color.apple_green));
        }
        // A positive end timestamp shows "date start - end"; zero or negative shows only the date
        // and the start time.
        if (mConsultation.getEndTs() > 0){
            mDateAndTimeView.setText(DateTimeUtil.getDateWeekByTs(mConsultation.getStartTs()) + " "
                    + DateTimeUtil.getHourAndMuniteByTs(mConsultation.getStartTs()) + " - "
                + DateTimeUtil.getHourAndMuniteByTs(mConsultation.getEndTs()));
        }else{
            mDateAndTimeView.setText(DateTimeUtil.getDateWeekByTs(mConsultation.getStartTs()) + " "
                    + DateTimeUtil.getHourAndMuniteByTs(mConsultation.getStartTs()));
        }

        mHospitalView.setText(mConsultation.getHospitalName());
        mHospitalAddressView.setText(mConsultation.getHospitalAddress());

        // The recommending doctor wins over the operating doctor; the label text follows whichever
        // is shown, and the row is hidden when both are blank.
        if (StringUtil.isNotBlank(mConsultation.getRecommendDoctor())){
            mRecommendOrOperateDoctorView.setText("推荐医生");
            mDoctorAndHospitalView.setText(mConsultation.getRecommendDoctor());
            mRecommendOrOperateDoctorLayout.setVisibility(View.VISIBLE);
        }else if (StringUtil.isNotBlank(mConsultation.getOperatorDoctor())){
            mRecommendOrOperateDoctorView.setText("主刀医生");
            mDoctorAndHospitalView.setText(mConsultation.getOperatorDoctor());
            mRecommendOrOperateDoctorLayout.setVisibility(View.VISIBLE);
        }else{
            mRecommendOrOperateDoctorLayout.setVisibility(View.GONE);
        }

        // Joins name, sex and age with spaces, appends the age unit, then puts the disease on a
        // second line.
        mPatientInfoView.setText(mConsultation.getPatientName() + " " + mConsultation.getPatientSex() + " " +
            mConsultation.getPatientAge() + "岁\n" + mConsultation.getPatientDesease());

        // A blank intro hides the view rather than leaving an empty gap.
        if (StringUtil.isNotBlank(mConsultation.getPatientIntro())){
            mPatientIntroView.setText(mConsultation.getPatientIntro());
            mPatientIntroView.setVisibility(View.VISIBLE);
        }else{
            mPatientIntroView.setVisibility(View.GONE);
        }

        if (mConsultation.getPatientPhotos() != null && mConsultation.getPatientPhotos().size() > 0){
            mGridView.setVisibility(View.VISIBLE);
            // Clearing first keeps a repeated bind from doubling the photos.
            mItems.clear();
            for (String photoUrl : mConsultation.getPatientPhotos()){
                mItems.addItem(new PhotoItem(photoUrl));
            }
            // The adapter is set before measuring, because fitGridViewHeight does nothing while
            // the grid has no adapter.
            mGridView.setAdapter(mAdapter);
            fitGridViewHeight(mGridView);
        }else{
            mGridView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.left:
                finish();
                break;
        }
    }

    /**
     * Measures the first item of each row (indices 0, 4, 8 and so on), adds 10dp after each row,
     * removes the last 10dp and adds 35dp. With 6 photos and an item height h: rows start at 0 and
     * 4, giving 2h + 20dp - 10dp + 35dp = 2h + 45dp; with no items the height is 0.
     */
    public static void fitGridViewHeight(GridView gridView) {
        ListAdapter gridAdapter = gridView.getAdapter();
        if (gridAdapter != null) {
            ViewGroup.LayoutParams params = gridView.getLayoutParams();
            int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(gridView.getWidth(), View.MeasureSpec.AT_MOST);
            int height = 0;
            if (gridAdapter.getCount() > 0) {
                // one measured item per row of four
                for (int i = 0; i < gridAdapter.getCount(); i += 4){
                    View item = gridAdapter.getView(i, null, gridView);
                    // Each freshly inflated item gets wrap-content params before it is measured,
                    // so it reports its natural size.
                    item.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    // An UNSPECIFIED height lets the item report its full height rather than one
                    // capped by the grid.
                    item.measure(widthMeasureSpec, View.MeasureSpec.UNSPECIFIED);
                    height += item.getMeasuredHeight();
                    height += DisplayUtil.dip2px(10);
                }
                height -= DisplayUtil.dip2px(10);
                height += DisplayUtil.dip2px(35);
            }
            params.height = height;
            gridView.setLayoutParams(params);
        }
    }

    private void getConsultationDetail() {
        // Both pks are longs formatted with %d into the request path.
        KKHVolleyClient.newConnection(String.format("doctors/%d/consultations/%d/", DoctorProfile.getPK(),
                mConsultationPk)).doGet(new KKHIOAgent() {
            @Override
            public void success(JSONObject response) {
                mConsultation = new Consultation(response);
                bindData();
            }
        });
    }

    /**
     * Grid row for one patient photo URL, bound through a view holder cached in the view tag.
     */
    class PhotoItem extends GenericListItem<String>{

        public PhotoItem(String photoUrl) {
            super(photoUrl, LAYOUT, false);
        }

        @Override
        public boolean isInteractive() {
            return false;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);

            String photoUrl = getData();
            ViewHolder viewHolder = null;
            if (view.getTag() != null && view.getTag() instanceof ViewHolder){
                viewHolder = (ViewHolder) view.getTag();
            }else{
                viewHolder =  new ViewHolder(view);
            }

            // Hands the URL, the holder's image view and the apple_icon drawable to
            // ImageManager.imageLoader.
            ImageManager.imageLoader(photoUrl, viewHolder.photoImage, R.drawable.apple_icon);
        }



        static final int LAYOUT = R.layout.item_4_patient_photo;

        class ViewHolder{
            ImageView photoImage;

            public ViewHolder(View view){
                photoImage = (ImageView) view.findViewById(R.id.image);
                // Storing the holder lets prepareView reuse it for a recycled view.
                view.setTag(this);
            }
        }
    }
}
