// Stand-in for the old WeChat SDK (com.tencent.mm.sdk, libammsdk.jar), which no Maven repository serves.
package com.tencent.mm.sdk.openapi;

/**
 * The app's link to the WeChat app.
 */
public interface IWXAPI {

    boolean registerApp(String appId);

    boolean isWXAppInstalled();

    boolean isWXAppSupportAPI();
}
