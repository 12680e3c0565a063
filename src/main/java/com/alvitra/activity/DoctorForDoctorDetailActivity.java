/*
 * Shows one doctor's profile as seen by the signed-in doctor. The target id arrives in the
 * "DOCTOR_ID_TA" extra, onCreate builds the action bar and views, and a GET request parses the
 * reply into a DoctorForDoctor whose success callback runs bindData to fill the header, both
 * endorsement grids and the article rows. The like button posts an endorsement, restyles itself
 * through setLikeShow and posts an UpdateDoctorListEndorserStatusEvent on the event bus. Grid taps
 * open this same activity for another doctor, and the send-message action checks the signed-in
 * account status and the target's registration before opening a chat or a dialog.
 */
package com.alvitra.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.dialog.KKHAlertDialogFragment;
import com.alvitra.event.UpdateDoctorListEndorserStatusEvent;
import com.alvitra.greenDao.Broadcast;
import com.alvitra.greenDao.Message;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.model.Article;
import com.alvitra.model.DoctorForDoctor;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.BitmapUtil;
import com.alvitra.utility.DateTimeUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ToastUtil;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;
import com.alvitra.widget.SimpleListItemCollection;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class DoctorForDoctorDetailActivity extends BaseActivity {

    ImageView mAvatar;
    TextView mDoctorName;
    TextView mDepartmentAndTitle;
    TextView mHospital;

    View mLikeLayout;
    ImageView mLikeImage;
    TextView mLikeShow;

    View mEmptyView;
    View mEndorsesView;
    GridView mEndorsesGridView;
    View mEndorsingsView;
    GridView mEndorsingsGridView;

    LinearLayout mArticleLayout;
    View mArticleTitleLayout;

    TextView mTitleTextView;

    /**
     * True when the viewed id equals the signed-in doctor's primary key; initActionBar reads it to
     * hide the send-message action before any data has loaded.
     */
    boolean mIsMine;

    /**
     * Id of the doctor being viewed, taken from the intent; it is 0 when the extra is absent and
     * is reused as the doctor_id parameter in both requests.
     */
    long mDoctorId;
    /**
     * Stays null until the GET request succeeds, so every handler that reads it must only be
     * reachable after bindData has run.
     */
    DoctorForDoctor doctorForDoctor;

    /**
     * Endorsers of the viewed doctor, at most 10 of them; the adapter wraps this collection, so
     * clearing and adding items here changes what the grid shows once bindData attaches the
     * adapter.
     */
    SimpleListItemCollection<EndorsesItem> mPraiseToTaItems = new SimpleListItemCollection<EndorsesItem>();
    GenericListAdapter mPraiseToTaAdapter = new GenericListAdapter(mPraiseToTaItems);

    /**
     * Doctors the viewed doctor has endorsed, capped at 5 items in bindData.
     */
    SimpleListItemCollection<EndorsesItem> mPraiseFromTaItems = new SimpleListItemCollection<EndorsesItem>();
    GenericListAdapter mPraiseFromTaAdapter = new GenericListAdapter(mPraiseFromTaItems);

    /**
     * The action bar's send-message text; initActionBar sets its first visibility and bindData
     * sets it again and attaches its click listener.
     */
    TextView mRightTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_doctor_detail_for_doctor);
        mDoctorId = getIntent().getLongExtra("DOCTOR_ID_TA", 0);
        if (mDoctorId == DoctorProfile.getPK()) {
            mIsMine = true;
        }
        // Order matters: initActionBar assigns mTitleTextView and mRightTextView, and initView
        // assigns mArticleTitleLayout, which initData disables at once and the response callback
        // uses, so either must run before initData.
        initActionBar();
        initView();
        initData();
    }

    View mHeaderLayout;

    private void initView() {
        mHeaderLayout = findViewById(R.id.header_layout);
        mAvatar = (ImageView) this.findViewById(R.id.avatar);
        mDoctorName = (TextView) this.findViewById(R.id.name);
        mDepartmentAndTitle = (TextView) this.findViewById(R.id.department_and_title_show);
        mHospital = (TextView) this.findViewById(R.id.hospital_show);

        mLikeLayout = findViewById(R.id.like_layout);
        mLikeImage = (ImageView) this.findViewById(R.id.like_img);
        mLikeShow = (TextView) this.findViewById(R.id.like_show);

        mEndorsingsView = findViewById(R.id.endorsings_layout);
        mEndorsingsGridView = (GridView) findViewById(R.id.gridview_endorsings);

        mEmptyView = findViewById(R.id.empty);
        mEndorsesView = findViewById(R.id.endorses_layout);
        mEndorsesGridView = (GridView) findViewById(R.id.gridview_endorses);

        mArticleLayout = (LinearLayout) findViewById(R.id.article_layout);
        mArticleTitleLayout = findViewById(R.id.article_title_layout);

        // The header opens the full profile screen, which takes its id under "DOCTOR_ID" rather
        // than "DOCTOR_ID_TA".
        mHeaderLayout.setOnClickListener((v) -> {
            MobclickAgent.onEvent(myHandler.getActivity(), "Doctor_Detail_Doctor_Card");
            Intent intent = new Intent(getApplicationContext(), DoctorDetailActivity.class);
            intent.putExtra("DOCTOR_ID", mDoctorId);
            startActivity(intent);
        });

        // Both section headers open the same list screen; the DOCTOR_PRAISE_TO_TA flag picks the
        // list, true here for the doctors who endorsed the viewed one.
        mEndorsesView.setOnClickListener((v) -> {
            MobclickAgent.onEvent(myHandler.getActivity(), "Doctor_Detail_Endorser_List");
            Intent intent = new Intent(getApplicationContext(), DoctorsEndorsersListActivity.class);
            intent.putExtra("DOCTOR_ID_TA", mDoctorId);
            intent.putExtra("DOCTOR_PRAISE_TO_TA", true);
            startActivity(intent);
        });

        // Same list screen with the flag false, so it lists the doctors the viewed one has
        // endorsed.
        mEndorsingsView.setOnClickListener((v) -> {
            MobclickAgent.onEvent(myHandler.getActivity(), "Doctor_Detail_Endorsing_List");
            Intent intent = new Intent(getApplicationContext(), DoctorsEndorsersListActivity.class);
            intent.putExtra("DOCTOR_ID_TA", mDoctorId);
            intent.putExtra("DOCTOR_PRAISE_TO_TA", false);
            startActivity(intent);
        });

        // Reads doctorForDoctor, which is why getDoctorDetailForDoctor keeps this row disabled
        // until the response has been parsed.
        mArticleTitleLayout.setOnClickListener((v) -> {
            MobclickAgent.onEvent(myHandler.getActivity(), "Doctor_Detail_Article_List");
            Intent intent = new Intent(getApplicationContext(), ArticleListActivity.class);
            intent.putExtra("DOCTOR_ID_TA", doctorForDoctor.getDoctorId());
            intent.putExtra("DOCTOR_NAME", doctorForDoctor.getDoctorName());
            intent.putExtra("DOCTOR_TITLE", doctorForDoctor.getDoctorTitle());
            intent.putExtra("DOCTOR_PIC_URL", doctorForDoctor.getDoctorAvatar());
            intent.putExtra("HOSPITAL", doctorForDoctor.getHospital());
            intent.putExtra("DEPARTMENT", doctorForDoctor.getDepartment());
            startActivity(intent);
        });
        mEndorsesGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                MobclickAgent.onEvent(myHandler.getActivity(), "Doctor_Detail_Endorser_Doctor_Select");
                // The tapped position indexes mPraiseToTaItems directly because this grid's
                // adapter wraps exactly that collection.
                DoctorForDoctor.Endorser endorser = mPraiseToTaItems.getItem(position).getData();
                // Opens a new instance of this activity for the tapped doctor, so each tap stacks
                // another profile page.
                Intent intent = new Intent(getApplicationContext(), DoctorForDoctorDetailActivity.class);
                intent.putExtra("DOCTOR_ID_TA", endorser.getDoctorId());
                startActivity(intent);
            }
        });

        mEndorsingsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                MobclickAgent.onEvent(myHandler.getActivity(), "Doctor_Detail_Endorsing_Doctor_Select");
                DoctorForDoctor.Endorser endorser = mPraiseFromTaItems.getItem(position).getData();
                Intent intent = new Intent(getApplicationContext(), DoctorForDoctorDetailActivity.class);
                intent.putExtra("DOCTOR_ID_TA", endorser.getDoctorId());
                startActivity(intent);
            }
        });
    }

    private void initData() {
        getDoctorDetailForDoctor();
    }

    private void getDoctorDetailForDoctor() {
        // Disabled so taps cannot reach the article-list handler while doctorForDoctor is still
        // null; only the success callback re-enables it.
        mArticleTitleLayout.setEnabled(false);
        // The path carries the signed-in doctor's key and the viewed doctor goes in doctor_id; for
        // example, signed-in key 7 viewing doctor 42 requests "doctorsfordoctor/7/" with
        // doctor_id=42 and uid=7. Only success is overridden here.
        KKHVolleyClient.newConnection(String.format("doctorsfordoctor/%d/", DoctorProfile.getPK()))
                .addParameter("doctor_id", mDoctorId)
                .addParameter("utype", "DOC")
                .addParameter("uid", DoctorProfile.getPK())
                .doGet(new KKHIOAgent(this, KKHIOAgent.CENTER_LOADING) {
                    @Override
                    public void success(JSONObject json) {
                        mArticleTitleLayout.setEnabled(true);
                        // All parsing happens in the DoctorForDoctor constructor; bindData then
                        // reads nothing but this object.
                        doctorForDoctor = new DoctorForDoctor(json);
                        bindData();
                    }
                });
    }

    /**
     * 数据绑定
     */
    private void bindData() {
        // Repeats the own-profile check made in initActionBar; the listener is attached only here,
        // so a tap before the data arrives does nothing.
        if (mDoctorId != DoctorProfile.getPK()) {
            mRightTextView.setVisibility(View.VISIBLE);
        } else {
            mRightTextView.setVisibility(View.GONE);
        }
        mRightTextView.setOnClickListener(v -> {
            gotoConversationDetailActivity();
        });
        String doctorName = doctorForDoctor.getDoctorName();
        // The fallback name is used only to draw the placeholder avatar; the title and name views
        // below still get the raw name.
        if(StringUtil.isBlank(doctorName)){
            doctorName = ResUtil.getStringRes(R.string.default_doctor_name);
        }
        // The third argument is the fallback image built from the name, given to the loader along
        // with the avatar URL.
        ImageManager.imageLoader(doctorForDoctor.getDoctorAvatar(), mAvatar, BitmapUtil.createCircularImageByName(doctorName, mAvatar));
        mTitleTextView.setText(doctorForDoctor.getDoctorName());
        mDoctorName.setText(doctorForDoctor.getDoctorName());
        // A level badge is drawn to the right of the name only for a positive level; otherwise all
        // compound drawables are cleared so no earlier badge remains.
        if (doctorForDoctor.getPointsLevel() > 0) {
            mDoctorName.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    DoctorProfile.getPointsLevelImage(doctorForDoctor.getPointsLevel()), 0);
        } else {
            mDoctorName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        // Department and title are joined by one space, for example "Cardiology" and "Chief
        // Physician" give "Cardiology Chief Physician".
        mDepartmentAndTitle.setText(String.format("%s %s", doctorForDoctor.getDepartment(),
                doctorForDoctor.getDoctorTitle()));
        mHospital.setText(doctorForDoctor.getHospital());

        setLikeShow(doctorForDoctor.getEndorseStatus());

        mLikeLayout.setOnClickListener((v) -> {
            MobclickAgent.onEvent(myHandler.getActivity(), "Doctor_Detail_Endorse_Add");
            // Only accounts whose status is VRF or LNK may endorse; any other status gets a short
            // toast instead of a request.
            if (DoctorProfile.AccountStatus.VRF.name().equals(DoctorProfile.getStatus())
                    || DoctorProfile.AccountStatus.LNK.name().equals(DoctorProfile.getStatus())) {
                postDoctorEndorseAdd();
            } else {
                ToastUtil.showMidShort(getApplicationContext(), R.string.can_not_endorse_add);
            }
        });

        // Re-enabled on every bind and disabled again when there are no endorsers, so an empty
        // list cannot be opened.
        mEndorsesView.setEnabled(true);
        int max = doctorForDoctor.getEndorserList().size();
        if(max == 0){
            mEmptyView.setVisibility(View.VISIBLE);
            mEndorsesView.setEnabled(false);
        }else{
            mEmptyView.setVisibility(View.GONE);
            int i = 0;
            // Caps the grid at 10 cells, for example 14 endorsers give 10 items; the full list is
            // on the list screen.
            max = max > 10 ? 10 : max;
            // Cleared before adding so a repeated bind replaces the items instead of appending to
            // them.
            mPraiseToTaItems.clear();
            for (i = 0; i < max; i++) {
                mPraiseToTaItems.addItem(
                        new EndorsesItem(doctorForDoctor.getEndorserList().get(i)));
            }
        }

        if (doctorForDoctor.getEndorsingList().size() > 0) {
            mEndorsingsView.setVisibility(View.VISIBLE);
        }
        int i = 0;
        int max2 = doctorForDoctor.getEndorsingList().size();
        // At most 5 endorsed doctors are shown, for example 8 give 5 and 3 give 3.
        max2 = max2 > 5 ? 5 : max2;

        mPraiseFromTaItems.clear();
        for (i = 0; i < max2; i++) {
            mPraiseFromTaItems.addItem(
                    new EndorsesItem(doctorForDoctor.getEndorsingList().get(i)));
        }
        // Adapters are attached after both collections are filled.
        mEndorsesGridView.setAdapter(mPraiseToTaAdapter);
        mEndorsingsGridView.setAdapter(mPraiseFromTaAdapter);

        // Visibility follows the article count from the response, while the rows below come from
        // the articles list capped at 5, so the count can be larger than the number of rows.
        if (doctorForDoctor.getArticleCount() > 0) {
            mArticleLayout.setVisibility(View.VISIBLE);
        }
        // Reuses max and i from the grids above for the article rows.
        max = doctorForDoctor.getArticles().size();
        max = max > 5 ? 5 : max;
        for(i=0; i<max; i++){
            final Article article = doctorForDoctor.getArticles().get(i);
            // Inflated without a parent; addView below places each row in mArticleLayout.
            View view = SystemServiceUtil.getLayoutInflater().inflate(R.layout.item_ta_article_history, null);
            View outLayout = view.findViewById(R.id.out_layout);
            ImageView articleImg = (ImageView) view.findViewById(R.id.article_img);
            TextView articleTitle = (TextView) view.findViewById(R.id.title);
            final TextView extraTextShow = (TextView) view.findViewById(R.id.extra_info_show);
            TextView articleDate  = (TextView) view.findViewById(R.id.date);
            // Uses the first picture when there is one; otherwise an empty URL is passed so the
            // loader falls back to article_nopic.
            if(!article.getPics().isEmpty()){
                ImageManager.imageLoader(article.getPics().get(0), articleImg, R.drawable.article_nopic);
            }else{
                ImageManager.imageLoader("", articleImg, R.drawable.article_nopic);
            }
            articleTitle.setText(article.getTitle());
            // Fills the browse_count format string with the article's browse count.
            extraTextShow.setText(String.format(ResUtil.getStringRes(R.string.browse_count), article.getBrowseCount()));
            articleDate.setText(DateTimeUtil.convertTimeForArticle(article.getTs()));
            outLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MobclickAgent.onEvent(myHandler.getActivity(), "Doctor_Detail_Article_Select");
                    // The detail screen opens only for a non-blank article URL; the article's
                    // fields are copied into a Broadcast of type ART and passed under
                    // PARAMS_BROADCAST.
                    if(StringUtil.isNotBlank(article.getArticleUrl())){
                        Intent intent = new Intent(getApplicationContext(), BroadcastArticleDetailActivity.class);
                        Broadcast broadcast = new Broadcast();
                        broadcast.setPk((int)article.getPK());
                        broadcast.setTitle(article.getTitle());
                        broadcast.setContent(article.getSummary());
                        broadcast.setType(Message.MessageType.ART.name());
                        if(StringUtil.isNotBlank(article.getPics()) && !article.getPics().isEmpty()){
                            broadcast.setPicUrl(article.getPics().get(0));
                        }
                        broadcast.setIsDraft(false);
                        broadcast.setArticleUrl(article.getArticleUrl());
                        broadcast.setSourceUrl(article.getSourceUrl());
                        intent.putExtra("PARAMS_BROADCAST", broadcast);
                        startActivity(intent);
                    }
                    // After 500 ms the local Article's count goes up by one and its label is
                    // redrawn, whether or not the detail screen was opened; nothing here sends the
                    // count to the server.
                    myHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            article.setBrowseCount(article.getBrowseCount() + 1);
                            extraTextShow.setText(String.format(ResUtil.getStringRes(R.string.browse_count), article.getBrowseCount()));
                        }
                    }, 500);

                }
            });
            mArticleLayout.addView(view);
        }
    }

    /**
     * 点赞
     */
    private void postDoctorEndorseAdd() {
        // Posts to the signed-in doctor's friendship path with the viewed doctor as doctor_id; the
        // reply carries the new endorse status and whether the target is registered.
        KKHVolleyClient.newConnection(String.format("doctors/%d/doctor_friendship/add/", DoctorProfile.getPK()))
                .addParameter("doctor_id", mDoctorId)
                .doPost(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        // optInt gives 0 when the field is missing, and setLikeShow then only
                        // re-enables the button without changing its look.
                        int status = json.optInt("endorse_status");
                        setLikeShow(status);
                        boolean is_registered = json.optBoolean("is_registered");
                        // A missing is_registered reads as false through optBoolean, so the invite
                        // dialog is also shown in that case.
                        if(!is_registered){
                            showDialog();
                        }
                        // Posts the new status with this doctor's id so listeners elsewhere can
                        // update their rows.
                        eventBus.post(new UpdateDoctorListEndorserStatusEvent(status, mDoctorId));
                    }
                });
    }

    /**
     * Asks the user to invite the endorsed doctor; only the positive button has a listener, which
     * opens the invite screen, and the negative button gets text only.
     */
    private void showDialog(){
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
        // Shown through MyHandlerManager with myHandler rather than directly on the fragment.
        MyHandlerManager.showDialog(myHandler, alert);
    }

    private void goToInviteDoctor() {
        Intent intent = new Intent(this, EndorsementInviteActivity.class);
        startActivity(intent);
    }

    /**
     * 编辑点赞图标和点赞关系文字
     */
    private void setLikeShow(int status) {
        // Enabled first, so any status other than 1 or 2 leaves the button tappable with its
        // current look; 1 (endorsed) and 2 (mutual) both grey the text, show the liked icon, drop
        // the background and disable it, differing only in the label.
        mLikeLayout.setEnabled(true);
        if (status == 1) {//已赞
            mLikeShow.setText(R.string.have_endorsed);
            mLikeShow.setTextColor(ResUtil.getResources().getColor(R.color.text_gray));
            mLikeImage.setImageResource(R.drawable.liked);
            mLikeLayout.setBackgroundDrawable(null);
            mLikeLayout.setEnabled(false);
        } else if (status == 2) {//互赞
            mLikeShow.setText(R.string.like_each_other);
            mLikeShow.setTextColor(ResUtil.getResources().getColor(R.color.text_gray));
            mLikeImage.setImageResource(R.drawable.liked);
            mLikeLayout.setBackgroundDrawable(null);
            mLikeLayout.setEnabled(false);
        }
    }

    /**
     * Sets up the back bar; the title stays empty until bindData fills it with the doctor's name,
     * and the left icon simply finishes this activity.
     */
    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        mTitleTextView = (TextView) findViewById(R.id.title);
        ImageView mLeftView = (ImageView) findViewById(R.id.left);
        mLeftView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DoctorForDoctorDetailActivity.this.finish();
            }
        });
        mRightTextView = (TextView) findViewById(R.id.right);
        mRightTextView.setText(R.string.send_private_msg);
        // Hidden on the signed-in doctor's own profile, since messaging oneself is not offered.
        if (mIsMine) {
            mRightTextView.setVisibility(View.GONE);
        } else {
            mRightTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * One grid cell for an endorser, showing the name and an avatar loaded from its URL with a
     * name-based fallback image.
     */
    static class EndorsesItem extends GenericListItem<DoctorForDoctor.Endorser> {

        static final int LAYOUT = R.layout.doctor_for_doctor_endorser_item;

        public EndorsesItem(DoctorForDoctor.Endorser endorser) {
            super(endorser, LAYOUT, true);
        }

        @Override
        public void prepareView(View view) {
            // The base class prepares the view first; the avatar and name are then filled from the
            // wrapped endorser.
            super.prepareView(view);
            DoctorForDoctor.Endorser endorser = getData();
            ImageView headerPicView = (ImageView) view.findViewById(R.id.avatar);
            TextView doctorNameSHow = (TextView) view.findViewById(R.id.name);
            doctorNameSHow.setText(endorser.getDoctorName());
            ImageManager.imageLoader(endorser.getDoctorAvatar(), headerPicView,
                    BitmapUtil.createCircularImageByName(endorser.getDoctorName(), headerPicView));
        }

        @Override
        public boolean isInteractive() {
            return true;
        }
    }

    /**
     * Records an analytics event, then branches on account status: VRF or LNK with a registered
     * target opens the chat, an unregistered target gets an invite dialog, and any other status
     * gets a notice to wait for approval.
     */
    private void gotoConversationDetailActivity() {
        MobclickAgent.onEvent(myHandler.activity, "Doctor_Detail_Send_Message");
        if (DoctorProfile.AccountStatus.VRF.name().equals(DoctorProfile.getStatus())
                || DoctorProfile.AccountStatus.LNK.name().equals(DoctorProfile.getStatus())) {
            if (doctorForDoctor.isRegistered()) {
                Intent intent = new Intent(this, ConversationDetailActivity.class);
                // The chat id is combined from the user type "doc" and the viewed doctor's id.
                intent.putExtra("CHAT_ID", Message.combinationChatId(Message.UserType.doc.name(), mDoctorId));
                startActivity(intent);
            } else {
                KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
                alert.setMessage(ResUtil.getStringRes(R.string.send_private_msg_to_unregistered_doctors_tip));
                alert.setPositiveButtonText(ResUtil.getStringRes(R.string.invite_TA));
                alert.setPositiveButton(new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        MobclickAgent.onEvent(myHandler.activity, "Doctor_Detail_Send_Message_Dialog_PhoneNum_0_Invite");
                        Intent intent = new Intent(DoctorForDoctorDetailActivity.this, InvitationActivity.class);
                        startActivity(intent);
                    }
                });
                alert.setNegativeButtonText(ResUtil.getStringRes(R.string.no_i_do_not));
                alert.setNegativeButton(new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MobclickAgent.onEvent(myHandler.activity, "Doctor_Detail_Send_Message_Dialog_PhoneNum_0_Cancel");
                    }
                });
                alert.setSupportCancel(true);
                MyHandlerManager.showDialog(myHandler, alert);
            }
        } else {
            KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
            alert.setMessage(ResUtil.getStringRes(R.string.please_send_private_msg_after_approved));
            alert.setPositiveButtonText(ResUtil.getStringRes(R.string.i_know));
            alert.setPositiveButton(new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MobclickAgent.onEvent(myHandler.activity, "Doctor_Detail_Send_Message_Dialog_Not_Verified_I_Know");
                }
            });
            // Not cancelable, so the dialog closes only through its button, whose tap records the
            // analytics event.
            alert.setSupportCancel(false);
            MyHandlerManager.showDialog(myHandler, alert);
        }
    }
}
