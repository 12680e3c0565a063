/*
 * Finds doctors at a given hospital and department, passed as intent extras, and lists them with
 * endorse buttons. onCreate sets up the action bar, looks up the list and empty-state views, then
 * requests the matches; the reply is turned into EndorserItem rows. bindData shows either the list
 * or an empty-state view, depending on whether any rows came back. Each row's like button posts an
 * endorsement for a verified or linked account and redraws that row from the reply. Tapping a row
 * logs an analytics event, records the position and opens the detail screen; onEvent later updates
 * that position's status.
 */
package com.alvitra.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.dialog.KKHAlertDialogFragment;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.event.UpdateDoctorListEndorserStatusEvent;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.Endorser;
import com.alvitra.utility.BitmapUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.ToastUtil;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;
import com.alvitra.widget.SimpleListItemCollection;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class DoctorsMatchByHospitalActivity extends BaseActivity {

    /**
     * Backing store for mAdapter, filled by bindData and searched by position or by endorser.
     */
    SimpleListItemCollection<EndorserItem> mItems = new SimpleListItemCollection<EndorserItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);
    ListView doctorList;
    /**
     * Empty-state view, shown in place of the list when no doctor is returned.
     */
    RelativeLayout mNullTipView;
    /**
     * Index of the last row tapped, used by onEvent; it is 0 until a row is tapped.
     */
    int currentPosition;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_doctors);
        initActionBar();
        // initView must run before initData, because the request callback uses doctorList and
        // mNullTipView.
        initView();
        initData();
    }

    private void initView() {
        doctorList = (ListView) findViewById(R.id.doctor_list);
        doctorList.setOnItemClickListener(doctorClickListener);
        mNullTipView = (RelativeLayout) findViewById(R.id.null_tips_rl);
    }

    /**
     * Sends a GET to the signed-in doctor's matchdoctor path with hospital_id and department_id
     * from the intent, each 0 when its extra is missing.
     */
    private void initData() {
        String url = String.format("doctors/%d/matchdoctor/", DoctorProfile.getPK());
        KKHVolleyClient.newConnection(url)
                .addParameter("hospital_id", getIntent().getLongExtra("HOSPITAL_ID", 0))
                .addParameter("department_id", getIntent().getLongExtra("DEPARTMENT_ID", 0))
                .doGet(new KKHIOAgent(getFragmentManager(), LoadingDialog.class) {
                    @Override
                    public void success(JSONObject json) {
                        // optJSONArray returns null when "objects" is missing, and that value
                        // reaches the Endorser constructor unchanged.
                        Endorser endorser = new Endorser(json.optJSONArray("objects"));
                        bindData(endorser);
                    }
                });
    }

    /**
     * Clears and refills the rows, then switches visibility on the count. For example, zero
     * endorsers hide the list and show the empty-state view, while one or more do the reverse. The
     * adapter is attached on every call.
     */
    private void bindData(Endorser mEndorser) {
        mItems.clear();
        for (Endorser endorser : mEndorser.getList()) {
            mItems.addItem(new EndorserItem(endorser));
        }
        if (mItems.count() == 0) {
            doctorList.setVisibility(View.GONE);
            mNullTipView.setVisibility(View.VISIBLE);
        } else {
            doctorList.setVisibility(View.VISIBLE);
            mNullTipView.setVisibility(View.GONE);
        }
        doctorList.setAdapter(mAdapter);
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(R.string.title_doctor_list);

        ImageView mLeftView = (ImageView) findViewById(R.id.left);
        mLeftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Row for one matched doctor, inflated from endorser_item and marked interactive so that row
     * taps reach doctorClickListener.
     */
    class EndorserItem extends GenericListItem<Endorser> {

        static final int LAYOUT = R.layout.endorser_item;

        public EndorserItem(Endorser doctor) {
            super(doctor, LAYOUT, true);
        }

        @Override
        public boolean isInteractive() {
            return true;
        }

        /**
         * Fills a new or reused view from this item's Endorser and sets the button listener again,
         * so each click acts on the endorser shown.
         */
        @Override
        public void prepareView(View view) {
            super.prepareView(view);

            final Endorser endorser = getData();
            ImageView headerPicView = (ImageView) view.findViewById(R.id.avatar);
            TextView doctorNameSHow = (TextView) view.findViewById(R.id.doctor_name_show);
            TextView doctorTitleShow = (TextView) view.findViewById(R.id.doctor_title_show);
            TextView hospitalShow = (TextView) view.findViewById(R.id.hospital_show);
            TextView likeShow = (TextView) view.findViewById(R.id.like_show);

            doctorNameSHow.setText(endorser.getName());
            doctorTitleShow.setText(endorser.getTitle());
            hospitalShow.setText(endorser.getHospital());
            setLikeShow(endorser.getStatus(), likeShow);
            // Loads the avatar from the picture URL and passes a circular image made from the name
            // as the third argument.
            ImageManager.imageLoader(
                    endorser.getPicUrl(),
                    headerPicView,
                    BitmapUtil.createCircularImageByName(endorser.getName(), headerPicView));

            likeShow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only VRF or LNK account statuses, compared by enum name, may endorse; every
                    // other status, including null, shows a toast.
                    if (DoctorProfile.AccountStatus.VRF.name().equals(DoctorProfile.getStatus())
                            || DoctorProfile.AccountStatus.LNK.name().equals(DoctorProfile.getStatus())) {
                        postDoctorEndorseAdd(endorser);
                    } else {
                        ToastUtil.showMidShort(getApplicationContext(),
                                R.string.can_not_endorse_add);
                    }
                }
            });

        }
    }


    /**
     * Set up as a field initializer and attached in initView.
     */
    private AdapterView.OnItemClickListener doctorClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Logs the selection to Umeng analytics, using myHandler's activity as the context.
            MobclickAgent.onEvent(myHandler.getActivity(), "FindDoctor_By_List_Doctor_Select");

            currentPosition = position;
            // Reads the endorser's pk to open the detail screen under DOCTOR_ID_TA.
            Endorser endorser = (Endorser) mItems.getItem(position).getData();
            Intent intent = new Intent(getApplicationContext(), DoctorForDoctorDetailActivity.class);
            intent.putExtra("DOCTOR_ID_TA", endorser.getPk());
            startActivity(intent);
        }
    };

    /**
     * Status 0 shows like with the filled background and leaves the button enabled. Statuses 1 and
     * 2 use the gray liked look and disable the button, so neither can be tapped again. Enabled is
     * reset to true first, because a reused view may have been disabled earlier; any other status
     * changes nothing else.
     */
    private void setLikeShow(int status, TextView likeShow) {
        likeShow.setEnabled(true);
        if (status == 0) {
            likeShow.setText(R.string.like);
            likeShow.setTextColor(ResUtil.getResources().getColor(R.color.text_white));
            likeShow.setCompoundDrawablesWithIntrinsicBounds(ResUtil.getResources().getDrawable(R.drawable.like), null, null, null);
            likeShow.setBackgroundResource(R.drawable.background_button_corners);
        } else if (status == 1) {
            likeShow.setText(R.string.have_endorsed);
            likeShow.setTextColor(ResUtil.getResources().getColor(R.color.text_gray));
            likeShow.setCompoundDrawablesWithIntrinsicBounds(ResUtil.getResources().getDrawable(R.drawable.liked), null, null, null);
            likeShow.setBackgroundResource(R.drawable.background_button_corners_white_no_stroke);
            likeShow.setEnabled(false);
        } else if (status == 2) {
            likeShow.setText(R.string.like_each_other);
            likeShow.setTextColor(ResUtil.getResources().getColor(R.color.text_gray));
            likeShow.setCompoundDrawablesWithIntrinsicBounds(ResUtil.getResources().getDrawable(R.drawable.liked), null, null, null);
            likeShow.setBackgroundResource(R.drawable.background_button_corners_white_no_stroke);
            likeShow.setEnabled(false);
        }


    }

    /**
     * Posts to the signed-in doctor's add path with the target's pk as doctor_id. On success,
     * endorse_status (0 when missing) is stored on the shared endorser and the list is redrawn.
     */
    private void postDoctorEndorseAdd(final Endorser endorser) {
        KKHVolleyClient.newConnection(String.format("doctors/%d/doctor_friendship/add/", DoctorProfile.getPK()))
                .addParameter("doctor_id", endorser.getPk())
                .doPost(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        int status = json.optInt("endorse_status");
                        // The position is looked up by the endorser object rather than taken from
                        // the click. A result of -1 (no longer listed) updates no row.
                        final int position = mItems.indexOf(endorser);
                        // The endorser instance is the one the row holds, so setting its status is
                        // enough for the redraw even if the lookup fails.
                        endorser.setStatus(status);
                        if (position >= 0) {
                            mItems.getItem(position).setData(endorser);
                        }
                        mAdapter.notifyDataSetChanged();

                        // A reply without is_registered reads as false and so also shows the
                        // invite dialog.
                        boolean isRegistered = json.optBoolean("is_registered");
                        if (!isRegistered) {
                            showDialog();
                        }
                    }
                });
    }


    /**
     * The alert offers the invite screen through its positive button, has a labelled negative
     * button, can be cancelled, and is shown via MyHandlerManager.
     */
    private void showDialog() {
        KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
        alert.setMessage(ResUtil.getStringRes(R.string.endorsing_tips));
        alert.setPositiveButtonText(ResUtil.getStringRes(R.string.tell_Ta));
        alert.setPositiveButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                goToInviteDoctor();
            }
        });
        alert.setNegativeButtonText(ResUtil.getStringRes(R.string.no_i_do_not));
        alert.setSupportCancel(true);
        MyHandlerManager.showDialog(myHandler, alert);
    }

    private void goToInviteDoctor() {
        Intent intent = new Intent(this, EndorsementInviteActivity.class);
        startActivity(intent);
    }

    /**
     * Writes the event's status into the row at currentPosition, the last row tapped, and asks the
     * adapter to redraw.
     */
    public void onEvent(UpdateDoctorListEndorserStatusEvent event) {
        Endorser endorser = mItems.getItem(currentPosition).getData();
        endorser.setStatus(event.getStatus());
        mItems.getItem(currentPosition).setData(endorser);
        mAdapter.notifyDataSetChanged();
    }
}
