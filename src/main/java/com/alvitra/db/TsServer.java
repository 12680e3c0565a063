/*
 * Creates a DatabaseHelper from the application instance and defines no queries.
 */
package com.alvitra.db;

import com.alvitra.MyApplication;

public class TsServer {

	private DatabaseHelper databaseHelper;
	
	public TsServer() {
		this.databaseHelper = new DatabaseHelper(MyApplication.getInstance());
	}
}
