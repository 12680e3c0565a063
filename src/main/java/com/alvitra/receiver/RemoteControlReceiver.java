/*
 * Reacts to media-button broadcasts by showing a long toast in the middle of the screen when the
 * key is play. Other actions and other key codes do nothing.
 */
package com.alvitra.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.alvitra.utility.ToastUtil;

public class RemoteControlReceiver extends BroadcastReceiver {

	private static RemoteControlReceiver receiver;

	/**
	 * Creates the instance on first call and returns the same object afterwards, kept in a static
	 * field.
	 */
	public static RemoteControlReceiver getInstance() {
		if (receiver == null) {
			receiver = new RemoteControlReceiver();
		}
		return receiver;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// extract intent filter 'action'
		String action = intent.getAction();

		// differentiate between intents
		if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
			KeyEvent event = (KeyEvent) intent
					.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

			// get KeyEvent.KEYCODE from KeyEvent object
			int keyCode = event.getKeyCode();

			if (KeyEvent.KEYCODE_MEDIA_PLAY == keyCode) {
				ToastUtil.showMidLong(context, "holy shit");
			}
		}
	}
}
