/*
 * Shows a web page in a WebView under a caller-chosen title, taking both from its arguments, and
 * turns the activity's left top-bar text into a back button that pops the back stack.
 */
package com.alvitra.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.utility.ThemeUtil;

public class WebSiteFragment extends BaseFragment{
	WebView mWebView;
	String url = "";
	int titleId = 0;
	/**
	 * Arguments with url and titleId must be set before this runs, as SoftwareSettingsFragment
	 * does; a null bundle throws here, and a missing titleId reads as 0.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 url = getArguments().getString("url");
		 titleId=getArguments().getInt("titleId");
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.frag_faq, null);
		mWebView  = (WebView)v.findViewById(R.id.webview);

		ThemeUtil.applyTheme(v);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActivity().setTitle(titleId);
		 TextView mLeftView=(TextView)getActivity().findViewById(R.id.left);
   		  mLeftView.setText(R.string.back);
   		  mLeftView.setVisibility(View.VISIBLE);
   		  mLeftView.setOnClickListener(new View.OnClickListener() {
   			@Override
   			public void onClick(View v) {
   				getFragmentManager().popBackStack();
   			}
   		});

		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new MyCustomWebViewClient());
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		mWebView.loadUrl(url);
	}

	public static class MyCustomWebViewClient extends WebViewClient {
		/**
		 * Loading the url into the same view and returning true keeps link navigation inside this
		 * WebView instead of passing it to another app.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
	    }
	} 
}
