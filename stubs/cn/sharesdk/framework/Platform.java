// Stand-in for ShareSDK (cn.sharesdk), which no Maven repository serves.
package cn.sharesdk.framework;

import android.content.Context;
import android.content.pm.PackageManager;

import com.mob.MobSDK;

/**
 * A share target. Its client is valid when the target's app is installed on the device.
 */
public abstract class Platform {

    private final String mName;
    private final String mClientPackage;

    protected Platform(String name, String clientPackage) {
        mName = name;
        mClientPackage = clientPackage;
    }

    public String getName() {
        return mName;
    }

    /**
     * True when the target's app is installed; false before MobSDK.init or ShareSDK.initSDK.
     */
    public boolean isClientValid() {
        Context context = MobSDK.getContext();
        if (context == null) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(mClientPackage, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * What is shared to one platform; the customize callback may change it before sharing. Only
     * the title and URL are kept: nothing here reads the rest.
     */
    public static class ShareParams {

        private String title;
        private String url;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setTitleUrl(String titleUrl) {
        }

        public void setText(String text) {
        }

        public void setImageUrl(String imageUrl) {
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setShareType(int shareType) {
        }

        public void setCustomFlag(String[] customFlag) {
        }
    }
}
