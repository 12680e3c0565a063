/*
 * Offers two registration choices, each of which opens MyRegisterFragment in the main container
 * and adds it to the back stack. Buttons are looked up in onCreateView and wired in
 * onActivityCreated, so the listeners always attach to views that already exist. The only
 * difference between the two paths is the "register_type" argument.
 */
package com.alvitra.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import com.alvitra.R;
import com.alvitra.utility.ThemeUtil;

public class MyRegisterTypeFragment extends BaseFragment {

	Button mRegisterForMe;
	
	Button mRegisterForOther;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null parent, so layout parameters from the container are not applied to
		// the root view.
		View v = inflater.inflate(R.layout.frag_register_type, null);
		initUIElements(v);
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		// This runs after onCreateView, which is when initUIElements has set both button fields.
		regisiterListeners();
	}

	private void initUIElements(View v) {
		mRegisterForMe = (Button) v.findViewById(R.id.register_for_me);
		mRegisterForOther = (Button) v.findViewById(R.id.register_for_other);
		ThemeUtil.applyTheme(v);
	}
	
	private void regisiterListeners(){
		mRegisterForMe.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Fragment newFragment = new MyRegisterFragment();
				Bundle args = new Bundle();
				// A register_type of 0 means the registration is for the user themselves; the
				// other button sends 1.
				args.putInt("register_type", 0);
				newFragment.setArguments(args);
				// Replacing R.id.main with the same tag on both paths means only one
				// MyRegisterFragment is addressable by that tag at a time. Adding to the back
				// stack lets Back return to this chooser.
				getFragmentManager()
	             .beginTransaction()
	             .replace(R.id.main, newFragment, "MY_REGISTER_FRAGMENT")
	             .addToBackStack(null)
	             .commit(); 
			}
		});
		
		mRegisterForOther.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Fragment newFragment = new MyRegisterFragment();
				Bundle args = new Bundle();
				args.putInt("register_type", 1);
				newFragment.setArguments(args);
				getFragmentManager()
	             .beginTransaction()
	             .replace(R.id.main, newFragment, "MY_REGISTER_FRAGMENT")
	             .addToBackStack(null)
	             .commit();
			}
		});
	}

}
