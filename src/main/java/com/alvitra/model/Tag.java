/*
 * Models patient tags parsed from a "tag_list" JSON array, with one class acting as both the list
 * holder and each tag. The one-argument JSONObject constructor copies the array as is. The
 * two-argument one first adds a synthetic all-patients tag whose text and colour depend on the
 * caller's source string. Tags are Parcelable through a hand-written CREATOR that reads fields in
 * writeToParcel's order.
 */
package com.alvitra.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.alvitra.R;
import com.alvitra.utility.ResUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Tag implements Parcelable {

    public enum TagItemType {
        ITEM, NEW
    }

    private long pk;
    private String name;
    private int patientsCount;
    private String hex;
    /**
     * The JSON constructors never set it, so parsed tags have a null type until setType is called;
     * the parcel code carries it as its enum name.
     */
    TagItemType type;
    private List<Tag> list;

    public Tag(JSONObject jsonObject) {

        JSONArray array = jsonObject.optJSONArray("tag_list");
        if (array == null) {
            array = new JSONArray();
        }
        List<Tag> tagsList = new ArrayList<>();

        for (int i = 0; i < array.length(); ++i) {
            JSONObject json = array.optJSONObject(i);
            tagsList.add(new Tag(json.optLong("pk"),
                                 json.optString("name"),
                                 json.optInt("patients_count"),
                                 json.optString("hex")));
        }
        list = tagsList;
    }

    public Tag(JSONObject jsonObject, String source) {
        // total_patient_count is read from the top-level object and used only for the synthetic
        // first tag; it defaults to 0.
        int totalPatientsCount = jsonObject.optInt("total_patient_count");
        JSONArray array = jsonObject.optJSONArray("tag_list");

        if (array == null) {
            array = new JSONArray();
        }

        List<Tag> tagsList = new ArrayList<>();

        // The leading tag has pk 0 and the total count. For "MY_PATIENT_FRAGMENT" it has an empty
        // hex, for "BROADCAST_FRAGMENT" it has "#efefef". Any other source, including null, gets
        // no leading tag, so real tags start at index 0.
        if ("MY_PATIENT_FRAGMENT".equals(source)) {
            tagsList.add(new Tag(0, ResUtil.getStringRes(R.string.tag_show_all), totalPatientsCount, ""));
        } else if ("BROADCAST_FRAGMENT".equals(source)) {
            tagsList.add(new Tag(0, ResUtil.getStringRes(R.string.tag_send_all), totalPatientsCount, "#efefef"));
        }

        for (int i = 0; i < array.length(); ++i) {
            // Each element must be a JSON object, or the opt calls below throw.
            JSONObject json = array.optJSONObject(i);
            tagsList.add(new Tag(json.optLong("pk"),
                                 json.optString("name"),
                                 json.optInt("patients_count"),
                                 json.optString("hex")));
        }

        list = tagsList;
    }

    public Tag(long pk, String name, int patientsCount, String hex) {
        this.pk = pk;
        this.name = name;
        this.patientsCount = patientsCount;
        this.hex = hex;
    }

    /**
     * Leaves patientsCount at 0 and list null.
     */
    public Tag(long pk, String name, String hex) {
        this.pk = pk;
        this.name = name;
        this.hex = hex;
    }

    public Tag() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * pk, name, count, hex and type of this object are parcelled first, then the list is written
     * with writeList, so a single tag survives parcelling as well as a list holder.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(pk);
        dest.writeString(name);
        dest.writeInt(patientsCount);
        dest.writeString(hex);
        dest.writeString(type == null ? null : type.name());
        dest.writeList(list);
    }

    public static final Parcelable.Creator<Tag> CREATOR = new Creator<Tag>() {
        @Override
        public Tag[] newArray(int size) {
            return null;
        }

        @Override
        public Tag createFromParcel(Parcel source) {
            Tag tb = new Tag();
            tb.pk = source.readLong();
            tb.name = source.readString();
            tb.patientsCount = source.readInt();
            tb.hex = source.readString();
            String typeName = source.readString();
            // valueOf throws IllegalArgumentException if the stored name is not ITEM or NEW; a
            // null written for a null type reads back as null.
            tb.type = typeName == null ? null : TagItemType.valueOf(typeName);
            // The class loader lets readArrayList rebuild the nested Tag elements that writeList
            // stored as Parcelables.
            tb.list = source.readArrayList(Tag.class.getClassLoader());
            return tb;
        }
    };

    public long getPk() {
        return pk;
    }

    public void setPk(long pk) {
        this.pk = pk;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPatientsCount() {
        return patientsCount;
    }

    public void setPatientsCount(int patientsCount) {
        this.patientsCount = patientsCount;
    }

    public String getHex() {
        return hex;
    }

    public void setHex(String hex) {
        this.hex = hex;
    }

    public TagItemType getType() {
        return type;
    }

    public void setType(TagItemType type) {
        this.type = type;
    }

    public List<Tag> getList() {
        return list;
    }

    public void setList(List<Tag> list) {
        this.list = list;
    }
}
