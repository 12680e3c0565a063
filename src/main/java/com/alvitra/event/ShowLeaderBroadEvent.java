/*
 * Holds either a title or a hide flag; each constructor sets just one of them, and setters can
 * change both later.
 */
package com.alvitra.event;

/**
 * 显示或者隐藏排行榜
 */

public class ShowLeaderBroadEvent {

    private String title;
    private boolean isHideView;

    /**
     * Leaves isHideView false.
     */
    public ShowLeaderBroadEvent(String title) {
        this.title = title;
    }

    /**
     * Leaves title null.
     */
    public ShowLeaderBroadEvent(boolean isHideView) {
        this.isHideView = isHideView;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isHideView() {
        return isHideView;
    }

    public void setHideView(boolean hideView) {
        isHideView = hideView;
    }
}
