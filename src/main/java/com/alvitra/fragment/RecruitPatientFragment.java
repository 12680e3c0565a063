/*
 * Shows a doctor's patient-recruiting stages as a list and lets them fetch a WeChat QR code for
 * recruiting. Once the activity is created, the action bar is set up and the stage list is
 * requested. Each successful reply rebuilds RecruitingProgress, and bindData turns each stage into
 * one of two row types by status code. PRC and SUC stages become progress rows with a bar and the
 * remaining days; every other stage becomes a plain row with a success or fail badge. Tapping a
 * SUC progress row or a CMP plain row replaces the main container with ShowApplePackageFragment on
 * the back stack, and an UpdateRecruitingStatusEvent repeats the fetch and rebuild.
 */
package com.alvitra.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.dialog.QRCodeDialogFragment;
import com.alvitra.event.UpdateRecruitingStatusEvent;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.RecruitingProgress;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class RecruitPatientFragment extends BaseListFragment {

	/**
	 * This object is replaced wholesale on each successful fetch, and bindData reads only its
	 * recruiting list.
	 */
	RecruitingProgress recruitingProgress;
    Button recruitBtn;

	/**
	 * The adapter wraps this same collection, so bindData clears and refills mItems in place
	 * rather than building a new adapter.
	 */
	ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
	GenericListAdapter mAdapter = new GenericListAdapter(mItems);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_recruit_patient, null);
        recruitBtn = (Button) view.findViewById(R.id.recruit_btn);
        recruitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobclickAgent.onEvent(myHandler.activity, "RecruitStage_QR");
                // The QR image URL is fetched anew on every tap, under a LoadingDialog shown
                // through the activity's fragment manager.
                getWXQRPicUrl();
            }
        });
        ThemeUtil.applyTheme(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initActionBar();
		// The action-bar views are looked up in the activity, so initActionBar runs here, after
		// the activity is created; the progress request follows.
		getRecruitingProgress();
    }

    private void getWXQRPicUrl() {
        KKHVolleyClient.newConnection(String.format("doctors/%d/wxqrpicurl/", DoctorProfile.getPK()))
                .doGet(new KKHIOAgent(getActivity().getFragmentManager(), LoadingDialog.class) {
                    @Override
                    public void success(JSONObject json) {
                        // optString yields "" when qr_url is missing, and the dialog is shown with
                        // that value all the same.
                        String qrUrl = json.optString("qr_url");
                        QRCodeDialogFragment alert = new QRCodeDialogFragment();
                        alert.setQrCodeUrl(qrUrl);
                        MyHandlerManager.showDialog(myHandler, alert);
                    }
                });
    }
	private void getRecruitingProgress() {
		KKHVolleyClient.newConnection(
				String.format("doctors/%d/promotions/recruit_patient_stage/",
						DoctorProfile.getPK())).doGet(
				new KKHIOAgent(getActivity(), KKHIOAgent.TITLE_LOADING) {
					@Override
					public void success(JSONObject json) {
						recruitingProgress = new RecruitingProgress(json);
						bindData();
					}
				});
	}

	/**
	 * Because the list is cleared before it is refilled, repeated fetches do not duplicate rows.
	 * An empty stage list leaves mItems empty, yet the adapter is still set, as it is on every
	 * bind.
	 */
	private void bindData() {
		mItems.clear();
		if (!recruitingProgress.getRecruitingList().isEmpty()) {
			for (RecruitingProgress rp : recruitingProgress.getRecruitingList()) {
				// Only PRC and SUC stages get a progress row; a code such as "CMP" or "FAL" falls
				// through to RecruitItem.
				if (RecruitingProgress.RecruitingStatus.PRC.name().equals(
						rp.getStatusCode())
						|| RecruitingProgress.RecruitingStatus.SUC.name()
								.equals(rp.getStatusCode())) {
					mItems.addItem(new RecruitingItem(rp));
				} else {
					mItems.addItem(new RecruitItem(rp));
				}
			}
		}
		setListAdapter(mAdapter);
	}

	private void initActionBar() {
		getActivity().setTitle(R.string.recruit_patient);
		ImageView actionBarLeftView = (ImageView) getActivity().findViewById(
				R.id.left);
		TextView actionBarRightView = (TextView) getActivity().findViewById(
				R.id.right);
		actionBarRightView.setVisibility(View.INVISIBLE);
		actionBarLeftView.setVisibility(View.VISIBLE);
		actionBarLeftView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myHandler.activity.finish();
			}
		});
	}

	/**
	 * Repeats the progress request, so the list is rebuilt whenever an UpdateRecruitingStatusEvent
	 * is delivered here.
	 */
	public void onEvent(UpdateRecruitingStatusEvent event) {
		getRecruitingProgress();
	}

	/**
	 * Row for stages in progress or succeeded. isInteractive returns false, and taps are handled
	 * by the listener on out_layout, which acts only for SUC.
	 */
	private class RecruitingItem extends GenericListItem<RecruitingProgress> {

		static final int LAYOUT = R.layout.recruiting_item;


		public RecruitingItem(RecruitingProgress rp) {
			super(rp, R.layout.recruiting_item, true);
		}

		@Override
		public boolean isInteractive() {
			return false;
		}

		@Override
		public void prepareView(View view) {
			super.prepareView(view);
			final RecruitingProgress rp = (RecruitingProgress) getData();
			View outLayout = view.findViewById(R.id.out_layout);
            outLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (RecruitingProgress.RecruitingStatus.SUC.name().equals(rp.getStatusCode())) {
						showApplePackage(rp);
					}
				}
			});
			TextView nameAndTitleView = (TextView) view
					.findViewById(R.id.name_and_title_show);
			ProgressBar progressBar = (ProgressBar) view
					.findViewById(R.id.progress);
			TextView recruitedStatusView = (TextView) view
					.findViewById(R.id.recruited_status_show);
			TextView restTimeView = (TextView) view
					.findViewById(R.id.rest_time_show);
			ImageView recruitingStatusImg = (ImageView) view
					.findViewById(R.id.status_bag_img);
            TextView shareTipsView = (TextView) view.findViewById(R.id.share_tips_show);
			nameAndTitleView.setText(rp.getName() + "："
					+ rp.getTitle());
			// Integer percentage of the required patients already recruited: 3 of 8 gives 300 / 8
			// = 37.
			progressBar.setProgress(rp.getPatientAmountRecruited() * 100
					/ rp.getPatientAmountRequired());
			recruitedStatusView
					.setText(String.format(
							ResUtil.getStringRes(R.string.recruit_status),
							rp.getPatientAmountRecruited(),
							rp.getPatientAmountRequired()));
			changeTextSize(rp.getRestDays(), restTimeView);
            // A SUC stage gets the full bag image and the share tip; a PRC stage gets the faded
            // image and the win tip.
            if (RecruitingProgress.RecruitingStatus.SUC.name().equals(rp.getStatusCode())) {
                recruitingStatusImg.setImageResource(R.drawable.recruiting_bag);
                shareTipsView.setText(R.string.share_apple_bags);
            } else {
                recruitingStatusImg.setImageResource(R.drawable.recruiting_bag_alpha);
                shareTipsView.setText(R.string.win_apple_bags);
            }
		}

		/**
		 * Builds the remaining-days text and draws the day number at twice the normal size. For 12
		 * days, dayStr is "12", and the span starts at its index in the formatted rest_days string
		 * and covers two characters. For 0 days, the last_day string is used and the search is for
		 * "1", whose single character matches String.valueOf(0).length().
		 */
		private void changeTextSize(int restDays, TextView textView) {
			String restDaysStr;
			String dayStr;
			if (restDays == 0) {
				restDaysStr = ResUtil.getStringRes(R.string.last_day);
				dayStr = "1";
			} else {
				restDaysStr = String.format(
						ResUtil.getStringRes(R.string.rest_days), restDays);
				dayStr = String.valueOf(restDays);
			}
			// indexOf returns the first match, so the span lands where the number's digits first
			// appear in the text.
			int startIndex = restDaysStr.indexOf(dayStr);
			int restDaysLength = String.valueOf(restDays).length();
			Spannable span = new SpannableString(restDaysStr);
			span.setSpan(new RelativeSizeSpan(2f), startIndex, startIndex
					+ restDaysLength,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			textView.setText(span);
		}
	}

	/**
	 * Row for stages that are neither PRC nor SUC. Only CMP rows react to a tap, logging an
	 * analytics event before opening the package page.
	 */
	private class RecruitItem extends GenericListItem<RecruitingProgress> {
		static final int LAYOUT = R.layout.recruit_item;


		public RecruitItem(RecruitingProgress rp) {
			super(rp, R.layout.recruit_item, true);
		}

		@Override
		public boolean isInteractive() {
			return true;
		}

		@Override
		public void prepareView(View view) {
			super.prepareView(view);
			final RecruitingProgress rp = (RecruitingProgress) getData();
			View outLayout = view.findViewById(R.id.out_layout);
			outLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (RecruitingProgress.RecruitingStatus.CMP.name().equals(
							rp.getStatusCode())) {
                        MobclickAgent.onEvent(myHandler.activity, "RecruitStage_Click_To_Share");
						showApplePackage(rp);
					}
				}
			});
			TextView nameAndTitleView = (TextView) view
					.findViewById(R.id.name_and_title_show);
			ImageView statusImage = (ImageView) view
					.findViewById(R.id.status_img);
			nameAndTitleView.setText(rp.getName() + "："
					+ rp.getTitle());
			// CMP and FAL each show their badge, and any other code hides the image with GONE so
			// that it takes no space.
			if (RecruitingProgress.RecruitingStatus.CMP.name().equals(
					rp.getStatusCode())) {
				statusImage.setVisibility(View.VISIBLE);
				statusImage.setImageResource(R.drawable.recruit_success);
			} else if (RecruitingProgress.RecruitingStatus.FAL.name().equals(
					rp.getStatusCode())) {
				statusImage.setVisibility(View.VISIBLE);
				statusImage.setImageResource(R.drawable.recruit_fail);
			} else {
				statusImage.setVisibility(View.GONE);
			}
		}
	}


	/**
	 * Replaces the R.id.main container with ShowApplePackageFragment, passing the stage's key and
	 * bag URL, and the back-stack entry lets back return to this list. RECRUIT_MISSION_STATUS is
	 * put only for CMP, so SUC stages leave it absent, while IS_FROM_RECRUITING is always true
	 * from here.
	 */
	private void showApplePackage(RecruitingProgress rp) {
		String url = rp.getBagUrl();
		Fragment fm = new ShowApplePackageFragment();
		Bundle bundle = new Bundle();
		bundle.putLong("PK", rp.getPk());
		bundle.putString("url", url);
		if (RecruitingProgress.RecruitingStatus.CMP.name().equals(
				rp.getStatusCode())) {
			bundle.putBoolean("RECRUIT_MISSION_STATUS", true);
		}
        bundle.putBoolean("IS_FROM_RECRUITING", true);
		fm.setArguments(bundle);
		getFragmentManager().beginTransaction().replace(R.id.main, fm)
				.addToBackStack(null).commit();
	}

}
