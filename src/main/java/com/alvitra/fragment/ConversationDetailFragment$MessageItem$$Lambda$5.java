/*
 * Click listener tied to one MessageItem and one Message; a click calls _lambda$prepareView$4 with
 * that Message and the clicked View.
 */
package com.alvitra.fragment;

import android.view.View;

import com.alvitra.greenDao.Message;

import java.lang.invoke.LambdaForm$Hidden;

final class ConversationDetailFragment$MessageItem$$Lambda$5 implements View.OnClickListener {
    private final ConversationDetailFragment.MessageItem arg$1;
    /**
     * The Message is fixed at construction, so the click acts on this message even if the view
     * later shows another one without a new listener being set.
     */
    private final Message arg$2;

    private ConversationDetailFragment$MessageItem$$Lambda$5(ConversationDetailFragment.MessageItem messageItem, Message message) {
        this.arg$1 = messageItem;
        this.arg$2 = message;
    }

    private static View.OnClickListener get$Lambda(ConversationDetailFragment.MessageItem messageItem, Message message) {
        return new ConversationDetailFragment$MessageItem$$Lambda$5(messageItem, message);
    }

    /**
     * Returns a new listener on each call.
     */
    public static View.OnClickListener lambdaFactory$(ConversationDetailFragment.MessageItem messageItem, Message message) {
        return new ConversationDetailFragment$MessageItem$$Lambda$5(messageItem, message);
    }

    @Override
    @LambdaForm$Hidden
    public void onClick(View view) {
        this.arg$1._lambda$prepareView$4(this.arg$2, view);
    }
}
