/*
 * Plain mutable holder for a contact's name, phone number and sort key.
 */
package com.alvitra.model;

public class ContactMember {
    /* 联系人姓名    */
    public String name;
    public String phoneNum;
    /* 用于分类姓名拼音首字母  */
    public String sortKey;
}
