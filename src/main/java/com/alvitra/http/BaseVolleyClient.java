/*
 * Builds server URLs from application settings and turns a path plus a parameter map into Volley
 * requests on the shared request queue. A client holds one path and gathers parameters through
 * addParameter; a doGet, doPost or doUploadFile call then hands that state to a KKHVolleyRequest
 * together with the caller's IOAgent. Subclasses supply the header hooks that the POST variants
 * call. Static helpers cover query encoding and plain HttpURLConnection setup for code outside
 * Volley.
 */
package com.alvitra.http;

import android.os.Handler;

import com.android.volley.Request.Method;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.alvitra.MyApplication;
import com.alvitra.manager.VolleySingleton;
import com.alvitra.model.UploadFile;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

public abstract class BaseVolleyClient {

  /**
   * Shared by every request this client sends; addParameter replaces the value under an existing
   * key.
   */
  Map<String, String> params = new HashMap<String, String>();
  private String path;

  static final String HTTPS = "https";
  public static final String HTTP = "http";
  public BaseVolleyClient(String path) {
    this.path = path;
  }

  /**
   * Returns null when the parts do not form a valid URL, so callers must check the result.
   */
  public static URL createURL(String protocol, String host, int port, String file) {
    URL url = null;
    try {
      url = new URL(protocol, host, port, file);
    } catch (MalformedURLException e) {
      e.printStackTrace();
    }
    return url;
  }

  /**
   * Joins protocol, host and port from the application with the path, inserting a slash before the
   * path, so the path should not begin with one.
   */
  public static String createURL(final String path) {
    return String.format("%s://%s:%d/%s", MyApplication.getInstance().getUrlProtocol(),
        MyApplication.getInstance().getUrlhost(), MyApplication.getInstance().getUrlPort(), path);
  }

  /**
   * Only the API host carries protocol and port; the ask and shop bases are prefixed to the path
   * with no separator added. A null type throws NullPointerException at the switch.
   */
  public static String createURL(HttpUrlType type, final String path) {
    String url = null;
    switch (type) {
      case URL_HOST_API:
        url = String.format("%s://%s:%d/%s", MyApplication.getInstance().getUrlProtocol(), MyApplication.getInstance().getUrlhost(), MyApplication.getInstance().getUrlPort(), path);
        break;

      case URL_HOST_ASK:
        url = String.format("%s%s", MyApplication.getInstance().getUrlhostAsk(), path);
        break;

      case URL_HOST_SHOP:
        url = String.format("%s%s", MyApplication.getInstance().urlhostShop, path);
        break;
    }

    return url;
  }

  public static String createURL(String host, final String path) {
    return String.format("%s%s", host , path);
  }

  /**
   * GET puts the parameters into the query string via addQueryOnUrl and sends an empty header map
   * without calling setHeader. The Volley listeners here are empty; the IOAgent passed with the
   * request is the only handler the caller supplies.
   */
  public void doGet(IOAgent ret) {
    Map<String, String> headers = new HashMap<String, String>();
    VolleySingleton.getInstance().getRequestQueue().add(new KKHVolleyRequest(Method.GET,
        addQueryOnUrl(this.path, this.params), new Listener<JSONObject>() {
          @Override
          public void onResponse(JSONObject arg0) {
          }
        }, new ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError arg0) {
          }
        }, headers, this.params, ret));
  }

  public void doPost(IOAgent ret) {
    Map<String, String> headers = new HashMap<String, String>();
    setHeader(headers);
    VolleySingleton.getInstance().getRequestQueue().add(new KKHVolleyRequest(Method.POST, this.path,
        new Listener<JSONObject>() {
          @Override
          public void onResponse(JSONObject arg0) {
          }
        }, new ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError arg0) {
          }
        }, headers, this.params, ret));
  }
  
  /**
   * Same as the plain POST except that headers come from setHeaderExtra instead of setHeader.
   */
  public void doPost(HttpUrlType type, IOAgent ret){
    Map<String, String> headers = new HashMap<String, String>();
    setHeaderExtra(headers);
    VolleySingleton.getInstance().getRequestQueue().add(new KKHVolleyRequest(Method.POST, this.path,
            new Listener<JSONObject>() {
              @Override
              public void onResponse(JSONObject arg0) {
              }
            }, new ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError arg0) {
      }
    }, headers, this.params, ret));
  }

  /**
   * With isAutoFinish, an empty JSONObject is delivered to the request after 2000 ms on the given
   * handler's thread, whether or not the server has answered; handler must be non-null in that
   * case.
   */
  public void doPost(IOAgent ret, Handler handler, boolean isAutoFinish) {
    Map<String, String> headers = new HashMap<String, String>();
    setHeader(headers);
    final KKHVolleyRequest request = new KKHVolleyRequest(Method.POST, this.path,
        new Listener<JSONObject>() {
          @Override
          public void onResponse(JSONObject arg0) {
          }
        }, new ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError arg0) {
          }
        }, headers, this.params, ret, isAutoFinish);
    VolleySingleton.getInstance().getRequestQueue().add(request);
    
    if (isAutoFinish)
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          request.deliverResponse(new JSONObject());
        }
      }, 2000);
  }

  abstract void setHeader(Map<String, String> headers);
  abstract void setHeaderExtra(Map<String, String> headers);

  /**
   * Uses the KKHVolleyRequest constructor that takes a file list in place of a method and headers.
   */
  public void doUploadFile(IOAgent ret, List<UploadFile> files) {
    VolleySingleton.getInstance().getRequestQueue().add(new KKHVolleyRequest(this.path,
        new Listener<JSONObject>() {
          @Override
          public void onResponse(JSONObject arg0) {
          }
        }, new ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError arg0) {
          }
        }, files, this.params, ret));
  }

  /**
   * Wraps the one file in a one-element list and sends it like the list variant.
   */
  public void doUploadFile(IOAgent ret, UploadFile file) {
    List<UploadFile> files = new ArrayList<UploadFile>();
    files.add(file);
    VolleySingleton.getInstance().getRequestQueue().add(new KKHVolleyRequest(this.path,
        new Listener<JSONObject>() {
          @Override
          public void onResponse(JSONObject arg0) {
          }
        }, new ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError arg0) {
          }
        }, files, this.params, ret));
  }

  /**
   * An empty map still appends the question mark, giving for example doctors/3/followers/? as the
   * URL.
   */
  public static String addQueryOnUrl(final String url, final Map<String, String> params) {
    return String.format("%s?%s", url, genQueryByParam(params));
  }

  public BaseVolleyClient addParameter(String key, Object value) {
    this.params.put(key, String.valueOf(value));
    return this;
  }

  /**
   * Values are UTF-8 form-encoded but keys are not, and pairs follow HashMap order, which is
   * unspecified. Example: {afterts: 0, q: a b} can yield q=a+b&afterts=0.
   */
  public static String genQueryByParam(final Map<String, String> params) {
    StringBuilder builder = new StringBuilder();
    boolean isFirst = true;
    for (String key : params.keySet()) {
      if (!isFirst) {
        builder.append("&");
      }
      isFirst = false;
      try {
        builder.append(String.format("%s=%s", key, URLEncoder.encode(params.get(key), "utf-8")));
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
    }
    return builder.toString();
  }

  /**
   * Returns null if opening fails; the returned connection is not yet connected, so the first
   * response call such as getResponseCode performs the request.
   */
  public static HttpURLConnection createConnection(URL url) {
    HttpURLConnection connection = null;
    try {
      // HTTPS connections keep the platform's default certificate and hostname checks
      connection = (HttpURLConnection) url.openConnection();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return connection;
  }

  /**
   * Passing null key and trust managers makes the TLS context use the platform defaults.
   */
  static SSLSocketFactory getSSLFactory() throws Exception {
    SSLContext ctx = SSLContext.getInstance("TLS");
    ctx.init(null, null, new SecureRandom());
    return ctx.getSocketFactory();
  }
}
