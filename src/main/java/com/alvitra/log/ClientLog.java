/*
 * Serializable log upload payload: OS, device and app version fields plus a list of entries, each
 * with user, level, message, error, location and timestamp.
 */
package com.alvitra.log;

import java.io.Serializable;
import java.util.List;

public class ClientLog implements Serializable {

	public String os_ver;
	public String device;
	public String app_ver;
	public List<LogBodyItem> logs;

	public static class LogBodyItem implements Serializable {
		public long userId;
		public String err;
		public String location;
		public String loglvl;
		public String msg;
		public long ts;
	}
}
