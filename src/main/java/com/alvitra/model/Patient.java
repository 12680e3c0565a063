/*
 * Serves both as a row model for a patient list and as a follower record kept in the local SQLite
 * "follower" table. The list constructors set type to mark a title row, a count row or a row
 * wrapping a greenDao Follower. The JSON and cursor constructors instead fill the m-prefixed
 * follower fields and leave type null. The static lookups and getPatientByKeywords read through
 * the shared query helper, which opens and closes its own database for each call. save writes one
 * record back with an update-then-insert.
 */
package com.alvitra.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alvitra.MyApplication;
import com.alvitra.db.DatabaseHelper;
import com.alvitra.db.PatientServer;
import com.alvitra.greenDao.Follower;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Patient {
    /**
     * Row kind for list use; it is null for instances built from JSON or from the database.
     */
    PatientItemType type;
    Follower follower;
    String title;
    int allCount;
    boolean selected;

    // Follower fields of the old SQLite store (DatabaseHelper "follower" table), see db/PatientServer.
    int mPk;
    String mName;
    public String mPatientAlias;
    String mPhoneNum;
    String mAge;
    long mTs;
    String mSex;
    String mRegion;
    String mPic;
    boolean mIsVirtual;
    boolean mIsBlock;
    /**
     * Only set through its setter; save, setPatient and the cursor constructor never touch it.
     */
    int mVirtualCount;

    public Patient(){}

    public Patient(PatientItemType type){
        this.type = type;
    }

    public Patient(int allCount){
        this.type = PatientItemType.ALL_PATIENT;
        this.allCount = allCount;
    }


    public Patient(String title){
        this.type = PatientItemType.TITLE;
        this.title = title;
    }

    public Patient(Follower follower){
        this.type = PatientItemType.PATIENT;
        this.follower = follower;
    }

    /**
     * A follower as the server sends it (doctors/%d/followers/%d/ "follower").
     */
    public Patient(JSONObject json){
        setPatient(json);
    }

    /**
     * Overwrites every follower field except mVirtualCount. Missing keys give 0, false or an empty
     * string, so a partial JSON blanks fields already held.
     */
    public void setPatient(JSONObject json) {
        mPk = json.optInt("pk");
        mName = json.optString("name");
        mPatientAlias = json.optString("patient_alias");
        mPhoneNum = json.optString("phone_num");
        mAge = json.optString("age");
        mTs = json.optLong("ts");
        mSex = json.optString("sex");
        mRegion = json.optString("region");
        mPic = json.optString("pic_url");
        mIsVirtual = json.optBoolean("is_virtual");
        mIsBlock = json.optBoolean("doctor_block");
    }

    /**
     * Column names differ from the JSON keys: the alias column feeds mPatientAlias and is_block
     * feeds mIsBlock. Both flags are true only when the stored integer is exactly 1. Each column
     * must appear in the select list for getColumnIndex to find it.
     */
    private Patient(Cursor cursor) {
        mPk = cursor.getInt(cursor.getColumnIndex("pk"));
        mName = cursor.getString(cursor.getColumnIndex("name"));
        mPatientAlias = cursor.getString(cursor.getColumnIndex("alias"));
        mPhoneNum = cursor.getString(cursor.getColumnIndex("phone_num"));
        mAge = cursor.getString(cursor.getColumnIndex("age"));
        mTs = cursor.getLong(cursor.getColumnIndex("ts"));
        mSex = cursor.getString(cursor.getColumnIndex("sex"));
        mRegion = cursor.getString(cursor.getColumnIndex("region"));
        mPic = cursor.getString(cursor.getColumnIndex("pic_url"));
        mIsVirtual = cursor.getInt(cursor.getColumnIndex("is_virtual")) == 1;
        mIsBlock = cursor.getInt(cursor.getColumnIndex("is_block")) == 1;
    }

    /**
     * Each call opens a new readable database and closes the cursor and the database before
     * returning, so the Patients returned hold plain values with no link to the cursor. An empty
     * result gives an empty list.
     */
    private static List<Patient> query(String sql, String[] args) {
        List<Patient> patients = new ArrayList<Patient>();
        SQLiteDatabase db = new DatabaseHelper(MyApplication.getInstance()).getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, args);
        while (cursor.moveToNext()) {
            patients.add(new Patient(cursor));
        }
        cursor.close();
        db.close();
        return patients;
    }

    /**
     * The stored follower with this pk, or null when it is not stored.
     */
    public static Patient getFollowerByPk(long pk) {
        List<Patient> list = query("select " + DatabaseHelper.COLUMNS_FOLLOWER_SELECT + " from follower where pk = ?;",
                new String[] {String.valueOf(pk)});
        // Only the first row is returned if several rows share the pk.
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Stored followers, not blocked, with this is_virtual value (0 or 1) whose pk is in the comma list pks.
     */
    public static List<Patient> getPatientByVirtual(int isVirtual, String pks) {
        // Builds one placeholder per pk so that the values are bound as arguments. For example,
        // isVirtual 1 with pks "3,7" gives args {"1","3","7"} and "pk in (?, ?)". An empty pks
        // string still yields one placeholder, bound to an empty string.
        String[] pkArray = pks.split(",");
        String[] args = new String[pkArray.length + 1];
        StringBuilder marks = new StringBuilder();
        args[0] = String.valueOf(isVirtual);
        for (int i = 0; i < pkArray.length; i++) {
            args[i + 1] = pkArray[i];
            marks.append(i == 0 ? "?" : ", ?");
        }
        return query("select " + DatabaseHelper.COLUMNS_FOLLOWER_SELECT + " from follower where is_virtual = ? and is_block != 1 and pk in ("
                + marks + ") order by ts desc;", args);
    }

    /**
     * Stored followers with this is_virtual value, other than the service account and blocked ones,
     * whose name or alias holds the keywords.
     */
    public List<Patient> getPatientByKeywords(int isVirtual, String keywords) {
        // Wrapping the keywords in % makes a substring match; any % or _ inside the keywords also
        // acts as a LIKE wildcard.
        String like = "%" + keywords + "%";
        return query("select " + DatabaseHelper.COLUMNS_FOLLOWER_SELECT + " from follower where is_virtual = ? and pk != ?"
                + " and is_block != 1 and (name like ? or alias like ?) order by ts desc;",
                new String[] {String.valueOf(isVirtual), String.valueOf(MyApplication.getInstance().getKKHServicePK()), like, like});
    }

    public static void updateAlias(int pk, String alias) {
        ContentValues cv = new ContentValues();
        cv.put("alias", alias);
        new PatientServer().updatePatient(pk, cv);
    }

    /**
     * Updates the stored follower with this pk, or inserts it when it is not stored yet.
     */
    public void save() {
        SQLiteDatabase db = new DatabaseHelper(MyApplication.getInstance()).getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("pk", mPk);
        cv.put("name", mName);
        cv.put("alias", mPatientAlias);
        cv.put("phone_num", mPhoneNum);
        cv.put("age", mAge);
        cv.put("ts", mTs);
        cv.put("sex", mSex);
        cv.put("region", mRegion);
        cv.put("pic_url", mPic);
        cv.put("is_virtual", mIsVirtual ? 1 : 0);
        cv.put("is_block", mIsBlock ? 1 : 0);
        // update returns the number of rows it changed. A result of 0 means no row has this pk, so
        // the same values are inserted; an existing pk is updated in place instead of being
        // duplicated.
        if (db.update("follower", cv, "pk = ?", new String[] {String.valueOf(mPk)}) == 0) {
            db.insert("follower", null, cv);
        }
        db.close();
    }

    public int getPk() {
        return mPk;
    }

    public void setPk(int pk) {
        mPk = pk;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getPatientAlias() {
        return mPatientAlias;
    }

    public String getPhoneNum() {
        return mPhoneNum;
    }

    public String getAge() {
        return mAge;
    }

    public long getTs() {
        return mTs;
    }

    public String getSex() {
        return mSex;
    }

    public String getRegion() {
        return mRegion;
    }

    public String getPic() {
        return mPic;
    }

    public void setPic(String pic) {
        mPic = pic;
    }

    public boolean isVirtual() {
        return mIsVirtual;
    }

    public boolean isBlock() {
        return mIsBlock;
    }

    public int getVirtualCount() {
        return mVirtualCount;
    }

    public void setVirtualCount(int virtualCount) {
        mVirtualCount = virtualCount;
    }

    public Follower getFollower() {
        return follower;
    }

    public void setFollower(Follower follower) {
        this.follower = follower;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getAllCount() {
        return allCount;
    }

    public void setAllCount(int allCount) {
        this.allCount = allCount;
    }

    public PatientItemType getType() {
        return type;
    }

    public void setType(PatientItemType type) {
        this.type = type;
    }

    public static enum PatientItemType {
        SEARCH,
        TAGS,
        ALL_PATIENT,
        TITLE,
        PATIENT,
        NO_FOUND,
        EMPTY;
    }
}
