/*
 * Shows the picture grid's album folders as a list and switches the grid to the folder the user
 * taps. In onCreate it takes the folder list from its "list" argument. It takes the grid fragment
 * from its target. onActivityCreated builds one row per folder in list order, so a row's position
 * is also that folder's index in the grid fragment's own list. A click passes that position to
 * setFileList and pops this fragment off the back stack. onDestroy then hides the grid fragment's
 * folder panel.
 */
package com.alvitra.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.model.FileTraversal;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;

import java.util.HashMap;
import java.util.List;

public class ConversationChooseAlbumFragment extends BaseListFragment {
	
	/**
	 * Folder list read from the arguments; if it is null, the list is shown with no rows.
	 */
	List<FileTraversal> localList;
	ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
	GenericListAdapter mAdapter = new GenericListAdapter(mItems);
	ConversationChoosePicsFragment fragment;
	
	public ConversationChooseAlbumFragment() {
		super();
	}
	
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The target fragment is the grid fragment itself; it is used directly for callbacks, so
		// the target and the "list" argument must be set before this fragment is added.
		fragment = (ConversationChoosePicsFragment) this.getTargetFragment();
		localList = this.getArguments().getParcelableArrayList("list");
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_list, null);
		ThemeUtil.applyTheme(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Clearing first keeps rows from doubling if this callback runs again on the same fragment
		// instance.
		mItems.clear();
		if (localList != null) {
			for (int i=0; i<localList.size(); i++){
				HashMap<String,String> map = new HashMap<String,String>();
				// Row label for the folder's size: the number of paths it holds followed by a
				// fixed suffix character, so a folder with 12 images shows "12" plus the suffix.
				map.put("filecount", localList.get(i).getFileContent().size()+"张");
				// The folder's first image path is used as its cover thumbnail.
				map.put("imgpath", localList.get(i).getFileContent().get(0)==null?null:localList.get(i).getFileContent().get(0));
				map.put("filename", localList.get(i).getFilename());
				mItems.addItem(new ListItem(map));
			}
		}
		this.setListAdapter(mAdapter);
	}

	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Row positions match indexes in the target's folder list, so position 2 makes the grid
		// show the third folder.
		fragment.setFileList(position);
		// Popping removes this fragment, which leads to onDestroy below hiding the panel.
		getFragmentManager().popBackStack();
	}
	
	/**
	 * A single row's data is a map keyed "filecount", "imgpath" and "filename", filled in
	 * onActivityCreated.
	 */
	static class ListItem extends GenericListItem<HashMap<String,String>> {

		final static int LAYOUT = R.layout.img_folder_adapter ; 
		
		public ListItem(HashMap<String,String> data) {
			super(data, LAYOUT,false);
		}

		@Override
		public boolean isInteractive() {
			return false;
		}
		
		@Override
		public void prepareView(View view) {
			super.prepareView(view);
				
			ImageView filePhoto = (ImageView) view.findViewById(R.id.filephoto_imgview);
			TextView fileName = (TextView) view.findViewById(R.id.filename_textview);
			TextView fileCount = (TextView) view.findViewById(R.id.filecount_textview);
			// Loads the cover image asynchronously or from cache, per ImageManager, into the row's
			// thumbnail view.
			ImageManager.imageLoader(getData().get("imgpath"), filePhoto);
			fileName.setText(getData().get("filename"));
			fileCount.setText(getData().get("filecount"));
		}
	}
	
	public void onDestroy() {
		super.onDestroy();
		// Runs whenever this fragment is removed, whether by a row click, a second tap on the
		// folder name or Back, so the panel never stays open without its list.
		fragment.mFolderListView.setVisibility(View.GONE);
	}


}
