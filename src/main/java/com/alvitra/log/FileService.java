/*
 * Stores client log entries in one file and uploads them. The constructor picks the directory
 * once; persistLogs appends a serialized list, readLogs reads back every appended list as one
 * merged list, and sendClientLogs posts that list in batches through postClientLogs, then removes
 * the file with deleteLog. All of them use the same file name in that directory.
 */
package com.alvitra.log;

import android.content.Context;
import android.os.Environment;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.alvitra.MyApplication;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.io.AppendingObjectOutputStream;
import com.alvitra.log.ClientLog.LogBodyItem;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class FileService {

	private File logDir;
	/**
	 * Evaluated when the class is initialized, from the application's package name; it is a path
	 * placed under external storage, not used on its own.
	 */
	private final static String root = "/Android/data/"
			+ MyApplication.getInstance().getPackageName() + "/files";
	private static final String LOG_FILE = "logs.txt";
	/**
	 * Largest number of entries sent in one post.
	 */
	private static final int MAX_LOG_SIZE = 20;

	private Context mContext;

	public FileService(Context context) {
		mContext = context;
		// With external storage mounted, logs go to root plus /logs under it; otherwise, or if
		// that directory cannot be created, the app's cache directory is used.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			logDir = new File(Environment.getExternalStorageDirectory(),
					String.format("%s%s", root, "/logs"));
		} else {
			logDir = context.getCacheDir();
		}
		if (!logDir.exists()) {
			boolean success = logDir.mkdirs();
			if (!success) {
				logDir = context.getCacheDir();
				if (!logDir.exists())
					logDir.mkdirs();
			}
		}
	}

	public void persistLogs(LinkedList<LogBodyItem> content) {
		// Null or empty input returns before the file is opened, so no empty list is written.
		if(content == null || content.isEmpty())
			return;

		FileOutputStream fileOut = null;
		ObjectOutputStream objectOut = null;
		try {
			File saveFile = new File(logDir, LOG_FILE);
			fileOut = new FileOutputStream(saveFile, true);
			// The file is opened in append mode, so each call adds another serialized list after
			// any written before; only the first write into an empty file carries the stream
			// header, later ones use the appending stream.
			objectOut = saveFile.length() == 0 ? new ObjectOutputStream(fileOut)
					: new AppendingObjectOutputStream(fileOut);
			// Any failure while opening or writing is swallowed, so the caller gets no sign that
			// entries were lost.
			objectOut.writeObject(content);
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} catch (Exception e) {
		} finally {
			try {
				if (objectOut != null)
					objectOut.close();
			} catch (IOException e) {
			}

			try {
				if (fileOut != null)
					fileOut.close();
			} catch (IOException e) {
			}
		}

	}

	/**
	 * Returns null when the file is missing or when opening or reading fails other than by
	 * reaching end of file; an existing empty file fails while reading the stream header and also
	 * gives null.
	 */
	public LinkedList<LogBodyItem> readLogs() {
		LinkedList<LogBodyItem> logstream = null;
		File logFile = new File(logDir, LOG_FILE);
		if (!logFile.exists()) {
			return null;
		}

		// this object is to keep reference of our inputstream so that
		// it can be closed in finally block
		FileInputStream fileIn = null;
		ObjectInputStream in = null;
		try {
			fileIn = new FileInputStream(logFile);
			in = new ObjectInputStream(fileIn) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc)
						throws IOException, ClassNotFoundException {
					String name = desc.getName();
					// Only LinkedList and LogBodyItem may be resolved; any other class stops
					// reading with InvalidClassException, an IOException, so the method returns
					// null.
					if (!LinkedList.class.getName().equals(name)
							&& !LogBodyItem.class.getName().equals(name)) {
						throw new InvalidClassException(name,
								"Unexpected class in log file");
					}
					return super.resolveClass(desc);
				}
			};
			// Every list in the file is read in order, including those appended by later
			// persistLogs calls, and they are joined into one list.
			LinkedList<LogBodyItem> all = new LinkedList<LogBodyItem>();
			try {
				// Errors other than end of file are not caught here, so lists already merged are
				// dropped and null is returned.
				while (true)
					all.addAll((LinkedList<LogBodyItem>) in.readObject());
			} catch (EOFException e) {
				// end of file reached after the last appended list
			}
			logstream = all;

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
			}
			try {
				if (fileIn != null)
					fileIn.close();
			} catch (IOException e) {
			}
		}
		return logstream;
	}

	public void sendClientLogs() {
		try {
			LinkedList<LogBodyItem> content = this.readLogs();
			if (content != null && content.size() > 0) {

				// With 45 entries, 45 % 20 is 5, so batchCount is 45 / 20 + 1 = 3 and the batches
				// are items 0 to 19, 20 to 39 and 40 to 44.
				if (content.size() <= MAX_LOG_SIZE) {
					postClientLogs(content);
				} else {
					int totalCount = content.size();
					int batchCount = totalCount % MAX_LOG_SIZE == 0 ? totalCount
							/ MAX_LOG_SIZE : totalCount / MAX_LOG_SIZE + 1;
					List<LogBodyItem> subList;
					for (int i = 0; i < batchCount; i++) {

						if (i == batchCount - 1)
							subList = content.subList(i * MAX_LOG_SIZE,
									totalCount);
						else
							subList = content.subList(i * MAX_LOG_SIZE,
									(i + 1) * MAX_LOG_SIZE);
						postClientLogs(subList);

					}
				}

				this.deleteLog();
			}
		} finally {
			// The finally removes the file on every exit, even when reading or posting throws, so
			// the same entries are not read again on the next call.
			this.deleteLog();
		}
	}

	/**
	 * Wraps a batch with the app's OS version, device id and app version, converts it to JSON with
	 * Jackson and posts it as the log parameter.
	 */
	private void postClientLogs(List<LogBodyItem> subLogs) {
		final ClientLog clientLog = new ClientLog();
		clientLog.os_ver = MyApplication.getInstance().osVersion;
		clientLog.device = MyApplication.getInstance().deviceid;
		clientLog.app_ver = MyApplication.getInstance().version;
		clientLog.logs = subLogs;
		String jsonString = "";
		try {
			
			ObjectMapper objectMapper = new ObjectMapper();
			jsonString = objectMapper.writeValueAsString(clientLog);

		} catch (JsonProcessingException e) {
			// On failure jsonString stays empty and the post is still made with it.
			e.printStackTrace();
		}

		KKHVolleyClient.newConnection("applog/doc/android/").addParameter("log", jsonString)
				.doPost(new KKHIOAgent() {
					@Override
					public void success(JSONObject result) {
						// This debug call goes back into LogWrapper and is recorded only when its
						// level allows.
						LogWrapper.getInstance().d("post app log success");
					}
				});
	}

	/**
	 * Returns false when the file did not exist or could not be removed.
	 */
	public boolean deleteLog() {
		File logFile = new File(logDir, LOG_FILE);
		return logFile.delete();
	}

}
