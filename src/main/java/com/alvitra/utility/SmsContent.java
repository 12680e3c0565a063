/*
 * Each change notification on the observed URI makes onChange query the SMS inbox sorted newest
 * first, read the body of the first row and, if a standalone 4 to 6 digit run is found, write it
 * into the EditText. ContentObserver delivers onChange on the Handler given to the constructor, so
 * that handler must belong to the main thread because the method touches the view.
 */
package com.alvitra.utility;

import android.app.Activity;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Watches the SMS inbox and, when a message arrives, puts the verification code it holds (the
 * first run of 4 to 6 digits) into the given field.
 */
public class SmsContent extends ContentObserver {

	/**
	 * The lookbehind and lookahead reject digits next to the match: "code 1234567" yields nothing,
	 * while "code 123456." yields 123456.
	 */
	private static final Pattern CODE_PATTERN = Pattern.compile("(?<!\\d)\\d{4,6}(?!\\d)");

	private Activity activity;
	private EditText verifyText;

	public SmsContent(Activity activity, Handler handler, EditText verifyText) {
		super(handler);
		this.activity = activity;
		this.verifyText = verifyText;
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		Cursor cursor = null;
		try {
			// Only the newest inbox message is read.
			cursor = activity.getContentResolver().query(Uri.parse("content://sms/inbox"),
					new String[] { "body" }, null, null, "date desc");
			if (cursor != null && cursor.moveToFirst()) {
				String body = cursor.getString(cursor.getColumnIndex("body"));
				if (body != null) {
					Matcher matcher = CODE_PATTERN.matcher(body);
					if (matcher.find()) {
						verifyText.setText(matcher.group());
						// Puts the text cursor after the inserted code.
						verifyText.setSelection(verifyText.getText().length());
					}
				}
			}
		} catch (Exception e) {
			// Any failure, such as a refused query, is logged and the field is left unchanged.
			MLog.e(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
