/*
 * Empty type whose instances carry no data.
 */
package com.alvitra.event;

public class UpdateLotteryDrawEvent {
    public UpdateLotteryDrawEvent() {
    }
}
