package com.alvitra.event;

/**
 * 疾病已经被新建
 */

public class DiseaseHasBeenAddedEvent {
}
