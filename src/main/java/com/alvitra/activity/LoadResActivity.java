/*
 * Shows a full-screen, untitled loading screen while MultiDex.install runs off the main thread. It
 * then tells MyApplication that installation finished, closes itself and ends the process. Back
 * presses are ignored for as long as it is showing.
 */
package com.alvitra.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.view.Window;
import android.view.WindowManager;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.utility.MLog;

public class LoadResActivity extends Activity{
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The window feature must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		overridePendingTransition(R.anim.null_anim, R.anim.null_anim);
		setContentView(R.layout.layout_load);
		new LoadDexTask().execute();
	}
	
	@Override
	public void onBackPressed() {
		// Back is ignored while the dex files are being installed
	}
	
	class LoadDexTask extends AsyncTask {
		@Override
		protected Object doInBackground(Object[] params) {
			try {
				MultiDex.install(getApplication());
				MLog.d("loadDex: install finish");
				((MyApplication)getApplication()).installFinish(getApplication());
			} catch (Exception e){
				// A failure is only logged; onPostExecute still runs and ends the process.
				MLog.e("loadDex: " + e.getLocalizedMessage());
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Object o) {
			MLog.d("loadDex: get install finish");
			LoadResActivity.this.finish();
			// The whole process exits, not just this activity, once loading is done.
			System.exit(0);
		}
	}
}
