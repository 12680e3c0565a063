/*
 * Sets the activity title, then loads the agreement page into mWebView, which it inherits from
 * BaseWebViewFragment. The address is built by BaseVolleyClient.createURL from a relative path.
 */
package com.alvitra.fragment;

import android.os.Bundle;

import com.alvitra.http.BaseVolleyClient;

/**
 * The doctors' user agreement: a web page on the app's server.
 */
public class UserAgreementFragment extends BaseWebViewFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle("用户协议");
        mWebView.loadUrl(BaseVolleyClient.createURL("wap/agreement/for_doctor/"));
    }
}
