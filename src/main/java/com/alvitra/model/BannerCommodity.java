/*
 * Read-only banner data with no setters. Values arrive only through the parser that fills fields
 * by name, so renaming a field breaks that mapping.
 */
package com.alvitra.model;

/**
 * 商城轮播图；字段名即 qpgshop/activity/ 返回的 JSON 键，由 GsonUtils 按名填充。
 */
public class BannerCommodity {

    private String pic_url;
    private String url;
    private String type;
    private String title;

    public String getPic_url() {
        return pic_url;
    }

    public String getUrl() {
        return url;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }
}
