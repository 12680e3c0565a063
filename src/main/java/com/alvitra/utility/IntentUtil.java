package com.alvitra.utility;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import com.alvitra.MyApplication;
import com.alvitra.log.LogWrapper;
import com.alvitra.model.ContactMember;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IntentUtil {

    /**
     * create an intent to make a phone call to the phone_num
     * 
     * @param phone_num
     * @return instance of {@link Intent}
     */
    public static Intent createIntentPhoneCall(String phone_num) {
        // Stays null for null or empty input; ACTION_DIAL opens the dialer with the number filled
        // in, leaving the user to place the call.
        Intent intent = null;
        if (phone_num != null && !phone_num.isEmpty()) {
            intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone_num, null));
        }
        return intent;
    }

    /**
     * Create an intent to send email to email
     * 
     * @param email
     * @return instance of {@link Intent}
     */
    public static Intent createIntentEmail(String email) {
        Intent intent = null;
        if (email != null && !email.isEmpty()) {
            intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
        }
        return intent;
    }

    /**
     * Create an intent to open the webpage in the browser
     * 
     * @param url
     * @return instance of {@link Intent}
     */
    public static Intent createIntentWebpage(String url) {
        Intent intent = null;
        if (url != null && !url.isEmpty()) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("http://%s", url)));
        }
        return intent;
    }

    /**
     * Create an intent to show address in a map app
     * 
     * @param address
     * @return instance of {@link Intent}
     */
    public static Intent createIntentMap(String address) {
        Intent intent = null;
        if (address != null && !address.isEmpty()) {
            // geo:0,0 with a q parameter asks a map app to search for the text, which is placed
            // into the query exactly as given.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("geo:0,0?q=%s", address)));
        }
        return intent;
    }

    /**
     * Create an intent to open the camera app
     * 
     * @return instance of {@link Intent}
     */
    public static Intent createIntentCamera() {
        return new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    }

    /**
     * Create an intent to open the photo picker
     * 
     * @return instance of {@link Intent}
     */
    public static Intent createIntentPhotoPicker() {
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        return intent;
    }

    public static JSONArray getAllContacts() {

        JSONArray contacts = new JSONArray();
        ContentResolver cr = MyApplication.getInstance().getContentResolver();

        Cursor cursor = null;

        try {

            // Appending " limit 2000" to the sort order caps the phone book rows at 2000, sorted
            // by display name.
            cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] {
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER },
                    null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " limit 2000");

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int index = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                    String name = cursor.getString(index);
                    String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    // Rows whose number is blank after StringUtil.getPhoneNum are skipped. A null
                    // name makes JSONObject.put drop the "name" key, so such entries carry only
                    // "phone_num".
                    number = StringUtil.getPhoneNum(number);
                    if (!StringUtil.isBlank(number)) {

                        JSONObject contact = new JSONObject();
                        try {
                            contact.put("name", name);
                            contact.put("phone_num", number);
                            contacts.put(contact);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure here, such as a SecurityException when the contacts permission is
            // missing, is logged, and the method still goes on to the SIM query keeping whatever
            // was collected.
            LogWrapper.getInstance().e("GAD", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        // SIM entries are appended after the phone book ones, under the same keys and the same
        // 2000-row cap; a number stored in both places appears twice.
        Uri uri = Uri.parse("content://icc/adn");
        try {
            cursor = cr.query(uri, new String[] { "name", "number" }, null, null, " name limit 2000");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    String number = cursor.getString(cursor.getColumnIndex("number"));
                    number = StringUtil.getPhoneNum(number);
                    if (!StringUtil.isBlank(number)) {
                        JSONObject contact = new JSONObject();
                        try {
                            contact.put("name", name);
                            contact.put("phone_num", number);
                            contacts.put(contact);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }
            }
        } catch (Exception e) {
            LogWrapper.getInstance().e("GAD", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        // Never null; the array is empty when both queries fail or find nothing.
        return contacts;
    }
    /**
     * Groups are keyed by letter, and rows arrive sorted by SORT_KEY_PRIMARY, so the LinkedHashMap
     * keeps the groups in first-seen order. Returns null when the cursor is null or a row's group
     * letter is blank, and any groups already built are discarded in that case. An exception
     * part-way through, such as a null sort key, is printed and the partial map is returned.
     */
    public static LinkedHashMap<String, List<ContactMember>> getAllContacts4AddPatient(Context context) {
        Cursor cursor = null;
        LinkedHashMap<String, List<ContactMember>> contactMap = new LinkedHashMap<String, List<ContactMember>>();
        try {
            final Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

            final String[] projection = new String[] {
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY,
                    ContactsContract.CommonDataKinds.Phone.NUMBER, };

            cursor = context.getContentResolver().query(uri, projection, null, null,
                    ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY);

            if (cursor == null) {
                return null;
            }
            while (cursor.moveToNext()) {
                ContactMember member = new ContactMember();
                // Index 1 is SORT_KEY_PRIMARY and index 0 is DISPLAY_NAME, following the
                // projection order; reordering the projection breaks these reads.
                String sortKey = cursor.getString(1);

                member.sortKey = getSortKey(sortKey);
                if (StringUtil.isBlank(member.sortKey)) {
                    return null;
                }

                member.phoneNum = cursor.getString(cursor
                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                // The sort key is computed before this check, so even a row without a number must
                // have a usable sort key; rows with a blank number are then skipped.
                if (StringUtil.isBlank(member.phoneNum)) {
                    continue;
                }

                member.name = cursor.getString(0);
                // A contact without a name is listed under its number.
                if (StringUtil.isBlank(member.name)) {
                    member.name = member.phoneNum;
                }

                // Creates the list for a letter on first use. Example: sort keys "Alex", "Anna"
                // and "bob" arriving in that order give A: [Alex, Anna] and B: [bob].
                List<ContactMember> list = contactMap.get(member.sortKey);
                if (list == null) {
                    list = new ArrayList<ContactMember>();
                    contactMap.put(member.sortKey, list);
                }
                list.add(member);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return contactMap;
    }

    public static String getSortKey(String sortKeyString) {
        // Takes the first character uppercased: "zhang" gives "Z" and "3com" gives "#", as does
        // any letter with no A–Z uppercase form. An empty string throws
        // StringIndexOutOfBoundsException and null throws NullPointerException.
        String key = sortKeyString.substring(0, 1).toUpperCase();
        if (key.matches("[A-Z]")) {
            return key;
        }
        return "#";
    }

    /**
     * Phone book only, with the same 2000-row cap and filtering as getAllContacts. A null cursor
     * makes getCount throw inside the try, so the error is logged and an empty array is returned.
     */
    public static JSONArray getPhoneContacts() {
        JSONArray contacts = new JSONArray();
        ContentResolver cr = MyApplication.getInstance().getContentResolver();

        Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] {
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER },
                null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " limit 2000");
        try {

            MLog.d(cursor.getCount() + "");
            while (cursor.moveToNext()) {
                int index = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                String name = cursor.getString(index);
                String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                number = StringUtil.getPhoneNum(number);
                if (!StringUtil.isBlank(number)) {
                    JSONObject contact = new JSONObject();
                    try {
                        contact.put("name", name);
                        contact.put("phone_num", number);
                        contacts.put(contact);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        } catch (Exception e) {
            LogWrapper.getInstance().e("", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return contacts;
    }

    /**
     * SIM contacts only, capped at 2000 rows; unlike getAllContacts, a query exception here is
     * not caught and reaches the caller.
     */
    public static JSONArray getSimContacts() {
        JSONArray contacts = new JSONArray();
        ContentResolver cr = MyApplication.getInstance().getContentResolver();
        Uri uri = Uri.parse("content://icc/adn");
        Cursor cursor = cr.query(uri, new String[] { "name", "number" }, null, null, " name limit 2000");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String number = cursor.getString(cursor.getColumnIndex("number"));
                number = StringUtil.getPhoneNum(number);
                if (!StringUtil.isBlank(number)) {
                    JSONObject contact = new JSONObject();
                    try {
                        contact.put("name", name);
                        contact.put("phone_num", number);
                        contacts.put(contact);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
            cursor.close();
        }
        return contacts;
    }

}
