/*
 * Shows a medal popup with an image, name and description that are set through setters before the
 * dialog is built. Outside touches are ignored, so the dismiss icon is the only on-screen way to
 * close it.
 */
package com.alvitra.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.utility.SystemServiceUtil;

public class MedalDialogFragment extends DialogFragment {
	
	private int medalImageId;
	private String medalDesc;
	private String medalName;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog dialog = new Dialog(getActivity(), R.style.Dialog);
		
		View layout = SystemServiceUtil.getLayoutInflater().inflate(R.layout.dialog_medal, null);
		
		ImageView medalImage = (ImageView)layout.findViewById(R.id.medal_img);
		TextView medalNameTextView = (TextView)layout.findViewById(R.id.medal_name_show);
		TextView medalDescTextView = (TextView)layout.findViewById(R.id.medal_desc_show);
		
		// Each setter must run before onCreateDialog, because the values are copied into the views
		// only here; the fields are not saved in arguments.
		medalImage.setImageResource(medalImageId);
		
		medalNameTextView.setText(medalName);
		medalDescTextView.setText(medalDesc);
		layout.findViewById(R.id.dismiss_img).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// cancel and then dismiss both close the same dialog through the one icon.
				dialog.cancel();
				dialog.dismiss();
			}
		});
		
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(layout);
		
		return dialog;
	}
	
	public void setMedalImageId(int medalImageId) {
		this.medalImageId = medalImageId;
	}
	
	public void setMedalName(String medalName) {
		this.medalName = medalName;
	}
	
	public void setMedalDesc(String medalDesc) {
		this.medalDesc = medalDesc;
	}
}
