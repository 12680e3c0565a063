/*
 * Shows a horizontal progress bar for the web view that BaseWebViewFragment builds, and drives it
 * from the page's load progress. onCreateView creates the bar, attaches it to the window's decor
 * view and positions it once after the first layout. onActivityCreated installs a WebChromeClient
 * that updates and hides it. onDestroyView detaches it from the window.
 */
package com.alvitra.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.alvitra.activity.BaseActivity;

public class WebViewWithProgressBarFragment extends BaseWebViewFragment {
    ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        progressBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleHorizontal);
        android.app.ActionBar.LayoutParams params =
                new android.app.ActionBar.LayoutParams(android.app.ActionBar.LayoutParams.MATCH_PARENT, 32);
        progressBar.setLayoutParams(params);
        // Starts at 10 so the bar is not empty before the first progress callback.
        progressBar.setProgress(10);

        // This cast assumes the decor view is a FrameLayout. Each call to onCreateView adds
        // a bar, which onDestroyView removes again.
        FrameLayout decorView = (FrameLayout) getActivity().getWindow().getDecorView();
        decorView.addView(progressBar);

        ViewTreeObserver observer = progressBar.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int actionBarHeight = 0;
                // Without a support action bar the height stays 0.
                if (((BaseActivity) getActivity()).getSupportActionBar() != null)
                    actionBarHeight = ((BaseActivity) getActivity()).getSupportActionBar().getHeight();
                // For example, with a 96 px action bar and density 2: 96 + ceil(50) - 10 gives Y =
                // 136 px.
                progressBar.setY(actionBarHeight + (float) Math.ceil(25 * getResources().getDisplayMetrics().density) - 10);
                ViewTreeObserver observer = progressBar.getViewTreeObserver();
                // Removed after the first run, so the position is computed once and later layout
                // passes don't move the bar.
                observer.removeGlobalOnLayoutListener(this);
            }
        });
        // The returned content view comes from the superclass; the bar lives in the decor view,
        // not in it.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Detaches the bar from whatever parent holds it, so it doesn't stay on the window after
        // this view is gone.
        if (progressBar != null && progressBar.getParent() instanceof ViewGroup) {
            ((ViewGroup) progressBar.getParent()).removeView(progressBar);
        }
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                progressBar.setProgress(newProgress);
                // Hidden at 100 and shown again for any lower value, so a new page load brings the
                // bar back.
                if (100 == newProgress) {//progress bar gone
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
