/*
 * Holds a GroupChatActivity and, when run, calls that activity's
 * _lambda$scrollMyListViewToBottom$0 method, so the call can be passed around as a Runnable and
 * run later.
 */
package com.alvitra.activity;

import java.lang.invoke.LambdaForm$Hidden;

final class GroupChatActivity$$Lambda$1 implements Runnable {
    private final GroupChatActivity arg$1;

    private GroupChatActivity$$Lambda$1(GroupChatActivity groupChatActivity) {
        this.arg$1 = groupChatActivity;
    }

    private static Runnable get$Lambda(GroupChatActivity groupChatActivity) {
        return new GroupChatActivity$$Lambda$1(groupChatActivity);
    }

    /**
     * Returns a new instance on every call, bound to the given activity.
     */
    public static Runnable lambdaFactory$(GroupChatActivity groupChatActivity) {
        return new GroupChatActivity$$Lambda$1(groupChatActivity);
    }

    @LambdaForm$Hidden
    public void run() {
        this.arg$1._lambda$scrollMyListViewToBottom$0();
    }
}
