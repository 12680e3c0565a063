/*
 * Lists the doctor's visit templates, fetched again from the server each time the screen resumes,
 * as a custom section and then a system section, each headed by a title row. Tapping a template
 * opens the detail screen with its pk, the patient pk and the titles already in use, and the
 * header row opens the same screen to create a template. The right action-bar view toggles an edit
 * mode that hides the header and gives custom templates a delete icon. Confirming a delete posts
 * to the server and removes the row on success. mItems and mTitles are shared state that the fetch
 * clears and rebuilds.
 */
package com.alvitra.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.dialog.KKHAlertDialogFragment;
import com.alvitra.event.SendVisitTemplateEvent;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.VisitTemplate;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class VisitTemplatesActivity extends BaseActivity implements
        View.OnClickListener {

    /**
     * Toggled by the right action-bar view; while true, row taps are ignored and prepareView picks
     * the delete icon or no icon instead of the navigation icon.
     */
    boolean mIsEditMode = false;
    /**
     * Stays 0 when the intent carries no "arg_patient_pk"; a nonzero value hides the edit toggle
     * and is forwarded to the detail screen.
     */
    long mPatientPk;
    /**
     * Forwarded to the detail screen when a template is tapped; if blank, "edit_type_edit" is sent
     * instead.
     */
    String mEditType;

    TextView mRightView;

    ListView mListView;

    /**
     * Titles of every fetched template, custom and system, handed to the detail screen as titles
     * already in use.
     */
    ArrayList<String> mTitles = new ArrayList<String>();
    /**
     * Heading rows and template rows in display order; the adapter wraps this same collection, so
     * a change shows once the adapter is notified or reattached.
     */
    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);

    View mAddTemplateLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_4_visit_templates);
        initData();
        initActionBar();
        initViews();
    }

    /**
     * Fetching here rather than in onCreate means changes made on the detail screen appear when
     * the user returns.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getDoctorsTemplates();

    }

    private void initData() {
        mPatientPk = getIntent().getLongExtra("arg_patient_pk", 0);
        mEditType = getIntent().getStringExtra("arg_edit_type");
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        ((TextView) findViewById(R.id.title)).setText("随访模板");

        mRightView = (TextView) findViewById(R.id.right);
        mRightView.setText("编辑");
        // With a patient pk the screen only picks templates, so edit mode cannot be entered.
        if (mPatientPk != 0) {
            mRightView.setVisibility(View.GONE);
        } else {
            mRightView.setVisibility(View.VISIBLE);
        }
        mRightView.setOnClickListener(this);
        findViewById(R.id.left).setOnClickListener(this);
    }

    private void initViews() {
        mListView = (ListView) findViewById(R.id.list);
        View header = SystemServiceUtil.getLayoutInflater().inflate(
                R.layout.header_4_visit_templates_list, null);
        mAddTemplateLayout = header.findViewById(R.id.add_template_layout);
        mAddTemplateLayout.setOnClickListener(this);
        // The header takes list position 0, so every adapter row sits one position lower than its
        // index in mItems.
        mListView.addHeaderView(header);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Position 0 is the header, so the row index is position - 1; for example,
                // position 1 maps to index 0, the first heading row, which the next check skips.
                if (!mIsEditMode && position > 0) {
                    VisitTemplate template = (VisitTemplate) mItems.getItem(
                            position - 1).getData();
                    if ("TITLE".equals(template.getType()))
                        return;
                    // a custom template's own title is not a taken title when editing it
                    if (!template.isSystemTemplate())
                        mTitles.remove(template.getTitle());
                    // The title removed above stays out of mTitles only until the next fetch
                    // rebuilds the list.
                    Intent intent = new Intent(VisitTemplatesActivity.this,
                            VisitTemplateDetailActivity.class);
                    intent.putExtra("arg_template_pk",
                            template.getPk());
                    intent.putExtra("arg_patient_pk", mPatientPk);
                    intent.putExtra("arg_title_list", mTitles);
                    if (StringUtil.isBlank(mEditType)) {
                        intent.putExtra("arg_edit_type",
                                "edit_type_edit");
                    } else {
                        intent.putExtra("arg_edit_type", mEditType);
                    }
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.left:
            finish();
            break;
        case R.id.right:
            // notifyDataSetChanged rebinds every row, so prepareView re-reads mIsEditMode and
            // swaps the icons.
            mIsEditMode = !mIsEditMode;
            if (mIsEditMode) {
                mRightView.setText("完成");
                mAddTemplateLayout.setVisibility(View.GONE);
            } else {
                mRightView.setText("编辑");
                mAddTemplateLayout.setVisibility(View.VISIBLE);
            }
            mAdapter.notifyDataSetChanged();
            break;
        // Creation passes no template pk or patient pk, only the edit type and the titles already
        // in use.
        case R.id.add_template_layout:
            Intent intent = new Intent(VisitTemplatesActivity.this,
                    VisitTemplateDetailActivity.class);
            intent.putExtra("arg_edit_type",
                    "edit_type_create");
            intent.putExtra("arg_title_list", mTitles);
            startActivity(intent);
        }
    }

    /**
     * The row object is carried through to postDeleteVisitTemplate, so the row removed is the one
     * whose delete icon was tapped.
     */
    private void showAlertDialogDelete(final long templatePk,
            final TemplateItem item) {
        final KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
        alert.setMessage("确定删除么~");
        alert.setPositiveButtonText("确定");
        alert.setPositiveButton((dialog, which) -> {
            postDeleteVisitTemplate(templatePk, item);
        });
        alert.setNegativeButtonText("取消");
        alert.setNegativeButton((dialog, which) -> {
        });
        alert.setSupportCancel(false);
        MyHandlerManager.showDialog(myHandler, alert);
    }

    /**
     * Both collections are cleared before rebuilding, so repeated resumes do not stack duplicate
     * rows; a section whose array is missing or empty gets no heading. Example: two custom and no
     * system templates give three rows, one heading and two templates.
     */
    private void getDoctorsTemplates() {
        KKHVolleyClient.newConnection(
                String.format("doctors/%d/services/interview_templates/index/",
                        DoctorProfile.getPK())).doGet(new KKHIOAgent() {
            @Override
            public void success(JSONObject json) {
                JSONArray cusArr = json.optJSONArray("custom_templates");
                mItems.clear();
                mTitles.clear();
                if (cusArr != null && cusArr.length() > 0) {
                    // item title
                    mItems.addItem(new TemplateItem(new VisitTemplate("自定义模板")));
                    for (int i = 0; i < cusArr.length(); i++) {
                        VisitTemplate template = new VisitTemplate(
                                cusArr.optJSONObject(i), false);
                        mItems.addItem(new TemplateItem(template));
                        mTitles.add(template.getTitle());
                    }
                }
                JSONArray sysArr = json.optJSONArray("system_templates");
                if (sysArr != null && sysArr.length() > 0) {
                    mItems.addItem(new TemplateItem(new VisitTemplate("系统模板")));
                    for (int i = 0; i < sysArr.length(); i++) {
                        VisitTemplate template = new VisitTemplate(
                                sysArr.optJSONObject(i), true);
                        mItems.addItem(new TemplateItem(template));
                        mTitles.add(template.getTitle());
                    }
                }
                // Reattaching the adapter makes the list redraw from the rebuilt collection.
                mListView.setAdapter(mAdapter);
            }
        });

    }

    /**
     * Only the success callback touches local state: it drops the row from mItems, leaves mTitles
     * as it is and refreshes the list.
     */
    private void postDeleteVisitTemplate(long templatePk, TemplateItem item) {
        KKHVolleyClient.newConnection(
                String.format("doctors/%d/services/interview_templates/%d/delete/",
                        DoctorProfile.getPK(), templatePk)).doPost(
                new KKHIOAgent() {

                    @Override
                    public void success(JSONObject json) {
                        mItems.removeItem(item);
                        mAdapter.notifyDataSetChanged();
                    }

                });
    }

    /**
     * One row type for both headings and templates; its layout holds both sub-layouts, and
     * prepareView shows one and hides the other.
     */
    class TemplateItem extends GenericListItem<VisitTemplate> {

        static final int LAYOUT = R.layout.item_4_visit_template_list;

        public TemplateItem(VisitTemplate template) {
            super(template, LAYOUT, true);
        }

        @Override
        public boolean isInteractive() {
            return true;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            VisitTemplate template = getData();
            ViewHolder holder;
            // A recycled view already carries its holder as its tag; a new ViewHolder looks up the
            // children once and tags itself onto the view.
            if (view.getTag() != null && view.getTag() instanceof ViewHolder) {
                holder = (ViewHolder) view.getTag();
            } else {
                holder = new ViewHolder(view);
            }
            if ("TITLE".equals(template.getType())) {
                holder.titleLayout.setVisibility(View.VISIBLE);
                holder.itemLayout.setVisibility(View.GONE);
                holder.titleView.setText(template.getTitle());
            } else {
                holder.titleLayout.setVisibility(View.GONE);
                holder.itemLayout.setVisibility(View.VISIBLE);
                holder.templateNameView.setText(template.getTitle());
                // Three cases: edit mode with a custom template shows delete, edit mode with a
                // system template shows neither icon, and normal mode shows navigation.
                if (mIsEditMode && !template.isSystemTemplate()) {
                    holder.deleteView.setVisibility(View.VISIBLE);
                    holder.navigationView.setVisibility(View.GONE);
                } else if (mIsEditMode) {
                    holder.deleteView.setVisibility(View.GONE);
                    holder.navigationView.setVisibility(View.GONE);
                } else {
                    holder.deleteView.setVisibility(View.GONE);
                    holder.navigationView.setVisibility(View.VISIBLE);
                }
            }

            // The listener is set again on every bind, so a recycled view deletes the template it
            // currently displays rather than an earlier one.
            holder.deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAlertDialogDelete(template.getPk(), TemplateItem.this);
                }
            });
        }

        class ViewHolder {

            View titleLayout;
            View itemLayout;
            TextView titleView;
            TextView templateNameView;
            View deleteView;
            View navigationView;

            public ViewHolder(View view) {
                titleLayout = view.findViewById(R.id.title_layout);
                itemLayout = view.findViewById(R.id.item_layout);
                titleView = (TextView) view.findViewById(R.id.title_tv);
                templateNameView = (TextView) view
                        .findViewById(R.id.template_name_tv);
                deleteView = view.findViewById(R.id.delete_icon);
                navigationView = view.findViewById(R.id.navigation_icon);
                view.setTag(this);
            }
        }

    }

    /**
     * There is no direct caller in this class; it closes the list whenever a
     * SendVisitTemplateEvent is dispatched to it.
     */
    @SuppressWarnings("unused")
    public void onEvent(SendVisitTemplateEvent event) {
        finish();
    }

}
