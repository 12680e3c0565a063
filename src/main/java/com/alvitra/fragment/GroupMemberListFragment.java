/*
 * Shows a list of group members passed in through the fragment arguments under "group_members",
 * one row per member with an avatar and a nickname. onCreate reads the list. onCreateView inflates
 * the layout, sets the host activity's title to the member count and hides its right button.
 * onActivityCreated fills the shared item collection and switches between the list and an empty
 * layout. The adapter wraps mItems from construction, so its rows are whatever MemberItem objects
 * bindData adds, and the left title bar button pops the back stack.
 */
package com.alvitra.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.greenDao.GroupMember;
import com.alvitra.utility.BitmapUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.view.RoundedImageView;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;
import com.alvitra.widget.SimpleListItemCollection;

import java.util.List;

public class GroupMemberListFragment extends BaseFragment implements
        View.OnClickListener {
    List<GroupMember> mGroupMembers;
    /**
     * mItems and mAdapter are created together so the adapter always reads this same collection;
     * bindData clears and refills it rather than replacing it.
     */
    SimpleListItemCollection<MemberItem> mItems = new SimpleListItemCollection<MemberItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);
    ListView mListView;
    View mEmptyView;

    /**
     * Row wrapper for one GroupMember, built with the item_all_group_member layout and always
     * reporting itself as interactive.
     */
    static class MemberItem extends GenericListItem<GroupMember> {

        static final int LAYOUT = R.layout.item_all_group_member;

        public MemberItem(GroupMember data) {
            super(data, LAYOUT, true);
        }

        @Override
        public boolean isInteractive() {
            return true;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);

            final GroupMember item = getData();
            ViewHolder holder = null;

            // A recycled row view keeps its ViewHolder in its tag, so the findViewById lookups run
            // only the first time a view is bound; the instanceof check skips tags of any other
            // type.
            if (view.getTag() != null && (view.getTag() instanceof ViewHolder)) {
                holder = (ViewHolder) view.getTag();
            } else {
                holder = new ViewHolder();
                holder.avatar = (RoundedImageView) view.findViewById(R.id.avatar);
                holder.name = (TextView) view.findViewById(R.id.name);
                view.setTag(holder);
            }

            // A circular image generated from the nickname is passed to the loader along with the
            // header picture URL and the avatar view.
            ImageManager.imageLoader(item.getHeaderPicUrl(), holder.avatar,
                    BitmapUtil.createCircularImageByName(item.getNickname(), holder.avatar));

            holder.name.setText(item.getNickname());
        }

        class ViewHolder {
            RoundedImageView avatar;
            TextView name;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires arguments to be set; if the "group_members" key is absent the list stays null,
        // which bindData checks for.
        mGroupMembers = getArguments().getParcelableArrayList("group_members");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.frag_group_member_list, null);

        ThemeUtil.applyTheme(view);
        // initActionBar works on views owned by the host activity (title, left, right), not on
        // this fragment's layout, which initViews reads.
        initActionBar();
        initViews(view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        bindData();
    }

    private void initActionBar() {
        TextView title = (TextView) getActivity().findViewById(R.id.title);
        getActivity().findViewById(R.id.right).setVisibility(View.GONE);

        // group_member_count is a format string that receives the member count, so 5 members fills
        // its placeholder with 5.
        title.setText(String.format(getResources().getString(R.string.group_member_count),
                mGroupMembers.size()));

        getActivity().findViewById(R.id.left).setOnClickListener(this);
    }

    private void initViews(View view) {
        mListView = (ListView) view.findViewById(R.id.list);
        mEmptyView = view.findViewById(R.id.empty_layout);
    }

    private void bindData() {
        // With a null or empty list the adapter is never set and mItems is left as it was, so the
        // empty layout is chosen below.
        if (mGroupMembers != null && mGroupMembers.size() > 0) {
            mItems.clear();
            for (int i = 0; i < mGroupMembers.size(); i++) {
                mItems.addItem(new MemberItem(mGroupMembers.get(i)));
            }
            mListView.setAdapter(mAdapter);
        }

        // Visibility follows mItems rather than mGroupMembers, so it matches what the adapter
        // holds.
        if (mItems.count() == 0) {
            mListView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mListView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the left button is handled; any other id does nothing.
        switch (v.getId()) {
            case R.id.left:
                getFragmentManager().popBackStack();
                break;
        }
    }
}
