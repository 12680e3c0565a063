/*
 * Click listener holding a MessageItem, a Message and a MessageItem.ViewHolder. A click calls
 * _lambda$prepareView$10 with the Message, then the holder, then the clicked View.
 */
package com.alvitra.fragment;

import android.view.View;

import com.alvitra.greenDao.Message;

import java.lang.invoke.LambdaForm$Hidden;

final class ConversationDetailFragment$MessageItem$$Lambda$11 implements View.OnClickListener {
    private final ConversationDetailFragment.MessageItem arg$1;
    private final Message arg$2;
    /**
     * The holder is captured at creation, so the target method receives the holder passed in then,
     * not one looked up from the clicked View. Both the holder and the Message stay fixed for the
     * listener's life.
     */
    private final ConversationDetailFragment.MessageItem.ViewHolder arg$3;

    private ConversationDetailFragment$MessageItem$$Lambda$11(ConversationDetailFragment.MessageItem messageItem, Message message, ConversationDetailFragment.MessageItem.ViewHolder viewHolder) {
        this.arg$1 = messageItem;
        this.arg$2 = message;
        this.arg$3 = viewHolder;
    }

    private static View.OnClickListener get$Lambda(ConversationDetailFragment.MessageItem messageItem, Message message, ConversationDetailFragment.MessageItem.ViewHolder viewHolder) {
        return new ConversationDetailFragment$MessageItem$$Lambda$11(messageItem, message, viewHolder);
    }

    /**
     * Each call returns a new listener, so message and holder pairs are never shared between
     * listeners.
     */
    public static View.OnClickListener lambdaFactory$(ConversationDetailFragment.MessageItem messageItem, Message message, ConversationDetailFragment.MessageItem.ViewHolder viewHolder) {
        return new ConversationDetailFragment$MessageItem$$Lambda$11(messageItem, message, viewHolder);
    }

    @Override
    @LambdaForm$Hidden
    public void onClick(View view) {
        // Arguments keep the constructor's order, with the clicked View added last.
        this.arg$1._lambda$prepareView$10(this.arg$2, this.arg$3, view);
    }
}
