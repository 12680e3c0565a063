/*
 * Click listener bound to one SystemMessageItem that passes the clicked View to the item's
 * _lambda$prepareView$1.
 */
package com.alvitra.fragment;

import android.view.View;

import java.lang.invoke.LambdaForm$Hidden;

final class ConversationDetailFragment$SystemMessageItem$$Lambda$2 implements View.OnClickListener {
    /**
     * SystemMessageItem that receives the clicks; as the only captured value, it is all the target
     * method gets besides the View.
     */
    private final ConversationDetailFragment.SystemMessageItem arg$1;

    private ConversationDetailFragment$SystemMessageItem$$Lambda$2(ConversationDetailFragment.SystemMessageItem systemMessageItem) {
        this.arg$1 = systemMessageItem;
    }

    private static View.OnClickListener get$Lambda(ConversationDetailFragment.SystemMessageItem systemMessageItem) {
        return new ConversationDetailFragment$SystemMessageItem$$Lambda$2(systemMessageItem);
    }

    /**
     * Returns a new listener on every call; the private get$Lambda builds the same kind of
     * instance.
     */
    public static View.OnClickListener lambdaFactory$(ConversationDetailFragment.SystemMessageItem systemMessageItem) {
        return new ConversationDetailFragment$SystemMessageItem$$Lambda$2(systemMessageItem);
    }

    @Override
    @LambdaForm$Hidden
    public void onClick(View view) {
        this.arg$1._lambda$prepareView$1(view);
    }
}
