package com.alvitra.fragment;

import android.os.Bundle;

import com.alvitra.MyApplication;

/**
 * The doctors' user agreement: a web page on the app's server.
 */
public class UserAgreementFragment extends BaseWebViewFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle("用户协议");
        mWebView.loadUrl(String.format("%s://%s:%d/wap/agreement/for_doctor/",
                MyApplication.getInstance().getUrlProtocol(), MyApplication.getInstance().getUrlhost(),
                MyApplication.getInstance().getUrlPort()));
    }
}
