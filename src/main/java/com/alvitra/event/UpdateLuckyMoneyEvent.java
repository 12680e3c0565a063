/*
 * Carries one mutable boolean, hasLuckyMoney, set by the constructor or the setter.
 */
package com.alvitra.event;

public class UpdateLuckyMoneyEvent {

    boolean hasLuckyMoney;

    public UpdateLuckyMoneyEvent(boolean hasLuckyMoney) {
        this.hasLuckyMoney = hasLuckyMoney;
    }

    public boolean isHasLuckyMoney() {
        return hasLuckyMoney;
    }

    public void setHasLuckyMoney(boolean hasLuckyMoney) {
        this.hasLuckyMoney = hasLuckyMoney;
    }
}
