/*
 * Parses a list of gift packages from the "objects" array of a JSON response. The JSONObject
 * constructor creates one entry per element through the five-argument constructor and passes each
 * element's 1-based position. Each entry then gets a display label built from the package_index
 * string resource and a Chinese numeral.
 */
package com.alvitra.model;

import com.alvitra.R;
import com.alvitra.utility.ResUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpringGiftPackage {

    private long pk;
    private String url;
    private int openedCount;
    private int totalCount;
    private String index;
    private List<SpringGiftPackage> springGiftPackageList;

    /**
     * index is the 1-based position and is used only to build the label: position 3 formats
     * package_index with "三". Positions outside 1 to 10 match no case and leave the label null.
     * Every entry also gets its own empty list.
     */
    public SpringGiftPackage(long pk, String url, int opened_package_item, int total_package_item, int index) {
        springGiftPackageList = new ArrayList<>();
        this.pk = pk;
        this.url = url;
        this.openedCount = opened_package_item;
        this.totalCount = total_package_item;
        switch (index) {
            case 1:
                this.index = String.format(ResUtil.getStringRes(R.string.package_index), "一");
                break;
            case 2:
                this.index = String.format(ResUtil.getStringRes(R.string.package_index), "二");
                break;
            case 3:
                this.index = String.format(ResUtil.getStringRes(R.string.package_index), "三");
                break;
            case 4:
                this.index = String.format(ResUtil.getStringRes(R.string.package_index), "四");
                break;
            case 5:
                this.index = String.format(ResUtil.getStringRes(R.string.package_index), "五");
                break;
            case 6:
                this.index = String.format(ResUtil.getStringRes(R.string.package_index), "六");
                break;
            case 7:
                this.index = String.format(ResUtil.getStringRes(R.string.package_index), "七");
                break;
            case 8:
                this.index = String.format(ResUtil.getStringRes(R.string.package_index), "八");
                break;
            case 9:
                this.index = String.format(ResUtil.getStringRes(R.string.package_index), "九");
                break;
            case 10:
                this.index = String.format(ResUtil.getStringRes(R.string.package_index), "十");
                break;
        }
    }

    /**
     * Like the other parsers here, a missing "objects" array is replaced with an empty one,
     * so it yields an empty list.
     */
    public SpringGiftPackage(JSONObject jsonObject) {
        springGiftPackageList = new ArrayList<>();
        JSONArray array = jsonObject.optJSONArray("objects");
        if (array == null) array = new JSONArray();
        // Passing i + 1 makes the first element position 1, labelled with "一"; the eleventh and
        // later elements get no label.
        for (int i = 0; i < array.length(); ++i) {
            // Each element must be a JSON object, or the opt calls below throw.
            JSONObject o = array.optJSONObject(i);
            springGiftPackageList.add(new SpringGiftPackage(o.optLong("id"),
                                                            o.optString("url"),
                                                            o.optInt("opened_package_item"),
                                                            o.optInt("total_package_item"),
                                                            i + 1));
        }
    }

    public long getPk() {
        return pk;
    }

    public String getIndex() {
        return index;
    }

    public String getUrl() {
        return url;
    }

    public int getOpenedCount() {
        return openedCount;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public List<SpringGiftPackage> getSpringGiftPackageList() {
        return springGiftPackageList;
    }
}
