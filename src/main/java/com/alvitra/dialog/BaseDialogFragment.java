/*
 * Gives dialog fragments a pause-aware handler that carries out navigation on the hosting
 * activity. The fragment lifecycle drives it: onResume gives the handler the activity and resumes
 * it, onPause pauses it, and onDestroy clears the activity. Messages with what equal to MSG_WHAT
 * choose an action through arg1: replace a fragment, show a dialog, start or finish an activity,
 * or pop the back stack, with arg2 and obj carrying the data.
 */
package com.alvitra.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.alvitra.model.Constant;
import com.alvitra.model.PauseData;
import com.alvitra.utility.StringUtil;
import com.alvitra.widget.PauseHandler;

public class BaseDialogFragment extends DialogFragment{
	
	/**
	 * Public so that subclasses and callers can post navigation messages to it.
	 */
	public MyPauseHandler myHandler = new MyPauseHandler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The activity is set before resume so that processing has a target.
        myHandler.setActivity(getActivity());
        myHandler.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        myHandler.pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();    
        // After this, processMessage ignores every message because activity is null.
        myHandler.setActivity(null);
    }

    /**
     * Static, so the handler holds no implicit reference to the fragment.
     */
    static class MyPauseHandler extends PauseHandler {
        protected Activity activity;

        final void setActivity(Activity activity) {
        	this.activity = activity;
        }

        @Override
        final protected boolean storeMessage(Message message) {
            // Returns true for every message, whatever its content.
            return true;
        }

        @Override
        final protected void processMessage(Message msg) {
        	// Messages that arrive with no activity are dropped without any action.
        	if(this.activity!=null) {
        		
        		switch (msg.what) {
        	    case Constant.MSG_WHAT:
        	    	switch(msg.arg1) {
        	    	// arg2 is the container view id and obj the Fragment to put there.
        	    	case Constant.MSG_NEXT_FRAGMENT:
        	    		// replace the fragment and add it to the back stack
        	    		activity.getFragmentManager().beginTransaction().replace(msg.arg2, (Fragment)msg.obj).addToBackStack(null).commit();
        	    		break;
        	    	case Constant.MSG_SHOW_DIALOG:
        	    		// show a dialog fragment
        	    		activity.getFragmentManager().beginTransaction().add((DialogFragment)msg.obj, "ALERT").commit();
        	    		break;
        	    	case Constant.MSG_NEXT_ACTIVITY:
        	    		// start a new activity with the given bundle
        	    		PauseData nextActivityHandlerData = (PauseData)msg.obj;
        	    		Intent i = new Intent(activity, nextActivityHandlerData.getClassName());
        	    		if(nextActivityHandlerData.getBundle()!=null) {
        	    			i.putExtras(nextActivityHandlerData.getBundle());
        	    		}
        	    		activity.startActivity(i);
        	    		// The current activity is finished only after the new one has been
        	    		// started, and only when the data asks for it.
        	    		if(nextActivityHandlerData.isFinish()) {
        	    			activity.finish();
        	    		}
        	    		break;
        	    	case Constant.MSG_FINISH_ACTIVITY:
        	    		// finish the activity, optionally returning a result
        	    		PauseData finishActivityHandlerData = (PauseData)msg.obj;
        	    		// RESULT_OK and the optional extras are set only when a result is
        	    		// requested; otherwise the activity finishes without setting a result.
        	    		if(finishActivityHandlerData.isReturnResult()) {
        	    			Intent data = new Intent();
        	    			if(finishActivityHandlerData.getBundle()!=null) {
        	    				data.putExtras(finishActivityHandlerData.getBundle());
        	    			}
        	    			activity.setResult(Activity.RESULT_OK, data);
        	    		}
        	    		activity.finish();
        	    		break;
        	    	
        	    	case Constant.MSG_FRAGMENT_POP_BACK_STACK:
        	    		// pop the fragment back stack
        	    		PauseData fragmentPopBackHandlerData = (PauseData)msg.obj;
        	    		// A blank name pops only the top entry; otherwise everything down to and
        	    		// including the named entry is popped.
        	    		if(StringUtil.isBlank(fragmentPopBackHandlerData.getFragmentPopBackStackName())) {
        	    			activity.getFragmentManager().popBackStack();
        	    		} else {
        	    			activity.getFragmentManager().popBackStack(fragmentPopBackHandlerData.getFragmentPopBackStackName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        	    		}
        	    		break;
        	    	}
        		    break;
        		}
        	}
        }
    }

}
