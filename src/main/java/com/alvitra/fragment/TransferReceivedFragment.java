package com.alvitra.fragment;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.activity.ConversationDetailActivity;
import com.alvitra.activity.PictureAlbumActivity;
import com.alvitra.activity.TransferDetailForMessageActivity;
import com.alvitra.dialog.KKHAlertDialogFragment;
import com.alvitra.dialog.KKHDialogEditTextFragment;
import com.alvitra.event.UpdateTransferHistoryListEvent;
import com.alvitra.event.UpdateTransferReceivedEvent;
import com.alvitra.greenDao.Conversation;
import com.alvitra.greenDao.Message;
import com.alvitra.greenDao.repository.ConversationRepository;
import com.alvitra.greenDao.repository.MessageRepository;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.Album;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.PauseData;
import com.alvitra.model.Tag;
import com.alvitra.model.Transfer;
import com.alvitra.utility.BitmapUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.view.ExpandableHeightGridView;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.apmem.tools.layouts.FlowLayout;
import org.json.JSONObject;

public class TransferReceivedFragment extends BaseFragment {

	ComplexListItemCollection<TransferPreviewFragment.AlbumItem> mAlbumItems = new ComplexListItemCollection<TransferPreviewFragment.AlbumItem>();
	GenericListAdapter mAlbumAdapter = new GenericListAdapter(mAlbumItems);

	long mTransferPk;
	long mDoctorPk;
	Transfer.TransferReceived mTransferReceived;

	TextView mStatusDescShow;
	TextView mFromDoctorNameShow;
	TextView mDeclineMessageShow;
	Button mBtn1;
	Button mBtn2;

	ImageView mAvatarImage;
	TextView mNameShow;
	View mRedDot;
	TextView mSexAgeRegionShow;
	FlowLayout mFlowLayout;
	ExpandableHeightGridView mAlbumGridView;

	View mDoctorInfoLayout;
	View mDiseaseLayout;
	View mAlbumLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTransferPk = getArguments().getLong("PARAMS_TRANSFER_PK");
		mDoctorPk = getArguments().getLong("DOCTOR_ID");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_transfer_preview, null);
		mDoctorInfoLayout = view.findViewById(R.id.doctor_info_layout);
		mDoctorInfoLayout.setVisibility(View.VISIBLE);
		mFromDoctorNameShow = (TextView) view
				.findViewById(R.id.from_doctor_name_show);
		mRedDot = view.findViewById(R.id.red_dot);
		mStatusDescShow = (TextView) view.findViewById(R.id.status_desc_show);
		mAvatarImage = (ImageView) view.findViewById(R.id.avatar);
		mNameShow = (TextView) view.findViewById(R.id.name_show);
		mSexAgeRegionShow = (TextView) view
				.findViewById(R.id.sex_age_region_show);
		mDiseaseLayout = view.findViewById(R.id.disease_layout);
		mFlowLayout = (FlowLayout) view.findViewById(R.id.flow_layout);
		mAlbumLayout = view.findViewById(R.id.album_layout);
		mAlbumGridView = (ExpandableHeightGridView) view
				.findViewById(R.id.album_grid_view);
		mBtn1 = (Button) view.findViewById(R.id.btn_1);
		mBtn2 = (Button) view.findViewById(R.id.btn_2);
		mDeclineMessageShow = (TextView) view
				.findViewById(R.id.decline_message_show);

		ThemeUtil.applyTheme(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		initActionBar();
		getTransferDetail();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		eventBus.post(new UpdateTransferHistoryListEvent());
		MyApplication.getInstance().session.put("TAG_PICTURE_ALBUM", null);
	}

	private void initActionBar() {
		getActivity().setTitle(R.string.transfer_info);
		ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
		mLeftView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
	}

	private void getTransferDetail() {
		KKHVolleyClient
				.newConnection(
						String.format(
								"doctors/%d/patient_receive/%d/",
								DoctorProfile.getPK(), mTransferPk))
				.doGet(new KKHIOAgent(getActivity(), KKHIOAgent.TITLE_LOADING) {

					@Override
					public void success(JSONObject json) {
						mTransferReceived = new Transfer.TransferReceived(json);
						bindData();
					}
				});
	}

	private void bindData() {
		mBtn1.setVisibility(View.GONE);
		mBtn2.setVisibility(View.GONE);
		
		mFromDoctorNameShow.setText(String.format("来自%s医生",
				mTransferReceived.getTransferDoctorName()));
		if (mTransferReceived.isHasNewMessage()) {
			mRedDot.setVisibility(View.VISIBLE);
		} else {
			mRedDot.setVisibility(View.GONE);
		}
		mStatusDescShow.setText(mTransferReceived.getStatusDesc());
		if (StringUtil.isNotBlank(mTransferReceived.getDeclineMessage())) {
			mDeclineMessageShow.setText(String.format("拒绝理由：%s",
					mTransferReceived.getDeclineMessage()));
		}
		ImageManager.imageLoader(mTransferReceived.getHeaderPic(), mAvatarImage,
				BitmapUtil.createCircularImageByName(mTransferReceived.getTransferDoctorName(), mAvatarImage));
		if (StringUtil.isNotBlank(mTransferReceived.getName())) {
			String name = mTransferReceived.getName();
			if (mTransferReceived.getName().length() > 5) {
				name = mTransferReceived.getName().substring(0, 5) + "...";
			}
			mNameShow.setText(name);
		}
		if (StringUtil.isNotBlank(mTransferReceived.getSex())
				|| StringUtil.isNotBlank(mTransferReceived.getAge())
				|| StringUtil.isNotBlank(mTransferReceived.getAddress())) {
			mSexAgeRegionShow.setVisibility(View.VISIBLE);
			mSexAgeRegionShow.setText(String.format("%s %s %s",
					StringUtil.isNotBlank(mTransferReceived.getSex()) ? mTransferReceived.getSex() : "",
					mTransferReceived.getAge() != 0 ? mTransferReceived.getAge() + "岁" : "",
					StringUtil.isNotBlank(mTransferReceived.getAddress()) ? mTransferReceived.getAddress() : ""));
		}
		int tagSize = mTransferReceived.getTags().size();
		if (tagSize > 0) {
			mDiseaseLayout.setVisibility(View.VISIBLE);
		}
		mFlowLayout.removeAllViews();
		for (int i = 0; i < tagSize; i++) {
			mFlowLayout.addView(SystemServiceUtil.addTextView(
					R.layout.tag_name_transfer_item, ((Tag) mTransferReceived
							.getTags().get(i)).getName(), 7));
		}
		int albumSize = mTransferReceived.getAlbums().size();
		if (albumSize > 0) {
			mAlbumGridView.setEnabled(false);
			mAlbumLayout.setVisibility(View.VISIBLE);
		}
		mAlbumItems.clear();
		if (albumSize > 4) {
			albumSize = 4;
		}
		for (int i = 0; i < albumSize; i++) {
			mAlbumItems.addItem(new TransferPreviewFragment.AlbumItem(
					(Album) mTransferReceived.getAlbums().get(i)));
		}
		mAlbumGridView.setAdapter(mAlbumAdapter);
		MyApplication.getInstance().session
				.put("TAG_PICTURE_ALBUM", mTransferReceived
				.getAlbums());
		
		mStatusDescShow.setTextColor(ResUtil.getResources().getColor(R.color.text_gray));
		if (Transfer.TransferType.PND.name().equals(mTransferReceived.getStatus())) {
			mBtn1.setVisibility(View.VISIBLE);
			mBtn2.setVisibility(View.VISIBLE);
			mBtn1.setText(R.string.accept);
			mBtn2.setText(R.string.reject);
			mStatusDescShow.setTextColor(ResUtil.getResources().getColor(R.color.orange));
			mBtn1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MobclickAgent.onEvent(myHandler.activity, "My_Transfer_Receive_Approved_Button");
					if (mTransferReceived.getGiftAmount() > 0) {
						KKHAlertDialogFragment dialogFragment = new KKHAlertDialogFragment();
						dialogFragment.setSupportCancel(true);
						dialogFragment.setMessage(String
								.format(ResUtil.getStringRes(R.string.transfer_minus_apple),
										mTransferReceived.getGiftAmount()));
						dialogFragment
								.setPositiveButtonText(ResUtil
										.getStringRes(R.string.accept));
						dialogFragment
								.setPositiveButton(new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										MobclickAgent.onEvent(myHandler.activity, "My_Transfer_Receive_Approved_Dialog_Confirm");
										postReceiveReceive();
									}
								});
						dialogFragment
								.setNegativeButtonText(ResUtil
										.getStringRes(R.string.cancel));
						dialogFragment
								.setNegativeButton(new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										MobclickAgent.onEvent(myHandler.activity, "My_Transfer_Receive_Approved_Dialog_Cancel");
									}
								});
						MyHandlerManager.showDialog(myHandler,
								dialogFragment);
					} else {
						postReceiveReceive();
					}
				}
			});
			mBtn2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MobclickAgent.onEvent(myHandler.activity, "My_Transfer_Receive_Decline_Button");
					final KKHDialogEditTextFragment dialogEditTextFragment = new KKHDialogEditTextFragment();
					dialogEditTextFragment
							.setTitle(ResUtil
									.getStringRes(R.string.title_decline_transfer));
					dialogEditTextFragment.setHintText(ResUtil
							.getStringRes(R.string.hint_decline_msg));
					dialogEditTextFragment.setSupportNegativeBtn(true);
					dialogEditTextFragment.setNegativeBtnText(ResUtil
							.getStringRes(R.string.cancel));
					dialogEditTextFragment
							.setNegativeBtnListener(new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									MobclickAgent.onEvent(myHandler.activity, "My_Transfer_Receive_Decline_Dialog_Cancel");
								}
							});
					dialogEditTextFragment.setPositiveBtnText(ResUtil
							.getStringRes(R.string.sure));
					dialogEditTextFragment
							.setPositiveBtnListener(new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									String declineMsg = dialogEditTextFragment
											.getTextEdit();
									Map<String, String> map = new HashMap<String,String>();
									map.put("decline_message", declineMsg);
									MobclickAgent.onEvent(myHandler.activity, "My_Transfer_Receive_Decline_Dialog_Confirm", map);
									postReceiveDecline(declineMsg);
								}
							});
					MyHandlerManager.showDialog(myHandler,
							dialogEditTextFragment);
				}
			});
		} else if (Transfer.TransferType.RCV.name().equals(mTransferReceived.getStatus())) {
			mBtn1.setVisibility(View.VISIBLE);
			mBtn2.setVisibility(View.VISIBLE);
			mBtn1.setText(R.string.send_msg);
			mBtn2.setText(R.string.review_transfer);
			mBtn1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MobclickAgent.onEvent(myHandler.activity, "My_Transfer_Receive_Send_Message_Button");
					Conversation conversation = ConversationRepository.getConversationByChatId(Message.combinationPatientType(mTransferReceived.getPatientPk()));
					if (conversation == null) {
						postConversationAdd();
					} else {
						gotoConversationDetail();
					}
				}
			});
			mBtn2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MobclickAgent.onEvent(myHandler.activity, "My_Transfer_Receive_Rating_Button");
					Fragment fragment = new TransferRatingFragment();
					Bundle args = new Bundle();
					args.putLong("PARAMS_TRANSFER_PK", mTransferPk);
					args.putInt("PARAMS_TRANSFER_EVALUATION_TYPE", mTransferReceived.getEvaluationType());
					args.putString("PARAMS_TRANSFER_EVALUATION_CONTENT", mTransferReceived.getEvaluationContent());
					fragment.setArguments(args);
					
					MyHandlerManager.gotoFragment(myHandler, R.id.main,
							fragment);
				}
			});
		} else if (Transfer.TransferType.DCL.name().equals(mTransferReceived.getStatus())) {
			mDeclineMessageShow.setVisibility(View.VISIBLE);
		}

		mDoctorInfoLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(myHandler.activity, "My_Transfer_Receive_Doctor_Note_Clicked");
				Intent intent = new Intent(getActivity(),
						TransferDetailForMessageActivity.class);
				intent.putExtra("DOCTOR_ID", mDoctorPk);
				intent.putExtra("transfer_pk", mTransferPk);
				intent.putExtra("transfer_type", "patient_receive");
				startActivity(intent);
				mRedDot.setVisibility(View.GONE);
			}
		});

		mAlbumGridView.setEnabled(false);
		mAlbumGridView.setClickable(false);
		mAlbumGridView.setFocusable(false);
		mAlbumLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(myHandler.activity, "My_Transfer_Receive_View_History_Pictures_Clicked");
				Intent intent = new Intent(getActivity(),
						PictureAlbumActivity.class);
				intent.putExtra("PARAMS_TITLE", R.string.history_album);
				startActivity(intent);
			}
		});
	}

	private void postReceiveReceive() {
		KKHVolleyClient
				.newConnection(
						String.format(
								"doctors/%d/patient_receive/%d/receive/",
								DoctorProfile.getPK(), mTransferPk))
				.doPost(new KKHIOAgent(getActivity(), KKHIOAgent.TITLE_LOADING) {

					@Override
					public void success(JSONObject json) {
						JSONObject object = json
								.optJSONObject("message");
						if (object != null) {
							Message message = new Message();
							message.setMessage(object);
							MessageRepository.saveMessage(message);
						}
						getTransferDetail();
					}

					@Override
					public void failure(boolean isTimeout, int errorCode,
							String errorMsgToUser, JSONObject jsonObject) {
						super.failure(isTimeout, errorCode, errorMsgToUser,
								jsonObject);
						if (StringUtil.isNotBlank(errorMsgToUser)) {
							if (4001 != errorCode && 4004 != errorCode) {
								getTransferDetail();
							}
							KKHAlertDialogFragment dialogFragment = new KKHAlertDialogFragment();
							dialogFragment.setSupportCancel(true);
							dialogFragment.setMessage(errorMsgToUser);
							dialogFragment.setNegativeButtonText(ResUtil
									.getStringRes(R.string.i_know));
							dialogFragment
									.setNegativeButton(new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											MobclickAgent.onEvent(myHandler.activity, "My_Transfer_Receive_Approved_Dialog_Confirm_Failed_i_know");
										}
									});
							if(4004 == errorCode) {
								dialogFragment.setPositiveButtonText(ResUtil
										.getStringRes(R.string.direct_rejection));
								dialogFragment.setPositiveButton(new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										MobclickAgent.onEvent(myHandler.activity, "My_Transfer_Receive_Approved_Dialog_Confirm_Failed_Decline");
										postReceiveDecline("");
									}
								});
							}
							MyHandlerManager.showDialog(myHandler,
									dialogFragment);
						}
					}
				});
	}

	private void postReceiveDecline(String declineMsg) {
		KKHVolleyClient
				.newConnection(
						String.format(
								"doctors/%d/patient_receive/%d/decline/",
								DoctorProfile.getPK(), mTransferPk))
				.addParameter("decline_message", declineMsg)
				.doPost(new KKHIOAgent(getActivity(), KKHIOAgent.TITLE_LOADING) {
					@Override
					public void success(JSONObject json) {
						getTransferDetail();
					}

					@Override
					public void failure(boolean isTimeout, int errorCode,
							String errorMsgToUser, JSONObject jsonObject) {
						super.failure(isTimeout, errorCode, errorMsgToUser,
								jsonObject);
						if (StringUtil.isNotBlank(errorMsgToUser)) {
							if (4002 == errorCode || 4003 == errorCode) {
								getTransferDetail();
							}
							KKHAlertDialogFragment dialogFragment = new KKHAlertDialogFragment();
							dialogFragment.setSupportCancel(true);
							dialogFragment.setMessage(errorMsgToUser);
							dialogFragment.setNegativeButtonText(ResUtil
									.getStringRes(R.string.i_know));
							dialogFragment
									.setNegativeButton(new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									});
							MyHandlerManager.showDialog(myHandler,
									dialogFragment);
						}
					}
				});
	}

	private void postConversationAdd() {
		KKHVolleyClient
				.newConnection("conversations/add/")
				.addParameter("patient_pk", mTransferReceived.getPatientPk())
				.addParameter("doctor_pk", DoctorProfile.getPK())
				.doPost(new KKHIOAgent() {
					@Override
					public void success(JSONObject json) {
						gotoConversationDetail();
					}
				});
	}

	private void gotoConversationDetail() {
		PauseData pauseData = new PauseData();
		pauseData.setClassName(ConversationDetailActivity.class);
		pauseData.setBundle(ConversationListFragment
				.getConversationBundle(Message.combinationPatientType(mTransferReceived.getPatientPk())));
		MyHandlerManager.gotoActivity(myHandler, pauseData);
	}
	
	public void onEvent(UpdateTransferReceivedEvent event) {
		getTransferDetail();
	}
}
