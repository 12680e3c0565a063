// Stand-in for ShareSDK (cn.sharesdk), which no Maven repository serves.
package cn.sharesdk.sina.weibo;

import cn.sharesdk.framework.Platform;

/**
 * Sina Weibo as a share target.
 */
public class SinaWeibo extends Platform {

    public static final String NAME = "SinaWeibo";

    public SinaWeibo() {
        super(NAME, "com.sina.weibo");
    }
}
