/*
 * Shows a list of tags already held in the fragment arguments, with no network request, and
 * reports which row was chosen. Rows are built from the Tag passed as tag_broadcast and shown
 * through an adapter over mItem. A click logs the choice, hands the row position to
 * BroadcastArticlePreviewFragment and pops back to the previous fragment. TagItem, the row type,
 * is also used by BroadcastSelectTagFragment.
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
import com.alvitra.model.Tag;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BroadcastTagsFragment extends BaseListFragment {
    Tag mTagBroadcast;
    public static final String BROADCAST_TAGS = "BROADCAST_TAGS";
    ComplexListItemCollection<GenericListItem> mItem = new ComplexListItemCollection<GenericListItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItem);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs a Parcelable Tag under tag_broadcast; its getList supplies the rows in
        // onActivityCreated.
        mTagBroadcast = getArguments().getParcelable("tag_broadcast");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_list_tag, null);
        ThemeUtil.applyTheme(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initActionBar();
        List<Tag> tagList = mTagBroadcast.getList();
        // A null list leaves the items untouched and attaches no adapter.
        if (tagList != null) {
            mItem.clear();
            for (Tag tag : tagList) {
                mItem.addItem(new TagItem(tag));
            }
            setListAdapter(mAdapter);
        }
    }

    private void initActionBar() {
        getActivity().setTitle(R.string.choose_tag_title);
        ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
        mLeftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back pops this fragment off the stack instead of finishing the activity, and the
                // right-hand action view is hidden while this list is shown.
                getFragmentManager().popBackStack();
            }
        });
        getActivity().findViewById(R.id.right).setVisibility(View.INVISIBLE);
    }
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        final Tag tagBroadcast = (Tag) mItem.getItem(position).getData();
        Map<String, String> logParams = new HashMap<String, String>();
        String tagName = "all";
        if (0L != tagBroadcast.getPk()) {
            tagName = tagBroadcast.getName();
        }
        logParams.put("tag", tagName);
        // The logged type is always ART here, unlike BroadcastSelectTagFragment, which logs the
        // broadcast's own type.
        logParams.put("type", "ART");
        MobclickAgent.onEvent(myHandler.activity, "Group_Message_Choose_Group", logParams);
        // Only the row position is handed over, not the tag, so it matches a tag only while the
        // receiver reads the list in the same order as mTagBroadcast.getList().
        BroadcastArticlePreviewFragment.setCurrentPosition(position);
        getFragmentManager().popBackStack();
    }

    public static class TagItem extends GenericListItem<Tag> {
        static final int LAYOUT = R.layout.tag_bc_item;
        public TagItem(Tag tag) {
            super(tag, LAYOUT, true);
        }

        @Override
        public boolean isInteractive() {
            return true;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            ThemeUtil.applyTheme(view);
            TextView fansCount = (TextView) view.findViewById(R.id.fans_count);
            TextView nameView = (TextView) view.findViewById(R.id.tag_name);
            // The patient count is shown in parentheses followed by a unit character, e.g. 8
            // patients gives (8)人, next to the tag name.
            fansCount.setText(String.format("(%d)人", getData().getPatientsCount()));
            nameView.setText(getData().getName());
        }
    }
}
