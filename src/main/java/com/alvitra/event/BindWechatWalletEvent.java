/*
 * Wraps one code string that is set once and only read afterwards.
 */
package com.alvitra.event;

public class BindWechatWalletEvent {

    private String code;

    public BindWechatWalletEvent(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
