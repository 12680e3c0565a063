/*
 * Turns a dialog click into a call on one ConversationDetailFragment. The dialog and the pressed
 * button or item index go unchanged to the fragment's _lambda$showMessageChargeSettingsDialog$0,
 * which decides what the index means.
 */
package com.alvitra.fragment;

import android.content.DialogInterface;

import java.lang.invoke.LambdaForm$Hidden;

final class ConversationDetailFragment$$Lambda$1 implements DialogInterface.OnClickListener {
    /**
     * Fragment that receives every click; it is set once in the constructor and never reassigned.
     */
    private final ConversationDetailFragment arg$1;

    private ConversationDetailFragment$$Lambda$1(ConversationDetailFragment conversationDetailFragment) {
        this.arg$1 = conversationDetailFragment;
    }

    private static DialogInterface.OnClickListener get$Lambda(ConversationDetailFragment conversationDetailFragment) {
        return new ConversationDetailFragment$$Lambda$1(conversationDetailFragment);
    }

    /**
     * Builds a new listener on each call, so two listeners made for the same fragment are separate
     * objects.
     */
    public static DialogInterface.OnClickListener lambdaFactory$(ConversationDetailFragment conversationDetailFragment) {
        return new ConversationDetailFragment$$Lambda$1(conversationDetailFragment);
    }

    @Override
    @LambdaForm$Hidden
    public void onClick(DialogInterface dialogInterface, int which) {
        this.arg$1._lambda$showMessageChargeSettingsDialog$0(dialogInterface, which);
    }
}
