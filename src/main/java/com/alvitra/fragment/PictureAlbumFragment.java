/*
 * Lists album pictures in a grid, taking them either from the application session when the patient
 * id is 0 or from the server for a doctor's follower. onCreate reads the patient id and title from
 * the arguments, and onCreateView finds the views. onActivityCreated then sets the title and back
 * button, wires the grid listeners, and binds from the session or starts the request. A successful
 * request stores the list under the same session key the session path reads and then binds it, and
 * onDestroy clears that key only in the fetched case. Tapping a cell opens the zoom activity, and
 * scrolling shows the date of the top visible picture.
 */
package com.alvitra.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.activity.PictureAlbumZoomActivity;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.Album;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.DateTimeUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.view.ExpandableHeightGridView;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;

import java.util.List;

import org.json.JSONObject;

public class PictureAlbumFragment extends BaseFragment {
    ExpandableHeightGridView mGridView;
    View mEmptyView;
    View mDateLayout;
    TextView mDateShow;
    long mPatientId;
    /**
     * A value of 0 means no title was passed, and initActionBar then falls back to the patient
     * album title.
     */
    int mTitleResourceId;

    /**
     * mItems backs the adapter. bindData clears and refills it, and both grid listeners index into
     * it by position.
     */
    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments must be non-null. A missing PATIENT_PK reads as 0 and so selects the
        // session path.
        mPatientId = getArguments().getLong("PATIENT_PK");
        mTitleResourceId = getArguments().getInt("PARAMS_TITLE");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_picture_album, null);

        mGridView = (ExpandableHeightGridView) view.findViewById(R.id.grid_view);
        mDateLayout = view.findViewById(R.id.date_layout);
        mDateShow = (TextView) view.findViewById(R.id.date_show);
        mEmptyView = view.findViewById(android.R.id.empty);

        ThemeUtil.applyTheme(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initActionBar();
        initView();
        if (0L == mPatientId) {
            // This is a raw cast: whatever is stored under the key is taken to be a list of Album.
            // When nothing is stored, nothing is bound and the empty view keeps its layout
            // visibility.
            List<Album> albums = (List) MyApplication.getInstance().session.get("TAG_PICTURE_ALBUM");
            if (albums != null) {
                bindData(albums);
            }
        } else {
            getDoctorFollowersAlbum();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The entry is cleared only when this fragment fetched the list itself. A fragment opened
        // with patient id 0 only reads the entry and leaves it in place.
        if (0L != mPatientId) {
            MyApplication.getInstance().session.put("TAG_PICTURE_ALBUM", null);
        }
    }

    private void initView() {
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // i is the grid position, and it matches mItems because bindData adds the albums
                // in list order.
                Album album = (Album) mItems.getItem(i).getData();
                Intent intent = new Intent(getActivity(), PictureAlbumZoomActivity.class);
                intent.putExtra("TAG_PIC", album.getPicUrl());
                intent.putExtra("TAG_TS", album.getTs());
                // Tells the zoom activity that the picture comes from the history album, passing
                // the enum constant's name as a string.
                intent.putExtra("where_do_you_come_from",
                        PictureAlbumZoomActivity.FromWhere.HISTORY_ALBUM.name());
                startActivity(intent);
            }
        });

        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                // The date overlay is visible only while the grid is moving, for example during a
                // fling, and hides as soon as the scroll state becomes idle.
                if (i == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    mDateLayout.setVisibility(View.INVISIBLE);
                } else {
                    mDateLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // firstVisibleItem is the first visible position; the count check covers the callback firing
                // before items are bound or with an empty list.
                if (firstVisibleItem < mItems.count()) {
                    Album album = (Album) mItems.getItem(firstVisibleItem).getData();
                    mDateShow.setText(DateTimeUtil.convertTimeForAlbum(album.getTs()));
                }
            }
        });
    }

    private void initActionBar() {
        ImageView mLeftView;
        if (0L == mPatientId) {
            // Choosing the title works like this: a nonzero patient id gives the history album
            // title. With id 0, the passed title is used, or the patient album title when none was
            // passed.
            if (0 != mTitleResourceId) {
                getActivity().setTitle(mTitleResourceId);
            } else {
                getActivity().setTitle(R.string.patient_album);
            }
        } else {
            getActivity().setTitle(R.string.history_album);
        }
        // The back arrow lives in the host activity's layout, which is why this runs from
        // onActivityCreated. Tapping it finishes the whole activity.
        mLeftView = (ImageView) getActivity().findViewById(R.id.left);
        mLeftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });
    }

    private void getDoctorFollowersAlbum() {
        KKHVolleyClient.newConnection(
                String.format("doctors/%d/followers/%d/album/", DoctorProfile.getPK(),
                        mPatientId)).doGet(new KKHIOAgent() {
            @Override
            public void success(JSONObject json) {
                // The Album is built from the response's objects array, and getList yields the
                // individual Album entries that are both stored and bound.
                Album mAlbum = new Album(json.optJSONArray("objects"));
                // The list is saved before binding so that a fragment opened later with patient id
                // 0 can show the same list without a request.
                MyApplication.getInstance().session.put("TAG_PICTURE_ALBUM", mAlbum.getList());
                bindData(mAlbum.getList());
            }
        });

    }

    private void bindData(List<Album> albums) {
        // The empty view is toggled before the rebuild. With an empty list the grid still receives
        // the adapter, which then holds no items.
        if (albums.isEmpty()) {
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mEmptyView.setVisibility(View.GONE);
        }
        mItems.clear();
        for (Album album : albums) {
            mItems.addItem(new ImageItem(album));
        }
        // Setting the adapter on every bind makes the grid redraw from the rebuilt mItems.
        mGridView.setAdapter(mAdapter);
        mGridView.setSelection(mGridView.getBottom());
    }

    private static class ImageItem extends GenericListItem<Album> {
        public ImageItem(Album album) {
            super(album, LAYOUT, true);
        }

        static final int LAYOUT = R.layout.album_image_item;

        @Override
        public boolean isInteractive() {
            return true;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            Album album = getData();

            ImageView imageView = (ImageView) view.findViewById(R.id.image);

            // Grid cells load the thumbnail URL, while a tap sends the full picture URL to the
            // zoom activity.
            ImageManager.imageLoader(album.getPicThumbnail(), imageView);
        }


    }
}
