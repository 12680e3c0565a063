/*
 * Runs the first screen of a consultation request: a form for patient name, sex, age, phone number
 * and a condition description, plus a grid of photos that are uploaded as soon as they are picked.
 * The grid's items live in mItems, which backs mAdapter. Each Photo in it is shared with its
 * upload callback, which writes the server pk back into the same object. On Next, checkData
 * validates the fields in a fixed order. The screen then gathers the uploaded pks and opens
 * ReleaseMDTSecondStepActivity with the form values as extras. onCreate must run initData before
 * initViews, because bindNameView reads mFromType.
 */
package com.alvitra.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.alvitra.R;
import com.alvitra.dialog.KKHAlertDialogFragment;
import com.alvitra.event.SelectedPatientNameEvent;
import com.alvitra.event.UploadMDTPhotoEvent;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.Photo;
import com.alvitra.model.UploadFile;
import com.alvitra.utility.DateTimeUtil;
import com.alvitra.utility.DisplayUtil;
import com.alvitra.utility.FileUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ToastUtil;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ReleaseMDTFirstStepActivity extends BaseActivity implements View.OnClickListener {
    public static final String FEMALE = "F";
    public static final String MALE = "M";

    public static final String ARG_PATIENT_NAME = "arg_patient_name";
    public static final String ARG_PATIENT_PK = "arg_patient_pk";
    public static final String ARG_FROM_TYPE = "arg_from_type";
    public static final String TYPE_CONVERSATION = "type_conversation";

    /**
     * Filled from the launching intent in initData; mPatientName and mPatientPk are overwritten
     * when a SelectedPatientNameEvent arrives.
     */
    String mPatientName;
    long mPatientPk;
    String mFromType;

    TextView mNameView;
    TextView mMaleView;
    TextView mFemaleView;
    EditText mAgeView;
    EditText mPhoneView;
    EditText mDeseaseInfoView;
    Button mNextStepBtn;
    GridView mGridView;

    /**
     * Starts as male to match the default sex toggle; only the male and female click handlers
     * change it, and it is sent as the sex extra.
     */
    String mSex = MALE;

    /**
     * Holds the grid's photo items in display order, ending with a no-argument Photo used as the
     * add tile whenever fewer than eight photos are present; the adapter reads this same
     * collection.
     */
    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_4_release_mdt_first_step);
        initData();
        initActionBar();
        initViews();
    }

    private void initData() {
        mPatientName = getIntent().getStringExtra(ARG_PATIENT_NAME);
        // A missing extra gives 0, which is forwarded unchanged to the second step.
        mPatientPk = getIntent().getLongExtra(ARG_PATIENT_PK, 0);
        mFromType = getIntent().getStringExtra(ARG_FROM_TYPE);
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        ((TextView) findViewById(R.id.title)).setText("线上会诊");
        findViewById(R.id.left).setOnClickListener(this);
    }

    private void initViews() {
        mNameView = (TextView) findViewById(R.id.patient_name_tv);
        mMaleView = (TextView) findViewById(R.id.male_tv);
        mFemaleView = (TextView) findViewById(R.id.female_tv);
        mAgeView = (EditText) findViewById(R.id.age_et);
        mPhoneView = (EditText) findViewById(R.id.phone_num_et);
        mDeseaseInfoView = (EditText) findViewById(R.id.desease_info_et);
        mNextStepBtn = (Button) findViewById(R.id.next_step_btn);
        mGridView = (GridView) findViewById(R.id.photo_grid_view);
        bindNameView();
        // Seeds the grid with the add tile only, so the list never starts empty.
        mItems.addItem(new PhotoItem(new Photo()));
        mGridView.setAdapter(mAdapter);
        // Sizes the grid after the adapter is attached, because fitGridViewHeight returns early
        // when there is no adapter.
        fitGridViewHeight(mGridView);
        mNextStepBtn.setOnClickListener(this);
        mMaleView.setOnClickListener(this);
        mFemaleView.setOnClickListener(this);
        mNameView.setOnClickListener(this);

        // Each of the three watchers enables Next only when its own new text and the other two
        // fields are all non-blank. The button therefore tracks all three fields no matter which
        // one changed; format checks happen later in checkData.
        mAgeView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (StringUtil.isNotBlank(s) && StringUtil.isNotBlank(mPhoneView.getText()) && StringUtil.isNotBlank(mDeseaseInfoView.getText())) {
                    mNextStepBtn.setEnabled(true);
                } else {
                    mNextStepBtn.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mPhoneView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (StringUtil.isNotBlank(s) && StringUtil.isNotBlank(mAgeView.getText()) && StringUtil.isNotBlank(mDeseaseInfoView.getText())) {
                    mNextStepBtn.setEnabled(true);
                } else {
                    mNextStepBtn.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mDeseaseInfoView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (StringUtil.isNotBlank(s) && StringUtil.isNotBlank(mPhoneView.getText()) && StringUtil.isNotBlank(mAgeView.getText())) {
                    mNextStepBtn.setEnabled(true);
                } else {
                    mNextStepBtn.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Only the add tile reacts to taps; taps on photo tiles do nothing here.
                if ("ADD".equals(((Photo) mItems.getItem(position).getData()).getType())) {
                    if (SystemServiceUtil.isGreaterThanLevelM()) {
                        // On the newer-API branch, the chooser opens only after read-storage
                        // permission is granted; otherwise both branches open it the same way.
                        PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(ReleaseMDTFirstStepActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new PermissionsResultAction() {

                            @Override
                            public void onGranted() {
                                // The chooser may add at most 9 minus the current item count. For
                                // example, three photos plus the add tile give 4 items, so 5 more
                                // may be picked; onEvent later caps the grid at eight photos.
                                if (mItems.count() < 9) {
                                    Intent intent = new Intent(ReleaseMDTFirstStepActivity.this, PhotoChooseActivity.class);
                                    intent.putExtra("arg_max_photo_count", 9 - mItems.count());
                                    startActivity(intent);
                                }
                            }

                            @Override
                            public void onDenied(String permission) {
                                // Fills the denied permission's name into the format resource and
                                // shows it as a short toast.
                                String message = String.format(Locale.getDefault(), getString(R.string.message_denied), permission);
                                ToastUtil.showShort(ReleaseMDTFirstStepActivity.this, message);
                            }
                        });
                    } else {
                        if (mItems.count() < 9) {
                            Intent intent = new Intent(ReleaseMDTFirstStepActivity.this, PhotoChooseActivity.class);
                            intent.putExtra("arg_max_photo_count", 9 - mItems.count());
                            startActivity(intent);
                        }
                    }
                }
            }
        });
    }

    private void bindNameView() {
        // Coming from a conversation, the name is fixed and shown in black; otherwise a gray
        // prompt is shown and the name view opens the patient list.
        if (TYPE_CONVERSATION.equals(mFromType)) {
            mNameView.setText(mPatientName);
            mNameView.setTextColor(ResUtil.getResources().getColor(R.color.black));
        } else {
            mNameView.setText("患者姓名");
            mNameView.setTextColor(ResUtil.getResources().getColor(R.color.text_gray));
        }
    }

    /**
     * Sets the grid's height to the sum of its rows, so the grid does not need to scroll inside
     * the page. It measures the first item of each row of four and adds 20dp between rows.
     */
    public void fitGridViewHeight(GridView gridView) {
        ListAdapter listAdapter = gridView.getAdapter();
        if (listAdapter != null) {
            ViewGroup.LayoutParams layoutParams = gridView.getLayoutParams();
            // Items are measured with at most the grid's current width and with unconstrained
            // height.
            int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(gridView.getWidth(), View.MeasureSpec.AT_MOST);
            int totalHeight = 0;
            if (listAdapter.getCount() > 0) {
                // One measured item per row of four, plus the row spacing
                for (int i = 0; i < listAdapter.getCount(); i = i + 4) {
                    View listItem = listAdapter.getView(i, null, gridView);
                    // A fresh view gets wrap-content params so that measure has layout params to
                    // work with.
                    listItem.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                    listItem.measure(widthMeasureSpec, View.MeasureSpec.UNSPECIFIED);
                    totalHeight += listItem.getMeasuredHeight();
                    totalHeight += DisplayUtil.dip2px(20);
                }
                // Removes the spacing added after the last row. For example, 6 items give rows at
                // i=0 and i=4, so the height is two item heights plus 40dp minus 20dp. An empty
                // adapter gives height 0.
                totalHeight -= DisplayUtil.dip2px(20);
            }
            layoutParams.height = totalHeight;
            gridView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Shows the message through the activity's handler, with a single acknowledge button.
     */
    private void showAlertDialog(String errorMsg) {
        KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
        alert.setMessage(errorMsg);
        alert.setPositiveButtonText(ResUtil.getStringRes(R.string.i_know));
        MyHandlerManager.showDialog(myHandler, alert);
    }

    /**
     * Checks the patient, then age, then phone, then description. It stops at the first failure,
     * shows one dialog for it and returns false.
     */
    private boolean checkData() {
        boolean nextStep = false;
        if (StringUtil.isBlank(mPatientName)) {
            showAlertDialog("请选择患者");
            return nextStep;
        }
        // Accepts a whole number from 1 to 999 with no leading zero: "0", "07" and "1000" fail,
        // while "1" and "120" pass.
        Pattern pattern = Pattern.compile("^([1-9])([0-9]{0,2})$");
        Matcher matcher = pattern.matcher(mAgeView.getText().toString().trim());
        if (!matcher.matches()) {
            showAlertDialog("年龄不正确");
            return nextStep;
        }
        // Requires exactly 11 characters: a leading 1, one character from the bracketed set, then
        // nine digits.
        pattern = Pattern.compile("^([1][3,4,5,7,8])([0-9]{9})$");
        matcher = pattern.matcher(mPhoneView.getText().toString().trim());
        if (!matcher.matches()) {
            showAlertDialog("手机号不正确");
            return nextStep;
        }
        if (StringUtil.isBlank(mDeseaseInfoView.getText().toString().trim())) {
            showAlertDialog("请填写病情描述");
            return nextStep;
        }
        nextStep = true;
        return nextStep;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.left:
                finish();
                break;
            case R.id.patient_name_tv:
                // The patient list is opened only when the name was not supplied by a
                // conversation; the chosen patient comes back as a SelectedPatientNameEvent.
                if (!TYPE_CONVERSATION.equals(mFromType)) {
                    Intent intent = new Intent(this, MyPatientActivity.class);
                    intent.putExtra("from_type", "mdt");
                    startActivity(intent);
                }
                break;
            case R.id.male_tv:
                // Selecting one sex fills its tab with the green corner background and light text,
                // and makes the other tab transparent with green text.
                mSex = MALE;
                mMaleView.setBackgroundResource(R.drawable.background_panel_green_left_corners);
                mMaleView.setTextColor(ResUtil.getResources().getColor(R.color.white_bd));
                mFemaleView.setTextColor(ResUtil.getResources().getColor(R.color.apple_green));
                mFemaleView.setBackgroundColor(ResUtil.getResources().getColor(R.color.transparent));
                break;
            case R.id.female_tv:
                mSex = FEMALE;
                mFemaleView.setBackgroundResource(R.drawable.background_panel_green_right_corners);
                mFemaleView.setTextColor(ResUtil.getResources().getColor(R.color.white_bd));
                mMaleView.setTextColor(ResUtil.getResources().getColor(R.color.apple_green));
                mMaleView.setBackgroundColor(ResUtil.getResources().getColor(R.color.transparent));
                break;
            case R.id.next_step_btn:
                if (checkData()) {
                    Intent intent = new Intent(this, ReleaseMDTSecondStepActivity.class);
                    intent.putExtra("arg_patient_name", mPatientName);
                    intent.putExtra("arg_patient_pk", mPatientPk);
                    intent.putExtra("arg_patient_age", mAgeView.getText().toString().trim());
                    intent.putExtra("arg_patient_sex", mSex);
                    intent.putExtra("arg_patient_phone_num", mPhoneView.getText().toString().trim());
                    // The description is sent untrimmed, while the age and phone are trimmed.
                    intent.putExtra("arg_desease_intro", mDeseaseInfoView.getText().toString());
                    // Only photos whose upload has already returned a pk (> 0) are sent. If a
                    // photo is still uploading, or its upload failed, a dialog is shown and the
                    // next step is not opened. Each pk is narrowed to int.
                    ArrayList<Integer> photos = new ArrayList<Integer>();
                    // The add tile has pk 0 and type "ADD", so it is skipped without blocking the
                    // step.
                    if (mItems.count() > 0) {
                        for (int i = 0; i < mItems.count(); i++) {
                            Photo p = (Photo) mItems.getItem(i).getData();
                            if (p.getPk() > 0) {
                                photos.add((int) p.getPk());
                            } else if (!"ADD".equals(p.getType())) {
                                showAlertDialog("图片尚未上传完成或上传失败，请稍候或删除后重新添加");
                                return;
                            }
                        }
                    }
                    intent.putExtra("arg_photos", photos);
                    startActivity(intent);
                }
                break;
        }
    }

    /**
     * Uploads the photo's local file for the current doctor. A successful response stores the
     * server pk on the shared Photo; nothing else in this class changes the pk.
     */
    private void postUploadMDTPhoto(final Photo photo) {
        UploadFile file = new UploadFile(photo.getLocalPath());
        file.setFileName(FileUtil.createFileName(photo.getLocalPath()));
        KKHVolleyClient.newConnection(String.format("doctors/%d/services/mdt/upload_photo/", DoctorProfile.getPK()))
                .doUploadFile(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject jsRes) {
                        // optLong yields 0 when "pk" is absent, so such a photo still counts as
                        // not uploaded on Next.
                        long pk = jsRes.optLong("pk");
                        photo.setPk(pk);
                    }
                }, file);
    }

    /**
     * Handles photos returned by PhotoChooseActivity. It inserts them before the trailing add
     * tile, starts each upload right away, then resizes and redraws the grid.
     */
    public void onEvent(UploadMDTPhotoEvent event) {
        if (mItems.count() > 0) {
            int count = mItems.count();
            for (int i = 0; i < event.getChoiceImages().size(); i++) {
                final Photo photo = new Photo(event.getChoiceImages().get(i));
                // count is captured before the loop, so the photos keep their chosen order. With
                // count 1, they go to indexes 0, 1, 2, … and the add tile moves to the end.
                mItems.addItem(count - 1 + i, new PhotoItem(photo));
                postUploadMDTPhoto(photo);
            }
        }
        // At nine items, eight photos fill indexes 0 to 7 and the add tile sits at index 8, so
        // removing index 8 drops the add tile. The grid is then full and no more photos can be
        // added.
        if (mItems.count() > 8) {
            mItems.removeItem(8);
            mAdapter.notifyDataSetChanged();
            fitGridViewHeight(mGridView);
        } else {
            mAdapter.notifyDataSetChanged();
            fitGridViewHeight(mGridView);
            // After 200 ms, writes the current timestamp into the last item's local path and
            // redraws. When the grid is not full, the last item is the add tile, whose view does
            // not load the local path.
            myHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Photo p = (Photo) mItems.getItem(mItems.count() - 1).getData();
                    p.setLocalPath(String.valueOf(DateTimeUtil.getNowTS()));
                    mAdapter.notifyDataSetChanged();
                }
            }, 200);
        }
    }

    /**
     * Applies the patient chosen from the patient list. A blank name restores the gray prompt, and
     * checkData then blocks Next.
     */
    public void onEvent(SelectedPatientNameEvent event) {
        mPatientName = event.getName();
        mPatientPk = event.getPk();
        if (StringUtil.isNotBlank(mPatientName)) {
            mNameView.setText(mPatientName);
            mNameView.setTextColor(ResUtil.getResources().getColor(R.color.black));
        } else {
            mNameView.setText("患者姓名");
            mNameView.setTextColor(ResUtil.getResources().getColor(R.color.text_gray));
        }
    }

    /**
     * One grid tile wrapping a Photo. It renders either the add icon or the photo with a delete
     * button, and can remove itself from mItems.
     */
    public class PhotoItem extends GenericListItem<Photo> {
        static final int LAYOUT = R.layout.item_4_grid_photo;

        public PhotoItem(Photo item) {
            super(item, LAYOUT, true);
        }

        @Override
        public boolean isInteractive() {
            return true;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            final Photo item = getData();
            // Reuses a ViewHolder cached in the view's tag; a new holder stores itself in the tag.
            ViewHolder vh = view.getTag() != null && view.getTag() instanceof ViewHolder ? (ViewHolder) view.getTag() : null;
            if (vh == null) {
                vh = new ViewHolder(view);
            }

            if ("ADD".equals(item.getType())) {
                vh.image.setImageResource(R.drawable.add_photo_icon);
                vh.deleteBtn.setVisibility(View.GONE);
            } else {
                ImageManager.imageLoader(item.getLocalPath(), vh.image);
                vh.deleteBtn.setVisibility(View.VISIBLE);
            }

            // The listener is set again on every bind, so a recycled view deletes the item it
            // currently shows.
            vh.deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mItems.removeItem(PhotoItem.this);
                    // Only photo tiles have a visible delete button. After a deletion, the add
                    // tile is restored if the last item is now a photo, which happens when the
                    // grid was full of eight photos.
                    if ("PHOTO".equals(((Photo) mItems.getItem(mItems.count() - 1).getData()).getType())) {
                        mItems.addItem(new PhotoItem(new Photo()));
                    }
                    mAdapter.notifyDataSetChanged();
                    fitGridViewHeight(mGridView);
                }
            });
        }

        /**
         * Caches the image and delete views of one tile so that rebinding avoids repeated lookups.
         */
        class ViewHolder {
            public ImageView image;
            public ImageView deleteBtn;

            public ViewHolder(View view) {
                image = (ImageView) view.findViewById(R.id.image);
                deleteBtn = (ImageView) view.findViewById(R.id.delete_btn);
                view.setTag(this);
            }
        }
    }
}
