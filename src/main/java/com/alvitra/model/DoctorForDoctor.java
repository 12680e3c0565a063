/*
 * Parses a doctor record used when one doctor views another: identity fields, endorsement status,
 * endorser and endorsing lists, articles, the MESSAGE medal level and the points level. Building
 * an instance has a side effect: the constructor writes a Doctor entity through
 * DoctorRepository.insertOrUpdate. The inner Endorser class doubles as a list parser; its public
 * constructor takes a JSON array and builds one entry per element through its private constructor.
 */
package com.alvitra.model;

import com.alvitra.greenDao.Doctor;
import com.alvitra.greenDao.Message;
import com.alvitra.greenDao.repository.DoctorRepository;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DoctorForDoctor {

    private long doctorId;
    private String doctorTitle;
    private String doctorName;
    private String doctorAvatar;
    private String hospital;
    private String department;
    private int endorseStatus;
    private boolean isRegistered;
    private int articleCount;
    private List<Endorser> endorserList;
    private List<Endorser> endorsingList;
    private List<Article> articles;
    private int medalLevel;
    private int pointsLevel;

    /**
     * The object must be non-null, because every field is read from it with no guard. Missing keys
     * give 0, false or empty strings.
     */
    public DoctorForDoctor(JSONObject object) {
        doctorId = object.optLong("pk");
        doctorTitle = object.optString("title_med");
        doctorName = object.optString("name");
        doctorAvatar = object.optString("header_pic_url");
        hospital = object.optString("hospital");
        department = object.optString("department");
        endorseStatus = object.optInt("endorse_status");
        isRegistered = object.optBoolean("is_registered");
        articleCount = object.optInt("article_count");
        // The Endorser made here serves only as a parser; its own id, name and avatar stay at
        // defaults, and only getList() is kept.
        endorserList = new Endorser(object.optJSONArray("endorsers")).getList();
        endorsingList = new Endorser(object.optJSONArray("endorsings")).getList();
        articles = new Article(object.optJSONArray("articles")).getList();
        // Keeps the level of the first medal whose category, upper-cased, equals the MESSAGE name;
        // optString turns a missing category into an empty string, which never matches. With no
        // match, medalLevel stays 0.
        JSONArray medalList = object.optJSONArray("medal_list");
        if (medalList != null && medalList.length() > 0) {
            for (int i = 0; i < medalList.length(); i++) {
                String medalCategory = medalList.optJSONObject(i).optString("category");
                if (medalCategory != null && DoctorProfile.MedalType.MESSAGE.name().equals(medalCategory.toUpperCase())) {
                    medalLevel = medalList.optJSONObject(i).optInt("level");
                    break;
                }
            }
        }
        pointsLevel = object.optInt("doctor_point_level");

        // save doctor to database
        Doctor doctor = new Doctor(Long.valueOf(doctorId), Message.combinationChatId(Message.UserType.doc.name(), Long.valueOf(doctorId)),
                doctorTitle, doctorName, doctorAvatar, hospital, department);
        // Runs on every construction. The stored entity's chat id is combined from the doc user
        // type and doctorId, and both are set from the parsed values as they stood when the object
        // was built.
        DoctorRepository.insertOrUpdate(doctor);
    }

    public long getDoctorId() {
        return doctorId;
    }

    public String getDoctorTitle() {
        return doctorTitle;
    }

    public String getDoctorName() {
        return doctorName;
    }

    public int getMedalLevel() {
        return medalLevel;
    }

    public int getPointsLevel() {
        return pointsLevel;
    }

    public String getDoctorAvatar() {
        return doctorAvatar;
    }

    public String getHospital() {
        return hospital;
    }

    /**
     * Changes only this object; the Doctor row written by the constructor keeps the old hospital.
     * setDepartment below works the same way.
     */
    public void setHospital(String hospital) {
        this.hospital = hospital;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public int getEndorseStatus() {
        return endorseStatus;
    }

    public boolean isRegistered() {
        return isRegistered;
    }

    public List<Endorser> getEndorserList() {
        return endorserList;
    }

    public List<Endorser> getEndorsingList() {
        return endorsingList;
    }

    public int getArticleCount() {
        return articleCount;
    }

    public List<Article> getArticles() {
        return articles;
    }


    /**
     * Unlike the top-level com.alvitra.model.Endorser, this class is non-static, so each instance
     * is tied to an enclosing DoctorForDoctor.
     */
    public class Endorser {

        private long doctorId;
        private String doctorName;
        private String doctorAvatar;

        private List<Endorser> list;

        /**
         * A null array is treated as empty, so getList() never returns null. Elements that are not
         * objects reach the private constructor as null and become entries with pk 0.
         */
        public Endorser(JSONArray jsonArray) {
            if (jsonArray == null) {
                jsonArray = new JSONArray();
            }
            List<Endorser> list = new ArrayList<Endorser>();
            for (int i = 0; i < jsonArray.length(); i++) {
                list.add(new Endorser(jsonArray.optJSONObject(i)));
            }
            this.list = list;
        }

        /**
         * Swaps a null element for an empty object so that the three reads below fall back to
         * their defaults.
         */
        private Endorser(JSONObject object) {
            if (object == null) {
                object = new JSONObject();
            }
            this.doctorId = object.optLong("pk");
            this.doctorName = object.optString("name");
            this.doctorAvatar = object.optString("header_pic_url");
        }

        public String getDoctorAvatar() {
            return doctorAvatar;
        }

        public void setDoctorAvatar(String doctorAvatar) {
            this.doctorAvatar = doctorAvatar;
        }

        public long getDoctorId() {
            return doctorId;
        }

        public void setDoctorId(long doctorId) {
            this.doctorId = doctorId;
        }

        public String getDoctorName() {
            return doctorName;
        }

        public void setDoctorName(String doctorName) {
            this.doctorName = doctorName;
        }

        public List<Endorser> getList() {
            return list;
        }

        /**
         * Replaces the whole parsed list; nothing else in this class reads it.
         */
        public void setList(List<Endorser> list) {
            this.list = list;
        }
    }

}
