/*
 * Runs one prepared HttpURLConnection off the main thread and hands the outcome to an IOAgent. run
 * warns with a toast when offline, then starts the task on a shared cached pool. doInBackground
 * optionally writes the params as the request body and reads the whole response or error body,
 * recording any failure in mBasicHttpException. onPostExecute parses a non-null body as JSON for
 * read, or reports failure from that exception, and IOAgent's onPreExecute and onPostExecute
 * bracket every run.
 */
package com.alvitra.http;

import android.os.AsyncTask;
import android.widget.Toast;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.SystemServiceUtil;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class BasicNetworkTask extends AsyncTask<NameValuePair, Void, String>{

	/**
	 * Shared by all instances; a cached pool lets requests run in parallel instead of queueing on
	 * AsyncTask's serial default.
	 */
	static ExecutorService FULL_TASK_EXECUTOR = Executors.newCachedThreadPool();
	HttpURLConnection mConnection;
	IOAgent mIOAgent;
	/**
	 * Set by doInBackground whenever it returns null, then read on the main thread by
	 * onPostExecute to build the failure call.
	 */
	BasicHttpException mBasicHttpException;
	
	public BasicNetworkTask(HttpURLConnection connection,IOAgent ioAgent){
		super();
		mConnection = connection;
		mIOAgent = ioAgent;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		mIOAgent.onPreExecute();
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if(result!=null){
			try {
				// A blank body becomes an empty JSONObject so read always receives an object;
				// non-JSON text goes to failure with status 200 and the raw text.
				mIOAgent.read(StringUtil.isBlank(result) ? new JSONObject() : new JSONObject(result));
			} catch (JSONException e) {
				mIOAgent.failure(true, HttpURLConnection.HTTP_OK, result, null);
			}
		}else{
			if(!SystemServiceUtil.checkNetworkStatus(MyApplication.getInstance())){
				Toast.makeText(MyApplication.getInstance(), ResUtil.getStringRes(R.string.error_connect_failed), Toast.LENGTH_SHORT).show();
			}
			// The first argument is true when the status stayed -1, meaning no HTTP status was
			// obtained because the transport failed.
			mIOAgent.failure(mBasicHttpException.getStatusCode() == -1,
					mBasicHttpException.getStatusCode(), mBasicHttpException.getMessage(), null);
		}
		mIOAgent.onPostExecute();
	}

	@Override
	protected String doInBackground(NameValuePair... params) {
		Scanner s;
	    String result = null;
		int statusCode = -1;
		String errorMsg =  "";
		try {
			// A body is written only when the connection was set up for output; genQueryByParam
			// encodes the params.
			if (mConnection.getDoOutput()) {
				OutputStream os = mConnection.getOutputStream();
				BufferedWriter writer = new BufferedWriter(
						new OutputStreamWriter(os, "UTF-8"));
				writer.write(BaseHttpClient.genQueryByParam(params));

				writer.flush();
			}
			try {
				statusCode = mConnection.getResponseCode();
			} catch (IOException ex) {
				// Some HttpURLConnection versions throw here instead of returning 401; that
				// message is mapped to a 401 status, which the block below reports as the
				// failure.
				if (ex.getMessage().contains("authentication challenge")) {
					mBasicHttpException = new BasicHttpException("", HttpURLConnection.HTTP_UNAUTHORIZED);
					statusCode = HttpURLConnection.HTTP_UNAUTHORIZED;
				}
			}
			// Any status other than 200, including other 2xx codes, is handled as an error and its
			// error stream is read.
			if (statusCode != HttpURLConnection.HTTP_OK) {
				try {
					s = new Scanner(mConnection.getErrorStream(), "UTF-8");
					// The "\\A" delimiter matches only the start of input, so next() returns the
					// entire stream as one token.
					s = s.useDelimiter("\\A");
					if(s.hasNext()){
						errorMsg = s.next();
					}else{
						errorMsg = "";
					}
				} catch(Exception ex) {
					//Drop this exception, do nothing
				}
				mBasicHttpException =  new BasicHttpException(errorMsg, statusCode);
			} else {
				s = new Scanner(mConnection.getInputStream(), "UTF-8");
				s = s.useDelimiter("\\A");
				if(s.hasNext()){				
					result = s.next();
				}else{
					result = "";
				}
			}
		} catch (IOException ex) {
			// Status -1 marks a transport failure rather than an HTTP error.
			mBasicHttpException = new BasicHttpException(ex.getMessage(), -1);
		}
		mConnection.disconnect();

		return result;
	}
	
	public void run(NameValuePair... params){
		if(!SystemServiceUtil.checkNetworkStatus(MyApplication.getInstance())){
			Toast.makeText(MyApplication.getInstance(), ResUtil.getStringRes(R.string.error_connect_failed), Toast.LENGTH_SHORT).show();
		}
		// The task runs even when offline; the toast only warns, and the request then fails by
		// itself.
		executeOnExecutor(FULL_TASK_EXECUTOR,params);
	}

}
