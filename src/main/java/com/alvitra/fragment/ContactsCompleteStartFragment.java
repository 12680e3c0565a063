/*
 * Opening screen of contact matching. Its button reads all phone contacts into a JSON array,
 * stores the array's text in the application session under "CONTACTS_INFO", and replaces itself
 * with ContactsCompleteFragment, which uploads that text. When
 * SystemServiceUtil.isGreaterThanLevelM() is true, the read waits for the READ_CONTACTS permission
 * through PermissionsManager; otherwise it runs at once.
 */
package com.alvitra.fragment;

import android.Manifest;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.utility.IntentUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.utility.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.Locale;

import org.json.JSONArray;

public class ContactsCompleteStartFragment extends BaseFragment {
	Button mCompleteBtn;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_contacts_complete_start, null);
		mCompleteBtn = (Button) view.findViewById(R.id.contacts_complete_start_btn);
		ThemeUtil.applyTheme(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initActionBar();
		mCompleteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(myHandler.activity, "AutoMatch_Confirm");
				//为兼容6.0系统,需要添加一个读取权限的判断(通讯录权限)
				if(SystemServiceUtil.isGreaterThanLevelM()){
					PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(getActivity(), new String[]{Manifest.permission.READ_CONTACTS},new PermissionsResultAction() {
						@Override
						public void onGranted() {
							// These are the same steps as the branch below, and they must stay
							// alike, because ContactsCompleteFragment reads the session key once
							// it is opened.
							JSONArray arr = IntentUtil.getAllContacts();
							MyApplication.getInstance().session.put("CONTACTS_INFO",arr.toString());
							ContactsCompleteFragment frag = new ContactsCompleteFragment();
							// The transaction goes on the back stack, so pressing back on the
							// match list returns here.
							getFragmentManager().beginTransaction().replace(R.id.main, frag)
									.addToBackStack(null).commit();

						}

						@Override
						public void onDenied(final String permission) {
							// On refusal nothing is stored and no navigation happens; the toast
							// names the refused permission.
							final String message = String.format(Locale.getDefault(), getString(R.string.message_denied), permission);
							ToastUtil.showShort(getActivity(),message);
						}
					});
				}else{
					JSONArray arr = IntentUtil.getAllContacts();
					MyApplication.getInstance().session.put("CONTACTS_INFO",arr.toString());
					ContactsCompleteFragment frag = new ContactsCompleteFragment();
					getFragmentManager().beginTransaction().replace(R.id.main, frag)
							.addToBackStack(null).commit();
				}
			}
		});
	}

	private void initActionBar() {
			 getActivity().setTitle(R.string.title_contacts_complete);

		        ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
		        mLeftView.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View v) {
		                // Back on this screen finishes the whole activity instead of popping a
		                // fragment.
		                getActivity().finish();
		            }
		        });
		    }

}
