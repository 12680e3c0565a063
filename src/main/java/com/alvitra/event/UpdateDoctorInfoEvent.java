/*
 * Holds two mutable strings, feature and bio, set together by the constructor and changeable one
 * at a time through setters.
 */
package com.alvitra.event;

public class UpdateDoctorInfoEvent {

    private String feature;
    private String bio;

    public UpdateDoctorInfoEvent(String feature, String bio) {
        this.feature = feature;
        this.bio = bio;
    }

    public String getFeature() {
        return feature;
    }

    public void setFeature(String feature) {
        this.feature = feature;
    }

    public String getBio() {
        return bio;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }
}
