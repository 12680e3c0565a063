/*
 * Lets the user pick a department of the hospital given by the HOSPITAL_ID and HOSPITAL_NAME
 * extras. Department categories are fetched from the server and flattened into a list with a title
 * row for each category, followed by that category's departments. Tapping a department returns the
 * hospital and department ids and names with RESULT_OK and closes the screen.
 */
package com.alvitra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.manager.ItemManager;
import com.alvitra.model.Department;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class DepartmentListActivity extends BaseActivity {
    ListView mDepartmentListView;
    /**
     * Holds mixed row types: SimpleTitleItem category headers and DepartmentItem rows.
     */
    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);
    long hospitalPk;
    String hospitalName;
    Department department;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        View view = SystemServiceUtil.getLayoutInflater().inflate(R.layout.activity_department_list, null);
        setContentView(view);
        ThemeUtil.applyTheme(view);
        Intent intent = getIntent();
        // Defaults to 0 when the extra is missing, and the request URL then uses 0.
        hospitalPk = intent.getLongExtra("HOSPITAL_ID", 0);
        hospitalName = intent.getStringExtra("HOSPITAL_NAME");
        initActionBar();
        initView();
        initData();
    }

    private void initView() {
        mDepartmentListView = (ListView) findViewById(R.id.department_list_view);
        mDepartmentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows whose data is not a Department are ignored, so only department rows end the
                // selection.
                if (mItems.getItem(position).getData() instanceof Department) {
                    MobclickAgent.onEvent(myHandler.activity, "'Register_Search_Hospital_Department_Select");
                    Department department = (Department) mItems.getItem(position).getData();
                    // The result map holds hospitalId, hospitalName, departmentId and
                    // departmentName. It goes into the intent as a Serializable HashMap under
                    // SELECTED_HOSPITAL_AND_DEPARTMENT. For example, hospital 42 and department 7
                    // give {hospitalId=42, departmentId=7, ...}.
                    HashMap<String, Object> hashMap = new HashMap<String, Object>();
                    hashMap.put("hospitalId", hospitalPk);
                    hashMap.put("hospitalName", hospitalName);
                    hashMap.put("departmentId", department.getPk());
                    hashMap.put("departmentName", department.getName());
                    Intent intent = new Intent();
                    intent.putExtra("SELECTED_HOSPITAL_AND_DEPARTMENT", hashMap);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });

    }

    private void initData() {
        getDepartments();
    }

    private void getDepartments() {
        // %s formats the long as decimal, so pk 42 gives "hospitals/42/departmentsincategory/".
        KKHVolleyClient.newConnection(String.format("hospitals/%s/departmentsincategory/", hospitalPk))
                .doGet(new KKHIOAgent(getFragmentManager(), LoadingDialog.class) {
            @Override
            public void success(JSONObject json) {
                // The whole response is parsed into one Department, whose category list and
                // per-category map bindData reads.
                department = new Department(json);
                bindData();
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void bindData() {
        mItems.clear();
        for (String category : department.getCategoriesList()) {
            mItems.addItem(new ItemManager.SimpleTitleItem(category));
            List<Department> departmentList = department.getList().get(category);
            for (Department department : departmentList) {
                mItems.addItem(new DepartmentItem(department));
            }
        }
        mDepartmentListView.setAdapter(mAdapter);
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        TextView mTextView = (TextView) findViewById(R.id.title);
        ImageView leftView = (ImageView) findViewById(R.id.left);
        mTextView.setText(hospitalName);
        leftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    static class DepartmentItem extends GenericListItem<Department> {

        /**
         * The row shows only the department name, set in prepareView.
         */
        private static final int LAYOUT = R.layout.department_item;

        public DepartmentItem(Department data) {
            super(data, LAYOUT, false);
        }

        @Override
        public boolean isInteractive() {
            return false;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            TextView name = (TextView) view.findViewById(R.id.department_name_show);
            name.setText(getData().getName());
        }
    }
}
