/*
 * Shows local photos in a grid, starting with the first folder from
 * ImageFileUtil.LocalImgFileList. The user ticks images, and Send rescales each one, saves it
 * under a generated name, posts a SendMessagesEvent with the saved paths and pops the fragment.
 * Tapping the folder name toggles an ImgFileListFragment in R.id.folder_list, which calls
 * setFileList(position) to switch the grid to another folder. The ticked paths in choiceImages and
 * the tally in choiceCount are kept across folder switches. The arguments must carry patient_id
 * and conversation_pk before onCreate runs.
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.event.SendMessagesEvent;
import com.alvitra.eventbus.EventBus;
import com.alvitra.model.FileTraversal;
import com.alvitra.utility.BitmapUtil;
import com.alvitra.utility.DataUtil;
import com.alvitra.utility.DateTimeUtil;
import com.alvitra.utility.EventBusManager;
import com.alvitra.utility.ImageFileUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * writeToParcel writes nothing; ImgFileListFragment reaches this instance as its target fragment,
 * not through its arguments.
 */
public class ImgFileDetailFragment extends BaseFragment implements Parcelable {
	TextView mFolderName;
	View mFolderListView;
	int mPatientId;
	int mConversationPk;
	/**
	 * Tracks how many cells are ticked; ListItem's click handler changes it together with
	 * choiceImages, and it decides the Send label.
	 */
	int choiceCount = 0;

	TextView mTitleView;
	TextView mRightView;
	GridView mGridView;

	ImageFileUtil util;
	FileTraversal fileTraversal;
	/**
	 * Folders returned by ImageFileUtil; setFileList indexes it by the position the folder list
	 * reports.
	 */
	List<FileTraversal> localList;

	Set<String> choiceImages = new HashSet<String>();
	ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
	GenericListAdapter mAdapter = new GenericListAdapter(mItems);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Clears the selection each time the fragment is created.
		choiceCount = 0;
		choiceImages = new HashSet<String>();
		mPatientId = getArguments().getInt("patient_id");
		mConversationPk = getArguments().getInt("conversation_pk");
		util = new ImageFileUtil(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.photo_grally, null);

		mGridView = (GridView) view.findViewById(R.id.grid_view);
		mFolderName = (TextView) view.findViewById(R.id.folder_name);
		mFolderListView = view.findViewById(R.id.folder_list_view);

		ThemeUtil.applyTheme(view);
		return view;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initActionBar();
		initImageLoader();
		mFolderName.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With no local folders, tapping the folder name does nothing.
				if (!localList.isEmpty()) {
					// The list is opened when the overlay is hidden or nothing occupies
					// folder_list. Otherwise the overlay is hidden and the back stack is popped to
					// remove the list.
					if (mFolderListView.getVisibility() == View.GONE
							|| getFragmentManager().findFragmentById(R.id.folder_list) == null) {
						mFolderListView.setVisibility(View.VISIBLE);
						ImgFileListFragment fragment = new ImgFileListFragment();
						Bundle bundle = new Bundle();
						// The folder list gets this fragment as its target, to call
						// setFileList(position) back when a folder is picked.
						fragment.setTargetFragment(ImgFileDetailFragment.this, 0);
						// The cast requires LocalImgFileList to return an ArrayList, and
						// FileTraversal must be Parcelable to go into the bundle.
						bundle.putParcelableArrayList("list",(ArrayList<FileTraversal>)localList);
						fragment.setArguments(bundle);
						getFragmentManager().beginTransaction().replace(R.id.folder_list, fragment).addToBackStack(null).commit();
					} else {
						mFolderListView.setVisibility(View.GONE);
						getFragmentManager().popBackStack();
					}
				}
			}
		});
		// Swallows every touch on the folder overlay so that taps do not reach the grid underneath
		// it, while the folder list is shown; once the list is gone the overlay is hidden.
		mFolderListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (getFragmentManager().findFragmentById(R.id.folder_list) == null) {
					mFolderListView.setVisibility(View.GONE);
					return false;
				}
				return true;
			}
		});
	}

	/**
	 * With no folders, the folder label shows a no-photos message that suggests taking a picture
	 * instead. The adapter is set either way, so an empty grid still has an adapter.
	 */
	private void initImageLoader() {
		util = new ImageFileUtil(getActivity());
		localList = util.LocalImgFileList();
		if (!localList.isEmpty()) {
			fileTraversal = localList.get(0);
			mItems.clear();
			for (String imgPath : fileTraversal.getFileContent()) {
				mItems.addItem(new ListItem(imgPath));
			}
		}else{
			mFolderName.setText("相册中没有照片，您可以选择拍照上传！");
		}
		mGridView.setAdapter(mAdapter);
	}

	/**
	 * The action bar views belong to the activity, not to this fragment's layout; the avatar is
	 * hidden while the picker is shown.
	 */
	private void initActionBar() {
		TextView mLeftView = (TextView) getActivity().findViewById(R.id.left);
		mTitleView = (TextView) getActivity().findViewById(R.id.title);
		mRightView = (TextView) getActivity().findViewById(R.id.right);
		ImageView imageView = (ImageView) getActivity().findViewById(R.id.avatar);
		imageView.setVisibility(View.GONE);
		mLeftView.setText(R.string.back);
		mLeftView.setVisibility(View.VISIBLE);
		mLeftView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mFolderListView.setVisibility(View.GONE);
				getFragmentManager().popBackStack();
			}
		});
		mRightView.setText("发送");
		mRightView.setVisibility(View.VISIBLE);
		// Send stays disabled until at least one cell is ticked.
		mRightView.setEnabled(false);
		mRightView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each chosen path is scaled, saved to a new file name with the value 80 passed to
				// saveBitmapToSD, and collected. The event carries the new paths, not the
				// originals.
				List<String> images = new ArrayList<String>();
				for (String filePath : choiceImages) {
					Bitmap bitmap = BitmapUtil.getScaledBitmap(filePath);
					String localPath = createFileName();
					BitmapUtil.saveBitmapToSD(bitmap, 80, localPath);
					images.add(localPath);
				}
				EventBus bus = EventBusManager.getInstance();
				bus.post(new SendMessagesEvent(images));
				getFragmentManager().popBackStack();
			}
		});
	}
	/**
	 * Called by the folder list with an index into localList. It swaps the grid to that folder and
	 * shows the folder's name in both the title and the folder label, while ticks from other
	 * folders stay in choiceImages.
	 */
	public void setFileList(int position){
		mFolderListView.setVisibility(View.GONE);
		fileTraversal = localList.get(position);
		mTitleView.setText(fileTraversal.getFilename());
		mFolderName.setText(fileTraversal.getFilename());
		mItems.clear();
		for (String imgPath : fileTraversal.getFileContent()) {
			mItems.addItem(new ListItem(imgPath));
		}
		mGridView.setAdapter(mAdapter);
	}
	/**
	 * Builds "message_<conversation pk>_" + timestamp text + the value returned by
	 * getRandomNegative(10000) + ".jpg"; for conversation 7 the name starts "message_7_".
	 */
	private String createFileName() {
		return String.format("message_%d_%s.jpg", mConversationPk, 
				DateTimeUtil.dateToString(DateTimeUtil.fullDateFormatNoConn, new Date())
						+ DataUtil.getRandomNegative(10000));
	}

	/**
	 * Grid cell with a thumbnail and a checkbox; a tap anywhere on the cell toggles the tick.
	 */
	class ListItem extends GenericListItem<String> {
		static final int LAYOUT = R.layout.imgs_item;

		public ListItem(String data) {
			super(data, LAYOUT, false);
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
			ImageManager.imageLoader(getData(), image, true);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The toggle follows the checkbox's current state. The set and the count
					// change together, so they stay in step.
					if (checkBox.isChecked()) {
						choiceCount--;
						checkBox.setChecked(false);
						choiceImages.remove(getData());
					}else{
						choiceCount++;
						checkBox.setChecked(true);
						choiceImages.add(getData());
					}
					// The label reflects the count: none gives a disabled "发送", and three ticks
					// give "发送(3)张".
					if ( choiceCount == 0) {
						mRightView.setEnabled(false);
						mRightView.setText("发送");
					}else{
						mRightView.setEnabled(true);
						mRightView.setText(String.format("发送(%d)张", choiceCount));
					}
				}
			});
			// Cells are rebound when scrolled or when the folder changes, so the tick is restored
			// from choiceImages rather than left from the previous binding.
			if(choiceImages.contains(getData())){
				checkBox.setChecked(true);
			}else{
				checkBox.setChecked(false);
			}
		}
	}

	/**
	 * Returns 0, so the parcel is not marked as holding file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}
}
