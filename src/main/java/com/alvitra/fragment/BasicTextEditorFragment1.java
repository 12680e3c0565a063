/*
 * Base editor variant that inflates frag_text_edit1 and binds a text field, a button, title, top
 * and bottom labels, and an edit container for subclasses to fill. Button clicks go to the
 * overridable onSave. Unlike BasicTextEditorFragment, the button is never gated on text length.
 */
package com.alvitra.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.utility.ThemeUtil;

public class BasicTextEditorFragment1 extends Fragment implements View.OnClickListener{

	EditText mEditor;
	Button mButton;
	TextView mTextTop;
	TextView mTextBottom;
	TextView mTextTitle;
	View mEditLayout;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_text_edit1, null);
		mTextTop = (TextView)view.findViewById(R.id.text_top);
		mTextBottom = (TextView)view.findViewById(R.id.text_bottom);
		mButton = (Button)view.findViewById(R.id.button);
		mButton.setOnClickListener(this);
		mEditLayout = view.findViewById(R.id.edit_layout);
		mTextTitle = (TextView)view.findViewById(R.id.text_title);
		mEditor = (EditText)view.findViewById(R.id.text);
		ThemeUtil.applyTheme(view);
		return view;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	@Override
	public void onClick(View v) {
		onSave();
	}	
	/**
	 * Empty hook, so the button does nothing unless a subclass overrides this method.
	 */
	protected void onSave(){
		
	}
}
