/*
 * Shows a card after login that invites the user to share their card, with a looping frame
 * animation and the text passed in the "text" argument. Each way out logs an analytics event. The
 * close button and any press on the outer layout both dismiss the card. The invite button sets a
 * preference flag and opens MyCardFragment in the main container.
 */
package com.alvitra.fragment;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.alvitra.R;
import com.alvitra.utility.Preference;
import com.alvitra.utility.ThemeUtil;

public class LoginThenShareCardFragment extends BaseFragment {

	Button mButtonInvite;
	ImageButton mButtonClose;
	ImageView mShareImage;
	TextView mTextView;
	View mOutLayout;
	String mText;
	public final static String TAG_SHARE_CARD_COUNT="TAG_SHARE_CARD_COUNT";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The text is read here and only put on screen once the view exists in onCreateView.
		mText=getArguments().getString("text");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_login_then_share_card, null);
		ThemeUtil.applyTheme(v);
		mButtonInvite=(Button)v.findViewById(R.id.button_invite);
		mButtonClose=(ImageButton)v.findViewById(R.id.button_close);
		mTextView=(TextView)v.findViewById(R.id.textView);
		mTextView.setText(mText);
		mShareImage=(ImageView)v.findViewById(R.id.share_image);
		mOutLayout=v.findViewById(R.id.out_layout);
		
		// The image's drawable must be an AnimationDrawable or this cast fails, and start() is
		// needed because a frame animation does not run on its own.
		AnimationDrawable animationDrawable = (AnimationDrawable) mShareImage.getDrawable();
		animationDrawable.start();
		
		mButtonClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {	
				FlurryAgent.logEvent("Login_Invite_Doctor_Cancel");
				getFragmentManager().popBackStack();
			}
		});
		
		mButtonInvite.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("Login_Invite_Doctor_Enter");
				// The flag is set before navigating, so MyCardFragment can already read it when it
				// starts.
				Preference.setFlag("TAG_IS_SHARE_CARD");
				// The card is popped first, and then MyCardFragment replaces the main container in
				// its own back-stack entry, so going back from it does not bring the card back.
				getFragmentManager().popBackStack();
				getFragmentManager().beginTransaction().replace(R.id.main, new MyCardFragment()).addToBackStack(null).commit();
			}
		});
		
		mOutLayout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A press on the outer layout counts as a single cancel, and returning true
				// consumes the whole touch.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					FlurryAgent.logEvent("Login_Invite_Doctor_Cancel");
					getActivity().getFragmentManager().popBackStack();
				}
				return true;
			}
		});
		
		return v;
	}
}
