/*
 * Lists the doctor's patient tags and sends one commodity or one package recommendation to every
 * patient under a chosen tag. The intent supplies either a commodity pk or a package id, and each
 * resume refetches the tag list. Tapping a tag that has patients stores its pk in mCurrentTagPk
 * and shows an in-layout confirmation panel. Confirming picks the commodity or package request by
 * which id is non-zero. On success both requests post two bus events and finish the screen, while
 * empty tags and the placeholder row lead to the tag edit and tag add screens.
 */
package com.alvitra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.event.FinishCommodityChoosePatientEvent;
import com.alvitra.event.Toast4ShareCommodity2PatientEvent;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.Tag;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 根据标签选择发送的患者
 */
public class CommodityChoosePatientByTagActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Rebuilt by getTags on every response and read by position in the click handler, so list
     * positions always match the adapter rows.
     */
    ComplexListItemCollection<TagItem> mItems = new ComplexListItemCollection<>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);

    View mDialogLayout;
    TextView mTips4DialogView;

    ListView mListView;

    /**
     * mCurrentTagPk holds the tag picked for the open confirmation panel and is read only when the
     * sure button is pressed.
     */
    long mCommodityPk, mCurrentTagPk;
    int mPackageId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_4_commodity_choose_patient_by_tag);

        checkParam();

        initActionBar();
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Fetching here rather than in onCreate reloads the list on every return to this screen,
        // so changes made in the tag edit or add screens show up.
        getTags();
    }

    private void checkParam(){
        // A missing extra gives 0, and onClick treats 0 as "not supplied" when choosing which
        // request to send.
        mCommodityPk = getIntent().getLongExtra("commodity_pk", 0);
        mPackageId = getIntent().getIntExtra("package_id", 0);
    }

    private void initActionBar(){
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(R.string.patient_tags);
        findViewById(R.id.left).setOnClickListener(this);
    }

    private void initViews(){
        mListView = (ListView) findViewById(R.id.list);
        mDialogLayout = findViewById(R.id.dialog_layout);
        mTips4DialogView = (TextView) findViewById(R.id.tips_4_dialog);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Tag item = mItems.getItem(position).getData();
                if (item != null){
                    if (item.getType() == Tag.TagItemType.ITEM){
                        // Only tags with at least one patient open the confirmation panel; a tag
                        // with zero patients opens its editor instead, carrying its pk and name.
                        if (item.getPatientsCount() > 0){
                            mCurrentTagPk = item.getPk();
                            mDialogLayout.setVisibility(View.VISIBLE);
                            // The tag name is trimmed and passed to maxLengthWithEllipsis with a
                            // limit of 4 before being formatted into the confirmation text.
                            mTips4DialogView.setText(String.format(
                                    ResUtil.getStringRes(R.string.sure_2_recommend_2_this_tag),
                                    StringUtil.maxLengthWithEllipsis(item.getName().trim(), 4)));
                        }else{
                            Intent intent = new Intent(CommodityChoosePatientByTagActivity.this, TagEditActivity.class);
                            intent.putExtra("TAG_ID", item.getPk());
                            intent.putExtra("TAG_NAME", item.getName());
                            startActivity(intent);
                        }
                    }else if (item.getType() == Tag.TagItemType.NEW){
                        Intent intent = new Intent(CommodityChoosePatientByTagActivity.this, TagAddActivity.class);
                        // The session entry for existing tag ids is reset to an empty list before
                        // the add screen starts.
                        MyApplication.getInstance().session.put("TAG_TAG_IDS_ALREADY_EXISTING",
                                new ArrayList<Long>());
                        startActivity(intent);
                    }
                }
            }
        });
        // A tap on the backdrop closes the panel; the tips text has no matching case in onClick,
        // but its listener makes it clickable, so taps on it are consumed and do not close the
        // panel.
        mDialogLayout.setOnClickListener(this);
        mTips4DialogView.setOnClickListener(this);
        findViewById(R.id.sure_btn_4_dialog).setOnClickListener(this);
        findViewById(R.id.cancel_btn_4_dialog).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.left:
                finish();
                break;
            case R.id.dialog_layout:
            case R.id.cancel_btn_4_dialog:
                mDialogLayout.setVisibility(View.GONE);
                break;
            case R.id.sure_btn_4_dialog:
                mDialogLayout.setVisibility(View.GONE);
                // Exactly one id must be non-zero: commodity_pk 12 with package_id 0 sends the
                // commodity request, and if both or neither are set the panel just closes and
                // nothing is posted.
                if (mCommodityPk != 0 && mPackageId == 0){
                    postDoctorRecommendCommodities(mCurrentTagPk);
                }else if (mPackageId != 0 && mCommodityPk == 0){
                    postDoctorRecommendPackage(mCurrentTagPk);
                }
                break;
        }
    }

    /**
     * Wraps the single tag pk in a one-element JSON array, so 7 becomes [7], the list form the
     * request expects.
     */
    private JSONArray getTagPks(long tagId){
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(tagId);
        return jsonArray;
    }

    private void getTags(){
        KKHVolleyClient.newConnection(String.format("doctors/%s/tags/", DoctorProfile.getPK()))
                .doGet(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject response) {
                        // A missing or empty tag_list leaves the collection empty, which leads to
                        // the placeholder row below.
                        JSONArray tagArray = response.optJSONArray("tag_list");
                        // Clearing first keeps repeated resumes from appending duplicate rows.
                        mItems.clear();
                        if (tagArray != null && tagArray.length() > 0){
                            for (int i = 0;i < tagArray.length();i++){
                                JSONObject tagObj = tagArray.optJSONObject(i);
                                // Missing fields fall back to the org.json opt defaults, 0 for
                                // numbers and an empty string for text.
                                Tag tag = new Tag(tagObj.optLong("pk"), tagObj.optString("name"),
                                        tagObj.optInt("patients_count"), tagObj.optString("hex"));
                                tag.setType(Tag.TagItemType.ITEM);
                                mItems.addItem(new TagItem(tag));
                            }
                        }
                        // The placeholder "new" row is added only when the server returned no
                        // tags, so the list is never empty.
                        if (mItems.count() == 0){
                            Tag newTag = new Tag();
                            newTag.setType(Tag.TagItemType.NEW);
                            mItems.addItem(new TagItem(newTag));
                        }
                        mListView.setAdapter(mAdapter);
                    }
                });
    }

    private void postDoctorRecommendCommodities(long tagId) {
        // Sends the commodity pk, the doctor pk, an empty patient list and the one-tag list; the
        // agent is built with this activity and a loading title.
        KKHVolleyClient.newConnection("qpgshop/recommendations/")
                .addParameter("commodity_pk", mCommodityPk)
                .addParameter("doctor_pk", DoctorProfile.getPK())
                .addParameter("patients_list", new JSONArray())
                .addParameter("tags_pk_list", getTagPks(tagId)).doPost(
                new KKHIOAgent(CommodityChoosePatientByTagActivity.this, KKHIOAgent.TITLE_LOADING) {

                    @Override
                    public void success(JSONObject response) {
                        // Events and finish happen only while the application still tracks this
                        // activity.
                        if (CommodityChoosePatientByTagActivity.this != null
                                && MyApplication.getInstance().hasActivity(
                                CommodityChoosePatientByTagActivity.this)) {
                            eventBus.post(new FinishCommodityChoosePatientEvent());
                            eventBus.post(new Toast4ShareCommodity2PatientEvent());
                            finish();
                        }
                    }
                }, myHandler, true);
    }

    /**
     * Same request and success handling as the commodity version, but the package id goes under
     * package_pk.
     */
    private void postDoctorRecommendPackage(long tagId){
        KKHVolleyClient.newConnection("qpgshop/recommendations/")
                .addParameter("package_pk", mPackageId)
                .addParameter("doctor_pk", DoctorProfile.getPK())
                .addParameter("patients_list", new JSONArray())
                .addParameter("tags_pk_list", getTagPks(tagId)).doPost(
                new KKHIOAgent(CommodityChoosePatientByTagActivity.this, KKHIOAgent.TITLE_LOADING) {

                    @Override
                    public void success(JSONObject response) {
                        if (CommodityChoosePatientByTagActivity.this != null
                                && MyApplication.getInstance().hasActivity(
                                CommodityChoosePatientByTagActivity.this)) {
                            eventBus.post(new FinishCommodityChoosePatientEvent());
                            eventBus.post(new Toast4ShareCommodity2PatientEvent());
                            finish();
                        }
                    }
                }, myHandler, true);
    }

    /**
     * One row type serves both real tags and the placeholder, switching between two sub-layouts of
     * the same layout.
     */
    class TagItem extends GenericListItem<Tag>{

        public TagItem(Tag data) {
            super(data, LAYOUT, false);
        }

        @Override
        public boolean isInteractive() {
            return false;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);

            Tag itemData = getData();
            ViewHolder viewHolder = null;
            // A recycled row reuses the holder stored in its view tag; a fresh view gets a new
            // holder, which stores itself in that tag.
            if (view.getTag() != null && view.getTag() instanceof ViewHolder){
                viewHolder = (ViewHolder) view.getTag();
            }else{
                viewHolder = new ViewHolder(view);
            }
            // Both sub-layouts get their visibility set on every bind, because a recycled view may
            // still show the other kind of row.
            if (itemData.getType() == Tag.TagItemType.ITEM){
                viewHolder.itemLayout.setVisibility(View.VISIBLE);
                viewHolder.newTagLayout.setVisibility(View.GONE);

                viewHolder.tagNameView.setText(itemData.getName());
                // The patient count is passed as the format argument of the string resource.
                viewHolder.tagPatientCountView.setText(ResUtil.getStringRes(R.string._how_many_people_,
                        itemData.getPatientsCount()));
            }else{
                viewHolder.newTagLayout.setVisibility(View.VISIBLE);
                viewHolder.itemLayout.setVisibility(View.GONE);
            }
        }

        static final int LAYOUT = R.layout.item_4_commodity_choose_patient_by_tag_list;

        class ViewHolder{
            View itemLayout;
            View newTagLayout;

            TextView tagNameView;

            TextView tagPatientCountView;

            public ViewHolder(View view){
                itemLayout = view.findViewById(R.id.item_tag_layout);
                newTagLayout = view.findViewById(R.id.new_tag_layout);

                tagNameView = (TextView) view.findViewById(R.id.tag_name_tv);
                tagPatientCountView = (TextView) view.findViewById(R.id.tag_patient_count_tv);

                // Storing the holder here is what lets prepareView find it on a recycled view.
                view.setTag(this);
            }
        }
    }
}
