package com.alvitra.utility;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads provinces, cities and areas from the region database file (countries.db). Its table
 * region(id INTEGER, name TEXT, pid INTEGER) holds all three levels; provinces have pid 0.
 * Province and city lookups return two parallel lists: index 1 the names, index 0 one map per
 * name from that name to its id.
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
		SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath, null,
				SQLiteDatabase.OPEN_READONLY);
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT id, name FROM region WHERE pid = ? ORDER BY id",
					new String[] { String.valueOf(pid) });
			while (cursor.moveToNext()) {
				Map<String, Integer> map = new HashMap<String, Integer>();
				map.put(cursor.getString(1), cursor.getInt(0));
				idList.add(map);
				nameList.add(cursor.getString(1));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.close();
		}
		SparseArray<List> result = new SparseArray<List>();
		result.put(0, idList);
		result.put(1, nameList);
		return result;
	}
}
