/*
 * Shows toasts, either plain with the platform layout or with an inflated toast_view layout
 * pairing an image with text, some centred on screen. Overloads that take a Context show nothing
 * when it is null, and those without one use the MyApplication instance. Int arguments named id,
 * msg or text are handed to makeText as string resource ids.
 */
package com.alvitra.utility;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvitra.MyApplication;
import com.alvitra.R;

public class ToastUtil {
	public static void showMidShort(Context context,String msg) {
		if(context!=null){
			Toast toast= Toast.makeText(context, msg, Toast.LENGTH_SHORT);
			// Centres the toast with zero x and y offsets in place of the default placement.
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	public static void showMidShort(Context context,int id) {
		if(context!=null){
			Toast toast= Toast.makeText(context, id, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	public static void showMidLong(Context context,String msg) {
		if(context!=null){
			Toast toast= Toast.makeText(context,msg, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	public static void showShort(Context context, String msg) {
		if(context!=null){
			Toast toast= Toast.makeText(context, msg, Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	public static void showShort(String msg) {
		Toast toast= Toast.makeText(MyApplication.getInstance(), msg, Toast.LENGTH_SHORT);
		toast.show();
	}

	public static void showShort(int msg) {
		// msg here is a string resource id, not a number to print.
		Toast toast= Toast.makeText(MyApplication.getInstance(), msg, Toast.LENGTH_SHORT);
		toast.show();
	}

	public static void showShort(Context context, int id) {
		if(context!=null){
			Toast toast= Toast.makeText(context, id, Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	public static void showLong(Context context, String msg) {
		if(context!=null){
			Toast toast= Toast.makeText(context, msg, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	public static void showLong(String msg) {
		Toast toast= Toast.makeText(MyApplication.getInstance(),msg, Toast.LENGTH_LONG);
		toast.show();
	}

	public static void showLong(Context context, int id) {
		if(context!=null){
			Toast toast= Toast.makeText(context,id, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	public static void showLong(int id) {
		Toast toast= Toast.makeText(MyApplication.getInstance(),id, Toast.LENGTH_LONG);
		toast.show();
	}

	//显示带动画的自定义居中toast
	public static void showMidShortAnimationView(Context context, int imageId, String text) {
		if(context!=null){
			// makeText only supplies a toast with its duration; setView below replaces its default
			// view with the inflated toast_view.
			Toast toast= Toast.makeText(context, text, Toast.LENGTH_SHORT);
			// Inflated with no parent; the layout must hold an ImageView with id image and a
			// TextView with id textView.
			View toastRoot = SystemServiceUtil.getLayoutInflater().inflate(R.layout.toast_view, null);
			ImageView image= (ImageView)toastRoot.findViewById(R.id.image);
			TextView textview=(TextView) toastRoot.findViewById(R.id.textView);
			image.setImageResource(imageId);
			// The cast requires imageId to name an animation drawable, else it throws
			// ClassCastException; the frames start before the toast is shown.
			AnimationDrawable frameAnimation = (AnimationDrawable)image.getDrawable();
			frameAnimation.start();
			textview.setText(text);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.setView(toastRoot);
			toast.show();
		}
	}

	//显示自定义居中toast
	public static void showMidShortView(Context context, int imageId, String text) {
		if(context!=null){
			Toast toast= Toast.makeText(context, text, Toast.LENGTH_SHORT);
			View toastRoot = SystemServiceUtil.getLayoutInflater().inflate(R.layout.toast_view, null);
			ImageView image= (ImageView)toastRoot.findViewById(R.id.image);
			TextView textview=(TextView) toastRoot.findViewById(R.id.textView);
			image.setImageResource(imageId);
			textview.setText(text);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.setView(toastRoot);
			toast.show();
		}
	}

	public static void showMidShortView(int imageId, int text) {

		// text is a string resource id, resolved both by makeText and by setText(int) below.
		Toast toast= Toast.makeText(MyApplication.getInstance(), text, Toast.LENGTH_SHORT);

		View toastRoot = SystemServiceUtil.getLayoutInflater().inflate(R.layout.toast_view, null);
		ImageView image= (ImageView)toastRoot.findViewById(R.id.image);
		TextView textview=(TextView) toastRoot.findViewById(R.id.textView);

		image.setImageResource(imageId);
		textview.setText(text);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setView(toastRoot);
		toast.show();

	}
}
