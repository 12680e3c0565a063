/*
 * Describes one image folder and passes it between components as a Parcelable, writing the name
 * first and then the path list.
 */
package com.alvitra.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * One local image folder: its name and the paths of the images in it.
 */
public class FileTraversal implements Parcelable {

    String filename;
    /**
     * Created empty together with the object and never replaced, so callers add paths through
     * getFileContent and the Parcel reader fills this same list.
     */
    List<String> fileContent = new ArrayList<String>();

    public FileTraversal() {
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public List<String> getFileContent() {
        return fileContent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(filename);
        dest.writeStringList(fileContent);
    }

    public static final Parcelable.Creator<FileTraversal> CREATOR = new Parcelable.Creator<FileTraversal>() {
        @Override
        public FileTraversal createFromParcel(Parcel source) {
            FileTraversal ft = new FileTraversal();
            ft.filename = source.readString();
            // Reads into the list the constructor made, after the name, which matches
            // writeToParcel's order.
            source.readStringList(ft.fileContent);
            return ft;
        }

        @Override
        public FileTraversal[] newArray(int size) {
            return new FileTraversal[size];
        }
    };
}
