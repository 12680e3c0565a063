/*
 * Editor fragment for entries of 6 to 20 characters: its button starts disabled, is enabled only
 * while the length is within that range, and calls the onSave hook when clicked. After the
 * activity is created it asks for the keyboard, focuses the editor and requests the soft input
 * again 200 ms later. The keyboard is hidden in onDestroy.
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
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;

import java.util.Timer;
import java.util.TimerTask;

public class BasicTextEditorWrapFragment extends BaseFragment implements View.OnClickListener
{
	Button mButton;
	EditText mEditor;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View layout = inflater.inflate(R.layout.frag_text_edit_wrap, null);
		
		ThemeUtil.applyTheme(layout);
		
		mButton = (Button) layout.findViewById(R.id.button);
		mButton.setEnabled(false);
		mButton.setOnClickListener(this);
		
		mEditor = (EditText) layout.findViewById(R.id.text);
		mEditor.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				
			}
			
			// For example, 5 characters keep the button disabled, 6 or 20 enable it, and 21
			// disables it again.
			@Override
			public void afterTextChanged(Editable s)
			{
				// enabled only for 6 to 20 characters
				mButton.setEnabled(s.toString().length() >= 6 && s.toString().length() <= 20);
			}
		});
		
		return layout;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// The keyboard is requested here and again from the timer, after the editor has taken
		// focus.
		SystemServiceUtil.showKeyBoard();
		
		mEditor.requestFocus();
		
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) mEditor.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(mEditor, 0);
			}}, 200);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Uses the editor's window token, so mEditor must have been set by onCreateView.
		SystemServiceUtil.hideKeyBoard(mEditor.getWindowToken());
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
