/*
 * Shows a call FAQ page in a WebView, with a button to phone customer service. onCreateView
 * inflates the layout, puts a white call icon in front of the button label, and wires the button
 * to a confirmation dialog whose positive choice starts a phone-call intent to a fixed number.
 * onActivityCreated sets the title and back arrow, then loads a fixed FAQ address into the WebView
 * with JavaScript on. That load relies on mWebView having been found in onCreateView, which runs
 * first.
 */
package com.alvitra.fragment;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import com.alvitra.R;
import com.alvitra.dialog.KKHAlertDialogFragment;
import com.alvitra.utility.IntentUtil;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.ThemeUtil;

public class CallDetailFAQFragment extends BaseFragment {
    static final String URL = "http://www.clinic-portal.example/faq/call/";

    WebView mWebView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.about_consult, null);
        ThemeUtil.applyTheme(view);

        Button button = (Button)view.findViewById(R.id.btnContact);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
                alert.setMessage(ResUtil.getStringRes(R.string.confirm_call_customer_service));
                alert.setNegativeButtonText(ResUtil.getStringRes(R.string.cancel));
                // Cancel runs no action of its own.
                alert.setNegativeButton(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // do nothing
                    }
                });
                alert.setPositiveButtonText(ResUtil.getStringRes(R.string.sure));
                alert.setPositiveButton(new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startActivity(IntentUtil.createIntentPhoneCall("4001234567"));
                    }
                });
                MyHandlerManager.showDialog(myHandler, alert);
            }
        });

        // Three leading spaces make room for the icon: the span below covers index 0 to 1, the
        // first space only, so the drawable takes that space and the other two separate it from
        // the text.
        String text = new StringBuilder().append("   ").append(ResUtil.getStringRes(R.string.call_customer_service)).toString();
        Spannable spannable = new SpannableString(text);
        Drawable drawable = ResUtil.getDrawable(R.drawable.glyth_call);
        // 设置显示颜色
        drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        // The color filter tints the icon white whatever its own colours, and setBounds fixes it
        // at 45 by 45 pixels, since an ImageSpan draws the drawable at its bounds.
        drawable.setBounds(0, 0, 45, 45);
        ImageSpan imageSpan = new ImageSpan(drawable,ImageSpan.ALIGN_BOTTOM);//ImageSpan.ALIGN_BOTTOM --文字与图标底部对齐
        spannable.setSpan(imageSpan, 0, "1".length(), 0);
        button.setText(spannable);

        // Kept in a field because the page is loaded later, in onActivityCreated.
        mWebView = (WebView)view.findViewById(R.id.web_view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(R.string.consult_about);
        ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
        mLeftView.setVisibility(View.VISIBLE);
        mLeftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.loadUrl(URL);
    }
}
