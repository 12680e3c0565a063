/*
 * Binds a GroupChatActivity and an UpdateConversationDetailEvent into a Runnable; running it hands
 * that same event to the activity's _lambda$onEvent$1 method, so handling the event waits until
 * run is called.
 */
package com.alvitra.activity;

import com.alvitra.event.UpdateConversationDetailEvent;

import java.lang.invoke.LambdaForm$Hidden;

final class GroupChatActivity$$Lambda$2 implements Runnable {
    private final GroupChatActivity arg$1;
    /**
     * Stored by reference at creation, so run passes the event object as it is when run executes,
     * not a copy taken at creation.
     */
    private final UpdateConversationDetailEvent arg$2;

    private GroupChatActivity$$Lambda$2(GroupChatActivity groupChatActivity, UpdateConversationDetailEvent updateConversationDetailEvent) {
        this.arg$1 = groupChatActivity;
        this.arg$2 = updateConversationDetailEvent;
    }

    private static Runnable get$Lambda(GroupChatActivity groupChatActivity, UpdateConversationDetailEvent updateConversationDetailEvent) {
        return new GroupChatActivity$$Lambda$2(groupChatActivity, updateConversationDetailEvent);
    }

    public static Runnable lambdaFactory$(GroupChatActivity groupChatActivity, UpdateConversationDetailEvent updateConversationDetailEvent) {
        return new GroupChatActivity$$Lambda$2(groupChatActivity, updateConversationDetailEvent);
    }

    @LambdaForm$Hidden
    public void run() {
        this.arg$1._lambda$onEvent$1(this.arg$2);
    }
}
