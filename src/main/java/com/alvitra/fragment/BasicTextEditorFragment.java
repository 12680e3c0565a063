/*
 * Base single-field text editor. The send button is enabled only while the text is non-empty, the
 * keyboard is requested shortly after the activity is created, and a click is forwarded to onSave
 * for subclasses to implement.
 */
package com.alvitra.fragment;

import android.app.Fragment;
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
import com.alvitra.utility.ThemeUtil;

import java.util.Timer;
import java.util.TimerTask;

public class BasicTextEditorFragment extends Fragment implements View.OnClickListener{

	EditText mEditor;
	Button mButton;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_text_edit, null);
		ThemeUtil.applyTheme(view);
		mButton = (Button)view.findViewById(R.id.button);
		// Starts disabled because the editor starts empty.
		mButton.setEnabled(false);
		mButton.setOnClickListener(this);
		mEditor = (EditText)view.findViewById(R.id.text);
		mEditor.addTextChangedListener(new TextWatcher(){
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}			
			public void onTextChanged(CharSequence s, int start, int before, int count){
				// Enables on every change, but afterTextChanged runs next and sets the final
				// state. For example, deleting the last character leaves length 0 and disables the
				// button again.
				mButton.setEnabled(true);
			}			
			public void afterTextChanged(Editable s){
				mButton.setEnabled(s.toString().length() > 0);
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState); 		
		mEditor.requestFocus();
		// requestFocus runs first; the keyboard is then requested 500 ms later, on the Timer's own
		// background thread rather than the UI thread.
		Timer timer = new Timer();
		timer.schedule(new TimerTask(){              
            public void run(){                 
               InputMethodManager inputManager = (InputMethodManager)mEditor.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);                 
               inputManager.showSoftInput(mEditor,0);
            }         
		}, 500); 		
	
	}

	@Override
	public void onClick(View v) {
		onSave();
	}
	
	/**
	 * Empty hook called by every button click; subclasses override it to act on mEditor's text.
	 */
	protected void onSave(){
		
	}

}
