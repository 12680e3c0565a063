/*
 * Switches the main screen between five tab fragments held in one FragmentActivity. Each fragment
 * is added once into R.id.main, tagged with its TabHostType title. show hides the current tab's
 * fragment, shows the target one (creating it on first use), records the target in curType and
 * posts EventBus events so the shown tab reloads its data. Fragments are hidden rather than
 * removed because no type is marked removed, and deleteAll removes them all. Every show also
 * writes the tab's ordinal to the application session.
 */
package com.alvitra.manager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.event.UpdateCommodityEvent;
import com.alvitra.event.UpdateCommodityTabEvent;
import com.alvitra.event.UpdateConversationListEvent;
import com.alvitra.event.UpdateDoctorCircleEvent;
import com.alvitra.event.UpdateLeaderBoardSwitchEvent;
import com.alvitra.event.UpdatePrivateMessageEvent;
import com.alvitra.event.UpdateProfileEvent;
import com.alvitra.event.UpdateSettingEvent;
import com.alvitra.fragment.CommodityFragment;
import com.alvitra.fragment.ConversationListFragment;
import com.alvitra.fragment.DoctorCircleFragment;
import com.alvitra.fragment.MyProfileFragment;
import com.alvitra.fragment.MySettingsFragment;
import com.alvitra.log.LogWrapper;
import com.alvitra.utility.ResUtil;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

public class TabHostManager {
    private FragmentActivity activity;
    private FragmentManager fragmentManager;
    /**
     * Starts as MESSAGE, so a show(MESSAGE) before any other tab only updates the session and
     * creates no fragment.
     */
    private TabHostType curType;
    /**
     * Set from outside. It decides which UpdateCommodityEvent the commodity tab receives, and it
     * is cleared once that tab is shown.
     */
    private boolean isCommodityRed=false;
    EventBus eventBus;
    public enum TabHostType {
        /**
         * Titles come from string resources when the enum first loads, except the commodity title,
         * which is fixed. They double as fragment tags. Declaration order gives the ordinals used
         * as tab ids 0 to 4 and stored in the session.
         */
        MESSAGE(ResUtil.getStringRes(R.string.messages), false), CIRCLE(
                ResUtil.getStringRes(R.string.circle), false), COMMODITY("商品库", false), PROFILE(
                ResUtil.getStringRes(R.string.myself), false), SETTINGS(ResUtil
                .getStringRes(R.string.settings), false);

        public String getTitle() {
            return title;
        }

        private final String title;
        /**
         * False for every type, so hide always keeps the fragment and only hides it.
         */
        private final boolean removed;

        private TabHostType(String str, boolean removed) {
            this.title = str;
            this.removed = removed;
        }

        public boolean hasRemoved() {
            return removed;
        }
    }

    /**
     * With a null activity, every field stays null.
     */
    public TabHostManager(FragmentActivity activity) {
        if (activity != null) {
            this.activity = activity;
            this.fragmentManager = activity.getSupportFragmentManager();
            this.curType = TabHostType.MESSAGE;
            eventBus = EventBus.getDefault();
        }
    }

    /**
     * Hiding the circle tab first posts UpdateLeaderBoardSwitchEvent. Any exception, such as
     * commit failing after the activity has saved its state, is logged and swallowed, so show
     * still goes on to display the next tab.
     */
    private void hide(TabHostType type) {
        try {
            if(type==TabHostType.CIRCLE){
                eventBus.post(new UpdateLeaderBoardSwitchEvent());
            }
            Fragment fragment = this.fragmentManager.findFragmentByTag(type
                    .getTitle());
            if (fragment != null) {
                if (type.hasRemoved()) {
                    this.fragmentManager.beginTransaction().remove(fragment)
                            .commit();
                } else {
                    FragmentTransaction ft = this.fragmentManager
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
     * Same steps as the private hide, but takes a tab id mapped by getTypeByTabId.
     */
    public void hide(int tabId) {
        try {
            TabHostType type=getTypeByTabId(tabId);
            if(type==TabHostType.CIRCLE){
                eventBus.post(new UpdateLeaderBoardSwitchEvent());
            }
            Fragment fragment = this.fragmentManager.findFragmentByTag(type
                    .getTitle());
            if (fragment != null) {
                if (type.hasRemoved()) {
                    this.fragmentManager.beginTransaction().remove(fragment)
                            .commit();
                } else {
                    FragmentTransaction ft = this.fragmentManager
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
     * Removes every tab fragment found by its tag, each in its own transaction; curType is left
     * unchanged.
     */
    public void deleteAll() {
        for (TabHostType type : TabHostType.values()) {
            Fragment fragment = this.fragmentManager.findFragmentByTag(type
                    .getTitle());
            if (fragment != null) {
                this.fragmentManager.beginTransaction().remove(fragment)
                        .commit();
            }
        }
    }

    public TabHostType getCurType() {
        return curType;
    }

    public boolean isCommodityRed() {
        return isCommodityRed;
    }

    public void setCommodityRed(boolean commodityRed) {
        isCommodityRed = commodityRed;
    }

    /**
     * Returns false only when create yields no fragment; otherwise it returns true, including when
     * type is already current.
     */
    public boolean show(TabHostType type) {
        boolean result = true;
        initActionBarView(type);
        if (curType != type) {
            hide(curType);
            Fragment fragment = this.fragmentManager.findFragmentByTag(type
                    .getTitle());
            if (fragment == null) {
                fragment = create(type);
                if (fragment == null) {
                    return false;
                }
            }
            // commitAllowingStateLoss lets the show go through after state is saved, where hide's
            // plain commit would throw.
            fragmentManager.beginTransaction().show(fragment)
                    .commitAllowingStateLoss();
            curType = type;
            // curType is updated before the refresh events are posted.
            asyncRefreshData(type);
        }
        return result;
    }
    /**
     * Tab-id variant of show(TabHostType), with the same steps.
     */
    public boolean show(int tabId) {
        boolean result = true;
        TabHostType type=getTypeByTabId(tabId);
        initActionBarView(type);
        if (curType != type) {
            hide(curType);
            Fragment fragment = this.fragmentManager.findFragmentByTag(type
                    .getTitle());
            if (fragment == null) {
                fragment = create(type);
                if (fragment == null) {
                    return false;
                }
            }
            fragmentManager.beginTransaction().show(fragment)
                    .commitAllowingStateLoss();
            curType = type;
            asyncRefreshData(type);
        }
        return result;
    }
    /**
     * Ids 0 to 4 follow declaration order; any other id, for example 7 or -1, gives MESSAGE.
     */
    public TabHostType getTypeByTabId(int tabId){
        TabHostType type=TabHostType.MESSAGE;
        switch (tabId) {
            case 0:
                type = TabHostType.MESSAGE;
                break;
            case 1:
                type = TabHostType.CIRCLE;
                break;
            case 2:
                type = TabHostType.COMMODITY;
                break;
            case 3:
                type = TabHostType.PROFILE;
                break;
            case 4:
                type = TabHostType.SETTINGS;
                break;

            default:
                break;
        }
        return type;
    }

    /**
     * Stores the tab's ordinal, for example 2 for COMMODITY, under TAG_CURRENT_TAB_ID, and sets
     * the same fragment name for every tab.
     */
    public void initActionBarView(TabHostType type) {
        MyApplication.getInstance().session.put("TAG_CURRENT_TAB_ID", type.ordinal());
        MyApplication.getInstance().CURRENT_FRAGMENT_NAME = "CONVERSATION_LIST";
    }

    /**
     * Posts the events the shown tab listens for; the circle tab receives two.
     */
    private void asyncRefreshData(TabHostType type) {
        switch (type) {
            case MESSAGE:
                eventBus.post(new UpdateConversationListEvent());
                break;
            case CIRCLE:
                eventBus.post(new UpdateDoctorCircleEvent());
                eventBus.post(new UpdatePrivateMessageEvent());
                break;
            case PROFILE:
                eventBus.post(new UpdateProfileEvent());
                break;
            case SETTINGS:
                eventBus.post(new UpdateSettingEvent());
                break;
            case COMMODITY:
                // A red commodity tab gets event value 0 and the flag is cleared; otherwise it
                // gets 1. The tab event follows in both cases.
                if(isCommodityRed()){
                    eventBus.post(new UpdateCommodityEvent(0));
                    setCommodityRed(false);
                }else{
                    eventBus.post(new UpdateCommodityEvent(1));
                }
                eventBus.post(new UpdateCommodityTabEvent());
                break;
            default:
                break;
        }
    }

    /**
     * Logs an analytics event named for the tab, then adds the new fragment; show makes it visible
     * in a separate transaction.
     */
    private Fragment create(TabHostType type) {
        initActionBarView(type);
        Fragment fragment = null;
        switch (type) {
            case MESSAGE:
                MobclickAgent.onEvent(activity, "Chat");
                fragment = new ConversationListFragment();

                break;
            case CIRCLE:
                MobclickAgent.onEvent(activity, "Circle");
                fragment = new DoctorCircleFragment();
                break;
            case PROFILE:
                MobclickAgent.onEvent(activity, "My");
                fragment = new MyProfileFragment();
                break;
            case SETTINGS:
                MobclickAgent.onEvent(activity, "Settings");
                fragment = new MySettingsFragment();
                break;
            case COMMODITY:
                MobclickAgent.onEvent(activity, "Commodity");
                fragment = new CommodityFragment();
                break;
            default:
                break;
        }

        // The tag must match the title that hide, show and deleteAll look up with
        // findFragmentByTag.
        fragmentManager.beginTransaction()
                .add(R.id.main, fragment, type.getTitle())
                .commitAllowingStateLoss();

        return fragment;
    }
}
