/*
 * Empty marker class with no fields; only its type carries meaning.
 */
package com.alvitra.event;

public class AddPatientGuideDismissEvent {
}
