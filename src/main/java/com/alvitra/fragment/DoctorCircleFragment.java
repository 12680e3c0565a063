package com.alvitra.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.activity.ConversationListToDocActivity;
import com.alvitra.activity.DoctorForDoctorDetailActivity;
import com.alvitra.activity.EducationExperienceActivity;
import com.alvitra.activity.EndorsementInviteActivity;
import com.alvitra.activity.FindDoctorActivity;
import com.alvitra.activity.MainActivity;
import com.alvitra.activity.MutualPraiseActivity;
import com.alvitra.dialog.KKHAlertDialogFragment;
import com.alvitra.event.GetNewMessageEvent;
import com.alvitra.event.HideFragmentEvent;
import com.alvitra.event.UpdateBadgeDotEvent;
import com.alvitra.event.UpdateDoctorCircleEvent;
import com.alvitra.event.UpdateDoctorListEndorserStatusEvent;
import com.alvitra.event.UpdateLeaderBoardSwitchEvent;
import com.alvitra.event.UpdatePrivateMessageEvent;
import com.alvitra.greenDao.repository.ConversationRepository;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.http.MessageIOAgent;
import com.alvitra.log.LogWrapper;
import com.alvitra.model.DoctorCircleLeaderBoard;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.Endorser;
import com.alvitra.model.PauseData;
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
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.IconPagerAdapter;

import java.util.Locale;

import org.apmem.tools.layouts.FlowLayout;
import org.json.JSONArray;
import org.json.JSONObject;

public class DoctorCircleFragment extends BaseFragmentV4 implements View.OnClickListener  {

	public static final String SESSION_DOCTOR_CIRCLE_LEADER_BOARDS = "SESSION_DOCTOR_CIRCLE_LEADER_BOARDS";

	static final int EDUCATION_EXPERIENCE = 101;
	ViewPager mViewPager;
	CirclePageIndicator mIndicator;
	View mSchoolMateFirstLoveView;
	LinearLayout mPossibleLayout;
	ListView mPraiseFromMeListView;
	TextView mChangeAnotherBatch;
	ImageView mToDocMsgRedDot;
	SimpleListItemCollection<EndorserItem> mPraiseToMeItems = new SimpleListItemCollection<EndorserItem>();
	GenericListAdapter mPraiseToMeAdapter = new GenericListAdapter(mPraiseToMeItems);
	SimpleListItemCollection<EndorserItem> mPraiseFromMeItems = new SimpleListItemCollection<EndorserItem>();
	GenericListAdapter mPraiseFromMeAdapter = new GenericListAdapter(mPraiseFromMeItems);

	DoctorCircleLeaderBoard mDoctorCircleLeaderBoard;
	Endorser mRecentEndorsers;
	Endorser mPossibleFriends;
	boolean isGraduateSchoolComplete = true;
	/**
	 * Starts at 2 because the first page of possible friends comes with the doctor_circle
	 * response. Afterwards it takes the server's next_page value.
	 */
	int currentPageOfPossibleFriends = 2;
	private String[] CONTENT;
	String mFamousDoctorDoorImgUrl;
	boolean needToShowAnotherBatch;
	boolean isPraiseToMe;
	int currentPosition;
	boolean isPartialRefresh;
	//endorser list 随刚显示tab自动切换，离开停止切换
	boolean isRunning = false;
	boolean isHideFragment;
	//true 从左往右，false 从右往左
	boolean isAsc = true;
	public static final int SWITCH_LEADER_BOARDS_END = 0;
	public static final int SWITCH_LEADER_BOARDS_START = 1;
	public static final int SWITCH_LEADER_BOARDS_DELAYED_TIME = 3000;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//首次加载时若当前不在医生圈tab，则停止切换
		if(MyApplication.getInstance().session.get("TAG_CURRENT_TAB_ID") == null || 
				MainActivity.TAG_CIRCLE_POSITION != (Integer)MyApplication.getInstance().session.get("TAG_CURRENT_TAB_ID")){
			isHideFragment = true;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_doctor_circle, null);
		mViewPager = (ViewPager) view.findViewById(R.id.pager);
		mIndicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
		mSchoolMateFirstLoveView = view.findViewById(R.id.schoolmate_firstlove_view);
		mPossibleLayout = (LinearLayout) view.findViewById(R.id.possible_ll);
		mPraiseFromMeListView = (ListView) view.findViewById(R.id.praise_from_me_list);
		mChangeAnotherBatch = (TextView) view.findViewById(R.id.change_another_batch);
		mToDocMsgRedDot = (ImageView) view.findViewById(R.id.to_doc_msg_red_dot);
		view.findViewById(R.id.praise_me_layout).setOnClickListener(this);
		view.findViewById(R.id.to_doc_msg_layout).setOnClickListener(this);
		ThemeUtil.applyTheme(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initActionBar();
		// The last doctor_circle response is cached in the session. A cached copy is bound
		// directly with no request. The picture URL, next-page flag and school flag are read from
		// it the same way as in the network path.
		JSONObject json = (JSONObject)MyApplication.getInstance().session.get(SESSION_DOCTOR_CIRCLE_LEADER_BOARDS);
		if(json == null){
			getDoctorCircleDetail(4);
		}else{
			JSONObject honorRollJson = json.optJSONObject("honor_roll");
			if(honorRollJson != null){
				mFamousDoctorDoorImgUrl = honorRollJson.optString("pic");
			}
			needToShowAnotherBatch = json.optBoolean("possible_friends_has_next_page");
			mDoctorCircleLeaderBoard = new DoctorCircleLeaderBoard(json.optJSONArray("leaderboards"));
			mRecentEndorsers = new Endorser(json.optJSONArray("recent_endorsers"));
			mPossibleFriends = new Endorser(json.optJSONArray("possible_friends"));
			isGraduateSchoolComplete = json.optBoolean("is_graduate_school_complete");
			bindData();
		}

		initView();
		// Posted after initView so the listeners and views already exist when the hide is handled.
		if(isHideFragment){
			eventBus.post(new HideFragmentEvent(1));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if(isHideFragment){
			mSwitchPagerHandler.removeMessages(SWITCH_LEADER_BOARDS_START);
			mSwitchPagerHandler.sendEmptyMessage(SWITCH_LEADER_BOARDS_END);
		}else{
			if(CONTENT != null && CONTENT.length > 1){
				// isRunning stops a second delayed START from being queued when one chain is
				// already alive. Two chains would advance the pager twice per interval.
				if(!isRunning){
					isRunning = true;
					mSwitchPagerHandler.sendEmptyMessageDelayed(SWITCH_LEADER_BOARDS_START, SWITCH_LEADER_BOARDS_DELAYED_TIME);
				}
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Stops auto switching when the fragment leaves the screen, so no pager steps run in the
		// background.
		if(CONTENT != null && CONTENT.length >1){
			mSwitchPagerHandler.removeMessages(SWITCH_LEADER_BOARDS_START);
			mSwitchPagerHandler.sendEmptyMessage(SWITCH_LEADER_BOARDS_END);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any OK result, not only EDUCATION_EXPERIENCE, reloads the circle data.
		if (resultCode == android.app.Activity.RESULT_OK) {
			getDoctorCircleDetail(2);
		}
	}
	/***
	 * 设置控制条信息及实现点击相应
	 */
	private void initActionBar() {
		// The activity's action bar is shared across tabs, so every other tab's controls are
		// hidden before this tab shows its own title and search text.
		getActivity().findViewById(R.id.search_btn).setVisibility(View.GONE);
		getActivity().findViewById(R.id.right).setVisibility(View.GONE);
		getActivity().findViewById(R.id.left).setVisibility(View.GONE);
		getActivity().findViewById(R.id.right_img).setVisibility(View.GONE);
		getActivity().findViewById(R.id.lucky_money_img).setVisibility(View.GONE);
		getActivity().findViewById(R.id.myprofileFragment_add_symbol).setVisibility(View.GONE);
		getActivity().findViewById(R.id.main_badge_dot).setVisibility(View.GONE);
		getActivity().findViewById(R.id.remind_layout).setVisibility(View.GONE);
		getActivity().findViewById(R.id.conversataionFragment_add_layout).setVisibility(View.GONE);
		getActivity().findViewById(R.id.actionbar_main_commodityfragment).setVisibility(View.GONE);
		
		//设置中间标题
		getActivity().setTitle(R.string.doctors_circle);
		//设置右边文字
		final TextView rightView = (TextView) getActivity().findViewById(R.id.right);
		rightView.setText(R.string.search_doctors);
		rightView.setVisibility(View.VISIBLE);
		
		rightView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(myHandler.activity, "Circle_Find_Doctor");
				Intent intent = new Intent(getActivity(),
						FindDoctorActivity.class);
				// Passes the school-complete flag as last set, which is true until a response says
				// otherwise.
				intent.putExtra("IS_EDUCATION_COMPLETED", isGraduateSchoolComplete);
				startActivity(intent);
			}
		});
	}
	
	/***
	 * 点击监听
	 */
	private void initView() {
		mSchoolMateFirstLoveView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), EducationExperienceActivity.class);
				startActivityForResult(intent, EDUCATION_EXPERIENCE);
			}
		});
		
		mPraiseFromMeListView.setDivider(ResUtil.getDrawable(R.drawable.divider_grouped_15));
		mPraiseFromMeListView.setDividerHeight(1);
		mPraiseFromMeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				isPraiseToMe = false;
				// Remembered for UpdateDoctorListEndorserStatusEvent, which updates the row the
				// detail screen was opened from.
				currentPosition = position;
				Endorser endorser = mPraiseFromMeItems.getItem(position).getData();
				MobclickAgent.onEvent(myHandler.activity, "Circle_Possible_Friends_Select");
				Intent intent = new Intent(getActivity(), DoctorForDoctorDetailActivity.class);
				intent.putExtra("DOCTOR_ID_TA", endorser.getPk());
				startActivity(intent);
			}
		});
		mChangeAnotherBatch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(myHandler.activity, "Circle_Possible_Friends_Change");
				isPartialRefresh = true;
				getAnotherBatch();
			}
		});
		setMsgRedDoc();
		
	}

	/**
	 * The red dot here and the tab badge (index 1) are always updated together from the unread
	 * count for doctor conversations.
	 */
	private void setMsgRedDoc(){
		if( ConversationRepository.getBadgeNumToDoc() > 0){
			eventBus.post(new UpdateBadgeDotEvent(1, true));
			mToDocMsgRedDot.setVisibility(View.VISIBLE);
		}else{
			eventBus.post(new UpdateBadgeDotEvent(1, false));
			mToDocMsgRedDot.setVisibility(View.INVISIBLE);
		}
	}
	/***
	 * 获取圈子详情和排行榜信息
	 */
	private void getDoctorCircleDetail(int loadingMode) {
		KKHVolleyClient.newConnection(
				String.format("doctors/%d/doctor_circle/", DoctorProfile.getPK()))
				.doPost(new KKHIOAgent(getActivity(), loadingMode) {

					@Override
					public void success(JSONObject json) {
						JSONObject honorRollJson = json.optJSONObject("honor_roll");
						if(honorRollJson != null){
							mFamousDoctorDoorImgUrl = honorRollJson.optString("pic");
						}
						// A missing key reads as false, which hides the change-batch button.
						needToShowAnotherBatch = json.optBoolean("possible_friends_has_next_page");
						// Caches the whole response for the next onActivityCreated, so the
						// fragment can be rebuilt without another request.
						MyApplication.getInstance().session.put(SESSION_DOCTOR_CIRCLE_LEADER_BOARDS, json);
						mDoctorCircleLeaderBoard = new DoctorCircleLeaderBoard(json.optJSONArray("leaderboards"));
						mRecentEndorsers = new Endorser(json.optJSONArray("recent_endorsers"));
						mPossibleFriends = new Endorser(json.optJSONArray("possible_friends"));
						// A missing key reads as false, which shows the school prompt in bindData.
						isGraduateSchoolComplete = json.optBoolean("is_graduate_school_complete");
						bindData();
					}
				});
	}
	
	/***
	 * 绑定控制条，排行榜信息，获取可能认识的人的信息并绑定
	 */
	private void bindData() {
		// Either source may pass a null array or leave a field unset. Empty models keep
		// initViewPager and bindPossibleFriends free of null checks, and give an empty pager and a
		// hidden list.
		if(mDoctorCircleLeaderBoard == null){
			mDoctorCircleLeaderBoard = new DoctorCircleLeaderBoard(new JSONArray());
		}
		if(mRecentEndorsers == null){
			mRecentEndorsers = new Endorser(new JSONArray());
		}
		if(mPossibleFriends == null){
			mPossibleFriends = new Endorser(new JSONArray());
		}
		
		if(needToShowAnotherBatch){
			mChangeAnotherBatch.setVisibility(View.VISIBLE);
		}else{
			mChangeAnotherBatch.setVisibility(View.GONE);
		}
		initViewPager();
		bindPossibleFriends();
		if(!isGraduateSchoolComplete){
			mSchoolMateFirstLoveView.setVisibility(View.VISIBLE);
		}else{
			mSchoolMateFirstLoveView.setVisibility(View.GONE);
		}
	}
	
	/***
	 * 自动循环的viewPager实现
	 */
	private void initViewPager() {
		int count = mDoctorCircleLeaderBoard.getList().size();
		CONTENT = new String[count];
		for(int i = 0; i < count; i++){
			CONTENT[i] =  ((DoctorCircleLeaderBoard) mDoctorCircleLeaderBoard.getList().get(i)).getTitle();
		}
		FragmentStatePagerAdapter adapter = new DoctorCircleLeaderBoardAdapter(getChildFragmentManager());
		mViewPager.setAdapter(adapter);
		mIndicator.setViewPager(mViewPager);
		
		mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				// Any drag by the user stops auto switching at once. Every other scroll state
				// (settling or idle) restarts it after the full delay, unless a chain is still
				// running.
				if(state == ViewPager.SCROLL_STATE_DRAGGING){
					mSwitchPagerHandler.removeMessages(SWITCH_LEADER_BOARDS_START);
					mSwitchPagerHandler.sendEmptyMessage(SWITCH_LEADER_BOARDS_END);
				}else{
					if(!isRunning){
						isRunning = true;
						mSwitchPagerHandler.sendEmptyMessageDelayed(SWITCH_LEADER_BOARDS_START, SWITCH_LEADER_BOARDS_DELAYED_TIME);
					}
				}
			}
		});
		
		// Auto switching only starts with two or more titles. Zero or one leaderboard leaves the
		// pager still.
		if(CONTENT.length > 1){
			if(!isRunning){
				isRunning = true;
				mSwitchPagerHandler.sendEmptyMessageDelayed(SWITCH_LEADER_BOARDS_START, SWITCH_LEADER_BOARDS_DELAYED_TIME);
			}
		}
		
	}
	
	/***
	 * 获取另一组可能认识的人
	 */
	private void getAnotherBatch() {
		KKHVolleyClient.newConnection(String.format("doctors/%d/doctor_circle/possible_friends/", DoctorProfile.getPK()))
		.addParameter("page", currentPageOfPossibleFriends)
		.doGet(new KKHIOAgent(getActivity(), KKHIOAgent.CENTER_LOADING) {

					@Override
					public void success(JSONObject json) {
						JSONObject meta = json.optJSONObject("meta");
						// Assumes the response always carries meta. The next click asks for
						// whatever page the server names here.
						currentPageOfPossibleFriends = meta.optInt("next_page");
						
						mPossibleFriends = new Endorser(json.optJSONArray("objects"));
						bindPossibleFriends();
					}
				});
	}
	
	/**
	 * 进入加油列表或医生消息列表
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.praise_me_layout:
			MobclickAgent.onEvent(myHandler.activity, "Circle_Endorser_List");
			Intent intent = new Intent(getActivity(), MutualPraiseActivity.class);
			startActivity(intent);
			break;
		case R.id.to_doc_msg_layout:
			MobclickAgent.onEvent(myHandler.activity, "Circle_Doctor_Message_Click");
			Intent chatListToDocIntent = new Intent(getActivity(), ConversationListToDocActivity.class);
			startActivity(chatListToDocIntent);
		default:
			break;
		}
		
	}

	/***
	 * 绑定可能认识的人
	 */
	private void bindPossibleFriends() {
		// Cleared before refilling so each batch replaces the previous one instead of adding to
		// it. An empty batch hides the whole section.
		mPraiseFromMeItems.clear();
		if (mPossibleFriends.getList().isEmpty()) {
			mPossibleLayout.setVisibility(View.GONE);
		} else {
			mPossibleLayout.setVisibility(View.VISIBLE);
			for (Endorser endorser : mPossibleFriends.getList()) {
				mPraiseFromMeItems.addItem(new EndorserItem(endorser, false));
			}
		}
		// The first bind attaches the adapter. Later batches only notify it, so the ListView keeps
		// its adapter. isPartialRefresh is set only by the change-batch click.
		if (isPartialRefresh) {
			mPraiseFromMeAdapter.notifyDataSetChanged();
		} else {
			mPraiseFromMeListView.setAdapter(mPraiseFromMeAdapter);
		}
		
	
	}
	
	class DoctorCircleLeaderBoardAdapter extends FragmentStatePagerAdapter implements IconPagerAdapter {

		public DoctorCircleLeaderBoardAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// When a picture URL is present, page 0 shows the picture and page k shows leaderboard
			// k-1. For example, 3 leaderboards plus a picture gives 4 pages, and page 3 maps to
			// LEADER_BOARD_POSITION 2. Without a URL, pages map one to one.
			Fragment fragment;
			if(StringUtil.isNotBlank(mFamousDoctorDoorImgUrl)){
				if(position == 0){
					fragment = new DoctorCircleLeaderBoardFragment();
					Bundle args = new Bundle();
					args.putString("img_url", mFamousDoctorDoorImgUrl);
					fragment.setArguments(args);
				}else{
					fragment = new DoctorCircleLeaderBoardFragment();
					Bundle args = new Bundle();
					args.putInt("LEADER_BOARD_POSITION", position-1);
					fragment.setArguments(args);
				}
			}else{
				fragment = new DoctorCircleLeaderBoardFragment();
				Bundle args = new Bundle();
				args.putInt("LEADER_BOARD_POSITION", position);
				fragment.setArguments(args);
				
			}
			return fragment;
		}
	
		@Override
		public CharSequence getPageTitle(int position) {
			// The modulo keeps the index inside CONTENT. This matters when getCount() is
			// CONTENT.length + 1 and the last page has no title of its own, e.g. 3 titles and
			// position 3 gives title 0.
			return CONTENT[position % CONTENT.length].toUpperCase(Locale.getDefault());
		}
	
		@Override
		public int getIconResId(int index) {
			return 0;
		}
	
		@Override
		public int getCount() {
			// Must stay in step with the offset in getItem. Both test the same blank check on
			// mFamousDoctorDoorImgUrl.
			return  StringUtil.isNotBlank(mFamousDoctorDoorImgUrl) ? CONTENT.length + 1 : CONTENT.length;
		}

		@Override
		public Parcelable saveState() {
			return null;
		}
	}
	
	Handler mSwitchPagerHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Read fresh on every tick so that a manual swipe between ticks becomes the new
			// starting point.
			int currentPosition = mViewPager.getCurrentItem();
			switch (msg.what) {
			// Clearing isRunning is what lets onResume, the scroll listener or initViewPager start
			// a fresh chain later. Callers also remove any queued START before sending this.
			case SWITCH_LEADER_BOARDS_END:
				isRunning = false;
				break;
			case SWITCH_LEADER_BOARDS_START:
				// isAsc keeps the direction between ticks. At either end it flips and steps one
				// page back inward, so a single page never repeats twice in a row.
				if(isAsc){
					if(currentPosition < CONTENT.length-1){
						currentPosition++;
						
					}else{
						isAsc = false;
						currentPosition--;
					}
				}else{
					if(currentPosition > 0){
						currentPosition--;
					}else{
						isAsc = true;
						currentPosition++;
					}
				}
				// The next step is computed even after END. It is only applied and rescheduled
				// while isRunning is true, so a START already queued when END arrives ends the
				// chain.
				if(isRunning){
					mIndicator.setCurrentItem(currentPosition);
					sendEmptyMessageDelayed(SWITCH_LEADER_BOARDS_START, SWITCH_LEADER_BOARDS_DELAYED_TIME);
				}
				break;
			default:
				break;
			}
		}
	};
	
	/***
	 * 可能认识的人列表项
	 */
	class EndorserItem extends GenericListItem<Endorser> {

		static final int LAYOUT = R.layout.endorser_item;
		boolean isPraiseMe;

		public EndorserItem(Endorser doctor, boolean isPraiseMe) {
			super(doctor, LAYOUT, true);
			this.isPraiseMe = isPraiseMe;
		}

		@Override
		public boolean isInteractive() {
			return true;
		}

		@Override
		public void prepareView(View view) {
			super.prepareView(view);
			final Endorser endorser = getData();
			ImageView headerPicView = (ImageView) view.findViewById(R.id.avatar);
			TextView doctorNameSHow = (TextView) view.findViewById(R.id.doctor_name_show);
			TextView doctorTitleShow = (TextView) view.findViewById(R.id.doctor_title_show);
			TextView hospitalShow = (TextView) view.findViewById(R.id.hospital_show);
			TextView likeShow = (TextView) view.findViewById(R.id.like_show);
			FlowLayout relationshipLayout = (FlowLayout) view.findViewById(R.id.relationship_layout);
			
			doctorNameSHow.setText(endorser.getName());
			doctorTitleShow.setText(endorser.getTitle());
			hospitalShow.setText(endorser.getHospital());
			setLikeStatus(endorser.getStatus(), likeShow, isPraiseMe);	
			ImageManager.imageLoader(endorser.getPicUrl(), headerPicView, BitmapUtil.createCircularImageByName(endorser.getName(), headerPicView));
			
			
			likeShow.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					MobclickAgent.onEvent(myHandler.activity, "Circle_Endorse_Add");
					// Only accounts with status VRF or LNK may endorse. Every other status gets a
					// toast and no request.
					if (DoctorProfile.AccountStatus.VRF.name().equals(DoctorProfile.getStatus())  
							|| DoctorProfile.AccountStatus.LNK.name().equals(DoctorProfile.getStatus())) {
						
						postDoctorEndorseAdd(endorser,isPraiseMe);
					} else {
						ToastUtil.showMidShort(getActivity(),R.string.can_not_endorse_add);
					}
				}
			});
			
			// Rows are recycled, so old relationship tags must be cleared before adding this
			// endorser's tags.
			relationshipLayout.removeAllViews();
			if (getData().getRelationShipList() != null && !getData().getRelationShipList().isEmpty()) {
				for (String relationship : getData().getRelationShipList()) {
					relationshipLayout.addView(SystemServiceUtil.addTextView(R.layout.relationship_item, relationship, 7));
				}
			}
		}

		
	}
	
	/***
	 * 设置加油状态
	 * @param status
	 * @param likeShow
	 */
	private void setLikeStatus(int status, TextView likeShow, boolean isPraiseMe){
		// Re-enabled first because recycled rows may carry a disabled state. Status values outside
		// 0 to 2 keep whatever look the row had before.
		likeShow.setEnabled(true);
		if(isPraiseMe){
			// For the praise-me list, statuses 0 and 1 look the same and stay clickable. Only 2
			// (mutual) disables the button.
			if(status == 0){
				likeShow.setText(R.string.to_like);
				likeShow.setTextColor(ResUtil.getResources().getColor(R.color.text_white));
				likeShow.setCompoundDrawablesWithIntrinsicBounds(ResUtil.getResources().getDrawable(R.drawable.like), null, null, null);
				likeShow.setBackgroundResource(R.drawable.background_button_corners);
			}else if(status == 1){
				likeShow.setText(R.string.to_like);
				likeShow.setTextColor(ResUtil.getResources().getColor(R.color.text_white));
				likeShow.setCompoundDrawablesWithIntrinsicBounds(ResUtil.getResources().getDrawable(R.drawable.like), null, null, null);
				likeShow.setBackgroundResource(R.drawable.background_button_corners);
			}else if(status == 2){
				likeShow.setText(R.string.like_each_other);
				likeShow.setTextColor(ResUtil.getResources().getColor(R.color.text_gray));
				likeShow.setCompoundDrawablesWithIntrinsicBounds(ResUtil.getResources().getDrawable(R.drawable.liked), null, null, null);
				likeShow.setBackgroundResource(R.drawable.background_button_corners_white_no_stroke);
				likeShow.setEnabled(false);
			}
		}else{
			// In this list, any status other than 0 disables the button.
			if(status == 0){
				likeShow.setText(R.string.like);
				likeShow.setTextColor(ResUtil.getResources().getColor(R.color.text_white));
				likeShow.setCompoundDrawablesWithIntrinsicBounds(ResUtil.getResources().getDrawable(R.drawable.like), null, null, null);
				likeShow.setBackgroundResource(R.drawable.background_button_corners);
			}else if(status == 1){
				likeShow.setText(R.string.have_endorsed);
				likeShow.setTextColor(ResUtil.getResources().getColor(R.color.text_gray));
				likeShow.setCompoundDrawablesWithIntrinsicBounds(ResUtil.getResources().getDrawable(R.drawable.liked), null, null, null);
				likeShow.setBackgroundResource(R.drawable.background_button_corners_white_no_stroke);
				likeShow.setEnabled(false);
			}else if(status == 2){
				likeShow.setText(R.string.like_each_other);
				likeShow.setTextColor(ResUtil.getResources().getColor(R.color.text_gray));
				likeShow.setCompoundDrawablesWithIntrinsicBounds(ResUtil.getResources().getDrawable(R.drawable.liked), null, null, null);
				likeShow.setBackgroundResource(R.drawable.background_button_corners_white_no_stroke);
				likeShow.setEnabled(false);
			}
		}
		
	}
	
	/***
	 * 加油
	 * @param endorser
	 * @param isPraiseMe
	 */
	private void postDoctorEndorseAdd(final Endorser endorser, final boolean isPraiseMe){
		KKHVolleyClient.newConnection(String.format("doctors/%d/doctor_friendship/add/", DoctorProfile.getPK()))
				.addParameter("doctor_id", endorser.getPk()).
						doPost(new KKHIOAgent() {
					
					@Override
					public void success(JSONObject json) {
						int status = json.optInt("endorse_status");
						try{
							if(isPraiseMe){
								// If the item is no longer in the list, the lookup fails and the
								// error is logged inside the catch. The registration check below
								// still runs.
								int position = mPraiseToMeItems.indexOf(endorser);
								endorser.setStatus(status);
								mPraiseToMeItems.getItem(position).setData(endorser);
								mPraiseToMeAdapter.notifyDataSetChanged();
							}else{
								int position = mPraiseFromMeItems.indexOf(endorser);
								endorser.setStatus(status);
								mPraiseFromMeItems.getItem(position).setData(endorser);
								mPraiseFromMeAdapter.notifyDataSetChanged();
							}
						}catch (Exception e) {
							LogWrapper.getInstance().e(LogWrapper.getTraceInfo(), e);
						}
						
						// A missing key reads as false, so the invite dialog is shown.
						boolean isRegistered = json.optBoolean("is_registered");
						if(!isRegistered){
							showDialog();
						}
						
					}
				});
	}
	
	/***
	 * 提示用户让对方知道
	 */
	private void showDialog() {
		KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
		alert.setMessage(ResUtil.getStringRes(R.string.endorsing_tips));
		alert.setPositiveButtonText(ResUtil.getStringRes(R.string.tell_Ta));
		alert.setPositiveButton(new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				goToInviteDoctor();
			}
		});
		alert.setNegativeButtonText(ResUtil.getStringRes(R.string.no_i_do_not));
		alert.setSupportCancel(true);
		MyHandlerManager.showDialog(myHandler, alert);
	}
	
	private void goToInviteDoctor() {
		PauseData pauseData = new PauseData();
		pauseData.setClassName(EndorsementInviteActivity.class);
		MyHandlerManager.gotoActivity(myHandler, pauseData);
	}
	
	private void getNewMessages() {
		MessageIOAgent agent = new MessageIOAgent(
				new KKHIOAgent(){
					@Override
					public void success(JSONObject json) {
						setMsgRedDoc();
					}
					@Override
					public void failure(boolean isTimeout, int errorCode,
							String errorMsgToUser, JSONObject jsonObject) {
						super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
						// The dot is also refreshed on failure, so it still matches the local
						// count when the fetch fails.
						setMsgRedDoc();
					}
				});
		agent.get();
	}
	
	public void onEvent(UpdateDoctorCircleEvent event){
		getDoctorCircleDetail(2);
		// Called again because another tab may have changed the shared action bar.
		initActionBar();
	}
	
	public void onEvent(UpdateLeaderBoardSwitchEvent event){
		// Stops auto switching through the same END path as onPause. This only applies when
		// switching could have started.
		if(CONTENT != null && CONTENT.length > 1){
			mSwitchPagerHandler.removeMessages(SWITCH_LEADER_BOARDS_START);
			mSwitchPagerHandler.sendEmptyMessage(SWITCH_LEADER_BOARDS_END);
		}
	}
	
	public void onEvent(UpdateDoctorListEndorserStatusEvent event){
		if(isPraiseToMe){
			Endorser endorser = mPraiseToMeItems.getItem(currentPosition).getData();
			// The pk check guards against the list having changed since the click, such as a new
			// batch, so that the wrong row is not updated.
			if(endorser.getPk() == event.getDoctorId()){
				endorser.setStatus(event.getStatus());
				mPraiseToMeItems.getItem(currentPosition).setData(endorser);
				mPraiseToMeAdapter.notifyDataSetChanged();
			}
		}else{
			Endorser endorser = mPraiseFromMeItems.getItem(currentPosition).getData();
			if(endorser.getPk() == event.getDoctorId()){
				endorser.setStatus(event.getStatus());
				mPraiseFromMeItems.getItem(currentPosition).setData(endorser);
				mPraiseFromMeAdapter.notifyDataSetChanged();
			}
		}
	}
	
	public void onEvent(GetNewMessageEvent event){
		getNewMessages();
	}
	
	public void onEvent(UpdatePrivateMessageEvent event){
		setMsgRedDoc();
	}
	
}
