/*
 * Carries a bank code string that the constructor sets and setBankCode can replace; neither checks
 * the value.
 */
package com.alvitra.event;

public class UpdateBankInfoEvent {

    private String bankCode;

    public UpdateBankInfoEvent(String bankCode) {
        this.bankCode = bankCode;
    }

    public String getBankCode() {
        return bankCode;
    }

    public void setBankCode(String bankCode) {
        this.bankCode = bankCode;
    }

}
