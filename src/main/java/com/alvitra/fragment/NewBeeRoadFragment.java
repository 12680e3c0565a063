/*
 * Shows the doctor's progress through five starter tasks as a percentage, a coloured progress
 * image and a checklist. The completion data lives in the shared DoctorProfile. If that data is
 * missing, getDoctorProfile loads it from the server and then calls bindData. Tapping a task posts
 * an UpdateProfileEvent numbered 1–5 on the event bus and returns to the previous screen, leaving
 * the action to whoever handles that event.
 */
package com.alvitra.fragment;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.alvitra.R;
import com.alvitra.event.UpdateProfileEvent;
import com.alvitra.eventbus.EventBus;
import com.alvitra.http.KKHHttpClient;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.EventBusManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.view.FillingImageView;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NewBeeRoadFragment extends BaseListFragment {

	/**
	 * Progress image that bindData either fills to a level with a colour or swaps for the
	 * completion animation.
	 */
	FillingImageView mPercentCompletedImg;

	TextView mPercentCompletedText;

	public static final String TASK_ID = "TASK_ID";

	ComplexListItemCollection<GenericListItem> mItem = new ComplexListItemCollection<GenericListItem>();

	GenericListAdapter mAdapter = new GenericListAdapter(mItem);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_new_bee_road, null);
		mPercentCompletedText = (TextView) v.findViewById(R.id.percent_completed);
		mPercentCompletedImg = (FillingImageView) v.findViewById(R.id.percent_completed_img);
		ThemeUtil.applyTheme(v);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initActionBar();
		DoctorProfile docprofile = DoctorProfile.getInstance();
		// A missing completion list means the profile has not been loaded, so a network request
		// runs first.
		if (docprofile.getMissionCompletionList() != null) {
			bindData();
		} else {
			getDoctorProfile();
		}

	}
	
	private void initActionBar() {
		Activity activity = getActivity();
		activity.setTitle(R.string.title_new_bee_road);
		TextView mLeftView = (TextView) activity.findViewById(R.id.left);
		mLeftView.setText(R.string.back);
		mLeftView.setVisibility(View.VISIBLE);
		mLeftView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});
	}

	private void getDoctorProfile() {

		KKHHttpClient.newConnection(String.format(
				"doctors/%d/", DoctorProfile.getPK()))
				.doGet(new KKHIOAgent() {

			@Override
			public void success(JSONObject json) {
				DoctorProfile docprofile = DoctorProfile.getInstance();
				docprofile.set(json);
				bindData();
			}

			@Override
			public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
			}
		});
	}

	private void bindData() {
		DoctorProfile docPf = DoctorProfile.getInstance();
		// each of the five tasks counts for 20%
		double completionRatio = docPf.getMissionCompletionList().size() * 2 * (0.1);
		// The ratio comes only from the list's size. For example, 2 entries give 4 × 0.1 = 0.4,
		// which shows "40%". 0 entries show "0%", and 5 entries give 1.0, which shows "100%".
		mPercentCompletedText.setText((int) (completionRatio * 100) + "%");
		int fillLevel;
		
		int val;
		// Each band picks a text color and a fillLevel for the progress image; fillLevel of 100 is
		// reserved for all tasks done.
		if (completionRatio < 0.2) {
			// The bands are half-open. Using the examples above, 0.0 gives fillLevel 15, 0.4 gives
			// 35 and 1.0 reaches the final branch.
			val = ResUtil.getResources().getColor(R.color.percentage_1);
			mPercentCompletedText.setTextColor(val);
			fillLevel = 15;
		} else if (completionRatio < 0.4) {
			val = ResUtil.getResources().getColor(R.color.percentage_2);
			mPercentCompletedText.setTextColor(val);
			fillLevel = 25;
		} else if (completionRatio < 0.6) {
			val = ResUtil.getResources().getColor(R.color.percentage_3);
			mPercentCompletedText.setTextColor(val);
			fillLevel = 35;
		} else if (completionRatio < 0.8) {
			val = ResUtil.getResources().getColor(R.color.percentage_4);
			mPercentCompletedText.setTextColor(val);
			fillLevel = 45;
		} else if (completionRatio < 1.0){
			val = ResUtil.getResources().getColor(R.color.percentage_5);
			mPercentCompletedText.setTextColor(val);
			fillLevel = 55;
		} else {
			val = ResUtil.getResources().getColor(R.color.percentage_6);
			mPercentCompletedText.setTextColor(val);
			fillLevel = 100;
		}
		
		if (fillLevel == 100){
			// The background is cleared before the completion animation replaces the progress
			// image. The drawable must be an AnimationDrawable for the cast and start call to
			// work.
			mPercentCompletedImg.setBackgroundDrawable(null);
			mPercentCompletedImg.setImageDrawable(ResUtil.getDrawable(R.drawable.animation_task_complete));
			((AnimationDrawable)mPercentCompletedImg.getDrawable()).start();
		} else {
			// The fill level, text colour and frame drawable are handed to the view before run().
			mPercentCompletedImg.setValue(fillLevel, val, R.drawable.frame);
			mPercentCompletedImg.run();
		}
		
		// The rows are rebuilt in a fixed order that matches the positions used in
		// onListItemClick. Each row is ticked when its code appears in the completion list.
		mItem.clear();
		Map<String, Object> data0 = new HashMap<String, Object>();
		data0.put("text", "1．完善个人信息");
		data0.put("isCheck", docPf.getMissionCompletionList().contains("DOC_INFO"));
		mItem.addItem(new ListItem(data0));
		Map<String, Object> data1 = new HashMap<String, Object>();
		data1.put("text", "2．申请免费名片");
		data1.put("isCheck", docPf.getMissionCompletionList().contains("APPLY_CARD"));
		mItem.addItem(new ListItem(data1));
		Map<String, Object> data2 = new HashMap<String, Object>();
		data2.put("text", "3．开通我的服务");
		data2.put("isCheck", docPf.getMissionCompletionList().contains("DOC_SVR"));
		mItem.addItem(new ListItem(data2));
		Map<String, Object> data3 = new HashMap<String, Object>();
		data3.put("text", "4．分享电子名片");
		data3.put("isCheck", docPf.getMissionCompletionList().contains("SHARE_ECARD"));
		mItem.addItem(new ListItem(data3));
		Map<String, Object> data4 = new HashMap<String, Object>();
		data4.put("text", "5．邀请医生注册");
		data4.put("isCheck", docPf.getMissionCompletionList().contains("DOC_REFER"));
		mItem.addItem(new ListItem(data4));
		setListAdapter(mAdapter);
	}
	
	/**
	 * A non-interactive row showing a task's text and a checked or clear icon. It reads the "text"
	 * and "isCheck" keys set in bindData.
	 */
	class ListItem extends GenericListItem<Map<String, Object>> {

		static final int LAYOUT = R.layout.frag_new_bee_item;

		public ListItem(Map<String, Object> date) {
			super(date, LAYOUT, false);
		}

		@Override
		public boolean isInteractive() {
			return false;
		}

		@Override
		public void prepareView(View renderView) {
			super.prepareView(renderView);
			TextView mText = (TextView) renderView.findViewById(R.id.text);
			ImageView mimage = (ImageView) renderView.findViewById(R.id.image);
			mText.setText(getData().get("text").toString());
			// "isCheck" holds a Boolean, so its string form parses back to the same value. Done
			// tasks get grey text and unfinished tasks get black text.
			if (Boolean.valueOf(getData().get("isCheck").toString())) {
				mimage.setImageResource(R.drawable.task_checked);
				mText.setTextColor(ResUtil.getResources().getColor(R.color.text_gray));
			} else {
				mimage.setImageResource(R.drawable.task_clear);
				mText.setTextColor(ResUtil.getResources().getColor(R.color.text_black));
			}
		}
		
	}
	
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		EventBus eventBus = EventBusManager.getInstance();
		// Position n posts event n + 1, so the first task row maps to 1 and the fifth to 5.
		if (0 == position) {
			eventBus.post(new UpdateProfileEvent(1));
			getFragmentManager().popBackStack();
		} else if (1 == position) {
			eventBus.post(new UpdateProfileEvent(2));
			getFragmentManager().popBackStack();
		} else if (2 == position) {
			eventBus.post(new UpdateProfileEvent(3));
			getFragmentManager().popBackStack();
		} else if (3 == position) {
			eventBus.post(new UpdateProfileEvent(4));
			getFragmentManager().popBackStack();
		} else if (4 == position) {
			eventBus.post(new UpdateProfileEvent(5));
			getFragmentManager().popBackStack();
		}
		// The analytics event is logged for every tap. Its "task" value is position + 1, which
		// matches the event numbers above.
		Map<String, String> para = new HashMap<String, String>();
		para.put("task", ""+(position+1));
		FlurryAgent.logEvent("Tutorial_Task_Start", para);
	}

}
