/*
 * Lists the doctor's past duty-office questions grouped by day, with a date header row followed by
 * that day's question rows. A tap on a question opens DutyroomConversationActivity with the
 * Question as an extra and clears its new-message dot locally. The list reloads from the server
 * whenever that activity returns and on each UpdateQuestionsEvent. The first load attaches the
 * adapter, and later loads only notify it, because all of them refill the same mItems collection.
 */
package com.alvitra.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.activity.DutyroomConversationActivity;
import com.alvitra.event.UpdateQuestionsEvent;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.Question;
import com.alvitra.utility.BitmapUtil;
import com.alvitra.utility.DateTimeUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import org.json.JSONObject;

public class DutyroomHistoryQuestionsFragment extends BaseListFragment {

    /**
     * Extra key under which the tapped Question is passed to DutyroomConversationActivity.
     */
    public final static String QUESTION_OBJECT = "QUESTION_OBJECT";

    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_grabbed_question_list, null);

        ThemeUtil.applyTheme(view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initActionBar();

        getGrabQuestions(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reloads on every result, ignoring requestCode and resultCode, so changes made in the
        // conversation show on return.
        getGrabQuestions(true);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Date header rows hold String data, so only question rows open a conversation.
        if (mItems.getItem(position).getData() instanceof Question) {
            MobclickAgent.onEvent(getActivity(), "DutyOffice_History_Question_List_Select");
            Question question = (Question) mItems.getItem(position).getData();
            Intent intent = new Intent(getActivity(), DutyroomConversationActivity.class);
            intent.putExtra(QUESTION_OBJECT, question);
            startActivityForResult(intent, 100);

            // The dot is cleared locally at once; the next reload replaces it with whatever the
            // server reports.
            if (question.isHasNew()) {
                question.setHasNew(false);
                mItems.getItem(position).setData(question);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Pass false only for the first load, which attaches mAdapter; true assumes the adapter is
     * already set and just notifies it.
     */
    private void getGrabQuestions(final boolean isNotifyDataSetChanged) {
        KKHVolleyClient
                .newConnection(
                        String.format("doctors/%d/duty_office/questions/history/", DoctorProfile.getPK()))
                .doGet(new KKHIOAgent(getActivity(), KKHIOAgent.TITLE_LOADING) {
                    @Override
                    public void success(JSONObject json) {
                        Question mQuestion = new Question(json.optJSONArray("objects"));

                        mItems.clear();
                        // getDayList gives the header order, and each key looks up that day's
                        // questions in the map, so headers and rows stay interleaved.
                        for (String key : mQuestion.getDayList()) {
                            mItems.addItem(new DateItem(key));
                            List<Question> questions = (List<Question>) mQuestion.getQuestionsByDayMap()
                                    .get(key);
                            for (Question question : questions) {
                                mItems.addItem(new GrabQuestionsItem(question));
                            }
                        }

                        if (isNotifyDataSetChanged) {
                            mAdapter.notifyDataSetChanged();
                        } else {
                            setListAdapter(mAdapter);
                        }
                    }
                });
    }

    private static class DateItem extends GenericListItem<String> {
        static final int LAYOUT = R.layout.grab_questions_date_item;

        public DateItem(String date) {
            super(date, LAYOUT, false);
        }

        @Override
        public boolean isInteractive() {
            return false;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);

            String date = getData();
            TextView textView = (TextView) view.findViewById(R.id.text_show);

            // Headers in the current year drop everything up to and including the first "年". If
            // the string starts with the year but has no "年", indexOf returns -1 and substring(0)
            // leaves it unchanged.
            String year = "" + DateTimeUtil.getYearFromTs(DateTimeUtil.getNowTS());
            if (date.startsWith(year)) {
                date = date.substring(date.indexOf("年") + 1);
            }

            textView.setText(date);
        }
    }

    private static class GrabQuestionsItem extends GenericListItem<Question> {
        static final int LAYOUT = R.layout.grab_questions_item;

        public GrabQuestionsItem(Question question) {
            super(question, LAYOUT, true);
        }

        @Override
        public boolean isInteractive() {
            return true;
        }

        public class ViewHolder {
            public final ImageView patientAvatar;
            public final TextView nameShow;
            public final TextView sexAndAgeShow;
            public final TextView statusOrDateShow;
            public final TextView msgShow;
            public final ImageView badgeDot;

            public ViewHolder(View view) {
                this.patientAvatar = (ImageView) view.findViewById(R.id.patient_avatar);
                this.nameShow = (TextView) view.findViewById(R.id.name_show);
                this.sexAndAgeShow = (TextView) view.findViewById(R.id.sex_and_age_show);
                this.statusOrDateShow = (TextView) view.findViewById(R.id.status_or_date_show);
                this.msgShow = (TextView) view.findViewById(R.id.msg_show);
                this.badgeDot = (ImageView) view.findViewById(R.id.badge_dot);
                view.setTag(this);
            }
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);

            Question question = getData();

            ViewHolder holder;
            // The ViewHolder constructor stores itself as the view's tag, so a reused row view
            // skips the findViewById calls.
            if (view.getTag() != null && (view.getTag() instanceof ViewHolder)) {
                holder = (ViewHolder) view.getTag();
            } else {
                holder = new ViewHolder(view);
            }

            // Name falls back from patient real name to call name to a fixed anonymous label, so
            // the avatar placeholder always has text.
            String callName = question.getPatientRealName();
            if (StringUtil.isBlank(callName)) {
                callName = question.getCallName();
            }
            if (StringUtil.isBlank(callName)) {
                callName = "匿名";
            }

            holder.nameShow.setText(callName);

            // The circular image drawn from the name is used as the placeholder for the header
            // picture.
            ImageManager.imageLoader(question.getHeaderPic(), holder.patientAvatar,
                    BitmapUtil.createCircularImageByName(callName, holder.patientAvatar));

            StringBuilder sb = new StringBuilder();

            String sex = question.getPatientSex();
            if (StringUtil.isNotBlank(sex)) {
                // "M" maps to the male character; any other non-blank value maps to the female
                // one.
                sb.append("M".equals(sex) ? "男" : "女");
            }

            String ageStr = "";
            String age = question.getPatientAge();
            if (StringUtil.isNotBlank(age)) {
                ageStr = age + "岁";
            }

            // E.g. sex "M", age "30" gives "男 30岁"; with blank sex the text starts with a space, "
            // 30岁".
            if (StringUtil.isNotBlank(ageStr)) {
                sb.append(" ").append(ageStr);
            }

            holder.sexAndAgeShow.setText(sb.toString());

            // Only WAT status is drawn in red; all others are grey.
            if (Question.QuestionType.WAT.name().equals(question.getStatus())) {
                holder.statusOrDateShow.setTextColor(ResUtil.getResources().getColor(R.color.text_red));
            } else {
                holder.statusOrDateShow.setTextColor(ResUtil.getResources().getColor(R.color.text_gray));
            }

            // NML questions show their last timestamp as a time; other statuses show the status
            // description.
            if (Question.QuestionType.NML.name().equals(question.getStatus())) {
                holder.statusOrDateShow.setText(DateTimeUtil.tsToString(
                        DateTimeUtil.getTimeOnlyDateFormat(), question.getLastTs()));
            } else {
                holder.statusOrDateShow.setText(question.getStatusDesc());
            }

            holder.msgShow.setText(question.getDescription());

            if (question.isHasNew()) {
                holder.badgeDot.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the dot's space, so row layout does not shift.
                holder.badgeDot.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Every UpdateQuestionsEvent reloads the list and notifies the existing adapter.
     */
    public void onEvent(UpdateQuestionsEvent event) {
        getGrabQuestions(true);
    }

    private void initActionBar() {
        getActivity().setTitle(R.string.grab_question);

        // Requires the hosting activity's layout to contain R.id.left; a tap finishes the
        // activity.
        ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
        mLeftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });
    }
}
