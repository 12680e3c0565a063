/*
 * Starts the system camera on the first creation only, passes its result code straight back to the
 * caller and finishes. The photo data never passes through this screen.
 */
package com.alvitra.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

/**
 * Takes one photo for the verification upload. The device camera writes the picture to the
 * TEMP_FILE_URI extra (the same file as the "path" extra the caller reads back), and the camera's
 * result code is handed back to the caller.
 */
public class CameraPreviewActivity extends BaseActivity {

    /**
     * onActivityResult does not check this code, since this screen starts only one activity.
     */
    static final int TAKE_PHOTO_REQUEST = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity is still waiting for the camera started the first time.
        if (savedInstanceState == null) {
            Uri fileUri = getIntent().getParcelableExtra("TEMP_FILE_URI");
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            // The write grant lets the camera app write to the caller's URI.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, TAKE_PHOTO_REQUEST);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the code is returned, so a RESULT_CANCELED from the camera reaches the caller the
        // same way.
        setResult(resultCode);
        finish();
    }
}
