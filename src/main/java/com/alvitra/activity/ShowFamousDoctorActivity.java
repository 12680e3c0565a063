/*
 * Switches between two doctor lists, famous and hot, held as fragments in one frame and told apart
 * by tag. Tab clicks go to selectTab, which restyles the two tab labels, sets the tip text, logs
 * an analytics event and calls show. show hides the previous tab's fragment. It then reuses the
 * fragment found under the new tab's tag or creates and adds one, shows it and records it in
 * curType. The info button opens a dialog whose text comes from the application session under
 * HOT_TIPS.
 */
package com.alvitra.activity;

import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.dialog.DoctorShowInfoDialogFragment;
import com.alvitra.fragment.ShowFamousDoctorFragment;
import com.alvitra.fragment.ShowHotDoctorFragment;
import com.alvitra.log.LogWrapper;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.ResUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class ShowFamousDoctorActivity extends BaseActivity implements
        View.OnClickListener {

    public static final String HOT_TIPS = "hot_tips";
    /**
     * Numeric IDs accepted by hide(int), show(int) and getTypeByTabId; any other value maps to the
     * famous tab.
     */
    public static final int HOT_TAB_ID = 2;
    public static final int FAMOUS_TAB_ID = 1;
    TextView mTipsTv;
    TextView mHotTab;
    TextView mFamousTab;
    View mTipsInfoBtn;
    /**
     * The tab whose fragment is currently shown. It is null until the first show, which makes show
     * hide every other tab rather than just one.
     */
    private TabHostType curType;
    private FragmentManager fragmentManager;
    /**
     * Starts true; this class changes it only through setIsFirstIn.
     */
    boolean isFirstIn = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_famous_doctor);
        initViews();
        fragmentManager = getSupportFragmentManager();
        // Called with curType still null, so any restored fragment of the other tab is hidden
        // first.
        selectTab(TabHostType.FAMOUS_TAB);
    }

    private void initViews() {
        mHotTab = (TextView) findViewById(R.id.hot_tab);
        mFamousTab = (TextView) findViewById(R.id.famous_tab);
        mTipsTv = (TextView) findViewById(R.id.tips_tv);
        mTipsInfoBtn = findViewById(R.id.info_button);

        findViewById(R.id.left).setOnClickListener(this);
        findViewById(R.id.info_button).setOnClickListener(this);
        mHotTab.setOnClickListener(this);
        mFamousTab.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.left:
                finish();
                break;
            case R.id.hot_tab:
                selectTab(TabHostType.HOT_TAB);
                break;
            case R.id.famous_tab:
                selectTab(TabHostType.FAMOUS_TAB);
                break;
            case R.id.info_button:
                // The analytics event is logged before the info dialog opens.
                MobclickAgent.onEvent(myHandler.activity, "Famous_Doctor_Hot_Info_Select");
                showInfo();
                break;
        }
    }

    public void selectTab(TabHostType type) {
        if (type == TabHostType.HOT_TAB) {
            Map<String, String> acts = new HashMap<String, String>();
            acts.put("name", ResUtil.getResources().getString(R.string.hot));
            MobclickAgent.onEvent(myHandler.getActivity(), "Famous_Doctor_Tab_Clicked", acts);
            mHotTab.setBackgroundDrawable(ResUtil.getResources().getDrawable(
                    R.drawable.famous_doctor_with_left_corners));
            mHotTab.setTextColor(ResUtil.getResources().getColor(R.color.black));
            mFamousTab
                    .setBackgroundColor(ResUtil.getResources().getColor(R.color.transparent));
            mFamousTab.setTextColor(ResUtil.getResources().getColor(R.color.gray_white));
            mTipsTv.setText(ResUtil.getResources().getString(R.string.green_apple_hot_doctors));
            // The info button is visible only on the hot tab; on the famous tab, INVISIBLE keeps
            // its space so the layout does not shift.
            mTipsInfoBtn.setVisibility(View.VISIBLE);
            show(TabHostType.HOT_TAB);
        } else {
            Map<String, String> acts = new HashMap<String, String>();
            acts.put("name", ResUtil.getResources().getString(R.string.famous));
            MobclickAgent.onEvent(myHandler.getActivity(), "Famous_Doctor_Tab_Clicked", acts);
            mFamousTab
                    .setBackgroundDrawable(ResUtil.getResources().getDrawable(
                            R.drawable.famous_doctor_with_right_corners));
            mFamousTab.setTextColor(ResUtil.getResources().getColor(R.color.black));
            mHotTab.setBackgroundColor(ResUtil.getResources().getColor(R.color.transparent));
            mHotTab.setTextColor(ResUtil.getResources().getColor(R.color.gray_white));
            mTipsTv.setText(ResUtil.getResources().getString(R.string.green_apple_famous_doctors));
            mTipsInfoBtn.setVisibility(View.INVISIBLE);
            show(TabHostType.FAMOUS_TAB);
        }
    }

    private void showInfo() {
        DialogFragment infoDialog = new DoctorShowInfoDialogFragment();
        // Defaults to an empty string when the session holds no HOT_TIPS entry, so the dialog
        // always gets a "content" argument.
        String info = "";
        if (MyApplication.getInstance().session.containsKey(HOT_TIPS)) {
            info = (String) MyApplication.getInstance().session.get(HOT_TIPS);
        }
        Bundle args = new Bundle();
        args.putString("content", info);
        infoDialog.setArguments(args);
        MyHandlerManager.showDialog(myHandler, infoDialog);
    }

    /**
     * Each constant's title doubles as its fragment tag, so the two titles must stay distinct. The
     * strings are read from resources when the enum is first used, so ResUtil must already be able
     * to supply resources by then. Both constants pass false for removed, so hiding keeps their
     * fragments instead of removing them.
     */
    public enum TabHostType {
        HOT_TAB(ResUtil.getResources().getString(R.string.hot), false), FAMOUS_TAB(
                ResUtil.getResources().getString(R.string.famous), false);

        private final String title;
        private final boolean removed;

        private TabHostType(String title, boolean removed) {
            this.title = title;
            this.removed = removed;
        }

        public String getTitle() {
            return title;
        }

        public boolean hasRemoved() {
            return removed;
        }
    }

    /**
     * Any exception thrown during the lookup or the commit is logged, not rethrown, so a failed
     * hide does not stop the caller's tab switch. A plain commit is used here, unlike in show.
     */
    private void hide(TabHostType type) {
        try {
            Fragment fragment = fragmentManager.findFragmentByTag(type
                    .getTitle());
            if (fragment != null) {
                if (type.hasRemoved()) {
                    fragmentManager.beginTransaction().remove(fragment)
                            .commit();
                } else {
                    FragmentTransaction ft = fragmentManager
                            .beginTransaction();
                    ft.hide(fragment);
                    ft.commit();
                }
            }
        } catch (Exception e) {
            LogWrapper.getInstance().e("hide", e);
        }
    }

    /**
     * Does the same as hide(TabHostType) after mapping the ID, so an unknown ID hides the famous
     * tab's fragment.
     */
    public void hide(int typeId) {
        try {
            TabHostType type = getTypeByTabId(typeId);
            Fragment fragment = fragmentManager.findFragmentByTag(type
                    .getTitle());
            if (fragment != null) {
                if (type.hasRemoved()) {
                    fragmentManager.beginTransaction().remove(fragment)
                            .commit();
                } else {
                    FragmentTransaction ft = fragmentManager
                            .beginTransaction();
                    ft.hide(fragment);
                    ft.commit();
                }
            }
        } catch (Exception e) {
            LogWrapper.getInstance().e("hide", e);
        }
    }

    /**
     * Removes the fragment of every tab type that has one, each in its own transaction; curType is
     * not touched.
     */
    public void deleteAll() {
        for (TabHostType type : TabHostType.values()) {
            Fragment fragment = fragmentManager.findFragmentByTag(type
                    .getTitle());
            if (fragment != null) {
                fragmentManager.beginTransaction().remove(fragment).commit();
            }
        }
    }

    public TabHostType getCurType() {
        return curType;
    }

    public boolean show(TabHostType type) {
        boolean ret = true;
        // Selecting the tab already shown does nothing and returns true.
        if (curType != type) {
            if (curType == null) {
                for (TabHostType other : TabHostType.values()) {
                    if (other != type) {
                        hide(other);
                    }
                }
            } else {
                hide(curType);
            }
            Fragment fragment = fragmentManager.findFragmentByTag(type
                    .getTitle());
            // The first visit to a tab creates its fragment. Later visits reuse the hidden
            // fragment found by tag, so its state survives switching tabs.
            if (fragment == null) {
                fragment = create(type);
                if (fragment == null) {
                    ret = false;
                    return ret;
                }
            }
            // commitAllowingStateLoss lets this go through even after the activity state is saved,
            // at the risk of the change being lost on restore. Example: going from famous to hot
            // for the first time hides the famous fragment, adds ShowHotDoctorFragment and then
            // shows it, and curType becomes HOT_TAB.
            fragmentManager.beginTransaction().show(fragment).commitAllowingStateLoss();
            curType = type;
        }
        return ret;
    }

    /**
     * Unlike show(TabHostType), this hides only curType rather than every other tab.
     */
    public boolean show(int typeId) {
        boolean ret = true;
        TabHostType type = this.getTypeByTabId(typeId);
        if (curType != type) {
            hide(curType);
            Fragment fragment = fragmentManager.findFragmentByTag(type
                    .getTitle());
            if (fragment == null) {
                fragment = create(type);
                if (fragment == null) {
                    ret = false;
                    return ret;
                }
            }
            fragmentManager.beginTransaction().show(fragment).commitAllowingStateLoss();
            curType = type;
        }
        return ret;
    }

    public TabHostType getTypeByTabId(int typeId) {
        // Example: 2 gives HOT_TAB, while 1 or 7 gives FAMOUS_TAB.
        TabHostType ret = TabHostType.FAMOUS_TAB;
        switch (typeId) {
            case FAMOUS_TAB_ID:
                ret = TabHostType.FAMOUS_TAB;
                break;
            case HOT_TAB_ID:
                ret = TabHostType.HOT_TAB;
                break;
        }
        return ret;
    }

    private Fragment create(TabHostType type) {
        Fragment instance = null;
        switch (type) {
            case FAMOUS_TAB:
                instance = new ShowFamousDoctorFragment();
                break;
            case HOT_TAB:
                instance = new ShowHotDoctorFragment();
                break;
            default:
                instance = new ShowFamousDoctorFragment();
        }
        // Adds the new fragment to frame_layout under the tab's title tag, which show and hide
        // later look up.
        fragmentManager.beginTransaction().add(R.id.frame_layout, instance, type.getTitle()).commitAllowingStateLoss();
        return instance;
    }

    public void setIsFirstIn(boolean isFirstIn) {
        this.isFirstIn = isFirstIn;
    }

    public boolean getIsFirstIn() {
        return this.isFirstIn;
    }
}
