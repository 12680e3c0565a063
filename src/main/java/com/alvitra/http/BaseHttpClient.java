/*
 * Assembles HTTP requests on HttpURLConnection. Callers add URL-encoded name/value pairs to
 * mParameters, then a do method opens the connection, wraps it in BasicNetworkTask or
 * MultipartNetworkTask and runs it. Any exception on the way becomes agent.failure(true, -1,
 * message, null). GET puts the parameters in the query string, while POST and the uploads hand
 * them to the task. Connections open through HttpInstrumentation, https ones get a socket factory
 * from a new TLS context, and subclasses set headers through setHeader.
 */
package com.alvitra.http;

import com.alvitra.utility.StringUtil;
import com.newrelic.agent.android.instrumentation.HttpInstrumentation;

import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * HTTP Client
 * 
 */
abstract public class BaseHttpClient {
	final static String HTTP = "http";
	final static String HTTPS = "https";

	List<NameValuePair> mParameters = new ArrayList<NameValuePair>();

	URL mBaseURL = null;

	/**
	 * Any exception while opening is printed and swallowed, so the result can be null. The do
	 * methods then fail on their next call on conn, and their catch reports it to the agent.
	 */
	public static HttpURLConnection createConnection(URL truthURL) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) HttpInstrumentation.openConnection(truthURL.openConnection());

			final String protocol = truthURL.getProtocol();

			if (protocol.equals(BaseHttpClient.HTTPS)) {

				HttpsURLConnection sslConn = (HttpsURLConnection) conn;
				SSLSocketFactory sslFactory = BaseHttpClient.getSSLFactory();
				sslConn.setSSLSocketFactory(sslFactory);
			}

		} catch (Exception exception) {
			exception.printStackTrace();
		}

		return conn;
	}

	public static URL createURL(String protocol, String host, int port,
			String path) {
		URL url = null;
		try {
			url = new URL(protocol, host, port, path);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		return url;
	}

	/**
	 * Appends ?query to the URL's text and parses it again; with no parameters the result ends in
	 * a bare question mark, and if parsing fails the URL passed in is returned unchanged.
	 */
	public static URL addQueryOnURL(URL url, final List<NameValuePair> parameter) {
		try {
			final String queryURLString = String.format("%s?%s", url,
					genQueryByParam(parameter));
			url = new URL(queryURLString);
		} catch (MalformedURLException mue) {
			mue.printStackTrace();
		}
		return url;
	}

	public static String genQueryByParam(final List<NameValuePair> parameter) {
		final NameValuePair params[] = new NameValuePair[parameter.size()];
		parameter.toArray(params);

		return genQueryByParam(params);
	}

	/**
	 * Joins pairs as name=value with & between them and encodes nothing itself. For example, a=1
	 * and b="x y" added through addParameter give a=1&b=x+y.
	 */
	public static String genQueryByParam(final NameValuePair[] params) {

		final StringBuilder builder = new StringBuilder();

		for (int index = 0; index < params.length; index++) {
			NameValuePair pair = params[index];

			if (index != 0)
				builder.append("&");

			String query = String.format("%s=%s", pair.getName(),
					pair.getValue());
			builder.append(query);
		}
		return builder.toString();
	}

	static SSLSocketFactory getSSLFactory() throws Exception {
		SSLContext sc;

		sc = SSLContext.getInstance("TLS");

		// Build the context with the platform's default trust managers
		sc.init(null, null, new SecureRandom());
		return sc.getSocketFactory();
	}

	/**
	 * Only doPost calls this; GET and upload requests are sent without these headers.
	 */
	abstract void setHeader(HttpURLConnection conn);

	public BaseHttpClient(URL url) {
		super();
		mBaseURL = url;
	}

	public BaseHttpClient addParameter(String key, String value) {
		try {
			// Only values are encoded, as UTF-8, never keys; a null value is stored as null and
			// later prints as the text null in a query.
			if (value == null)
				this.mParameters.add(new BasicNameValuePair(key, value));
			else
				this.mParameters.add(new BasicNameValuePair(key, URLEncoder
						.encode(value, "utf-8")));
		} catch (UnsupportedEncodingException exception) {
			exception.printStackTrace();
		}
		return this;
	}

	public BaseHttpClient addParameter(String key, int value) {
		return this.addParameter(key, String.valueOf(value));
	}

	public BaseHttpClient addParameter(String key, long value) {
		return this.addParameter(key, String.valueOf(value));
	}

	public void doPost(IOAgent agent) {
		try {
			HttpURLConnection conn = createConnection(this.mBaseURL);
			conn.setRequestMethod("POST");
			this.setHeader(conn);
			conn.setDoOutput(true);
			BasicNetworkTask task = new BasicNetworkTask(conn, agent);
			NameValuePair param[] = new NameValuePair[this.mParameters.size()];
			task.run(this.mParameters.toArray(param));

		} catch (Exception ex) {
			agent.failure(true, -1, ex.getMessage(), null);
		}
	}

	public void doGet(IOAgent agent) {

		try {
			// The query is built into the URL before the connection opens, because a GET carries
			// its parameters there and not in a body.
			URL url = addQueryOnURL(this.mBaseURL, this.mParameters);
			HttpURLConnection conn = createConnection(url);
			conn.setRequestMethod("GET");

			// Run task
			BasicNetworkTask task = new BasicNetworkTask(conn, agent);
			task.run();

		} catch (Exception pe) {
			agent.failure(true, -1, pe.getMessage(), null);
		}
	}

	public void doUploadFile(IOAgent agent, FileInputStream fis, String fileName) {
		try {
			HttpURLConnection conn = createConnection(this.mBaseURL);
			MultipartNetworkTask task = new MultipartNetworkTask(conn, agent,
					fis);
			if (StringUtil.isNotBlank(fileName)) {
				task.setFileName(fileName);
			}
			NameValuePair param[] = new NameValuePair[this.mParameters.size()];
			task.run(this.mParameters.toArray(param));
		} catch (Exception ex) {
			agent.failure(true, -1, ex.getMessage(), null);
		}
	}

	public void doUploadFile(IOAgent agent, FileInputStream fis,
			String fileName, String fileType) {
		try {
			HttpURLConnection conn = createConnection(this.mBaseURL);
			MultipartNetworkTask task = new MultipartNetworkTask(conn, agent,
					fis);
			if (StringUtil.isNotBlank(fileName)) {
				task.setFileName(fileName);
			}
			if (StringUtil.isNotBlank(fileType)) {
				task.setFileType(fileType);
			}
			NameValuePair param[] = new NameValuePair[this.mParameters.size()];
			task.run(this.mParameters.toArray(param));
		} catch (Exception ex) {
			agent.failure(true, -1, ex.getMessage(), null);
		}
	}

	/**
	 * As in the other uploads, file name, type and attachment name reach the task only when
	 * non-blank, so blank arguments leave the task's own settings.
	 */
	public void doUploadFile(IOAgent agent, List<FileInputStream> fisList,
			String fileName, String fileType, String fileAttachmentName) {
		try {
			HttpURLConnection conn = createConnection(this.mBaseURL);
			MultipartNetworkTask task = new MultipartNetworkTask(conn, agent,
					fisList);
			if (StringUtil.isNotBlank(fileName)) {
				task.setFileName(fileName);
			}
			if (StringUtil.isNotBlank(fileType)) {
				task.setFileType(fileType);
			}
			if (StringUtil.isNotBlank(fileAttachmentName)) {
				task.setFileAttachmentName(fileAttachmentName);
			}
			NameValuePair param[] = new NameValuePair[this.mParameters.size()];
			task.run(this.mParameters.toArray(param));
		} catch (Exception ex) {
			agent.failure(true, -1, ex.getMessage(), null);
		}
	}
}
