/*
 * Pairs a commodity pk with a favorite flag; both are mutable through setters.
 */
package com.alvitra.event;

/**
 * CommodityDetailActionBar是否被收藏
 */
public class UpdateCommodityDetailEvent {
    long pk;
    boolean isFavorite;

    public UpdateCommodityDetailEvent(long pk, boolean isFavorite) {
        this.pk = pk;
        this.isFavorite = isFavorite;
    }

    /**
     * Leaves pk at 0 and isFavorite false until the setters run.
     */
    public UpdateCommodityDetailEvent() {

    }

    public long getPk() {
        return pk;
    }

    public void setPk(long pk) {
        this.pk = pk;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setFavorite(boolean favorite) {
        isFavorite = favorite;
    }
}
