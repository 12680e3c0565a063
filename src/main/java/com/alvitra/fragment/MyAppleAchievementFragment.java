/*
 * Shows the apple achievement levels as a read-only list. bindData loads an int array of required
 * counts, one entry per level, and adds one item for each index. Each item uses its index to pick
 * the level's image from that count, a description from DESC_FOR_LEVELS and a "quantity required"
 * line with the count colored green. Items at index 6 and above get the golden background; the
 * rest get white.
 */
package com.alvitra.fragment;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.model.Gift;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;

public class MyAppleAchievementFragment extends BaseListFragment {
    
    /**
     * The adapter wraps this collection, so bindData clears and refills mItems before calling
     * setListAdapter.
     */
    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);
    /**
     * Filled in bindData and read by index in every item, so it must be loaded before any row is
     * drawn.
     */
    int[] countForLevels;


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_apple_map, null);
        // 设置主题
        ThemeUtil.applyTheme(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initActionBar();
        bindData();
    }

    private void bindData() {
        countForLevels = Gift.getArrayResource(Gift.ResourceType.ACHIEVEMENT);
        mItems.clear();
        for (int i = 0; i < countForLevels.length; i++) {
            mItems.addItem(new AppleLevelItem(i));
        }
        setListAdapter(mAdapter);
    }

    private void initActionBar() {
        getActivity().setTitle(R.string.apple_achievement);
        ImageView leftView = (ImageView) getActivity().findViewById(R.id.left);
        TextView rightView = (TextView) getActivity().findViewById(R.id.right);
        leftView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getActivity().finish();
                // Finishes the activity and replaces the default exit transition with a slide-out
                // toward the bottom.
                getActivity().overridePendingTransition(0, R.anim.slide_out_to_bottom);
            }

        });
        rightView.setVisibility(View.INVISIBLE);
    }

    private class AppleLevelItem extends GenericListItem<Integer> {
        static final int LAYOUT = R.layout.apple_level_item;
        /**
         * Loaded by each item. It is indexed with the same level index as countForLevels, so it
         * needs at least as many entries.
         */
        final String[] descForLevels = ResUtil.getStringArray(R.array.DESC_FOR_LEVELS);

        public AppleLevelItem(int i) {
            super(i, LAYOUT, true);
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            ImageView appleLevelImage = (ImageView) view.findViewById(R.id.apple_level_img);
            TextView appleLevelDescView = (TextView) view.findViewById(R.id.apple_level_desc_show);
            TextView appleLevelCountView = (TextView) view.findViewById(R.id.apple_level_count_show);
            // getData() holds the level index given to the constructor, not the count.
            if (getData() >= 6) {
                view.findViewById(R.id.out_layout).setBackgroundColor(ResUtil.getResources().getColor(R.color.golden_apple_color));
            } else {
                view.findViewById(R.id.out_layout).setBackgroundColor(ResUtil.getResources().getColor(R.color.white_bd));
            }
            appleLevelImage.setImageDrawable(Gift.getAppleLevelImage(countForLevels[getData()]));
            appleLevelDescView.setText(descForLevels[getData()]);
            String descStr = String.format(ResUtil.getStringRes(R.string.quantity_required), countForLevels[getData()]);
            changeColor(appleLevelCountView, descStr);
        }
        
        /**
         * Looks for the first place the level's count appears in the formatted text and starts a
         * green span there. For a count of 50 in "需要50个", the span starts at index 2. If the
         * number is not found, the view's text is left unchanged.
         */
        private void changeColor(TextView view, String name) {
            String countForLevel = String.valueOf(countForLevels[getData()]);
            int index = name.indexOf(countForLevel);
            if (index != -1) {
                SpannableStringBuilder style=new SpannableStringBuilder(name);
               style.setSpan(new ForegroundColorSpan(ResUtil.getResources().getColor(R.color.apple_green)),index,index + countForLevel.length() + 1,Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
               view.setText(style);
            }
        }

        /**
         * Returns false so the adapter treats level rows as display-only.
         */
        @Override
        public boolean isInteractive() {
            return false;
        }
    }

}
