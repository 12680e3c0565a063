/*
 * A one-button dialog that back and outside touches cannot close, so its button is the only way
 * out and always leads to the main screen.
 */
package com.alvitra.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.alvitra.R;
import com.alvitra.activity.MainActivity;

/**
 * Shown after the verification picture is uploaded: the picture is now under review. The button
 * opens the main screen on the profile tab (index 3) and closes the upload screen.
 */
public class UploadSuccessDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("上传成功，我们将尽快审核您的认证资料");
        builder.setPositiveButton(R.string.i_know, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(getActivity(), MainActivity.class);
                intent.putExtra(MainActivity.TAG_CURRENT_TAB_ID, MainActivity.TAG_PROFILE_POSITION);
                // The main screen starts before the host activity finishes, so going back from it
                // does not return to the upload screen.
                startActivity(intent);
                getActivity().finish();
            }
        });
        // Set on the fragment, which governs the dialog it shows.
        setCancelable(false);
        return builder.create();
    }
}
