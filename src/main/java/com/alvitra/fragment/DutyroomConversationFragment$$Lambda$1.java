/*
 * Runnable that holds a DutyroomConversationFragment and, when run, calls that fragment's
 * _lambda$scrollMyListViewToBottom$0 method; both static factories return a new instance wrapping
 * the given fragment.
 */
package com.alvitra.fragment;

final class DutyroomConversationFragment$$Lambda$1 implements Runnable {
    private final DutyroomConversationFragment fragment;

    private DutyroomConversationFragment$$Lambda$1(DutyroomConversationFragment fragment) {
        this.fragment = fragment;
    }

    private static Runnable get$Lambda(DutyroomConversationFragment fragment) {
        return new DutyroomConversationFragment$$Lambda$1(fragment);
    }

    public static Runnable lambdaFactory$(DutyroomConversationFragment fragment) {
        return new DutyroomConversationFragment$$Lambda$1(fragment);
    }

    @Override
    public void run() {
        this.fragment._lambda$scrollMyListViewToBottom$0();
    }
}
