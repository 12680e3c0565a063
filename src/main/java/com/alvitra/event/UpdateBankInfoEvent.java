package com.alvitra.event;

public class UpdateBankInfoEvent {

    private String bankCode;

    /**
     * The argument is stored as bankCode.
     */
    public UpdateBankInfoEvent(String backCode) {
        this.bankCode = backCode;
    }

    public String getBankCode() {
        return bankCode;
    }

    public void setBankCode(String bankCode) {
        this.bankCode = bankCode;
    }

}
