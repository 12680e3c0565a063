/*
 * Read-only data holder for a favourited package that extends CommonCollect. It has no setters, so
 * its own fields come only from the JSON parser.
 */
package com.alvitra.model.setmeal;

/**
 * A collected package (set meal) in the favourites list ("package" of qpgshop/commodities/);
 * field names are the JSON keys, filled by GsonUtils. commodity is the text listing its
 * commodities.
 */
public class PackageCollect extends CommonCollect {

    private int id;
    private String name;
    private String pic;
    private String commodity;
    /**
     * Both prices are longs, so they are whole numbers as parsed, with no rounding or conversion
     * in this class.
     */
    private long amount;
    private long reward_amount;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPic() {
        return pic;
    }

    public String getCommodity() {
        return commodity;
    }

    public long getAmount() {
        return amount;
    }

    public long getReward_amount() {
        return reward_amount;
    }
}
