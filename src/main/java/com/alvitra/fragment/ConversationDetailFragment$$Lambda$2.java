/*
 * Wraps one ConversationDetailFragment as a Runnable whose run calls the fragment's
 * _lambda$scrollMyListViewToBottom$1.
 */
package com.alvitra.fragment;

import java.lang.invoke.LambdaForm$Hidden;

final class ConversationDetailFragment$$Lambda$2 implements Runnable {
    private final ConversationDetailFragment arg$1;

    private ConversationDetailFragment$$Lambda$2(ConversationDetailFragment conversationDetailFragment) {
        this.arg$1 = conversationDetailFragment;
    }

    private static Runnable get$Lambda(ConversationDetailFragment conversationDetailFragment) {
        return new ConversationDetailFragment$$Lambda$2(conversationDetailFragment);
    }

    /**
     * Returns a new Runnable on each call; the fragment reference is the only state it holds.
     */
    public static Runnable lambdaFactory$(ConversationDetailFragment conversationDetailFragment) {
        return new ConversationDetailFragment$$Lambda$2(conversationDetailFragment);
    }

    @Override
    @LambdaForm$Hidden
    public void run() {
        // Nothing else is captured, so the fragment method works from the fragment's state when
        // run executes, not from its state when this Runnable was built.
        this.arg$1._lambda$scrollMyListViewToBottom$1();
    }
}
