/*
 * Empty marker with no fields to read.
 */
package com.alvitra.event;

public class UpdateCommodityCollectionEvent {
    public UpdateCommodityCollectionEvent() {
    }
}
