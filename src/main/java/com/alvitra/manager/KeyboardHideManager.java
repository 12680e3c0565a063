/*
 * Decides, from an activity's touch stream, when to dismiss the soft keyboard, and offers helpers
 * that hide it, show it or watch its visibility. A single static holder, set by
 * registerKeyboardHideEvent, keeps the registered activity, its hide mode and the views whose taps
 * come first. dispatchKeyboardHideEvent saves the down event and its start point, and on the
 * matching up event it chooses between a downward slide, a tap on a registered or left-button
 * view, and a touch outside the focused EditText. Hiding goes through the system input method
 * manager, reached either through the activity or through the application instance.
 */
package com.alvitra.manager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.IBinder;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.activity.BaseActivity;
import com.alvitra.utility.MLog;

import java.lang.reflect.Method;
import java.util.Iterator;

public class KeyboardHideManager {

	/**
	 * Return codes of dispatchKeyboardHideEvent; TRUE has the same value 1 as NONE, so the two
	 * sets must not be mixed.
	 */
	public static final int TRUE = 1;
	public static final int FALSE = 0;
	public static final int SUPER = -1;
	/**
	 * Hide modes are single bits so they can be OR-ed; only NONE, SLIDE_OUT, TOUCH_OUT and their
	 * two combinations with LEFT_BUTTON_EVENT are handled, and any other value, NEVER included,
	 * makes dispatch return -1.
	 */
	public static final int NONE = 1 << 0;
	public static final int SLIDE_OUT = 1 << 1;
	public static final int TOUCH_OUT = 1 << 2;
	public static final int LEFT_BUTTON_EVENT = 1 << 3;
	public static final int NEVER = 1 << 4;
	private static final int SLIDE_SLOP = 100;
	/**
	 * Largest movement in pixels on each axis for a down/up pair to count as a tap: a move of 4 by
	 * 4 is a tap, while 5 on either axis is not.
	 */
	private static final int TOUCH_SLOP = 5;
	/**
	 * Only one registration exists at a time; every add method and the dispatch read this field,
	 * so registering must happen first.
	 */
	private static DataHolder holder = null;

	/**
	 * 注册keyboard的隐藏数据
	 */
	public static void registerKeyboardHideEvent(Activity act, int code) {
		// Activities that are not a BaseActivity are ignored and leave any earlier holder in
		// place; a BaseActivity replaces the holder with a fresh one, so views added before are
		// dropped.
		if (act instanceof BaseActivity) {
			holder = new DataHolder();
			holder.setHideCode(code);
			holder.setBase(act);
		}
	}

	public static interface KeyboardVisibilityListener {
		void onKeyboardVisibilityChanged(boolean keyboardVisible);
	}

	public static void addClickableView(View view) {
		holder.addClickableView(view);
	}

	public static void addClickableView(View view, boolean needHide) {
		holder.addClickableView(view, needHide);
	}

	public static void addunClickableView(View view) {
		holder.addUnclickableView(view);
	}

	public static void addUnclickableView(View view, boolean needHide) {
		holder.addUnclickableView(view, needHide);
	}

	/**
	 * 根据注册的隐藏方式处理触摸事件
	 * 
	 * @return TRUE,键盘已被隐藏,<br>
	 *         SUPER,其他情况<br>
	 */
	public static int dispatchKeyboardHideEvent(BaseActivity act, MotionEvent ev) {
		// 没有注册事件，直接返回
		if (holder == null || holder.getHideCode() == FALSE || act == null
				|| act != holder.getBase())
			return -1;
		// 注册事件
		switch (holder.getHideCode()) {
		// NONE takes the event but does nothing, so it falls through to the common return of -1.
		case NONE: {
			break;
		}
		case SLIDE_OUT: {
			// 滑动
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// The down position and event are kept so the up event can measure the gesture and
				// hit-test where the finger first landed.
				holder.startPoint = new Point();
				holder.startPoint.x = (int) ev.getX();
				holder.startPoint.y = (int) ev.getY();
				holder.event = ev;
				break;

			case MotionEvent.ACTION_UP:
				int startx = holder.startPoint.x;
				int endx = (int) ev.getX();

				int starty = holder.startPoint.y;
				int endy = (int) ev.getY();

				int dx = Math.abs(endx - startx);
				// getY()是指组件相对于父控件的坐标
				int dy = Math.abs(endy - starty);
				// A slide needs the finger to move down more than 100 pixels and at least twice as
				// far as sideways: down 200 with a 30 sideways shift passes (200*0.5=100>30), but
				// down 200 with 100 sideways does not.
				if (endy > starty && endy - starty > 100
						&& (endy - starty) * 0.5 > dx) {
					// 向下滑动大于100且向下滑动距离是左右滑动的两倍可以隐藏键盘
					View view = act.getCurrentFocus();
					// The keyboard is hidden only when the focus is an EditText and the gesture
					// began outside it; TRUE comes back only if the manager reports the hide.
					if (isShouldHideInput(view, holder.event)
							&& hideSoftInput(act, view.getWindowToken()))
						return TRUE;
				} else if (dx < TOUCH_SLOP && dy < TOUCH_SLOP) {
					// 滑动距离太小，因此为点击事件
					if (holder.getClickableViews() != null
							&& holder.getClickableViews().size() > 0) {
						Iterator<ViewData> iterator = holder
								.getClickableViews().iterator();
						while (iterator.hasNext()) {
							ViewData data = iterator.next();
							// The down event, not the up, is hit-tested against each registered
							// view; the first match wins and returns SUPER so the view still gets
							// its click, even when the keyboard was hidden as well.
							if (isViewClicked(data.view, holder.event)) {
								// 如果需要隐藏软键盘，在点击view的同点击事件共存
								if (data.hideKeyboard)
									hideSoftInput(act);
								return SUPER;
							}
						}
					}
				}
				break;
			}
			break;
		}
		case TOUCH_OUT: {
			// 非滑动触摸外部关闭本地键盘
			// 点击事件
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// 点击事件已经发生，因此放置点击事件
				holder.event = ev;
				break;

			// Registered views are checked before the focused EditText, so a tap on one of them
			// hides the keyboard only when that view's hideKeyboard flag is set.
			case MotionEvent.ACTION_UP:
				// 确保点击事件已经发生后
				if (holder.event != null) {
					if (holder.getClickableViews() != null
							&& holder.getClickableViews().size() > 0) {
						Iterator<ViewData> iterator = holder
								.getClickableViews().iterator();
						while (iterator.hasNext()) {
							ViewData data = iterator.next();
							if (isViewClicked(data.view, holder.event)) {
								// 如果需要隐藏软键盘，在点击view的同时点击事件共存
								if (data.hideKeyboard)
									hideSoftInput(act);
								return SUPER;
							}
						}
					}
					// Reached when no registered view was hit; any touch outside the focused
					// EditText hides the keyboard, with no movement test in this mode.
					View view = act.getCurrentFocus();
					if (isShouldHideInput(view, holder.event)
							&& hideSoftInput(act, view.getWindowToken()))
						return TRUE;
				}
				break;
			}
			break;
		}
		// Mode 10 acts like SLIDE_OUT, but a tap on the view with id left is handled before the
		// registered views.
		case SLIDE_OUT | LEFT_BUTTON_EVENT:
			// 向下滑动隐藏软键盘，点击左边按钮触发左边按钮的点击事件
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				holder.startPoint = new Point();
				holder.startPoint.x = (int) ev.getX();
				holder.startPoint.y = (int) ev.getY();
				holder.event = ev;
				break;

			case MotionEvent.ACTION_UP:
				// 确保点击事件已经发生后
				if (holder.event != null) {
					int startx = holder.startPoint.x;
					int endx = (int) ev.getX();

					int starty = holder.startPoint.y;
					int endy = (int) ev.getY();
					int dx = Math.abs(endx - startx);
					int dy = Math.abs(endy - starty);
					if (endy > starty && endy - starty > 100
							&& (endy - starty) * 0.5 > dx) {
						// 滑动动作
						View view = act.getCurrentFocus();
						if (isShouldHideInput(view, holder.event)
								&& hideSoftInput(act, view.getWindowToken()))
							return TRUE;
					} else if (dx < TOUCH_SLOP && dy < TOUCH_SLOP) {
						// 1.判断是否左边按钮
						View childView = act.findViewById(R.id.left);
						// A tap on the left view hides the keyboard if an EditText has focus and
						// the tap is outside it, yet still returns SUPER so the left view gets its
						// click.
						if (isViewClicked(childView, holder.event)) {
							View view = act.getCurrentFocus();
							if (isShouldHideInput(view, holder.event))
								hideSoftInput(act, view.getWindowToken());
							return SUPER;
						}
						// 2.判断是否是被注册的点击事件
						if (holder.getClickableViews() != null
								&& holder.getClickableViews().size() > 0) {
							Iterator<ViewData> iterator = holder
									.getClickableViews().iterator();
							while (iterator.hasNext()) {
								ViewData data = iterator.next();
								if (isViewClicked(data.view, holder.event)) {
									if (data.hideKeyboard)
										hideSoftInput(act);
									return SUPER;
								}
							}
						}
					}
				}
				break;
			}
			break;
		// Mode 12 acts like TOUCH_OUT with the left view checked first; here a registered view
		// must also be VISIBLE to match.
		case TOUCH_OUT | LEFT_BUTTON_EVENT:
			// 点击空白处隐藏软键盘，点击左边按钮出发左边按钮的点击事件
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				holder.event = ev;
				break;

			case MotionEvent.ACTION_UP:
				if (holder.event != null) {
					// 1.判断是否左边按钮
					View childView = act.findViewById(R.id.left);
					if (isViewClicked(childView, holder.event)) {
						View view = act.getCurrentFocus();
						if (isShouldHideInput(view, holder.event))
							hideSoftInput(act, view.getWindowToken());
						return SUPER;
					}
					// 2.判断是否是被注册的点击事件
					if (holder.getClickableViews() != null
							&& holder.getClickableViews().size() > 0) {
						Iterator<ViewData> iterator = holder
								.getClickableViews().iterator();
						while (iterator.hasNext()) {
							ViewData data = iterator.next();
							if (isViewClicked(data.view, holder.event)
									&& data.view.getVisibility() == View.VISIBLE) {
								// 如果需要隐藏软键盘，在点击view的同时点击事件共存
								if (data.hideKeyboard)
									hideSoftInput(act);
								return SUPER;
							}
						}
					}
					// 3.不是被注册的点击事件，只需要隐藏软键盘
					View view = act.getCurrentFocus();
					if (isShouldHideInput(view, holder.event)
							&& hideSoftInput(act, view.getWindowToken()))
						return TRUE;
				}
				break;
			}
			break;
		default:
			return -1;
		}
		return -1;
	}

	/**
	 * 判断点击事件是否落在该View内
	 * 
	 * @return true 如果是，false 不是
	 */
	private static boolean isViewClicked(View v, MotionEvent event) {
		if (v != null) {
			int[] l = { 0, 0 };
			// getLocationInWindow gives window coordinates, which are compared with the event's
			// getX and getY. The bounds are strict, so a view at (10,20) sized 100x40 matches only
			// when 10<x<110 and 20<y<60. A null view never matches.
			v.getLocationInWindow(l);
			int left = l[0], top = l[1], bottom = top + v.getHeight(), right = left
					+ v.getWidth();
			if (event.getX() > left && event.getX() < right
					&& event.getY() > top && event.getY() < bottom) {
				// 点击事件在该View内
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true only when the focus is an EditText and the touch falls outside its window
	 * bounds; a touch inside it, or any other focused view, keeps the keyboard.
	 */
	private static boolean isShouldHideInput(View v, MotionEvent event) {
		if (v != null && (v instanceof EditText)) {
			int[] l = { 0, 0 };
			v.getLocationInWindow(l);
			int left = l[0], top = l[1], bottom = top + v.getHeight(), right = left
					+ v.getWidth();
			if (event.getX() > left && event.getX() < right
					&& event.getY() > top && event.getY() < bottom) {
				// 点击事件在该View内, 返回false，不能隐藏
				return false;
			} else {
				// 点击的EditText外的区域，因此可以隐藏键盘
				return true;
			}
		}
		// 如果焦点不是EditText，则忽略
		return false;
	}

	/**
	 * Returns false when there is no token; otherwise passes back the result of
	 * hideSoftInputFromWindow with HIDE_NOT_ALWAYS, which leaves a keyboard opened with
	 * SHOW_FORCED in place.
	 */
	public static boolean hideSoftInput(BaseActivity act, IBinder token) {
		if (token != null) {
			InputMethodManager inputManager = (InputMethodManager) act
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			return inputManager.hideSoftInputFromWindow(token,
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
		return false;
	}

	/**
	 * Hides the same way as above but takes the token from the current focus, returns nothing, and
	 * does nothing when no view has focus or the focused view has no window token.
	 */
	public static void hideSoftInput(Activity act) {
		View v = act.getCurrentFocus();
		if (v == null || v.getWindowToken() == null) {
			return;
		} else {
			InputMethodManager imm = (InputMethodManager) act
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Flag 0 asks for an unconditional hide through the application's input method manager; any
	 * exception is only logged.
	 */
	public static void hideKeyBoard(IBinder windowToken) {
		try {
			getInputMethodManager().hideSoftInputFromWindow(windowToken, 0);
		} catch (Exception e) {
			MLog.e(e);
		}
	}

	/**
	 * Looks up the manager's declared closeCurrentInput method by name through reflection and
	 * calls it; if that fails, the stack trace is printed and nothing else happens.
	 */
	public static void hideKeyboardByForce() {
		try {
			Method method = InputMethodManager.class
					.getDeclaredMethod("closeCurrentInput");
			method.setAccessible(true);
			method.invoke(getInputMethodManager());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * SHOW_IMPLICIT marks the request as not made explicitly by the user, so a later
	 * HIDE_NOT_ALWAYS hide may close it.
	 */
	public static void showKeyboard(View view) {
		((InputMethodManager) MyApplication.getInstance().getSystemService(
				Context.INPUT_METHOD_SERVICE)).showSoftInput(view,
				InputMethodManager.SHOW_IMPLICIT);
	}

	public static InputMethodManager getInputMethodManager() {
		return (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	public static Object getSystemService(String name) {
		return MyApplication.getInstance().getSystemService(name);
	}

	public static void setKeyboardVisibilityListener(final View view,
			final KeyboardVisibilityListener keyboardVisibilityListener) {
		view.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					// Zero means no height has been seen yet, so the first layout pass only
					// records the height.
					private int mPreviousHeight;

					@Override
					public void onGlobalLayout() {
						int newHeight = view.getHeight();
						if (mPreviousHeight != 0) {
							// Any drop in height is reported as the keyboard showing and any rise
							// as it hiding: 1800 to 1100 reports true, and 1100 back to 1800
							// reports false. Equal heights report nothing.
							if (mPreviousHeight > newHeight) {
								// Height decreased: keyboard was shown
								keyboardVisibilityListener
										.onKeyboardVisibilityChanged(true);
							} else if (mPreviousHeight < newHeight) {
								// Height increased: keyboard was hidden
								keyboardVisibilityListener
										.onKeyboardVisibilityChanged(false);
							}
						}
						mPreviousHeight = newHeight;
					}
				});
	}
}
