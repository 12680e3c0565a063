/*
 * Empty-bodied constructor; the instance has no fields to read.
 */
package com.alvitra.event;

public class FinishCommodityChoosePatientEvent {
  
  public FinishCommodityChoosePatientEvent(){
  }
}
