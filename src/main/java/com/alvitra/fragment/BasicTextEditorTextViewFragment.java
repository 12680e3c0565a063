/*
 * Same editing screen as the no-button variant, built from the same frag_text_edit_no_button
 * layout, but it also hides the host activity's right view. The activity's left view calls onSave,
 * and a counter tracks the characters remaining out of 500. The keyboard is shown 150 ms after the
 * activity is created and hidden on destroy.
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

public class BasicTextEditorTextViewFragment extends BaseFragment
{
	ImageView mLeftView;
	TextView mRightView, mTip;
	EditText mEditor;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View layout = inflater.inflate(R.layout.frag_text_edit_no_button, null);
		
		mLeftView = (ImageView) getActivity().findViewById(R.id.left);
		// Both header views come from the activity's layout, so the host must provide R.id.left
		// and R.id.right.
		mRightView = (TextView) getActivity().findViewById(R.id.right);
		mTip = (TextView) layout.findViewById(R.id.tip);
		mEditor = (EditText) layout.findViewById(R.id.edit);
		mTip.setText(String.format("还剩%d字", 500 - mEditor.getText().length()));
		mLeftView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onSave();
			}
		});
		// INVISIBLE rather than GONE, so the right view keeps its space in the header.
		mRightView.setVisibility(View.INVISIBLE);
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
				// At 500 characters the tip shows 0; beyond that the count goes negative, so 510
				// characters show -10.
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
	
	protected void onSave()
	{
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// Exceptions from hiding the keyboard are swallowed, so destruction goes on.
		try
		{
			SystemServiceUtil.hideKeyBoard(mEditor.getWindowToken());
		}
		catch (Exception e)
		{
			
		}
	}
}
