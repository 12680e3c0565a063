/*
 * Downloads an installer package from a URL into external storage, shows progress on a ProgressBar
 * and TextView, then starts the package installer. The constructor binds the views, casts the
 * activity to UpgradeCodeListener and calls check() at once, which either reports code 604 or
 * starts a worker thread that clears the cache directory and streams the file. The worker updates
 * the shared length and totalLength fields and posts UPDATA messages, so the Handler redraws
 * progress on the thread that built this object. The static isClose and isUpdate flags are shared
 * by all instances: isClose stops the read loop and the polling in showHighLight, and isUpdate
 * stays true from check() until the installer is launched.
 */
package com.alvitra.utility;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.activity.SplashScreenActivity;
import com.alvitra.log.LogWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class UpdateAPK {

	public Activity activity = null;
	/**
	 * Message codes for the handler: UPDATA redraws progress, APK_ERROR reports 606, and
	 * HIGH_LIGHT reports 604 if the network is still down.
	 */
	private static final int UPDATA = 1;
	private static final int APK_ERROR = 2;
	private static final int HIGH_LIGHT = 0;
	private ProgressBar pb;//进度条
	private TextView progressText; 
	public View view = null;
	/**
	 * Byte count from the server's Content-Length, used as the divisor for the percentage.
	 */
	private long totalLength;
	/**
	 * Bytes on disk so far, re-read from the file size after each chunk is written.
	 */
	private long length;
	private String fileName = "";
	public String strURL;
	private String cacheFilePath;
	/**
	 * Cancel flag read by the download loop and the polling thread; doDownloadTheFile sets it back
	 * to false at the start of each download.
	 */
	private static boolean isClose = false;
	private static boolean isUpdate = false;

	//主线程Handler
   Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == UPDATA) {
				// Example: 524288 of 1048576 bytes gives 524288*100/1048576 = 50.
				pb.setProgress((int) (length * 100 / totalLength));
				// Bytes are shown as megabytes with two decimals, so 2621440 of 10485760 bytes
				// reads "2.50/10.00MB".
				progressText.setText(String.format("%1$04.2f", length / 1024.0f / 1024.0f)+"/"+String.format("%1$04.2f", totalLength / 1024.0f / 1024.0f)+"MB");
			}else if(msg.what == HIGH_LIGHT){
				// The network is checked again here, so the 604 is dropped if the connection came
				// back before the message was handled.
				if(!SystemServiceUtil.checkNetworkStatus(activity)){
					listener.resultCode(604);
				}
			}else if(msg.what == APK_ERROR){
				listener.resultCode(606);
			}
		};

	};
	
	UpgradeCodeListener listener;
	
	 public interface UpgradeCodeListener { 
		    public void resultCode(int code); 
		  }
	 
	/**
	 * Starts the download from inside the constructor; mView must contain R.id.progress and
	 * R.id.progress_num.
	 */
	public UpdateAPK(Activity activity,View mView,String strURL){
		
		this.activity = activity;

		try { 
		      listener = (UpgradeCodeListener) activity; 
		    } catch (ClassCastException e) { 
		      throw new ClassCastException(activity.toString() 
		          + " must implement OnArticleSelectedListener"); 
		    } 
		this.view = mView;
		pb = (ProgressBar)view. findViewById(R.id.progress);
		progressText = (TextView)view. findViewById(R.id.progress_num);
		this.strURL = strURL;
		//安装包存放路径
		cacheFilePath = Environment.getExternalStorageDirectory()+"/qpg/apk/";
		check();
	}
	
	/**
	 * 检查升级
	 */
	public void check() {
		if(!SystemServiceUtil.checkNetworkStatus(activity)){
			listener.resultCode(604);
		}else{
			setIsUpdate(true);
			downloadTheFile(strURL);
		}
	}
	
	/**
	 * 下载安装包
	 */
	private void downloadTheFile(final String strPath) {
			// The name is taken from strURL after its last slash, so a URL ending in "/app.apk" is
			// saved as "app.apk".
			fileName = strURL.substring(strURL.lastIndexOf("/") + 1, strURL.length());
			try {
				// This catch only sees failures to start the thread; exceptions inside run() are
				// only logged.
				new Thread(new Runnable(){
					@Override
					public void run() {
						try{
							// deleteAllFile starts its own thread and returns at once, without
							// waiting for the deletion to finish.
							UpdateAPK.deleteAllFile(cacheFilePath);
							doDownloadTheFile(strPath);
						}catch (Exception e) {
							MLog.e(e);
						}
					}
				}).start();
			} catch (Exception e) {
				MLog.e(e);
				listener.resultCode(604);
			}
			
	}

	private void doDownloadTheFile(String strPath) throws Exception {
		// URLUtil.isNetworkUrl accepts only http and https, so any other scheme ends with code 606
		// and no connection.
		if (!URLUtil.isNetworkUrl(strPath)) {
			handler.sendEmptyMessage(APK_ERROR);
		} else {
			isClose = false;
			boolean isNotNetworkError = true;
			byte[] buf = new byte[1024];
			int numread;
			
			URL url = new URL(strPath);
			URLConnection conn = (URLConnection) url.openConnection();
			conn.connect();

			InputStream input = conn.getInputStream();
			// getContentLength returns -1 when the server sends no length.
			totalLength = conn.getContentLength();
			if (input == null)
				throw new RuntimeException("stream is null");
			File path = new File(cacheFilePath);
			if (!path.exists()) {
				path.mkdirs();
			}
			File myTempFile = new File(cacheFilePath + fileName);
			FileOutputStream fos = null;
			
			try {
				fos = new FileOutputStream(myTempFile);
				while (true) {
					// The network is checked before each 1024-byte read, and losing it ends the
					// loop as a failure.
					if (SystemServiceUtil.checkNetworkStatus(activity)) {
						numread = input.read(buf);
						// read returns -1 at end of stream, and 0 is also treated as the end.
						if (numread <= 0) {
							break;
						}
						//当用户取消下载时,退出
						if (isClose) {
							input.close();
							return;
						}
						fos.write(buf, 0, numread);
						length = myTempFile.length();
						handler.sendMessage(handler.obtainMessage(UPDATA));
					} else {
						//当用户断开网络时,退出
						isNotNetworkError = false;
						break;
					}
				}
			} catch (Exception e) {
				LogWrapper.getInstance().e("", e);
				// Any I/O exception during the transfer is reported the same way as a lost
				// network, as code 604.
				isNotNetworkError = false;
			}finally{
				try{
					input.close();
					fos.close();
				}catch (Exception e) {
					MLog.e("getDataSource() error: " + e);
				}
			}
			
			// Runs on the worker thread, so the installer is started from there after a complete
			// download.
			if(isNotNetworkError){
				openFile(myTempFile);
			}else{
				listener.resultCode(604);
			}
		}
	}

	/**
	 * 打开安装包
	 */
	private void openFile(File f) {
		// The splash screen is started first, then the installer, then this activity finishes and
		// isUpdate is cleared.
		activity.startActivity(new Intent(activity, SplashScreenActivity.class));
		Intent intent = new Intent();
		// 执行动作
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		// 执行的数据类型
		if(SystemServiceUtil.isGreaterThanLevelN()){
			Uri apkUri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", f);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(apkUri, getMIMEType());
		}else{
			intent.setDataAndType(Uri.fromFile(f), getMIMEType());
		}
		activity.startActivity(intent);
		setIsUpdate(false);
		activity.finish();
	}

	//安装包的MIME类型
	private String getMIMEType() {
		String type = "";
		type = "application/vnd.android.package-archive";

		return type;
	}

	/**
	 * 删除目录下的APK
	 */
	public static void deleteAllFile(final String filePath) {
		Thread t = new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					File allFiles  = new File(filePath);  
					if (allFiles.exists()){  
						File [] items = allFiles.listFiles();
						for (int i = 0;i<allFiles.listFiles().length;i++){  
							if (items[i].isFile()) {
								items[i].delete();
							}
						}  
					}
				} catch (Exception e) {
				}
			}
		});
		
		t.start();
	}
	
	/**
	 * 获得SD卡可用大小
	 */
	public long getSDSize() {
		long blockSize=0,availableBlocks=0;
		StatFs sf;
		deleteAllFile(cacheFilePath);
		if("mounted".equals(Environment.getExternalStorageState())){
			String sdcard = Environment.getExternalStorageDirectory().getPath();
			sf = new StatFs(sdcard);
			blockSize = sf.getBlockSize();
			availableBlocks = sf.getAvailableBlocks();
			return availableBlocks*blockSize;
		}
		return -1;
	}
	
	
	 /** 
     * 下载未完成时轮询网络状态
     */  
	public void showHighLight() {
		Thread t = new Thread(new Runnable(){
			@Override
			public void run() {
				while (pb.getProgress() < pb.getMax()) {
					if(isClose){
						break;
					}
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if(!SystemServiceUtil.checkNetworkStatus(activity)){
						handler.sendEmptyMessage(HIGH_LIGHT);
						break;
					}
				}
				
			}
		});
		
		t.start();
	}

	public static boolean isClose() {
		return isClose;
	}

	/**
	 * Setting true makes a running download close its input at the next chunk and return.
	 */
	public static void setIsClose(boolean isClose) {
		UpdateAPK.isClose = isClose;
	}

	public static boolean isUpdate() {
		return isUpdate;
	}

	public static void setIsUpdate(boolean isUpdate) {
		UpdateAPK.isUpdate = isUpdate;
	}
	
}
