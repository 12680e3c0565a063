/*
 * Marker event with no data; posting it is the whole signal.
 */
package com.alvitra.event;

public class QRCodeDestroyEvent {
}
