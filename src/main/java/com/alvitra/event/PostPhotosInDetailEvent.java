package com.alvitra.event;

/**
 * Carries no data; asks the photo chooser to send the chosen photos.
 */
public class PostPhotosInDetailEvent {
}
