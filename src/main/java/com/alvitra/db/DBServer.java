/*
 * Clears local doctor data and starts fresh fetches. deleteDBForLogin and deleteDB empty the same
 * six tables through one helper. The first also resets all stored flags and the session, carrying
 * only the doctor primary key across; the second clears just three sync flags. getAllData asks
 * three other servers to reload broadcast, template and follower data.
 */
package com.alvitra.db;

import android.database.sqlite.SQLiteDatabase;

import com.alvitra.MyApplication;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.Preference;

public class DBServer {

    private DatabaseHelper databaseHelper = new DatabaseHelper(MyApplication.getInstance());

    public void deleteDBForLogin() {
        // doctor info
        long doctor_pk = DoctorProfile.getPK();
        // The key is read before forgetPK and written back after clearAllFlag, so it is the one
        // value that survives the wipe; putting it earlier would let clearAllFlag erase it.
        DoctorProfile.forgetPK();
        Preference.clearAllFlag();
        MyApplication.getInstance().clearSession();
        Preference.put("doctor_pk", "" + doctor_pk);

        // Rows are deleted but the tables are not dropped, so the schema and the database version
        // stay as they are.
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        db.delete(DatabaseHelper.TABLE_NAME_CONVERSATION, null, null);
        db.delete(DatabaseHelper.TABLE_NAME_MESSAGE, null, null);
        db.delete(DatabaseHelper.TABLE_NAME_BROADCAST, null, null);
        db.delete(DatabaseHelper.TABLE_NAME_FOLLOWER, null, null);
        db.delete(DatabaseHelper.TABLE_NAME_TEMPLATE, null, null);
        db.delete(DatabaseHelper.TABLE_NAME_NOTICE, null, null);
        db.close();
    }
    public void deleteDB() {
        // not clear session!
        Preference.clearFlag("NOW_TIME");
        Preference.clearFlag("MESSAGE_MAX_PK");
        Preference.clearFlag("LAST_TEMPLATE_FETCH_TIME");
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        db.delete(DatabaseHelper.TABLE_NAME_CONVERSATION, null, null);
        db.delete(DatabaseHelper.TABLE_NAME_MESSAGE, null, null);
        db.delete(DatabaseHelper.TABLE_NAME_BROADCAST, null, null);
        db.delete(DatabaseHelper.TABLE_NAME_FOLLOWER, null, null);
        db.delete(DatabaseHelper.TABLE_NAME_TEMPLATE, null, null);
        db.delete(DatabaseHelper.TABLE_NAME_NOTICE, null, null);
        db.close();
    }

    public void getAllData() {
        // get broadcast
        MessageServer messageServer = new MessageServer();
        messageServer.getBroadcastList();
        // get template
        TemplateServer templateServer = new TemplateServer();
        templateServer.getTemplateByTime();
        // get follower
        PatientServer patientServer = new PatientServer();
        patientServer.getPatientList();
    }

}
