// Stand-in for ShareSDK's OnekeyShare (cn.sharesdk.onekeyshare), which no Maven repository serves.
package cn.sharesdk.onekeyshare;

import cn.sharesdk.framework.Platform;

/**
 * Called once the platform is chosen and before sharing, to change what is shared there.
 */
public interface ShareContentCustomizeCallback {

    void onShare(Platform platform, Platform.ShareParams paramsToShare);
}
