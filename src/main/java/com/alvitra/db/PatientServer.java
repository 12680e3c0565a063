/*
 * Keeps the local follower table in step with the server and answers queries on it. getPatientList
 * asks for followers changed after the stored NOW_TIME and hands the reply to patientBulkSave,
 * which writes every entry in one transaction and then moves NOW_TIME to the server's now_ts. The
 * read and update methods each open a database from the shared DatabaseHelper, route the call
 * through SQLiteInstrumentation, and close the database before returning. Blocked rows and the row
 * whose pk equals the application's service pk are left out of both the PK list and the count.
 */
package com.alvitra.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.alvitra.MyApplication;
import com.alvitra.http.KKHHttpClient;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.Patient;
import com.alvitra.utility.DateTimeUtil;
import com.alvitra.utility.MLog;
import com.alvitra.utility.Preference;
import com.alvitra.utility.StringUtil;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PatientServer {

	private DatabaseHelper databaseHelper;
	/**
	 * The column order here fixes the bind indexes in patientBulkSave: pk is 1, name is 2, and so
	 * on to is_block at 11, matching the eleven placeholders below.
	 */
	private final String COLUMNS_NOTICE_INSERT = "pk, name, alias, phone_num, age, ts, sex, region, pic_url, is_virtual, is_block";
	private final String COLUMNS_NOTICE_VALUES = "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?";
	
	public PatientServer() {
		this.databaseHelper = new DatabaseHelper(MyApplication.getInstance());
	}
	
	/**
	 * Returns blocked followers with the most recently changed first, filling only pk, name and
	 * picture. A non-blank alias replaces the name, so a row with name "Li" and alias "Mom" is
	 * shown as "Mom".
	 */
	public List<Patient> getBlockPatients() {
		List<Patient> patients = new ArrayList<Patient>();
		SQLiteDatabase db = this.databaseHelper.getReadableDatabase();
		String sql = "select pk, name, alias, pic_url from follower where is_block = 1 order by ts desc;";
		Cursor cursor = null;
		if (!(db instanceof SQLiteDatabase)) {
			cursor = db.rawQuery(sql, null);
		} else {
			cursor = SQLiteInstrumentation.rawQuery(db, sql, null);
		}
		while (cursor.moveToNext()) {
			Patient patient = new Patient();
			patient.setPk(cursor.getInt(cursor.getColumnIndex("pk")));
			patient.setName(cursor.getString(cursor.getColumnIndex("name")));
			patient.setPic(cursor.getString(cursor.getColumnIndex("pic_url")));
			String alias = cursor.getString(cursor.getColumnIndex("alias"));
			if (StringUtil.isNotBlank(alias)) {
				patient.setName(alias);
			}
			patients.add(patient);
		}
		cursor.close();
		db.close();
		return patients;
	}
	
	/**
	 * Writing ts together with is_block moves the follower within the ts-ordered list that
	 * getBlockPatients returns.
	 */
	public void updateBlockStatus(Patient patient) {
		SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("is_block", patient.isBlock());
		cv.put("ts", patient.getTs());
		String [] args = new String[]{String.valueOf(patient.getPk())};
		if (!(db instanceof SQLiteDatabase)) {
			db.update("follower", cv, "pk = ?", args);
		} else {
			SQLiteInstrumentation.update(db, "follower", cv, "pk = ?", args);
		}
		db.close();
	}
	
	/**
	 * Stamps ts with the current time, so the picture change also counts as a fresh change in ts
	 * ordering.
	 */
	public void updatePatientUrl(int pk, String url) {
		SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("pic_url", url);
		cv.put("ts", DateTimeUtil.getNowTS());
		String [] args = new String[]{String.valueOf(pk)};
		if (!(db instanceof SQLiteDatabase)) {
			db.update("follower", cv, "pk = ?", args);
		} else {
			SQLiteInstrumentation.update(db, "follower", cv, "pk = ?", args);
		}
		db.close();
	}
	
	/**
	 * The caller's ContentValues go straight into the update, so its keys must be follower column
	 * names. If no row has this pk, nothing changes.
	 */
	public void updatePatient(int pk, ContentValues cv) {
		SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
		String [] args = new String[]{String.valueOf(pk)};
		if (!(db instanceof SQLiteDatabase)) {
			db.update("follower", cv, "pk = ?", args);
		} else {
			SQLiteInstrumentation.update(db, "follower", cv, "pk = ?", args);
		}
		db.close();
	}
	
	/**
	 * Builds an array of {"pk": n} objects in descending pk order, skipping blocked followers and
	 * the service account. A JSONException on one row is printed and that row is left out.
	 */
	public JSONArray getAllPatientsPK() {
		SQLiteDatabase db = this.databaseHelper.getReadableDatabase();
		JSONArray array = new JSONArray();
		String sql = "select pk from follower where pk != " + MyApplication.getInstance().getKKHServicePK() + " and is_block != 1 order by pk desc;";
		Cursor cursor = null;
		if (!(db instanceof SQLiteDatabase)) {
			cursor = db.rawQuery(sql, null);
		} else {
			cursor = SQLiteInstrumentation.rawQuery(db, sql, null);
		}
		while(cursor.moveToNext()) {
			JSONObject obj = new JSONObject();
			try {
				obj.put("pk", cursor.getInt(cursor.getColumnIndex("pk")));
				array.put(obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		cursor.close();
		db.close();
		return array;
	}
	
	/**
	 * Counts with the same filter as getAllPatientsPK, so the result equals that array's length.
	 * An empty result leaves 0.
	 */
	public int getAllPatientCount() {
		int count = 0;
		SQLiteDatabase db = this.databaseHelper.getReadableDatabase();
		String sql = "select count(pk) as count from follower where pk != " + MyApplication.getInstance().getKKHServicePK() + " and is_block != 1;";
		Cursor cursor = null;
		if (!(db instanceof SQLiteDatabase)) {
			cursor = db.rawQuery(sql, null);
		} else {
			cursor = SQLiteInstrumentation.rawQuery(db, sql, null);
		}
		if(cursor.moveToNext()) {
			count = cursor.getInt(cursor.getColumnIndex("count"));
		}
		cursor.close();
		db.close();
		return count;
	}
	
	public void getPatientList() {
		// When NOW_TIME is blank or cannot be read, afterts is sent as 0 to ask for the full list.
		// The same blank value later makes patientBulkSave use plain inserts.
		KKHHttpClient client = KKHHttpClient.newConnection(String.format("doctors/%d/followers/", DoctorProfile.getPK()));
		String lastTime = "";
		try {
			lastTime=Preference.get("NOW_TIME", "");
		}catch(Exception e) {
		}
		if(StringUtil.isNotBlank(lastTime)) 
		{
			client.addParameter("afterts", lastTime);
		} else
		{
			client.addParameter("afterts", 0);
		}
		// Only a successful reply is stored. Failures are dropped, so NOW_TIME stays put and the
		// next call asks for the same window again.
		client.doGet(new KKHIOAgent() {
			@Override
			public void success(JSONObject json) {
				patientBulkSave(json);
			}
			@Override
			public void failure(boolean isUnconnected, int errorCode, String message, JSONObject reponseObject) {
			}
		});
	}
	
	/**
	 * A missing follower_list is treated as an empty array, so the transaction still commits and
	 * NOW_TIME still moves to now_ts.
	 */
	public void patientBulkSave(JSONObject json) {
		JSONArray patientArray = json.optJSONArray("follower_list");
		if(patientArray==null) {
			patientArray = new JSONArray();
		}
		
		SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
		try {
			// This one Patient, and the one ContentValues in the update branch, are reused for
			// every item, with each of the eleven fields set again per item.
			Patient patient = new Patient();
			db.beginTransaction();
			//是Insert操作
			if(StringUtil.isBlank(Preference.get("NOW_TIME", "")) ) {
				// A blank NOW_TIME means no sync has committed yet, because this class writes
				// NOW_TIME only after a successful batch. Rows are therefore inserted without
				// checking for an existing pk, using one compiled statement that is rebound for
				// each item.
				String sql = String.format("insert into %s (%s) values (%s);", 
								"follower", COLUMNS_NOTICE_INSERT, COLUMNS_NOTICE_VALUES);
				SQLiteStatement stat = db.compileStatement(sql);
				
				for(int i = 0; i < patientArray.length(); i++) {
					JSONObject item = patientArray.optJSONObject(i);
					patient.setPatient(item);
					stat.bindLong(1, patient.getPk());
					// bindString rejects null, so a missing text field throws. The catch below
					// logs it and the whole batch rolls back.
					stat.bindString(2, patient.getName());
					stat.bindString(3, patient.getPatientAlias());
					stat.bindString(4, patient.getPhoneNum());
					stat.bindString(5, patient.getAge());
					stat.bindLong(6, patient.getTs());
					stat.bindString(7, patient.getSex());
					stat.bindString(8, patient.getRegion());
					stat.bindString(9, patient.getPic());
					stat.bindLong(10, patient.isVirtual() ? 1 : 0);
					stat.bindLong(11, patient.isBlock() ? 1 : 0);
					long id = stat.executeInsert();
	
					// Returning here skips setTransactionSuccessful, so endTransaction in the
					// finally rolls back every row of this batch and NOW_TIME is not advanced.
					if (id < 0) {
						return;
					}
				}
			} else {
				// Incremental sync: insert new followers, update existing ones
				ContentValues cv = new ContentValues();
				for(int i = 0; i < patientArray.length(); i++) {
					JSONObject item = patientArray.optJSONObject(i);
					patient.setPatient(item);
					cv.put("pk", patient.getPk());
					cv.put("name", patient.getName());
					cv.put("alias", patient.getPatientAlias());
					cv.put("phone_num", patient.getPhoneNum());
					cv.put("age", patient.getAge());
					cv.put("ts", patient.getTs());
					cv.put("sex", patient.getSex());
					cv.put("region", patient.getRegion());
					cv.put("pic_url", patient.getPic());
					cv.put("is_virtual", patient.isVirtual());
					cv.put("is_block", patient.isBlock());
					// Checking whether the pk already exists decides between insert and update.
					// The int pk is formatted with Locale.US so its digits stay ASCII.
					String sql = String.format(Locale.US, "select pk from %s where pk = %d;", "follower", patient.getPk());
					Cursor cursor = null;
					if (!(db instanceof SQLiteDatabase)) {
						cursor = db.rawQuery(sql, null);
					} else {
						cursor = SQLiteInstrumentation.rawQuery(db, sql, null);
					}
					long n =0L;
					if (cursor.getCount() == 0) {
						if (!(db instanceof SQLiteDatabase)) {
							n = db.insertOrThrow("follower", "pk", cv);
						} else {
							n = SQLiteInstrumentation.insertOrThrow(db, "follower", "pk", cv);
						}
					} else {
						String [] args = new String[]{String.valueOf(patient.getPk())};
						if (!(db instanceof SQLiteDatabase)) {
							n = db.update("follower", cv, "pk=?", args);
						} else {
							n = SQLiteInstrumentation.update(db, "follower", cv, "pk=?", args);
						}
					}
					cursor.close();
					// Insert returns a row id and update returns the number of changed rows. A
					// result of 0 from either ends the batch without a commit, as in the insert
					// branch.
					if (n == 0L) {
						return;
					}
				}
				
			}
			db.setTransactionSuccessful();
			// NOW_TIME is saved only after the commit is marked, so a failed batch keeps the old
			// timestamp and the next sync requests the same changes again.
			Preference.put("NOW_TIME", json.optString("now_ts"));
		} catch (Exception e) {
			MLog.e(e);
		} finally {
			// endTransaction runs on every path and commits only when setTransactionSuccessful was
			// reached. Errors while ending or closing are logged, not thrown.
			try {
				if (db != null) {
					db.endTransaction();
					db.close();
				}
			} catch (Exception e) {
				MLog.e(e);
			}
		}
	}
}
