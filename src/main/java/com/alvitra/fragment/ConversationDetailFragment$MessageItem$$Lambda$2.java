/*
 * Click listener bound to one MessageItem that passes the clicked View to the item's
 * _lambda$prepareView$1.
 */
package com.alvitra.fragment;

import android.view.View;

import java.lang.invoke.LambdaForm$Hidden;

final class ConversationDetailFragment$MessageItem$$Lambda$2 implements View.OnClickListener {
    /**
     * Only the MessageItem is captured, so the target method receives no Message from this
     * listener, only the View.
     */
    private final ConversationDetailFragment.MessageItem arg$1;

    private ConversationDetailFragment$MessageItem$$Lambda$2(ConversationDetailFragment.MessageItem messageItem) {
        this.arg$1 = messageItem;
    }

    private static View.OnClickListener get$Lambda(ConversationDetailFragment.MessageItem messageItem) {
        return new ConversationDetailFragment$MessageItem$$Lambda$2(messageItem);
    }

    /**
     * Returns a new listener on every call.
     */
    public static View.OnClickListener lambdaFactory$(ConversationDetailFragment.MessageItem messageItem) {
        return new ConversationDetailFragment$MessageItem$$Lambda$2(messageItem);
    }

    @Override
    @LambdaForm$Hidden
    public void onClick(View view) {
        this.arg$1._lambda$prepareView$1(view);
    }
}
