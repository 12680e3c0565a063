/*
 * Lists the doctors linked by endorsement to one chosen doctor: either the doctors who endorse
 * that doctor or the doctors that doctor endorses, depending on an intent flag. onCreate reads the
 * intent extras, sets the action bar title, wires up row clicks and then fetches the list. The
 * reply is wrapped into PraiseFromMeItem rows and bound to the ListView through mAdapter. Each row
 * shows the doctor's name, title, hospital, avatar and a like button whose look follows the
 * endorser's status. Tapping the button posts an endorsement and redraws the row from the reply;
 * tapping the row opens the detail screen and records the position that onEvent later updates.
 */
package com.alvitra.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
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

import java.util.List;

import org.json.JSONObject;

public class DoctorsEndorsersListActivity extends BaseActivity {

    /**
     * Id of the doctor whose lists are shown; it fills the %d in the request path and is 0 when
     * the intent has no DOCTOR_ID_TA extra.
     */
    long taDoctorId;
    /**
     * Chooses both the request path and the title: true loads endorsers under praise_to_ta, false
     * loads endorsings under praise_from_ta.
     */
    boolean isPraiseToTa;
    ListView doctorListView;
    /**
     * Backing store for mAdapter; bindData refills it, and every lookup by position or by endorser
     * goes through it.
     */
    SimpleListItemCollection<PraiseFromMeItem> mItems = new SimpleListItemCollection<PraiseFromMeItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);
    /**
     * Index of the last row tapped, set by the row click listener and read by onEvent; it stays 0
     * until a row is tapped.
     */
    int currentPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_doctors);
        doctorListView = (ListView) findViewById(R.id.doctor_list);
        // Both extras are read before initActionBar and initData, because the title and the
        // request path depend on them.
        isPraiseToTa = getIntent().getBooleanExtra("DOCTOR_PRAISE_TO_TA", false);
        taDoctorId = getIntent().getLongExtra("DOCTOR_ID_TA", 0);
        initActionBar();
        initView();
        initData();
    }

    private void initView() {
        doctorListView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Keeping the tapped index lets onEvent update this same row when an
                // UpdateDoctorListEndorserStatusEvent arrives.
                currentPosition = position;
                Endorser endorser = mItems.getItem(position).getData();
                Intent intent = new Intent(getApplicationContext(), DoctorForDoctorDetailActivity.class);
                // The endorser's pk is passed under the same DOCTOR_ID_TA key that this activity
                // reads for its own id.
                intent.putExtra("DOCTOR_ID_TA", endorser.getPk());
                startActivity(intent);
            }
        });
    }

    /**
     * Builds the relative path from the flag and the id. For example, taDoctorId 42 with
     * isPraiseToTa true gives doctors/42/doctor_friendship/endorsers/.
     */
    private void initData() {
        String url;
        if (isPraiseToTa) {
            url = String.format("doctors/%d/doctor_friendship/endorsers/", taDoctorId);
        } else {
            url = String.format("doctors/%d/doctor_friendship/endorsings/", taDoctorId);
        }
        getEndorses(url);
    }

    /**
     * Sends a GET with the signed-in doctor's pk as observe_doctor_id and passes the fragment
     * manager and LoadingDialog to the agent. Only success is overridden here: the "objects" array
     * is parsed by Endorser and its list is bound.
     */
    private void getEndorses(String url) {
        KKHVolleyClient.newConnection(url)
                .addParameter("observe_doctor_id", DoctorProfile.getPK())
                .doGet(new KKHIOAgent(getFragmentManager(), LoadingDialog.class) {
                    @Override
                    public void success(JSONObject json) {
                        // optJSONArray returns null when "objects" is missing or is not an array,
                        // and that value goes to the Endorser constructor as is.
                        Endorser endorser = new Endorser(json.optJSONArray("objects"));
                        bindData(endorser.getList());
                    }
                });
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        TextView mTitleTextView = (TextView) findViewById(R.id.title);
        // The same flag that chose the request path chooses the title, so the title always matches
        // the list that was loaded.
        if (isPraiseToTa) {
            mTitleTextView.setText(R.string.praise_to_ta);
        } else {
            mTitleTextView.setText(R.string.praise_from_ta);
        }

        ImageView mLeftView = (ImageView) findViewById(R.id.left);
        mLeftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Clears the collection before adding, so a repeated load replaces the rows instead of
     * appending to them; the adapter is attached only after the collection is filled.
     */
    private void bindData(List<Endorser> endorsers) {
        mItems.clear();
        for (Endorser endorser : endorsers) {
            mItems.addItem(new PraiseFromMeItem(endorser));
        }
        doctorListView.setAdapter(mAdapter);
    }

    /**
     * Row for one Endorser, inflated from endorser_item. The row is marked interactive so taps
     * reach the list's item click listener.
     */
    class PraiseFromMeItem extends GenericListItem<Endorser> {

        static final int LAYOUT = R.layout.endorser_item;

        public PraiseFromMeItem(Endorser endorser) {
            super(endorser, LAYOUT, true);
        }

        @Override
        public boolean isInteractive() {
            return true;
        }

        /**
         * Calls super first, then fills in the texts, the like button state and the avatar. It
         * then sets the button listener again, so a reused view always acts on this item's
         * endorser.
         */
        @Override
        public void prepareView(final View view) {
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
            // Loads the avatar from the endorser's picture URL and passes a circular image built
            // from the name as the third argument.
            ImageManager.imageLoader(
                    endorser.getPicUrl(),
                    headerPicView,
                    BitmapUtil.createCircularImageByName(endorser.getName(), headerPicView));

            likeShow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Endorsing is allowed only when the account status equals the name of VRF or
                    // LNK. Any other status, including null, shows the can_not_endorse_add toast
                    // instead.
                    if (DoctorProfile.AccountStatus.VRF.name().equals(
                            DoctorProfile.getStatus())
                            || DoctorProfile.AccountStatus.LNK.name().equals(
                            DoctorProfile.getStatus())) {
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
     * Maps status to the button's look. Status 0 shows like in white text on the filled
     * background; 1 shows have_endorsed and 2 shows like_each_other, both in gray with the liked
     * icon on the white background. Only status 2 disables the button. Enabled is reset to true
     * first so a reused view does not stay disabled, and any other status leaves the text and
     * colors as they were.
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
     * endorse_status (0 if absent, because of optInt) is written into the endorser, and redrawing
     * runs setLikeShow again.
     */
    private void postDoctorEndorseAdd(final Endorser endorser) {
        KKHVolleyClient.newConnection(String.format("doctors/%d/doctor_friendship/add/", DoctorProfile.getPK()))
                .addParameter("doctor_id", endorser.getPk())
                .doPost(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        int status = json.optInt("endorse_status");
                        // Looks up the row again by endorser, because the list may have moved
                        // since the click. If the endorser is no longer present, no row is
                        // updated.
                        final int position = mItems.indexOf(endorser);
                        // The status is set on the endorser object even when it is not found,
                        // since the row holds that same instance.
                        endorser.setStatus(status);
                        if (position >= 0) {
                            mItems.getItem(position).setData(endorser);
                        }
                        mAdapter.notifyDataSetChanged();

                        // optBoolean returns false when is_registered is absent, so a reply
                        // without that field also shows the invite dialog.
                        boolean isRegistered = json.optBoolean("is_registered");
                        if (!isRegistered) {
                            showDialog();
                        }
                    }
                });
    }

    /**
     * Builds an alert with the endorsing tips. The positive button opens the invite screen, the
     * negative button only carries a label, and the alert can be cancelled; it is shown through
     * MyHandlerManager with myHandler.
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
     * Applies the event's status to the row at currentPosition, which is the last row tapped, then
     * redraws the list.
     */
    public void onEvent(UpdateDoctorListEndorserStatusEvent event) {
        Endorser endorser = mItems.getItem(currentPosition).getData();
        endorser.setStatus(event.getStatus());
        mItems.getItem(currentPosition).setData(endorser);
        mAdapter.notifyDataSetChanged();
    }
}
