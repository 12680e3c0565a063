/*
 * Gives the whole app a single Volley RequestQueue through a singleton created on first use.
 */
package com.alvitra.manager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.alvitra.MyApplication;

/**
 * The one Volley request queue of the app, made on first use with the application context.
 */
public class VolleySingleton {

	private static VolleySingleton instance;

	private RequestQueue mRequestQueue;

	private VolleySingleton() {
		// Built with the application instance rather than an activity, so the queue holds on to no
		// screen.
		mRequestQueue = Volley.newRequestQueue(MyApplication.getInstance());
	}

	/**
	 * synchronized so that two threads calling at the same time cannot each create their own
	 * queue.
	 */
	public static synchronized VolleySingleton getInstance() {
		if (instance == null) {
			instance = new VolleySingleton();
		}
		return instance;
	}

	public RequestQueue getRequestQueue() {
		return mRequestQueue;
	}
}
