/*
 * Holds the path list from the constructor as the same list object, so a later change by the
 * sender shows through getChoiceImages.
 */
package com.alvitra.event;

import java.util.ArrayList;

/**
 * Paths of the compressed photos chosen for an MDT.
 */
public class UploadMDTPhotoEvent {
    private ArrayList<String> choiceImages;

    public UploadMDTPhotoEvent(ArrayList<String> choiceImages) {
        this.choiceImages = choiceImages;
    }

    public ArrayList<String> getChoiceImages() {
        return choiceImages;
    }
}
