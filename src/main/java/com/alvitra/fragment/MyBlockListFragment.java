/*
 * Lists the followers that the local repository marks as blocked, and lets the doctor unblock one
 * through a long-press menu. initData rebuilds the rows from the repository and reattaches the
 * adapter; it runs when the activity is created and again on an UpdateBlockListEvent. A long press
 * records the row position in onCreateContextMenu. onMenuItemClick later reads that position to
 * post the unblock and drop the row, while a plain tap opens patient details.
 */
package com.alvitra.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.activity.PatientDetailActivity;
import com.alvitra.event.UpdateBlockListEvent;
import com.alvitra.greenDao.Follower;
import com.alvitra.greenDao.repository.FollowerRepository;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.BitmapUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.utility.ToastUtil;
import com.alvitra.view.RoundedImageView;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class MyBlockListFragment extends BaseListFragment implements MenuItem.OnMenuItemClickListener {

    /**
     * Row model behind mAdapter. Both are created with the fragment and reused every time initData
     * rebuilds the list.
     */
    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);
    /**
     * Row chosen by the last context menu. It is written in onCreateContextMenu and read in
     * onMenuItemClick, so it only has meaning after a long press.
     */
    int mCurrentPosition;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_block_names, null);
        ThemeUtil.applyTheme(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initActionBar();

        // Registering the list is what makes a long press call onCreateContextMenu.
        registerForContextMenu(getListView());
        initData();
    }

    private void initData() {
        List<Follower> followers = FollowerRepository.getBlockFollowerList();
        // Clearing first stops repeated calls, such as those from the update event, from
        // duplicating rows.
        mItems.clear();
        for(Follower follower : followers) {
            mItems.addItem(new BlockListItem(follower));
        }
        setListAdapter(mAdapter);
    }

    private void initActionBar() {
        getActivity().setTitle("患者黑名单");
        ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
        mLeftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back pops this fragment off the back stack instead of finishing the activity.
                getFragmentManager().popBackStack();
            }
        });
    }

    /**
     * Rows take taps (onListItemClick opens patient details) and long presses (the removal menu).
     */
    static class BlockListItem extends GenericListItem<Follower> {
        static final int LAYOUT = R.layout.patient_block_item;

        public BlockListItem(Follower data) {
            super(data, R.layout.patient_block_item, true);
        }

        @Override
        public boolean isInteractive() {
            return false;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            RoundedImageView avatarImage = (RoundedImageView) view.findViewById(R.id.avatar);
            TextView patientNameTV = (TextView) view.findViewById(R.id.patient_name);
            // The display name prefers a non-blank alias over the follower's name. The same string
            // is used to build the circular image passed to ImageManager as the fallback avatar.
            final String name = StringUtil.isNotBlank(getData().getAlias())?getData().getAlias():getData().getName();
            ImageManager.imageLoader(getData().getPicUrl(), avatarImage, BitmapUtil.createCircularImageByName(name, avatarImage));
            patientNameTV.setText(name);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        MobclickAgent.onEvent(myHandler.activity, "Block_list_Reset");
        // The row is removed right away, before the server answers. If the request fails, only a
        // toast appears, and the row comes back only when initData runs again.
        Follower follower = (Follower) mItems.getItem(mCurrentPosition).getData();
        postDoctorUnblock(follower);
        mItems.removeItem(mItems.getItem(mCurrentPosition));
        mAdapter.notifyDataSetChanged();
        // Returning false leaves the click unconsumed, so Android still passes it on to the normal
        // context-item handling.
        return false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        mCurrentPosition = info.position;
        // Adds a single menu item with id 1, and the fragment itself is its click listener.
        MenuItem menuItem = menu.add(Menu.NONE, 1, 1, "移出");
        menuItem.setOnMenuItemClickListener(this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        MobclickAgent.onEvent(myHandler.activity, "Block_list_Select");
        Follower follower = (Follower) mItems.getItem(position).getData();
        Intent intent = new Intent(getActivity(), PatientDetailActivity.class);
        intent.putExtra("PATIENT_PK", follower.getId());
        startActivity(intent);
    }

    /**
     * Reloads from the repository whenever an UpdateBlockListEvent is delivered to this method.
     */
    public void onEvent(UpdateBlockListEvent event) {
        initData();
    }

    private void postDoctorUnblock(final Follower follower) {
        final long doctorPK = DoctorProfile.getPK();
        KKHVolleyClient.newConnection(String.format("doctors/%d/followers/%d/doctorunblock/", doctorPK, follower.getId()))
                .doPost(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        // On success the local follower is marked unblocked and stamped with the
                        // current time in seconds (milliseconds divided by 1000), then written
                        // back through the repository.
                        follower.setIsBlock(false);
                        follower.setTs(new Date().getTime() / 1000);
                        FollowerRepository.update(follower.getId(), FollowerRepository.convertFollowerForUpdateBlock(follower));

                    }
                    @Override
                    public void failure(boolean networkError, int statusCode, String message, JSONObject data) {
                        super.failure(networkError, statusCode, message, data);
                        ToastUtil.showMidShort(MyBlockListFragment.this.getActivity(), "移出失败");
                    }
                });
    }
}
