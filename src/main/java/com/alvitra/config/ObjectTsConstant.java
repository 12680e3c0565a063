/*
 * Holds one key whose value leaves out the TYPE_ prefix of its field name.
 */
package com.alvitra.config;

public class ObjectTsConstant {

    public static final String TYPE_DOCTOR_LIST_AFTER_TS = "DOCTOR_LIST_AFTER_TS";

}
