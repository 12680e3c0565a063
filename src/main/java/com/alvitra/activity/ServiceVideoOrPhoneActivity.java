/*
 * Shows the details of one video or phone consultation and lets the doctor start the call.
 * onCreate reads the service key and type from the Intent, sets up the title and views, then
 * requests either the video call or the phone call record. The request callback builds the model
 * and calls bindData, which fills in the status, patient name, message and photo grid and copies
 * the patient fields that the click handlers later put into the call screens' Intents. The
 * next-step button stays disabled until bindData runs. For video, it opens a confirmation popup
 * that starts ChannelActivity. For phone, it goes straight to FreeCallActivity.
 */
package com.alvitra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.model.Call;
import com.alvitra.model.ServiceVideo;
import com.alvitra.model.Services;
import com.alvitra.utility.DisplayUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.StringUtil;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;

import java.util.ArrayList;

import org.json.JSONObject;

public class ServiceVideoOrPhoneActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra keys; the service key defaults to 0 when absent.
     */
    public static final String ARG_SERVICE_PK = "arg_service_pk";
    public static final String ARG_SERVICE_TYPE = "arg_service_type";

    /**
     * Only SERVICE_TYPE_VIDEO is tested for. Any other value, including a missing extra (null),
     * takes the phone path for the title, the request and the bindings.
     */
    public static final String SERVICE_TYPE_VIDEO = "service_type_video";
    public static final String SERVICE_TYPE_PHONE = "service_type_phone";

    TextView mStatusView;
    Button mNextStepBtn;
    TextView mNameView;
    TextView mLeftMessageView;
    GridView mGridView;
    /**
     * Photo items backing the grid; mAdapter wraps this same collection, so clearing or adding
     * items here changes what the adapter shows.
     */
    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);
    ImageView mServiceIcon;

    View mVideoCoverView;
    View mPopupBottomView;
    View mStartVideoBtn;
    View mCancelVideoBtn;
    View mLeaveMassageView;

    long mServicePk;
    //call or video? SERVICE_TYPE_VIDEO -> video, otherwise phone
    String mServiceType;
    /**
     * Only the model that matches mServiceType is set, by its request callback; bindData reads
     * just that one.
     */
    ServiceVideo mServiceVideo;
    Call mServicePhone;

    /**
     * Patient data copied in bindData from whichever model loaded; the click handlers read these
     * fields.
     */
    long mPatientPk;
    String mPatientAlias;
    String mPatientPhoneNum;
    String mPatientPicUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_4_service_video_or_phone);
        initData();
        initActionBar();
        initViews();
        // The detail request starts after initViews so that bindData, called from the callback,
        // finds every view already looked up.
        if(SERVICE_TYPE_VIDEO.equals(mServiceType)) {
            getServiceVideoDetail();
        }else{
            getServicePhoneDetail();
        }

    }

    private void initData() {
        mServicePk = getIntent().getLongExtra(ARG_SERVICE_PK, 0);
        mServiceType = getIntent().getStringExtra(ARG_SERVICE_TYPE);
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        TextView titleView = (TextView) findViewById(R.id.title);
        if(SERVICE_TYPE_VIDEO.equals(mServiceType)) {
            titleView.setText("视频问诊");
        }else{
            titleView.setText("电话咨询");
        }
        findViewById(R.id.left).setOnClickListener(this);
    }

    private void initViews() {
        mStatusView = (TextView) findViewById(R.id.status_tv);
        mNameView = (TextView) findViewById(R.id.name_tv);
        mLeftMessageView = (TextView) findViewById(R.id.left_message_tv);
        mGridView = (GridView) findViewById(R.id.grid_view);
        mNextStepBtn = (Button) findViewById(R.id.next_step_btn);
        mServiceIcon = (ImageView) findViewById(R.id.service_icon);
        mVideoCoverView = findViewById(R.id.video_cover_layout);
        mPopupBottomView = findViewById(R.id.popup_bottom_layout);
        mStartVideoBtn = findViewById(R.id.start_video_btn);
        mCancelVideoBtn = findViewById(R.id.cancel_video_btn);
        mLeaveMassageView = findViewById(R.id.leave_message_layout);
        // Disabled until bindData has filled in the patient fields, so a tap before the data
        // arrives cannot launch a call without them.
        mNextStepBtn.setEnabled(false);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each grid item's data is its photo URL, which is passed to the full-size photo
                // screen under "arg_url".
                String url = (String) mItems.getItem(position).getData();
                Intent intent = new Intent(ServiceVideoOrPhoneActivity.this, OldPhotoDetailActivity.class);
                intent.putExtra("arg_url", url);
                startActivity(intent);
            }
        });

        mVideoCoverView.setOnClickListener(this);
        mStartVideoBtn.setOnClickListener(this);
        mCancelVideoBtn.setOnClickListener(this);
        mNextStepBtn.setOnClickListener(this);
    }

    /**
     * Fills the screen from the loaded model. The two branches differ only in their source: the
     * video status is passed as it is, while the phone status is passed as its enum constant name,
     * and the photos come from getPhotos or getAttachedPics.
     */
    private void bindData() {

        ArrayList<String> urls = null;
        if(SERVICE_TYPE_VIDEO.equals(mServiceType)) {
            mNextStepBtn.setText("视频通话");
            mServiceIcon.setImageResource(R.drawable.service_video_icon);
            mStatusView.setText(Services.getServiceStatusDesc(mServiceVideo.getStatus()));
            mNameView.setText("患者：" + mServiceVideo.getPatientName());
            mLeftMessageView.setText(mServiceVideo.getSymptom());
            if(StringUtil.isBlank(mServiceVideo.getSymptom())){
                mLeaveMassageView.setVisibility(View.GONE);
            }else{
                mLeaveMassageView.setVisibility(View.VISIBLE);
            }
            urls = mServiceVideo.getPhotos();

            mPatientPk = mServiceVideo.getPatientPk();
            mPatientAlias = mServiceVideo.getPatientName();
            mPatientPhoneNum = mServiceVideo.getPatientPhoneNum();
            mPatientPicUrl = mServiceVideo.getPatientPicUrl();
        }else{
            mNextStepBtn.setText("拨打电话");
            mServiceIcon.setImageResource(R.drawable.service_phone_icon);
            mStatusView.setText(Services.getServiceStatusDesc(mServicePhone.getStatus().name()));
            mNameView.setText("患者：" + mServicePhone.getPatientName());
            mLeftMessageView.setText(mServicePhone.getSymptom());
            if(StringUtil.isBlank(mServicePhone.getSymptom())){
                mLeaveMassageView.setVisibility(View.GONE);
            }else{
                mLeaveMassageView.setVisibility(View.VISIBLE);
            }
            urls = mServicePhone.getAttachedPics();

            mPatientPk = mServicePhone.getPatientPk();
            mPatientAlias = mServicePhone.getPatientName();
            mPatientPhoneNum = mServicePhone.getPatientPhoneNum();
            mPatientPicUrl = mServicePhone.getPatientPicUrl();
        }

        mNextStepBtn.setEnabled(true);
        mNextStepBtn.setVisibility(View.VISIBLE);
        // Clearing first keeps a repeated bindData call from adding the photos a second time.
        mItems.clear();

         //如果有上传的病人照片 添加到itemList中 没有则隐藏gridView
        if (urls != null && urls.size()>0) {
            mGridView.setVisibility(View.VISIBLE);
            for (String url : urls) {
                mItems.addItem(new PhotoItem(url));
            }
        }else {
            mGridView.setVisibility(View.GONE);
        }
        // The adapter is set before fitGridViewHeight, which returns at once if the grid has no
        // adapter.
        mGridView.setAdapter(mAdapter);
        fitGridViewHeight(mGridView);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left:
                finish();
                break;
            // For video, the button only reveals the cover and the bottom popup; the call itself
            // starts from start_video_btn.
            case R.id.next_step_btn:
                if(SERVICE_TYPE_VIDEO.equals(mServiceType)) {
                    mVideoCoverView.setVisibility(View.VISIBLE);
                    mPopupBottomView.setVisibility(View.VISIBLE);
                }else{
                    Intent intent = new Intent(this, FreeCallActivity.class);
                    intent.putExtra("PATIENT_PK", mPatientPk);
                    intent.putExtra("PATIENT_NAME", mPatientAlias);
                    intent.putExtra("PATIENT_MOBILE", mPatientPhoneNum);
                    intent.putExtra("PATIENT_PIC_URL", mPatientPicUrl);
                    startActivity(intent);
                }
                break;
            // Tapping the dimmed cover closes the popup the same way the cancel button does.
            case R.id.video_cover_layout:
            case R.id.cancel_video_btn:
                mVideoCoverView.setVisibility(View.GONE);
                mPopupBottomView.setVisibility(View.GONE);
                break;
            // Only the patient key is passed to the video channel screen, unlike the four patient
            // extras sent to FreeCallActivity.
            case R.id.start_video_btn:
                Intent intent = new Intent(this, ChannelActivity.class);
                intent.putExtra("PATIENT_PK", mPatientPk);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Sets the grid's height to the height of all its rows so it does not scroll by itself. An
     * empty adapter gives a height of 0.
     */
    public static void fitGridViewHeight(GridView gridView) {
        ListAdapter listAdapter = gridView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        ViewGroup.LayoutParams layoutParams = gridView.getLayoutParams();
        // The grid's current width is the upper bound for each measured item; the height is left
        // unconstrained.
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(gridView.getWidth(),
                View.MeasureSpec.AT_MOST);
        int totalHeight = 0;
        if (listAdapter.getCount() > 0) {
            // Measures one item every 4 positions, treating each as the height of a row of four.
            // For example, 6 photos give rows at positions 0 and 4, so 2 rows.
            for (int i = 0; i < listAdapter.getCount(); i += 4) {
                View listItem = listAdapter.getView(i, null, gridView);
                listItem.setLayoutParams(new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                listItem.measure(widthMeasureSpec,
                        View.MeasureSpec.UNSPECIFIED);
                // Each row adds its measured height plus 10dp of spacing.
                totalHeight = (int) (totalHeight + listItem
                        .getMeasuredHeight() + DisplayUtil.dip2px(10));
            }
            // Removes the spacing counted after the last row and adds 35dp. For 2 rows of height h
            // this gives 2h + 20dp − 10dp + 35dp = 2h + 45dp.
            totalHeight = totalHeight - DisplayUtil.dip2px(10);
            totalHeight = totalHeight + DisplayUtil.dip2px(35);
        }
        layoutParams.height = totalHeight;
        gridView.setLayoutParams(layoutParams);
    }

    private void getServiceVideoDetail() {
        KKHVolleyClient.newConnection(String.format("video_calls/%d/", mServicePk))
                .doGet(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject response) {
                            // The model is built from the "video_call" object inside the response.
                            mServiceVideo = new ServiceVideo(response.optJSONObject("video_call"));//Json对象生成模型
                            bindData();
                    }
                });
    }

    private void getServicePhoneDetail() {
        KKHVolleyClient.newConnection(String.format("calls/%d/", mServicePk))
                .doGet(new KKHIOAgent(getFragmentManager(), LoadingDialog.class) {
                    @Override
                    public void success(JSONObject response) {
                        // The model is built from the "call" object inside the response.
                        mServicePhone = new Call(response.optJSONObject("call"));
                        bindData();
                    }
                });
    }


    /*
 *GridView图片Item项
  */
    class PhotoItem extends GenericListItem<String> {

        static final int LAYOUT = R.layout.item_4_patient_photo;

        /**
         * The URL is the item's data, which the grid click handler reads back as a String.
         */
        public PhotoItem(String url) {
            super(url, LAYOUT, false);
        }

        @Override
        public boolean isInteractive() {
            // Returns false for every photo item.
            return false;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            String url = getData();
            ViewHolder holder;
            // Reuses the holder stored in the view's tag when the view is recycled; otherwise a
            // new holder looks up the image view and stores itself as the tag.
            if (view.getTag() != null && view.getTag() instanceof ViewHolder) {
                holder = (ViewHolder) view.getTag();
            } else {
                holder = new ViewHolder(view);
            }
            // Passes the URL, the target image view and a drawable resource to ImageManager to
            // load the photo.
            ImageManager.imageLoader(url, holder.photoImage, R.drawable.apple_icon);
        }

        class ViewHolder {

            ImageView photoImage;

            public ViewHolder(View view) {
                photoImage = (ImageView) view.findViewById(R.id.image);
                view.setTag(this);
            }

        }
    }

}
