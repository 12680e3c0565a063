/*
 * Parses a department directory into a root object plus leaf objects of the same class. The public
 * constructor reads departments.categories into an ordered list of section names. It then reads
 * departments.departmentdict into a map from each of those names to a list of leaves, so
 * bindSections must run first because bindDepartments walks mCategoriesList. Leaves come from the
 * private constructor and hold only pk, name and doc count, leaving their list and map null, while
 * the root keeps those three at defaults.
 */
package com.alvitra.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Department {

    private long pk;

    private String mName;

    private int mDocCount;

    private List<String> mCategoriesList;

    private Map<String, List<Department>> mList;

    private Department(long pk, String name, int docCount) {
        this.pk = pk;
        this.mName = name;
        this.mDocCount = docCount;
    }

    public Department(JSONObject json) {

        // The departments object must be present; otherwise optJSONObject returns null and the
        // next line throws NullPointerException. The categories array has the same requirement
        // inside bindSections.
        JSONObject jsonObject = json.optJSONObject("departments");

        JSONArray categories = jsonObject.optJSONArray("categories");
        bindSections(categories);

        JSONObject departmentDict = jsonObject.optJSONObject("departmentdict");
        bindDepartments(departmentDict);

    }

    private void bindSections(JSONArray array) {
        List<String> sectionList = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            sectionList.add(array.optString(i));
        }

        mCategoriesList = sectionList;
    }

    private void bindDepartments(JSONObject json) {
        // A HashMap keeps no order, so mCategoriesList is what gives the section order.
        Map<String, List<Department>> list = new HashMap<String, List<Department>>();
        for (String section : mCategoriesList) {
            List<Department> departments = new ArrayList<Department>();
            // Each category must have an array in departmentdict, or the loop throws
            // NullPointerException. For example, categories ["A","B"] with
            // {"A":[{"pk":1,"name":"x","doc_count":3}],"B":[]} maps A to one leaf (1, x, 3) and B
            // to an empty list.
            JSONArray departmentArray = json.optJSONArray(section);
            for (int i = 0; i < departmentArray.length(); i++) {
                JSONObject departmentObj = departmentArray.optJSONObject(i);
                departments.add(new Department(departmentObj.optLong("pk"), departmentObj.optString("name"),
                        departmentObj.optInt("doc_count")));
            }
            list.put(section, departments);
        }

        mList = list;

    }

    public long getPk() {
        return pk;
    }

    public String getName() {
        return mName;
    }

    public int getDocCount() {
        return mDocCount;
    }

    public List<String> getCategoriesList() {
        return mCategoriesList;
    }

    public Map<String, List<Department>> getList() {
        return mList;
    }

}
