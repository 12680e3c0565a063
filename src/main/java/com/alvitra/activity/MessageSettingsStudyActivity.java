/*
 * Opens the message-charge wizard on its first page by putting a new
 * MessageSettingsSecondPageFragment into R.id.main of activity_simple; the following page is not
 * started here.
 */
package com.alvitra.activity;

import android.os.Bundle;

import com.alvitra.R;
import com.alvitra.fragment.MessageSettingsSecondPageFragment;

/**
 * First-run message-charge wizard: MessageSettingsSecondPageFragment, then
 * MessageSettingsThirdPageFragment, which sets the "message_settings" flag and opens MainActivity.
 * The pages carry their own title images, so the action bar is hidden.
 */
public class MessageSettingsStudyActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple);
        // There is no null check here, so the activity's theme must provide a support action bar.
        getSupportActionBar().hide();
        getFragmentManager().beginTransaction()
                .replace(R.id.main, new MessageSettingsSecondPageFragment()).commit();
    }
}
