/*
 * Carries one image path and its checked flag, and can be passed between Android components as a
 * Parcelable.
 */
package com.alvitra.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A local image file and whether it is checked in the photo chooser.
 */
public class PhotoLocal implements Parcelable {

    String path;
    boolean checked;

    public PhotoLocal(String path, boolean checked) {
        this.path = path;
        this.checked = checked;
    }

    public String getPath() {
        return path;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        // The flag travels as one byte, 1 or 0; createFromParcel reads any nonzero byte as true.
        dest.writeByte(checked ? (byte) 1 : (byte) 0);
    }

    public static final Parcelable.Creator<PhotoLocal> CREATOR = new Parcelable.Creator<PhotoLocal>() {
        @Override
        public PhotoLocal createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so the string is read before the byte,
            // matching the write order in writeToParcel; swapping the reads would misread the
            // parcel.
            return new PhotoLocal(source.readString(), source.readByte() != 0);
        }

        @Override
        public PhotoLocal[] newArray(int size) {
            return new PhotoLocal[size];
        }
    };
}
