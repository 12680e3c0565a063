/*
 * Carries one integer gift amount, fixed when constructed and exposed read-only.
 */
package com.alvitra.event;

public class UpdatePatientSettingsEvent {

    public UpdatePatientSettingsEvent(int giftAmount) {
        this.giftAmount = giftAmount;
    }

    private int giftAmount;

    public int getGiftAmount() {
        return giftAmount;
    }
}
