/*
 * Static helpers that save Doctor rows, singly or in one transaction, and load one by key, all
 * through the DAO of the application's shared greenDAO session.
 */
package com.alvitra.greenDao.repository;

import com.alvitra.MyApplication;
import com.alvitra.greenDao.Doctor;
import com.alvitra.greenDao.DoctorDao;

public class DoctorRepository {

    public static void insertOrUpdate(Doctor doctor) {
        getDoctorDao().insertOrReplace(doctor);
    }

    public static Doctor getDoctorForId(long id) {
        Doctor doctor = getDoctorDao().load(id);
        // load gives null when no row has this key; otherwise refresh re-reads the row so an
        // instance held in the session cache shows current database values.
        if (doctor != null) {
            getDoctorDao().refresh(doctor);
        }
        return doctor;
    }

    public static void insertOrReplaceInTx(Iterable<Doctor> doctors) {
        getDoctorDao().insertOrReplaceInTx(doctors);
    }

    private static DoctorDao getDoctorDao() {
        return MyApplication.getInstance().getDaoSession().getDoctorDao();
    }
}
