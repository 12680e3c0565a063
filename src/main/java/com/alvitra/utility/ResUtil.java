/*
 * Looks up Android resources of the app held by MyApplication, either by name through reflection
 * on the generated R classes and Resources.getIdentifier, or by id through the app's Resources.
 * Name lookups yield 0 when nothing matches, and the id-based string and integer getters treat 0
 * as no resource and return "" or 0 instead of calling Resources.
 */
package com.alvitra.utility;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.alvitra.MyApplication;
import com.alvitra.R;

import java.lang.reflect.Field;

public class ResUtil {

	/**
	 * Reads the static int field of that name from R.id; any lookup or access failure is swallowed
	 * and 0 is returned.
	 */
	public static int getIdResId(String name){
		int resID = 0;
		Class<R.id> id = R.id.class;
		try {
			resID = id.getField(name).getInt(null);
		} catch (Exception e) {}
		return resID;
	}

	public static int getLayoutResId(String name){
		int resID = 0;
		Class<R.layout> id = R.layout.class;
		try {
			resID = id.getField(name).getInt(null);
		} catch (Exception e) {}
		return resID;
	}

	/**
	 * Inflates with no parent, so layout_ attributes on the layout's root are not applied.
	 */
	public static View getLayoutRes(int layoutId){
		return SystemServiceUtil.getLayoutInflater().inflate(layoutId, null);
	}

	public static Resources getResources() {
		return MyApplication.getInstance().getResources();
	}

	public static String getPackageName() {
		return MyApplication.getInstance().getPackageName();
	}

	/**
	 * Resolves the name at run time in this app's package; 0 means no string of that name exists.
	 */
	public static int getStringResId(String name){
		Resources res = getResources();
		String pkgName = getPackageName();
		return res.getIdentifier(name, "string", pkgName);
	}

	public static String getStringRes(String Name){
		return getStringRes(getStringResId(Name));
	}

	/**
	 * An id of 0, as returned for an unknown name, gives "" rather than a resource exception.
	 */
	public static String getStringRes(int id){
		String string = "";
		if(id != 0){
			string = MyApplication.getInstance().getString(id);
		}
		return string;
	}

	/**
	 * Uses the resource text as a format pattern, e.g. "%d items" with 3 gives "3 items"; an id of
	 * 0 formats "" to "".
	 */
	public static String getStringRes(int id,long extra){
		String string = getStringRes(id);
		string = String.format(string,extra);
		return string;
	}

	public static String getStringRes(int id,String extra){
		String string = getStringRes(id);
		string = String.format(string, extra);
		return string;
	}

	public static Integer getIntegerRes(int id) {
		Integer integer = 0;
		if (id != 0) {
			integer = MyApplication.getInstance().getResources().getInteger(id);
		}
		return integer;
	}

	public static String[] getStringArray(int id){
		Resources res = getResources();
		return res.getStringArray(id);
	}

	public static int[] getIntegerArray(int id){
		Resources res = getResources();
		return res.getIntArray(id);
	}


	public static int[] getDrawableArray(int id){
		Resources res = getResources();
		TypedArray a = res.obtainTypedArray(id);
		// Each slot holds the referenced resource id, or -1 where the item is not a resource
		// reference.
		int[] resID= new int[a.length()];  
		for (int i = 0; i < a.length(); i++) {
			resID[i]=a.getResourceId(i, -1);            
		}
		// Recycling hands the TypedArray back to the framework, so it must come after the loop
		// that reads it.
		a.recycle();
		return resID;
	}

	public static int getDrawableResId(String name){
		if(null==name)
			return 0;
		int resID=0;
		Class<R.drawable> id = R.drawable.class;
		Class<android.R.drawable> drawable = android.R.drawable.class;
		try {
			Field field = null;
			// The app's own drawables are searched first, so an app drawable wins over a platform
			// one of the same name.
			try {
				field = id.getField(name);
			}catch(NoSuchFieldException e){
				try {
					field = drawable.getField(name);
				}catch(NoSuchFieldException e1){
					// A name found in neither class reaches the outer catch, which prints the
					// trace and leaves the result at 0.
					throw e1;
				}
			}
			if (field!=null){
				resID = field.getInt(null);
			}
			resID = field.getInt(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resID;
	}

	public static Drawable getDrawable(int id){
		Drawable result;
		try {
			result = MyApplication.getInstance().getResources().getDrawable(id);
		} catch (OutOfMemoryError e) {
			result = new BitmapDrawable(getResources(), (Bitmap) null);
		}
		return result;
	}

	public static float getDimenRes(int id){

		Resources res = MyApplication.getInstance().getResources();
		return res.getDimension(id);
	}

}
