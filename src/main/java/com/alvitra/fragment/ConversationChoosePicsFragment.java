/*
 * Lets the user pick pictures from the device's local albums and send them as a message. When the
 * activity is created, it sets up the host activity's action bar and loads the image folders. It
 * then fills the grid with the first folder's paths. Tapping the folder name opens
 * ConversationChooseAlbumFragment in an overlay panel, and that fragment calls setFileList to swap
 * the grid's contents. Chosen paths are held in choiceImages with a running choiceCount, and these
 * set the send button's label and enabled state and carry across folder switches. Sending finishes
 * the activity, writes a rescaled copy of each chosen image and posts the copies' paths on the
 * event bus.
 */
package com.alvitra.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.event.SendMessagesEvent;
import com.alvitra.model.FileTraversal;
import com.alvitra.utility.BitmapUtil;
import com.alvitra.utility.FileUtil;
import com.alvitra.utility.ImageFileUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.view.ExpandableHeightGridView;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;
import com.alvitra.widget.SimpleListItemCollection;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ConversationChoosePicsFragment extends BaseFragment implements Parcelable {

	ExpandableHeightGridView mGridView;
	/**
	 * Overlay panel holding the album list; it is VISIBLE only while
	 * ConversationChooseAlbumFragment is meant to be on the back stack.
	 */
	View mFolderListView;
	TextView mTitleView,mFolderName;
	TextView mRightView;
	FileTraversal fileTraversal;
	/**
	 * Kept in step with choiceImages by each grid item's click handler, so it equals the number of
	 * chosen paths.
	 */
	int choiceCount = 0;
	ImageFileUtil util;
	List<FileTraversal> localList;
	/**
	 * Chosen image paths; being a set, each path is counted once however often its tile is
	 * redrawn.
	 */
	Set<String> choiceImages = new HashSet<String>();
	SimpleListItemCollection<GenericListItem> mItems = new SimpleListItemCollection<GenericListItem>();
	GenericListAdapter mAdapter = new GenericListAdapter(mItems);
	
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Selection starts empty each time the fragment is created.
		choiceCount = 0;
		choiceImages = new HashSet<String>();
		util = new ImageFileUtil(getActivity());
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.photo_grally, null);
		mGridView = (ExpandableHeightGridView) view.findViewById(R.id.grid_view);
		mFolderName = (TextView) view.findViewById(R.id.folder_name);
		mFolderListView = view.findViewById(R.id.folder_list_view);
		ThemeUtil.applyTheme(view);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initActionBar();
		initImageLoader();
		
		mFolderName.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With no local folders the tap does nothing, leaving the empty-album message in
				// place.
				if(!localList.isEmpty()){
					// Panel hidden: show it and add the album list with this fragment as target,
					// so the list can call setFileList and reach mFolderListView directly.
					if(mFolderListView.getVisibility()==View.GONE){
						mFolderListView.setVisibility(View.VISIBLE);
						ConversationChooseAlbumFragment fragment = new ConversationChooseAlbumFragment();
						Bundle args = new Bundle();
						fragment.setTargetFragment(ConversationChoosePicsFragment.this, 0);
						args.putParcelableArrayList("list", (ArrayList<? extends Parcelable>) localList);
						fragment.setArguments(args);
		        		// Adding to the back stack lets Back, or the second tap below, remove the
		        		// album list again.
		        		getFragmentManager().beginTransaction().replace(R.id.folder_list, fragment).addToBackStack(null).commit();
					}else{
						mFolderListView.setVisibility(View.GONE);
						// Popping removes the album list, whose onDestroy hides the panel too.
						getFragmentManager().popBackStack();
					}
				}
			}
		});
		// Consume touches so they don't reach the views beneath the album list
		mFolderListView.setOnTouchListener(new View.OnTouchListener() {
			
	    	@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;

			}
		});
	}
	public void onDestroy() {
		super.onDestroy();
		// The send button belongs to the host activity's action bar, so it is hidden when this
		// fragment goes away.
		mRightView.setVisibility(View.INVISIBLE);
	}
	
	private void initImageLoader() {
		
		util = new ImageFileUtil(getActivity());
		// Each entry is one folder with its name and image paths.
		localList = util.localImgFileList();
		if(!localList.isEmpty()){
			// The grid opens on the first folder.
			fileTraversal = localList.get(0);
			mItems.clear();
			for(String imgPath : fileTraversal.getFileContent()) {
	    		mItems.addItem(new ListItem(imgPath));
			}
		}else{
			// No local images: the folder-name view shows a message instead of a name.
			mFolderName.setText("相册中没有照片，您可以选择拍照上传！");
		}
		// Set even when the list is empty, so the grid shows no tiles rather than stale ones.
		mGridView.setAdapter(mAdapter);
	}
	private void initActionBar() {
		ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
		mTitleView = (TextView) getActivity().findViewById(R.id.title);
		mRightView = (TextView) getActivity().findViewById(R.id.right);
		
		mTitleView.setText("所有图片");
		mLeftView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mFolderListView.setVisibility(View.GONE);
				getActivity().finish();
			}
		});
		mRightView.setText("发送");
		mRightView.setVisibility(View.VISIBLE);
		// Disabled until at least one picture is chosen; the item click handler re-enables it.
		mRightView.setEnabled(false);
		mRightView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getActivity().finish();
				List<String> images = new ArrayList<String>();
				// HashSet order is unspecified, so the posted paths need not follow the order in
				// which the images were picked.
				for(String filePath:choiceImages){
					Bitmap bitmap = BitmapUtil.getScaledBitmap(filePath);
					String localPath = FileUtil.createFileName();
					// Each chosen image is rescaled and saved under a new name from FileUtil, so
					// receivers get the copies' paths, not the originals.
					BitmapUtil.saveBitmapToSD(bitmap, localPath);
					images.add(localPath);
				}
				eventBus.post(new SendMessagesEvent(images));
				
			}
		});
	}
	
	/**
	 * An inner, non-static class so each tile can update the fragment's selection state and send
	 * button.
	 */
	class ListItem extends GenericListItem<String> {

		final static int LAYOUT = R.layout.imgs_item; 
		
		public ListItem(String data) {
			super(data, LAYOUT,false);
		}

		@Override
		public boolean isInteractive() {
			return false;
		}
		
		@Override
		public void prepareView(View view) {
			super.prepareView(view);
				
			ImageView image = (ImageView) view.findViewById(R.id.imageView1);
			final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox1);
			// The extra flag is passed through to ImageManager's loader.
			ImageManager.imageLoader(getData(), image, true);
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Toggles the tile: choosing a third image with two already chosen raises
					// choiceCount to 3, adds the path, and the button then shows the send label
					// formatted with 3.
					if(checkBox.isChecked()){
						choiceCount--;
						checkBox.setChecked(false);
						choiceImages.remove(getData());
					}else{
						choiceCount++;
						checkBox.setChecked(true);
						choiceImages.add(getData());
					}
					
					if(choiceCount==0){
						mRightView.setEnabled(false);
						mRightView.setText("发送");
					}else{
						mRightView.setEnabled(true);
						mRightView.setText(String.format("发送(%d)张", choiceCount));
					}
				}
			});
			// Re-applies the checkbox from the set on every bind, so tiles redrawn after scrolling
			// or a folder switch show the right state.
			if(choiceImages.contains(getData())){
				checkBox.setChecked(true);
			}else{
				checkBox.setChecked(false);
			}
		}
		
	}

	/**
	 * Called by the album list with the tapped row's index into localList; it retitles the screen
	 * and rebuilds the grid from that folder.
	 */
	public void setFileList(int position){
		mFolderListView.setVisibility(View.GONE);
		fileTraversal = localList.get(position);
		mTitleView.setText(fileTraversal.getFilename());
		mFolderName.setText(fileTraversal.getFilename());
		// Clearing drops only the tiles; choiceImages is kept, so picks from other folders still
		// count toward sending.
		mItems.clear();
		for(String imgPath : fileTraversal.getFileContent()) {
    		mItems.addItem(new ListItem(imgPath));
		}
		// Re-setting the adapter makes the grid redraw with the new folder's tiles.
		mGridView.setAdapter(mAdapter);
	}
	@Override
	public int describeContents() {
		return 0;
	}
	// No state is written; the album list reaches this fragment as its target fragment, not through its arguments
	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}

}
