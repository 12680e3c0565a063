/*
 * Base callback for requests that can show a loading indicator: a title-bar animation, a centered
 * dialog, or none. The constructor picks the mode; onPreExecute starts the indicator, and read or
 * failure stops it, read before handing the result to the subclass's success. The title animation
 * starts only after a 500 ms delay tracked by LoadingState, so requests that finish sooner never
 * show it.
 */
package com.alvitra.http;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Handler;

import com.alvitra.dialog.CenterLoading;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.dialog.TitleLoading;

import org.json.JSONObject;

public abstract class KKHIOAgent implements IOAgent {

    /**
     * Modes are matched by equality, so these bit values are not combined.
     */
    public static final int NONE_LOADING = 0x01;
    public static final int TITLE_LOADING = 0x02;
    public static final int CENTER_LOADING = 0x04;

    protected int mAnimationMode;

    TitleLoading mTitleLoading;
    CenterLoading mCenterLoading;
    LoadingState mLoadingState = LoadingState.IDLE;

    public KKHIOAgent() {
        this.mAnimationMode = NONE_LOADING;
    }

    public KKHIOAgent(Activity activity, int loadingMode) {
        this(activity, loadingMode, true);
    }

    public KKHIOAgent(FragmentManager fragmentManager, Class<? extends DialogFragment> clazz) {
        this(fragmentManager, clazz, true);
    }

    /**
     * A null activity or an unknown mode leaves mAnimationMode at 0, which matches no mode, so no
     * indicator is shown.
     */
    public KKHIOAgent(Activity activity, int loadingMode, boolean endLoading) {
        if (activity != null) {
            switch (loadingMode) {
                case TITLE_LOADING:
                    this.mTitleLoading = TitleLoading.getInstance(activity);
                    this.mTitleLoading.setEndAnimationState(endLoading);
                    this.mAnimationMode = TITLE_LOADING;
                    break;
                case NONE_LOADING:
                    break;

                case CENTER_LOADING:
                    this.mCenterLoading = CenterLoading.getInstance(activity.getFragmentManager(), LoadingDialog.class);
                    this.mCenterLoading.setEndAnimationState(endLoading);
                    this.mAnimationMode = CENTER_LOADING;
            }
        }
    }

    public KKHIOAgent(FragmentManager fragmentManager, Class<? extends DialogFragment> clazz, boolean endLoading) {
        this.mCenterLoading = CenterLoading.getInstance(fragmentManager, clazz);
        this.mCenterLoading.setEndAnimationState(endLoading);
        this.mAnimationMode = CENTER_LOADING;
    }

    @Override
    public void onPreExecute() {
        if (this.mAnimationMode == TITLE_LOADING) {
            this.mLoadingState = LoadingState.PRE;

            // new Handler() binds to the calling thread's Looper, so onPreExecute must run on a
            // thread that has one, such as the main thread.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // If loadingEnd or loadingUnconnected already set END within the 500 ms, the
                    // animation is skipped.
                    if (mLoadingState == LoadingState.PRE) {
                        mLoadingState = LoadingState.START;
                        mTitleLoading.startAnimation();
                    }
                }
            }, 500);
        } else if (this.mAnimationMode == CENTER_LOADING) {
            this.mCenterLoading.startAnimation();
        }
    }

    @Override
    public void read(JSONObject obj) {
        // The indicator is stopped before success runs.
        loadingEnd();
        success(obj);
    }

    public abstract void success(JSONObject obj);

    @Override
    public void onPostExecute() {
    }

    @Override
    public void failure(boolean isUnconnected, int errorCode, String message, JSONObject reponseObject) {
        // Only the title mode has a separate unconnected display; the center dialog just stops in
        // both cases. Subclasses that override this must call super to stop the indicator.
        if (isUnconnected) {
            loadingUnconnected();
        } else {
            loadingEnd();
        }
    }

    private void loadingEnd() {
        if (this.mAnimationMode == TITLE_LOADING) {
            mLoadingState = LoadingState.END;
            mTitleLoading.stopAnimation();
        } else if (this.mAnimationMode == CENTER_LOADING) {
            mCenterLoading.stopAnimation();
        }
    }

    private void loadingUnconnected() {
        if (this.mAnimationMode == TITLE_LOADING) {
            mLoadingState = LoadingState.END;
            mTitleLoading.loadingUnconnected();
        } else if (this.mAnimationMode == CENTER_LOADING) {
            mCenterLoading.stopAnimation();
        }
    }

    /**
     * IDLE until onPreExecute sets PRE; the delayed task moves PRE to START, and finishing sets
     * END.
     */
    public enum LoadingState {
        IDLE,
        PRE,
        START,
        END
    }
}
