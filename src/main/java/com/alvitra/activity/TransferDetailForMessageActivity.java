/*
 * Shows the message thread for one patient transfer with one doctor and lets the user reply.
 * Loading is chained: the doctor's detail is fetched first, its success requests the thread, and
 * that success fills the list, attaches the adapter, scrolls to the end and posts an
 * acknowledgement. The list header holds the doctor's card, which opens the doctor's detail
 * screen. Sending posts the reply and appends a locally built copy of it. mItems and mAdapter
 * share one collection, so list changes only need notifyDataSetChanged.
 */
package com.alvitra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.model.DoctorDetail;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.DoctorTransferMessage;
import com.alvitra.utility.DateTimeUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.view.RoundedImageView;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransferDetailForMessageActivity extends BaseActivity implements OnClickListener {

	public static final String KEY_TRANSFER_PK = "transfer_pk";
	/**
	 * The value, one of the TYPE_ constants, is placed verbatim as a path segment of every
	 * messages URL. For example, own PK 5, type patient_receive and transfer 9 give
	 * doctors/5/patient_receive/9/messages/.
	 */
	public static final String KEY_TRANSFER_TYPE = "transfer_type";
	public static final String TYPE_PATIENT_RECEIVE = "patient_receive";
	public static final String TYPE_PATIENT_TRANSFER = "patient_transfer";

	ListView mListView;
	RoundedImageView mDoctorHeaderPic;
	TextView mDoctorNameView;
	TextView mDoctorTitleView;
	TextView mDoctorHospitalAndDepartmentView;
	
	EditText mReplyView;
	TextView mSendBtn;

	ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
	GenericListAdapter mAdapter = new GenericListAdapter(mItems);

	/**
	 * Set only in getDoctorDetail's success callback. bindData and MessageItem read it, and both
	 * run after that point.
	 */
	DoctorDetail mDoctor;
	long mTransferPk;
	long mDoctorPk;
	String mTransferType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_transfer_detail_4_message);
		initActionBar();
		initViews();
		initData();
		getDoctorDetail();
	}

	private void initActionBar() {
		ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
		TextView tv = (TextView) findViewById(R.id.title);
		tv.setText(ResUtil.getResources().getString(R.string.transfer_detail));
		findViewById(R.id.left).setOnClickListener(this);
	}

	private void initViews() {
		mListView = (ListView) findViewById(R.id.list);
		mReplyView = (EditText) findViewById(R.id.reply_et);
		mSendBtn = (TextView) findViewById(R.id.send_btn);
		// Send starts grey and disabled; only the TextWatcher below turns it on.
		mSendBtn.setTextColor(ResUtil.getResources().getColor(R.color.text_gray_ac));
		mSendBtn.setEnabled(false);
		
		View headerView = LayoutInflater.from(this).inflate(R.layout.header_4_activity_transfer_detail_message, null);
		mDoctorHeaderPic = (RoundedImageView) headerView.findViewById(R.id.avatar_riv);
		mDoctorNameView = (TextView) headerView.findViewById(R.id.name_tv);
		mDoctorTitleView = (TextView) headerView.findViewById(R.id.title_tv);
		mDoctorHospitalAndDepartmentView = (TextView) headerView.findViewById(R.id.hospital_and_department_tv);
		headerView.findViewById(R.id.header_layout).setOnClickListener(this);
		
		// Added before setAdapter, which only runs once messages load. Until then the list shows
		// nothing, header included.
		mListView.addHeaderView(headerView);
		mSendBtn.setOnClickListener(this);
		mReplyView.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Runs on every change, including programmatic ones such as the setText("") after
				// a successful send, and keeps colour and enabled state in step.
				if (StringUtil.isNotBlank(s)) {
					mSendBtn.setTextColor(ResUtil.getResources().getColor(R.color.apple_green));
					mSendBtn.setEnabled(true);
				} else {
					mSendBtn.setTextColor(ResUtil.getResources().getColor(R.color.text_gray_ac));
					mSendBtn.setEnabled(false);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		mReplyView.setOnClickListener(this);
	}

	private void initData() {
		// Absent extras default to 0 or null. A null type is formatted into the URLs as the text
		// null.
		mTransferPk = getIntent().getLongExtra(KEY_TRANSFER_PK, 0);
		mDoctorPk = getIntent().getLongExtra("DOCTOR_ID", 0);
		mTransferType = getIntent().getStringExtra(KEY_TRANSFER_TYPE);
	}

	private void bindData() {
		ImageManager.imageLoader(mDoctor.getPicUrl(), mDoctorHeaderPic, R.drawable.ic_headpic_dor_default);
		mDoctorNameView.setText(mDoctor.getName());
		mDoctorTitleView.setText(mDoctor.getTitle());
		// Hospital and department are joined with one space; a null part prints as null.
		mDoctorHospitalAndDepartmentView.setText(mDoctor.getHospital() + " " + mDoctor.getDepartment());
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.left:
			finish();
			break;
		case R.id.header_layout:
			MobclickAgent.onEvent(myHandler.activity, "My_Transfer_Doctor_Note_Doctor_Detail_Clicked");
			Intent intent = new Intent(TransferDetailForMessageActivity.this, DoctorDetailActivity.class);
			intent.putExtra("DOCTOR_ID", mDoctorPk);
			startActivity(intent);
			break;
		case R.id.send_btn:
			// Disabled before the request so repeated taps cannot post the same text twice; both
			// the success and failure callbacks turn it back on.
			mSendBtn.setEnabled(false);
			postCreateTransferMessage(mReplyView.getText().toString());
			break;
		case R.id.reply_et:
			MobclickAgent.onEvent(myHandler.activity, "My_Transfer_Doctor_Note_Reply");
			// The scroll runs 300 ms later through myHandler instead of at once.
			myHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					scrollMyListViewToBottom();
				}
			}, 300);
			break;
		default:
			break;
		}
	}
	
	private void scrollMyListViewToBottom() {
	    if(mListView != null) {
	    	// Posted to the list's own queue so it runs after pending layout, for example after
	    	// notifyDataSetChanged has added a row.
	    	mListView.post(new Runnable() {
		        @Override
		        public void run() {
		            // Select the last row so it will scroll into view...
		        	mListView.setSelection(mListView.getBottom());
		        }
		    });
	    }
	}

	private void getDoctorDetail() {
		// Only this request gives its agent the activity and TITLE_LOADING; the later requests use
		// the no-argument agent.
		KKHVolleyClient.newConnection(String.format("doctors/%d/", mDoctorPk)).doGet(new KKHIOAgent(this, KKHIOAgent.TITLE_LOADING) {

			@Override
			public void success(JSONObject object) {
				mDoctor = new DoctorDetail(object);
				// Messages are requested before the header is bound. mDoctor is already set at
				// that point, so rows rendered later can read the doctor's name.
				getDoctorTransferMessages();
				bindData();
			}

		});
	}

	private void getDoctorTransferMessages() {
		// The path carries the user's PK from DoctorProfile, the transfer type and the transfer
		// PK, while receiver_pk names the other doctor.
		KKHVolleyClient.newConnection(
				String.format("doctors/%d/%s/%d/messages/", DoctorProfile.getPK(), mTransferType, mTransferPk))
				.addParameter("receiver_pk", mDoctorPk).doGet(new KKHIOAgent() {
					@Override
					public void success(JSONObject jsonObj) {
						 JSONArray array = jsonObj.optJSONArray("objects");
					     // A missing or empty objects array leaves any existing items in place
					     // instead of clearing them.
					     if (array != null && array.length() > 0) {
					    	 mItems.clear();
					    	 for (int i = 0; i < array.length(); i++) {
									JSONObject obj = array.optJSONObject(i);
									mItems.addItem(new MessageItem(new DoctorTransferMessage(obj)));
							 }
					     }
					     // The adapter is set on every successful load, even one with no items, so
					     // the header becomes visible either way.
					     mListView.setAdapter(mAdapter);
					     scrollMyListViewToBottom();
					     // The ack is sent only after a successful load, and its response is
					     // ignored.
					     postTransferMessageAck();
					}
				});
	}
	
	private void postCreateTransferMessage(final String content) {
		KKHVolleyClient.newConnection(
				String.format("doctors/%d/%s/%d/messages/create/", DoctorProfile.getPK(), mTransferType, mTransferPk))
				.addParameter("content", content)
				.addParameter("receiver_pk", mDoctorPk).doPost(new KKHIOAgent() {

					@Override
					public void success(JSONObject jsonObj) {
						// Send is re-enabled first, then setText("") fires the TextWatcher. The
						// watcher sees blank text and disables Send again, so it ends grey and off
						// until new input.
						mSendBtn.setEnabled(true);
						mReplyView.setText("");
						// The appended row is built from the sent text, the current timestamp and
						// the user's PK rather than from the response, and it is marked as read.
						DoctorTransferMessage message = new DoctorTransferMessage();
						message.setContent(content);
						message.setTs(DateTimeUtil.getNowTS());
						message.setSenderPk(DoctorProfile.getPK());
						message.setHasUnread(false);
						mItems.addItem(new MessageItem(message));
						mAdapter.notifyDataSetChanged();
						scrollMyListViewToBottom();
					}

					@Override
					public void failure(boolean isTimeout, int errorCode,
					             String errorMsgToUser, JSONObject res) {
						super.failure(isTimeout, errorCode, errorMsgToUser, res);
						// The superclass failure handling runs first. The typed text is kept, so
						// the same reply can be sent again.
						mSendBtn.setEnabled(true);
					}
				});
	}
	
	private void postTransferMessageAck() {
		KKHVolleyClient.newConnection(
				String.format("doctors/%d/%s/%d/messages/ack/", DoctorProfile.getPK(), mTransferType, mTransferPk))
				.addParameter("receiver_pk", mDoctorPk).doPost(new KKHIOAgent() {

					@Override
					public void success(JSONObject object) {
					}

				});
	}

	/**
	 * A non-interactive row for one message. Its name is a fixed label for the user's own
	 * messages, or mDoctor's name for messages from the other doctor.
	 */
	class MessageItem extends GenericListItem<DoctorTransferMessage> {

		final static int LAYOUT = R.layout.item_message_4_transfer;

		public MessageItem(DoctorTransferMessage message) {
			super(message, LAYOUT, false);

		}

		@Override
		public boolean isInteractive() {
			return false;
		}

		@Override
		public void prepareView(View view) {
			super.prepareView(view);
			DoctorTransferMessage message = getData();
			ViewHolder holder;
			// Reuses the holder cached in the view's tag. For a fresh view, a new holder's
			// constructor stores itself as the tag.
			if (view.getTag() != null && view.getTag() instanceof ViewHolder) {
				holder = (ViewHolder) view.getTag();
			} else {
				holder = new ViewHolder(view);
			}
			// A sender that matches neither PK leaves the name view as it was.
			if (message.getSenderPk() == DoctorProfile.getPK()) {
				holder.nameView.setText("我");
			} else if (message.getSenderPk() == mDoctorPk) {
				holder.nameView.setText(mDoctor.getName());
			}
			
			holder.timeView.setText(DateTimeUtil.convertTimeForConversationList(message.getTs()));
			holder.contentView.setText(message.getContent());
		}

		class ViewHolder {
			TextView nameView;
			TextView timeView;
			TextView contentView;

			ViewHolder(View view) {
				nameView = (TextView) view.findViewById(R.id.item_name_tv);
				timeView = (TextView) view.findViewById(R.id.item_time_tv);
				contentView = (TextView) view.findViewById(R.id.item_message_detail);
				view.setTag(this);
			}
		}

	}
}
