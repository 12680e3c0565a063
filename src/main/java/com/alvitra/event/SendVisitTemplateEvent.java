package com.alvitra.event;

/**
 * Carries no data; a visit template was sent.
 */
public class SendVisitTemplateEvent {
}
