/*
 * Edits a single price. Save reads the fee field through getFee, posts the value on the event bus
 * as a ChangeServicePhonePriceEvent and finishes; the back arrow finishes without posting.
 */
package com.alvitra.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.event.ChangeServicePhonePriceEvent;
import com.alvitra.manager.ActionBarFactory;

/**
 * Asks for a new phone or video service price. Saving posts it as a ChangeServicePhonePriceEvent,
 * which the settings screen that opened this one applies, and closes this screen.
 */
public class ServiceChangePriceActivity extends BaseActivity {

    EditText mEditFee;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frag_appoint_prices);
        initActionBar();
        // The frag_appoint_prices layout must contain R.id.fee and R.id.save, because both lookups
        // are used without null checks.
        mEditFee = (EditText) findViewById(R.id.fee);
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posted before finish, so the value goes out even though the screen closes at
                // once. Any parsed number is sent, including 0 and negative values.
                eventBus.post(new ChangeServicePhonePriceEvent(getFee()));
                finish();
            }
        });
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        ((TextView) findViewById(R.id.title)).setText(R.string.title_update_fee);
        ((ImageView) findViewById(R.id.left)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Empty or unparsable input counts as 0, as on the other price screens.
     */
    private int getFee() {
        int fee = 0;
        try {
            // Example: "150" gives 150 and "-5" gives -5, while "", "12.5" or a number above
            // Integer.MAX_VALUE throws and leaves 0.
            fee = Integer.parseInt(mEditFee.getText().toString());
        } catch (Exception e) {
        }
        return fee;
    }
}
