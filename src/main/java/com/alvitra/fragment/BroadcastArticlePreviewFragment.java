/*
 * Shows a preview of a group-broadcast article under the doctor's profile card, lets the doctor
 * pick the target patient tag, and sends the article after a confirmation dialog. On creation it
 * reads the Broadcast and a tag position from the arguments. Once the activity exists it sets up
 * the title bar, requests the doctor's tags and fills the views. The tags callback selects the tag
 * at the stored position, copies its pk, name and patient count onto the article, saves a draft to
 * the server and enables Send only when that tag has patients. Sending either sends the saved
 * draft, edits an existing broadcast or adds a new one, and each success path finishes the
 * activity with a result.
 */
package com.alvitra.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.dialog.KKHAlertDialogFragment;
import com.alvitra.event.ModifyArticleValueEvent;
import com.alvitra.event.UpdateProfileEvent;
import com.alvitra.fragment.common.BackHandledFragment;
import com.alvitra.greenDao.Broadcast;
import com.alvitra.greenDao.Message;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.Tag;
import com.alvitra.utility.DateTimeUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.utility.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BroadcastArticlePreviewFragment extends BackHandledFragment {
	TextView mArticleTitleText;
	TextView mArticleDateText;
	TextView mArticleContentText;
	ImageView mArticle_pic;
	ImageView mAvatarImage;
	TextView mNameText;
	TextView mTitleText;
	TextView mHospitalAndDepartment;
	TextView mBrowseCount;
	View mTagLayout;
	TextView mTagNameText;
    /**
     * Static, so every instance of this fragment shares one tag index; the tags callback reads it
     * through getCurrentPosition.
     */
    private static int currentPosition;

	private static final int FINISH_DELAY_TIME = 1000;

	Broadcast mArticle;

	TextView mRightView;
	
	/**
	 * Set by either draft-save callback; sendBroadcast uses it to decide that the draft exists on
	 * the server and can be sent by its pk instead of being added again.
	 */
	boolean mIsSaveSuccess;
	/**
	 * Holds the whole tag response once it is loaded and is what the tag picker receives; the
	 * empty Tag keeps the picker argument non-null before then.
	 */
	Tag mTagBroadcast = new Tag();
	/**
	 * The tag chosen by currentPosition; addBroadcast and the confirmation text read its pk, name
	 * and patient count, which keep the empty Tag's values until the tags load.
	 */
	Tag mCurrentTagBroadcast = new Tag();

	@Override
	public boolean onBackPressed() {
		// Returns true to report the back press as handled after popping this preview off the back
		// stack.
		getFragmentManager().popBackStack();
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mArticle = (Broadcast)getArguments().getSerializable("PARAMS_BROADCAST");
		// A missing position defaults to 0, so the first tag in the loaded list is selected.
		setCurrentPosition(getArguments().getInt("ARTICLE_POSITION", 0));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_article_preview, null);
		mTagLayout = view.findViewById(R.id.tag_layout);
		mTagNameText = (TextView) view.findViewById(R.id.tag_name);
		mArticleTitleText = (TextView) view.findViewById(R.id.article_title);
		mArticleDateText = (TextView) view.findViewById(R.id.article_date);
		mArticleContentText = (TextView) view.findViewById(R.id.article_msg);
		mArticle_pic = (ImageView) view.findViewById(R.id.article_pic);
		mBrowseCount = (TextView) view.findViewById(R.id.browse_count);
		mAvatarImage = (ImageView) view.findViewById(R.id.avatar);
		mNameText = (TextView) view.findViewById(R.id.name);
		mTitleText = (TextView) view.findViewById(R.id.title);
		mHospitalAndDepartment = (TextView) view.findViewById(R.id.hospital_and_department);
		// Opens the tag picker with the full loaded tag set and the article post type, replacing
		// the main container and adding to the back stack so back returns here.
		mTagLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				BroadcastTagsFragment page = new BroadcastTagsFragment();
				Bundle bundle = new Bundle();
				bundle.putParcelable("tag_broadcast", mTagBroadcast);
				bundle.putString("post_type", Message.MessageType.ART.name());
				page.setArguments(bundle);
				getFragmentManager().beginTransaction().replace(R.id.main, page).addToBackStack(null).commit();
			}
		});
		ThemeUtil.applyTheme(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Must run before getTagsWithCount, because the tags callback enables or disables
		// mRightView, which is only looked up here.
		initActionBar();
		// The tag row is made visible only for drafts; other articles keep the visibility the
		// layout gives it.
		if (mArticle.isDraft()) {
			mTagLayout.setVisibility(View.VISIBLE);
		}
		getTagsWithCount();
		// Binds right away from the cached DoctorProfile singleton and the article, without
		// waiting for the tags request.
		bindData();
	}

	/**
	 * Saves only draft articles: a nonzero pk means the draft already exists on the server and is
	 * edited, otherwise it is created. Called from the tags callback after the chosen tag is
	 * copied onto the article, so the saved draft carries that tag.
	 */
	private void saveBroadcastDraft() {
		if (mArticle.isDraft()) {
			if (mArticle.getPk() != 0) {
				postBroadcastDraftUpdate();
			} else {
				postBroadcastDraftAdd();
			}
		}
	}

	/**
	 * Creates a server-side draft; the response's draft_pk is stored on the article so a later
	 * save edits it and sendBroadcastsDraft sends it by pk.
	 */
	private void postBroadcastDraftAdd() {
		String url = String.format("doctors/%d/broadcastsdraft/add/", DoctorProfile.getPK());
		KKHVolleyClient client = KKHVolleyClient.newConnection(url);
		
		client.addParameter("category", Message.MessageType.ART.name());
		client.addParameter("title", mArticle.getTitle());
		client.addParameter("content", mArticle.getContent());
		client.addParameter("utype", "DOC");
		client.addParameter("uid", DoctorProfile.getPK());
		// A tag id or pic id of 0 means none, so that parameter is left out.
		if (mArticle.getTagId() != 0) {
			client.addParameter("tag_pk", mArticle.getTagId());
		}
		if (mArticle.getPicId() != 0) {
			List<Long> pics = new ArrayList<Long>();
			pics.add(mArticle.getPicId());
			// The single picture id is sent in the list's toString form, e.g. pic id 42 becomes
			// "[42]".
			client.addParameter("pic_ids", pics.toString());
		}
		client.doPost(new KKHIOAgent() {
			
			@Override
			public void success(JSONObject jsonObject) {
				mIsSaveSuccess = true;
				// Posts ModifyArticleValueEvent(false) once the draft is stored; the flag set
				// above makes sendBroadcast send this draft rather than add a new broadcast.
				eventBus.post(new ModifyArticleValueEvent(false));
				// optLong yields 0 when draft_pk is absent, and a pk of 0 makes the next save call
				// add again.
				mArticle.setPk(jsonObject.optLong("draft_pk"));
			}
		});
	}

	/**
	 * Edits the draft identified by the article pk, sending the same fields as the add call except
	 * utype and uid.
	 */
	private void postBroadcastDraftUpdate() {
		String url = String.format("doctors/%d/broadcastsdraft/%d/edit/", DoctorProfile.getPK(), mArticle.getPk());
		KKHVolleyClient client = KKHVolleyClient.newConnection(url);
		
		client.addParameter("category", Message.MessageType.ART.name());
		client.addParameter("title", mArticle.getTitle());
		client.addParameter("content", mArticle.getContent());
		if (mArticle.getTagId() != 0) {
			client.addParameter("tag_pk", mArticle.getTagId());
		}

		if (mArticle.getPicId() != 0) {
			List<Long> pics = new ArrayList<Long>();
			pics.add(mArticle.getPicId());
			client.addParameter("pic_ids", pics.toString());
		}
		client.doPost(new KKHIOAgent() {
			
			@Override
			public void success(JSONObject jsonObject) {
				mIsSaveSuccess = true;
				eventBus.post(new ModifyArticleValueEvent(false));
			}
		});
	}

	/**
	 * Edits an already published broadcast; on success it ignores the response body and only
	 * rebuilds the article's local data and finishes.
	 */
	private void postBroadcastUpdate() {
		String url = String.format("doctors/%d/broadcasts/%d/edit/", DoctorProfile.getPK(), mArticle.getPk());
		KKHVolleyClient client = KKHVolleyClient.newConnection(url);
		
		client.addParameter("category", Message.MessageType.ART.name());
		client.addParameter("title", mArticle.getTitle());
		client.addParameter("content", mArticle.getContent());
		if (mArticle.getTagId() != 0) {
			client.addParameter("tag_pk", mArticle.getTagId());
		}

		if (mArticle.getPicId() != 0) {
			List<Long> pics = new ArrayList<Long>();
			pics.add(mArticle.getPicId());
			client.addParameter("pic_ids", pics.toString());
		}
		client.doPost(new KKHIOAgent() {
			
			@Override
			public void success(JSONObject jsonObject) {
				saveBroadcastToLocal();
			}
		});
	}

	/**
	 * 初始化TAG
	 */
	private void getTagsWithCount() {
		String url = String.format("doctors/%s/tags/", DoctorProfile.getPK());
		KKHVolleyClient.newConnection(url).doGet(new KKHIOAgent() {
			
			@Override
			public void success(JSONObject jsonObject) {
				mTagBroadcast = new Tag(jsonObject, "BROADCAST_FRAGMENT");
				// Picks the tag at the stored position, e.g. position 2 selects the third tag in
				// the list.
				mCurrentTagBroadcast = mTagBroadcast.getList().get(BroadcastArticlePreviewFragment.getCurrentPosition());
				mArticle.setTagId(mCurrentTagBroadcast.getPk());
				mArticle.setSentTagName(mCurrentTagBroadcast.getName());
				mArticle.setSentCount(mCurrentTagBroadcast.getPatientsCount());
				// Runs after the tag fields are set on the article, so a saved draft includes the
				// chosen tag.
				saveBroadcastDraft();
				// The label is the tag name, a space, then send_group_item formatted with the
				// patient count.
				mTagNameText.setText(mCurrentTagBroadcast.getName() + ' ' + String.format(ResUtil.getStringRes(R.string.send_group_item), mCurrentTagBroadcast.getPatientsCount()));
				// A tag with no patients shows a warning and leaves Send disabled and grey;
				// otherwise Send is enabled in green, the only place in this class where it
				// becomes enabled.
				if (mCurrentTagBroadcast.getPatientsCount() == 0) {
					ToastUtil.showMidShort(getActivity(), "该分组下没有患者, 不能发送哦!");
					mRightView.setEnabled(false);
					mRightView.setTextColor(ResUtil.getResources().getColor(R.color.text_secondary));
				} else {
					mRightView.setEnabled(true);
					mRightView.setTextColor(ResUtil.getResources().getColor(R.color.apple_green));
				}
			}
		});
	}

	/**
	 * Refreshes the DoctorProfile singleton from the server, then rebinds the views from it.
	 */
	private void getDoctorProfile() {
		KKHVolleyClient.newConnection(String.format("doctors/%d/", DoctorProfile.getPK())).doGet(new KKHIOAgent() {
			
			@Override
			public void success(JSONObject jsonObject) {
				DoctorProfile profile = DoctorProfile.getInstance();
				profile.set(jsonObject);
				bindData();
			}
		});
	}

	/**
	 * The date shown is the current time and the read count is always 0; the article image loads
	 * only when a picture URL is set.
	 */
	private void bindData() {
		DoctorProfile profile = DoctorProfile.getInstance();
		ImageManager.imageLoader(profile.getPicUrl() ,mAvatarImage, R.drawable.ic_headpic_dor_default);
		mNameText.setText(profile.getName());
		mTitleText.setText(profile.getTitle());
		mHospitalAndDepartment
				.setText(String.format("%s %s", profile.getHospital(), profile.getDepartment()));
		mArticleTitleText.setText(mArticle.getTitle());
		mArticleDateText.setText(DateTimeUtil.convertTimeForArticle(DateTimeUtil.getNowTS()));
		mArticleContentText.setText(mArticle.getContent());
		mBrowseCount.setText(String.format("%d人阅读", 0));

		if (StringUtil.isNotBlank(mArticle.getPicUrl())) {
			ImageManager.imageLoader(mArticle.getPicUrl(), mArticle_pic);
		}
	}

	/**
	 * Uses the hosting activity's R.id.left and R.id.right title-bar views, so that layout must
	 * contain both. Send starts disabled until the tags callback decides.
	 */
	private void initActionBar() {
		getActivity().setTitle(ResUtil.getStringRes(R.string.article_preview));
		ImageView leftView = ((ImageView) getActivity().findViewById(
				R.id.left));
		leftView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});
		mRightView = (TextView) getActivity()
				.findViewById(R.id.right);
		mRightView.setText(R.string.send);
		mRightView.setVisibility(View.VISIBLE);
		mRightView.setEnabled(false);
		mRightView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(myHandler.activity, "Group_Article_Sent");
				// The prompt names the current tag and its count, e.g. a tag with 12 patients
				// reads (12人).
				String message = String.format("确定发送文章给%s(%d人)吗？", mCurrentTagBroadcast.getName(), mCurrentTagBroadcast.getPatientsCount());
				KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
				alert.setMessage(message);
				alert.setNegativeButtonText(ResUtil.getStringRes(R.string.cancel));
				alert.setPositiveButtonText(ResUtil.getStringRes(R.string.sure));
				alert.setPositiveButton(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						sendBroadcast();
					}
				});
				alert.setSupportCancel(true);
				// The dialog is added under the tag "ALERT", and only its positive button calls
				// sendBroadcast.
				getFragmentManager().beginTransaction().add(alert, "ALERT").commit();
			}
		});
	}


	/**
	 * A draft already saved on the server is sent by its pk; an unsaved draft, or a non-draft
	 * whose pk is not above 0, is added as a new broadcast; a non-draft with a positive pk is
	 * edited.
	 */
	private void sendBroadcast() {
		if (mArticle.isDraft()) {
			if (mIsSaveSuccess) {
				sendBroadcastsDraft();
			} else {
				addBroadcast();
			}
		} else {
			if (mArticle.getPk() > 0) {
				postBroadcastUpdate();
			} else {
				addBroadcast();
			}
		}
	}

	/**
	 * Used after editing a published broadcast: stores title, content and a one-element pics array
	 * as the article's JSON data, then shows success and finishes. A JSONException is only logged,
	 * and the toast and finish still run.
	 */
	private void saveBroadcastToLocal() {
		JSONObject data = new JSONObject();
		try {
			data.put("title", mArticle.getTitle());
			data.put("content", mArticle.getContent());
			
			JSONArray pics = new JSONArray();
			JSONObject pic = new JSONObject();
			pic.put("id", mArticle.getPicId());
			pic.put("url", mArticle.getPicUrl());
			pics.put(pic);
			
			data.put("pics", pics);
			mArticle.setData(data.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ToastUtil.showMidShortView(R.drawable.ovl_tick_success, R.string.send_success);
		MyHandlerManager.finishActivityReturnResult(myHandler);
	}

	/**
	 * 保存数据到本地
	 */
	private void saveBroadcastToLocal(JSONObject jsonobject) {
		// optJSONObject returns null when "broadcast" is absent, so the success response has to
		// include it before the pk and timestamp are read.
		JSONObject broadcast = jsonobject.optJSONObject("broadcast");
		mArticle.setPk(broadcast.optLong("bc_pk"));
		mArticle.setTs(broadcast.optLong("ts"));
		JSONObject data = new JSONObject();
		try {
			data.put("title", mArticle.getTitle());
			data.put("content", mArticle.getContent());
			
			JSONArray pics = new JSONArray();
			JSONObject pic = new JSONObject();
			pic.put("id", mArticle.getPicId());
			pic.put("url", mArticle.getPicUrl());
			pics.put(pic);
			
			data.put("pics", pics);
			mArticle.setData(data.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ToastUtil.showMidShortView(R.drawable.ovl_tick_success, R.string.send_success);
		// Besides the toast and finish that the edit path also does, this path posts
		// UpdateProfileEvent.
		eventBus.post(new UpdateProfileEvent());
		MyHandlerManager.finishActivityReturnResult(myHandler);
	}

	/**
	 * Sends the draft by the pk on the article: the draft_pk stored by postBroadcastDraftAdd, or
	 * the pk the draft already had.
	 */
	private void sendBroadcastsDraft() {
		String url = String.format("doctors/%d/broadcastsdraft/%d/send/", DoctorProfile.getPK(), mArticle.getPk());
		KKHVolleyClient.newConnection(url).doPost(new KKHIOAgent() {
			
			@Override
			public void success(JSONObject jsonobject) {
				saveBroadcastToLocal(jsonobject);
			}
		});
	}

	private void addBroadcast() {
		String url = String.format("doctors/%d/broadcasts/add/", DoctorProfile.getPK());
		KKHVolleyClient client = KKHVolleyClient.newConnection(url);
		// The tag comes from mCurrentTagBroadcast, not the article, and is left out when its pk is
		// 0.
		if (0 != mCurrentTagBroadcast.getPk()) {
			client.addParameter("tag_pk", mCurrentTagBroadcast.getPk());
		}
		client.addParameter("category", Message.MessageType.ART.name());
		client.addParameter("title", mArticle.getTitle());
		client.addParameter("content", mArticle.getContent());
		client.addParameter("utype", "DOC");
		client.addParameter("uid", DoctorProfile.getPK());
		
		if (0 != mArticle.getPicId()) {
			// A JSONArray holding id 42 prints as [42], the same text the draft calls send.
			JSONArray pic_ids = new JSONArray();
			pic_ids.put(mArticle.getPicId());
			client.addParameter("pic_ids", pic_ids.toString());
		}

		client.doPost(new KKHIOAgent() {

			@Override
			public void success(JSONObject jsonobject) {
				saveBroadcastToLocal(jsonobject);
			}
		});
	}

	public static int getCurrentPosition() {
		return currentPosition;
	}

	public static void setCurrentPosition(int currentPosition) {
		BroadcastArticlePreviewFragment.currentPosition = currentPosition;
	}
}
