/*
 * Creates, edits or deletes one UFH clinic time using two wheel pickers, one for the weekday and
 * one for the hour. Without ARG_IS_EDIT it adds a new time. With it, the pickers start at the
 * selected time and a delete action appears. On save, checkRepeat compares the picks with every
 * existing time sent by the list screen and shows an alert on a clash. Otherwise it posts the
 * create or edit request, and each request finishes the activity on success.
 */
package com.alvitra.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.dialog.KKHAlertDialogFragment;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.UFHAppointmentTime;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.view.WheelView;

import java.util.ArrayList;

import org.json.JSONObject;

public class UFHCRUDAppointmentTimeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Callers send ARG_ALL_APPOINTMENT_TIMES in both modes; checkRepeat reads its size without a
     * null check. ARG_SELECTED_APPOINTMENT_TIMES is needed only in edit mode.
     */
    public static final String ARG_IS_EDIT = "arg_is_edit";
    public static final String ARG_ALL_APPOINTMENT_TIMES = "arg_all_appointment_times";
    public static final String ARG_SELECTED_APPOINTMENT_TIMES = "arg_selected_appointment_times";

    boolean mIsEdit = false;

    /**
     * These seven labels fill the week wheel. getWeekAbbrString turns a selected label into the
     * value that is stored and sent.
     */
    private static final String[] WEEKS = new String[]{"周一", "周二", "周三", "周四", "周五", "周六", "周日"};
    /**
     * Eleven hourly slots. A stored time must equal one label exactly for indexOf to place the
     * wheel on it.
     */
    private static final String[] TIMES = new String[]{"8:00", "9:00", "10:00", "11:00", "12:00",
            "13:00", "14:00", "15:00", "16:00", "17:00", "18:00"};

    ArrayList<String> mWeeks = new ArrayList<>();
    ArrayList<String> mTimes = new ArrayList<>();
    ArrayList<UFHAppointmentTime> mAllTimes;
    UFHAppointmentTime mSelectedTime;

    WheelView mWeekWheelView, mTimeWheelView;
    Button mSaveBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_4_ufh_crud_appointment_time);
        // initData runs first because initActionBar and initViews both read mIsEdit, the picker
        // lists and mSelectedTime.
        initData();
        initActionBar();
        initViews();
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(ResUtil.getStringRes(R.string.appointment_time));
        TextView right = (TextView) findViewById(R.id.right);
        if (mIsEdit) {
            right.setText(ResUtil.getStringRes(R.string.delete));
            right.setTextColor(ResUtil.getResources().getColor(R.color.orange));
            right.setVisibility(View.VISIBLE);
            right.setOnClickListener(this);
        } else {
            right.setVisibility(View.GONE);
        }
        findViewById(R.id.left).setOnClickListener(this);
    }

    private void initViews() {
        mSaveBtn = (Button) findViewById(R.id.save_btn);
        mWeekWheelView = (WheelView) findViewById(R.id.week_wheel_view);
        mTimeWheelView = (WheelView) findViewById(R.id.time_wheel_view);
        mSaveBtn.setOnClickListener(this);
        mWeekWheelView.setData(mWeeks);
        mTimeWheelView.setData(mTimes);
        if (mIsEdit && mSelectedTime != null) {
            // A stored week or time that is not among the labels makes indexOf return -1, which is
            // then passed to setDefault as is.
            mWeekWheelView.setDefault(mWeeks.indexOf(UFHAppointmentTime.getWeekString(mSelectedTime.getWeek())));
            mTimeWheelView.setDefault(mTimes.indexOf(mSelectedTime.getTime()));
        } else {
            mWeekWheelView.setDefault(0);
            mTimeWheelView.setDefault(0);
        }
    }

    private void initData() {
        mIsEdit = getIntent().getBooleanExtra(ARG_IS_EDIT, false);
        mAllTimes = getIntent().getParcelableArrayListExtra(ARG_ALL_APPOINTMENT_TIMES);
        mSelectedTime = getIntent().getParcelableExtra(ARG_SELECTED_APPOINTMENT_TIMES);
        // Copies the constant arrays into the lists given to WheelView.setData.
        for (int i = 0; i < WEEKS.length; i++) {
            mWeeks.add(WEEKS[i]);
        }
        for (int i = 0; i < TIMES.length; i++) {
            mTimes.add(TIMES[i]);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left:
                finish();
                break;
            // The right action gets a listener only in edit mode, so a delete always has a
            // selected time.
            case R.id.right:
                postDoctorDeleteAppointmentTime();
                break;
            case R.id.save_btn:
                // In edit mode with unchanged picks, checkRepeat itself calls finish and returns
                // false when no other entry clashes. The edit branch then sees no change and sends
                // nothing.
                if (checkRepeat()) {
                    showDialog();
                } else {
                    if (mIsEdit) {
                        postDoctorEditAppointmentTime();
                    } else {
                        postDoctorCreateAppointmentTime();
                    }
                }
                break;
        }
    }

    private void showDialog() {
        KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
        alert.setMessage(ResUtil.getStringRes(R.string.this_appointment_time_is_already_exist));
        alert.setPositiveButtonText(ResUtil.getStringRes(R.string.i_know));
        // The button takes no action of its own, so the pickers keep their values and another slot
        // can be chosen.
        alert.setPositiveButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alert.setSupportCancel(false);
        MyHandlerManager.showDialog(myHandler, alert);
    }

    private boolean checkRepeat() {
        boolean result = false;
        // The label is converted to the same form getWeek returns, so equals compares like with
        // like.
        String week = UFHAppointmentTime.getWeekAbbrString(mWeekWheelView.getSelectedText());
        String time = mTimeWheelView.getSelectedText();
        // With no existing times the result stays false and any pick is accepted.
        if (mAllTimes.size() != 0) {
            for (UFHAppointmentTime ufh : mAllTimes) {
                // In edit mode the entry being edited is skipped, so keeping its own slot is not a
                // clash.
                if (mIsEdit && ufh.getPk() == mSelectedTime.getPk()) {
                    if (ufh.getWeek().equals(week) && ufh.getTime().equals(time)) {
                        finish();
                    }
                    continue;
                }
                // The first other entry with the same week and hour marks a clash. For example, an
                // existing Mon 9:00 and a new pick of Mon 9:00 return true and show the alert.
                if (ufh.getWeek().equals(week) && ufh.getTime().equals(time)) {
                    result = true;
                    break;
                }
            }
            return result;
        } else {
            return result;
        }
    }

    private void postDoctorCreateAppointmentTime() {
        // Sends the abbreviated week and the hour label, for example 9:00, as week and work_time.
        KKHVolleyClient.newConnection(String.format("doctors/%d/services/UFH/clinictime/create/", DoctorProfile.getPK()))
                .addParameter("week", UFHAppointmentTime.getWeekAbbrString(mWeekWheelView.getSelectedText()))
                .addParameter("work_time", mTimeWheelView.getSelectedText()).doPost(new KKHIOAgent() {
            @Override
            public void success(JSONObject json) {
                finish();
            }
        });
    }

    private void postDoctorDeleteAppointmentTime() {
        // The list screen reloads on resume, so the deleted time disappears there after this
        // finishes.
        KKHVolleyClient.newConnection(String.format("doctors/%d/services/UFH/clinictime/%d/delete/", DoctorProfile.getPK(), mSelectedTime.getPk()))
                .doPost(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        finish();
                    }
                });
    }

    private void postDoctorEditAppointmentTime() {
        String week = UFHAppointmentTime.getWeekAbbrString(mWeekWheelView.getSelectedText());
        String time = mTimeWheelView.getSelectedText();
        // Unchanged picks finish without a request, since nothing would be edited.
        if (week.equals(mSelectedTime.getWeek()) && time.equals(mSelectedTime.getTime())) {
            finish();
        } else {
            KKHVolleyClient.newConnection(String.format("doctors/%d/services/UFH/clinictime/%d/edit/", DoctorProfile.getPK(), mSelectedTime.getPk()))
                    .addParameter("week", week)
                    .addParameter("work_time", time).doPost(new KKHIOAgent() {
                @Override
                public void success(JSONObject json) {
                    finish();
                }
            });
        }
    }
}
