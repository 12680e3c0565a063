// Stand-in for ShareSDK (cn.sharesdk), which no Maven repository serves.
package cn.sharesdk.framework;

import android.content.Context;

import com.mob.MobSDK;

import java.util.HashMap;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

/**
 * The known platforms by name.
 */
public class ShareSDK {

    public static void initSDK(Context context, String appKey) {
        MobSDK.init(context, appKey);
    }

    /**
     * The platform named name, or null for a platform this stand-in does not know.
     */
    public static Platform getPlatform(String name) {
        if (Wechat.NAME.equals(name)) {
            return new Wechat();
        } else if (WechatMoments.NAME.equals(name)) {
            return new WechatMoments();
        } else if (SinaWeibo.NAME.equals(name)) {
            return new SinaWeibo();
        }
        return null;
    }

    /**
     * Nothing here reads a platform's developer settings, so they are not kept.
     */
    public static void setPlatformDevInfo(String name, HashMap devInfo) {
    }
}
