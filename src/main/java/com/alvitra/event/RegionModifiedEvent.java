/*
 * Holds a region string fixed at construction and exposed through getRegion, with no setter.
 */
package com.alvitra.event;

/**
 * 判断地域是否被修改
 */

public class RegionModifiedEvent {

    private String region;

    public RegionModifiedEvent(String region) {
        this.region = region;
    }

    public String getRegion() {
        return region;
    }

}
