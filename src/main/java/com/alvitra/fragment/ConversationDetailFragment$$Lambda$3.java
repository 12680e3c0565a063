/*
 * Pairs one ConversationDetailFragment with one UpdateConversationDetailEvent in a Runnable, so
 * the fragment's _lambda$onEvent$2 can handle the event whenever the Runnable is run.
 */
package com.alvitra.fragment;

import com.alvitra.event.UpdateConversationDetailEvent;

import java.lang.invoke.LambdaForm$Hidden;

final class ConversationDetailFragment$$Lambda$3 implements Runnable {
    private final ConversationDetailFragment arg$1;
    /**
     * The event is held by reference from construction and run passes this same object, so any
     * change made to it before run executes is what the fragment sees.
     */
    private final UpdateConversationDetailEvent arg$2;

    private ConversationDetailFragment$$Lambda$3(ConversationDetailFragment conversationDetailFragment, UpdateConversationDetailEvent updateConversationDetailEvent) {
        this.arg$1 = conversationDetailFragment;
        this.arg$2 = updateConversationDetailEvent;
    }

    private static Runnable get$Lambda(ConversationDetailFragment conversationDetailFragment, UpdateConversationDetailEvent updateConversationDetailEvent) {
        return new ConversationDetailFragment$$Lambda$3(conversationDetailFragment, updateConversationDetailEvent);
    }

    public static Runnable lambdaFactory$(ConversationDetailFragment conversationDetailFragment, UpdateConversationDetailEvent updateConversationDetailEvent) {
        return new ConversationDetailFragment$$Lambda$3(conversationDetailFragment, updateConversationDetailEvent);
    }

    @Override
    @LambdaForm$Hidden
    public void run() {
        // The call runs on whatever thread runs this Runnable; this class adds no thread switch of
        // its own.
        this.arg$1._lambda$onEvent$2(this.arg$2);
    }
}
