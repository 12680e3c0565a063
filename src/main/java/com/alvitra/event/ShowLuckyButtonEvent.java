/*
 * Empty marker whose empty constructor creates an instance with no data.
 */
package com.alvitra.event;

public class ShowLuckyButtonEvent {
    public ShowLuckyButtonEvent() {
    }
}
