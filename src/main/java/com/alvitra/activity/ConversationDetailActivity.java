/*
 * Hosts ConversationDetailFragment, passing it the chat id and message id from the intent. The
 * running instance is kept in a static field that other code can read through getActivity; it is
 * set in onCreate and cleared in onDestroy. Back first pops the fragment back stack and leaves the
 * screen only when that stack is empty.
 */
package com.alvitra.activity;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.fragment.ConversationDetailFragment;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.manager.KeyboardHideManager;

public class ConversationDetailActivity extends BaseActivity{

	/**
	 * Set to this activity in onCreate and back to null in onDestroy, so callers must handle null.
	 */
	private static Activity mInstance = null;
	
	public static void setActivity(Activity activity) {
		mInstance = activity;
	}

	public static Activity getActivity() {
		return mInstance;
	}
	
	int messageId;
	String mChatId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setActivity(this);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.activity_simple);
		KeyboardHideManager.registerKeyboardHideEvent(this, 12);
		initActionBar();
		mChatId = getIntent().getStringExtra("CHAT_ID");
		// The id arrives as a long and is narrowed to int for the fragment argument; values
		// outside the int range wrap.
		messageId = (int) getIntent().getLongExtra("CONVERSATION_MESSAGE_ID",0);
		initData();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		setActivity(null);
	}
	
	private void initData() {
		Fragment fragment = new ConversationDetailFragment();
		Bundle bundle = new Bundle();
		bundle.putString("CHAT_ID", mChatId);
		bundle.putInt("CONVERSATION_MESSAGE_ID",messageId);
		fragment.setArguments(bundle);
		// The replace is not added to the back stack, so back from this first fragment goes to
		// onBackPressed's empty-stack branch.
		getFragmentManager().beginTransaction().replace(R.id.main, fragment)
				.commit();
	}
	
	private void initActionBar() {
		ActionBarFactory.setActionBar(this, R.layout.actionbar_conversation_with_patient);
	}

	@Override
	public void onBackPressed() {
		// Pops one fragment entry per back press and finishes only when no entries remain.
		if (getFragmentManager().getBackStackEntryCount() == 0){
			super.onBackPressed();
		}else{
			getFragmentManager().popBackStack();
		}
	}

}
