/*
 * Text editor fragment that inflates its layout, keeps references to its labels, edit area and
 * editor, and applies the theme. A button click goes to onSave, which does nothing here, so
 * subclasses supply the save action.
 */
package com.alvitra.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.utility.ThemeUtil;

public class BasicTextEditorCustomFragment extends BaseFragment implements View.OnClickListener
{
	TextView mTextTop, mTextBottom;
	
	Button mButton;
	
	View mEditLayout;
	TextView mTextTitle;
	EditText mEditor;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View layout = inflater.inflate(R.layout.frag_text_edit_custom, null);
		
		mTextTop = (TextView) layout.findViewById(R.id.text_top);
		mTextBottom = (TextView) layout.findViewById(R.id.text_bottom);
		
		mButton = (Button) layout.findViewById(R.id.button);
		mButton.setOnClickListener(this);
		
		mEditLayout = layout.findViewById(R.id.edit_layout);
		mTextTitle = (TextView) layout.findViewById(R.id.text_title);
		mEditor = (EditText) layout.findViewById(R.id.text);
		
		// Theming runs after every view has been looked up and before the layout is returned.
		ThemeUtil.applyTheme(layout);
		
		return layout;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onClick(View v)
	{
		onSave();
	}
	
	/**
	 * Empty hook and the button's only click action; subclasses override it to act on the editor's
	 * text.
	 */
	protected void onSave()
	{
	}
}
