/*
 * Base list fragment that holds back fragment transactions, dialogs and activity navigation until
 * the fragment is resumed, by posting them as messages to a MyPauseHandler instead of acting
 * directly. The lifecycle callbacks keep the handler's activity reference current and switch it
 * between paused and resumed. For its whole created lifetime the fragment is also registered with
 * the default EventBus. Each message carries Constant.MSG_WHAT in what, the action in arg1 and its
 * payload in obj.
 */
package com.alvitra.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ListFragment;

import com.alvitra.event.NoEvent;
import com.alvitra.model.Constant;
import com.alvitra.model.PauseData;
import com.alvitra.utility.StringUtil;
import com.alvitra.widget.PauseHandler;

import de.greenrobot.event.EventBus;

public class BaseListFragmentV4 extends ListFragment
{
	/**
	 * Runs queued navigation messages against whichever activity was last given to setActivity.
	 */
	public static class MyPauseHandler extends PauseHandler
	{
		protected Activity activity;
		
		final void setActivity(Activity activity)
		{
			this.activity = activity;
		}
		
		/**
		 * Returns true for every message, whatever its contents.
		 */
		@Override
		protected final boolean storeMessage(Message message)
		{
			return true;
		}
		
		@Override
		protected final void processMessage(Message msg)
		{
			// Drops the message when no activity is attached, such as after onDestroy has cleared
			// it.
			if (activity == null)
				return;
			
			switch (msg.what)
			{
			case Constant.MSG_WHAT:
				switch(msg.arg1)
				{
				// replace the fragment in container msg.arg2 and add it to the back stack
				case Constant.MSG_NEXT_FRAGMENT:
					// arg2 holds the container view id and obj the Fragment; any other type in obj
					// fails the cast.
					activity.getFragmentManager().beginTransaction().replace(msg.arg2, (Fragment) msg.obj).addToBackStack(null).commit();
					break;
					
				// show a dialog fragment
				case Constant.MSG_SHOW_DIALOG:
					activity.getFragmentManager().beginTransaction().add((DialogFragment) msg.obj, "ALERT").commit();
					break;
					
				// pop the fragment back stack
				case Constant.MSG_FRAGMENT_POP_BACK_STACK:
					PauseData fragmentPopBackHandlerData = (PauseData) msg.obj;
					// A blank name pops only the top entry; a given name pops back to that entry
					// and, being inclusive, removes it too.
					if (StringUtil.isBlank(fragmentPopBackHandlerData.getFragmentPopBackStackName()))
						activity.getFragmentManager().popBackStack();
					else
						activity.getFragmentManager().popBackStack(fragmentPopBackHandlerData.getFragmentPopBackStackName(),
								FragmentManager.POP_BACK_STACK_INCLUSIVE);
					break;
					
				// start another activity
				case Constant.MSG_NEXT_ACTIVITY:
					PauseData nextActivityHandlerData = (PauseData) msg.obj;
					Intent nextActivityIntent = new Intent(activity, nextActivityHandlerData.getClassName());
					if (nextActivityHandlerData.getBundle() != null)
						nextActivityIntent.putExtras(nextActivityHandlerData.getBundle());
					activity.startActivity(nextActivityIntent);
					if (nextActivityHandlerData.isFinish())
						activity.finish();
					break;
					
				// finish the activity, optionally returning a result
				case Constant.MSG_FINISH_ACTIVITY:
					PauseData finishActivityHandlerData = (PauseData) msg.obj;
					// RESULT_OK is set, with the bundle's extras if any, only when a result is
					// requested; otherwise the activity just finishes.
					if (finishActivityHandlerData.isReturnResult())
					{
						Intent returnIntent = new Intent();
						if (finishActivityHandlerData.getBundle() != null)
							returnIntent.putExtras(finishActivityHandlerData.getBundle());
						activity.setResult(Activity.RESULT_OK, returnIntent);
					}
					activity.finish();
					break;
				}
				break;
			}
		}
	}
	
	public MyPauseHandler myHandler = new MyPauseHandler();
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		myHandler.setActivity(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		eventBus = EventBus.getDefault();
		eventBus.register(this);
	}
	
	public EventBus eventBus;
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Pairs with the register call in onCreate.
		eventBus.unregister(this);
		myHandler.setActivity(null);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// The activity is set again before resume() so that messages handled from then on have a
		// target and are not dropped by the null check.
		myHandler.setActivity(getActivity());
		myHandler.resume();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		myHandler.pause();
	}
	
	/**
	 * Gives the class an onEvent method, so register() in onCreate has a subscriber method to
	 * find.
	 */
	public void onEvent(NoEvent event)
	{
		//has event handler
	}
}
