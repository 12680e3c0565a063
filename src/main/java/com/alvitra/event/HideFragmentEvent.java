/*
 * Carries one int tag tab id, which the constructor or setTagTabId sets; no value range is
 * checked.
 */
package com.alvitra.event;

/**
 * 隐藏群聊详情列表或群设置功能列表页
 */

public class HideFragmentEvent {

    public HideFragmentEvent(int tagTabId) {
        this.tagTabId = tagTabId;
    }

    private int tagTabId;

    public int getTagTabId() {
        return tagTabId;
    }

    public void setTagTabId(int tagTabId) {
        this.tagTabId = tagTabId;
    }
}
