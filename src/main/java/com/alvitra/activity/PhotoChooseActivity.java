/*
 * Lets the user pick up to a set number of local photos, grouped by folder, and hands their
 * compressed file paths on through the event bus. initImageLoader builds one album per folder and
 * gives the first album every photo of the others; the grid shows those photos first, and the
 * folder list swaps in another album's photos. Ticking a grid photo, or a PhotoSelectChangeEvent,
 * sets the photo's checked flag and keeps mChoseCount and mChoseImages in step, while the send
 * button shows the count. Sending compresses the chosen files, posts their paths in an
 * UploadMDTPhotoEvent and finishes.
 */
package com.alvitra.activity;

import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.dialog.KKHAlertDialogFragment;
import com.alvitra.event.PhotoSelectChangeEvent;
import com.alvitra.event.PostPhotosInDetailEvent;
import com.alvitra.event.UpdatePhotoChooseActivityEvent;
import com.alvitra.event.UploadMDTPhotoEvent;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.model.FileTraversal;
import com.alvitra.model.PhotoAlbum;
import com.alvitra.model.PhotoLocal;
import com.alvitra.utility.BitmapUtil;
import com.alvitra.utility.ImageFileUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.view.ExpandableHeightGridView;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;
import com.alvitra.widget.SimpleListItemCollection;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class PhotoChooseActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Intent extra key for the selection limit; this screen and PhotoDetailActivity both read it
	 * and fall back to six when it is absent.
	 */
	public static final String ARG_MAX_PHOTO_COUNT = "arg_max_photo_count";
	
	private static final int MAX_CHOOSE_PHOTOS = 6; // 最多选取的照片数

	ExpandableHeightGridView mGridView;
	ImageFileUtil mFileUtil;
	TextView mRightView, mTitleView, mFolderNameView;
	View mArrowIcon, mPreviewBtn, mFolderListLayout;
	ListView mFolderListView;
	
	/**
	 * Number of checked photos; postPhotos reads this many entries from mChoseImages, so it must
	 * not exceed that list's size.
	 */
	int mChoseCount = 0;
	int mMaxPhotoCount;

	ArrayList<FileTraversal> mLocalList;
	/**
	 * Chosen photos in the order they were ticked, with at most one entry per path; preview passes
	 * this list to the detail screen.
	 */
	ArrayList<PhotoLocal> mChoseImages = new ArrayList<PhotoLocal>();
	/**
	 * Every photo of every folder but the first, as the same objects the albums hold, so a checked
	 * flag set through one list shows through the others.
	 */
	ArrayList<PhotoLocal> mAllImages = new ArrayList<PhotoLocal>();
	/**
	 * Albums in folder-list order, so a row position in mFolderListView indexes this list
	 * directly.
	 */
	ArrayList<PhotoAlbum> mAlbumList = new ArrayList<PhotoAlbum>();

	/**
	 * Items behind the photo grid; all of them are replaced when another album is picked.
	 */
	SimpleListItemCollection<GenericListItem> mPhotoItems = new SimpleListItemCollection<GenericListItem>();
	GenericListAdapter mPhotoAdapter = new GenericListAdapter(mPhotoItems);
	SimpleListItemCollection<GenericListItem> mFolderItems = new SimpleListItemCollection<GenericListItem>();
	GenericListAdapter mFolderAdapter = new GenericListAdapter(mFolderItems);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_4_picture_choose);
		// initData runs first so the limit is known, and initViews runs before initImageLoader
		// because the latter writes to mFolderNameView and sets adapters on views that initViews
		// finds.
		initData();
		initActionBar();
		initViews();
		initImageLoader();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Detaching the adapter and listeners drops the references that views hold back to this
		// screen and its inner item classes.
		mGridView.setAdapter(null);
		mGridView = null;
		mPhotoAdapter = null;
		mFileUtil = null;
		mFolderAdapter = null;
		if (mLocalList != null) {
			mLocalList.clear();
		}
		mLocalList = null;
		mFolderItems.clear();
		mFolderItems = null;
		mPhotoItems.clear();
		mFolderItems = null;
		mAllImages.clear();
		mAllImages = null;
		mAlbumList.clear();
		mAlbumList = null;
		mChoseImages.clear();
		mChoseImages = null;
		mFolderNameView.setOnClickListener(null);
		mFolderListLayout.setOnClickListener(null);
		mPreviewBtn.setOnClickListener(null);
		findViewById(R.id.left).setOnClickListener(null);
		mRightView.setOnClickListener(null);
		mFolderListView.setOnItemClickListener(null);
	}

	private void initData() {
		// With no extra the limit is MAX_CHOOSE_PHOTOS, that is 6.
		mMaxPhotoCount = getIntent().getIntExtra(ARG_MAX_PHOTO_COUNT, MAX_CHOOSE_PHOTOS);
	}

	private void initActionBar() {
		ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
		mTitleView = (TextView) findViewById(R.id.title);
		mRightView = (TextView) findViewById(R.id.right);
		mArrowIcon = findViewById(R.id.arrow_icon);
		mTitleView.setText(R.string.all_photos);
		mRightView.setText(R.string.send);
		mRightView.setVisibility(View.VISIBLE);
		// Send stays disabled until at least one photo is checked; the selection handlers turn it
		// on and off.
		mRightView.setEnabled(false);
		findViewById(R.id.left).setOnClickListener(this);
		mRightView.setOnClickListener(this);
	}

	private void initViews() {
		mGridView = (ExpandableHeightGridView) findViewById(R.id.grid_view);
		mFolderNameView = (TextView) findViewById(R.id.folder_name_tv);
		mFolderListLayout = findViewById(R.id.folder_list_layout);
		mFolderListView = (ListView) findViewById(R.id.folder_list);
		mPreviewBtn = findViewById(R.id.preview_btn);
		mFolderNameView.setOnClickListener(this);
		mFolderListLayout.setOnClickListener(this);
		mPreviewBtn.setOnClickListener(this);
		mFolderListView.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Picking a folder closes the list, turns the arrow back from 180 to 0
						// degrees, and then refills the grid with that album's photos.
						mFolderListLayout.setVisibility(View.GONE);
						// A 1 ms animation makes the turn look instant.
						ObjectAnimator.ofFloat(mArrowIcon, "rotation", 180, 0).setDuration(1)
								.start();
						PhotoAlbum albumSeleceted = (PhotoAlbum) mAlbumList
								.get(position);
						mTitleView.setText(albumSeleceted.getName());
						mFolderNameView.setText(albumSeleceted.getName());
						mPhotoItems.clear();
						for (PhotoLocal photoLocal : albumSeleceted
								.getPhotos()) {
							mPhotoItems.addItem(new PhotoItem(photoLocal));
						}

						mPhotoAdapter.notifyDataSetChanged();
					}
				});
	}

	/**
	 * 初始化ImageLoader
	 */
	private void initImageLoader() {
		mFileUtil = new ImageFileUtil(this);
		// Each FileTraversal is one folder, with a name and its file paths.
		mLocalList = mFileUtil.localImgFileList();

		// All lists are cleared first so that a repeated call does not duplicate entries.
		mFolderItems.clear();
		mPhotoItems.clear();
		mAllImages.clear();
		mAlbumList.clear();

		if (mLocalList != null && mLocalList.size() > 0) {
			for (int i = 0; i < mLocalList.size(); i++) {
				FileTraversal fileTraversal = mLocalList.get(i);
				// The album cover is the folder's first path, and its size is the folder's file
				// count.
				PhotoAlbum photoAlbum = new PhotoAlbum(
						fileTraversal.getFilename(), fileTraversal
								.getFileContent().get(0), fileTraversal
								.getFileContent().size());
				// Entry 0 gets no photos of its own here; after the loop it is given every photo
				// of the later entries.
				if (i != 0) {
					ArrayList<PhotoLocal> images = new ArrayList<PhotoLocal>();
					for (String filePath : fileTraversal.getFileContent()) {
						PhotoLocal photoLocal = new PhotoLocal(filePath, false);
						images.add(photoLocal);
						mAllImages.add(photoLocal);
					}
					photoAlbum.setPhotos(images);
				}
				mAlbumList.add(photoAlbum);
				mFolderItems.addItem(new FolderItem(photoAlbum));
			}
			// Album 0 gets a copy of mAllImages, and the grid starts with the same photos; for
			// example, later folders of 3 and 2 photos give album 0 and the grid five photos each.
			PhotoAlbum photoAlbum = mAlbumList.get(0);
			ArrayList<PhotoLocal> images = new ArrayList<PhotoLocal>();
			for (PhotoLocal image : mAllImages) {
				images.add(image);
				mPhotoItems.addItem(new PhotoItem(image));
			}
			photoAlbum.setPhotos(images);
			
		} else {
			// With no folders the label shows the no-photo-or-permission text, and both adapters
			// are still set over empty lists.
			mFolderNameView.setText(R.string.no_photo_or_no_permission);
		}

		mFolderListView.setAdapter(mFolderAdapter);
		mGridView.setAdapter(mPhotoAdapter);
	}
	
	/**
	 * 显示提示对话框
	 * @param errorMsg
	 */
	private void showAlertDialog(String errorMsg) {
		KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
		alert.setMessage(errorMsg);
		alert.setPositiveButtonText(ResUtil.getStringRes(R.string.i_know2));
		alert.setPositiveButton(new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Records an analytics event when the user acknowledges the limit alert.
				MobclickAgent.onEvent(myHandler.getActivity(), "Forum_Topic_Post_Photo_Limit_Alert");
			}
		});
		alert.setSupportCancel(false);
		MyHandlerManager.showDialog(myHandler, alert);
	}
	
	/**
	 * 添加所选择的图片
	 * @param photo
	 */
	private void addChooseImage(PhotoLocal photo) {
		// Matches by path, not by object: an entry with the same path is replaced in place by the
		// new object and keeps its position, and any other photo is appended; for example, [a, b,
		// c] with a new b gives [a, b', c].
		boolean isExistsSame = false;
		PhotoLocal obj = null;
		if (mChoseImages.size()>0) {
			for (PhotoLocal chosed : mChoseImages) {
				if(chosed.getPath().equals(photo.getPath())) {
					isExistsSame = true;
					obj = chosed;
					break;
				} 
			}
		}
		
		if (!isExistsSame){
			mChoseImages.add(photo);
		} else if (obj != null) {
			int index = mChoseImages.indexOf(obj);
			mChoseImages.remove(obj);
			mChoseImages.add(index, photo);
		}
	}
	
	/**
	 * 剔除不再使用的图片
	 */
	private void removeChooseImage(PhotoLocal photo) {
		// Removes the first entry whose path matches, whichever object it is; a path not in the
		// list leaves the list unchanged.
		boolean isExistsSame = false;
		PhotoLocal obj = null;
		if (mChoseImages.size()>0) {
			for (PhotoLocal chosed : mChoseImages) {
				if(chosed.getPath().equals(photo.getPath())) {
					isExistsSame = true;
					obj = chosed;
					break;
				} 
			}
		}
		
		if (isExistsSame){
			mChoseImages.remove(obj);
		}
	}
	
	private void postPhotos() {
		ArrayList<String> chosedPhotos = new ArrayList<String>();
		if (mChoseCount > 0) {
			String path;
			// Takes the first mChoseCount chosen photos in tick order and drops any file whose
			// compression returns a blank path, so the event can carry fewer paths than the count.
			for (int i=0; i<mChoseCount; i++) {
				path = BitmapUtil.saveAndCompressFile(mChoseImages.get(i).getPath());
				if (!StringUtil.isBlank(path)) {
					chosedPhotos.add(path);
				}
			}
		} 
		// The event is posted even with no paths, and the screen closes either way.
		eventBus.post(new UploadMDTPhotoEvent(chosedPhotos));
		this.finish();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			MobclickAgent.onEvent(myHandler.getActivity(), "Forum_Topic_Post_Photo_Cancel");
			finish();
			break;
		case R.id.right:
			// Disabled before posting so that a second tap cannot send twice.
			mRightView.setEnabled(false);
			HashMap<String, String> map = new HashMap<String, String>();
			// The analytics event carries the number of chosen photos.
			map.put("number", String.valueOf(mChoseCount));
			MobclickAgent.onEvent(myHandler.getActivity(), "Forum_Topic_Post_Photo_Finish", map);
			postPhotos();
			break;
		case R.id.folder_name_tv:
			// Toggles the folder list, turning the arrow to 180 degrees when the list opens and
			// back to 0 when it closes.
			if (mFolderListLayout.getVisibility() == View.VISIBLE) {
				mFolderListLayout.setVisibility(View.GONE);
				ObjectAnimator.ofFloat(mArrowIcon, "rotation", 180, 0).setDuration(
						1).start();
			} else {
				mFolderListLayout.setVisibility(View.VISIBLE);
				ObjectAnimator.ofFloat(mArrowIcon, "rotation", 0, 180).setDuration(
						1).start();
			}
			break;
		case R.id.preview_btn:
			// Preview opens the detail screen in preview mode over only the chosen photos,
			// starting from the first, and does nothing while none is chosen.
			if (mChoseCount > 0) {
				MobclickAgent.onEvent(myHandler.getActivity(), "Forum_Topic_Post_Photo_Preview_Select");
				Intent intent = new Intent(this, PhotoDetailActivity.class);
				intent.putParcelableArrayListExtra("photos", mChoseImages);
				intent.putExtra("position", 0);
				intent.putExtra("preview_mode", true);
				intent.putExtra("checked_num", mChoseCount);
				intent.putExtra(ARG_MAX_PHOTO_COUNT, mMaxPhotoCount);
				startActivity(intent);
			}
			break;
		case R.id.folder_list_layout:
			// A tap on the list's surrounding layout closes it without changing the album.
			mFolderListLayout.setVisibility(View.GONE);
			ObjectAnimator.ofFloat(mArrowIcon, "rotation", 180, 0).setDuration(
                    1).start();
			break;
		}
	}
	
	/**
	 * Redraws the grid so tick icons follow checked flags changed elsewhere.
	 */
	public void onEvent(UpdatePhotoChooseActivityEvent event) {
		mPhotoAdapter.notifyDataSetChanged();
	}
	
	public void onEvent(PostPhotosInDetailEvent event) {
		// Redraws the grid first, then sends the current selection and finishes, as the send
		// button does.
		mPhotoAdapter.notifyDataSetChanged();
		postPhotos();
	}
	
	/**
	 * 选择或取消选择图片后改变状态
	 * @param event
	 */
	public void onEvent(PhotoSelectChangeEvent event) {
		// Looks up the photo by path: a check searches mAllImages and keeps the last match, and an
		// uncheck searches mChoseImages; a path in neither list changes no flag and no count. The
		// send button then follows the count: 0 disables it, and 2 shows the send format filled
		// with 2.
		PhotoLocal obj = null;
		if (event.isChecked()) { //选择图片时需要关联的Activity图片添加状态记录
			for (PhotoLocal photo : mAllImages) {
				if (photo.getPath().equals(event.getPath())) {
					obj = photo;
				}
			}
			if (obj != null) {
				obj.setChecked(true);
				addChooseImage(obj);
				mChoseCount++;
			}
		} else { // 取消选择图片时需要关联的Activity图片移除状态记录
			for (PhotoLocal photo : mChoseImages) {
				if (photo.getPath().equals(event.getPath())) {
					obj = photo;
				}
			}
			if (obj != null) { 
				obj.setChecked(false);
				removeChooseImage(obj);
				mChoseCount--;
			}
		}
		
		if (mChoseCount == 0) {
			mRightView.setEnabled(false);
			mRightView.setText(R.string.send);
		} else {
			mRightView.setEnabled(true);
			mRightView.setText(String.format(ResUtil.getStringRes(R.string.send_how_many_photos), mChoseCount));
		}
	}

	/**
	 * Folder-list row showing an album's cover, name and photo count.
	 */
	class FolderItem extends GenericListItem<PhotoAlbum> {
		static final int LAYOUT = R.layout.item_4_photo_album;

		public FolderItem(PhotoAlbum data) {
			super(data, LAYOUT, false);
		}

		@Override
		public boolean isInteractive() {
			return false;
		}

		@Override
		public void prepareView(View view) {
			super.prepareView(view);
			PhotoAlbum album = getData();
			ViewHolder holder;
			// A recycled row reuses the holder stored in its tag; a fresh row builds a holder, and
			// the holder tags the view itself.
			if (view.getTag() != null
					&& view.getTag() instanceof ViewHolder) {
				holder = (ViewHolder) view.getTag();
			} else {
				holder = new ViewHolder(view);
			}

			ImageManager.imageLoader(album.getImagePath(), holder.headerPicImg, true);
			holder.nameView.setText(album.getName());
			// The count text is the how_many_zhang format filled with the album's size.
			holder.photoCountView.setText(String.format(
					ResUtil.getStringRes(R.string.how_many_zhang),
					album.getSize()));
		}

		class ViewHolder {
			ImageView headerPicImg;
			TextView nameView;
			TextView photoCountView;

			public ViewHolder(View view) {
				headerPicImg = (ImageView) view
						.findViewById(R.id.header_pic_img);
				nameView = (TextView) view.findViewById(R.id.album_name_tv);
				photoCountView = (TextView) view
						.findViewById(R.id.album_photo_count_tv);
				view.setTag(this);
			}
		}
	}

	/**
	 * Grid cell for one photo: the tick icon toggles selection in place, and a tap anywhere else
	 * opens the detail pager over all photos.
	 */
	class PhotoItem extends GenericListItem<PhotoLocal> {
		static final int LAYOUT = R.layout.item_4_album_photo;

		public PhotoItem(PhotoLocal data) {
			super(data, LAYOUT, false);
		}

		@Override
		public boolean isInteractive() {
			return false;
		}

		@Override
		public void prepareView(View view) {
			super.prepareView(view);
			final PhotoLocal photo = getData();
			ViewHolder holder;
			if (view.getTag() != null
					&& view.getTag() instanceof FolderItem.ViewHolder) {
				holder = (ViewHolder) view
						.getTag();
			} else {
				holder = new ViewHolder(
						view);
			}

			ImageManager.imageLoader(photo.getPath(),
					holder.photoView, true);
			// Listeners are set again on each bind because cells are recycled and must act on the
			// photo shown now.
			final ViewHolder photoHolder = holder;
			holder.statusView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// Unchecking is never limited, but a check is refused with an alert once
					// mChoseCount reaches mMaxPhotoCount; for example, with a limit of 6 the
					// seventh tick only shows the alert.
					if (photo.isChecked()) {
						mChoseCount--; // 取消选择
						photo.setChecked(false);
						photoHolder.statusView.setImageResource(R.drawable.tick_unselected_icon);
						// 移除不再选择的图片从记录中
						removeChooseImage(photo);
					} else {
						//选择图片
						MobclickAgent.onEvent(myHandler.getActivity(), "Forum_Topic_Post_Photo_Select");
						if (mChoseCount >= mMaxPhotoCount) {
							showAlertDialog(String.format(ResUtil.getStringRes(R.string.no_more_than_six_photos), mMaxPhotoCount));
							return;
						} else {
							mChoseCount++;
							photo.setChecked(true);
							photoHolder.statusView.setImageResource(R.drawable.tick_selected_icon);
							// 添加所选择的图片到记录中
							addChooseImage(photo);
						}
					}
					
					// Same send-button update as in the selection event handler.
					if (mChoseCount == 0) {
						mRightView.setEnabled(false);
						mRightView.setText(R.string.send);
					} else {
						mRightView.setEnabled(true);
						mRightView.setText(String.format(ResUtil.getStringRes(R.string.send_how_many_photos), mChoseCount));
					}
				}
			});
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// The detail screen gets every photo, not only the current album's, so the
					// position is the photo's index in mAllImages.
					Intent intent = new Intent(
							PhotoChooseActivity.this,
							PhotoDetailActivity.class);
					intent.putExtra(ARG_MAX_PHOTO_COUNT, mMaxPhotoCount);
					intent.putParcelableArrayListExtra("photos", mAllImages);
					intent.putExtra("position", mAllImages.indexOf(photo));
					intent.putExtra("checked_num", mChoseCount);
					startActivity(intent);
				}
			});
			// The icon is set last from the photo's flag so that a recycled cell does not keep the
			// previous photo's tick.
			if (photo.isChecked()) {
				holder.statusView.setImageResource(R.drawable.tick_selected_icon);
			} else {
				holder.statusView.setImageResource(R.drawable.tick_unselected_icon);
			}
		}

		class ViewHolder {
			ImageView photoView;
			ImageView statusView;

			public ViewHolder(View view) {
				photoView = (ImageView) view
						.findViewById(R.id.photo_img);
				statusView = (ImageView) view
						.findViewById(R.id.status_icon);
				view.setTag(this);
			}
		}
	}

}
