// Stand-in for ShareSDK (cn.sharesdk), which no Maven repository serves.
package cn.sharesdk.wechat.moments;

import cn.sharesdk.framework.Platform;

/**
 * WeChat Moments as a share target.
 */
public class WechatMoments extends Platform {

    public static final String NAME = "WechatMoments";

    public WechatMoments() {
        super(NAME, "com.tencent.mm");
    }
}
