/*
 * Pops every back stack entry of a platform and a support fragment manager, counting entries once
 * before each loop.
 */
package com.alvitra.utility;

public class FragmentUtil {
	public static void popAllBackStack(android.app.FragmentManager fm, android.support.v4.app.FragmentManager fmV4){
        for(int i=0, len=fm.getBackStackEntryCount(); i<len; i++){
            fm.popBackStackImmediate(null, 0);
        }

        for(int i=0, len=fmV4.getBackStackEntryCount(); i<len; i++){
            fmV4.popBackStackImmediate(null, 0);
        }
	}
}
