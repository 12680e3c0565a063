package com.alvitra.db;

import com.alvitra.GADApplication;

/**
 * Only opens a DatabaseHelper and has no queries of its own.
 */
public class TsServer {

	private DatabaseHelper databaseHelper;
	
	public TsServer() {
		this.databaseHelper = new DatabaseHelper(GADApplication.getInstance());
	}
}
