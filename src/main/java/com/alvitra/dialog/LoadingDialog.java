/*
 * Shows a dialog that cannot be cancelled, with a heart animation on loadingImage. onCreateDialog
 * inflates the view and keeps the image, onActivityCreated then starts the animation on it, and
 * onDismiss stops it. A repeating ValueAnimator acts as a timer that restarts the heart
 * AnimatorSet on every cycle.
 */
package com.alvitra.dialog;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.alvitra.R;
import com.alvitra.utility.SystemServiceUtil;

public class LoadingDialog extends DialogFragment {
    /**
     * Public tag for callers to use when showing or finding this fragment.
     */
    public static final String TAG = "loading";

    ImageView mLoadingImage;
    private ValueAnimator mAnimator;

    private AnimatorSet mAnimatorSet;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.Dialog);
        View contentView = SystemServiceUtil.getLayoutInflater().inflate(R.layout.dialog_loading, null);
        mLoadingImage = (ImageView) contentView.findViewById(R.id.loadingImage);
        dialog.setContentView(contentView);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public boolean isCancelable() {
        return false;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        stopAnimation();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.setCancelable(false);
        // Runs after onCreateDialog, so mLoadingImage is already set when the animator targets it.
        startAnimation();
    }

    private void stopAnimation() {
        if (mAnimatorSet != null) {
            // Cancel and end stop both animators, and nulling them makes the repeat listener skip
            // any restart still queued.
            mAnimatorSet.cancel();
            mAnimatorSet.end();
            mAnimatorSet = null;
        }
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator.end();
            mAnimator = null;
        }
    }

    /**
     * animatorSet 播放心形动画，valueAnimator 每次重复时重新启动 animatorSet
     */
    public void startAnimation() {
        mAnimatorSet = (AnimatorSet) AnimatorInflater.loadAnimator(getActivity(), R.animator.loading_heart);
        mAnimatorSet.setTarget(mLoadingImage);
        mAnimatorSet.start();
        mAnimator = new ValueAnimator();
        // The int values only give the animator something to run; what matters is its repeat
        // callback, which fires after each 893 ms cycle, so within 3 seconds the heart restarts at
        // 893, 1786 and 2679 ms.
        mAnimator.setDuration(893);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.setIntValues(0, 1);
        mAnimator.start();
        // The listener is attached right after start, before the first cycle ends, so it still
        // receives every repeat.
        mAnimator.addListener(new AnimatorListenerAdapter() {
            public void onAnimationRepeat(final Animator animation) {
                super.onAnimationRepeat(animation);
                if (null != mAnimatorSet) {
                    mAnimatorSet.start();
                }
            }
        });
    }

}
