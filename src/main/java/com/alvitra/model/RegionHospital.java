/*
 * Builds a region-and-hospital lookup from one JSON object. Regions are stored by name in
 * insertion order, and hospitals are grouped in a SparseArray keyed by their region's pk cast to
 * int. Regions must be built before hospitals, because each hospital is matched to a region by
 * name. After construction, callers can list regions, get one region's hospitals, or find the
 * region that holds a hospital name.
 */
package com.alvitra.model;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegionHospital {

    /**
     * Keyed by region name; if two regions share a name, the later one replaces the earlier one
     * but keeps its insertion position.
     */
    LinkedHashMap<String, Region> mRegions = new LinkedHashMap<String, Region>();
    SparseArray<ArrayList<Hospital>> mHospitals = new SparseArray<ArrayList<Hospital>>();

    public RegionHospital(JSONObject data) {

        JSONArray regionJsonArray;
        // A JSONException stops parsing where it happens. A missing "hospitals" key, for example,
        // leaves the regions built and no hospitals.
        try {
            regionJsonArray = data.getJSONArray("regions");
            buildRegions(regionJsonArray);

            JSONArray hospitalJsonArray = data.getJSONArray("hospitals");

            buildHospital(hospitalJsonArray);
        } catch (JSONException e) {
        }
    }

    /**
     * Returns a new list in insertion order, so changing it does not change mRegions.
     */
    public ArrayList<Region> getRegions() {

        ArrayList<Region> regions = new ArrayList<RegionHospital.Region>();
        regions.addAll(mRegions.values());
        return regions;
    }

    /**
     * Returns null for a region that has no hospitals.
     */
    public ArrayList<Hospital> getHospital(Region region) {

        return mHospitals.get((int) region.pk);
    }

    private void buildRegions(JSONArray jsonArray) throws JSONException {

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject json = jsonArray.getJSONObject(i);

            Region r = new Region(json.getInt("pk"), json.getString("name"));
            mRegions.put(r.mName, r);
        }
    }

    private void buildHospital(JSONArray jsonArray) throws JSONException {

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject json = jsonArray.getJSONObject(i);

            // Hospitals whose "region" value matches no stored region name are skipped. json.get
            // returns an Object, so only a String equal to a name matches a key.
            if (!mRegions.containsKey(json.get("region"))) {
                continue;
            }

            Region r = mRegions.get(json.get("region"));
            ArrayList<Hospital> hl = mHospitals.get((int) r.pk);

            if (hl == null) {
                hl = new ArrayList<Hospital>();
                // SparseArray.append is tuned for keys larger than the existing ones, but it
                // stores any key correctly.
                mHospitals.append((int) r.pk, hl);
            }

            hl.add(new Hospital(json.getInt("pk"), json.getString("name"), r));
        }
    }

    /**
     * Scans regions in insertion order and returns the first one that has a hospital with exactly
     * this name, or null if none does.
     */
    public Region getRegion(String hospital) {
        for (String rn : mRegions.keySet()) {
            Region r = mRegions.get(rn);
            ArrayList<Hospital> hl = mHospitals.get((int) r.pk);

            // regions without hospitals have no list
            if (hl == null) {
                continue;
            }

            for (Hospital h : hl) {

                if (h.mName.equals(hospital)) {
                    return r;
                }
            }

        }

        return null;
    }

    /**
     * The hash comes from pk truncated to int, and toString returns the name, so a Region prints
     * as its name.
     */
    public static class Region {
        public Region(long pk, String name) {
            this.pk = pk;
            this.mName = name;
        }

        long pk;
        public String mName;

        @Override
        public int hashCode() {
            return (int) pk;
        }

        @Override
        public String toString() {
            return mName;
        }
    }

    public static class Hospital {
        private long pk;
        private String mName;
        private Region mRegion;

        public Hospital(long pk, String name, Region region) {
            this.pk = pk;
            this.mName = name;
            this.mRegion = region;
        }

        @Override
        public int hashCode() {
            return (int) pk;
        }

        @Override
        public String toString() {
            return mName;
        }

        public long getPk() {
            return pk;
        }

        public String getName() {
            return mName;
        }

        public Region getRegion() {
            return mRegion;
        }
    }
}
