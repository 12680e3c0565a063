/*
 * Callbacks a request reports to: start, parsed JSON result, failure and completion.
 */
package com.alvitra.http;

import org.json.JSONObject;

public interface IOAgent {
  void read(JSONObject obj);
  void onPreExecute();
  void onPostExecute();
  void failure(boolean isUnconnected, int errorCode, String message, JSONObject reponseObject);
}
