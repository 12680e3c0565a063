/*
 * Lists the universities of one province and hands the tapped one back to the calling activity.
 * onCreate reads the province pk; onActivityCreated sets the title and back arrow, then requests
 * provinces/{pk}/universities/. On success the response is parsed into a Region and bindData
 * rebuilds mItems as UniversityItem rows, flagging the last one. A tap puts SCHOOL_PK and
 * SCHOOL_NAME into a RESULT_OK intent and finishes the activity.
 */
package com.alvitra.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.Region;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;

import org.json.JSONObject;

public class UniversitiesFragment extends BaseListFragment {

    long provincePk;
    Region region;

    /**
     * Backs mAdapter; bindData clears and refills it before setting the adapter.
     */
    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to 0 when no "PK" argument is given, which makes the request go to
        // provinces/0/universities/.
        provincePk = getArguments().getLong("PK", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_provinces, null);
        ThemeUtil.applyTheme(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initActionBar();
        getUniversities();
    }

    private void initActionBar() {
        this.getActivity().setTitle(R.string.university);
        ImageView leftView = (ImageView) getActivity().findViewById(R.id.left);
        leftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back arrow pops the fragment back stack instead of finishing the activity.
                getFragmentManager().popBackStack();
            }
        });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The list position indexes mItems directly, since the adapter is built on that same
        // collection.
        Region r = (Region) mItems.getItem(position).getData();
        Intent intent = new Intent();
        intent.putExtra("SCHOOL_PK", r.getPk());
        intent.putExtra("SCHOOL_NAME", r.getName());
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    private void getUniversities() {
        KKHVolleyClient.newConnection(String.format("provinces/%d/universities/", provincePk))
                .doGet(new KKHIOAgent(getActivity(), KKHIOAgent.CENTER_LOADING) {
                    @Override
                    public void success(JSONObject json) {
                        // Each successful response replaces region and rebuilds the whole list.
                        region = new Region(json, true);
                        bindData();
                    }
                });
    }

    private void bindData() {
        mItems.clear();
        // The adapter is set even when the list ends up empty.
        if (region != null) {
            for (int i = 0; i < region.getList().size(); i++) {
                // Only the final entry gets true: with three universities, indices 0 and 1 get
                // false and index 2 gets true.
                if (i == region.getList().size() - 1) {
                    mItems.addItem(new UniversityItem((Region) region.getList().get(i), true));
                } else {
                    mItems.addItem(new UniversityItem((Region) region.getList().get(i), false));
                }
            }
        }
        setListAdapter(mAdapter);
    }

    /**
     * One clickable row showing a Region's name, with a bottom divider on every row except the
     * last.
     */
    public static class UniversityItem extends GenericListItem<Region> {
        boolean isLastOne;
        final static int LAYOUT = R.layout.university_item;

        public UniversityItem(Region region, boolean isLastOne) {
            super(region, LAYOUT, true);
            this.isLastOne = isLastOne;
        }

        @Override
        public boolean isInteractive() {
            return true;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            TextView nameView = (TextView) view.findViewById(R.id.name_show);
            View dividerView = view.findViewById(R.id.footer_divider);
            nameView.setText(getData().getName());
            // The divider is set in both branches, so a row's state never depends on what it
            // showed before.
            if (isLastOne) {
                dividerView.setVisibility(View.GONE);
            } else {
                dividerView.setVisibility(View.VISIBLE);
            }
        }
    }
}
