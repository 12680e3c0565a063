/*
 * Builds a two-line centered layout in code: a hint label above a large text showing the doctor's
 * invite code. Tapping the large text copies the code to the clipboard. onCreateView creates the
 * views and keeps the code view in a field. onActivityCreated runs after it, fills that view from
 * DoctorProfile and attaches the click listener.
 */
package com.alvitra.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.ToastUtil;

/**
 * The doctor's own invite code; a tap on it copies it to the clipboard.
 */
public class InviteCodeFragment extends BaseFragment {

    /**
     * Set only in onCreateView, so it is null until the view has been created.
     */
    TextView mInviteCodeView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        TextView tipsView = new TextView(getActivity());
        tipsView.setGravity(Gravity.CENTER);
        tipsView.setText("我的邀请码（点击复制）");
        layout.addView(tipsView);
        mInviteCodeView = new TextView(getActivity());
        mInviteCodeView.setGravity(Gravity.CENTER);
        mInviteCodeView.setTextSize(32);
        layout.addView(mInviteCodeView);
        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle("我的邀请码");
        // Read once here and captured by the listener, so the text shown and the text copied stay
        // the same until the activity is created again.
        final String inviteCode = DoctorProfile.getInstance().getInviteCode();
        mInviteCodeView.setText(inviteCode);
        mInviteCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                // Replaces whatever clip was on the clipboard before with this plain-text clip.
                clipboard.setPrimaryClip(ClipData.newPlainText("invite_code", inviteCode));
                ToastUtil.showShort(getActivity(), "邀请码已复制");
            }
        });
    }
}
