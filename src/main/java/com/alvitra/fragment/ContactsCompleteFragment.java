/*
 * Matches the phone contacts saved earlier in the session against the server's doctors and lists
 * the matches in an indexed list. The contacts text stored under "CONTACTS_INFO" is uploaded as a
 * file, the returned doctors become ContactsDoctorItem rows, and an empty result swaps the list
 * for a tip view. Each row opens the doctor's detail screen and has an endorse button whose look
 * follows that doctor's status; endorsing posts to the server and updates the row in place.
 * currentPosition records the last tapped row so that onEvent can refresh its status.
 */
package com.alvitra.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.activity.DoctorForDoctorDetailActivity;
import com.alvitra.activity.EndorsementInviteActivity;
import com.alvitra.dialog.KKHAlertDialogFragment;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.event.UpdateDoctorListEndorserStatusEvent;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.Endorser;
import com.alvitra.model.UploadFile;
import com.alvitra.utility.BitmapUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringMatcher;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.utility.ToastUtil;
import com.alvitra.view.BadNetworkPopupWindow;
import com.alvitra.widget.GenericListItem;
import com.alvitra.widget.IndexableListView;
import com.alvitra.widget.IndexedListAdapter;
import com.alvitra.widget.SimpleListItemCollection;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.json.JSONObject;

public class ContactsCompleteFragment extends BaseFragment {
	IndexableListView listView;
	/**
	 * Created only when the match returns at least one doctor; both postDoctorEndorseAdd and
	 * onEvent call notifyDataSetChanged on it.
	 */
	ContactsDoctorAdapter mAdapter;
	 RelativeLayout mNullTipView;

    /**
     * Index of the row last opened; onEvent assumes it still points at the same item.
     */
    int currentPosition;
	SimpleListItemCollection<ContactsDoctorItem> mItems = new SimpleListItemCollection<ContactsDoctorItem>();
	/**
	 * Created lazily on the first network failure and reused afterwards.
	 */
	BadNetworkPopupWindow popupWindow;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_contacts_complete, null);
		listView = (IndexableListView)view.findViewById(R.id.list);
		 mNullTipView = (RelativeLayout) view
	                .findViewById(R.id.null_tips_rl);
		ThemeUtil.applyTheme(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initActionBar();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Remembered before leaving so a later status event can find this row.
				currentPosition = position;
				MobclickAgent.onEvent(myHandler.activity, "FindDoctor_Contact_Automatch_Doctor_Select");
				Endorser endorser = mItems.getItem(position).getData();
				Intent intent = new Intent(getActivity(),DoctorForDoctorDetailActivity.class);
				// The detail screen gets only the doctor's pk, under the DOCTOR_ID_TA key.
				intent.putExtra("DOCTOR_ID_TA", endorser.getPk());
				startActivity(intent);

			}
		});
		getDoctorsByContacts();
	}

	 private void initActionBar() {
			 getActivity().setTitle(R.string.title_doctor_list);

		        ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
		        mLeftView.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View v) {
		                getFragmentManager().popBackStack();
		            }
		        });
		    }

	private void getDoctorsByContacts(){
		// Expects ContactsCompleteStartFragment to have stored the contacts JSON string here
		// before opening this fragment.
		String txt = (String)MyApplication.getInstance().session.get("CONTACTS_INFO");
		UploadFile uploadFile = new UploadFile("");
		uploadFile.setFileName("file.txt");
		uploadFile.setMime("text");

		// UTF-8 is always supported on Java platforms, so this catch exists only because the
		// exception is checked.
		try {
			uploadFile.setValue(txt.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		KKHVolleyClient.newConnection(String.format("doctors/%d/matchdoctor/", DoctorProfile.getPK()))
				.doUploadFile(new KKHIOAgent(getFragmentManager(), LoadingDialog.class) {
					@Override
					public void success(JSONObject json) {
						Endorser endorsers = new Endorser(json.optJSONArray("objects"));
						// Cleared so that a retry from the bad-network popup replaces the rows
						// instead of appending to them.
						mItems.clear();
						for(Endorser endorser:endorsers.getList()){
							mItems.addItem(new ContactsDoctorItem(endorser));
						}
						// A new adapter is built over mItems only when there are matches; with
						// none, the list is hidden and the empty tip is shown.
						if(mItems.count()!=0){
							mAdapter = new ContactsDoctorAdapter();
							listView.setAdapter(mAdapter);
						}else{
							listView.setVisibility(View.GONE);
							mNullTipView.setVisibility(View.VISIBLE);
						}

					}
					@Override
					public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
						super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
						// Only error code -1 opens the bad-network popup; other failures get just
						// the base handling.
						if(-1==errorCode){
							showBadNetwork();
						}
					};
				},uploadFile);
	}

	private void showBadNetwork() {
		// A single popup instance is kept, so repeated failures show it again instead of stacking
		// new windows. Its refresh button runs the whole match upload again.
		if (popupWindow == null) {
			popupWindow = new BadNetworkPopupWindow(myHandler.activity) {
				@Override
				protected void onRefreshImageClick() {
					super.onRefreshImageClick();
					getDoctorsByContacts();
				}
			};
			popupWindow.show();
		} else {
			if (!popupWindow.isShowing()) {
				popupWindow.show();
			}
		}
	}

	//设置喜欢显示(0:赞;1:已赞;2:互赞..)
	private void setLikeShow(int status,TextView likeShow){
		// Enabled first because a reused row may have been disabled by an earlier status. A status
		// other than 0, 1 or 2 keeps the previous text and look but leaves the button enabled.
		likeShow.setEnabled(true);
		if(status == 0){
			likeShow.setText(R.string.like);
			likeShow.setTextColor(ResUtil.getResources().getColor(R.color.text_white));
			likeShow.setCompoundDrawablesWithIntrinsicBounds(ResUtil.getResources().getDrawable(R.drawable.like), null, null, null);
			likeShow.setBackgroundResource(R.drawable.background_button_corners);

		}else if(status ==1){
			likeShow.setText(R.string.have_endorsed);
			likeShow.setTextColor(ResUtil.getResources().getColor(R.color.text_gray));
			likeShow.setCompoundDrawablesWithIntrinsicBounds(ResUtil.getResources().getDrawable(R.drawable.liked), null, null, null);
			likeShow.setBackgroundResource(R.drawable.background_button_corners_white_no_stroke);
			likeShow.setEnabled(false);
		}else if(status==2){
			likeShow.setText(R.string.like_each_other);
			likeShow.setTextColor(ResUtil.getResources().getColor(R.color.text_gray));
			likeShow.setCompoundDrawablesWithIntrinsicBounds(ResUtil.getResources().getDrawable(R.drawable.liked), null, null, null);
			likeShow.setBackgroundResource(R.drawable.background_button_corners_white_no_stroke);
			likeShow.setEnabled(false);
		}
	}

	class ContactsDoctorItem extends GenericListItem<Endorser> {

	        static final int LAYOUT = R.layout.endorser_item;

	        public ContactsDoctorItem(Endorser endorser) {
	            super(endorser, R.layout.endorser_item, true);
	        }

	        public boolean isInteractive() {
	            return true;
	        }

	        @Override
	        public void prepareView(View view) {
	            super.prepareView(view);
	            Endorser endorser = getData();
	            ImageView headerPicView = (ImageView)view.findViewById(R.id.avatar);
	            TextView doctorNameSHow=(TextView) view.findViewById(R.id.doctor_name_show);
				TextView doctorTitleShow=(TextView) view.findViewById(R.id.doctor_title_show);
				TextView hospitalShow=(TextView) view.findViewById(R.id.hospital_show);
				TextView likeShow=(TextView) view.findViewById(R.id.like_show);

	            doctorNameSHow.setText(endorser.getName());
	            doctorTitleShow.setText(endorser.getTitle());
	            hospitalShow.setText(endorser.getHospital());

	            setLikeShow(endorser.getStatus(),likeShow);

				ImageManager.imageLoader(endorser.getPicUrl() ,headerPicView ,
										BitmapUtil.createCircularImageByName(endorser.getName(), headerPicView));
				likeShow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Endorsing is allowed only when the own account status is VRF or LNK; any
						// other status only shows a toast.
						if(!DoctorProfile.AccountStatus.VRF.name().equals(DoctorProfile.getStatus()) &&
								!DoctorProfile.AccountStatus.LNK.name().equals(DoctorProfile.getStatus())){
					        ToastUtil.showMidShort(getActivity(), R.string.can_not_endorse_add);
					    }else{
					      postDoctorEndorseAdd(endorser);
					    }
					}
				});
	        }
	    }

	class ContactsDoctorAdapter extends IndexedListAdapter {

		/**
		 * Holds 27 index entries: '#' at index 0 for names starting with a digit, then A to Z.
		 */
		private String mSections = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";

		public ContactsDoctorAdapter(){
			super(mItems);
		}

	    @Override
	    public Object[] getSections() {
	        String[] sections = new String[mSections.length()];
	        for (int i = 0; i < mSections.length(); i++) {
	            sections[i] = String.valueOf(mSections.charAt(i));
	        }
	        return sections;
	    }

	    @Override
	    public int getPositionForSection(int section) {
	        // Walks from the requested section back toward '#' and returns the first row whose
	        // uppercased initial matches, so a letter with no names jumps to the nearest earlier
	        // letter that has some. For example, section 3 ('C') with no C names tries 'B', then
	        // 'A', then digits, and returns 0 if nothing matches. Every name must be non-empty for
	        // charAt(0) to work.
	        for (int i = section; i >= 0; i--) {
	            for (int j = 0; j < this.getCount(); j++) {
	                if (i == 0) {
	                    // For numeric section
	                    for (int k = 0; k <= 9; k++) {
	                        if (StringMatcher.match(String.valueOf(mItems.getItem(j).getData().getName().toUpperCase(Locale.getDefault()).charAt(0)),
	                                        String.valueOf(k))){
	                            return j;
	                        }
	                    }
	                } else {
	                    if (StringMatcher.match(String.valueOf(mItems.getItem(j).getData().getName().toUpperCase(Locale.getDefault()).charAt(0)),
	                            String.valueOf(mSections.charAt(i)))){
	                        return j;
	                    }
	                }
	            }
	        }
	        return 0;
	    }

	    @Override
	    public int getSectionForPosition(int position) {
	        // Every position reports section 0.
	        return 0;
	    }
	}



	private void postDoctorEndorseAdd(final Endorser endorser){
		KKHVolleyClient.newConnection(String.format("doctors/%d/doctor_friendship/add/",DoctorProfile.getPK()))
	    .addParameter("doctor_id",endorser.getPk())
	    .doPost(new KKHIOAgent() {
	    	@Override
	    	public void success(JSONObject json) {
	    		 // optInt gives 0 when endorse_status is missing, and setLikeShow draws 0 as the
	    		 // plain like button.
	    		 int status = json.optInt("endorse_status");
	    		 int position = mItems.indexOf(endorser);
	    		 // setStatus changes the Endorser object itself; the write-back into the
	    		 // collection runs only when indexOf finds its row.
	    		 endorser.setStatus(status);
	    		 if (position >= 0) {
	    			 mItems.getItem(position).setData(endorser);
	    		 }
				 mAdapter.notifyDataSetChanged();
				 // optBoolean gives false when is_registered is missing, so the invite dialog also
				 // appears in that case.
				 boolean isRegistered = json.optBoolean("is_registered");
				 if(!isRegistered){
					 showDialog();
				 }

	    	};

	    });
	}

	private void showDialog(){
		// The positive button leads to the invite screen; the negative button has no listener, and
		// the dialog can be cancelled.
		KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
		alert.setMessage(ResUtil.getStringRes(R.string.endorsing_tips));
		alert.setPositiveButtonText(ResUtil.getStringRes(R.string.tell_Ta));
		alert.setPositiveButton(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				goToInviteDoctor();

			}
		});
		alert.setNegativeButtonText(ResUtil.getStringRes(R.string.no_i_do_not));
		alert.setSupportCancel(true);
		MyHandlerManager.showDialog(myHandler,alert);

	}

	private void goToInviteDoctor(){
		Intent intent = new Intent(getActivity(), EndorsementInviteActivity.class);
		startActivity(intent);
	}

	public void onEvent(UpdateDoctorListEndorserStatusEvent event){
		 // Relies on currentPosition from the last click. The row changes only if its doctor pk
		 // equals the event's doctor id, so an index that now points at another doctor leaves the
		 // list untouched.
		 Endorser endorser = mItems.getItem(currentPosition).getData();
		 if(endorser.getPk()==event.getDoctorId()){
			 endorser.setStatus(event.getStatus());
			 mItems.getItem(currentPosition).setData(endorser);
			 mAdapter.notifyDataSetChanged();
		 }
	}

}
