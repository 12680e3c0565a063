package com.alvitra.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.alvitra.MyApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Wrapper over SharedPreferences. Ints and longs are stored as strings in the default file; older
 * int/long entries are migrated on read. Guide flags and saved objects use their own files, so
 * clearAllFlag leaves them in place.
 */
public class Preference {
    public static final String ASK_QUESTION_OBJECT="ask_question_object";
    public static final String NO_CLEAR_BOOLEAN="no_clear_boolean";

    /**
     * save the value of key with value
     * @param key : key with String type
     * @param value : value with String type
     */
    public static void putString(String key, String value) {
        SharedPreferences preference = PreferenceManager
                .getDefaultSharedPreferences(MyApplication.getInstance());
        SharedPreferences.Editor editor = preference.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * get the value with key from cache
     * @param key : the key which save value
     * @param default_value : the default value when cache don't contains key;
     * @return key-value
     */
    public static String getString(String key, String default_value) {
        String value = default_value;
        SharedPreferences preference = PreferenceManager
                .getDefaultSharedPreferences(MyApplication.getInstance());
        try {
            // Reading a key that holds a non-string type throws; the exception is logged and the
            // default returned.
            if (preference.contains(key)) {
                value = preference.getString(key, default_value);
            }
        } catch (Exception e) {
            MLog.e(e);
        }
        return value;
    }

    /**
     * get the value with key from cache, the default value is "".
     * @param key : the key which save value
     * @return key-value
     */
    public static String getString(String key) {
        return getString(key, "");
    }

    /**
     * save the value of key with value
     * @param key : key with String type
     * @param value : value with String type
     */
    @Deprecated
    public static void put(String key, String value) {
        SharedPreferences preference = PreferenceManager
                .getDefaultSharedPreferences(MyApplication.getInstance());
        SharedPreferences.Editor editor = preference.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * get the value with key from cache
     * @param key : the key which save value
     * @param default_value : the default value when cache don't contains key;
     * @return key-value
     */
    @Deprecated
    public static String get(String key, String default_value) {
        String value = default_value;
        SharedPreferences preference = PreferenceManager
                .getDefaultSharedPreferences(MyApplication.getInstance());
        try {
            if (preference.contains(key)) {
                value = preference.getString(key, default_value);
            }
        } catch (Exception e) {
            MLog.e(e);
        }
        return value;
    }

    /**
     * save the value of key with value
     * @param key : key with int type
     * @param value : value with int type
     */
    public static void putInt(String key, int value) {
        putString(key, String.valueOf(value));
    }

    /**
     * get the value with key from cache
     * @param key : the key which save value
     * @param default_value : the default value when cache don't contains key;
     * @return key-value
     */
    public static int getInt(String key, int default_value) {
        // An empty string means the key is missing or still holds an old int entry, so the
        // migrating reader handles it; a stored non-numeric string throws NumberFormatException.
        String value = getString(key);
        Integer num;
        if (StringUtil.isBlank(value)) {
            num = get(key, default_value);
        } else {
            num = Integer.valueOf(value);
        }
        return num;
    }

    /**
     * get the value with key from cache, the default value is 0.
     * @param key : the key which save value
     * @return key-value
     */
    public static int getInt(String key) {
        return getInt(key, 0);
    }

    /**
     * get the value with key from cache
     * @param key : the key which save value
     * @param default_value : the default value when cache don't contains key;
     * @return key-value
     */
    @Deprecated
    private static int get(String key, int default_value) {
        // Reads an old int entry and rewrites it in string form. The removal is never applied
        // because its editor is not committed; the later putString replaces the key anyway.
        int value = default_value;
        SharedPreferences preference = PreferenceManager
                .getDefaultSharedPreferences(MyApplication.getInstance());
        try {
            if (preference.contains(key)) {
                value = preference.getInt(key, default_value);
                preference.edit().remove(key);
                putInt(key, value);
            }
        } catch (Exception e) {
            MLog.e(e);
        }
        return value;
    }

    /**
     * save the value of key with value
     * @param key : key with long type
     * @param value : value with long type
     */
    public static void putLong(String key, long value) {
        putString(key, String.valueOf(value));
    }

    /**
     * get the value with key from cache
     * @param key : the key which save value
     * @param default_value : the default value when cache don't contains key;
     * @return key-value
     */
    public static long getLong(String key, long default_value) {
        // Same scheme as getInt, for longs.
        String value = getString(key);
        long num;
        if (StringUtil.isBlank(value)) {
            num = get(key, default_value);
        } else {
            num = Long.valueOf(value);
        }
        return num;
    }

    /**
     * get the value with key from cache, the default value is 0.
     * @param key : the key which save value
     * @return key-value
     */
    public static long getLong(String key) {
        return getLong(key, 0);
    }

    /**
     * get the value with key from cache
     * @param key : the key which save value
     * @param default_value : the default value when cache don't contains key;
     * @return key-value
     */
    @Deprecated
    private static long get(String key, long default_value) {
        long value = default_value;
        SharedPreferences preference = PreferenceManager
                .getDefaultSharedPreferences(MyApplication.getInstance());
        try {
            if (preference.contains(key)) {
                value = preference.getLong(key, default_value);
                preference.edit().remove(key);
                putLong(key, value);
            }
        } catch (Exception e) {
            MLog.e(e);
        }
        return value;
    }

    /**
     * set a flag
     */
    public static void setFlag(String flag) {
        // Flags are ints 1 or 0 in the default file; isFlag is true only for a stored 1.
        SharedPreferences preference = PreferenceManager
                .getDefaultSharedPreferences(MyApplication.getInstance());
        SharedPreferences.Editor editor = preference.edit();
        editor.putInt(flag, 1);
        editor.apply();
    }

    /**
     * clear flag
     */
    public static void clearFlag(String flag) {
        SharedPreferences preference = PreferenceManager
                .getDefaultSharedPreferences(MyApplication.getInstance());
        SharedPreferences.Editor editor = preference.edit();
        editor.putInt(flag, 0);
        editor.apply();
    }

    /**
     * clear all flag
     */
    public static void clearAllFlag () {
        SharedPreferences preference = PreferenceManager
                .getDefaultSharedPreferences(MyApplication.getInstance());
        SharedPreferences.Editor editor = preference.edit();
        // Clears the whole default file, including strings, ints and longs stored by the methods
        // above.
        editor.clear();
        editor.apply();
    }

    /**
     * is flag
     */
    public static Boolean isFlag(String flag) {
        SharedPreferences preference = PreferenceManager
                .getDefaultSharedPreferences(MyApplication.getInstance());
        try {
            if (preference.contains(flag) && preference.getInt(flag, 0) == 1) {
                return true;
            }
        } catch (Exception e) {
            MLog.e(e);
        }

        return false;
    }
    
    /**
     * save the value of key with value
     * @param key : key with Boolean type
     * @param value : value with Boolean type
     */
    public static void putBoolean(String key, boolean value) {
        SharedPreferences preference = PreferenceManager
                .getDefaultSharedPreferences(MyApplication.getInstance());
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(key, value);
        // commit writes synchronously, unlike apply used elsewhere, so the value is on disk before
        // return.
        editor.commit();
    }
    
    /**
     * get the value with key from cache
     * @param key : the key which save value
     * @return key-value 
     */
    public static boolean getBoolean(String key) {
        boolean value = false;
        SharedPreferences preference = PreferenceManager
                .getDefaultSharedPreferences(MyApplication.getInstance());
        try {
            if (preference.contains(key)) {
                value = preference.getBoolean(key, false);
            }
        } catch (Exception e) {
            MLog.e(e);
        }
        return value;
    }
    
    /**
     * save one boolean data
     * @param context : the context which put data
     * @param keyPut : the key to save boolean data
     * @param isShow : value to save
     */
    public static void setGuideShow(Context context, String keyPut, boolean isShow) {

        // Kept in a separate file so clearAllFlag does not reset guide state.
        SharedPreferences preferences = context.getSharedPreferences(
                NO_CLEAR_BOOLEAN, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(keyPut, isShow);
        editor.commit();
    }

    /**
     * get one boolean data
     * @param context : the context which get from
     * @param keyGet : the key which save data
     * @return the value which save to keyGet
     */
    public static boolean isGuideShow(Context context, String keyGet) {

        boolean isShow = false;
        SharedPreferences preferences = context.getSharedPreferences(
                NO_CLEAR_BOOLEAN, Context.MODE_PRIVATE);
        if (preferences.contains(keyGet)) {
            isShow = preferences.getBoolean(keyGet, false);
        }
        return isShow;
    }
    
    /**
     * save a serializable object as Base64
     * @param key
     * @param obj
     */
    public static void saveObject(String key,Object obj) {
        // obj must be Serializable, otherwise writeObject throws NotSerializableException and
        // nothing is saved.
        SharedPreferences preferences=MyApplication.getInstance().getSharedPreferences(ASK_QUESTION_OBJECT,Context.MODE_PRIVATE);
        try {
            ByteArrayOutputStream baos=new ByteArrayOutputStream();
            ObjectOutputStream oos=new ObjectOutputStream(baos);
            oos.writeObject(obj);
            String str=Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
            //save
            SharedPreferences.Editor editor=preferences.edit();
            editor.putString(key, str);
            editor.commit();
        } catch (IOException e) {
            e.toString();
        }

    }

    /**
     * get a saved object
     * @param key
     * @return the saved object, or null when it can't be read
     */
    public static Object getObject(String key) {
        Object result=null;
        SharedPreferences preferences=MyApplication.getInstance().getSharedPreferences(ASK_QUESTION_OBJECT,Context.MODE_PRIVATE);
        try {
            // A missing key decodes to an empty byte array, which makes the stream constructor
            // throw, so the result is null.
            String productBase64 = preferences.getString(key, "");
            //read
            ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decode(productBase64, Base64.DEFAULT));
            ObjectInputStream ois=new ObjectInputStream(bais);
            result = ois.readObject();
        }catch (Exception e){
            result=null;
        }

        return result;
    }
}
