/*
 * Relays a video cancel-or-reject push as a VideoCancelRejectEvent on the default EventBus. It
 * gives no content intent, since getContentIntent returns null.
 */
package com.alvitra.push;

import android.app.PendingIntent;
import android.content.Context;

import com.alvitra.event.VideoCancelRejectEvent;
import com.alvitra.model.Notification;

import de.greenrobot.event.EventBus;

public class PushVideoCancelReject extends Push {

	@Override
	public void eventBusPost(Notification ntf) {
		EventBus eventBus = EventBus.getDefault();
		eventBus.post(new VideoCancelRejectEvent());
	}

	@Override
	public PendingIntent getContentIntent(Context context, Notification ntf) {
		return null;
	}
}
