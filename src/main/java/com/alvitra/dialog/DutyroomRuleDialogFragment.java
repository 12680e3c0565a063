/*
 * Shows the rule text and an optional picture, both set through setText and setPicUrl before
 * display, in a dialog that closes only through its dismiss button. Both values are plain fields
 * and are not written to saved state.
 */
package com.alvitra.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.SystemServiceUtil;

/**值班室准入规则弹窗*/
public class DutyroomRuleDialogFragment extends DialogFragment {

    
	private String picUrl;
	private String text;
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity(), R.style.Dialog);
        View v = SystemServiceUtil.getLayoutInflater().inflate(R.layout.dialog_dutyroom_rule, null);
        TextView textShow = (TextView) v.findViewById(R.id.text_show);
        ImageView imageView = (ImageView) v.findViewById(R.id.pic_img);
        textShow.setText(text);
        // The image is loaded only for a non-blank URL; otherwise the ImageView keeps whatever its
        // layout defines.
        if(StringUtil.isNotBlank(picUrl)) {
        	ImageManager.imageLoader(picUrl, imageView);
        }
        v.findViewById(R.id.dismiss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel fires any cancel listener before dismiss closes the dialog.
                dialog.cancel();
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(v);
        return dialog;
    }

	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}

	public void setText(String text) {
		this.text = text;
	}
	

}
