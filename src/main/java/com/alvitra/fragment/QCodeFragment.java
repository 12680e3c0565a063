/*
 * Lets a doctor redeem a promo code and look at past awards. The text watcher enables the redeem
 * button only while the field holds non-blank text. A tap logs an analytics event, hides the
 * keyboard and posts the trimmed code with the doctor's key. The reply either opens a web page for
 * the award or shows the server's message in a dialog. The action bar gets a back arrow that
 * finishes the activity and a history link to a per-doctor awards page; mRightView is assigned
 * only in initActionBar, so onResume relies on onActivityCreated having run first.
 */
package com.alvitra.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.activity.WebViewWithShakeAndShareActivity;
import com.alvitra.dialog.KKHAlertDialogFragment;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.KeyboardHideManager;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class QCodeFragment extends BaseFragment {

	/**
	 * These fields are shared by the view setup, the listeners and the request callback;
	 * mRightView is the activity's action-bar view, not part of this fragment's layout.
	 */
	EditText qCodeEdit;
	Button exchangeBtn;
	TextView mRightView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_q_code, null);
		qCodeEdit = (EditText) view.findViewById(R.id.q_code_edit);
		exchangeBtn = (Button) view.findViewById(R.id.exchange_btn);
		// The button state follows every edit, so whitespace-only input such as "   " keeps it
		// disabled.
		qCodeEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (StringUtil.isNotBlank(s.toString())) {
					exchangeBtn.setEnabled(true);
				} else {
					exchangeBtn.setEnabled(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		exchangeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(myHandler.activity, "QCode_Redeem_Submit");
				SystemServiceUtil.hideKeyBoard(qCodeEdit.getWindowToken());
				postQCode();
			}
		});
		ThemeUtil.applyTheme(view);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// This runs after onActivityCreated, so mRightView is already assigned when it is handed
		// to KeyboardHideManager along with the redeem button.
		KeyboardHideManager.registerKeyboardHideEvent(getActivity(), 12);
		KeyboardHideManager.addClickableView(exchangeBtn, true);
		KeyboardHideManager.addClickableView(mRightView, true);
	}

	/**
	 * Sends doctor_pk and the trimmed code as a POST; KKHIOAgent gets the activity and
	 * CENTER_LOADING, and only the success callback is overridden here.
	 */
	private void postQCode() {
		KKHVolleyClient
				.newConnection("promotions/promo_code/redeem/")
				.addParameter("doctor_pk", DoctorProfile.getPK())
				.addParameter("promo_code", qCodeEdit.getText().toString().trim())
				.doPost(new KKHIOAgent(getActivity(), KKHIOAgent.CENTER_LOADING) {
					@Override
					public void success(JSONObject json) {
						// optBoolean yields false when "status" is absent, so such a reply takes
						// the failure branch and shows the message dialog.
						boolean status = json.optBoolean("status");
						if (status) {
							// Clearing the field before leaving also disables the redeem button
							// through the text watcher.
							qCodeEdit.setText("");
							Intent intent = new Intent(getActivity(),
									WebViewWithShakeAndShareActivity.class);
							intent.putExtra("PROMOTIONS_SHAKE_URL",
									json.optString("url"));
							intent.putExtra("BENEFIT_TYPE", "wechat_promo_code");
							intent.putExtra("TITLE_ID",
									ResUtil.getStringRes(R.string.exchange_success));
							startActivity(intent);
						} else {
							KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
							alert.setMessage(json.optString("message"));
							alert.setPositiveButtonText(ResUtil
									.getStringRes(R.string.i_know));
							// The listener body is empty, so the positive button adds no action of
							// its own to whatever KKHAlertDialogFragment does on a click.
							alert.setPositiveButton(new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialogInterface,
										int dialog) {

								}
							});
							alert.setSupportCancel(false);
							MyHandlerManager.showDialog(myHandler, alert);
						}
					};
				});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initActionBar();
	}

	private void initActionBar() {
		getActivity().setTitle(R.string.q_code_exchange);
		ImageView leftView = (ImageView) getActivity().findViewById(R.id.left);
		mRightView = (TextView) getActivity().findViewById(R.id.right);
		leftView.setVisibility(View.VISIBLE);
		mRightView.setVisibility(View.VISIBLE);
		mRightView.setText(R.string.q_code_history);
		leftView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myHandler.activity.finish();
			}
		});
		mRightView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(myHandler.activity, "QCode_Redeem_History");
				SystemServiceUtil.hideKeyBoard(qCodeEdit.getWindowToken());
				Intent intent = new Intent(getActivity(),
						WebViewWithShakeAndShareActivity.class);
				// The history path embeds the doctor's key, so key 42 gives
				// "doctors/42/promotions/promo_code/awards/". The web activity receives the result
				// of StringUtil.encryptByRandomNounce on that path, whereas the redeem flow passes
				// a URL taken from the server reply.
				intent.putExtra("PROMOTIONS_SHAKE_URL",StringUtil.encryptByRandomNounce(String.format(
						"doctors/%d/promotions/promo_code/awards/",
						DoctorProfile.getPK())));
				intent.putExtra("BENEFIT_TYPE", "wechat_promo_code");
				intent.putExtra("TITLE_ID", ResUtil.getStringRes(R.string.q_code_history));
				startActivity(intent);
			}
		});
	}
}
