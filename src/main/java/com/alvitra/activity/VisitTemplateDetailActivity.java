/*
 * Lets a user build a list of visit reminders and save it, either as a reusable doctor template or
 * as one patient's plan; the intent's edit type picks which. Each row is a TimeItem in mItems. The
 * first row holds an absolute start date, and each later row holds an interval since the reminder
 * before it. One bottom panel of WheelViews edits whatever mEditType and mCurrentTime point at.
 * Typed row text stays in the row EditTexts until setupData copies it into the VisitTime objects,
 * so setupData runs before each notifyDataSetChanged and inside validation. Saving runs checkData,
 * which builds a JSON array of cumulative start timestamps and posts it; the patient modes also
 * store a local chat message and open that conversation.
 */
package com.alvitra.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.dialog.KKHAlertDialogFragment;
import com.alvitra.greenDao.Message;
import com.alvitra.greenDao.repository.MessageRepository;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.manager.KeyboardHideManager;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.VisitTemplate;
import com.alvitra.model.VisitTime;
import com.alvitra.utility.DateTimeUtil;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.view.WheelView;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the action bar buttons, the add-row link, the advanced-time row,
 * the picker panel's cancel and complete buttons and the dimmed overlay. Its touch handler reacts
 * only to views whose id is visit_content_et.
 */
public class VisitTemplateDetailActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {

    /**
     * Intent extra keys read once in initData. Both primary keys fall back to 0 when the extra is
     * absent. The title list holds names already in use and feeds the duplicate-title check.
     */
    public static final String ARG_TEMPLATE_PK = "arg_template_pk";
    public static final String ARG_PATIENT_PK = "arg_patient_pk";
    public static final String ARG_EDIT_TYPE = "arg_edit_type";
    public static final String ARG_TITLE_LIST = "arg_title_list";

    /**
     * Allowed values for ARG_EDIT_TYPE. The two 4_PATIENT modes act on a patient's plan and put
     * mPatientPk into their request paths and into the local chat id.
     */
    public static final String EDIT_TYPE_CREATE = "edit_type_create";
    public static final String EDIT_TYPE_CREATE_4_PATIENT = "edit_type_create_4_patient";

    public static final String EDIT_TYPE_EDIT = "edit_type_edit";
    public static final String EDIT_TYPE_EDIT_4_PATIENT = "edit_type_edit_4_patient";

    /**
     * Template or plan key put in the fetch and edit URLs; the create endpoints don't use it.
     */
    long mTemplatePk;
    long mPatientPk;
    /**
     * One of the four EDIT_TYPE values, never blank after initData. It decides the button label,
     * how data is loaded, the start-date rules in checkData and which endpoint gets the save.
     */
    String mEditTypeNow;
    /**
     * May be null when the caller sent no list; checkTitle then finds no duplicate.
     */
    ArrayList<String> mTitles;

    EditText mTemplateNameView;
    ListView mVisitListView;
    /**
     * Overlay that holds the three picker panels. Clicking it closes the panels the same way the
     * cancel button does.
     */
    View mKeyboardLayout;
    TextView mAdvancedRemindTimeView;

    /**
     * Picker panels: layout 1 holds the advanced-reminder wheel, layout 2 the interval number and
     * unit wheels, and layout 3 the year, month and day wheels. They match mEditType values 1, 2
     * and 3.
     */
    View mEditTypeLayout1;
    View mEditTypeLayout2;
    View mEditTypeLayout3;

    /**
     * Wheels 1 to 3 pick year, month and day; 4 and 5 pick interval count and unit; 6 picks the
     * advanced reminder option. The activity shares them, so each row's click handler reloads
     * their data before showing a panel.
     */
    WheelView mWheelView1;
    WheelView mWheelView2;
    WheelView mWheelView3;
    WheelView mWheelView4;
    WheelView mWheelView5;
    WheelView mWheelView6;

    /**
     * Outputs of checkData, read by the post methods: the index of the advanced option, the start
     * timestamp of the last reminder, and the reminder entries to send.
     */
    int mReminderDay = 0;
    long mEndTs = 0;
    JSONArray mArray;
    VisitTemplate mTemplate;

    // 当前编辑类型 1 提前提醒 2 时间间隔 3 固定日期
    int mEditType;
    /**
     * mSelectYear changes only through mWheelView1's endSelect callback, and the February
     * leap-year check reads it. mDayLength is the number of leading mDayList entries kept for the
     * chosen month.
     */
    int mSelectYear = 0;
    int mDayLength = 0;
    /**
     * VisitTime that the complete button writes the picked date or interval into. It is set when a
     * row's start-date or interval area is clicked.
     */
    VisitTime mCurrentTime;

    ArrayList<VisitTime> mTimes = new ArrayList<>();
    /**
     * These start empty and initData replaces them with string-array resources; initViews then
     * loads them into the wheels.
     */
    ArrayList<String> mYearList = new ArrayList<>();
    ArrayList<String> mMonthList = new ArrayList<>();
    ArrayList<String> mDayList = new ArrayList<>();
    ArrayList<String> mNumList = new ArrayList<>();
    ArrayList<String> mTimeUnitList = new ArrayList<>();
    ArrayList<String> mAdvancedTimeList = new ArrayList<>();


    /**
     * Save or send button. onClick disables it before any request, and each failure path enables
     * it again.
     */
    TextView mRightView;
    /**
     * Title actually sent. checkData trims it and may append characters to avoid an existing name.
     */
    String mTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initData must run first: initActionBar chooses the button label from mEditTypeNow, and
        // initViews loads wheels from the lists initData fills.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_4_visit_template_detail);
        initData();
        initActionBar();
        initViews();

        // 创建随访模板，需要初始化2条数据
        if (EDIT_TYPE_CREATE.equals(mEditTypeNow)) {
            // The fill is posted 100 ms later instead of run inline. getListViewHeight measures
            // rows against listView.getWidth(), so it depends on the list already having a
            // laid-out width.
            myHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mItems.clear();
                    // New templates start with exactly one start-date row and one interval row.
                    mItems.addItem(new TimeItem(new VisitTime(true)));
                    mItems.addItem(new TimeItem(new VisitTime(false)));
                    mVisitListView.setAdapter(mAdapter);
                    getListViewHeight(mVisitListView);
                }
            }, 100);

        } else if (EDIT_TYPE_EDIT.equals(mEditTypeNow) || EDIT_TYPE_CREATE_4_PATIENT.equals(mEditTypeNow)) {
            getDoctorVisitTemplate();
        } else if (EDIT_TYPE_EDIT_4_PATIENT.equals(mEditTypeNow)) {
            getDoctorVisitTemplate4Patient();
        }


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Closes any picker panel a moment after the screen returns. This also runs right after
        // onCreate, so the panels begin hidden.
        myHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideKeyboardLayout();
            }
        }, 50);
    }

    private void initData() {
        mYearList = getArrayList(R.array.year_array);
        mMonthList = getArrayList(R.array.month_array);
        mDayList = getArrayList(R.array.day_array);
        mNumList = getArrayList(R.array.num_array);
        mTimeUnitList = getArrayList(R.array.time_unit_array);
        mAdvancedTimeList = getArrayList(R.array.advanced_time_array);

        // Missing keys become 0. Because the create flow for a template never reads them, a plain
        // new template needs neither extra.
        mTemplatePk = getIntent().getLongExtra(ARG_TEMPLATE_PK, 0);
        mPatientPk = getIntent().getLongExtra(ARG_PATIENT_PK, 0);
        mEditTypeNow = getIntent().getStringExtra(ARG_EDIT_TYPE);
        // A missing or blank edit type is treated as creating a new doctor template.
        if (StringUtil.isBlank(mEditTypeNow)) {
            mEditTypeNow = EDIT_TYPE_CREATE;
        }
        mTitles = getIntent().getStringArrayListExtra(ARG_TITLE_LIST);
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(VisitTemplateDetailActivity.this, R.layout.actionbar_back);
        ((TextView) findViewById(R.id.title)).setText("新模板");
        mRightView = (TextView) findViewById(R.id.right);
        // Three modes show "保存". Only the patient-plan create mode shows "发送", because it sends
        // the plan to the patient's conversation.
        if (EDIT_TYPE_CREATE.equals(mEditTypeNow) || EDIT_TYPE_EDIT.equals(mEditTypeNow)
                || EDIT_TYPE_EDIT_4_PATIENT.equals(mEditTypeNow)) {
            mRightView.setText("保存");
        } else if (EDIT_TYPE_CREATE_4_PATIENT.equals(mEditTypeNow)) {
            mRightView.setText("发送");
        }
        findViewById(R.id.left).setOnClickListener(this);
        mRightView.setOnClickListener(this);
    }

    private void initViews() {
        mTemplateNameView = (EditText) findViewById(R.id.template_name_et);
        mVisitListView = (ListView) findViewById(R.id.time_list);
        mKeyboardLayout = findViewById(R.id.keyboard_layout);
        mAdvancedRemindTimeView = (TextView) findViewById(R.id.advanced_remind_time_tv);

        mWheelView1 = (WheelView) findViewById(R.id.wheel_1);
        mWheelView2 = (WheelView) findViewById(R.id.wheel_2);
        mWheelView3 = (WheelView) findViewById(R.id.wheel_3);
        mWheelView4 = (WheelView) findViewById(R.id.wheel_4);
        mWheelView5 = (WheelView) findViewById(R.id.wheel_5);
        mWheelView6 = (WheelView) findViewById(R.id.wheel_6);

        mEditTypeLayout1 = findViewById(R.id.type_1_layout);
        mEditTypeLayout2 = findViewById(R.id.type_2_layout);
        mEditTypeLayout3 = findViewById(R.id.type_3_layout);


        mWheelView1.setData(mYearList);
        mWheelView2.setData(mMonthList);
        mWheelView3.setData(mDayList);

        mWheelView4.setData(mNumList);
        mWheelView5.setData(mTimeUnitList);

        mWheelView6.setData(mAdvancedTimeList);

        // Each wheel starts at its first entry. The row click handlers reset these selections
        // again from the row's stored values.
        mWheelView1.setDefault(0);
        mWheelView2.setDefault(0);
        mWheelView3.setDefault(0);

        mWheelView4.setDefault(0);
        mWheelView5.setDefault(0);
        mWheelView6.setDefault(0);

        findViewById(R.id.add_visit_time_tv).setOnClickListener(this);
        findViewById(R.id.cancel_btn).setOnClickListener(this);
        findViewById(R.id.complete_btn).setOnClickListener(this);
        findViewById(R.id.advanced_remind_time_layout).setOnClickListener(this);
        mKeyboardLayout.setOnClickListener(this);


        // Finds out when the soft keyboard has closed by watching the root layout's bottom edge
        // move down.
        findViewById(R.id.whole_layout).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right,
                                       int bottom, int oldLeft, int oldTop, int oldRight,
                                       int oldBottom) {
                int displayHeight = getWindowManager().getDefaultDisplay().getHeight();
                // The bottom edge must grow by more than a third of the display height. For
                // example, on a 1920 px display the threshold is 640, so a bottom moving from 1000
                // to 1800 (800) counts as the keyboard closing. Small layout shifts do not.
                int keyHeight = displayHeight / 3;
                // 软键盘收起时，同步输入内容并重新计算列表高度
                if (oldBottom != 0 && bottom != 0 && (bottom - oldBottom) > keyHeight) {
                    // The order matters. Rebinding rows fills each EditText from
                    // VisitTime.getContent, so the typed text has to be copied into the data
                    // before notifyDataSetChanged rebuilds the views. Re-measuring then fits the
                    // list to the rows' new heights.
                    setupData();
                    mAdapter.notifyDataSetChanged();
                    getListViewHeight(mVisitListView);
                }
            }
        });
    }

    /**
     * Runs after a fetch succeeds. It replaces every row with the fetched reminders and shows the
     * fetched title and advanced option.
     */
    private void bindData() {
        mTemplateNameView.setText(mTemplate.getTitle());
        mItems.clear();
        for (int i = 0; i < mTemplate.getReminderList().size(); i++) {
            VisitTime time = mTemplate.getReminderList().get(i);
            // In the two create modes the copied first reminder loses its start date. The row then
            // shows the "设置开始时间" prompt, and checkData treats it as unset.
            if (i==0&&(EDIT_TYPE_CREATE.equals(mEditTypeNow) || EDIT_TYPE_CREATE_4_PATIENT.equals(mEditTypeNow))){
                time.setStartTs(0);
            }
            mItems.addItem(new TimeItem(time));
        }
        mVisitListView.setAdapter(mAdapter);
        getListViewHeight(mVisitListView);
        // getAdvancedTime is parsed as an integer and used as an index into mAdvancedTimeList.
        // That mirrors checkData, which sends the index of the shown text as reminder_day.
        mAdvancedRemindTimeView.setText(mAdvancedTimeList.get(Integer.valueOf(mTemplate.getAdvancedTime())));
    }

    /**
     * Makes the ListView as tall as all its rows together, so a parent can show every row at once.
     * It inflates a fresh view for each position and adds up the measured heights. It returns
     * early when no adapter is set yet.
     */
    public void getListViewHeight(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        int totalHeight = 0;
        // Rows may be at most as wide as the list, so wrapped text is measured at its real height.
        // The height spec is UNSPECIFIED so each row reports its full natural height.
        int width = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
        if (adapter.getCount() > 0) {
            for (int i = 0; i < adapter.getCount(); i++) {
                View listItem = adapter.getView(i, null, listView);
                // Each freshly inflated row gets wrap-content layout params before it is measured.
                listItem.setLayoutParams(new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT));
                listItem.measure(width, View.MeasureSpec.UNSPECIFIED);
                totalHeight += listItem.getMeasuredHeight();
            }
        }
        // For example, three rows measuring 120, 180 and 120 px give the list a fixed height of
        // 420 px. With no rows the height becomes 0.
        params.height = totalHeight;

        listView.setLayoutParams(params);


    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == R.id.visit_content_et) {
            if (canVerticalScroll((EditText) v)) {
                v.getParent().requestDisallowInterceptTouchEvent(true);

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.getParent().requestDisallowInterceptTouchEvent(false);

                }
                // Both paths return false, so the EditText still gets the event for cursor
                // handling and its own scrolling.
                return false;
            }
        }
        return false;
    }

    /**
     * Compares the text layout height with the visible height inside the compound padding. It
     * returns true when the text is taller than the box (or shorter, so the difference is not
     * zero) and the scroll offset is away from the top or is more than 1 px above the bottom.
     */
    private boolean canVerticalScroll(EditText editText) {
        //滚动的距离
        int scrollY = editText.getScrollY();
        //控件内容的总高度
        int scrollRange = editText.getLayout().getHeight();
        //控件实际显示的高度
        int scrollExtent = editText.getHeight() - editText.getCompoundPaddingTop() - editText
                .getCompoundPaddingBottom();
        //控件内容总高度与实际显示高度的差值
        int scrollDifference = scrollRange - scrollExtent;

        if (scrollDifference == 0) {
            return false;
        }

        // For example, 500 px of text in a 300 px box gives a difference of 200. At scrollY 0 the
        // check 0 < 199 is true, and at scrollY 199 the check scrollY > 0 is true.
        return (scrollY > 0) || (scrollY < scrollDifference - 1);
    }

    /**
     * Copies a string-array resource into a new mutable list, keeping the resource's order.
     */
    private ArrayList<String> getArrayList(int id) {
        ArrayList<String> tempList = new ArrayList<>();
        String[] tempStr = ResUtil.getStringArray(id);
        for (int i = 0; i < tempStr.length; i++) {
            tempList.add(tempStr[i]);
        }

        return tempList;
    }


    /**
     * One reminder row, bound to a VisitTime. Rows whose data reports isFirst show a start-date
     * picker. All others show an interval, a delete button and an interval picker.
     */
    class TimeItem extends GenericListItem<VisitTime> {

        static final int LAYOUT = R.layout.item_4_create_visit_template;

        /**
         * The EditText from the most recent prepareView, set by the ViewHolder constructor. Before
         * the first bind it is null.
         */
        EditText mContentView;

        public TimeItem(VisitTime data) {
            super(data, LAYOUT, true);
        }


        @Override
        public boolean isInteractive() {
            return true;
        }

        /**
         * Reads live text from the bound editor, or "" if the row has never been bound. setupData
         * uses this to copy typed content into the VisitTime.
         */
        public String getContent() {
            return mContentView != null ? mContentView.getText().toString() : "";
        }

        @Override
        public void prepareView(View v) {
            // Called on every bind. A new ViewHolder is built each time, so mContentView always
            // points at the editor currently showing this row.
            super.prepareView(v);
            final VisitTime time = getData();
            ViewHolder holder = new ViewHolder(v);

            if (time.isFirst()) {
                holder.visitStartTimeLayout.setVisibility(View.VISIBLE);
                holder.deltaTimeLayout.setVisibility(View.GONE);
                // A start timestamp of 0 means no start date. Such a row shows the gray prompt
                // instead of a formatted date.
                if (time.getStartTs() > 0) {
                    holder.visitStartTimeView.setText(DateTimeUtil.getDateStringFromTs(time.getStartTs()));
                    holder.visitStartTimeView.setTextColor(ResUtil.getResources().getColor(R.color.black));
                } else {
                    holder.visitStartTimeView.setText("设置开始时间");
                    holder.visitStartTimeView.setTextColor(ResUtil.getResources().getColor(R.color.text_gray));
                }
                // Installed on the shared month wheel whenever the first row is bound. Picking a
                // month cuts the day wheel down to that month's length.
                mWheelView2.setOnSelectListener(new WheelView.OnSelectListener() {
                    @Override
                    public void endSelect(int id, String text) {
                        switch (text) {
                            case "01":
                            case "03":
                            case "05":
                            case "07":
                            case "08":
                            case "10":
                            case "12":
                                mDayLength = 31;
                                break;
                            case "02":
                                // Gregorian rule applied to mSelectYear: leap years are divisible
                                // by 4 but not 100, or divisible by 400. A year divisible by 100
                                // but not 400 gives February 28 days.
                                if ((mSelectYear % 100 != 0 && (mSelectYear % 4 == 0)) || (mSelectYear % 400 == 0)) {
                                    mDayLength = 29;
                                } else {
                                    mDayLength = 28;
                                }
                                break;
                            case "04":
                            case "06":
                            case "09":
                            case "11":
                            // Any month text not listed above, including the 30-day months, gets
                            // 30 days.
                            default:
                                mDayLength = 30;
                                break;
                        }

                        // Keeps the first mDayLength entries of mDayList. mDayList must therefore
                        // hold at least 31 entries in day order.
                        ArrayList<String> tempList = new ArrayList<>();
                        for (int i = 0; i < mDayLength; i++) {
                            tempList.add(mDayList.get(i));
                        }

                        String day = mWheelView3.getSelectedText();
                        // The day wheel is rebuilt only when it has a selected text. The old day
                        // is then kept, or clamped to the new last day. For example, index 30 in a
                        // 28-day February becomes index 27.
                        if (StringUtil.isNotBlank(day)) {
                            mWheelView3.setData(tempList);
                            int dayIndex = mDayList.indexOf(day);
                            if (dayIndex >= 0 && dayIndex < tempList.size()) {
                                mWheelView3.setDefault(dayIndex);
                            } else if (dayIndex >= tempList.size()) {
                                mWheelView3.setDefault(tempList.size() - 1);
                            } else {
                                mWheelView3.setDefault(0);
                            }
                        }

                    }

                    @Override
                    public void selecting(int id, String text) {

                    }
                });

                // Remembers the year the user settled on. Only the February branch of the
                // day-length checks reads it.
                mWheelView1.setOnSelectListener(new WheelView.OnSelectListener() {
                    @Override
                    public void endSelect(int id, String text) {
                        mSelectYear = Integer.valueOf(text);
                    }

                    @Override
                    public void selecting(int id, String text) {

                    }
                });
                // Opens the date panel for this row. The hard keyboard is hidden first so it
                // doesn't cover the wheels, and mEditType 3 with mCurrentTime tells the complete
                // button where to write.
                holder.visitStartTimeLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        KeyboardHideManager.hideSoftInput(VisitTemplateDetailActivity.this);
                        mEditType = 3;
                        mCurrentTime = time;
                        // Full year, month and day lists are loaded back in, because an earlier
                        // month choice may have left the day wheel cut short.
                        mWheelView1.setData(mYearList);
                        mWheelView2.setData(mMonthList);
                        mWheelView3.setData(mDayList);

                        // With a stored date, each wheel is preset from it. Where a value isn't in
                        // the wheel's list, the current date is used, and failing that the first
                        // entry.
                        if (time.getStartTs() > 0) {
                            String year = String.valueOf(DateTimeUtil.getYearFromTs(time.getStartTs()));
                            int yearIndex = mYearList.indexOf(year);
                            if (yearIndex >= 0) {
                                mWheelView1.setDefault(yearIndex);
                            } else {
                                String nowYear = String.valueOf(DateTimeUtil.getYearFromTs(DateTimeUtil.getNowTS()));
                                int nowYearIndex = mYearList.indexOf(nowYear);
                                if (nowYearIndex >= 0) {
                                    mWheelView1.setDefault(nowYearIndex);
                                } else {
                                    mWheelView1.setDefault(0);
                                }
                            }
                            String month = String.valueOf(DateTimeUtil.getMonthStrFromTs(time.getStartTs()));
                            int monthIndex = mMonthList.indexOf(month);
                            if (monthIndex >= 0) {
                                mWheelView2.setDefault(monthIndex);
                            } else {
                                String nowMonth = String.valueOf(DateTimeUtil.getMonthStrFromTs(DateTimeUtil.getNowTS()));
                                int nowMonthIndex = mMonthList.indexOf(nowMonth);
                                if (nowMonthIndex >= 0) {
                                    mWheelView2.setDefault(nowMonthIndex);
                                } else {
                                    mWheelView2.setDefault(0);
                                }
                            }

                            // Same month-length rule as the month wheel listener, applied to the
                            // month just preset, so the day wheel fits it before a day is chosen.
                            switch (mWheelView2.getSelectedText()) {
                                case "01":
                                case "03":
                                case "05":
                                case "07":
                                case "08":
                                case "10":
                                case "12":
                                    mDayLength = 31;
                                    break;
                                case "02":
                                    if ((mSelectYear % 100 != 0 && (mSelectYear % 4 == 0)) || (mSelectYear % 400 == 0)) {
                                        mDayLength = 29;
                                    } else {
                                        mDayLength = 28;
                                    }
                                    break;
                                case "04":
                                case "06":
                                case "09":
                                case "11":
                                default:
                                    mDayLength = 30;
                                    break;
                            }

                            ArrayList<String> tempList = new ArrayList<>();
                            for (int i = 0; i < mDayLength; i++) {
                                tempList.add(mDayList.get(i));
                            }

                            mWheelView3.setData(tempList);
                            String day = String.valueOf(DateTimeUtil.getDayStrFromTs(time.getStartTs()));
                            int dayIndex = mDayList.indexOf(day);
                            // A stored day past the cut list, such as the 31st in a 30-day month,
                            // clamps to the last day kept.
                            if (dayIndex >= 0 && dayIndex < tempList.size()) {
                                mWheelView3.setDefault(dayIndex);
                            } else if (dayIndex >= tempList.size()) {
                                mWheelView3.setDefault(tempList.size() - 1);
                            } else {
                                String nowDay = String.valueOf(DateTimeUtil.getDayStrFromTs(DateTimeUtil.getNowTS()));
                                int nowDayIndex = mDayList.indexOf(nowDay);
                                if (nowDayIndex >= 0 && nowDayIndex < tempList.size()) {
                                    mWheelView3.setDefault(nowDayIndex);
                                } else if (nowDayIndex >= tempList.size()) {
                                    mWheelView3.setDefault(tempList.size() - 1);
                                } else {
                                    mWheelView3.setDefault(0);
                                }
                            }

                        } else {
                            String nowYear = String.valueOf(DateTimeUtil.getYearFromTs(DateTimeUtil.getNowTS()));
                            int nowYearIndex = mYearList.indexOf(nowYear);
                            if (nowYearIndex >= 0) {
                                mWheelView1.setDefault(nowYearIndex);
                            } else {
                                mWheelView1.setDefault(0);
                            }
                            String nowMonth = String.valueOf(DateTimeUtil.getMonthStrFromTs(DateTimeUtil.getNowTS()));
                            int nowMonthIndex = mMonthList.indexOf(nowMonth);
                            if (nowMonthIndex >= 0) {
                                mWheelView2.setDefault(nowMonthIndex);
                            } else {
                                mWheelView2.setDefault(0);
                            }

                            switch (mWheelView2.getSelectedText()) {
                                case "01":
                                case "03":
                                case "05":
                                case "07":
                                case "08":
                                case "10":
                                case "12":
                                    mDayLength = 31;
                                    break;
                                case "02":
                                    if ((mSelectYear % 100 != 0 && (mSelectYear % 4 == 0)) || (mSelectYear % 400 == 0)) {
                                        mDayLength = 29;
                                    } else {
                                        mDayLength = 28;
                                    }
                                    break;
                                case "04":
                                case "06":
                                case "09":
                                case "11":
                                default:
                                    mDayLength = 30;
                                    break;
                            }

                            ArrayList<String> tempList = new ArrayList<>();
                            for (int i = 0; i < mDayLength; i++) {
                                tempList.add(mDayList.get(i));
                            }

                            mWheelView3.setData(tempList);
                            String nowDay = String.valueOf(DateTimeUtil.getDayStrFromTs(DateTimeUtil.getNowTS()));
                            int nowDayIndex = mDayList.indexOf(nowDay);
                            if (nowDayIndex >= 0 && nowDayIndex < tempList.size()) {
                                mWheelView3.setDefault(nowDayIndex);
                            } else if (nowDayIndex >= tempList.size()) {
                                mWheelView3.setDefault(tempList.size() - 1);
                            } else {
                                mWheelView3.setDefault(0);
                            }
                        }
                        // The panel is shown only after all wheels are set, so it opens on the
                        // preset selection.
                        mKeyboardLayout.setVisibility(View.VISIBLE);
                        mEditTypeLayout3.setVisibility(View.VISIBLE);
                    }
                });
            } else {
                holder.visitStartTimeLayout.setVisibility(View.GONE);
                holder.deltaTimeLayout.setVisibility(View.VISIBLE);
                // deltaTime is a count followed by one unit letter. The display swaps the letters
                // for Chinese units, so "2W" shows as "2周".
                if (StringUtil.isNotBlank(time.getDeltaTime())) {
                    String deltaTimeStr = time.getDeltaTime();
                    holder.deltaTimeView.setText(deltaTimeStr.replace("D", "天").replace("W", "周").replace("M", "月").replace
                            ("Y", "年"));
                    holder.tipsView.setText("距离上次");
                } else {
                    holder.tipsView.setText("距离上次提醒时间");
                    holder.deltaTimeView.setText("");
                }
                // Only interval rows can be deleted, so the start-date row always stays.
                holder.deleteBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showAlertDialogDelete(TimeItem.this);
                    }
                });
                // Opens the interval panel (mEditType 2) for this row and presets both wheels from
                // the stored deltaTime.
                holder.deltaTimeClickLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        KeyboardHideManager.hideSoftInput(VisitTemplateDetailActivity.this);
                        mEditType = 2;
                        mCurrentTime = time;
                        mKeyboardLayout.setVisibility(View.VISIBLE);
                        mEditTypeLayout2.setVisibility(View.VISIBLE);
                        mWheelView4.setData(mNumList);
                        mWheelView5.setData(mTimeUnitList);
                        String key;
                        if (StringUtil.isNotBlank(time.getDeltaTime())) {
                            // Everything but the last character is the count. For "12M", key is
                            // "12" and the unit is "M", which maps to "月". A count not found in
                            // mNumList falls back to index 0.
                            key = time.getDeltaTime().substring(0, time.getDeltaTime().length() - 1);
                            int keyIndex = mNumList.indexOf(key);
                            if (keyIndex >= 0) {
                                mWheelView4.setDefault(keyIndex);
                            } else {
                                mWheelView4.setDefault(0);
                            }

                            String keyValue = time.getDeltaTime().substring(time.getDeltaTime().length() - 1);
                            switch (keyValue) {
                                case "D":
                                    keyValue = "天";
                                    break;
                                case "W":
                                    keyValue = "周";
                                    break;
                                case "M":
                                    keyValue = "月";
                                    break;
                                case "Y":
                                    keyValue = "年";
                                    break;
                                // An unrecognized unit letter shows as days.
                                default:
                                    keyValue = "天";
                                    break;
                            }

                            int keyValueIndex = mTimeUnitList.indexOf(keyValue);
                            if (keyValueIndex >= 0) {
                                mWheelView5.setDefault(keyValueIndex);
                            } else {
                                mWheelView5.setDefault(0);
                            }
                        } else {
                            mWheelView4.setDefault(0);
                            mWheelView5.setDefault(0);
                        }
                    }
                });
            }

            // The editor is filled from the model on every bind. That is why typed text must reach
            // the VisitTime through setupData before any refresh.
            holder.visitContentView.setText(time.getContent());
        }

        /**
         * Holds one row's subviews. Its constructor also points the outer TimeItem's mContentView
         * at this row's editor.
         */
        class ViewHolder {
            TextView visitStartTimeView;
            View visitStartTimeLayout;
            EditText visitContentView;
            View deltaTimeLayout;
            TextView deltaTimeView;
            TextView tipsView;
            View deleteBtn;
            View deltaTimeClickLayout;

            public ViewHolder(View v) {
                visitStartTimeView = (TextView) v.findViewById(R.id.visit_start_time_tv);
                visitStartTimeLayout = v.findViewById(R.id.visit_start_time_layout);
                visitContentView = (EditText) v.findViewById(R.id.visit_content_et);
                deltaTimeLayout = v.findViewById(R.id.delta_time_layout);
                deltaTimeView = (TextView) v.findViewById(R.id.delta_time_tv);
                tipsView = (TextView) v.findViewById(R.id.tips_tv);
                deleteBtn = v.findViewById(R.id.delete_btn);
                deltaTimeClickLayout = v.findViewById(R.id.delta_time_click_layout);

                mContentView = visitContentView;
            }
        }
    }


    /**
     * Every entry added here is a TimeItem; setupData and checkData cast to that type. The adapter
     * reads this collection directly, so changes show after notifyDataSetChanged.
     */
    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);

    /**
     * Hides the overlay and all three panels together. It is called from onResume, cancel, the
     * overlay click and the complete button.
     */
    private void hideKeyboardLayout() {
        mKeyboardLayout.setVisibility(View.GONE);
        mEditTypeLayout1.setVisibility(View.GONE);
        mEditTypeLayout2.setVisibility(View.GONE);
        mEditTypeLayout3.setVisibility(View.GONE);
    }

    /**
     * Copies each row's live editor text into its VisitTime content. It must run before the list
     * is refreshed or validated, or unsaved typing would be lost or checked against stale content.
     */
    private void setupData() {
        int length = mItems.count();
        if (length > 0) {
            for (int i = 0; i < length; i++) {
                TimeItem item = (TimeItem) mItems.getItem(i);
                VisitTime t = item.getData();
                t.setContent(item.getContent());
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left: {
                finish();
            }
            break;
            case R.id.right: {
                // The button is disabled first so a double tap can't send twice. Each post method
                // enables it again when validation fails or the request fails.
                mRightView.setEnabled(false);
                if (EDIT_TYPE_CREATE.equals(mEditTypeNow)) {
                    postCreateVisitTemplate();
                } else if (EDIT_TYPE_CREATE_4_PATIENT.equals(mEditTypeNow)) {
                    postCreateVisitTemplate4Patient();
                } else if (EDIT_TYPE_EDIT.equals(mEditTypeNow)) {
                    postEditVisitTemplate();
                } else if (EDIT_TYPE_EDIT_4_PATIENT.equals(mEditTypeNow)) {
                    postEditVisitTemplate4Patinet();
                }
            }
            break;
            case R.id.add_visit_time_tv: {
                // Text is saved before adding, because the refresh rebinds every row from its
                // model. New rows are always interval rows.
                setupData();
                mItems.addItem(new TimeItem(new VisitTime(false)));
                mAdapter.notifyDataSetChanged();
                getListViewHeight(mVisitListView);
            }
            break;
            case R.id.advanced_remind_time_layout: {
                // Opens the advanced-reminder panel (mEditType 1). The wheel is preset to the
                // shown text when that text matches a list entry, or else to index 0.
                KeyboardHideManager.hideSoftInput(VisitTemplateDetailActivity.this);
                mKeyboardLayout.setVisibility(View.VISIBLE);
                mEditTypeLayout1.setVisibility(View.VISIBLE);
                mEditType = 1;
                mWheelView6.setData(mAdvancedTimeList);
                if (StringUtil.isNotBlank(mAdvancedRemindTimeView.getText())) {
                    int index = mAdvancedTimeList.indexOf(mAdvancedRemindTimeView.getText().toString());
                    if (index >= 0) {
                        mWheelView6.setDefault(index);
                    } else {
                        mWheelView6.setDefault(0);
                    }
                }
            }
            break;
            // A tap on the dimmed overlay is handled like cancel: the panels close and no picked
            // value is applied.
            case R.id.keyboard_layout:
            case R.id.cancel_btn: {
                hideKeyboardLayout();
            }
            break;
            case R.id.complete_btn: {
                // Applies the open panel's selection to the target that mEditType names. The panel
                // closes first in every case.
                hideKeyboardLayout();
                if (mEditType == 3) {
                    // The date is built as the selected year, month and day texts joined by "-",
                    // with " 08:00:00" added. The parsed timestamp becomes the row's start time.
                    mCurrentTime.setStartTs(DateTimeUtil.getTsFromDateString(mWheelView1.getSelectedText() + "-" +
                            mWheelView2.getSelectedText() + "-" + mWheelView3.getSelectedText() + " 08:00:00"));
                    // A start-date row carries no interval, so the delta fields are cleared.
                    mCurrentTime.setDeltaTs(0);
                    mCurrentTime.setDeltaTime("");
                    setupData();
                    mAdapter.notifyDataSetChanged();
                } else if (mEditType == 1) {
                    mAdvancedRemindTimeView.setText(mWheelView6.getSelectedText());
                } else if (mEditType == 2) {
                    // 1 天 2 周 3 月 4 年
                    int index = -1;
                    long base = 0;
                    String tag = "";
                    switch (mWheelView5.getSelectedText()) {
                        case "天":
                            index = 1;
                            break;
                        case "周":
                            index = 2;
                            break;
                        case "月":
                            index = 3;
                            break;
                        case "年":
                            index = 4;
                            break;
                    }

                    // Unit lengths in seconds: a day is 86400, a week 604800, a month counted as
                    // 30 days (2592000) and a year as 365 days (31536000). An unrecognized unit
                    // keeps base 0 and an empty tag.
                    switch (index) {
                        case 1:
                            base = 24 * 3600;
                            tag = "D";
                            break;
                        case 2:
                            base = 7 * 24 * 3600;
                            tag = "W";
                            break;
                        case 3:
                            base = 30 * 24 * 3600;
                            tag = "M";
                            break;
                        case 4:
                            base = 365 * 24 * 3600;
                            tag = "Y";
                            break;
                    }

                    // For example, count "3" with unit "周" gives deltaTs 3 × 604800 = 1814400 and
                    // deltaTime "3W". A deltaTs of 0 from an unknown unit later counts as no
                    // interval set.
                    long day = Integer.valueOf(mWheelView4.getSelectedText());
                    mCurrentTime.setDeltaTs(day * base);
                    mCurrentTime.setDeltaTime(mWheelView4.getSelectedText() + tag);
                    setupData();
                    mAdapter.notifyDataSetChanged();
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Stores a local chat message in the patient's conversation ("pat_" plus the patient key) that
     * points at the saved plan. Its JSON payload carries the server key and title.
     */
    private void saveVisitTemplateToLocalDB(String mPk, long pk, String title) {
        String localPatId = "pat_" + mPatientPk;

        Message newMessage = new Message();
        newMessage.setText("[随访模板]");
        newMessage.setMpk(mPk);
        newMessage.setMessageType(Message.MessageType.IPL);
        newMessage.setChatId(localPatId);
        newMessage.setFromUser(Message.combinationDoctorType());
        newMessage.setToUser(localPatId);
        newMessage.setStatus(8);
        newMessage.setTemplatePk(pk);
        newMessage.setTemplateTitle(title);

        Date date = new Date();
        // Message time is kept in whole seconds since the epoch.
        newMessage.setTs(date.getTime() / 1000);

        JSONObject payload = new JSONObject();
        try {
            payload.put("pk", pk);
            payload.put("title", title);
            payload.put("url", "");
        } catch (JSONException ignored) {
        }
        newMessage.setData(payload.toString());
        // The new id is put back on this local object only; nothing else reads it afterwards.
        long messageId = MessageRepository.saveMessage(newMessage);
        newMessage.setId(messageId);
    }

    /**
     * One-button notice used by checkData for every validation message.
     */
    private void showAlertDialog(String errorMsg) {
        KKHAlertDialogFragment newFragment = new KKHAlertDialogFragment();
        newFragment.setMessage(errorMsg);
        newFragment.setPositiveButtonText(ResUtil.getStringRes(R.string.i_know));
        MyHandlerManager.showDialog(myHandler, newFragment);
    }

    /**
     * Confirmation before removing an interval row. On confirm the row is removed, the remaining
     * rows' text is saved, and the list is refreshed and re-measured.
     */
    private void showAlertDialogDelete(final TimeItem item) {
        KKHAlertDialogFragment newFragment = new KKHAlertDialogFragment();
        newFragment.setMessage("确定删除么?");
        newFragment.setPositiveButtonText("确定");
        newFragment.setPositiveButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mItems.removeItem(item);
                setupData();
                mAdapter.notifyDataSetChanged();
                getListViewHeight(mVisitListView);
            }
        });
        newFragment.setNegativeButtonText("取消");
        newFragment.setNegativeButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        // The dialog cannot be dismissed by tapping outside or pressing back, so only the two
        // buttons close it.
        newFragment.setSupportCancel(false);
        MyHandlerManager.showDialog(myHandler, newFragment);
    }

    /**
     * Exact, case-sensitive match against the caller's title list. A null or empty list never
     * matches.
     */
    private boolean checkTitle(String title) {
        if (mTitles != null && mTitles.size() > 0) {
            for (String t : mTitles) {
                if (title.equals(t)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true when validation fails, after a dialog has been shown. On success it fills
     * mTitle, mReminderDay, mEndTs and mArray for the post methods.
     */
    private boolean checkData() {
        setupData();
        if (StringUtil.isBlank(mTemplateNameView.getText())) {
            showAlertDialog("还未填写模板名称~");
            return true;
        } else {
            // The name is trimmed and then made unique by adding "1" until no listed title
            // matches. With titles "Plan" and "Plan1", a name of "Plan" becomes "Plan11". Going
            // over 30 characters aborts.
            mTitle = mTemplateNameView.getText().toString().trim();
            // 标题重名时在末尾追加 "1"
            while (checkTitle(mTitle)) {
                mTitle += "1";
                if (mTitle.length() > 30) {
                    showAlertDialog("标题名字过长~");
                    return true;
                }
            }
        }

        ArrayList<VisitTime> finalTimes = new ArrayList<>();

        for (int i = 0; i < mItems.count(); i++) {
            VisitTime time = ((TimeItem) mItems.getItem(i)).getData();
            // The start row needs both a date and content. Content without a date is filled with
            // the current time only when saving a doctor template. Both patient modes reject it
            // instead.
            if (time.isFirst()) {
                if (time.getStartTs() == 0 || StringUtil.isBlank(time.getContent())) {
                    if (time.getStartTs() == 0 && StringUtil.isNotBlank(time.getContent())) {
                        if (EDIT_TYPE_CREATE.equals(mEditTypeNow) || EDIT_TYPE_EDIT.equals(mEditTypeNow)) {
                            time.setStartTs(DateTimeUtil.getNowTS());
                            time.setDeltaTs(0);
                            time.setDeltaTime("");
                            finalTimes.add(time);
                        } else {
                            showAlertDialog("还未设置开始时间~");
                            return true;
                        }
                    } else {
                        showAlertDialog("还未填写提醒内容~");
                        return true;
                    }
                } else {
                    finalTimes.add(time);
                }
            } else if (time.getDeltaTs() == 0 || StringUtil.isBlank(time.getContent())) {
                if (time.getDeltaTs() == 0 && StringUtil.isNotBlank(time.getContent())) {
                    showAlertDialog("还未设置提醒时间~");
                    return true;
                } else if (time.getDeltaTs() != 0 && StringUtil.isBlank(time.getContent())) {
                    showAlertDialog("还未填写提醒内容~");
                    return true;
                }
            } else {
                finalTimes.add(time);
            }
        }

        // The advanced option is sent as its index in mAdvancedTimeList. Text that isn't a list
        // entry gives -1.
        mReminderDay = mAdvancedTimeList.indexOf(mAdvancedRemindTimeView.getText().toString());
        mEndTs = 0;
        mArray = new JSONArray();

        // Start times add up from the start row. For example, start 1000 with deltas 86400 and
        // 604800 gives 1000, 87400 and 692200, and mEndTs becomes 692200.
        if (finalTimes.size() > 0) {
            long t = 0;
            for (int i = 0; i < finalTimes.size(); i++) {
                try {
                    JSONObject json = new JSONObject();
                    VisitTime time = finalTimes.get(i);
                    if (time.isFirst()) {
                        json.put("start_ts", time.getStartTs());
                        t = time.getStartTs();
                    } else {
                        t += time.getDeltaTs();
                        json.put("start_ts", t);
                    }

                    json.put("next_day", time.getDeltaTime());
                    json.put("content", time.getContent());
                    if (i == finalTimes.size() - 1) {
                        mEndTs = t;
                    }
                    mArray.put(json);
                } catch (Exception e) {
                }
            }
        } else {
            // Fails when no row made it into finalTimes, for example when all rows were empty.
            showAlertDialog("请填写提醒内容和提醒时间~");
            return true;
        }

        return false;
    }

    /**
     * 获取随访模板详情
     */
    private void getDoctorVisitTemplate() {


        // Loads one doctor template by key. bindData then fills the screen from it.
        KKHVolleyClient.newConnection(
                String.format("doctors/%d/services/interview_templates/%d/", DoctorProfile.getPK(), mTemplatePk))
                .doGet(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject response) {
                        mTemplate = new VisitTemplate(response);
                        bindData();
                    }
                });
    }

    /**
     * 获取患者随访计划详情
     */
    private void getDoctorVisitTemplate4Patient() {


        // Loads a patient's existing plan by patient and plan key.
        KKHVolleyClient.newConnection(
                String.format("doctors/%d/followers/%d/interview_plan/%d/detail/", DoctorProfile.getPK(), mPatientPk,
                        mTemplatePk))
                .doGet(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject response) {
                        mTemplate = new VisitTemplate(response);
                        bindData();
                    }
                });
    }

    /**
     * 编辑患者随访计划
     */
    private void postEditVisitTemplate4Patinet() {
        // Validation failed and checkData already showed why, so the button is simply enabled
        // again.
        if (checkData()) {
            mRightView.setEnabled(true);
        } else {
            // Patient plan edits also send end_ts, the last reminder's start time, which template
            // saves leave out.
            KKHVolleyClient.newConnection(String.format("doctors/%d/followers/%d/interview_plan/%d/edit/", DoctorProfile.getPK(), mPatientPk, mTemplatePk))
                    .addParameter("title", mTitle).addParameter("reminder_day", mReminderDay)
                    .addParameter("reminder_list", mArray).addParameter("end_ts", mEndTs).
                    doPost(new KKHIOAgent() {
                        @Override
                        public void success(JSONObject response) {
                            // The server's key, message key and title become a local chat message,
                            // so the plan appears in the patient's conversation.
                            long pk = response.optLong("pk");
                            String mPk = response.optString("mpk");
                            String title = response.optString("title");
                            saveVisitTemplateToLocalDB(mPk, pk, title);
                            // Starts the main screen on tab 0 with the patient's conversation on
                            // top of it, then closes this screen.
                            Intent[] intents = new Intent[2];
                            intents[0] = new Intent(VisitTemplateDetailActivity.this, MainActivity.class);
                            intents[0].putExtra("TAG_CURRENT_TAB_ID", 0);
                            intents[1] = new Intent(MyApplication.getInstance().getApplicationContext(), ConversationDetailActivity.class);
                            intents[1].putExtra("CHAT_ID", "pat_" + mPatientPk);
                            startActivities(intents);
                            finish();
                        }

                        @Override
                        public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject error) {
                            super.failure(isTimeout, errorCode, errorMsgToUser, error);
                            // The base failure handling runs first, then the button is enabled
                            // again so the user can retry.
                            mRightView.setEnabled(true);
                        }
                    });
        }
    }

    /**
     * 为患者创建随访计划
     */
    private void postCreateVisitTemplate4Patient() {
        if (checkData()) {
            mRightView.setEnabled(true);
        } else {
            // Creates a plan for the patient from this screen's rows. The success path is the same
            // as the edit path: a local message, then the main screen with the conversation on
            // top.
            KKHVolleyClient.newConnection(String.format("doctors/%d/followers/%d/interview_plan/create/", DoctorProfile.getPK(), mPatientPk))
                    .addParameter("title", mTitle).addParameter("reminder_day", mReminderDay)
                    .addParameter("reminder_list", mArray).addParameter("end_ts", mEndTs).
                    doPost(new KKHIOAgent() {
                        @Override
                        public void success(JSONObject response) {
                            long pk = response.optLong("pk");
                            String mPk = response.optString("mpk");
                            String title = response.optString("title");
                            saveVisitTemplateToLocalDB(mPk, pk, title);
                            Intent[] intents = new Intent[2];
                            intents[0] = new Intent(VisitTemplateDetailActivity.this, MainActivity.class);
                            intents[0].putExtra("TAG_CURRENT_TAB_ID", 0);
                            intents[1] = new Intent(MyApplication.getInstance().getApplicationContext(), ConversationDetailActivity.class);
                            intents[1].putExtra("CHAT_ID", "pat_" + mPatientPk);
                            startActivities(intents);
                            finish();
                        }

                        @Override
                        public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject error) {
                            super.failure(isTimeout, errorCode, errorMsgToUser, error);
                            mRightView.setEnabled(true);
                        }
                    });
        }
    }


    /**
     * 编辑随访模板
     */
    private void postEditVisitTemplate() {
        if (checkData()) {
            mRightView.setEnabled(true);
        } else {
            // Template edits send title, reminder_day and reminder_list only. On success the
            // screen just closes.
            KKHVolleyClient.newConnection(String.format("doctors/%d/services/interview_templates/%d/edit/", DoctorProfile.getPK(), mTemplatePk))
                    .addParameter("title", mTitle).addParameter("reminder_day", mReminderDay)
                    .addParameter("reminder_list", mArray).
                    doPost(new KKHIOAgent() {
                        @Override
                        public void success(JSONObject response) {
                            finish();
                        }

                        @Override
                        public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject error) {
                            super.failure(isTimeout, errorCode, errorMsgToUser, error);
                            mRightView.setEnabled(true);
                        }
                    });
        }
    }

    /**
     * 添加随访模板
     */
    private void postCreateVisitTemplate() {
        if (checkData()) {
            mRightView.setEnabled(true);
        } else {
            // A new template needs only the doctor key in its path. On success the screen closes
            // and returns to the caller.
            KKHVolleyClient.newConnection(String.format("doctors/%d/services/interview_templates/create/", DoctorProfile.getPK()))
                    .addParameter("title", mTitle).addParameter("reminder_day", mReminderDay)
                    .addParameter("reminder_list", mArray).
                    doPost(new KKHIOAgent() {
                        @Override
                        public void success(JSONObject response) {
                            finish();
                        }

                        @Override
                        public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject error) {
                            super.failure(isTimeout, errorCode, errorMsgToUser, error);
                            mRightView.setEnabled(true);
                        }
                    });
        }
    }


}
