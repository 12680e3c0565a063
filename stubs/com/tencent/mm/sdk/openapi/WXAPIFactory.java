// Stand-in for the old WeChat SDK (com.tencent.mm.sdk, libammsdk.jar), which no Maven repository serves.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

/**
 * Makes the link to WeChat. This stand-in cannot reach any WeChat app, so its link reports
 * WeChat as not installed and not supported, and registering fails.
 */
public class WXAPIFactory {

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String appId) {
                return false;
            }

            @Override
            public boolean isWXAppInstalled() {
                return false;
            }

            @Override
            public boolean isWXAppSupportAPI() {
                return false;
            }
        };
    }
}
