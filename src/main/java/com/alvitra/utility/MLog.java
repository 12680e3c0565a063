/*
 * Thin wrappers over android.util.Log that write under the fixed tag "GAD" and return Log's
 * result, the number of bytes written.
 */
package com.alvitra.utility;

import android.util.Log;

public class MLog {

    public static final String TAG = "GAD";

    public static int v(String msg){
        return Log.v(TAG, msg);
    }

    public static int d(String msg){
        return Log.d(TAG, msg);
    }

    public static int i(String msg){
        return Log.i(TAG, msg);
    }

    public static int e(String msg){
        return Log.e(TAG, msg);
    }


    public static int e(Exception msg) {
        // Falls back to toString() when the message is null, so an exception without a message
        // still logs its class name.
        return Log.e(TAG, msg.getMessage()==null?msg.toString():msg.getMessage());
    }

    public static int w(String msg){
        return Log.w(TAG, msg);
    }

    public static int wtf(String msg){
        return Log.wtf(TAG, msg);
    }

    /**
     * Checks the caller's tag, not TAG.
     */
    public static boolean isLoggable(String tag, int level){
        return Log.isLoggable(tag,level);
    }

    public static String getStrackTraceString(Throwable tr){
        return Log.getStackTraceString(tr);
    }

    public static int println(String msg){
        return Log.println(0,TAG,msg);
    }


}
