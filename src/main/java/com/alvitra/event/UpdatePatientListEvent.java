package com.alvitra.event;

import com.alvitra.model.TagFilter;

/**
 * Reloads the patient list; the filter screen also passes the chosen tag filter (null otherwise).
 */
public class UpdatePatientListEvent {

	public TagFilter mTagFilter;

	public UpdatePatientListEvent() {
	}

	public UpdatePatientListEvent(TagFilter tagFilter) {
		mTagFilter = tagFilter;
	}
}
