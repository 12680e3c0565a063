/*
 * Holds one shop specialty's id and display name as a plain bean with getters and setters and no
 * parsing of its own.
 */
package com.alvitra.model;

/**
 * A shop specialty (pre-selection tab) from qpgshop/specialty/; field names are the JSON keys.
 */
public class SpecialtyType {

    private int specialty_id;
    private String name;

    public int getSpecialty_id() {
        return specialty_id;
    }

    public void setSpecialty_id(int specialty_id) {
        this.specialty_id = specialty_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
