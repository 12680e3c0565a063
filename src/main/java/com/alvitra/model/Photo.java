/*
 * Holds one tile of a photo grid: either the add tile, with no path, or a picked photo whose local
 * path is set at creation and whose server pk is filled in after upload.
 */
package com.alvitra.model;

/**
 * A photo of the MDT release grid. The no-arg constructor makes the "ADD" tile; a photo has type
 * "PHOTO", its local path, and the pk the upload returned (0 until then).
 */
public class Photo {

    /**
     * Plain string, only ever "ADD" or "PHOTO" from the two constructors.
     */
    String type;
    String localPath;
    long pk;

    public Photo() {
        this.type = "ADD";
    }

    public Photo(String localPath) {
        this.type = "PHOTO";
        this.localPath = localPath;
    }

    public String getType() {
        return type;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public long getPk() {
        return pk;
    }

    public void setPk(long pk) {
        this.pk = pk;
    }
}
