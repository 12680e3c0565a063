/*
 * Holds one local photo folder for a chooser; the constructor sets only name, cover path and
 * count, and the photo list stays null until setPhotos is called.
 */
package com.alvitra.model;

import java.util.ArrayList;

/**
 * A local photo folder as shown by the photo chooser: name, cover image path, photo count and the
 * photos.
 */
public class PhotoAlbum {

    String name;
    String imagePath;
    /**
     * Passed in, not computed from photos, so it can differ from the list's size.
     */
    int size;
    ArrayList<PhotoLocal> photos;

    public PhotoAlbum(String name, String imagePath, int size) {
        this.name = name;
        this.imagePath = imagePath;
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public String getImagePath() {
        return imagePath;
    }

    public int getSize() {
        return size;
    }

    public ArrayList<PhotoLocal> getPhotos() {
        return photos;
    }

    public void setPhotos(ArrayList<PhotoLocal> photos) {
        this.photos = photos;
    }
}
