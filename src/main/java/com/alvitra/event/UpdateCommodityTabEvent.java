/*
 * Stateless type; the empty constructor is all it has.
 */
package com.alvitra.event;

public class UpdateCommodityTabEvent {

    public UpdateCommodityTabEvent(){

    }

}
