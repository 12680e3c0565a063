/*
 * Lazily creates one shared WeChat API object for the application context, registering the app id
 * on first use. It also reports whether WeChat is installed and supports the API. getInstance
 * returns a singleton that holds no state of its own.
 */
package com.alvitra.manager;

import com.alvitra.MyApplication;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXManager {
    private static WXManager wxManager;
    private static IWXAPI api ;

    public static WXManager getInstance(){
        if(wxManager==null){
            wxManager=new WXManager();
        }
        return wxManager;
    }

    public static IWXAPI getIWXAPI(){
        if(api==null){
            api=WXAPIFactory.createWXAPI(MyApplication.getInstance(),
                    "YOUR_WEIXIN_APP_ID");
            api.registerApp("YOUR_WEIXIN_APP_ID");
        }
        return api;
    }

    public static boolean isWXAppInstalledAndSupported(){
        return getIWXAPI().isWXAppInstalled()
                && getIWXAPI().isWXAppSupportAPI();
    }

}
