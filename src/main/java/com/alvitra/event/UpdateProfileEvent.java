package com.alvitra.event;

/**
 * Reloads the profile. The novice-task list passes the chosen task number (1 to 5) and the card
 * application screens an empty text; no subscriber reads either.
 */
public class UpdateProfileEvent {

    public UpdateProfileEvent() {
    }

    public UpdateProfileEvent(int task) {
    }

    public UpdateProfileEvent(String text) {
    }
}
