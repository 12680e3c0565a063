/*
 * Bundles a list of PhotoLocal items, a count and a preview-mode flag. Every field also has a
 * setter, so a holder of the event can change it after construction.
 */
package com.alvitra.event;

import com.alvitra.model.PhotoLocal;

import java.util.ArrayList;

public class UpdatePhotoChooseActivityEvent {

    ArrayList<PhotoLocal> photos;
    int count;
    boolean isPreviewMode;

    /**
     * Leaves photos null, count 0 and preview mode false.
     */
    public UpdatePhotoChooseActivityEvent() {
    }

    /**
     * Accepts a raw ArrayList, so the compiler does not check that its elements are PhotoLocal.
     * Preview mode is set to false here.
     */
    public UpdatePhotoChooseActivityEvent(ArrayList photos, int count) {
        this.photos = photos;
        this.count = count;
        this.isPreviewMode = false;
    }

    /**
     * Same as the two-argument form, but the caller chooses preview mode.
     */
    public UpdatePhotoChooseActivityEvent(ArrayList photos, int count, boolean isPreviewMode) {
        this.photos = photos;
        this.count = count;
        this.isPreviewMode = isPreviewMode;
    }

    public ArrayList<PhotoLocal> getPhotos() {
        return photos;
    }

    public void setPhotos(ArrayList<PhotoLocal> photos) {
        this.photos = photos;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isPreviewMode() {
        return isPreviewMode;
    }

    public void setPreviewMode(boolean previewMode) {
        isPreviewMode = previewMode;
    }
}
