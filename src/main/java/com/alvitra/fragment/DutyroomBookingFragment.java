/*
 * Fetches the doctor's duty-office plans, shows one selectable day cell per plan in a horizontal
 * strip, and lists the chosen day's time slots below so a tap can book or cancel a slot.
 * onActivityCreated sets up the action bar, starts the plan request and installs the day-tap
 * listener. The request's success handler fills both lists, selects the first day and attaches the
 * adapters. mCurrentDutyroomPlan is the shared selection: it decides which day cell is highlighted
 * and supplies the date sent with a booking. Booking and cancelling change the tapped Plan object
 * in place and then refresh the list.
 */
package com.alvitra.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.DutyroomPlan;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.utility.ToastUtil;
import com.alvitra.view.HorizontalListView;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class DutyroomBookingFragment extends BaseListFragment {

    /**
     * Parsed response, null until the plan request succeeds; its getList order matches the
     * horizontal cells, so a cell position indexes it directly.
     */
    DutyroomPlan mDutyroomPlan;
    /**
     * Day whose slots are in mItems; taken from mDutyroomPlan's list, so the equals check in
     * AppointmentWeekItem finds the same object.
     */
    DutyroomPlan mCurrentDutyroomPlan;

    HorizontalListView mHorizontalListView;
    ComplexListItemCollection<GenericListItem> mHorizontalItems = new ComplexListItemCollection<GenericListItem>();
    /**
     * Attached to mHorizontalListView only inside the plan request's success handler, so the strip
     * has no cells (and no taps) before data exists.
     */
    GenericListAdapter mHorizontalAdapter = new GenericListAdapter(mHorizontalItems);

    /**
     * Holds slot rows mixed with divider rows, so a list position is not a slot index.
     */
    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_dutyroom_appointment, null);

        mHorizontalListView = (HorizontalListView) view.findViewById(R.id.horizontal_list);

        ThemeUtil.applyTheme(view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initActionBar();

        // The request is asynchronous, so calling it before initView is harmless: day taps need
        // cells, and cells appear only after the response fills mDutyroomPlan.
        getDutyroomPlan();

        initView();
    }

    private void initView() {
        mHorizontalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                MobclickAgent.onEvent(getActivity(), "DutyOffice_Book_Date");

                //update mCurrentDutyroomPlan
                mCurrentDutyroomPlan = mDutyroomPlan.getList().get(position);
                DutyroomPlan.Plan mPlan = mCurrentDutyroomPlan.getPlan();

                //update items
                mItems.clear();
                int size = mPlan.getList().size();
                // Same row-building as the initial load, e.g. size 5 gives slot, slot, divider,
                // slot, slot, divider, slot (7 rows); size 4 gives only one divider, after the
                // second slot.
                for (int i = 0; i < size; i++) {
                    mItems.addItem(new AppointmentTimeItem(mPlan.getList().get(i)));
                    // divider after every second time slot, but not after the last one
                    if ((i + 1) != size && (i + 1) % 2 == 0) {
                        mItems.addItem(new DividerItem(null));
                    }
                }

                //update view
                mAdapter.notifyDataSetChanged();
                // Redraws the strip so prepareView moves the highlight to the newly selected day.
                mHorizontalAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Divider rows carry null String data, so only slot rows pass this check and reach
        // book/cancel.
        if (mItems.getItem(position).getData() instanceof DutyroomPlan.Plan) {
            DutyroomPlan.Plan plan = (DutyroomPlan.Plan) mItems.getItem(position).getData();
            // The slot's current booking flag toggles the action: booked slots are cancelled, free
            // ones booked.
            if (plan.isBooking()) {
                //Cancel
                MobclickAgent.onEvent(getActivity(), "DutyOffice_Book_Cancel");
                dutyroomCancel(plan, position);
            } else {
                //Book
                MobclickAgent.onEvent(getActivity(), "DutyOffice_Book_Book");
                dutyroomBook(plan, position);
            }
        }
    }

    /**
     * POSTs the slot's pk plus the selected day's year, month and day; on success the returned
     * "pk" is kept as the slot's turn id, which dutyroomCancel later puts in its URL.
     */
    public void dutyroomBook(final DutyroomPlan.Plan plan, final int position) {
        KKHVolleyClient
                .newConnection(String.format("doctors/%d/duty_office/book/", DoctorProfile.getPK()))
                .addParameter("plan_pk", plan.getPk())
                .addParameter("year", mCurrentDutyroomPlan.getYear())
                .addParameter("month", mCurrentDutyroomPlan.getMonth())
                .addParameter("day", mCurrentDutyroomPlan.getDay())
                .doPost(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        //Book
                        plan.setIsBooking(true);
                        // optLong yields 0 if the response has no "pk", the same value
                        // dutyroomCancel stores for an unbooked slot.
                        plan.setTurnId(json.optLong("pk"));

                        // If the list is rebuilt by picking another day before the response,
                        // position may point at a different row, so only a row still holding
                        // this plan is updated.
                        if (position < mAdapter.getCount()
                                && mItems.getItem(position).getData() == plan) {
                            // The plan was already changed in place above; re-setting it and
                            // notifying is what redraws the button as "cancel".
                            mItems.getItem(position).setData(plan);
                        }
                        mAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser,
                            JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        // Falls back to the params_error string whenever the server sends a blank
                        // message.
                        String s = StringUtil.isBlank(errorMsgToUser) ? ResUtil
                                .getStringRes(R.string.params_error) : errorMsgToUser;
                        ToastUtil.showShort(myHandler.activity, s);
                    }
                });
    }

    /**
     * POSTs to a URL built from the slot's turn id, so the slot needs the id stored by a booking.
     * With no failure override, errors get only KKHIOAgent's default handling.
     */
    public void dutyroomCancel(final DutyroomPlan.Plan plan, final int position) {
        KKHVolleyClient
                .newConnection(String.format("doctors/%d/duty_office/%d/cancel/", DoctorProfile.getPK(),
                        plan.getTurnId()))
                .doPost(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        //Cancel
                        plan.setIsBooking(false);
                        // Resets the turn id to the same 0 an absent booking pk produces.
                        plan.setTurnId(0L);

                        // Only a row still holding this plan is updated; another day may have been
                        // picked before the response.
                        if (position < mAdapter.getCount()
                                && mItems.getItem(position).getData() == plan) {
                            mItems.getItem(position).setData(plan);
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                });
    }

    private void getDutyroomPlan() {
        // The agent is built with the activity and a loading title, unlike the booking and cancel
        // calls.
        KKHVolleyClient.newConnection("duty_office/plans/")
                .addParameter("doctor_pk", DoctorProfile.getPK())
                .doGet(new KKHIOAgent(getActivity(), KKHIOAgent.TITLE_LOADING) {
                    @Override
                    public void success(JSONObject json) {
                        // The "objects" array becomes the per-day plan list.
                        mDutyroomPlan = new DutyroomPlan(json.optJSONArray("objects"));

                        mHorizontalItems.clear();
                        for (DutyroomPlan dutyroomPlan : mDutyroomPlan.getList()) {
                            mHorizontalItems.addItem(new AppointmentWeekItem(dutyroomPlan));
                        }

                        // Set only after the cells are added, so the strip shows the full set at
                        // once.
                        mHorizontalListView.setAdapter(mHorizontalAdapter);

                        mItems.clear();
                        // With no days, the slot list stays empty and mCurrentDutyroomPlan keeps
                        // its old value (null on the first load), so no cell is highlighted.
                        if (!mDutyroomPlan.getList().isEmpty()) {
                            // The first day is selected by default.
                            mCurrentDutyroomPlan = mDutyroomPlan.getList().get(0);
                            DutyroomPlan.Plan mPlan = mCurrentDutyroomPlan.getPlan();
                            int size = mPlan.getList().size();
                            for (int i = 0; i < size; i++) {
                                mItems.addItem(new AppointmentTimeItem(mPlan.getList().get(i)));
                                // divider after every second time slot, but not after the last one
                                if ((i + 1) != size && (i + 1) % 2 == 0) {
                                    mItems.addItem(new DividerItem(null));
                                }
                            }
                        }

                        setListAdapter(mAdapter);
                    }
                });
    }

    /**
     * Layout-only separator with null data, inserted after every second slot; not interactive, so
     * taps on it do nothing.
     */
    private static class DividerItem extends GenericListItem<String> {
        static final int LAYOUT = R.layout.dutyroom_appointment_time_divider_item;

        public DividerItem(String text) {
            super(text, LAYOUT, false);
        }

        @Override
        public boolean isInteractive() {
            return false;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);
        }
    }

    /**
     * Row for one time slot, showing its start and end times joined by a hyphen and a button
     * styled by booking state.
     */
    private static class AppointmentTimeItem extends GenericListItem<DutyroomPlan.Plan> {
        static final int LAYOUT = R.layout.dutyroom_appointment_time_item;

        public AppointmentTimeItem(DutyroomPlan.Plan plan) {
            super(plan, LAYOUT, true);
        }

        @Override
        public boolean isInteractive() {
            return true;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);

            DutyroomPlan.Plan plan = getData();

            TextView dateShow = (TextView) view.findViewById(R.id.date_show);
            TextView appointBtn = (TextView) view.findViewById(R.id.appoint_btn);

            dateShow.setText(String.format("%s-%s", plan.getStartTime(), plan.getEndTime()));

            // Booked: grey "cancel" button; free: green "book" button, matching the action
            // onListItemClick will take.
            if (plan.isBooking()) {
                appointBtn.setText(R.string.cancel_booing);
                appointBtn.setTextColor(ResUtil.getResources().getColor(R.color.text_gray));
                appointBtn.setBackgroundResource(R.drawable.background_panel_grey_white_corners);
            } else {
                appointBtn.setText(R.string.booing);
                appointBtn.setTextColor(ResUtil.getResources().getColor(R.color.apple_green));
                appointBtn.setBackgroundResource(R.drawable.background_panel_green_white_corners);
            }
        }
    }

    /**
     * Not static because prepareView reads the fragment's mCurrentDutyroomPlan to decide the
     * highlight; notifying mHorizontalAdapter re-runs it.
     */
    private class AppointmentWeekItem extends GenericListItem<DutyroomPlan> {
        static final int LAYOUT = R.layout.dutyroom_appointment_week_item;

        public AppointmentWeekItem(DutyroomPlan dutyroomPlan) {
            super(dutyroomPlan, LAYOUT, true);
        }

        @Override
        public boolean isInteractive() {
            return true;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);

            DutyroomPlan dutyroomPlan = getData();

            View outLayout = view.findViewById(R.id.out_layout);
            TextView weekShow = (TextView) view.findViewById(R.id.week_show);
            TextView dateShow = (TextView) view.findViewById(R.id.date_show);

            if (dutyroomPlan.equals(mCurrentDutyroomPlan)) {
                outLayout.setBackgroundResource(R.color.apple_green);
                weekShow.setTextColor(ResUtil.getResources().getColor(R.color.text_white));
                dateShow.setTextColor(ResUtil.getResources().getColor(R.color.text_white));
            } else {
                outLayout.setBackgroundResource(R.color.background_bar);
                weekShow.setTextColor(ResUtil.getResources().getColor(R.color.text_gray));
                dateShow.setTextColor(ResUtil.getResources().getColor(R.color.text_gray));
            }

            weekShow.setText(dutyroomPlan.getWeek());
            // Shows month and day joined by a hyphen, under the week text.
            dateShow.setText(String.format("%s-%s", dutyroomPlan.getMonth(), dutyroomPlan.getDay()));
        }
    }

    /**
     * Looks up R.id.left on the activity, so the hosting layout must contain it; a tap finishes
     * the whole activity.
     */
    private void initActionBar() {
        getActivity().setTitle(R.string.booing_dutyroom_time);

        ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
        mLeftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });
    }
}
