/*
 * Shows a centered tip and one button in a layout built in code, with no data or network calls of
 * its own. Tapping the button passes myHandler to MyHandlerManager to finish the hosting activity.
 */
package com.alvitra.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.utility.MyHandlerManager;

/**
 * Shown once the server has accepted a free call: the doctor's phone will ring first and then be
 * connected to the patient. The button closes the call screen.
 */
public class CallFreeWaitingFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        // Centering both the layout and the text keeps the tip in the middle of the screen however
        // the line wraps.
        layout.setGravity(Gravity.CENTER);
        TextView tipsView = new TextView(getActivity());
        tipsView.setGravity(Gravity.CENTER);
        tipsView.setText("呼叫已发起，请留意来电，接听后将为您接通患者");
        layout.addView(tipsView);
        Button backButton = new Button(getActivity());
        backButton.setText(R.string.i_know);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes without a result, unlike the broadcast screen, which uses
                // finishActivityReturnResult.
                MyHandlerManager.finishActivity(myHandler);
            }
        });
        layout.addView(backButton);
        return layout;
    }
}
