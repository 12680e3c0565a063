/*
 * Records a share event on the server. Callers set the title, url, type, optional type id and
 * platform through the setters, then call sharedLog, which posts them with the current user's
 * details to an endpoint built from the type. setSharedPlatform translates share-SDK platform
 * names into the server's platform strings before storing them.
 */
package com.alvitra.model;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.utility.DateTimeUtil;
import com.alvitra.utility.StringUtil;

import org.json.JSONObject;

public class SharedLog {

    private String title;
    private String url;
    private String sharedType;
    private String sharedTypeId;
    private String sharedPlatform;

    public enum SharedType {
        article,
        name_card,
        leaderboard,
        recommend_doctor,
        spring_package,
        qr_code,
        endorse,
        my_apple,
        swear,
        medal,
        sign_in_promotion,
        group_chat_invite
    }

    private enum SharedPlatform {
        weixi_session,
        weixi_timeline,
        sms,
        mail,
        qq,
        qq_space,
        sina_weibo
    }

    /**
     * The path embeds sharedType: type "article" posts to "shared_log/article/create/" and, when
     * an id is set, sends it as "article_id". A null type is formatted as the text "null". The
     * response is ignored.
     */
    public void sharedLog() {
        KKHVolleyClient client = KKHVolleyClient.newConnection(String.format("shared_log/%s/create/", this.sharedType));

        if (StringUtil.isNotBlank(sharedTypeId)) {
            client.addParameter(String.format("%s_id", sharedType), this.sharedTypeId);
        }

        client.addParameter("title", this.title);
        client.addParameter("url", this.url);
        client.addParameter("shared_user_id", DoctorProfile.getPK());
        // The user type is always sent as "PAT"; the name is added only when it is not blank.
        client.addParameter("shared_user_type", "PAT");

        if (StringUtil.isNotBlank(DoctorProfile.getInstance().getName())) {
            client.addParameter("shared_user_name", DoctorProfile.getInstance().getName());
        }

        client.addParameter("shared_platform", sharedPlatform);
        client.addParameter("shared_time", DateTimeUtil.getNowTSFull());
        client.doPost(new KKHIOAgent() {
            @Override
            public void success(JSONObject json) {

            }
        });
    }

    /**
     * Only the Sina Weibo, WeChat session and WeChat Moments names are recognised; any other name,
     * or null, gives an empty string, which is then sent as the platform.
     */
    private String convertSharedPlatform(String sharedPlatform) {
        String platform = "";
        if (SinaWeibo.NAME.equals(sharedPlatform)) {
            platform = SharedPlatform.sina_weibo.name();
        } else if (Wechat.NAME.equals(sharedPlatform)) {
            platform = SharedPlatform.weixi_session.name();
        } else if (WechatMoments.NAME.equals(sharedPlatform)) {
            platform = SharedPlatform.weixi_timeline.name();
        }
        return platform;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setSharedType(String sharedType) {
        this.sharedType = sharedType;
    }

    public void setSharedTypeId(String sharedTypeId) {
        this.sharedTypeId = sharedTypeId;
    }

    public void setSharedPlatform(String sharedPlatform) {
        this.sharedPlatform = convertSharedPlatform(sharedPlatform);
    }
}
