// Stand-in for the Getui push SDK (com.igexin.sdk), which no Maven repository serves.
package com.igexin.sdk.message;

/**
 * The answer to a command sent to the push service; the action says which command.
 */
public class GTCmdMessage {

    private final int action;

    public GTCmdMessage(int action) {
        this.action = action;
    }

    public int getAction() {
        return action;
    }
}
