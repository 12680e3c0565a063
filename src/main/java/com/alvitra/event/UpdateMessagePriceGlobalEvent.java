/*
 * Carries three pricing values: an int gift amount, a free-message switch and a
 * virtual-charge-only switch. The constructor sets all three together, and each has its own setter
 * for later changes. No value range is enforced; for example, a negative giftAmount is stored
 * unchanged.
 */
package com.alvitra.event;

/**
 * 更新计费规则
 */

public class UpdateMessagePriceGlobalEvent {

    /**
     * Every field is set here; there is no no-argument form.
     */
    public UpdateMessagePriceGlobalEvent(int giftAmount, boolean freeMsgEnable, boolean isVirtualChargeOnly) {
        this.giftAmount = giftAmount;
        this.freeMsgEnable = freeMsgEnable;
        this.isVirtualChargeOnly = isVirtualChargeOnly;
    }

    private int giftAmount;

    private boolean freeMsgEnable;

    private boolean isVirtualChargeOnly;

    public int getGiftAmount() {
        return giftAmount;
    }

    public void setGiftAmount(int giftAmount) {
        this.giftAmount = giftAmount;
    }

    public boolean isFreeMsgEnable() {
        return freeMsgEnable;
    }

    public void setFreeMsgEnable(boolean freeMsgEnable) {
        this.freeMsgEnable = freeMsgEnable;
    }

    public boolean isVirtualChargeOnly() {
        return isVirtualChargeOnly;
    }

    public void setVirtualChargeOnly(boolean virtualChargeOnly) {
        isVirtualChargeOnly = virtualChargeOnly;
    }
}
