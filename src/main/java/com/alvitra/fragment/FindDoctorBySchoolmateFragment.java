/*
 * Shows the signed-in doctor's schoolmates as a paged list loaded from the server endpoint
 * "doctors/<pk>/schoolmate/", and lets the user endorse them. getSchoolmates fetches one page,
 * stores it in the fragment's fields and calls bindData, which appends rows to mItems and advances
 * currentPage, so load-more requests walk forward page by page. The list is a school header row,
 * then a title row, then one row per schoolmate. A header tap opens the education editor, and a
 * successful return reloads from page 1. A schoolmate tap opens that doctor's detail, and the
 * remembered row is updated later through onEvent.
 */
package com.alvitra.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.activity.DoctorForDoctorDetailActivity;
import com.alvitra.activity.EducationExperienceActivity;
import com.alvitra.activity.EndorsementInviteActivity;
import com.alvitra.dialog.KKHAlertDialogFragment;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.event.UpdateDoctorListEndorserStatusEvent;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.Endorser;
import com.alvitra.utility.BitmapUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.utility.ToastUtil;
import com.alvitra.view.PullToRefreshListView;
import com.alvitra.view.XListViewFooter;
import com.alvitra.view.XListViewHeader;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;

import org.apmem.tools.layouts.FlowLayout;
import org.json.JSONObject;

public class FindDoctorBySchoolmateFragment extends BaseFragment {

    PullToRefreshListView mSchoolmateListView;
    /**
     * Backs mAdapter. Index 0 is the HeaderItem, index 1 the TitleItem when the first page had
     * schoolmates, and EndorserItems follow in server order across pages.
     */
    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);
    TextView mEmptyView;
    /**
     * Holds only the most recently fetched page; each success replaces it before bindData reads
     * it.
     */
    Endorser endorsers;
    /**
     * One-based number of the next page to request; bindData increments it after every bind, and
     * onActivityResult resets it to 1.
     */
    int currentPage = 1;
    XListViewFooter mFooterView;
    XListViewHeader mHeaderView;
    /**
     * These school fields are filled only from a page-1 response and are read by HeaderItem when
     * it draws.
     */
    String headPicUrl;
    long schoolPk;
    String schoolName;
    int enrollmentYear;
    /**
     * Index into mItems (list position minus 1) of the last schoolmate row tapped; onEvent uses it
     * to find the row to update.
     */
    int  currentPosition;
    /**
     * Same value as the literal request code passed to startActivityForResult below.
     */
    static final int MODIFY_EDUCATION_EXPERIENCE = 101;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_find_doctor_by_schoolmate, null);
        mSchoolmateListView = (PullToRefreshListView) view.findViewById(R.id.schoolmate_list_view);
        // The list's own header view takes position 0, so adapter index = click position - 1.
        mHeaderView = new XListViewHeader(getActivity());
        mFooterView = new XListViewFooter(getActivity());
        mSchoolmateListView.setHeaderView(mHeaderView);
        mSchoolmateListView.setFooterView(mFooterView);
        mEmptyView = (TextView) view.findViewById(R.id.empty_show);
        mSchoolmateListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 1 is the school header row, 2 the title row; endorsers follow, offset by the list header
                if(position == 1) {
                    Intent intent = new Intent(getActivity(), EducationExperienceActivity.class);
                    intent.putExtra("SCHOOL_PK", schoolPk);
                    intent.putExtra("SCHOOL_NAME", schoolName);
                    intent.putExtra("ENROLLMENT_YEAR", enrollmentYear);
                    // onActivityResult does not check this code, so any RESULT_OK result triggers
                    // a reload.
                    startActivityForResult(intent, 101);
                }
                else if(position > 2) {
                    // Saved before leaving so a status change made on the detail screen can be
                    // applied to this same row.
                    currentPosition = position - 1;
                    Endorser endorser = (Endorser) mItems.getItem(position - 1).getData();
                    Intent intent = new Intent(getActivity(), DoctorForDoctorDetailActivity.class);
                    intent.putExtra("DOCTOR_ID_TA", endorser.getPk());
                    startActivity(intent);
                }
            }
        });


        ThemeUtil.applyTheme(view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initActionBar();
        // Only load-more paging is used; onRefresh is left empty.
        mSchoolmateListView.setPullRefreshEnable(false);
        mSchoolmateListView.setPullLoadEnable(true);
        mSchoolmateListView.setXListViewListener(new PullToRefreshListView.IXListViewListener() {

            @Override
            public void onRefresh() {

            }

            @Override
            public void onLoadMore() {
                // Later pages pass no dialog class, unlike the first load, which passes
                // LoadingDialog.
                getSchoolmates(null);
            }

        });


        getSchoolmates(LoadingDialog.class);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The education info may have changed, so the school header and schoolmates are fetched
        // again starting from page 1.
        if (resultCode == Activity.RESULT_OK) {
            currentPage = 1;
            getSchoolmates(LoadingDialog.class);
        }
    }

    private void initActionBar() {
        // Expects the host activity's layout to contain a view with id left, used as the back
        // control.
        getActivity().setTitle(R.string.find_schoolmates);
        ImageView leftView = (ImageView) getActivity().findViewById(R.id.left);
        leftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
    }

    private void getSchoolmates(Class<? extends DialogFragment> dialogFragment) {
        // The current value of currentPage is sent as the page parameter.
        KKHVolleyClient.newConnection(String.format("doctors/%d/schoolmate/", DoctorProfile.getPK())).
                addParameter("page",currentPage).
                doGet(new KKHIOAgent(getFragmentManager(), dialogFragment) {
                    @Override
                    public void success(JSONObject json) {
                        // The load-more footer is stopped on both success and failure so it does
                        // not stay in its loading state.
                        mSchoolmateListView.stopLoadMore();
                        // The server's has_next_page flag decides whether the footer keeps
                        // offering another page.
                        boolean hasNextPage = json.optJSONObject("meta").optBoolean("has_next_page");
                        if(hasNextPage == false) {
                            mSchoolmateListView.setPullLoadEnable(false);
                        }
                        else {
                            mSchoolmateListView.setPullLoadEnable(true);
                        }
                        endorsers = new Endorser(json.optJSONArray("schoolmates"));
                        // School details come only with page 1, so later pages leave the header
                        // fields unchanged.
                        if(currentPage == 1) {
                            headPicUrl = json.optString("school_badge");
                            schoolPk = json.optLong("university_pk");
                            schoolName = json.optString("university_name");
                            enrollmentYear = json.optInt("enrollment_year");
                        }
                        bindData();
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        mSchoolmateListView.stopLoadMore();
                    }
                });
    }


    /**
     * Must run after endorsers and currentPage are set by a response; it both fills the rows and
     * moves the page forward.
     */
    private void bindData() {
        if(currentPage == 1) {
            mItems.clear();
            // The school header is added even when there are no schoolmates, so the education
            // editor stays reachable.
            mItems.addItem(new HeaderItem(new Object()));
        }
        if(!endorsers.getList().isEmpty()) {
            mEmptyView.setVisibility(View.GONE);
            if(currentPage == 1) {
                // The title row is added only when page 1 has schoolmates, which keeps schoolmates
                // starting at index 2 for the click handler.
                mItems.addItem(new TitleItem(new Object()));
            }
            for (Endorser endorser: endorsers.getList()) {
                mItems.addItem(new EndorserItem(endorser));
            }
        }
        else if(currentPage == 1){
            mEmptyView.setVisibility(View.VISIBLE);
        }
        // Page 1 rebuilds mItems and reattaches the adapter; later pages only append, so a change
        // notification is enough.
        if(currentPage == 1) {
            mSchoolmateListView.setAdapter(mAdapter);
        }
        else {
            mAdapter.notifyDataSetChanged();
        }
        // Example: the first load binds page 1 and leaves currentPage at 2, so the next load-more
        // requests page 2.
        currentPage ++;
    }

    /**
     * One schoolmate row, showing name, title, hospital, avatar, endorse button and relationship
     * tags.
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

        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            final Endorser endorser = (Endorser) getData();

            ImageView headerPicView = (ImageView) view.findViewById(R.id.avatar);
            TextView doctorNameSHow = (TextView) view.findViewById(R.id.doctor_name_show);
            TextView doctorTitleShow = (TextView) view.findViewById(R.id.doctor_title_show);
            TextView hospitalShow = (TextView) view.findViewById(R.id.hospital_show);
            TextView likeShow = (TextView) view.findViewById(R.id.like_show);
            FlowLayout relationshipLayout = (FlowLayout) view.findViewById(R.id.relationship_layout);

            doctorNameSHow.setText(endorser.getName());
            doctorTitleShow.setText(endorser.getTitle());
            hospitalShow.setText(endorser.getHospital());

            // The endorse button's look and enabled state come from the endorser's status code.
            setLikeStatus(endorser.getStatus(), likeShow);

            ImageManager.imageLoader(endorser.getPicUrl(),
                    headerPicView, BitmapUtil.createCircularImageByName(endorser.getName(), headerPicView));

            likeShow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The analytics event is recorded before the account check, so refused taps
                    // are counted as well.
                    MobclickAgent.onEvent(myHandler.activity, "Circle_Endorse_Add");
                    // Only accounts whose status is VRF or LNK may endorse; any other status shows
                    // a toast and sends nothing.
                    if (!(DoctorProfile.AccountStatus.VRF.name().equals(DoctorProfile.getStatus()) || DoctorProfile.AccountStatus.LNK.name().equals(DoctorProfile.getStatus()))) {
                        ToastUtil.showMidShort(getActivity(), R.string.can_not_endorse_add);
                        return;
                    }
                    postDoctorEndorseAdd(endorser);
                }
            });

            // Tags are cleared before adding so that binding the same view again does not stack
            // old tags.
            relationshipLayout.removeAllViews();
            if(((Endorser) getData()).getRelationShipList() != null && !((Endorser) getData()).getRelationShipList().isEmpty()) {
                for(String relationship :((Endorser) getData()).getRelationShipList()) {
                    relationshipLayout.addView(SystemServiceUtil.addTextView(R.layout.tag_name_conversation_item,
                            relationship, 7));
                }
            }
        }
    }

    /**
     * Maps status to button style: 0 gives an enabled like button, 1 a gray disabled "endorsed"
     * button, and 2 a gray disabled "mutual" button.
     */
    private void setLikeStatus(int status, TextView likeShow) {
        // Enabled is reset first because statuses 1 and 2 disable the button. Any other status
        // keeps the previous text and style but stays enabled.
        likeShow.setEnabled(true);
        if(status == 0) {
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
     * Sends the endorsement, then redraws the row with the status returned by the server. No
     * failure handler is overridden, so errors use KKHIOAgent's default behavior.
     */
    private void postDoctorEndorseAdd(final Endorser endorser) {
        KKHVolleyClient.newConnection(String.format("doctors/%d/doctor_friendship/add/", DoctorProfile.getPK())).
                addParameter("doctor_id", endorser.getPk()).
                doPost(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        int status = json.optInt("endorse_status");
                        // A negative index skips the setData call, but the endorser object is
                        // still updated in place and the list is refreshed.
                        int position = mItems.indexOf(endorser);
                        endorser.setStatus(status);
                        if (position >= 0) {
                            mItems.getItem(position).setData(endorser);
                        }
                        mAdapter.notifyDataSetChanged();
                        boolean isRegistered = json.optBoolean("is_registered");
                        // If the endorsed doctor is not registered, a dialog offers to invite
                        // them.
                        if(!isRegistered) {
                            showDialog();
                        }
                    }
                });
    }

    /**
     * The positive button opens the invite screen. The negative button has only text, and the
     * dialog can be cancelled.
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
        MyHandlerManager.gotoActivity(myHandler, EndorsementInviteActivity.class);
    }

    /**
     * Static, so it draws only its layout and reads no fragment state.
     */
    private static class TitleItem extends GenericListItem {
        static final int LAYOUT = R.layout.schoolmate_title;

        public TitleItem(Object o) {
            super(o, LAYOUT, true);
        }

        @Override
        public boolean isInteractive() {
            return true;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);
        }
    }

    /**
     * Inner, not static, because it reads the fragment's school fields each time it draws.
     */
    private class HeaderItem extends GenericListItem {

        static final int LAYOUT = R.layout.schoolmate_header;

        public HeaderItem(Object o) {
            super(o, LAYOUT, true);
        }

        @Override
        public boolean isInteractive() {
            return true;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);

            ImageView mSchoolBadgeImageView = (ImageView) view.findViewById(R.id.school_badge_img);
            TextView mSchoolNameTextView = (TextView) view.findViewById(R.id.school_name_show);
            TextView mGradeTextView = (TextView) view.findViewById(R.id.grade_show);

            ImageManager.imageLoader(headPicUrl, mSchoolBadgeImageView);
            mSchoolNameTextView.setText(schoolName);
            // Grade text is the enrollment year number followed directly by the grade string
            // resource.
            mGradeTextView.setText(enrollmentYear + ResUtil.getStringRes(R.string.grade));
        }
    }

    /**
     * Applies a status change for the doctor last opened from this list, using currentPosition
     * saved at click time.
     */
    public void onEvent(UpdateDoctorListEndorserStatusEvent e) {
        // The type check guards against currentPosition now pointing at the header or title row,
        // for example after a reload.
        if(mItems.getItem(currentPosition).getData() instanceof  Endorser) {
            Endorser endorser = (Endorser) mItems.getItem(currentPosition).getData();
            // The status is applied only when the event is for the same doctor; otherwise the
            // event is ignored.
            if(endorser.getPk() == e.getDoctorId()) {
                endorser.setStatus(e.getStatus());
                mItems.getItem(currentPosition).setData(endorser);
                mAdapter.notifyDataSetChanged();
            }
        }
    }
}
