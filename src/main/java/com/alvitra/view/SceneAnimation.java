/*
 * Steps through an array of drawable resource ids on an ImageView by chaining postDelayed calls,
 * one per frame. The first frame is set at once. Each later frame waits mDuration ms and then
 * schedules the next, and one more delay after the last frame triggers onAnimationEnd. An empty
 * frames array fails at frames[0].
 */
package com.alvitra.view;

import android.widget.ImageView;

/**
 * Plays a sequence of drawable frames on an ImageView once, starting at construction, each frame
 * showing for the given duration; the listener hears the end.
 */
public class SceneAnimation {

    public interface AnimationListener {
        public void onAnimationStart();

        public void onAnimationEnd();

        public void onAnimationRepeat();
    }

    private ImageView mView;
    private int[] mFrames;
    private int mDuration;
    private AnimationListener mAnimationListener;

    public SceneAnimation(ImageView view, int[] frames, int duration) {
        mView = view;
        mFrames = frames;
        mDuration = duration;
        mView.setImageResource(mFrames[0]);
        // Posted, so a listener set right after the constructor still hears the start.
        mView.post(new Runnable() {
            @Override
            public void run() {
                if (mAnimationListener != null) {
                    mAnimationListener.onAnimationStart();
                }
            }
        });
        // Frame 0 already shows, so playback continues at index 1. With 4 frames of 100 ms, the
        // end is reported 400 ms after construction.
        playFrame(1);
    }

    public void setAnimationListener(AnimationListener listener) {
        mAnimationListener = listener;
    }

    private void playFrame(final int index) {
        mView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // An index equal to the length means every frame has had its full duration, so
                // only then is the end reported.
                if (index < mFrames.length) {
                    mView.setImageResource(mFrames[index]);
                    playFrame(index + 1);
                } else if (mAnimationListener != null) {
                    mAnimationListener.onAnimationEnd();
                }
            }
        }, mDuration);
    }
}
