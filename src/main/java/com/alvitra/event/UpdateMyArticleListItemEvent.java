/*
 * Holds a long broadcast pk, set by the constructor and by setBroadcastPk, which takes an int.
 */
package com.alvitra.event;

/**
 * 更新我的发言列表
 */
public class UpdateMyArticleListItemEvent {

    public UpdateMyArticleListItemEvent(long broadcastPk) {
        this.broadcastPk = broadcastPk;
    }

    private long broadcastPk;

    public long getBroadcastPk() {
        return broadcastPk;
    }

    public void setBroadcastPk(int broadcastPk) {
        this.broadcastPk = broadcastPk;
    }

}
