/*
 * Holds a single int collect type, which is 0 until set and stored in a package-private field.
 */
package com.alvitra.model.setmeal;

public class CommonCollect {

    int collectType;


    public int getCollectType() {
        return collectType;
    }

    public void setCollectType(int collectType) {
        this.collectType = collectType;
    }
}
