/*
 * An HTTP exception that also carries the status code given to its constructor, read back through
 * getStatusCode.
 */
package com.alvitra.http;

import org.apache.http.HttpException;

public class BasicHttpException extends HttpException {
	int mStatusCode = -1;

	public BasicHttpException(String message, int statusCode) {
		super(message);
		mStatusCode = statusCode;
	}

	public int getStatusCode() {
		return mStatusCode;
	}
}
