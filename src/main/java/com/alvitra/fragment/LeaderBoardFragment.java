/*
 * Shows one leaderboard of doctors, taken from the list of boards by the "position" argument, and
 * lets the user page through it, jump to their own rank, and open a doctor's page or a share
 * screen for their own rank. The first page of 20 rows comes from the app session cache under
 * "LEADER_BOARD_LIST", or from the server if the cache is empty. bindData then turns the chosen
 * board into list items: the top three go into one HeaderItem and each other doctor becomes a
 * LeaderBoardItem. Each later page is appended to both mItems and the board's doctor list, and the
 * grown list is written back into the cached session object so other screens see the longer list.
 * Two floating "my position" bars (bottom and up) are shown or hidden on scroll depending on
 * whether the user's own row is on screen.
 */
package com.alvitra.fragment;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.activity.DoctorForDoctorDetailActivity;
import com.alvitra.activity.RankShareActivity;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.LeaderBoard;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.MathUtil;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.view.PullToRefreshListView;
import com.alvitra.view.XListViewFooter;
import com.alvitra.view.XListViewHeader;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds mLeaderBoard, the one board shown, and mItems/mAdapter, which mirror its doctor list;
 * every loader must change both together or row positions drift from the data.
 */
public class LeaderBoardFragment extends BaseFragmentV4 {

    /**
     * Board chosen from the fetched list by mPosition; stays null until bindData runs, so the
     * scroll listener checks it before use.
     */
    LeaderBoard mLeaderBoard;
    /**
     * Index into LeaderBoard.getLeaderBoardList(); also used to write appended rows back into the
     * same board in the session copy.
     */
    int mPosition;
    ImageView mAvatar;
    ImageView mAvatarUp;
    TextView mPosText;
    TextView mPosUpText;
    /**
     * Bottom bar for the user's own rank, shown while their row is below the visible range;
     * mMyPosUpLayout is the matching bar for when the row is above it.
     */
    View mMyPosLayout;
    View mMyPosUpLayout;
    PullToRefreshListView mListView;
    /**
     * Items are added in rank order: at most one HeaderItem first, then one LeaderBoardItem per
     * doctor, so item index and rank differ by a fixed offset once the header exists.
     */
    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);
    /**
     * Server-provided time of the last fetch, sent back as "last_fetch_time" on refresh; empty
     * until a fetch or the cache supplies one.
     */
    String mLastFetchTime = "";
    private XListViewFooter footView;
    private XListViewHeader headerView;
    /**
     * Extra rows fetched beyond the user's own rank when jumping to it, so rows after theirs are
     * also on screen.
     */
    static final int LOAD_MORE_COUNT = 4;
    /**
     * Holds the fade_in resource despite its name; slide_out_right holds fade_out, and both are
     * loaded in onActivityCreated.
     */
    Animation slide_in_right;
    Animation slide_out_right;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Throws if the fragment was created without arguments; the caller must supply "position".
        mPosition = getArguments().getInt("position");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so layout params from the root of frag_leader_board are not
        // applied against a container.
        View view = inflater.inflate(R.layout.frag_leader_board,null);
        mAvatar = (ImageView)view.findViewById(R.id.avatar);
        mAvatarUp = (ImageView)view.findViewById(R.id.avatar_up);
        mPosText = (TextView)view.findViewById(R.id.pos);
        mPosUpText = (TextView)view.findViewById(R.id.pos_up);
        mMyPosLayout = view.findViewById(R.id.my_pos_layout);
        mMyPosUpLayout = view.findViewById(R.id.my_pos_layout_up);
        mListView = (PullToRefreshListView)view.findViewById(R.id.list);
        // Header and footer are created here but attached in onActivityCreated, after the list
        // view exists.
        headerView = new XListViewHeader(getActivity());
        footView = new XListViewFooter(getActivity());
        ThemeUtil.applyTheme(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mListView.setHeaderView(headerView);
        mListView.setFooterView(footView);
        // 禁止下来刷新,可按需开启
        mListView.setPullRefreshEnable(false);

        // Animations need the activity context, so they are loaded here rather than in field
        // initialisers.
        slide_out_right = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
        slide_in_right = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);


        // The cached object covers all boards; each fragment reuses it and picks its own board, so
        // only the first fragment to find the cache empty triggers a network fetch.
        LeaderBoard leaderBoard = (LeaderBoard)MyApplication.getInstance().session.get("LEADER_BOARD_LIST");
        if (leaderBoard != null) {
            // Restores the fetch time from the cache so a later refresh sends the same value as
            // the original fetch.
            mLastFetchTime = leaderBoard.getLastFetchTime();
            bindData(leaderBoard);
        }else {
            getLeaderBoardList();
        }

        // Refresh reloads the first page from scratch; load more appends the next 20 rows of this
        // board.
        mListView.setXListViewListener(new PullToRefreshListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                refreshLeaderBoardList();
            }

            @Override
            public void onLoadMore() {
                getLeaderBoardListById();
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Adapter positions run one ahead of mItems indices, hence the position - 1 below;
                // positions 0 and 1 are skipped, and taps on the top three are handled by
                // HeaderItem's own click listeners.
                if (position == 0 || 1 == position) {
                    return;
                }
                final LeaderBoard.Doctor doctor = (LeaderBoard.Doctor) mItems.getItem(position - 1).getData();
                Map<String, String> params = new HashMap<String, String>();
                params.put("rank", "" + doctor.getPos());
                params.put("doctorPk", "" + doctor.getPk());
                // myHandler comes from the base class; its activity is used as the context for the
                // analytics event.
                MobclickAgent.onEvent(myHandler.activity, "Leaderboard_Select_Doctor", params);
                gotoNext(doctor);
            }
        });

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // parameter的判断是为了防止头部listhead的显示影响显示count的精确度
                if (mLeaderBoard != null && mLeaderBoard.getMyPos() != 0) {
                    int parameter = 0;
                    // Ranks above 3 sit below the grouped header row, so the visible range is
                    // shifted by 2 before comparing; example: rank 10, firstVisibleItem 5, 6
                    // visible gives 10 < 13 and 10 >= 7, so the row is on screen and both bars
                    // hide.
                    if (mLeaderBoard.getMyPos() > 3) {
                        parameter = 2;
                    }
                    // Case 1: own row lies inside the shifted visible window, so neither floating
                    // bar is needed.
                    if (mLeaderBoard.getMyPos() < (firstVisibleItem + parameter + visibleItemCount) && mLeaderBoard.getMyPos() >= (firstVisibleItem + parameter)) {
                        // Each bar is only animated when its visibility actually changes; without
                        // these checks the fade would restart on every scroll callback.
                        if (mMyPosLayout.getVisibility() == View.VISIBLE) {
                            mMyPosLayout.startAnimation(slide_out_right);
                            mMyPosLayout.setVisibility(View.GONE);
                        }
                        if (mMyPosUpLayout.getVisibility() == View.VISIBLE) {
                            mMyPosUpLayout.startAnimation(slide_out_right);
                            mMyPosUpLayout.setVisibility(View.GONE);
                        }
                    } else if (mLeaderBoard.getMyPos() < firstVisibleItem + parameter) {
                        if (mMyPosLayout.getVisibility() == View.VISIBLE) {
                            mMyPosLayout.startAnimation(slide_out_right);
                            mMyPosLayout.setVisibility(View.GONE);
                        }
                        if (mMyPosUpLayout.getVisibility() == View.GONE) {
                            mMyPosUpLayout.startAnimation(slide_in_right);
                            mMyPosUpLayout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (mMyPosLayout.getVisibility() == View.GONE) {
                            mMyPosLayout.startAnimation(slide_in_right);
                            mMyPosLayout.setVisibility(View.VISIBLE);
                        }
                        if (mMyPosUpLayout.getVisibility() == View.VISIBLE) {
                            mMyPosUpLayout.startAnimation(slide_out_right);
                            mMyPosUpLayout.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });
        // Both bars do the same thing: jump the list to the user's row, loading more rows first if
        // it is not yet loaded.
        mMyPosLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToPosition();
            }
        });
        mMyPosUpLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToPosition();
            }
        });
    }

    /**
     * Sends an analytics event, then branches on whether the tapped doctor is the signed-in
     * doctor: their own row opens the share screen built from the profile and this board's rank,
     * any other row opens that doctor's detail page by pk.
     */
    private void gotoNext(final LeaderBoard.Doctor doctor) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("rank", "" + doctor.getPos());
        params.put("doctorPk", "" + doctor.getPk());
        MobclickAgent.onEvent(myHandler.activity, "Leaderboard_Select_Doctor", params);
        boolean isMine;
        if (DoctorProfile.getPK() == doctor.getPk() || DoctorProfile.getPK() == doctor.getPk()) {
            isMine = true;
        } else {
            isMine = false;
        }

        if (isMine) {
            // The share screen's name, hospital, department, title and picture come from the
            // signed-in profile, not from the tapped row.
            DoctorProfile doctorProfile = DoctorProfile.getInstance();
            Intent intent = new Intent(getActivity(), RankShareActivity.class);
            intent.putExtra("LEADER_BROAD_NAME", mLeaderBoard.getTitle());
            intent.putExtra("DOCTOR_NAME", doctorProfile.getName());
            // Ranks 1 to 3 each get their own crown drawable and fixed slogan; every other rank,
            // including 0 (not ranked), uses share_4.
            if (1 == mLeaderBoard.getMyPos()) {
                intent.putExtra("CURRENT_CROWN", R.drawable.share_1);
                intent.putExtra("DOCTOR_SLOGAN", "仁心仁术，华佗再世");
            } else if (2 == mLeaderBoard.getMyPos()) {
                intent.putExtra("CURRENT_CROWN", R.drawable.share_2);
                intent.putExtra("DOCTOR_SLOGAN", "医德高尚，妙手回春");
            } else if (3 == mLeaderBoard.getMyPos()) {
                intent.putExtra("CURRENT_CROWN", R.drawable.share_3);
                intent.putExtra("DOCTOR_SLOGAN", "宅心仁厚，医术高超");
            } else {
                intent.putExtra("CURRENT_CROWN", R.drawable.share_4);
                // Rank 0 is the not-ranked case, so a fixed "not ranked" label and an
                // encouragement slogan are sent instead of a rank.
                if (mLeaderBoard.getMyPos() == 0) {
                    intent.putExtra("MY_POSITION", "未上榜");
                    intent.putExtra("DOCTOR_SLOGAN", "再接再厉，继续加油");
                } else {
                    // The percentage is 90 plus ten times the share of doctors ranked below the
                    // user; example: length 200, rank 20 gives 180/200 = 0.9, so 90 + 9 = 99.0%.
                    if (mLeaderBoard.getLength() != 0) {
                        intent.putExtra("DOCTOR_SLOGAN", String.format("已超越%.1f%%的医生",
                                (90.0 + MathUtil.dDiv((mLeaderBoard.getLength() - mLeaderBoard.getMyPos()),
                                mLeaderBoard.getLength(), 3) * 10.0)));
                    } else {
                        // A length of 0 would divide by zero, so the text falls back to a fixed
                        // 90%.
                        intent.putExtra("DOCTOR_SLOGAN", "已超越90%的医生");
                    }
                    intent.putExtra("MY_POSITION", String.format("第%d名", mLeaderBoard.getMyPos()));
                }
            }
            intent.putExtra("DOCTOR_HOSPITAL", doctorProfile.getHospital());
            intent.putExtra("DOCTOR_DEPARTMENT", doctorProfile.getDepartment());
            intent.putExtra("DOCTOR_TITLE", doctorProfile.getTitle());
            intent.putExtra("DOCTOR_PIC_URL", doctorProfile.getPicUrl());
            intent.putExtra("IS_MINE", isMine);
            startActivity(intent);
        } else {
            Intent intent = new Intent(getActivity(), DoctorForDoctorDetailActivity.class);
            intent.putExtra("DOCTOR_ID_TA", doctor.getPk());
            startActivity(intent);
        }

    }

    //绑定数据
    private void bindData(LeaderBoard leaderBoard) {
        // Chooses this fragment's board; mLeaderBoard then refers to the same object as in the
        // session cache, so appending to its doctor list also changes the cached list.
        mLeaderBoard = leaderBoard.getLeaderBoardList().get(mPosition);
        // Pages are 20 rows, so a first page shorter than that means the board is complete and
        // load more is turned off.
        if(null != mLeaderBoard.getDoctorList() && mLeaderBoard.getDoctorList().size()<20){
            mListView.setPullLoadEnable(false);
        }else{
            mListView.setPullLoadEnable(true);
        }
        DoctorProfile doctor = DoctorProfile.getInstance();
        // A null name is taken to mean the profile is not loaded yet; the avatars are then filled
        // after getDoctorProfile's request succeeds instead of now.
        if (doctor.getName() == null) {
            getDoctorProfile();
        } else {
            initView();
        }
        // Only the not-ranked case forces the bottom bar visible; for a real rank the scroll
        // listener decides which bar shows.
        if (mLeaderBoard.getMyPos() == 0) {
            mMyPosLayout.setVisibility(View.VISIBLE);
            mPosText.setText("未上榜");
            mPosUpText.setText("未上榜");
        } else {
            mPosText.setText(""+mLeaderBoard.getMyPos());
            mPosUpText.setText(""+mLeaderBoard.getMyPos());

        }

        // Items are rebuilt from scratch, so calling bindData again after a refresh replaces the
        // rows rather than adding to them.
        mItems.clear();
        int count = mLeaderBoard.getDoctorList().size();
        // With more than three doctors, ranks 1 to 3 share a single HeaderItem and the rest follow
        // as rows; example: 20 doctors give 1 header plus 17 rows, 18 items in all.
        if (count > 3) {
            List<LeaderBoard.Doctor> doctorList = new ArrayList<LeaderBoard.Doctor>();
            for (int i = 0; i < 3; i++) {
                doctorList.add(mLeaderBoard.getDoctorList().get(i));
            }
            mItems.addItem(new HeaderItem(doctorList));
            for (int i = 3; i < count; i++) {
                mItems.addItem(new LeaderBoardItem(mLeaderBoard.getDoctorList().get(i)));
            }
        } else {
            for (int i = 0; i < count; i++) {
                mItems.addItem(new LeaderBoardItem(mLeaderBoard.getDoctorList().get(i)));
            }
        }
        // The adapter is set again on every bind, which also resets the list's scroll position.
        mListView.setAdapter(mAdapter);

    }

    /**
     * Loads the signed-in doctor's profile into the shared DoctorProfile instance and fills the
     * avatars once it arrives; failures are left to KKHIOAgent's default handling.
     */
    void getDoctorProfile() {
        KKHVolleyClient.newConnection(String.format("doctors/%d/", DoctorProfile.getPK())).doGet(new KKHIOAgent() {
            @Override
            public void success(JSONObject json) {
                DoctorProfile doctor = DoctorProfile.getInstance();
                doctor.set(json);
                initView();
            }
        });
    }

    /**
     * Fills the same avatar into both floating bars, so whichever bar is visible shows it.
     */
    private void initView() {
        DoctorProfile doctor = DoctorProfile.getInstance();
        ImageManager.imageLoader(doctor.getPicUrl(),mAvatar,R.drawable.ic_headpic_dor_default);
        ImageManager.imageLoader(doctor.getPicUrl(),mAvatarUp,R.drawable.ic_headpic_dor_default);
    }

    /**
     * For a real rank the list is scrolled to rank - 3, which accounts for the top three sharing
     * one header row; example: rank 10 selects position 7.
     */
    private void scrollToPosition() {
        MobclickAgent.onEvent(myHandler.activity, "Leaderboard_Locate_My_Position");
        if (mLeaderBoard.getMyPos() == 0) {
            // An unranked user has no row, so the list is moved toward its end.
            mListView.setSelection(mListView.getBottom());
        } else {
            int parameter = 0;
            if (mLeaderBoard.getMyPos() > 3) {
                parameter = mLeaderBoard.getMyPos() - 3;
            }
            // If the user's rank is beyond the rows loaded so far, the gap is fetched first and
            // the list then scrolls to its end.
            if (mLeaderBoard.getMyPos() > mLeaderBoard.getDoctorList().size()) {
                getLeaderBoardListForScrollToMyPos();
            } else {
                mListView.setSelection(parameter);
            }
        }
    }

    /**
     * First fetch of page one (start 1, 20 rows) for all boards, shown behind a loading dialog;
     * the result is cached in the session and bound, and an empty JSON response leaves the screen
     * unchanged.
     */
    private void getLeaderBoardList() {
        KKHVolleyClient.newConnection(String.format("doctors/%d/leaderboards/", DoctorProfile.getPK()))
                .addParameter("start_pos", 1)
                .addParameter("page_size", 20)
                .doGet(new KKHIOAgent( getActivity().getFragmentManager(),LoadingDialog.class) {
            @Override
            public void success(JSONObject json) {
                if (json.length() != 0) {
                    JSONArray array = json.optJSONArray("leaderboards");
                    LeaderBoard leaderBoard = new LeaderBoard(array);
                    leaderBoard.setLastFetchTime(json.optString("last_fetch_time"));
                    mLastFetchTime = leaderBoard.getLastFetchTime();
                    MyApplication.getInstance().session.put("LEADER_BOARD_LIST", leaderBoard);
                    bindData(leaderBoard);
                }
            }
        });
    }

    /**
     * Same request as the first fetch but passes the stored fetch time and uses the pull header
     * instead of a dialog.
     */
    private void refreshLeaderBoardList() {
        KKHVolleyClient.newConnection(String.format("doctors/%d/leaderboards/", DoctorProfile.getPK()))
                .addParameter("start_pos", 1)
                .addParameter("page_size", 20)
                .addParameter("last_fetch_time", mLastFetchTime)
                .doGet(new KKHIOAgent() {
                    @Override
                    public void success(final JSONObject json) {

                        // The header shows a tick and a success text first; binding is delayed 500
                        // ms so that feedback is visible before the list is rebuilt.
                        ImageView mHeaderImageView = (ImageView)headerView.findViewById(R.id.xlistview_header_arrow);
                        mHeaderImageView.setImageResource(R.drawable.tick_options);
                        TextView mHeaderTextView = (TextView)headerView.findViewById(R.id.xlistview_header_hint_textview);
                        mHeaderTextView.setText(R.string.xlistview_header_loading_success);
                        myHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // stopRefresh runs even when the response is empty, so the header
                                // never stays in the loading state.
                                mListView.stopRefresh();
                                if (json.length() != 0) {
                                    JSONArray array = json.optJSONArray("leaderboards");
                                    LeaderBoard leaderBoard = new LeaderBoard(array);
                                    leaderBoard.setLastFetchTime(json.optString("last_fetch_time"));
                                    mLastFetchTime = leaderBoard.getLastFetchTime();
                                    MyApplication.getInstance().session.put("LEADER_BOARD_LIST", leaderBoard);
                                    bindData(leaderBoard);
                                }

                            }
                        },500);
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        // On failure the base agent handles the error and the header is reset so
                        // the user can pull again.
                        mListView.stopRefresh();
                    }
                });
    }


    /**
     * Fetches every row from the first unloaded rank through LOAD_MORE_COUNT rows past the user's
     * rank; example: 20 loaded, rank 35 gives start 21 and page size 35 - 21 + 4 = 18, that is
     * ranks 21 to 38.
     */
    private void getLeaderBoardListForScrollToMyPos() {
        final int startPos = mLeaderBoard.getDoctorList().size() + 1;
        // Captured as final because the callback compares the returned row count with it to detect
        // the end of the board.
        final int pageSize = mLeaderBoard.getMyPos() - startPos + LOAD_MORE_COUNT;
        KKHVolleyClient.newConnection(String.format("doctors/%d/leaderboards/", DoctorProfile.getPK()))
                        .addParameter("id", mLeaderBoard.getPk())
                        .addParameter("start_pos", startPos)
                        .addParameter("page_size", pageSize)
                        .doGet(new KKHIOAgent() {
                            @Override
                            public void success(JSONObject json) {
                         if (json.length() != 0) {
                            JSONArray array = json.optJSONArray("leaderboards");
                             LeaderBoard leaderBoard = new LeaderBoard(array);
                             List<LeaderBoard.Doctor> doctors = new ArrayList<LeaderBoard.Doctor>();
                             // The response is filtered by board id, so only the first board in it
                             // is read; an empty board list leaves doctors empty.
                             if (!leaderBoard.getLeaderBoardList().isEmpty()) {
                                 doctors = leaderBoard.getLeaderBoardList().get(0).getDoctorList();
                             }
                             // Fewer rows than requested means the board ended, so load more is
                             // turned off.
                             if(doctors.size()<pageSize){
                                 mListView.setPullLoadEnable(false);
                             }
                            // New rows go into mItems and the board's doctor list in the same
                            // order, keeping the next start_pos (size + 1) correct.
                            for (LeaderBoard.Doctor doctor : doctors) {
                               mItems.addItem(new LeaderBoardItem(doctor));
                            }
                            if (!doctors.isEmpty()) {
                              mLeaderBoard.getDoctorList().addAll(doctors);
                               mAdapter.notifyDataSetChanged();
                             }
                             LeaderBoard leaderBoardSession = (LeaderBoard)MyApplication.getInstance().session.get("LEADER_BOARD_LIST");
                             // Writes the grown list into the cached object so a fragment rebuilt
                             // from the cache keeps the extra rows.
                             leaderBoardSession.getLeaderBoardList().get(mPosition).setDoctorList(mLeaderBoard.getDoctorList());
                             MyApplication.getInstance().session.put("LEADER_BOARD_LIST", leaderBoardSession);
                            // Scrolls toward the end of the list, where the user's row now sits a
                            // few rows above the last one.
                            mListView.setSelection(mListView.getBottom());
                             }
                            }
                        });
                    }

    /**
     * Load-more handler: asks for the next 20 rows of this board starting just after the last
     * loaded rank, then appends them and updates the cache like
     * getLeaderBoardListForScrollToMyPos.
     */
    private void getLeaderBoardListById() {
        int startPos = mLeaderBoard.getDoctorList().size() + 1;
        KKHVolleyClient.newConnection(String.format("doctors/%d/leaderboards/", DoctorProfile.getPK()))
                .addParameter("id", mLeaderBoard.getPk())
                .addParameter("start_pos", startPos)
                .addParameter("page_size", 20)
                .doGet(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        // The footer is reset before the response is checked, so it stops loading
                        // on both empty and non-empty replies.
                        mListView.stopLoadMore();
                        if (json.length() != 0) {
                            JSONArray array = json.optJSONArray("leaderboards");
                            LeaderBoard leaderBoard = new LeaderBoard(array);
                            List<LeaderBoard.Doctor> doctors = new ArrayList<LeaderBoard.Doctor>();
                            if (!leaderBoard.getLeaderBoardList().isEmpty()) {
                                doctors = leaderBoard.getLeaderBoardList().get(0).getDoctorList();
                            }
                            //由于每次都加载20条数据，当刷新出来的数据少于20条时，时表示已经加载到底了
                            if(doctors.size()<20){
                                mListView.setPullLoadEnable(false);
                            }
                            for (LeaderBoard.Doctor doctor : doctors) {
                                mItems.addItem(new LeaderBoardItem(doctor));
                            }
                            if (!doctors.isEmpty()) {
                                mLeaderBoard.getDoctorList().addAll(doctors);
                                mAdapter.notifyDataSetChanged();
                            }
                            LeaderBoard leaderBoardSession = (LeaderBoard)MyApplication.getInstance().session.get("LEADER_BOARD_LIST");
                            leaderBoardSession.getLeaderBoardList().get(mPosition).setDoctorList(mLeaderBoard.getDoctorList());
                            MyApplication.getInstance().session.put("LEADER_BOARD_LIST", leaderBoardSession);
                        } else {
                            mListView.setPullLoadEnable(false);
                        }
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        // Failure also stops the footer so load more can be triggered again.
                        mListView.stopLoadMore();
                    }
                });

    }

    /**
     * One ranked doctor below the top three; static because it only reads its own data and
     * DoctorProfile.
     */
    static class LeaderBoardItem extends GenericListItem<LeaderBoard.Doctor> {
        static final int LAYOUT = R.layout.leader_board_item_cell;

        public LeaderBoardItem(LeaderBoard.Doctor date) {
            super(date, LAYOUT, false);
        }

        @Override
        public boolean isInteractive() {
            return false;
        }
        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            LeaderBoard.Doctor doctor = getData();
            View mOutLayout = view.findViewById(R.id.out_layout);
            TextView mPos = (TextView)view.findViewById(R.id.pos);
            ImageView mAvatar = (ImageView)view.findViewById(R.id.avatar);
            TextView mDoctorName = (TextView)view.findViewById(R.id.doctor_name);
            TextView mDepartmentAndHospital = (TextView)view.findViewById(R.id.department_and_hospital);
            TextView mScore = (TextView)view.findViewById(R.id.score);

            mPos.setText("" + doctor.getPos());
            ImageManager.imageLoader(doctor.getHeaderPic(), mAvatar, R.drawable.ic_headpic_dor_default);
            mDoctorName.setText(doctor.getName());
            // Hospital comes before department, separated by a space.
            mDepartmentAndHospital.setText(String.format("%s %s",doctor.getHospital(), doctor.getDepartment()));
            mScore.setText(""+doctor.getTotalScore());
            // The signed-in doctor's own row gets a different background colour so it stands out
            // in the list.
            if (doctor.getPk() == DoctorProfile.getPK() || doctor.getPk() == DoctorProfile.getPK()) {
                mOutLayout.setBackgroundColor(ResUtil.getResources().getColor(R.color.background_message));
            } else {
                mOutLayout.setBackgroundColor(ResUtil.getResources().getColor(R.color.white_bd));
            }

        }

    }
    /**
     * Grouped row for ranks 1 to 3; an inner (non-static) class because it needs getActivity() for
     * animations and the fragment's gotoNext for clicks.
     */
    class HeaderItem extends GenericListItem<List<LeaderBoard.Doctor>> {
        static final int LAYOUT = R.layout.leader_board_header;

        public HeaderItem(List<LeaderBoard.Doctor> date) {
            super(date, LAYOUT, false);
        }

        @Override
        public boolean isInteractive() {
            return false;
        }
        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            // Captured as final so the click listeners below can read it; bindData always passes
            // exactly three doctors.
            final List<LeaderBoard.Doctor> doctors = getData();



            View rl_one= view.findViewById(R.id.rl_one);
            View rl_two= view.findViewById(R.id.rl_two);
            View rl_three= view.findViewById(R.id.rl_three);

            View rl_one_text= view.findViewById(R.id.rl_one_text);
            View rl_two_text= view.findViewById(R.id.rl_two_text);
            View rl_three_text= view.findViewById(R.id.rl_three_text);

            ImageView riOne = (ImageView)view.findViewById(R.id.ri_one);
            ImageView riTwo = (ImageView)view.findViewById(R.id.ri_two);
            ImageView riThree = (ImageView)view.findViewById(R.id.ri_three);


            TextView docNameOne = (TextView)view.findViewById(R.id.doctor_name_one);
            TextView docNameTwo = (TextView)view.findViewById(R.id.doctor_name_two);
            TextView docNameThree = (TextView)view.findViewById(R.id.doctor_name_three);
            TextView scoreOne = (TextView)view.findViewById(R.id.score_one);
            TextView scoreTwo = (TextView)view.findViewById(R.id.score_two);
            TextView scoreThree = (TextView)view.findViewById(R.id.score_three);

            ImageView animation_bronze_decor = (ImageView) view.findViewById(R.id.animation_bronze_decor);
            ImageView animation_silver_decor = (ImageView) view.findViewById(R.id.animation_silver_decor);
            ImageView animation_gold_decor = (ImageView) view.findViewById(R.id.animation_gold_decor);
            // The decor images are assumed to hold AnimationDrawables; the cast fails otherwise.
            AnimationDrawable ad_bronze_decor = (AnimationDrawable) animation_bronze_decor.getDrawable();
            AnimationDrawable ad_silver_decor = (AnimationDrawable) animation_silver_decor.getDrawable();
            AnimationDrawable ad_gold_decor = (AnimationDrawable) animation_gold_decor.getDrawable();
            ad_bronze_decor.start();
            ad_silver_decor.start();
            ad_gold_decor.start();


            ImageView animation_bronze_crown = (ImageView) view.findViewById(R.id.animation_bronze_crown);
            ImageView animation_silver_crown = (ImageView) view.findViewById(R.id.animation_silver_crown);
            ImageView animation_gold_crown = (ImageView) view.findViewById(R.id.animation_gold_crown);

            // Animations are loaded and started on each prepareView, so each time the header row
            // is prepared they restart from the beginning.
            Animation crown_glow_gold = AnimationUtils.loadAnimation(getActivity(), R.anim.crown_glow_gold);
            Animation crown_glow_silver = AnimationUtils.loadAnimation(getActivity(), R.anim.crown_glow_silver);
            // The bronze crown reuses the silver glow; only the gold crown has its own animation.
            animation_bronze_crown.startAnimation(crown_glow_silver);
            animation_silver_crown.startAnimation(crown_glow_silver);
            animation_gold_crown.startAnimation(crown_glow_gold);


            ImageView animation_star_ss_1 = (ImageView) view.findViewById(R.id.star_ss_1);
            ImageView animation_star_ss_2 = (ImageView) view.findViewById(R.id.star_ss_2);
            ImageView animation_star_gs_1 = (ImageView) view.findViewById(R.id.star_gs_1);
            ImageView animation_star_gs_2 = (ImageView) view.findViewById(R.id.star_gs_2);
            ImageView animation_star_gs_3 = (ImageView) view.findViewById(R.id.star_gs_3);
            ImageView animation_star_gs_4 = (ImageView) view.findViewById(R.id.star_gs_4);
            ImageView animation_star_gs_5 = (ImageView) view.findViewById(R.id.star_gs_5);
            ImageView animation_star_bs_1 = (ImageView) view.findViewById(R.id.star_bs_1);
            ImageView animation_star_bs_2 = (ImageView) view.findViewById(R.id.star_bs_2);


            Animation star_ss_1 = AnimationUtils.loadAnimation(getActivity(), R.anim.star_ss_1);
            Animation star_ss_2 = AnimationUtils.loadAnimation(getActivity(), R.anim.star_ss_2);
            Animation star_gs_1 = AnimationUtils.loadAnimation(getActivity(), R.anim.star_gs_1);
            Animation star_gs_2 = AnimationUtils.loadAnimation(getActivity(), R.anim.star_gs_2);
            Animation star_gs_3 = AnimationUtils.loadAnimation(getActivity(), R.anim.star_gs_3);
            Animation star_gs_4 = AnimationUtils.loadAnimation(getActivity(), R.anim.star_gs_4);
            Animation star_gs_5 = AnimationUtils.loadAnimation(getActivity(), R.anim.star_gs_5);
            Animation star_bs_1 = AnimationUtils.loadAnimation(getActivity(), R.anim.star_bs_1);
            Animation star_bs_2 = AnimationUtils.loadAnimation(getActivity(), R.anim.star_bs_2);

            animation_star_ss_1.startAnimation(star_ss_1);
            animation_star_ss_2.startAnimation(star_ss_2);
            animation_star_gs_1.startAnimation(star_gs_1);
            animation_star_gs_2.startAnimation(star_gs_2);
            animation_star_gs_3.startAnimation(star_gs_3);
            animation_star_gs_4.startAnimation(star_gs_4);
            animation_star_gs_5.startAnimation(star_gs_5);
            animation_star_bs_1.startAnimation(star_bs_1);
            animation_star_bs_2.startAnimation(star_bs_2);

            ImageView flare_1 = (ImageView) view.findViewById(R.id.flare_1);
            ImageView flare_2 = (ImageView) view.findViewById(R.id.flare_2);

            Animation rotation_flare1 = AnimationUtils.loadAnimation(getActivity(), R.anim.rotation_flare1);
            Animation rotation_flare2 = AnimationUtils.loadAnimation(getActivity(), R.anim.rotation_flare2);

            flare_1.startAnimation(rotation_flare1);
            flare_2.startAnimation(rotation_flare2);

            // Fills slots by index, so a list shorter than three leaves the remaining slots at
            // their layout defaults.
            for (int i=0;i<getData().size();i++){
                if(i==0){
                    ImageManager.imageLoader(getData().get(i).getHeaderPic(), riOne, R.drawable.ic_headpic_dor_default);
                    docNameOne.setText(getData().get(i).getName());
                    scoreOne.setText(getData().get(i).getTotalScore()+"");
                }
                if(i==1){
                    ImageManager.imageLoader(getData().get(i).getHeaderPic(), riTwo, R.drawable.ic_headpic_dor_default);
                    docNameTwo.setText(getData().get(i).getName());
                    scoreTwo.setText(getData().get(i).getTotalScore()+"");
                }
                if(i==2){
                    ImageManager.imageLoader(getData().get(i).getHeaderPic(), riThree, R.drawable.ic_headpic_dor_default);
                    docNameThree.setText(getData().get(i).getName());
                    scoreThree.setText(getData().get(i).getTotalScore()+"");
                }
            }



            // Picture and text area of each podium slot both open the same doctor, so a tap on
            // either behaves the same.
            rl_one.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads index 0 at click time; these lookups rely on the list holding three
                    // doctors.
                    gotoNext(doctors.get(0));
                }
            });
            rl_one_text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gotoNext(doctors.get(0));
                }
            });
            rl_two.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gotoNext(doctors.get(1));
                }
            });
            rl_two_text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gotoNext(doctors.get(1));
                }
            });
            rl_three.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gotoNext(doctors.get(2));
                }
            });
            rl_three_text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gotoNext(doctors.get(2));
                }
            });
        }
    }

}
