/*
 * Builds signed HTTP calls for the app's API on top of BaseVolleyClient. The constructors resolve
 * a full URL from a path but keep the raw path. Each overridden send method first adds a random
 * nounce and a SHA1 "sign2" to the inherited params, then delegates to the base class. The
 * signature covers the path and the application secret key, but neither of these is itself put
 * into params. Callers must add parameters before sending, because signing reads params at send
 * time.
 */
package com.alvitra.http;

import android.os.Handler;

import com.alvitra.MyApplication;
import com.alvitra.model.UploadFile;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.encrypt.MD5Util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KKHVolleyClient extends BaseVolleyClient {

	/**
	 * Raw path as the caller gave it, not the resolved URL; encryptByRandomNounce puts this exact
	 * string into the signed dictionary.
	 */
	String mPath;

	Map<String,String> mHeaderMap = new HashMap<String,String>();

	public static KKHVolleyClient newConnection(String path) {

		return new KKHVolleyClient(path);
	}
	
	public static KKHVolleyClient newConnection(String url, String path) {

		return new KKHVolleyClient(url, path);
	}
	
	public static KKHVolleyClient newConnection(HttpUrlType httpUrlType, String path) {
		
		return new KKHVolleyClient(httpUrlType, path);
	}

	public KKHVolleyClient(String path) {
		super(createKKHURL(path));
		this.mPath = path;
	}
	
	public KKHVolleyClient(String url, String path) {
		super(createKKHURL(url, path));
		this.mPath = path;
	}
	
	public KKHVolleyClient(HttpUrlType httpUrlType, String path) {
		super(createKKHURL(httpUrlType, path));
		this.mPath = path;
	}

	public static String createKKHURL(String path) {

		return createURL(path);
	}
	
	public static String createKKHURL(String url, String path) {

		return createURL(url, path);
	}
	
	public static String createKKHURL(HttpUrlType httpUrlType, String path) {

		return createURL(httpUrlType, path);
	}

	@Override
	void setHeader(Map<String,String> headerMap) {
		headerMap.put("Accept", "application/json");
		headerMap.put("Content-Type", "application/x-www-form-urlencoded");
	}
	
	@Override
	void setHeaderExtra(Map<String,String> headerMap) {
		headerMap.put("Accept", "application/json");
		headerMap.put("Content-Type", "application/x-www-form-urlencoded");
		// SIG hashes a snapshot of params taken when this method runs, so parameters added
		// afterwards are not covered by it.
		headerMap.put("SIG", getHeaderExtraSig());
	}
	
	private String getHeaderExtraSig() {
		
		Map<String,String> map = new HashMap<String,String>();
		
		// A copy is hashed so that the map2String conversion works on its own map rather than on
		// the live params.
		map.putAll(params);
		
		String encodeStr = MD5Util.md5(StringUtil.map2String(map), 2);
		
		map.clear();
		
		return encodeStr;
		
	}

	/**
	 * Returns this so calls can be chained in front of a do* call.
	 */
	public KKHVolleyClient setHeaderMap(String key, String value) {
		
		this.mHeaderMap.put(key, value);
		
		return this;
	}

	@Override
	public void doGet(IOAgent io) {

		encryptByRandomNounce();
		super.doGet(io);

	}

	@Override
	public void doPost(IOAgent io) {

		encryptByRandomNounce();
		super.doPost(io);
	}
	
	@Override
	public void doPost(HttpUrlType httpUrlType, IOAgent io) {
		// Only URL_HOST_API calls get a nounce and sign2; any other type is sent unsigned.
		switch (httpUrlType) {
		case URL_HOST_API:
			encryptByRandomNounce();
			break;
		}
		
		super.doPost(httpUrlType, io);
	}

	@Override
	public void doPost(IOAgent io, Handler handler, boolean isAutoFinish) {

		encryptByRandomNounce();
		super.doPost(io, handler, isAutoFinish);

	}

	@Override
	public void doUploadFile(IOAgent io, List<UploadFile> uploadFiles) {

		encryptByRandomNounce();
		super.doUploadFile(io, uploadFiles);
	}

	@Override
	public void doUploadFile(IOAgent io, UploadFile uploadFile) {

		encryptByRandomNounce();
		super.doUploadFile(io, uploadFile);
	}

	/**
	 * Signs the current params and appends the signature to them. Parameter values are URL-encoded
	 * as UTF-8 in the signed dictionary only, while params keep the raw values. For example,
	 * params {page_size=20} with path "doctors/5/messages/v2/" give a dictionary of nounce, path,
	 * secret and page_size; its SHA1 becomes sign2, and params end up holding page_size, nounce
	 * and sign2.
	 */
	protected void encryptByRandomNounce() {

		String nounce = StringUtil.getCharAndNumr(8);

		Map<String, String> dict = new HashMap<String, String>();

		dict.put("nounce", String.valueOf(nounce));
		dict.put("path", this.mPath);
		dict.put("secret", MyApplication.getInstance().getSecretKey());

		// Params are copied after the fixed entries, so a parameter named nounce, path or secret
		// replaces that entry in the signed dictionary.
		for (String key : params.keySet()) {

			try {
				dict.put(key, URLEncoder.encode(params.get(key), "utf-8"));
			} catch (UnsupportedEncodingException e) {

				e.printStackTrace();
			}
		}

		// These are added after the dictionary is built, so this call's own nounce and sign2 are
		// not part of the values it signs.
		params.put("nounce", nounce);
		params.put("sign2", StringUtil.SHA1(dict));
	}
}
