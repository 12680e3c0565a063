/*
 * Drives a loading indicator in an activity's title bar. While loading, it hides the title, shows
 * a loading row with an animated image and the "receiving" text, and can switch that row to an
 * "unconnected" message. One instance is kept in the application session map, and each getInstance
 * rebinds its views to the given activity. A heart AnimatorSet is replayed on each repeat of an
 * endless 893 ms ValueAnimator until the ended flag is set. killAnimation tears everything down
 * and drops the session entry, so the next getInstance builds a fresh object with default flags.
 */
package com.alvitra.dialog;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.utility.ResUtil;

public class TitleLoading {
    /**
     * Static, so they are shared by every instance and activity. killAnimation nulls both, which
     * makes the next start inflate and create them again.
     */
    public static AnimatorSet mAnimatorSet;
    public static ValueAnimator mValueAnimator;

    ImageView mLoadingImage;
    TextView mTitleView, mTitleLoadingText;
    View mTitleLoadingView;

    Activity mActivity;

    /**
     * mIsRunning blocks a second start, mIsEndAnimation decides whether stopAnimation really
     * stops, and mIsEnded stops the repeat callback from replaying the set.
     */
    boolean mIsRunning = false;
    boolean mIsEndAnimation = true;
    boolean mIsEnded = false;

    private static final String LOADING_INSTANCE = "title_loading";

    private TitleLoading(){
    }

    public static TitleLoading getInstance(Activity activity){
        TitleLoading loading = (TitleLoading)MyApplication.getInstance().session.get(LOADING_INSTANCE);
        if(loading == null){
            loading = new TitleLoading();
            MyApplication.getInstance().session.put(LOADING_INSTANCE, loading);
        }
        // init runs on every call, reused instance or not, so the views follow the latest
        // activity. A null activity keeps the previously bound views.
        loading.init(activity);
        return loading;
    }

    private void init(Activity activity){
        if(activity != null){
            mActivity = activity;
            mLoadingImage = (ImageView)activity.findViewById(R.id.title_loading_img);
            mTitleView = (TextView)activity.findViewById(R.id.title);
            mTitleLoadingView = activity.findViewById(R.id.title_loading_ll);
            mTitleLoadingText = (TextView)activity.findViewById(R.id.title_loading_text);
        }
    }

    public void startAnimation(){
        // Does nothing if the animation is already running or no activity has ever been bound.
        if(!getRunningState() && mActivity != null){
            preStartAnimation();
            if(mAnimatorSet == null){
                mAnimatorSet = (AnimatorSet)AnimatorInflater.loadAnimator(mActivity, R.animator.loading_heart);
            }
            mAnimatorSet.setTarget(mLoadingImage);
            mAnimatorSet.start();
            setRunningState(true);
            if(mValueAnimator == null){
                mValueAnimator = new ValueAnimator();
            }
            // Used as a timer: its 0-to-1 values are never read. With an infinite repeat count,
            // onAnimationRepeat fires every 893 ms and restarts the heart set. For example, a 600
            // ms set would play and then sit idle for about 293 ms before the next tick.
            mValueAnimator.setDuration(893);
            mValueAnimator.setRepeatCount(ValueAnimator.INFINITE);
            mValueAnimator.setIntValues(0, 1);
            mValueAnimator.start();
            mValueAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationRepeat(Animator animation) {
                    super.onAnimationRepeat(animation);
                    // Replays the set only while mIsEnded is false and the static set still
                    // exists. After killAnimation nulls it, a late repeat does nothing.
                    if(!getEndState() && mAnimatorSet != null){
                        mAnimatorSet.start();
                    }
                }
            });
        }
    }

    private void preStartAnimation(){
        // Only title_loading_ll is null-checked; the title, image and text views are expected to
        // be present whenever it is.
        if(mTitleLoadingView != null){
            mTitleView.setVisibility(View.GONE);
            mLoadingImage.setVisibility(View.VISIBLE);
            mTitleLoadingView.setVisibility(View.VISIBLE);
            mTitleLoadingText.setText(R.string.receiving);
        }
    }

    public void killAnimation(){
        // Restores the title bar first, then cancels and ends each animator before clearing the
        // static references. It sets ended before not-running, and removing the session entry
        // ensures getInstance starts over.
        preStopAnimation();
        if(mAnimatorSet != null){
            mAnimatorSet.cancel();
            mAnimatorSet.end();
            mAnimatorSet = null;
        }
        if(mValueAnimator != null){
            mValueAnimator.cancel();
            mValueAnimator.end();
            mValueAnimator = null;
        }
        setEndState(true);
        setRunningState(false);
        MyApplication.getInstance().session.remove(LOADING_INSTANCE);
    }

    public void stopAnimation(){
        // If setEndAnimationState(false) was called, this leaves the indicator running, whereas
        // killAnimation always stops it.
        if(getEndAnimationState()){
            killAnimation();
        }
    }

    private void preStopAnimation(){
        if(mTitleLoadingView != null){
            mTitleLoadingView.setVisibility(View.GONE);
        }
        if(mLoadingImage != null){
            mLoadingImage.setVisibility(View.GONE);
        }
        if(mTitleView != null){
            mTitleView.setVisibility(View.VISIBLE);
        }
    }

    public void loadingUnconnected(){
        if(mTitleLoadingView != null){
            // The unconnected string is formatted with the current title text. If stopAnimation
            // then kills the indicator, preStopAnimation hides the loading row, so this message
            // stays visible only when the end-animation state is false.
            mTitleLoadingText.setText(String.format(ResUtil.getStringRes(R.string.unconnected), mTitleView.getText().toString()));
            mLoadingImage.setVisibility(View.INVISIBLE);
            stopAnimation();
        }
    }

    public void setEndAnimationState(boolean state){
        mIsEndAnimation = state;
    }

    private boolean getEndAnimationState(){
        return mIsEndAnimation;
    }

    public void setRunningState(boolean state){
        mIsRunning = state;
    }

    private boolean getRunningState(){
        return mIsRunning;
    }

    public void setEndState(boolean state){
        mIsEnded = state;
    }

    private boolean getEndState(){
        return mIsEnded;
    }
}
