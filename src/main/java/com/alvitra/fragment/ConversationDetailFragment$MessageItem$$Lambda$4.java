/*
 * Click listener capturing a MessageItem, its ViewHolder, a Message and a boolean. A click calls
 * _lambda$prepareView$3 with the holder, the message, the flag and the clicked View.
 */
package com.alvitra.fragment;

import android.view.View;

import com.alvitra.greenDao.Message;

import java.lang.invoke.LambdaForm$Hidden;

final class ConversationDetailFragment$MessageItem$$Lambda$4 implements View.OnClickListener {
    private final ConversationDetailFragment.MessageItem arg$1;
    private final ConversationDetailFragment.MessageItem.ViewHolder arg$2;
    private final Message arg$3;
    /**
     * The boolean is fixed at creation. If the condition it stands for changes, a new listener
     * must be set, or clicks keep using the old value.
     */
    private final boolean arg$4;

    private ConversationDetailFragment$MessageItem$$Lambda$4(ConversationDetailFragment.MessageItem messageItem, ConversationDetailFragment.MessageItem.ViewHolder viewHolder, Message message, boolean flag) {
        this.arg$1 = messageItem;
        this.arg$2 = viewHolder;
        this.arg$3 = message;
        this.arg$4 = flag;
    }

    private static View.OnClickListener get$Lambda(ConversationDetailFragment.MessageItem messageItem, ConversationDetailFragment.MessageItem.ViewHolder viewHolder, Message message, boolean flag) {
        return new ConversationDetailFragment$MessageItem$$Lambda$4(messageItem, viewHolder, message, flag);
    }

    /**
     * Each call returns a new listener, so captured holder, message and flag values are never
     * shared between listeners.
     */
    public static View.OnClickListener lambdaFactory$(ConversationDetailFragment.MessageItem messageItem, ConversationDetailFragment.MessageItem.ViewHolder viewHolder, Message message, boolean flag) {
        return new ConversationDetailFragment$MessageItem$$Lambda$4(messageItem, viewHolder, message, flag);
    }

    @Override
    @LambdaForm$Hidden
    public void onClick(View view) {
        // Arguments go in constructor order, with the clicked View added last.
        this.arg$1._lambda$prepareView$3(this.arg$2, this.arg$3, this.arg$4, view);
    }
}
