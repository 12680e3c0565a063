/*
 * Plays a timed fade-in on the last onboarding page and then leaves for the main screen.
 * onCreateView binds the three images and the button, and onActivityCreated animates them. Each
 * animator's end listener makes the next view visible and starts its fade, so the views appear one
 * at a time. A button click logs an analytics event, sets the message_settings preference flag and
 * asks MyHandlerManager to open MainActivity.
 */
package com.alvitra.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.alvitra.R;
import com.alvitra.activity.MainActivity;
import com.alvitra.model.PauseData;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.Preference;
import com.alvitra.utility.ThemeUtil;
import com.umeng.analytics.MobclickAgent;

public class MessageSettingsThirdPageFragment extends BaseFragment implements View.OnClickListener {
    Button goToAPPBtn;
    ImageView image1;
    ImageView image2;
    ImageView image3;
    /**
     * The layout is inflated with no parent, so the root's layout_* attributes are not applied.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_studying_third_page, null);
        image1 = (ImageView)view.findViewById(R.id.image1);
        image2 = (ImageView)view.findViewById(R.id.image2);
        image3 = (ImageView)view.findViewById(R.id.image3);
        goToAPPBtn = (Button)view.findViewById(R.id.go_to_APP_btn);
        goToAPPBtn.setOnClickListener(this);
        ThemeUtil.applyTheme(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The four animators fade from alpha 0 to 1 over 500 ms each. They run back to back, so
        // the button is fully opaque after 4 × 500 = 2000 ms.
        final ObjectAnimator animator1 = ObjectAnimator.ofFloat(image1, "alpha", 0f, 1f).setDuration(500);
        final ObjectAnimator animator2 = ObjectAnimator.ofFloat(image2, "alpha", 0f, 1f).setDuration(500);
        final ObjectAnimator animator3 = ObjectAnimator.ofFloat(image3, "alpha", 0f, 1f).setDuration(500);
        final ObjectAnimator animator4 = ObjectAnimator.ofFloat(goToAPPBtn, "alpha", 0f, 1f).setDuration(500);
        // image1 is made visible when its own fade starts. Each later view is made visible in the
        // end callback of the view before it, just before its fade starts.
        animator1.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                image2.setVisibility(View.VISIBLE);
                animator2.start();
            }

            @Override public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                image1.setVisibility(View.VISIBLE);
            }
        });
        animator2.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                image3.setVisibility(View.VISIBLE);
                animator3.start();
            }
        });
        animator3.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                goToAPPBtn.setVisibility(View.VISIBLE);
                animator4.start();
            }
        });
        // Only the first animator is started here. The listeners above start the rest, so removing
        // one listener stops the chain at that point.
        animator1.start();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.go_to_APP_btn:
                MobclickAgent.onEvent(myHandler.activity, "Lsat_Page_Enter");
                // The flag is written before navigating, so it is already set when MainActivity
                // opens.
                Preference.setFlag("message_settings");
                gotoActivity(MainActivity.class);
                break;
        }
    }

    /**
     * Hands MyHandlerManager a PauseData with a delay of 300, the target class and finish set to
     * true. Any delayed start and the finishing of this screen happen inside MyHandlerManager,
     * using this fragment's myHandler.
     */
    private void gotoActivity(Class className) {
        PauseData pd = new PauseData();
        pd.setDelay(300);
        pd.setClassName(className);
        pd.setFinish(true);
        MyHandlerManager.gotoActivity(myHandler, pd);
    }
}
