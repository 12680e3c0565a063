/*
 * Shows the app version and two links, each opening BaseWebViewActivity with a URL and a title
 * passed as extras. onCreateView inflates the layout and wires the link clicks. onActivityCreated
 * then sets the title, hooks the activity's left button to pop the back stack, and fills in the
 * version text. The version view must therefore be looked up in onCreateView before
 * onActivityCreated uses it.
 */
package com.alvitra.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.activity.BaseWebViewActivity;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.ThemeUtil;
import com.umeng.analytics.MobclickAgent;

public class AboutFragment extends BaseFragment implements View.OnClickListener{

	TextView versionTextView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflating with a null root means the layout's root parameters are not resolved against
		// the container.
		View view = inflater.inflate(R.layout.frag_abouts, null);
		
		versionTextView = (TextView) view.findViewById(R.id.version);
		
		// Both links route to onClick below, which switches on the view id.
		view.findViewById(R.id.legal).setOnClickListener(this);
		view.findViewById(R.id.website).setOnClickListener(this);
		
		ThemeUtil.applyTheme(view);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initActionBarView();
		
		// Prefixes the application's version field with "V "; a version of 2.3 gives "V 2.3".
		versionTextView.setText(String.format("V %s", MyApplication.getInstance().version));
	}
	
	private void initActionBarView() {
		getActivity().setTitle(R.string.about_about);
		
		// The left button belongs to the host activity's layout, so it is looked up through
		// getActivity rather than this fragment's view.
		ImageView leftView = (ImageView) getActivity().findViewById(R.id.left);
		leftView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Back returns to whatever sat below this fragment on the back stack.
				getFragmentManager().popBackStack();
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Each case logs an analytics event, then starts the web view screen with arg_url and
		// arg_title extras. The first title is a literal, and the second comes from a string
		// resource.
		switch(v.getId()) {
		case R.id.legal:
			MobclickAgent.onEvent(getActivity(), "About_Us_License_Agreement");
			Intent intent = new Intent(getActivity(), BaseWebViewActivity.class);
			intent.putExtra("arg_url", "http://testenv.doctorapp.example/wap/disclaimer/for_doctor/");
			intent.putExtra("arg_title", "免责声明");
			startActivity(intent);
			break;
		case R.id.website:
			MobclickAgent.onEvent(getActivity(), "About_Us_Website");
			Intent intent2 = new Intent(getActivity(), BaseWebViewActivity.class);
			intent2.putExtra("arg_url", "http://www.partnersite.example/");
			intent2.putExtra("arg_title", ResUtil.getStringRes(R.string.about_website));
			startActivity(intent2);
			break;
		}
	}
}
