/*
 * Declares boolean switches as interface fields, which Java makes public, static and final; all
 * nine are true. As compile-time constants they are copied into callers when compiled, so flipping
 * one needs those callers recompiled.
 */
package com.alvitra.config;

public interface Feature {

    public static final boolean ADD_PATIENT_GUIDE_DIALOG = true;
    
    /**
     * 添加病人一直显示小红点
     */
    public static final boolean ADD_PATIENT_LITTLE_RED_DOT = true;

    public static final boolean GLOBAL_EVENT_HANDLE_MANAGER = true;

    public static final boolean UNIVERSAL_SHARESDK_UI = true;

    public static final boolean UPGRADE_EVENTBUS = true;
    
    public static final boolean ANNOUNCEMENT_TO_WEBVIEW = true;
    
    public static final boolean LUCKY_MONEY_FEATURE = true;
    
    public static final boolean SHOW_STUDY_PAGES = true;
    
    public static final boolean SHOW_MESSAGE_CHARGE_SETTINGS_DIALOG = true;
}
