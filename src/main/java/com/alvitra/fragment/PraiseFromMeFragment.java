/*
 * Shows the list from the current doctor's doctor_friendship endorsings endpoint and lets the user
 * endorse any listed doctor from that doctor's row. onActivityCreated sets up the activity's title
 * bar, then getEndorsings loads the data, and bindData wraps each Endorser in a PraiseFromMeItem.
 * Each item's prepareView draws its row and wires the row's button to postDoctorEndorseAdd.
 * Tapping a row stores currentPosition and opens the detail screen, and onEvent later uses that
 * position to apply a reported status change. mItems is the one list shared by the adapter, the
 * rows and both update paths.
 */
package com.alvitra.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.activity.DoctorForDoctorDetailActivity;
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
import com.alvitra.utility.ThemeUtil;
import com.alvitra.utility.ToastUtil;
import com.alvitra.view.BadNetworkPopupWindow;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;
import com.alvitra.widget.SimpleListItemCollection;

import java.util.List;

import org.json.JSONObject;

public class PraiseFromMeFragment extends BaseListFragment {

	/**
	 * Backing list for mAdapter; bindData refills it, and the update paths look rows up in it by
	 * position.
	 */
	SimpleListItemCollection<PraiseFromMeItem> mItems = new SimpleListItemCollection<PraiseFromMeItem>();
	GenericListAdapter mAdapter = new GenericListAdapter(mItems);

	/**
	 * Created on the first timeout and reused afterwards, so repeated timeouts never stack popups.
	 */
	BadNetworkPopupWindow popupWindow;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_praise_me, null);
		ThemeUtil.applyTheme(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		initActionBar();
		getEndorsings();
	}

	@Override
	public void onListItemClick(ListView l, View v, final int position, long id) {
		super.onListItemClick(l, v, position, id);

		// Remembered so onEvent can find this row when a status change for this doctor is reported
		// later.
		currentPosition = position;
		Endorser endorser = (Endorser) mItems.getItem(position).getData();
		Intent intent = new Intent(getActivity(), DoctorForDoctorDetailActivity.class);
		intent.putExtra("DOCTOR_ID_TA", endorser.getPk());
		startActivity(intent);

	}

	/**
	 * The back arrow pops this fragment off the back stack instead of finishing the activity. The
	 * right-hand view is made INVISIBLE, which keeps its space in the title bar.
	 */
	private void initActionBar() {
		getActivity().setTitle(R.string.praise_from_me);

		ImageView leftView = (ImageView) getActivity().findViewById(R.id.left);
		leftView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});
		getActivity().findViewById(R.id.right).setVisibility(View.INVISIBLE);
	}

	private void getEndorsings() {
		// With a profile key of 42, the GET goes to doctors/42/doctor_friendship/endorsings/. The
		// reply's objects array is parsed by Endorser into the list handed to bindData.
		KKHVolleyClient.newConnection(String.format("doctors/%d/doctor_friendship/endorsings/", DoctorProfile.getPK())).doGet(
				new KKHIOAgent(getFragmentManager(), LoadingDialog.class) {

					@Override
					public void success(JSONObject json) {
						Endorser endorser = new Endorser(json.optJSONArray("objects"));
						bindData(endorser.getList());
					}

					@Override
					public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
						// super.failure runs first; only a timeout adds the retry popup, and other
						// errors are left to the base agent.
						super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);

						if (isTimeout) {
							showBadNetwork();
						}
					}
				});
	}

	private void showBadNetwork() {
		if (popupWindow == null) {

			// The refresh button re-runs getEndorsings, which rebuilds the list through bindData
			// on success.
			popupWindow = new BadNetworkPopupWindow(myHandler.activity) {

				@Override
				protected void onRefreshImageClick() {
					super.onRefreshImageClick();

					getEndorsings();
				}
			};
			popupWindow.show();
		} else if (!popupWindow.isShowing()) {

			popupWindow.show();
		}
	}

	private void bindData(List<Endorser> endorsers) {
		// Clearing first makes a retry replace the rows instead of appending duplicates; the
		// adapter is set again after each fill.
		mItems.clear();

		for (Endorser endorser : endorsers) {
			mItems.addItem(new PraiseFromMeItem(endorser));
		}

		setListAdapter(mAdapter);
	}

	/**
	 * Maps a status to the button's look. 0 gives the enabled like button, while 1 and 2 give
	 * gray, disabled labels (have_endorsed and like_each_other) with the liked icon. Enabling
	 * first undoes the disabled state left by an earlier status; any other value only re-enables
	 * the button and keeps its old text and drawable.
	 */
	private void setLikeShow(int status, final TextView likeShow) {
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
			likeShow.setEnabled(false);
		} else if (status == 2) {

			likeShow.setText(R.string.like_each_other);
			likeShow.setTextColor(ResUtil.getResources().getColor(R.color.text_gray));
			likeShow.setCompoundDrawablesWithIntrinsicBounds(ResUtil.getResources().getDrawable(R.drawable.liked), null, null, null);
			likeShow.setBackgroundResource(R.drawable.background_button_corners_white_no_stroke);
			likeShow.setEnabled(false);
		}
	}

	private void postDoctorEndorseAdd(final Endorser endorser) {
		// Posts doctor_id to the current doctor's add endpoint. The reply's endorse_status is
		// written onto the Endorser, and the adapter refresh runs even when indexOf finds no row.
		// A false or missing is_registered makes optBoolean return false, which shows the invite
		// dialog.
		KKHVolleyClient.newConnection(String.format("doctors/%d/doctor_friendship/add/", DoctorProfile.getPK())).addParameter("doctor_id", endorser.getPk())
				.doPost(new KKHIOAgent() {

					@Override
					public void success(JSONObject json) {
						int status = json.optInt("endorse_status");
						int position = mItems.indexOf(endorser);
						endorser.setStatus(status);
						if (position >= 0) {
							mItems.getItem(position).setData(endorser);
						}
						mAdapter.notifyDataSetChanged();

						boolean isRegistered = json.optBoolean("is_registered");
						if (!isRegistered) {
							showDialog();
						}
					}
				});
	}

	/**
	 * The positive button opens EndorsementInviteActivity, and no listener is set for the negative
	 * button here. The dialog is shown through MyHandlerManager with this fragment's handler.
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

	/*
	 * Handle list item
	 */
	class PraiseFromMeItem extends GenericListItem<Endorser> {

		/**
		 * The same layout that the constructor passes to the superclass.
		 */
		static final int LAYOUT = R.layout.endorser_item;

		public PraiseFromMeItem(Endorser endorser) {
			super(endorser, R.layout.endorser_item, true);
		}

		@Override
		public boolean isInteractive() {
			return true;
		}

		@Override
		public void prepareView(View view) {
			super.prepareView(view);

			// The click handler captures this endorser, so each row's button posts its own doctor.
			final Endorser endorser = (Endorser) this.getData();

			ImageView headerPicView = (ImageView) view.findViewById(R.id.avatar);
			TextView doctorNameSHow = (TextView) view.findViewById(R.id.doctor_name_show);
			TextView doctorTitleShow = (TextView) view.findViewById(R.id.doctor_title_show);
			TextView hospitalShow = (TextView) view.findViewById(R.id.hospital_show);
			TextView likeShow = (TextView) view.findViewById(R.id.like_show);

			doctorNameSHow.setText(endorser.getName());
			doctorTitleShow.setText(endorser.getTitle());
			hospitalShow.setText(endorser.getHospital());
			setLikeShow(endorser.getStatus(), likeShow);
			ImageManager.imageLoader(endorser.getPicUrl(), headerPicView, BitmapUtil.createCircularImageByName(endorser.getName(), headerPicView));

			likeShow.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Only accounts whose status string equals VRF or LNK may endorse; any other
					// status, including null, shows a toast instead.
					if (DoctorProfile.AccountStatus.VRF.name().equals(DoctorProfile.getStatus()) || DoctorProfile.AccountStatus.LNK.name().equals(DoctorProfile.getStatus())) {
						postDoctorEndorseAdd(endorser);
					} else {
						ToastUtil.showMidShort(getActivity(), R.string.can_not_endorse_add);
					}
				}
			});
		}
	}

	/**
	 * Starts at 0 and changes only when a row is tapped.
	 */
	int currentPosition;

	/**
	 * Checks only the row at currentPosition, and applies the event's status only when that row's
	 * key matches the event's doctor id. Events for other doctors are ignored.
	 */
	public void onEvent(UpdateDoctorListEndorserStatusEvent event) {
		Endorser endorser = (Endorser) mItems.getItem(currentPosition).getData();
		if (endorser.getPk() == event.getDoctorId()) {
			endorser.setStatus(event.getStatus());
			mItems.getItem(currentPosition).setData(endorser);
			mAdapter.notifyDataSetChanged();
		}
	}
}
