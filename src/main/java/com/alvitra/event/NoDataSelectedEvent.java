/*
 * Holds nothing; the empty constructor only makes an instance.
 */
package com.alvitra.event;

public class NoDataSelectedEvent {

 public NoDataSelectedEvent(){
   
 }
}
