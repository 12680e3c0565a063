package com.alvitra.model;

import com.alvitra.greenDao.Follower;

/**
 * One row in a mixed patient list; type chooses which other field matters.
 */
public class Patient {
    PatientItemType type;
    Follower follower;
    String title;
    int allCount;
    boolean selected;

    /**
     * Leaves type null; callers must set it before the row is displayed.
     */
    public Patient(){}

    public Patient(PatientItemType type){
        this.type = type;
    }

    /**
     * allCount is used only for ALL_PATIENT rows, and title only for TITLE rows.
     */
    public Patient(int allCount){
        this.type = PatientItemType.ALL_PATIENT;
        this.allCount = allCount;
    }


    public Patient(String title){
        this.type = PatientItemType.TITLE;
        this.title = title;
    }

    /**
     * follower is set only for PATIENT rows and is null for every other type.
     */
    public Patient(Follower follower){
        this.type = PatientItemType.PATIENT;
        this.follower = follower;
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

    /**
     * Enum values form the row kinds. SEARCH, TAGS, NO_FOUND and EMPTY are assigned only through
     * the type constructor or setType.
     */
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
