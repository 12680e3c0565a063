/*
 * Reads the version-check reply into four fields; a null object leaves every field null or false,
 * the same state the no-arg constructor gives. The setters let a caller build or change the info
 * by hand.
 */
package com.alvitra.model;

import org.json.JSONObject;

/**
 * The "update_info" of apps/green_doctor/android/checkupdate/. A blank download URL means there is
 * no newer version; a missing update_info reads the same.
 */
public class UpdateInfo {

    String latestVersion;
    String downloadUrl;
    String whatsNew;
    boolean forceUpgrade;

    public UpdateInfo() {
    }

    public UpdateInfo(JSONObject json) {
        // optString gives "" for a missing key, so an object without download_url yields "" while
        // a null object leaves null; both count as blank.
        if (json != null) {
            latestVersion = json.optString("latest_version");
            downloadUrl = json.optString("download_url");
            whatsNew = json.optString("whats_new");
            // optBoolean also accepts the strings "true" and "false"; any other value reads as
            // false.
            forceUpgrade = json.optBoolean("force_upgrade");
        }
    }

    public String getLatestVersion() {
        return latestVersion;
    }

    public void setLatestVersion(String latestVersion) {
        this.latestVersion = latestVersion;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getWhatsNew() {
        return whatsNew;
    }

    public void setWhatsNew(String whatsNew) {
        this.whatsNew = whatsNew;
    }

    public boolean isForceUpgrade() {
        return forceUpgrade;
    }

    public void setForceUpgrade(boolean forceUpgrade) {
        this.forceUpgrade = forceUpgrade;
    }
}
