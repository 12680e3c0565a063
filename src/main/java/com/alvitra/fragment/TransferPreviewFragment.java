/*
 * Shows a read-only preview of a patient before a transfer and lets the doctor go on to choose a
 * receiving doctor. The patient pk and a has-transfer flag come from the fragment arguments.
 * onActivityCreated wires the action bar, the button and the album row, then requests the preview
 * from the server. On success the response becomes a Transfer in mTransfer, and bindData fills the
 * avatar, name, sex/age/region line, tag chips and up to four album thumbnails. The full album
 * list is shared through the application session under "TAG_PICTURE_ALBUM", which onDestroy
 * clears.
 */
package com.alvitra.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.activity.PictureAlbumActivity;
import com.alvitra.activity.TransferSearchDoctorActivity;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.Album;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.Tag;
import com.alvitra.model.Transfer;
import com.alvitra.utility.BitmapUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.view.ExpandableHeightGridView;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;

import org.apmem.tools.layouts.FlowLayout;
import org.json.JSONObject;

public class TransferPreviewFragment extends BaseFragment {

    ImageView mAvatarImage;
    TextView mNameShow;
    TextView mSexAgeRegionShow;
    FlowLayout mFlowLayout;
    ExpandableHeightGridView mAlbumGridView;
    Button mBtn1;
    View mDiseaseLayout;
    View mAlbumLayout;

    /**
     * Backs mAlbumAdapter. bindData clears and refills this same collection, so the adapter always
     * reflects the latest preview.
     */
    ComplexListItemCollection<AlbumItem> mAlbumItems = new ComplexListItemCollection<TransferPreviewFragment.AlbumItem>();
    GenericListAdapter mAlbumAdapter = new GenericListAdapter(mAlbumItems);
    /**
     * When true, the patient already has a transfer: the select-doctor button is hidden and album
     * taps log a different analytics event.
     */
    boolean mHasTransfer;
    Transfer mTransfer;
    long mPatientPk;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must not be null here. A missing flag defaults to false and a missing
        // PATIENT_PK to 0.
        mHasTransfer = getArguments().getBoolean(
                "PARAMS_HAS_TRANSFER", false);
        mPatientPk = getArguments().getLong("PATIENT_PK");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout_ attributes from XML are not applied.
        View v = inflater.inflate(R.layout.frag_transfer_preview, null);
        mAvatarImage = (ImageView) v.findViewById(R.id.avatar);
        mNameShow = (TextView) v.findViewById(R.id.name_show);
        mSexAgeRegionShow = (TextView) v.findViewById(R.id.sex_age_region_show);
        mDiseaseLayout = v.findViewById(R.id.disease_layout);
        mFlowLayout = (FlowLayout) v.findViewById(R.id.flow_layout);
        mAlbumLayout = v.findViewById(R.id.album_layout);
        mAlbumGridView = (ExpandableHeightGridView) v
                .findViewById(R.id.album_grid_view);
        mBtn1 = (Button) v.findViewById(R.id.btn_1);

        // Runs after every child is looked up, so the theme covers the whole inflated tree.
        ThemeUtil.applyTheme(v);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The views exist by this point. initActionBar needs the hosting activity's layout to
        // contain R.id.left. The request starts last so listeners are in place before data can
        // arrive.
        initActionBar();
        initView();
        getPatientTransferPreview();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the shared album list so no stale pictures remain in the session once this screen
        // is gone.
        MyApplication.getInstance().session.put("TAG_PICTURE_ALBUM", null);
    }

    private void initActionBar() {
        getActivity().setTitle(R.string.title_patient_transfer_info);
        ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
        mLeftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
    }

    private void initView() {
        if (mHasTransfer) {
            mBtn1.setVisibility(View.GONE);
        } else {
            mBtn1.setVisibility(View.VISIBLE);
        }
        mBtn1.setText(R.string.transfer_select_doctor);
        mBtn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent
                        .onEvent(myHandler.activity,
                                "Patient_Transfer_Detail_Choose_Doctor_Clicked");
                // mTransfer is only set once the preview request succeeds. A tap before that, or
                // after a failed request, does nothing.
                if (mTransfer == null) {
                    return;
                }
                Intent intent = new Intent(getActivity(),
                        TransferSearchDoctorActivity.class);
                // The patient pk is stored on the transfer object and also sent as its own extra,
                // along with the name, picture, age, address and sex fields.
                mTransfer.setPatientPk(mPatientPk);
                intent.putExtra("PATIENT_PK", mPatientPk); // 发送病人的id
                intent.putExtra("PARAMS_NAME", mTransfer.getName());
                intent.putExtra("PARAMS_HEADER_PIC",
                        mTransfer.getHeaderPic());
                intent.putExtra("PARAMS_AGE", mTransfer.getAge());
                intent.putExtra("PARAMS_REGION", mTransfer.getAddress());
                intent.putExtra("PARAMS_SEX", mTransfer.getSex());
                startActivity(intent);
            }
        });

        // The grid is made non-interactive so it only displays thumbnails. Opening the album is
        // handled by the click listener on mAlbumLayout.
        mAlbumGridView.setEnabled(false);
        mAlbumGridView.setClickable(false);
        mAlbumGridView.setFocusable(false);
        mAlbumLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mHasTransfer) {
                    MobclickAgent
                            .onEvent(myHandler.activity,
                                    "My_Transfer_Transfer_Patient_Detail_View_History_Pictures_Clicked");
                } else {
                    MobclickAgent
                            .onEvent(myHandler.activity,
                                    "Patient_Transfer_View_History_Pictures");
                }
                Intent intent = new Intent(getActivity(),
                        PictureAlbumActivity.class);
                // Passes the string resource id as an int, not the text itself. No album data goes
                // in the intent, because bindData places the list in the application session.
                intent.putExtra("PARAMS_TITLE", R.string.history_album);
                startActivity(intent);
            }
        });
    }

    private void getPatientTransferPreview() {
        // GET doctors/{doctor pk}/patient_transfer/preview/ with patient_pk, e.g. doctor 12 and
        // patient 345 give "doctors/12/patient_transfer/preview/" with patient_pk=345. Only
        // success is handled here, so on failure mTransfer stays null and nothing is bound.
        KKHVolleyClient
                .newConnection(
                        String.format("doctors/%d/patient_transfer/preview/",
                                DoctorProfile.getPK()))
                .addParameter("patient_pk", mPatientPk)
                .doGet(new KKHIOAgent(getActivity(), KKHIOAgent.TITLE_LOADING) {
                    @Override
                    public void success(JSONObject resp) {
                        // The opt* getters turn missing keys into "" for strings, 0 for age and
                        // null for the tag and album arrays.
                        mTransfer = new Transfer(resp.optString("header_pic"),
                                resp.optString("name"),
                                resp.optString("address"), resp.optInt("age"),
                                resp.optJSONArray("tags"),
                                resp.optJSONArray("album"),
                                resp.optString("sex"));
                        bindData();
                    }
                });
    }

    private void bindData() {
        // If the header picture cannot be shown, a circular image generated from the name is used
        // in its place.
        ImageManager
                .imageLoader(mTransfer.getHeaderPic(),
                        mAvatarImage,
                        BitmapUtil.createCircularImageByName(
                                mTransfer.getName(), mAvatarImage));

        if (StringUtil.isNotBlank(mTransfer.getName())) {
            String nameStr = mTransfer.getName();
            // Names longer than seven characters are cut and marked, e.g. "Alexandrina" (11 chars)
            // becomes "Alexand...".
            if (mTransfer.getName().length() > 7) {
                nameStr = mTransfer.getName().substring(0, 7) + "...";
            }
            mNameShow.setText(nameStr);
        }

        if (StringUtil.isNotBlank(mTransfer.getSex())
                || StringUtil.isNotBlank(mTransfer.getAge())
                || StringUtil.isNotBlank(mTransfer.getAddress())) {
            // An absent part becomes "" but its separating space stays. For example, sex "M", age
            // 0 and region "X" give "M  X" with two spaces, and age 30 alone gives " 30岁 ".
            mSexAgeRegionShow.setText(String.format("%s %s %s",
                    StringUtil.isNotBlank(mTransfer.getSex()) ? mTransfer
                            .getSex() : "",
                    mTransfer.getAge() != 0 ? mTransfer.getAge() + "岁" : "",
                    StringUtil.isNotBlank(mTransfer.getAddress()) ? mTransfer
                            .getAddress() : ""));
            mSexAgeRegionShow.setVisibility(View.VISIBLE);
        }

        int diseaseSize = mTransfer.getTags().size();
        if (diseaseSize > 0)
            mDiseaseLayout.setVisibility(View.VISIBLE);
        // Clears old chips first so binding again does not duplicate tags.
        mFlowLayout.removeAllViews();
        for (Tag tag : mTransfer.getTags()) {
            mFlowLayout.addView(SystemServiceUtil.addTextView(
                    R.layout.tag_name_transfer_item, tag.getName(), 7));
        }

        int albumSize = mTransfer.getAlbums().size();
        if (albumSize > 0) {
            mAlbumGridView.setEnabled(false);
            mAlbumLayout.setVisibility(View.VISIBLE);
        }
        mAlbumItems.clear();
        int maxSize = mTransfer.getAlbums().size();
        // Shows at most four thumbnails. For example, 9 pictures give 4 grid items, while all 9
        // still go into the session list.
        if (maxSize > 4)
            maxSize = 4;
        for (int i = 0; i < maxSize; i++) {
            mAlbumItems.addItem(new AlbumItem((Album) mTransfer.getAlbums().get(i)));
        }
        mAlbumGridView.setAdapter(mAlbumAdapter);
        MyApplication.getInstance().session
                .put("TAG_PICTURE_ALBUM", mTransfer.getAlbums());
    }

    /**
     * Grid item for one Album, using the 60-size image layout. It reports itself as interactive
     * and loads the picture thumbnail when its view is prepared.
     */
    public static class AlbumItem extends
            GenericListItem<com.alvitra.model.Album> {

        static final int LAYOUT = R.layout.album_image_item_60;

        public AlbumItem(com.alvitra.model.Album album) {
            super(album, LAYOUT, true);
        }

        @Override
        public boolean isInteractive() {
            return true;
        }

        @Override
        public void prepareView(View view) {
            // The base class prepares the view first, then the thumbnail is loaded into the view's
            // R.id.image.
            super.prepareView(view);
            com.alvitra.model.Album album = getData();
            ImageView mPictureImage = (ImageView) view
                    .findViewById(R.id.image);
            ImageManager.imageLoader(album.getPicThumbnail(), mPictureImage);
        }
    }

}
