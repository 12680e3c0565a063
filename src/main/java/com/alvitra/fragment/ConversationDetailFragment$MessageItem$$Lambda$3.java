/*
 * Long-click listener that captures nothing and returns the result of the static
 * MessageItem._lambda$prepareView$2 for the pressed View.
 */
package com.alvitra.fragment;

import android.view.View;

import java.lang.invoke.LambdaForm$Hidden;

final class ConversationDetailFragment$MessageItem$$Lambda$3 implements View.OnLongClickListener {
    private static final ConversationDetailFragment$MessageItem$$Lambda$3 instance = new ConversationDetailFragment$MessageItem$$Lambda$3();

    private ConversationDetailFragment$MessageItem$$Lambda$3() {
    }

    public static View.OnLongClickListener lambdaFactory$() {
        return instance;
    }

    @Override
    @LambdaForm$Hidden
    public boolean onLongClick(View view) {
        // Under the platform contract, returning true marks the long click as consumed; false lets
        // the view's normal click handling go on.
        return ConversationDetailFragment.MessageItem._lambda$prepareView$2(view);
    }
}
