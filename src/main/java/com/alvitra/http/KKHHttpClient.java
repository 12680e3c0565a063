/*
 * Points requests at the protocol, host and port set in MyApplication, and signs the parameters
 * before every GET, POST or upload. A random eight-character nounce, the path, the app secret and
 * all current parameters are hashed with StringUtil.SHA1. The nounce and the hash, as sign2, are
 * then appended before the base class sends the request.
 */
package com.alvitra.http;

import com.alvitra.MyApplication;
import com.alvitra.utility.StringUtil;

import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * HTTP Client
 * 
 */
public class KKHHttpClient extends BaseHttpClient {
	String mPath;

	/**
	 * 外部直接可以使用的静态方法 new 一个HTTP 连接.
	 */
	public static KKHHttpClient newConnection(String path) {
		return new KKHHttpClient(path);
	}

	/**
	 * The URL path gets a leading slash, so apps/x/ becomes /apps/x/, but mPath keeps the form
	 * without it, and that form is what gets signed.
	 */
	public KKHHttpClient(String path) {
		super(createURL(MyApplication.getInstance().getUrlProtocol(),
				MyApplication.getInstance().getUrlhost(),
				MyApplication.getInstance().getUrlPort(), "/" + path));
		mPath = path;
	}

	@Override
	void setHeader(HttpURLConnection conn) {
		conn.setRequestProperty("Accept", "application/json");
		conn.setRequestProperty("Content-Type",
				"application/x-www-form-urlencoded");
	}

	protected void encryptByRandomNounce() {
		final String nounce = StringUtil.getCharAndNumr(8);

		// Sign the parameters together with a random nounce, the path and the secret
		Map<String, String> encryptParam = new HashMap<String, String>();
		encryptParam.put("nounce", String.valueOf(nounce));
		encryptParam.put("path", this.mPath);
		encryptParam.put("secret", MyApplication.getInstance().getSecretKey());
		// Values here are the already URL-encoded ones. Because the map is a HashMap, a parameter
		// named nounce, path or secret replaces that entry.
		for (int index = 0; index < mParameters.size(); index++) {
			NameValuePair pair = mParameters.get(index);
			encryptParam.put(pair.getName(), pair.getValue());
		}

		// Appended only after hashing, so the request carries the same nounce that went into the
		// hash; each call appends another nounce and sign2 pair.
		mParameters.add(new BasicNameValuePair("nounce", String.valueOf(nounce)));
		mParameters.add(new BasicNameValuePair("sign2", StringUtil
				.SHA1(encryptParam)));
	}

	@Override
	public void doGet(IOAgent agent) {
		// Signing must come before super.doGet, which copies mParameters into the query string.
		this.encryptByRandomNounce();
		super.doGet(agent);
	}

	@Override
	public void doPost(IOAgent agent) {
		this.encryptByRandomNounce();
		super.doPost(agent);
	}

	@Override
	public void doUploadFile(IOAgent agent, FileInputStream fileInputStream,
			String fileName) {
		this.encryptByRandomNounce();
		super.doUploadFile(agent, fileInputStream, fileName);
	}

	@Override
	public void doUploadFile(IOAgent agent, FileInputStream fileInputStream,
			String fileName, String fileType) {
		this.encryptByRandomNounce();
		super.doUploadFile(agent, fileInputStream, fileName, fileType);
	}

	@Override
	public void doUploadFile(IOAgent agent,
			List<FileInputStream> fileInputStreamList, String fileName,
			String fileType, String fileAttachmentName) {
		this.encryptByRandomNounce();
		super.doUploadFile(agent, fileInputStreamList, fileName, fileType,
				fileAttachmentName);
	}
}
