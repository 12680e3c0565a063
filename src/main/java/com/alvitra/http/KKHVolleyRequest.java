/*
 * Volley request that turns the server's reply into a JSONObject and reports its lifecycle to an
 * IOAgent. The agent's onPreExecute runs in the constructor, and on completion onPostExecute runs
 * before read or failure. Requests are sent once with a 60-second timeout and no cache. When
 * upload files are given, the body is hand-built multipart form data; otherwise Volley's form
 * encoding of the params map is used. With isAutoFinish set, a flag checked under the request's
 * lock lets only the first response or error through.
 */
package com.alvitra.http;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.alvitra.R;
import com.alvitra.log.LogWrapper;
import com.alvitra.model.UploadFile;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.ToastUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class KKHVolleyRequest extends Request<JSONObject> {

	private Listener<JSONObject> mListener;
	private Map<String, String> mMap;
	private Map<String, String> mHeaders;
	private List<UploadFile> mUploadFiles;
	private IOAgent mIOAgent;
	/**
	 * mBoundary is the delimiter line "--*****" plus CRLF, while mContentType announces the bare
	 * seed "*****" as the boundary, since a multipart delimiter is "--" followed by the declared
	 * boundary.
	 */
	String mCrlf = "\r\n";
	String mTwoHyphens = "--";
	String mBoundarySeed = "*****";
	String mBoundary = mTwoHyphens + mBoundarySeed + mCrlf;
	String mContentType = "multipart/form-data;boundary=" + mBoundarySeed;
	
	//use for flag same data only 1 time invoke
	boolean isInvoked = false;
	
	//when true, only the first response or error is delivered
	boolean isAutoFinish = false;

	/**
	 * body with params
	 * */
	public KKHVolleyRequest(int method, String url,
			Listener<JSONObject> listener, ErrorListener errorListener,
			Map<String, String> headers, Map<String, String> map, IOAgent io) {
		super(method, url, errorListener);

		// Timeout of 60000 ms, zero retries and a backoff multiplier of 1.0, so a timeout reaches
		// deliverError after a single attempt.
		setRetryPolicy(new DefaultRetryPolicy(60 * 1000, 0, 1.0f));
		setShouldCache(false);
		this.mListener = listener;
		this.mMap = map;
		this.mIOAgent = io;
		this.mHeaders = headers;
		// The agent is notified while the request is being built, before it can be queued, so
		// constructing a request fires onPreExecute even if it is never sent.
		mIOAgent.onPreExecute();
	}
	
	/**
	 * @param isAutoFinish if true, any response or error after the first one is ignored
	 * */
	public KKHVolleyRequest(int method, String url,
			Listener<JSONObject> listener, ErrorListener errorListener,
			Map<String, String> headers, Map<String, String> map, IOAgent io, boolean isAutoFinish) {
		super(method, url, errorListener);

		setRetryPolicy(new DefaultRetryPolicy(60 * 1000, 0, 1.0f));
		setShouldCache(false);
		this.mListener = listener;
		this.mMap = map;
		this.mIOAgent = io;
		this.mHeaders = headers;
		mIOAgent.onPreExecute();
		this.isAutoFinish = isAutoFinish;
	}

	/**
	 * body with file
	 * */
	public KKHVolleyRequest(String url, Listener<JSONObject> listener,
			ErrorListener errorListener, List<UploadFile> uploadFiles,
			Map<String, String> map, IOAgent io) {
		// Uploads are always POST. This constructor takes no header map, so getHeaders returns an
		// empty map.
		super(Method.POST, url, errorListener);

		setRetryPolicy(new DefaultRetryPolicy(60 * 1000, 0, 1.0f));
		setShouldCache(false);
		this.mListener = listener;
		this.mMap = map;
		this.mUploadFiles = uploadFiles;
		this.mIOAgent = io;
		mIOAgent.onPreExecute();
	}

	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		// Null maps are replaced lazily with empty ones, so Volley's body encoding and header
		// handling get a map instead of null.
		if (mMap == null) {
			mMap = new HashMap<String, String>();
		}
		return mMap;
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		if (mHeaders == null) {
			mHeaders = new HashMap<String, String>();
		}
		return mHeaders;
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(
			NetworkResponse response) {
		Response<JSONObject> result;
		try {

			String jsonString = new String(response.data,
					HttpHeaderParser.parseCharset(response.headers, "utf-8"));
			JSONObject jsonObject;

			// An empty or whitespace-only body becomes an empty JSONObject instead of a parse
			// error.
			if (StringUtil.isBlank(jsonString)) {
				jsonObject = new JSONObject();
			} else {

				jsonObject = new JSONObject(jsonString);
			}

			result = Response.success(jsonObject,
					HttpHeaderParser.parseCacheHeaders(response));

		} catch (UnsupportedEncodingException e) {

			// A bad charset or malformed JSON becomes a ParseError, which Volley then routes to
			// deliverError instead of deliverResponse.
			ParseError parseError = new ParseError(e);
			result = Response.error(parseError);
		} catch (JSONException e) {

			ParseError parseError = new ParseError(e);
			result = Response.error(parseError);
		}

		return result;
	}

	@Override
	protected void deliverResponse(JSONObject response) {
		// isInvoked is shared with deliverError, so once either a response or an error has been
		// delivered, every later delivery is dropped.
		if (isAutoFinish) {
			synchronized (this) {
				if (!isInvoked) {
					isInvoked = true;
					// Order: the agent's onPostExecute, then the agent's read, then the Volley
					// listener.
					mIOAgent.onPostExecute();
					mIOAgent.read(response);
					mListener.onResponse(response);
				}

			}
		} else {
			mIOAgent.onPostExecute();
			mIOAgent.read(response);
			mListener.onResponse(response);
		}
	}

	@Override
	public void deliverError(VolleyError error) {
		if (isAutoFinish) {
			synchronized (this) {
				if (!isInvoked) {
					isInvoked = true;
					mIOAgent.onPostExecute();
					if (error instanceof NetworkError) {
						ToastUtil.showShort(ResUtil.getStringRes(R.string.error_connect_failed));
					}

					// These defaults are what the agent receives when the error body cannot be
					// read at all.
					int errorCode = -1;
					String errorMsgToShow = "";
					boolean isTimeOutException = true;
					JSONObject resJsonObj = null;
					try {
			
						// errorCode starts as the HTTP status and is then replaced by the JSON
						// errorCode. Status 400 with body {"errorCode":1001,"errorMsgToUser":"Bad
						// input"} gives 1001, "Bad input" and isTimeOutException false. A non-JSON
						// body keeps the status, uses the raw text as the message and leaves the
						// flag true. With no networkResponse, the NullPointerException is caught
						// and -1, "" and true are reported.
						String jsonString = new String(
								error.networkResponse.data, HttpHeaderParser.parseCharset(
										error.networkResponse.headers, "utf-8"));
						errorMsgToShow = jsonString;
						errorCode = error.networkResponse.statusCode;
						JSONObject jsonObject = new JSONObject(jsonString);
						// optInt returns 0 when the JSON has no errorCode, so a JSON body without
						// that key reports 0, not the HTTP status.
						errorCode = jsonObject.optInt("errorCode");
						errorMsgToShow = jsonObject
								.optString("errorMsgToUser");
				
						String label_errorMsg = jsonObject
								.optString("errorMsg");
				
						isTimeOutException = false;
					} catch (Exception e) {
						LogWrapper.getInstance().e(KKHVolleyRequest.class.getName(), error);
					} finally {
						// The finally block makes the agent's failure run exactly once for each
						// delivered error, whatever the parsing outcome.
						mIOAgent.failure(isTimeOutException, errorCode, errorMsgToShow, resJsonObj);
					}
					// Volley's own delivery then hands the error to the errorListener given to the
					// constructor.
					super.deliverError(error);
				}
			}
		} else {
			// Same steps as the guarded branch, but run for every error.
			mIOAgent.onPostExecute();
			if (error instanceof NetworkError) {
				ToastUtil.showShort(ResUtil.getStringRes(R.string.error_connect_failed));
			}

			int errorCode = -1;
			String errorMsgToShow = "";
			boolean isTimeOutException = true;
			JSONObject resJsonObj = null;
			try {
	
				String jsonString = new String(
						error.networkResponse.data, HttpHeaderParser.parseCharset(
								error.networkResponse.headers, "utf-8"));
				errorMsgToShow = jsonString;
				errorCode = error.networkResponse.statusCode;
				JSONObject jsonObject = new JSONObject(jsonString);
				errorCode = jsonObject.optInt("errorCode");
				errorMsgToShow = jsonObject
						.optString("errorMsgToUser");
		
				String label_errorMsg = jsonObject
						.optString("errorMsg");
		
				isTimeOutException = false;
			} catch (Exception e) {
				LogWrapper.getInstance().e(KKHVolleyRequest.class.getName(), error);
			} finally {
				mIOAgent.failure(isTimeOutException, errorCode, errorMsgToShow, resJsonObj);
			}
			super.deliverError(error);
		}
	}

	@Override
	public byte[] getBody() throws AuthFailureError {
		// Builds the multipart body only when files are present; the same test appears in
		// getBodyContentType so that body and content type agree.
		if (mUploadFiles != null && !mUploadFiles.isEmpty()) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();

			// Each file part is preceded by its own copy of every mMap field. With 2 params and 2
			// files, the body holds the params twice, once before each file.
			for (UploadFile uploadFile : mUploadFiles) {
				StringBuilder sb = new StringBuilder();

				Iterator<String> iter = mMap.keySet().iterator();
				String key;

				while (iter.hasNext()) {
					key = iter.next();

					sb.append(mBoundary);

					sb.append(String.format(
							"Content-Disposition: form-data; name=\"%s\"%s",
							key, mCrlf));
					sb.append(mCrlf);
					sb.append(mMap.get(key));
					sb.append(mCrlf);
				}

				// File part header: field name, file name and MIME type, then the blank line that
				// separates the headers from the raw bytes.
				sb.append(mBoundary);
				sb.append(String.format(
						"Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"%s",
						uploadFile.getName(), uploadFile.getFileName(), mCrlf));
				sb.append(String.format("Content-Type: %s%s",
						uploadFile.getMime(), mCrlf));
				sb.append(mCrlf);

				try {
					bos.write(sb.toString().getBytes("utf-8"));
					bos.write(uploadFile.getValue());
					bos.write(mCrlf.getBytes("utf-8"));
				} catch (IOException e) {
					// A failed write is only printed, and the body is still returned without that
					// piece.
					e.printStackTrace();
				}
			}

			try {
				// The body ends with the closing delimiter "--*****--".
				bos.write((mTwoHyphens + mBoundarySeed + mTwoHyphens + mCrlf).getBytes("utf-8"));
			} catch (IOException e) {
				e.printStackTrace();
			}

			return bos.toByteArray();
		} else {
			return super.getBody();
		}
	}

	@Override
	public String getBodyContentType() {
		// Must use the same condition as getBody, or a form-encoded body would be labelled as
		// multipart or the reverse.
		if (mUploadFiles != null && !mUploadFiles.isEmpty()) {
			return mContentType;
		}
		
		return super.getBodyContentType();
	}

}
