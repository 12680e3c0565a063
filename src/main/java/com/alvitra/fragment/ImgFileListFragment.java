/*
 * Shows one row per image folder from the "list" argument, each with a thumbnail, folder name and
 * file count, and hands the chosen row's position back to the target detail fragment. The rows are
 * built once the activity exists and are held in mItems, which the adapter wraps. A tap reports
 * the row's position to the detail fragment and pops this list off the back stack. When this
 * fragment is destroyed, it hides the detail fragment's folder list view.
 */
package com.alvitra.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.model.FileTraversal;
import com.alvitra.utility.ImageFileUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;
import com.alvitra.widget.IImgCallBack;

import java.util.HashMap;
import java.util.List;

public class ImgFileListFragment extends BaseListFragment {

	/**
	 * Row store that backs mAdapter; it is cleared and refilled in onActivityCreated.
	 */
	ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
	GenericListAdapter mAdapter = new GenericListAdapter(mItems);
	ImgFileDetailFragment fragment;
	
	ImageFileUtil util;
	List<FileTraversal> localList;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		util=new ImageFileUtil(getActivity());
		// The detail fragment is the target fragment and is used later to report the selection
		// and to hide its folder list.
		fragment=(ImgFileDetailFragment) getTargetFragment();
		// Row positions follow the order of this list, so a clicked position is also an index into
		// it.
		localList=getArguments().getParcelableArrayList("list");
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_list, null);
		
		ThemeUtil.applyTheme(v);
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Clearing first keeps rows from being added twice if the activity is created again for
		// this same fragment instance.
		mItems.clear();
		if(localList!=null){
		for (int index = 0; index < localList.size(); index++) {
			HashMap<String, String> hashmap = new HashMap<String, String>();
			// The count is the folder's entry count followed by a fixed suffix, so a folder with 3
			// files shows "3" plus the suffix.
			hashmap.put("filecount", localList.get(index).getFileContent().size()+ "张");
			// The folder's first entry is used as the thumbnail path.
			if (localList.get(index).getFileContent().get(0) == null) {
				hashmap.put("imgpath", null);
			} else {
				hashmap.put("imgpath", localList.get(index).getFileContent().get(0));
			}
			hashmap.put("filename", localList.get(index).getFilename());
			mItems.addItem(new ListItem(hashmap));
		}
		}
		setListAdapter(mAdapter);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Rows were added in list order, so position 2 selects the third folder in localList.
		fragment.setFileList(position);
		getFragmentManager().popBackStack();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// This runs however the fragment leaves, whether after a tap or through a plain back
		// press.
		fragment.mFolderListView.setVisibility(View.GONE);
	}


	/**
	 * Non-interactive row that binds one folder's map of values to the folder row layout.
	 */
	class ListItem extends GenericListItem<HashMap<String, String>> {

		static final int LAYOUT = R.layout.img_folder_adapter;

		public ListItem(HashMap<String, String> data) {
			super(data, LAYOUT, false);
		}

		@Override
		public boolean isInteractive() {
			return false;
		}
		
		

		@Override
		public void prepareView(View v) {
			super.prepareView(v);
			ImageView filephoto_imgview = (ImageView) v
					.findViewById(R.id.filephoto_imgview);
			TextView filename_textview = (TextView) v
					.findViewById(R.id.filename_textview);
			TextView filecount_textview = (TextView) v
					.findViewById(R.id.filecount_textview);

			// The thumbnail is loaded through util, and the callback puts the decoded bitmap on
			// the ImageView it is handed.
			util.imgExcute(filephoto_imgview,
					new IImgCallBack() {

						@Override
						public void resultImgCall(ImageView iv, Bitmap img) {
							iv.setImageBitmap(img);
						}
					}, getData().get("imgpath"));
			filename_textview.setText(getData().get("filename"));
			filecount_textview.setText(getData().get("filecount"));
		}

	}
}
