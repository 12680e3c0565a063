/*
 * Subclasses put their work in processMessage. While paused, each arriving message goes to
 * storeMessage and, if kept, a copy is buffered. resume clears the flag and resends the buffer in
 * arrival order.
 */
package com.alvitra.widget;

import android.os.Handler;
import android.os.Message;

import java.util.Vector;

/**
 * Handler that holds back messages while paused (e.g. between onPause and onResume) and hands them
 * on, in order, once resumed.
 */
public abstract class PauseHandler extends Handler {

    final Vector<Message> messageQueueBuffer = new Vector<Message>();

    private boolean paused;

    public final void resume() {
        paused = false;
        while (messageQueueBuffer.size() > 0) {
            final Message msg = messageQueueBuffer.elementAt(0);
            messageQueueBuffer.removeElementAt(0);
            // Resent messages queue behind any already waiting. If pause runs again before they
            // arrive, they pass through storeMessage once more.
            sendMessage(msg);
        }
    }

    public final void pause() {
        paused = true;
    }

    /**
     * Whether a message that arrives while paused is kept for later; when false it is dropped.
     */
    protected abstract boolean storeMessage(Message message);

    /**
     * Handles a message while not paused.
     */
    protected abstract void processMessage(Message message);

    @Override
    public final void handleMessage(Message msg) {
        if (paused) {
            if (storeMessage(msg)) {
                Message msgCopy = new Message();
                // A copy is kept because the Looper recycles msg once handleMessage returns.
                msgCopy.copyFrom(msg);
                messageQueueBuffer.add(msgCopy);
            }
        } else {
            processMessage(msg);
        }
    }
}
