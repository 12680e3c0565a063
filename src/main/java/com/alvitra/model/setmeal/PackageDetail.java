/*
 * Read-only holder of a package's text, pictures, prices and its CommodityDetail list. There are
 * no setters, so every field is set by the JSON parser only.
 */
package com.alvitra.model.setmeal;

import java.util.List;

/**
 * A package (set meal) as returned by qpgshop/package/%d/; field names are the JSON keys, filled
 * by GsonUtils.
 */
public class PackageDetail {

    private String package_name;
    private String description;
    private String url;
    private String thumb_pic;
    private long amount;
    private long reward_amount;
    /**
     * Taken from the server as given; it is not computed from commodity_list here.
     */
    private int total_quantity;
    /**
     * Null, not empty, when the JSON has no commodity_list key.
     */
    private List<CommodityDetail> commodity_list;

    public String getPackage_name() {
        return package_name;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }

    public String getThumb_pic() {
        return thumb_pic;
    }

    public long getAmount() {
        return amount;
    }

    public long getReward_amount() {
        return reward_amount;
    }

    public int getTotal_quantity() {
        return total_quantity;
    }

    public List<CommodityDetail> getCommodity_list() {
        return commodity_list;
    }
}
