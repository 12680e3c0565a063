/*
 * Produces lowercase 32-character hex MD5 digests of strings, repeated hashes, salted strings and
 * files. Each variant turns the 16 digest bytes into two hex digits apiece and pads single digits
 * with a zero. Empty or null input, a missing file and any caught exception all give an empty
 * string.
 */
package com.alvitra.utility.encrypt;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {

	/**
	 * MD5加密(单次)
	 */
	public static String md5(String string) {
		byte[] hash;
		if (TextUtils.isEmpty(string)) {
			return "";
		}
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, so non-ASCII text can hash differently
			// on devices with different charsets.
			hash = md5.digest(string.getBytes());
			StringBuilder hex = new StringBuilder();

			for (byte b : hash) {
				// Masking with 0xFF makes a negative byte positive, so -1 becomes "ff" and 10
				// becomes "a", padded to "0a".
				String temp = Integer.toHexString(b & 0xFF);
				if (temp.length() == 1) {
					temp = "0" + temp;
				}
				hex.append(temp);
			}

			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

	
	/**
	 * MD5加密（可以多次）
	 * @param times 加密次数
	 */
	public static String md5(String string,int times){
		// With times 0 or less the input comes back unchanged; with times 2 the hex text of the
		// first hash is hashed again.
		if (TextUtils.isEmpty(string)) {
			return "";
		}
		String result = string;
		/** 循环加密 */
		for (int i=0;i<times;i++){
			result = MD5Util.md5(result);
		}
		return result;
	}
	
	/**
	 * 加盐MD5加密
	 * @param slat 盐
	 */
	public static String md5(String string,String slat) {
		byte[] hash;
		if (TextUtils.isEmpty(string)) {
			return "";
		}
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			// The salt is appended after the string, and a null salt becomes the text "null"
			// through string concatenation.
			hash = md5.digest((string+slat).getBytes());
			StringBuilder hex = new StringBuilder();

			for (byte b : hash) {
				String temp = Integer.toHexString(b & 0xFF);
				if (temp.length() == 1) {
					temp = "0" + temp;
				}
				hex.append(temp);
			}

			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * 文件md5码
	 */
	public static String md5(File file){
		// Reads the file in 8 KB chunks into the digest; a null argument, a directory or a read
		// error gives "".
		if(file!=null&&file.isFile()&&file.exists()){
			FileInputStream in =  null;
			byte buffer[] = new byte[1024*8];
			int len;
			try {
				MessageDigest digest = MessageDigest.getInstance("MD5");
				in = new FileInputStream(file);
				while ((len = in.read(buffer)) != -1) {
					digest.update(buffer, 0, len);
				}
			    byte[] bytes =digest.digest();  
			    StringBuilder hex = new StringBuilder();
				for (byte b : bytes) {
					String temp = Integer.toHexString(b & 0xFF);
					if (temp.length() == 1) {
						temp = "0" + temp;
					}
					hex.append(temp);
				}
				return hex.toString();	
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				if(in!=null){
					try {
						in.close();
						in=null;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		return "";
		
	}
	
	/**
	 * 文件md5码，使用map
	 */
	public static String md52Nio(File file){
		FileInputStream in =  null;
		String result = "";
		try{
			in = new FileInputStream(file);
			// Maps the whole file read-only and hashes it in one update; a null file or a failed
			// map is caught and returns "".
			MappedByteBuffer byteBuffer = in.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, file.length());
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(byteBuffer);
		    byte[] bytes =digest.digest();  
		    StringBuilder hex = new StringBuilder();
			for (byte b : bytes) {
				String temp = Integer.toHexString(b & 0xFF);
				if (temp.length() == 1) {
					temp = "0" + temp;
				}
				hex.append(temp);
			}
			return hex.toString();
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(in!=null){
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return result;
	}
}
