/*
 * Multi-line editor fragment with a remaining-character counter and no button of its own; the host
 * activity's left view triggers onSave. It focuses the editor and shows the soft keyboard 150 ms
 * after the activity is created, and hides the keyboard when destroyed.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;

import java.util.Timer;
import java.util.TimerTask;

public class BasicTextEditorNoButtonFragment extends BaseFragment
{
	ImageView mLeftView;
	TextView mTip;
	EditText mEditor;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View layout = inflater.inflate(R.layout.frag_text_edit_no_button, null);
		
		// Looked up in the activity's layout, not the fragment's, so the host must contain
		// R.id.left.
		mLeftView = (ImageView) getActivity().findViewById(R.id.left);
		mTip = (TextView) layout.findViewById(R.id.tip);
		mEditor = (EditText) layout.findViewById(R.id.edit);
		// The counter shows 500 minus the current length, so 120 typed characters show 380; it is
		// refreshed after every edit.
		mTip.setText(String.format("还剩%d字", 500 - mEditor.getText().length()));
		mLeftView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onSave();
			}
		});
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
			
			@Override
			public void afterTextChanged(Editable s)
			{
				mTip.setText(String.format("还剩%d字", 500 - s.length()));
			}
		});
		
		ThemeUtil.applyTheme(layout);
		
		return layout;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		mEditor.requestFocus();
		
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) mEditor.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(mEditor, 0);
			}}, 150);
	}
	
	/**
	 * Empty hook run by the left view's click; subclasses save the text here.
	 */
	protected void onSave()
	{
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// Any exception from hiding the keyboard is ignored, so onDestroy still completes.
		try
		{
			SystemServiceUtil.hideKeyBoard(mEditor.getWindowToken());
		}
		catch (Exception e)
		{
			
		}
	}
}
