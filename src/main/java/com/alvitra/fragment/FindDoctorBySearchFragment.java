/*
 * Searches doctors by name and lists them so the current doctor can open a profile or endorse one.
 * Pressing Enter in the activity's search box sends the query to the matchdoctor endpoint, and
 * bindData fills mItems, which backs mAdapter, showing the empty tip instead of the list when
 * nothing matched. Each row's endorse button posts a friendship request and rewrites that row's
 * status from the reply, offering an invite dialog when the other doctor is not registered.
 * currentPosition remembers the opened row so onEvent can update its status when a matching status
 * event arrives.
 */
package com.alvitra.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.activity.DoctorForDoctorDetailActivity;
import com.alvitra.activity.EndorsementInviteActivity;
import com.alvitra.dialog.KKHAlertDialogFragment;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.event.UpdateDoctorListEndorserStatusEvent;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.KeyboardHideManager;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.Endorser;
import com.alvitra.utility.BitmapUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.utility.ToastUtil;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;
import com.alvitra.widget.SimpleListItemCollection;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FindDoctorBySearchFragment extends BaseListFragment {

    /**
     * Shown in place of the list when a search returns no doctors.
     */
    RelativeLayout mNullTipView;
    
    ImageView searchClear;
    EditText searchEdit;

    /**
     * Backing store for mAdapter; clearing it and then calling notifyDataSetChanged empties the
     * visible list.
     */
    SimpleListItemCollection<EndorserItem> mItems = new SimpleListItemCollection<EndorserItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);

    /**
     * Set on every row click and read by onEvent, so an incoming status event can only touch the
     * row last opened.
     */
    int currentPosition;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_praise_me, null);
        mNullTipView = (RelativeLayout) view.findViewById(R.id.null_tips_rl);

        ThemeUtil.applyTheme(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The search box, clear button and back button are looked up in the host activity's
        // layout, so they are wired once the activity is created; onResume and onDestroy rely on
        // searchEdit and searchClear having been assigned here.
        initActionBar();
    }

    @Override
    public void onListItemClick(final ListView l, final View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        currentPosition = position;
        MobclickAgent.onEvent(myHandler.activity, "FindDoctor_By_Name_Doctor_Select");
        Endorser endorser = mItems.getItem(position).getData();

        Intent intent = new Intent(getActivity(), DoctorForDoctorDetailActivity.class);
        // Only the endorser's primary key is passed, under the extra key DOCTOR_ID_TA.
        intent.putExtra("DOCTOR_ID_TA", endorser.getPk());
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onActivityCreated in the fragment lifecycle, so searchClear is already set
        // when it is registered as a clickable view with the keyboard-hide manager.
        KeyboardHideManager.registerKeyboardHideEvent(getActivity(), 12);
        KeyboardHideManager.addClickableView(searchClear, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Uses searchEdit's window token, so it depends on initActionBar having assigned
        // searchEdit.
        SystemServiceUtil.hideKeyBoard(searchEdit.getWindowToken());
    }

    private void initActionBar() {
        ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
        mLeftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        searchEdit = (EditText) getActivity().findViewById(R.id.search_edit);
        searchClear = (ImageView) getActivity().findViewById(R.id.search_clear);
        searchClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(myHandler.activity, "Chat_Search_Btn_Clear");
                // setText also fires the TextWatcher below, which hides the button and empties the
                // list for blank text as well.
                searchEdit.setText("");
                searchClear.setVisibility(View.INVISIBLE);
                mItems.clear();
                mAdapter.notifyDataSetChanged();
            }
        });
        
        searchEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Key events arrive for both press and release; acting only on ACTION_UP runs one
                // search per Enter press. A query failing isNotBlank falls through to return
                // false, so the key is not consumed.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    String query = searchEdit.getText().toString();
                    if (StringUtil.isNotBlank(query)) {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("search_name", query);
                        MobclickAgent.onEvent(myHandler.activity, "FindDoctor_By_Name", params);
                        // Results load only on Enter; typing alone never sends a request.
                        getMatchDoctorByName(query);
                        return true;
                    }
                }
                return false;
            }
        });

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String query = s.toString();
                // Typing only toggles the clear button; once the box becomes blank the previous
                // results are dropped at once.
                if (StringUtil.isNotBlank(query)) {
                    searchClear.setVisibility(View.VISIBLE);
                } else {
                    searchClear.setVisibility(View.INVISIBLE);
                    mItems.clear();
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
        // Opens the keyboard on the search box as soon as the screen is set up.
        SystemServiceUtil.showKeyBoard(searchEdit);
    }

    private void getMatchDoctorByName(String query) {
        // The path embeds DoctorProfile.getPK() through %d, so a key of 42 gives
        // doctors/42/matchdoctor/, and the typed name is sent as doctor_name.
        KKHVolleyClient
                .newConnection(String.format("doctors/%d/matchdoctor/", DoctorProfile.getPK()))
                .addParameter("doctor_name", query)
                .doGet(new KKHIOAgent(getFragmentManager(), LoadingDialog.class) {
                    @Override
                    public void success(JSONObject json) {
                        // The reply's objects array is wrapped in one Endorser whose getList
                        // yields the individual doctors; optJSONArray returns null when the key is
                        // missing.
                        Endorser endorsers = new Endorser(json.optJSONArray("objects"));
                        bindData(endorsers);
                    }
                });
    }

    private void bindData(Endorser endorsers) {
        // Each new result set replaces the old one rather than being appended to it.
        mItems.clear();
        for (Endorser endorser : endorsers.getList()) {
            mItems.addItem(new EndorserItem(endorser));
        }
        // Zero matches hide the list and show mNullTipView; any match reverses both, so a later
        // successful search brings the list back.
        if (mItems.count() == 0) {
            getListView().setVisibility(View.GONE);
            mNullTipView.setVisibility(View.VISIBLE);
        } else {
            getListView().setVisibility(View.VISIBLE);
            mNullTipView.setVisibility(View.GONE);
        }
        // The adapter is attached after every search, so the first set of results is also what
        // connects the list to mAdapter.
        setListAdapter(mAdapter);
    }

    /**
     * One search result row bound to an Endorser and drawn from the endorser_item layout.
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

            doctorNameSHow.setText(endorser.getName());
            doctorTitleShow.setText(endorser.getTitle());
            hospitalShow.setText(endorser.getHospital());

            // The button's text, look and enabled state come from the endorser's status through
            // setLikeShow.
            setLikeShow(endorser.getStatus(), likeShow);

            // A circular image generated from the doctor's name is passed along with the picture
            // URL.
            ImageManager.imageLoader(endorser.getPicUrl(), headerPicView, BitmapUtil.createCircularImageByName(
                    endorser.getName(), headerPicView));

            likeShow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only accounts whose status string equals the VRF or LNK enum name may
                    // endorse; any other status, including null, shows a toast instead.
                    if (DoctorProfile.AccountStatus.VRF.name().equals(DoctorProfile.getStatus())
                            || DoctorProfile.AccountStatus.LNK.name().equals(DoctorProfile.getStatus())) {
                        postDoctorEndorseAdd(endorser);
                    } else {
                        ToastUtil.showMidShort(getActivity(), R.string.can_not_endorse_add);
                    }
                }
            });
        }
    }

    /**
     * Maps the endorsement status to the button: 0 shows the enabled like button, 1 shows
     * have_endorsed and 2 shows like_each_other, both gray and disabled. Any other value only
     * re-enables the view and keeps whatever text and style it had before.
     */
    private void setLikeShow(int status, TextView likeShow) {
        // Re-enabled first because the same view may have been disabled by status 1 or 2 on an
        // earlier call.
        likeShow.setEnabled(true);
        if (status == 0) {
            likeShow.setText(R.string.like);
            likeShow.setTextColor(ResUtil.getResources().getColor(R.color.text_white));
            likeShow.setCompoundDrawablesWithIntrinsicBounds(ResUtil.getResources().getDrawable(R.drawable.like), null,
                    null, null);
            likeShow.setBackgroundResource(R.drawable.background_button_corners);
        } else if (status == 1) {
            likeShow.setText(R.string.have_endorsed);
            likeShow.setTextColor(ResUtil.getResources().getColor(R.color.text_gray));
            likeShow.setCompoundDrawablesWithIntrinsicBounds(ResUtil.getResources().getDrawable(R.drawable.liked), null,
                    null, null);
            likeShow.setBackgroundResource(R.drawable.background_button_corners_white_no_stroke);
            likeShow.setEnabled(false);
        } else if (status == 2) {
            likeShow.setText(R.string.like_each_other);
            likeShow.setTextColor(ResUtil.getResources().getColor(R.color.text_gray));
            likeShow.setCompoundDrawablesWithIntrinsicBounds(ResUtil.getResources().getDrawable(R.drawable.liked), null,
                    null, null);
            likeShow.setBackgroundResource(R.drawable.background_button_corners_white_no_stroke);
            likeShow.setEnabled(false);
        }
    }
    
    private void postDoctorEndorseAdd(final Endorser endorser) {
        KKHVolleyClient
                .newConnection(String.format("doctors/%d/doctor_friendship/add/", DoctorProfile.getPK()))
                .addParameter("doctor_id", endorser.getPk())
                .doPost(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        // The reply's endorse_status replaces the row's status, so tapping a
                        // status 0 button can turn it into the disabled 1 or 2 look; optInt gives
                        // 0 when the key is missing, which leaves the button enabled.
                        int status = json.optInt("endorse_status");                        
                        // The row is found again from the endorser captured when it was bound,
                        // because the request is asynchronous and a new search may have replaced
                        // the items; a negative index skips the row update while the adapter still
                        // refreshes.
                        int position = mItems.indexOf(endorser);                        
                        endorser.setStatus(status);
                        if (position >= 0) {
                            mItems.getItem(position).setData(endorser);
                        }
                        mAdapter.notifyDataSetChanged();
                        
                        // optBoolean returns false when is_registered is missing, which also shows
                        // the invite dialog.
                        boolean isRegistered = json.optBoolean("is_registered");
                        if (!isRegistered) {
                            showDialog();
                        }
                    }
                });
    }
    
    /**
     * Offers to tell the endorsed doctor: the positive button opens the invite screen, the
     * negative button carries only a label, and the dialog can be cancelled.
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
        Intent intent = new Intent(getActivity(), EndorsementInviteActivity.class);
        startActivity(intent);
    }

    /**
     * Applies a status change only when the row at currentPosition has the event's doctor key;
     * otherwise the event is ignored. For example, opening row 3, endorsing on the detail screen
     * and getting an event for that doctor updates row 3's button.
     */
    public void onEvent(UpdateDoctorListEndorserStatusEvent event) {
        Endorser endorser = mItems.getItem(currentPosition).getData();
        if (endorser.getPk() == event.getDoctorId()) {
            endorser.setStatus(event.getStatus());
            mItems.getItem(currentPosition).setData(endorser);
            mAdapter.notifyDataSetChanged();
        }
    }
}
