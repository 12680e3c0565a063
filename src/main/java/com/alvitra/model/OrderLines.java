/*
 * Parses an array of order items into a container whose getList() holds one OrderLines per item.
 * The container's own item fields stay null or 0, and each item's list stays null, so callers read
 * item data only from the list entries.
 */
package com.alvitra.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderLines {

    private String mItemName;
    private String mItemPic;
    private String mItemDesc;
    private int mQuantity;
    private List<OrderLines> mList;

    public OrderLines(JSONArray array) {
        // A null array becomes empty, so getList() returns an empty list rather than null.
        if (array == null)
            array = new JSONArray();
        List<OrderLines> orderList = new ArrayList<OrderLines>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject orderObj = array.optJSONObject(i);
            // quantity defaults to 0 and the string fields to empty strings when keys are missing.
            orderList.add(new OrderLines(orderObj.optString("item_name"), orderObj.optString("pic"),
                    orderObj.optString("item_desc"), orderObj.optInt("quantity")));
        }
        mList = orderList;
    }

    private OrderLines(String itemName, String itemPic, String itemDesc, int quantity) {
        mItemName = itemName;
        mItemPic = itemPic;
        mItemDesc = itemDesc;
        mQuantity = quantity;
    }

    public String getItemName() {
        return mItemName;
    }

    public int getQuantity() {
        return mQuantity;
    }

    public String getItemPic() {
        return mItemPic;
    }

    public String getItemDesc() {
        return mItemDesc;
    }

    public List<OrderLines> getList() {
        return mList;
    }
}
