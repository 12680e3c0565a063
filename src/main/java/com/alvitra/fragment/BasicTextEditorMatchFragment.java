/*
 * Single-line editor fragment whose save button is enabled only while the editor holds text; a
 * click calls the onSave hook. When the activity is created, the fragment focuses the editor and
 * shows the soft keyboard after a 500 ms delay. On resume it registers the activity and the button
 * with KeyboardHideManager.
 */
package com.alvitra.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.alvitra.R;
import com.alvitra.manager.KeyboardHideManager;
import com.alvitra.utility.ThemeUtil;

import java.util.Timer;
import java.util.TimerTask;

public class BasicTextEditorMatchFragment extends BaseFragment implements View.OnClickListener
{
	Button mButton;
	EditText mEditor;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View layout = inflater.inflate(R.layout.frag_text_edit_match, null);
		
		ThemeUtil.applyTheme(layout);
		
		mButton = (Button) layout.findViewById(R.id.button);
		mButton.setEnabled(false);
		mButton.setOnClickListener(this);
		
		mEditor = (EditText) layout.findViewById(R.id.text);
		// onTextChanged enables the button on every edit, and afterTextChanged, which follows it,
		// sets the final state: deleting the last character leaves length 0, so the button ends
		// disabled.
		mEditor.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				mButton.setEnabled(true);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
				mButton.setEnabled(s.toString().length() > 0);
			}
		});
		
		return layout;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		KeyboardHideManager.registerKeyboardHideEvent(getActivity(), 10);
		KeyboardHideManager.addClickableView(mButton, true);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		mEditor.requestFocus();
		
		Timer timer = new Timer();
		// The delayed task runs on the Timer's own thread, after requestFocus above has given the
		// editor focus.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) mEditor.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(mEditor, 0);
			}}, 500);
	}
	
	@Override
	public void onClick(View v)
	{
		onSave();
	}
	
	protected void onSave()
	{
	}
}
