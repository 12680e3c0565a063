/*
 * Mirrors the doctor's message templates in the local template table. getTemplateByTime requests
 * templates changed since LAST_TEMPLATE_FETCH_TIME and passes the reply to saveTemplate, which
 * deletes or upserts each entry and then stores the server's last_fetch_time. Writes try
 * insertOrThrow first and fall back to an update by pk when it throws. addTemplatesInLocalDatabase
 * seeds five default templates in one transaction through saveTemplates. Each public method opens
 * and closes its own database, except the deleteTemplate overload that takes one from its caller.
 */
package com.alvitra.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.http.KKHHttpClient;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.Template;
import com.alvitra.utility.DateTimeUtil;
import com.alvitra.utility.MLog;
import com.alvitra.utility.Preference;
import com.alvitra.utility.ResUtil;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TemplateServer {

	private DatabaseHelper databaseHelper;
	
	public TemplateServer() {
		this.databaseHelper = new DatabaseHelper(MyApplication.getInstance());
	}
	
	public void getTemplateByTime() {
		// Until a fetch time has been stored, "0" is sent.
		String lastFetchTime = Preference.get("LAST_TEMPLATE_FETCH_TIME", "0");
		KKHHttpClient.newConnection(String.format("doctors/%d/message_templates/", DoctorProfile.getPK()))
				.addParameter("last_fetch_time", lastFetchTime)
				.doGet(new KKHIOAgent() {

					@Override
					public void success(JSONObject result) {
						saveTemplate(result);
					}

					// Failures are ignored, so LAST_TEMPLATE_FETCH_TIME stays the same and the
					// next call asks for the same range.
					@Override
					public void failure(boolean isUnconnected, int errorCode, String message, JSONObject reponseObject) {
					}
				});
	}
	
	/**
	 * Returns all stored templates with the newest ts first. Template's cursor constructor reads
	 * the rowId, pk, ts and text columns selected here.
	 */
	public List<Template> getTemplateFromDB() {
		SQLiteDatabase db = this.databaseHelper.getReadableDatabase();
		String sql = "select rowId, pk, ts, text from template order by ts desc;";
		Cursor cursor = null;
		List<Template> templates = new ArrayList<Template>();
		if (!(db instanceof SQLiteDatabase)) {
			cursor = db.rawQuery(sql, null);
		} else {
			cursor = SQLiteInstrumentation.rawQuery(db, sql, null);
		}
		while(cursor.moveToNext()) {
			Template template = new Template(cursor);
			templates.add(template);
		}
		cursor.close();
		db.close();
		return templates;
	}
	
	/**
	 * Applies a server diff. Deleted entries are removed and the others are inserted or, when the
	 * pk already exists, updated. This runs with no transaction. If template_list is missing,
	 * no rows are changed.
	 */
	private void saveTemplate(JSONObject result) {
		JSONArray array = result.optJSONArray("template_list");
		SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
		// One ContentValues serves all entries. For a deleted entry only pk is rewritten, and the
		// ts and text left from an earlier entry go unused because that branch never writes cv.
		ContentValues cv = new ContentValues();
		for (int i = 0; array != null && i < array.length();i++) {
			JSONObject obj = array.optJSONObject(i);
			boolean isDeleted = obj.optBoolean("is_deleted");
			// optInt gives 0 when pk is absent.
			int pk = obj.optInt("pk");
			cv.put("pk", pk);
			if (isDeleted) {
				this.deleteTemplate(pk, db);
			} else {
				cv.put("ts", obj.optLong("ts"));
				cv.put("text", obj.optString("template"));
				try {
					if (!(db instanceof SQLiteDatabase)) {
						// Any exception from the insert, not only a clash on pk, sends control to
						// the update in the catch.
						db.insertOrThrow("template", null, cv);
					} else {
						SQLiteInstrumentation.insertOrThrow(db, "template", null, cv);
					}
					
				} catch(Exception e) {
					// Row already exists: update it instead
					String [] args = new String[]{String.valueOf(pk)};
					if (!(db instanceof SQLiteDatabase)) {
						db.update("template", cv, "pk = ?", args);
					} else {
						SQLiteInstrumentation.update(db, "template", cv, "pk = ?", args);
					}
				}
			}
			
		}
		db.close();
		// The fetch time is stored after the loop whether or not any row changed, and the next
		// getTemplateByTime sends it back.
		Preference.put("LAST_TEMPLATE_FETCH_TIME", result.optString("last_fetch_time"));
	}
	
	/**
	 * Works on the caller's open database and leaves closing it to the caller, as saveTemplate
	 * does after its loop.
	 */
	public void deleteTemplate(int pk, SQLiteDatabase db) {
		String [] args = new String[]{String.valueOf(pk)};
		if (!(db instanceof SQLiteDatabase)) {
			db.delete("template", "pk = ?", args);
		} else {
			SQLiteInstrumentation.delete(db, "template", "pk = ?", args);
		}
		
	}
	
	/**
	 * Opens its own database for a single delete. A pk with no row deletes nothing.
	 */
	public void deleteTemplate(int pk) {
		SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
		String [] args = new String[]{String.valueOf(pk)};
		if (!(db instanceof SQLiteDatabase)) {
			db.delete("template", "pk = ?", args);
		} else {
			SQLiteInstrumentation.delete(db, "template", "pk = ?", args);
		}
		db.close();
	}
	
	/**
	 * Inserts first and records the new row id. If the insert throws, it updates the row with the
	 * same pk and stores update's result, the number of rows changed, as the row id.
	 */
	public Template save(Template template) {
		SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("pk", template.getPK());
		cv.put("text", template.getText());
		cv.put("ts", template.getTs());
		try {
			long id = 0;
			if (!(db instanceof SQLiteDatabase)) {
				id = db.insertOrThrow("template", null, cv);
			} else {
				id = SQLiteInstrumentation.insertOrThrow(db, "template", null, cv);
			}
			template.setRowId(id);
		} catch(Exception e) {
			String [] args = new String[]{String.valueOf(template.getPK())};
			long rowId = 0;
			if (!(db instanceof SQLiteDatabase)) {
				rowId = db.update("template", cv, "pk = ?", args);
			} else {
				rowId = SQLiteInstrumentation.update(db, "template", cv, "pk = ?", args);
			}
			template.setRowId(rowId);
		}
		db.close();
		return template;
	}
	
	/**
	 * Only ts and text change, and pk selects the row. setRowId receives the count of updated
	 * rows, which is 0 when no row has this pk.
	 */
	public Template update(Template template) {
		SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("ts", template.getTs());
		cv.put("text", template.getText());
		String [] args = new String[]{String.valueOf(template.getPK())};
		long id = 0;
		if (!(db instanceof SQLiteDatabase)) {
			id = db.update("template", cv, "pk = ?", args);
		} else {
			id = SQLiteInstrumentation.update(db, "template", cv, "pk = ?", args);
		}
		template.setRowId(id);
		db.close();
		return template;
	}

    /**
     * The five defaults use pks -1 to -5, and each is stamped with the current time when it is
     * built. Running this again sends any pk whose insert fails to the update fallback, which
     * refreshes its text and ts.
     */
    public void addTemplatesInLocalDatabase() {
        List<Template> templates = new ArrayList<Template>();
        Template t1 = new Template(-1, ResUtil.getStringRes(R.string.default_template1), DateTimeUtil.getNowTS(), false);
        templates.add(t1);

        Template t2 = new Template(-2, ResUtil.getStringRes(R.string.default_template2), DateTimeUtil.getNowTS(), false);
        templates.add(t2);

        Template t3 = new Template(-3, ResUtil.getStringRes(R.string.default_template3), DateTimeUtil.getNowTS(), false);
        templates.add(t3);

        Template t4 = new Template(-4, ResUtil.getStringRes(R.string.default_template4), DateTimeUtil.getNowTS(), false);
        templates.add(t4);

        Template t5 = new Template(-5, ResUtil.getStringRes(R.string.default_template5), DateTimeUtil.getNowTS(), false);
        templates.add(t5);
        saveTemplates(templates);

    }

    /**
     * All inserts and fallback updates share one transaction. An exception outside the
     * per-template catch is logged and rolls back every template. db stays null if opening the
     * database fails, which is why the finally checks it.
     */
    private void saveTemplates(List<Template> templates) {
        SQLiteDatabase db = null;
        try {
            db = this.databaseHelper.getWritableDatabase();
            db.beginTransaction();
            for (Template template : templates){
                ContentValues cv = new ContentValues();
                long id = 0;
                cv.put("pk", template.getPK());
                cv.put("text", template.getText());
                cv.put("ts", template.getTs());
                try {
                    if (!(db instanceof SQLiteDatabase)) {
                        id = db.insertOrThrow("template", null, cv);
                    } else {
                        id = SQLiteInstrumentation.insertOrThrow(db, "template", null, cv);
                    }
                    template.setRowId(id);
                } catch(Exception e) {
                    String [] args = new String[]{String.valueOf(template.getPK())};
                    long rowId = 0;
                    if (!(db instanceof SQLiteDatabase)) {
                        rowId = db.update("template", cv, "pk = ?", args);
                    } else {
                        rowId = SQLiteInstrumentation.update(db, "template", cv, "pk = ?", args);
                    }
                    template.setRowId(rowId);
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            MLog.e(e);
        } finally {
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
