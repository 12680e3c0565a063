/*
 * Every lookup takes the same path: make sure the database file exists at dbPath, open it
 * read-only, query the rows with the given pid, then close it again, so no connection outlives a
 * call. getProvince asks for pid 0. City and area lookups take a parent id, which a caller reads
 * from the id maps of the level above. getAreaByPid returns only the names.
 */
package com.alvitra.utility;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import com.alvitra.R;
import com.alvitra.log.LogWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads provinces, cities and areas from the region database file (countries.db). Its table
 * region(id INTEGER, name TEXT, pid INTEGER) holds all three levels; provinces have pid 0.
 * Province and city lookups return two parallel lists: index 1 the names, index 0 one map per
 * name from that name to its id. The app ships the file as res/raw/countries; it is copied to
 * dbPath the first time a lookup finds none there.
 */
public class AddressUtil {

	public static SparseArray<List> getProvince(String dbPath) {
		return getRegionsByPid(0, dbPath);
	}

	public static SparseArray<List> getCityByPid(int pid, String dbPath) {
		return getRegionsByPid(pid, dbPath);
	}

	public static List<String> getAreaByPid(int pid, String dbPath) {
		return getRegionsByPid(pid, dbPath).get(1);
	}

	private static SparseArray<List> getRegionsByPid(int pid, String dbPath) {
		List<Map<String, Integer>> idList = new ArrayList<Map<String, Integer>>();
		List<String> nameList = new ArrayList<String>();
		copyShippedDatabase(dbPath);
		SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath, null,
				SQLiteDatabase.OPEN_READONLY);
		Cursor cursor = null;
		try {
			// Both lists are filled in the same loop, so name i always pairs with map i; ORDER BY
			// id keeps that order the same on every call.
			cursor = db.rawQuery("SELECT id, name FROM region WHERE pid = ? ORDER BY id",
					new String[] { String.valueOf(pid) });
			while (cursor.moveToNext()) {
				// One single-entry map per row rather than one shared map, so two same-named
				// places under one parent each keep their own id.
				Map<String, Integer> map = new HashMap<String, Integer>();
				map.put(cursor.getString(1), cursor.getInt(0));
				idList.add(map);
				nameList.add(cursor.getString(1));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			// Closed in finally, so a failing query still releases the database file.
			db.close();
		}
		// A pid with no children gives two empty lists, not null.
		SparseArray<List> result = new SparseArray<List>();
		result.put(0, idList);
		result.put(1, nameList);
		return result;
	}

	private static void copyShippedDatabase(String dbPath) {
		File file = new File(dbPath);
		// An existing file is never replaced, so the bundled copy only reaches dbPath when no file
		// is there yet.
		if (file.exists()) {
			return;
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			in = ResUtil.getResources().openRawResource(R.raw.countries);
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int n;
			// Streams the raw resource in 8 KB chunks until read reports the end.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} catch (IOException e) {
			// A half-written file is deleted so the next lookup copies it again instead of opening
			// a broken database.
			file.delete();
			throw new IllegalStateException("cannot copy the region database", e);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				LogWrapper.getInstance().e(e);
			}
		}
	}
}
