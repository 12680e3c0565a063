/*
 * Shows the details of one phone consultation call and lets the user open its pictures, the
 * patient's page or an FAQ screen. onCreate reads the call id and patient name from the arguments,
 * and onCreateView inflates and finds the views. onActivityCreated then sets up the action bar and
 * click handlers and asks the server for the call. The success callback builds mCall and calls
 * bindData, which fills the text, avatar and picture grid. mCall stays null until that response
 * arrives.
 */
package com.alvitra.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.activity.PatientDetailActivity;
import com.alvitra.activity.PicGalleryActivity;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.Album;
import com.alvitra.model.Call;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.MLog;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.DownloadedImageItem;
import com.alvitra.widget.GenericListAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CallDetailFragment extends BaseFragment {
	long  mCallId;
	String mPatientName;
	
	TextView mTimeText;
	TextView mNameText;
	TextView mGenderText;
	TextView mAgeText;
	TextView mSymptomText;
	/**
	 * The adapter wraps this collection, so items added in bindData appear once the adapter is
	 * attached to the grid.
	 */
	ComplexListItemCollection<DownloadedImageItem> mItems = new ComplexListItemCollection<DownloadedImageItem>();
	GenericListAdapter mAdapter = new GenericListAdapter(mItems);
	ImageView mImageView;
	GridView mGridView;
	ImageButton mButton;
	ScrollView mScrollView;
	List<Album> mAlbumList = new ArrayList<Album>();
	Call mCall;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			// If there are no arguments, the exception is only logged; mCallId stays 0 and
			// mPatientName stays null, and the request still goes out.
			mCallId = getArguments().getLong("pk");
			mPatientName = getArguments().getString("patient_name");
		} catch (Exception e) {
			MLog.e(e);
		}
	}

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
  	View view = inflater.inflate(R.layout.call_detail, null);
  	mScrollView = (ScrollView)view.findViewById(R.id.scrollView);
  	mTimeText = (TextView)view.findViewById(R.id.datetime);
  	mNameText = (TextView)view.findViewById(R.id.name);
  	mGenderText = (TextView)view.findViewById(R.id.gender);
  	mAgeText = (TextView)view.findViewById(R.id.age);
  	mSymptomText = (TextView)view.findViewById(R.id.symptom);
  	mImageView = (ImageView)view.findViewById(R.id.avatar);
  	mButton = (ImageButton)view.findViewById(R.id.query);
  	mButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The FAQ fragment replaces whatever sits in the activity's main container; adding
				// to the back stack lets Back return to this screen.
				getFragmentManager()
				.beginTransaction()
				.replace(R.id.main, new CallDetailFAQFragment())
				.addToBackStack(null)
				.commit();
			}
		});
  	mGridView = (GridView)view.findViewById(R.id.gridview);
  	ThemeUtil.applyTheme(view);
    return view;
  }
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The action bar views belong to the activity layout, so this setup waits until the activity
    // has been created.
    initActionBarView();
    mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Grid items are only added in bindData after mCall is set, so mCall is non-null
				// here. The gallery gets the whole picture list plus the tapped picture's URL and
				// timestamp.
				Album album = mItems.getItem(position).getData();
				Intent intent = new Intent(getActivity(), PicGalleryActivity.class);
				intent.putExtra("TAG_PICS", mCall.getAttachedPics());
				intent.putExtra("TAG_PIC", album.getPicUrl());
				intent.putExtra("TAG_TS", album.getTs());
				startActivity(intent);
			}
		});
    // Taps on the avatar are ignored until the request returns and sets mCall.
    mImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mCall == null) {
					return;
				}
				gotoPatientDetailActivity();
			}
		});
    // The request is started only after every listener is installed.
    getCallDetail();
  }
  
  private void gotoPatientDetailActivity() {
		  Intent intent = new Intent(getActivity(), PatientDetailActivity.class);
		  intent.putExtra("PATIENT_PK", mCall.getPatientPk());
		  startActivity(intent);
  }
  
  private void initActionBarView() {
    Activity activity = getActivity();
    activity.setTitle(R.string.consult_by_phone);
    ImageView leftView = (ImageView) activity.findViewById(R.id.left);
    leftView.setVisibility(View.VISIBLE);
    leftView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Finishes the whole activity rather than popping the back stack.
        getActivity().finish();
      }
    });
  }
  
  private void getCallDetail() {
  	// The endpoint path embeds the id; for example, mCallId 42 gives "calls/42/".
  	KKHVolleyClient client = KKHVolleyClient.newConnection(String.format("calls/%d/", mCallId));
		client.doGet(new KKHIOAgent(getFragmentManager(), LoadingDialog.class) {
			@Override
			public void success(JSONObject json) {
				mCall = new Call(json.optJSONObject("call"));
				bindData();
			}
		});
  }
  
  private void bindData() {
	  // A call in PAD status shows placeholder text instead of its time description.
	  if (Call.Status.PAD.equals(mCall.getStatus())) {
		  mTimeText.setText(ResUtil.getStringRes(R.string.uncertain_time));
	  } else {
		  mTimeText.setText(mCall.getTimeDesc());
	  }
	  // The status picks the time style: VRF is grey on a transparent background, urgent calls get
	  // the urgent background, and all others get the schedule background. Only that last branch
	  // also switches the query button to the white info icon.
	  if (mCall.getStatus() == Call.Status.VRF) {
		  mTimeText.setTextColor(Color.GRAY);
		  mTimeText.setBackgroundColor(Color.TRANSPARENT);
	  } else if (mCall.isUrgent()) {
		  mTimeText.setTextColor(Color.WHITE);
		  mTimeText.setBackgroundResource(R.drawable.background_call_urgent);
	  } else {
		  mTimeText.setTextColor(Color.WHITE);
		  mTimeText.setBackgroundResource(R.drawable.background_call_schedule);
		  mButton.setImageResource(R.drawable.info_white);
	  }
	  
	  mNameText.setText(mPatientName);
	  mGenderText.setText(mCall.getPatientSex());
	  // The year_old string is a format pattern that takes the patient's age as its argument.
	  mAgeText.setText(String.format(ResUtil.getStringRes(R.string.year_old), mCall.getPatientAge()));
	  mSymptomText.setText(mCall.getSymptom());
	  ImageManager.imageLoader(mCall.getPatientPicUrl(), mImageView, R.drawable.ic_headpic_pat_default);
	  
	  // Clearing first keeps a repeated bind from duplicating grid cells.
	  mItems.clear();
	  for(String imageUrl : mCall.getAttachedPics()) {
		  Album pic = new Album(imageUrl);
		  mAlbumList.add(pic);
		  mItems.addItem(new DownloadedImageItem(pic, R.layout.call_image_template));
	  }
	  // The adapter is attached after the items are filled, and the scroll view is then reset to
	  // the top.
	  mGridView.setAdapter(mAdapter);
	  mScrollView.smoothScrollTo(0, 0);
  }
}
