/*
 * Dialog click listener that captures nothing and forwards the dialog and the button index to the
 * static MessageItem._lambda$null$11.
 */
package com.alvitra.fragment;

import android.content.DialogInterface;

import java.lang.invoke.LambdaForm$Hidden;

final class ConversationDetailFragment$MessageItem$$Lambda$13 implements DialogInterface.OnClickListener {
    /**
     * One shared instance: since no state is captured, every lambdaFactory$ call can return the
     * same object.
     */
    private static final ConversationDetailFragment$MessageItem$$Lambda$13 instance = new ConversationDetailFragment$MessageItem$$Lambda$13();

    private ConversationDetailFragment$MessageItem$$Lambda$13() {
    }

    public static DialogInterface.OnClickListener lambdaFactory$() {
        return instance;
    }

    @Override
    @LambdaForm$Hidden
    public void onClick(DialogInterface dialogInterface, int which) {
        ConversationDetailFragment.MessageItem._lambda$null$11(dialogInterface, which);
    }
}
