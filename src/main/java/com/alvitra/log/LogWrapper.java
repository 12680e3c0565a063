/*
 * Writes each log call to the Android log and keeps a bounded in-memory list of entries. Every
 * logging method calls Log first, then setLogLevelByExpiredTs, and stores an entry through
 * addToList only when LOG_LEVEL admits that severity. getContent and setContent let other code
 * take or replace the stored list.
 */
package com.alvitra.log;

import android.util.Log;

import com.alvitra.MyApplication;
import com.alvitra.log.ClientLog.LogBodyItem;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.DateTimeUtil;
import com.alvitra.utility.StringUtil;

import java.util.LinkedList;

public class LogWrapper {
	/**
	 * Levels are powers of two and a higher LOG_LEVEL records more: at INFO_LEVEL (4), e, w and i
	 * entries are kept, while d (8) and v (16) only reach the Android log.
	 */
	public final static int VERBOSE_LEVEL = 16;
	public final static int DEBUG_LEVEL = 8;
	public final static int INFO_LEVEL = 4;
	public final static int WARNING_LEVEL = 2;
	public final static int ERROR_LEVEL = 1;
	public static final String VERBOSE_LEVEL_STRING = "verbose";
	public static final String DEBUG_LEVEL_STRING = "debug";
	public static final String INFO_LEVEL_STRING = "info";
	public static final String WARNING_LEVEL_STRING = "warning";
	public static final String ERROR_LEVEL_STRING = "error";

	static final String TAG = "DOC";

	private static LogWrapper instance = null;
	private LinkedList<LogBodyItem> content = new LinkedList<LogBodyItem>();

	// init default levels
	public int LOG_LEVEL = INFO_LEVEL;
	/**
	 * Set to 3600 past the current getNowTS value when the instance is created; once getNowTS
	 * reaches it, a logging call invokes the application's initLogLevel.
	 */
	public long LOG_EXPIRED_TS = DateTimeUtil.getNowTS() + 3600L;

	private LogWrapper() {

	}

	/**
	 * Creates the instance on the first call and returns the same one afterwards.
	 */
	public static LogWrapper getInstance() {
		if (instance == null) {
			instance = new LogWrapper();
		}
		return instance;
	}

	/**
	 * Returns the stored list itself, so a caller's changes affect what is kept.
	 */
	public LinkedList<LogBodyItem> getContent() {
		return content;
	}

	/**
	 * A null argument is replaced by an empty list, so addToList never sees a null list.
	 */
	public void setContent(LinkedList<LogBodyItem> content) {
		if (content == null)
			this.content = new LinkedList<LogBodyItem>();
		else
			this.content = content;
	}

	public void e(String tag, String msg) {
		Log.e(tag, msg);
		setLogLevelByExpiredTs();
		if (LOG_LEVEL >= ERROR_LEVEL) {
			addToList(msg, "", tag, ERROR_LEVEL_STRING);
		}
	}

	/**
	 * Entries built from an exception leave msg empty and put the text from StringUtil.getStackMsg
	 * into err.
	 */
	public void e(Exception ex) {
		Log.e(TAG, "", ex);
		setLogLevelByExpiredTs();
		if (LOG_LEVEL >= ERROR_LEVEL) {
			addToList("", StringUtil.getStackMsg(ex), TAG, ERROR_LEVEL_STRING);
		}
	}

	public void e(String tag, String msg, Exception ex) {
		Log.e(tag, msg, ex);
		setLogLevelByExpiredTs();
		if (LOG_LEVEL >= ERROR_LEVEL) {
			addToList(msg, StringUtil.getStackMsg(ex), tag, ERROR_LEVEL_STRING);
		}
	}

	public void e(String tag, Exception ex) {
		Log.e(tag, "", ex);
		setLogLevelByExpiredTs();
		if (LOG_LEVEL >= ERROR_LEVEL) {
			addToList("", StringUtil.getStackMsg(ex), tag, ERROR_LEVEL_STRING);
		}
	}

	public void w(String tag, String msg) {
		Log.w(tag, msg);
		setLogLevelByExpiredTs();
		if (LOG_LEVEL >= WARNING_LEVEL) {
			addToList(msg, "", tag, WARNING_LEVEL_STRING);
		}
	}

	public void w(String tag, String msg, Exception ex) {
		Log.w(tag, msg, ex);
		setLogLevelByExpiredTs();
		if (LOG_LEVEL >= WARNING_LEVEL) {
			addToList(msg, StringUtil.getStackMsg(ex), tag, WARNING_LEVEL_STRING);
		}
	}

	public void i(String tag, String msg) {
		Log.i(tag, msg);
		setLogLevelByExpiredTs();
		if (LOG_LEVEL >= INFO_LEVEL) {
			addToList(msg, "", tag, INFO_LEVEL_STRING);
		}

	}

	public void d(String tag, String msg) {
		Log.d(tag, msg);
		setLogLevelByExpiredTs();
		if (LOG_LEVEL >= DEBUG_LEVEL) {
			addToList(msg, "", tag, DEBUG_LEVEL_STRING);
		}

	}

	public void d(String msg) {
		Log.d(TAG, msg);
		setLogLevelByExpiredTs();
		if (LOG_LEVEL >= DEBUG_LEVEL) {
			addToList(msg, "", TAG, DEBUG_LEVEL_STRING);
		}

	}

	public void v(String tag, String msg) {
		Log.v(tag, msg);
		setLogLevelByExpiredTs();
		if (LOG_LEVEL >= VERBOSE_LEVEL) {
			addToList(msg, "", tag, VERBOSE_LEVEL_STRING);
		}

	}

	public void v(String msg) {
		Log.v(TAG, msg);
		setLogLevelByExpiredTs();
		if (LOG_LEVEL >= VERBOSE_LEVEL) {
			addToList(msg, "", TAG, VERBOSE_LEVEL_STRING);
		}

	}

	/**
	 * Runs before the level check in each logging method, so a level set by initLogLevel already
	 * applies to the current entry.
	 */
	private void setLogLevelByExpiredTs() {
		if (LOG_EXPIRED_TS <= DateTimeUtil.getNowTS())
			MyApplication.getInstance().initLogLevel();
	}

	private void addToList(String msg, String error, String location,
			String logLevel) {
		LogBodyItem item = new LogBodyItem();
		item.userId = DoctorProfile.getPK();
		item.err = error;
		item.location = location;
		item.loglvl = logLevel;
		item.ts = DateTimeUtil.getNowTS();
		item.msg = msg;
		// Newest entries go to the front; past 200 the oldest at the tail is removed, so adding a
		// 201st entry brings the size back to 200.
		this.content.addFirst(item);

		if (this.content.size() > 200) {
			this.content.removeLast();
		}

	}

	public static String getTraceInfo() {
		StringBuffer sb = new StringBuffer();
		// Index 0 is getTraceInfo itself, so index 1 is its caller, giving text like "class: X;
		// method: Y; number: N".
		StackTraceElement[] stacks = new Throwable().getStackTrace();
		sb.append("class: ").append(stacks[1].getClassName())
				.append("; method: ").append(stacks[1].getMethodName())
				.append("; number: ").append(stacks[1].getLineNumber());
		return sb.toString();
	}

}
