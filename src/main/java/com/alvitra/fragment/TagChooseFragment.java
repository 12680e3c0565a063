/*
 * Lists the doctor's tags as a checklist for one patient, given by the PATIENT_PK argument. The
 * checked set is the tag-id list taken from the session, changed in place by row clicks and posted
 * in full on save. The last row is a footer that opens TagAddActivity with request code 100 and
 * passes it the names of all loaded tags. When that activity returns OK, any positive new tag id
 * is checked and the tags are fetched again. Save starts disabled and is enabled by the first row
 * click; a successful save finishes the activity with a result.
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

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.activity.TagAddActivity;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.Tag;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONObject;

public class TagChooseFragment extends BaseListFragment {

    TextView mRightView;

    long mPatientId;
    /**
     * Read from the session without a null check, so it must be stored before onCreate. It serves
     * as the live selection.
     */
    ArrayList<Long> mTagIdsAlreadyExisting;

    /**
     * Names of all loaded tags; a fresh list is created on every successful fetch.
     */
    ArrayList<String> mTagNamesAlreadyExisting;
    ComplexListItemCollection<TagItem> mTagItems = new ComplexListItemCollection<TagItem>();
    GenericListAdapter mTagAdapter = new GenericListAdapter(mTagItems);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPatientId = this.getArguments().getLong("PATIENT_PK");
        mTagIdsAlreadyExisting = (ArrayList<Long>) MyApplication.getInstance().session.get("TAG_TAG_IDS_ALREADY_EXISTING");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.frag_list, null);
        ThemeUtil.applyTheme(mView);
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initActionBar();
        // Added as a footer, this row always occupies the last position, which onListItemClick
        // relies on.
        View footView = SystemServiceUtil.getLayoutInflater().inflate(R.layout.foot_view_patient_tag, null);
        this.getListView().addFooterView(footView);
        getTags();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MyApplication.getInstance().session.put("TAG_TAG_NAMES_ALREADY_EXISTING", null);
    }

    private void initData() {
        mTagNamesAlreadyExisting = new ArrayList<String>();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Any click, including the footer, enables Save.
        mRightView.setEnabled(true);
        ImageView tickImage = (ImageView) v.findViewById(R.id.tick_img);
        // The last row is the footer that opens the "add tag" screen
        if (position == (this.getListView().getCount() - 1)) {
            MobclickAgent.onEvent(myHandler.activity, "Tag_Add_Click");
            Intent intent = new Intent(this.getActivity(), TagAddActivity.class);
            intent.putExtra("TAG_FROM_TAG_CHOOSE", true);
            intent.putStringArrayListExtra("TAG_TAG_NAMES_ALREADY_EXISTING", mTagNamesAlreadyExisting);
            startActivityForResult(intent, 100);

        } else {
            Tag tag = mTagItems.getItem(position).getData();
            if (mTagIdsAlreadyExisting.contains(tag.getPk())) {
                MobclickAgent.onEvent(myHandler.activity, "Patient_Tag_Unchoose");
                // Removes the tag's pk by value, not by position.
                mTagIdsAlreadyExisting.remove(Long.valueOf(tag.getPk()));
                // The tick is changed on the clicked row directly, since the adapter is not
                // notified.
                tickImage.setVisibility(View.GONE);
            } else {
                MobclickAgent.onEvent(myHandler.activity, "Patient_Tag_Choose");
                mTagIdsAlreadyExisting.add(tag.getPk());
                tickImage.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // A missing TAG_ID reads as 0 and is ignored. A positive id is checked before the
            // reload, so the new tag appears ticked. The request code is not checked.
            long tagId = data.getLongExtra("TAG_ID", 0);
            if (tagId > 0) {
                mTagIdsAlreadyExisting.add(tagId);
            }
            getTags();
        }
    }

    private void getTags() {
        // Each success clears the rows, makes a fresh name list, rebuilds both from the response,
        // stores the names in the session and sets the adapter.
        KKHVolleyClient.newConnection(String.format("doctors/%s/tags/", DoctorProfile.getPK())).doGet(new KKHIOAgent(getActivity(), KKHIOAgent.TITLE_LOADING) {
            @Override
            public void success(JSONObject json) {
                Tag mTags = new Tag(json);
                mTagItems.clear();
                initData();
                for (Tag tags : mTags.getList()) {
                    mTagNamesAlreadyExisting.add(tags.getName());
                    mTagItems.addItem(new TagItem(tags));
                }
                MyApplication.getInstance().session.put("TAG_TAG_NAMES_ALREADY_EXISTING", mTagNamesAlreadyExisting);
                setListAdapter(mTagAdapter);
            }
        });
    }

    private void initActionBar() {
        this.getActivity().setTitle(R.string.title_patient_tag);
        ImageView leftView = (ImageView) this.getActivity().findViewById(R.id.left);
        mRightView = (TextView) this.getActivity().findViewById(R.id.right);

        leftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobclickAgent.onEvent(myHandler.activity, "Patient_Tag_Cancel");
                TagChooseFragment.this.getActivity().finish();
            }
        });

        mRightView.setText(R.string.save);
        mRightView.setVisibility(View.VISIBLE);
        mRightView.setEnabled(false);

        mRightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(myHandler.activity, "Patient_Tag_Save");
                updateTags();
            }
        });
    }

    private void updateTags() {
        // POSTs to doctors/{doctor pk}/followers/{mPatientId}/tags/update/ with the full checked
        // list as its toString, for example "[5, 9]".
        KKHVolleyClient.newConnection(
                String.format("doctors/%s/followers/%s/tags/update/", DoctorProfile.getPK(), mPatientId))
                .addParameter("tag_list", mTagIdsAlreadyExisting.toString()).doPost(new KKHIOAgent(getFragmentManager(), LoadingDialog.class) {
                    @Override
                    public void success(JSONObject json) {
                        MyHandlerManager.finishActivityReturnResult(myHandler);
                    }
                });
    }

    /**
     * The tick is shown when the tag's pk is in the checked list. This is recomputed on every
     * bind.
     */
    private class TagItem extends GenericListItem<Tag> {
        static final int LAYOUT = R.layout.tag_choose_item;

        public TagItem(Tag tags) {
            super(tags, LAYOUT, true);
        }

        @Override
        public boolean isInteractive() {
            return true;
        }

        @Override
        public void prepareView(View mView) {
            super.prepareView(mView);
            Tag tags = (Tag) this.getData();
            TextView tagNameView = (TextView) mView.findViewById(R.id.tag_name);
            ImageView tickImage = (ImageView) mView.findViewById(R.id.tick_img);
            tagNameView.setText(tags.getName());
            if (mTagIdsAlreadyExisting.contains(tags.getPk())) {
                tickImage.setVisibility(View.VISIBLE);
            } else {
                tickImage.setVisibility(View.GONE);
            }
        }
    }
}
