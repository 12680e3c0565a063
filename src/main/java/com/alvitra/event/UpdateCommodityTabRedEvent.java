/*
 * Carries a hasNewCommodity flag, filled from the constructor argument or the setter.
 */
package com.alvitra.event;

/**
 * 更新发现tab是否显示红点
 */
public class UpdateCommodityTabRedEvent {

    private boolean hasNewCommodity;

    public UpdateCommodityTabRedEvent(boolean isNew){
        this.hasNewCommodity =isNew;
    }

    /**
     * Leaves hasNewCommodity false.
     */
    public UpdateCommodityTabRedEvent(){

    }

    public boolean isHasNewCommodity() {
        return hasNewCommodity;
    }

    public void setHasNewCommodity(boolean hasNewCommodity) {
        this.hasNewCommodity = hasNewCommodity;
    }
}
