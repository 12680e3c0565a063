/*
 * Shows the doctor's apple (gift) achievement. The level from the profile picks an index into the
 * achievement image and description arrays. onCreate works out the count and the index, and
 * onCreateView looks up the views. onActivityCreated sets up the action bar, including rightView,
 * and each onResume fetches per-level percentages from the server. The request's success callback
 * calls bindData, so bindData runs after the views and rightView are set. When the apple count is
 * zero, bindData replaces the achievement layout with an empty-state layout and hides the share
 * button.
 */
package com.alvitra.fragment;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.activity.MyAppleAchievementActivity;
import com.alvitra.activity.ShareMyAppleActivity;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.Gift;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.ThemeUtil;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyApplesFragment extends BaseFragment {
    /**
     * Total apples from the profile. Zero selects the empty state in bindData, and the value is
     * also passed to the share screen.
     */
    int mApplesCount;
    /**
     * Zero-based index into the level image, description and percentage arrays, worked out once in
     * onCreate.
     */
    int mCurrentIndex;
    View view;
    ImageView mCurrentLevelImage, mNextLevelImage;
    View mNextLevelLayout;
    TextView mCurrentLevelDesc, mApplesCountView, mPercentageTips, rightView;
    /**
     * Per-level entries from the overview response. It stays null until the first request
     * succeeds.
     */
    JSONArray array;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApplesCount = DoctorProfile.getInstance().getGiftAmount();
        int mLevel = DoctorProfile.getInstance().getGiftLevel();
        // Levels above 11 are clamped to 11, so the largest index this method can produce is 10;
        // for example, level 15 gives index 10.
        if (mLevel > 11) {
            mLevel = 11;
        }
        // Levels count from 1 except for 0, which shares index 0 with level 1; for example, level
        // 4 gives index 3.
        if (mLevel != 0) {
            mCurrentIndex = mLevel - 1;
        } else {
            mCurrentIndex = mLevel;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.frag_my_apples, null);
        mApplesCountView = (TextView) view.findViewById(R.id.apples_count_show);
        mCurrentLevelImage = (ImageView) view.findViewById(R.id.current_level_img);
        mCurrentLevelDesc = (TextView) view.findViewById(R.id.current_level_desc_show);
        mNextLevelLayout = view.findViewById(R.id.next_level_layout);
        mPercentageTips = (TextView) view.findViewById(R.id.percentage_show);
        mNextLevelImage = (ImageView) view.findViewById(R.id.next_level_img);
        // Tapping the next-level area logs an analytics event and opens the achievement screen
        // with a slide-up entry animation and no exit animation.
        mNextLevelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(myHandler.activity, "My_Apple_Achievement");
                Intent intent = new Intent(getActivity(), MyAppleAchievementActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slider_in_up, 0);
            }
        });
        ThemeUtil.applyTheme(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initActionBar();
    }

    /**
     * Requests the level overview for the current doctor using the centered loading mode. On
     * success the "objects" array is stored in a field, then the screen is repainted.
     */
    private void getNextLevelPercentage() {
        final Long doctorId = DoctorProfile.getPK();
        KKHVolleyClient
                .newConnection(String.format("doctors/%d/gifts/overview/", doctorId))
                .doGet(new KKHIOAgent(getActivity(), KKHIOAgent.CENTER_LOADING) {

                    @Override
                    public void success(JSONObject json) {
                        array = json.optJSONArray("objects");
                        bindData();

                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetches on every resume, so the percentages are requested again each time the screen
        // comes back to the foreground.
        getNextLevelPercentage();
    }

    private void bindData() {
        // Level images for the achievement type. The array's length decides below whether a next
        // level exists.
        int[] mLevelResourceArray = Gift.getArrayResource(Gift.ResourceType.ACHIEVEMENT);
        if (mApplesCount != 0) {
            startCountAnimation();
            // Index 6 and above, which is level 7 and up, switches the outer background to the
            // golden apple colour.
            if (mCurrentIndex >= 6) {
                view.findViewById(R.id.out_layout).setBackgroundColor(ResUtil.getResources().getColor(R.color.golden_apple_color));
            }
            String[] descString = ResUtil.getStringArray(R.array.DESC_FOR_LEVELS);
            mCurrentLevelImage.setImageDrawable(Gift.getAppleLevelImage(mLevelResourceArray[mCurrentIndex]));
            mCurrentLevelDesc.setText(descString[mCurrentIndex]);
            // If the current index is not the last one, the next entry supplies the image and the
            // server percentage; for example, index 3 reads entry 4 from both arrays. The
            // percentage line is written only once the response array exists.
            if (mCurrentIndex != mLevelResourceArray.length - 1) {
                mNextLevelImage.setImageDrawable(Gift.getAppleLevelImage(mLevelResourceArray[mCurrentIndex + 1]));
                if(array != null) {
                    String percentage = array.optJSONObject(mCurrentIndex + 1).optString("percentage");
                    mPercentageTips.setText(String.format(ResUtil.getStringRes(R.string.percentage_tips), percentage, descString[mCurrentIndex + 1]));
                }
            } else {
                // At the last index the ultimate image is shown at full opacity, with the
                // new-continent message in place of a percentage.
                mNextLevelImage.setImageResource(R.drawable.apples_level_ultimate);
                mNextLevelImage.setAlpha(1f);
                mPercentageTips.setText(R.string.discovered_a_new_continent);
            }
        } else {
            // No apples: the share button is hidden and the achievement area is swapped for the
            // empty-state image and text.
            rightView.setVisibility(View.INVISIBLE);
            view.findViewById(R.id.archievement_ll).setVisibility(View.GONE);
            view.findViewById(R.id.null_layout).setVisibility(View.VISIBLE);
            ((ImageView) view.findViewById(R.id.null_img)).setImageResource(R.drawable.null_image_invite);
            ((TextView) view.findViewById(R.id.null_text_show)).setText(R.string.null_text_my_apple);
        }

    }

    private void startCountAnimation() {
        // Counts the displayed number up from 0 to the total over one second, rewriting the
        // formatted text on every animation frame. For example, 120 apples shows rising
        // intermediate values before settling on 120.
        ValueAnimator countAlarm = new ValueAnimator();
        countAlarm.setIntValues(0, mApplesCount);
        countAlarm.setDuration(1000);
        countAlarm.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mApplesCountView.setText(String.format(ResUtil.getStringRes(R.string.received_gift_amount), String.valueOf(animation.getAnimatedValue())));
            }
        });
        countAlarm.start();
    }

    private void initActionBar() {
        getActivity().setTitle(R.string.apple_achievement);
        ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
        // Kept in a field because bindData hides it in the empty state.
        rightView = (TextView) getActivity().findViewById(R.id.right);
        mLeftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        rightView.setVisibility(View.VISIBLE);
        rightView.setText(R.string.share);
        rightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(myHandler.activity, "My_Apple_Share");
                Intent intent = new Intent(getActivity(), ShareMyAppleActivity.class);
                // The share screen receives the count and the level index as extras instead of
                // recomputing them.
                intent.putExtra("GIFT_AMOUNT", mApplesCount);
                intent.putExtra("CURRENT_LEVEL_INDEX", mCurrentIndex);
                startActivity(intent);
            }
        });
    }
}
