/*
 * Overrides only the event step of the question-reload push, so the tap handling stays the
 * inherited one. Posting goes to greenrobot's default EventBus, not the app's own bus held by
 * EventBusManager.
 */
package com.alvitra.push;

import com.alvitra.event.UpdateBadgeDotEvent;
import com.alvitra.event.UpdateDutyroomEvent;
import com.alvitra.model.Notification;

import de.greenrobot.event.EventBus;

/**
 * A new question has come into the duty room. The tap opens the duty room as for a question
 * reload; unlike the reload, an open duty room refreshes at once.
 */
public class PushDutyOfficeQuestion extends PushDutyQuestionReload {

    @Override
    public void eventBusPost(Notification notification) {
        // The notification is not read; both events are built from constants only.
        EventBus eventBus = EventBus.getDefault();
        // An open duty room reloads its status and with it the waiting questions.
        eventBus.post(new UpdateDutyroomEvent());
        eventBus.post(new UpdateBadgeDotEvent(0, true));
    }

}
