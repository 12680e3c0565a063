/*
 * Shared base of the recommend list rows, carrying only the int that tells which kind of row it
 * is.
 */
package com.alvitra.model.applemine;

import java.io.Serializable;

/**
 * Row of the pinned recommend list: type 0 is a commodity row (RecommendBean), type 1 a month
 * header (RecommendTitleBean) that stays pinned.
 */
public class BasePinnerModel implements Serializable {

    /**
     * Defaults to 0, so a row whose type is never set counts as a commodity row.
     */
    private int type;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
