/*
 * Full-screen viewer for the picture messages of a conversation. onCreate keeps, in their original
 * order, only the message items whose type is PIC, and the "pic" argument chooses the starting
 * picture by URL. Horizontal swipes while near minimum zoom step through the list, wrapping at
 * both ends; each step loads the image and updates the counter and date. The activity's right
 * title view becomes a download button that saves the picture currently shown into the media
 * store.
 */
package com.alvitra.fragment;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alvitra.R;
import com.alvitra.http.DownloadBitmapTask;
import com.alvitra.greenDao.Message;
import com.alvitra.model.Pic;
import com.alvitra.utility.BitmapUtil;
import com.alvitra.utility.DateTimeUtil;
import com.alvitra.utility.FileUtil;
import com.alvitra.utility.MLog;
import com.alvitra.widget.DownloadedImageItem;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.IGenericListItem;
import com.alvitra.widget.IGenericListItemCollection;
import com.alvitra.widget.SimpleListItemCollection;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ConversationPicGallery extends Fragment implements View.OnTouchListener {
	
	ImageViewTouch mImageSwitcher;
	TextView mSelection;
	TextView mName;
	TextView mDate;
	TextView mRightView;
	
	IGenericListItemCollection items;
	List<Pic> pics;
	int mInitalSelectedIndex = 0;
	boolean isScaling = false;
	boolean isMinZoom;
	String mCreateTime;
	String mPic;
	/**
	 * Static, so it is shared by all instances. It holds the URL of the picture currently shown
	 * and is read by the download button. It starts as the "pic" argument and is replaced on every
	 * selection.
	 */
	static String urlString;
	
	SimpleListItemCollection<DownloadedImageItem> mItems = new SimpleListItemCollection<DownloadedImageItem>();
	GenericListAdapter mAdapter = new GenericListAdapter(mItems);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments must include a serializable "mItems" collection. Non-message items and non-PIC
		// messages are skipped, so a position in pics generally differs from the same position in
		// items.
		items =  (IGenericListItemCollection)getArguments().getSerializable("mItems");
		pics = new ArrayList<Pic>();
		for(int i = 0; i < items.count(); i++){
			IGenericListItem item = items.getItem(i);
			if(item instanceof ConversationDetailFragment.MessageItem){
				ConversationDetailFragment.MessageItem messageItem = (ConversationDetailFragment.MessageItem)item;
				if(((Message) messageItem.getData()).getMessageType() == Message.MessageType.PIC){
					Pic pic = new Pic((Message) messageItem.getData());
					pics.add(pic);
				}
			}
		}
		mPic = getArguments().getString("pic");
		urlString = mPic;
		mCreateTime = getArguments().getString("date");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.conversation_pics_gallery, null);
		mImageSwitcher = (ImageViewTouch) view.findViewById(R.id.imageswitch);
		mSelection = (TextView) view.findViewById(R.id.selection);
		mName = (TextView) view.findViewById(R.id.name);
		mDate = (TextView) view.findViewById(R.id.date);
		mRightView = (TextView)getActivity().findViewById(R.id.right);
		mDate.setText(mCreateTime);
		return view;
	}
	
	/**
	 * Selects the first picture whose URL equals the given string. If pic is null or nothing
	 * matches, no selection is made: the counter and image stay empty and urlString keeps the
	 * argument value.
	 */
	public void setInitialSelectedIndex(String pic) {
		for(int i = 0; i < pics.size(); i++){
			if(pic != null && pic.equals(pics.get(i).getPicUrl())){
				setInitialSelectedIndex(i);
				break;
			}
		}
	}
	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mRightView.setVisibility(View.VISIBLE);
		mRightView.setText("下载");
		mRightView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(urlString.contains("http://")){
					URL url = null;
					try {
						url = new URL(urlString);
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
					String fileName = FileUtil.getImageFileName(url);
		            String filePath = FileUtil.getLocalFilePath(fileName);
					Bitmap bm = BitmapUtil.getScaledBitmap(filePath);
					if(bm != null){
						BitmapUtil.scanPhotos(getActivity(), MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), bm, "", ""));
						Toast.makeText(getActivity(), "下载图片成功", Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(getActivity(), "下载图片失败", Toast.LENGTH_SHORT).show();
					}
				}else{
					String filePath = FileUtil.getLocalFilePath(urlString);
					Bitmap bm = BitmapUtil.getScaledBitmap(filePath);
					if(bm != null){
						BitmapUtil.scanPhotos(getActivity(), MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), bm, "", ""));
						Toast.makeText(getActivity(), "下载图片成功", Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(getActivity(), "下载图片失败", Toast.LENGTH_SHORT).show();
					}
				}
				
			}
		});
		mImageSwitcher.setOnTouchListener(this);
		setInitialSelectedIndex(mPic);
	}
	
	/**
	 * Finger X positions at ACTION_DOWN and ACTION_UP, compared to detect a swipe.
	 */
	int mDownX;
	int mUpX;
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// A scale above 1.2 counts as zoomed in, and swipes are then left to the image view
		// instead of changing pictures.
		if(mImageSwitcher.getScale() > 1.2){
			isMinZoom = false;
		}else{
			isMinZoom = true;
		}
		// Any event with two or more pointers marks a pinch. The next ACTION_UP only clears the
		// flag, so ending a pinch never counts as a swipe.
		if(event.getPointerCount() >= 2 ){
			isScaling = true;
		}else if(event.getAction() == MotionEvent.ACTION_DOWN){
			mDownX = (int) event.getX();
		}else if(event.getAction() == MotionEvent.ACTION_UP){
			MLog.d(String.format("Point Count: %d", event.getPointerCount()));
			if(isScaling){
				isScaling = false;
			}else{
				if(isMinZoom){
					mUpX = (int) event.getX();
					int index = mInitalSelectedIndex;
					// Example: down at x=300 and up at x=450 gives 150, which is over 100, so the
					// previous picture is shown; from index 0 it wraps to the last. A leftward
					// move over 100 px goes to the next picture, wrapping from the last to 0. A
					// move of 100 px or less changes nothing.
					if (mUpX - mDownX > 100) {
						if(mInitalSelectedIndex == 0){
							index = pics.size() - 1;
						}else{
							index = mInitalSelectedIndex - 1;
						}
						setInitialSelectedIndex(index);
						// Returning true consumes the swipe. Every other path returns false so
						// that ImageViewTouch still handles its own zoom and pan.
						return true;
					} else if (mDownX - mUpX > 100) {
						if(mInitalSelectedIndex == pics.size() - 1){
							index = 0;
						}else{
							index = mInitalSelectedIndex + 1;
						}
						setInitialSelectedIndex(index);
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * index must be within 0 to pics.size()-1. It writes a 1-based counter, for example index 2 of
	 * 7 shows "3 / 7", points urlString at this picture for the download button, loads the image
	 * with a placeholder drawable, and shows the picture's timestamp as the date.
	 */
	public void setInitialSelectedIndex(int index) {
		mInitalSelectedIndex = index;
		mSelection.setText(index + 1 + " / " + pics.size());
		urlString = pics.get(index).getPicUrl();
		DownloadBitmapTask task = new DownloadBitmapTask(mImageSwitcher,
				pics.get(index).getPicUrl(), R.drawable.background_panel_corners);
		task.run();
		mDate.setText(DateTimeUtil.convertTsToString(pics.get(index).getTs()));
	}
}
