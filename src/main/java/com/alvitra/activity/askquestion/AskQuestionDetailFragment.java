/*
 * Shows one question from the ask-question feature with its pictures and answers, and lets the
 * doctor post an answer. The Question passed in the arguments supplies the id. onActivityCreated
 * sets the title and back button, attaches an empty answer adapter, then fetches the detail. On
 * success, bindDetailData fills the header views and refreshListView fills the list. The answer
 * bar opens a bottom PopupWindow whose text goes to postAnswer; a successful reply adds the
 * answer, disables the bar and posts an UpdateAskItemEvent. Views are looked up in onCreateView,
 * so every later callback relies on that step having run.
 */
package com.alvitra.activity.askquestion;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alvitra.R;
import com.alvitra.activity.PictureAlbumZoomActivity;
import com.alvitra.dialog.AskQuestionFragmentlDialog;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.event.askquestion.UpdateAskItemEvent;
import com.alvitra.fragment.BaseFragment;
import com.alvitra.http.HttpUrlType;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.askquestion.Answer;
import com.alvitra.model.askquestion.AskQuestionDetail;
import com.alvitra.model.askquestion.Question;
import com.alvitra.utility.DateTimeUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.utility.UserInfoUtil;
import com.alvitra.utility.ViewHolder;
import com.alvitra.utility.encrypt.MD5Util;
import com.alvitra.utility.json.GsonUtils;
import com.alvitra.view.BackEditText;
import com.alvitra.view.RoundedImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AskQuestionDetailFragment extends BaseFragment implements
        OnClickListener {
    private TextView mTxtContent;
    private RoundedImageView mRoundLogo;
    private TextView mTxtAmount;
    private TextView mTxtPatientName;
    private TextView mTxtPatientTime;
    private TextView mTxtAnswerNum;
    private TextView mTxtAnswer;
    private TextView mTxtStatus;
    /**
     * Question from the arguments; after the fetch only its id, create time and answer count are
     * read, and it is the payload of UpdateAskItemEvent.
     */
    private Question mQuestion;
    private GridView mGridView;
    private LinearLayout mAnswerView;
    private TextView mTxtNoAnswer;
    /**
     * Adapter of mRecyclerView, made in initRecyclerView; it must exist before the detail request
     * returns, because the success path hands it the answer list.
     */
    private AAnswerAdapter answerAdapter;
    private RelativeLayout mLinearList;
    private RecyclerView mRecyclerView;
    /**
     * Set only by showGuideDialog; closeGuideDialog skips the dismiss while it is still null.
     */
    private AskQuestionFragmentlDialog dialogFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.frag_4_askquestion_detail_page,
                null);
        ThemeUtil.applyTheme(layout);
        // mQuestion has to be set here, before onActivityCreated builds the request path from its
        // id.
        checkParam();
        initView(layout);
        return layout;
    }

    /**
     * Requires arguments holding a Question under "data". A missing key leaves mQuestion null, and
     * the later getId() call then throws.
     */
    private void checkParam() {
        mQuestion = (Question) getArguments().getSerializable(
                "data");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initActionBar();
        initRecyclerView();
        getAnswerDetail();
    }

    /**
     * The title and the R.id.left image belong to the host activity, not this layout, so they are
     * reached through getActivity(). That view tree exists once onActivityCreated runs. Tapping
     * the image finishes the whole activity.
     */
    private void initActionBar() {
        getActivity().setTitle("问题详情");
        ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
        mLeftView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
    }

    /**
     * Only mAnswerView gets this fragment as its click listener. Setting the listener also makes
     * it clickable, so the bar stays clickable until bindDetailData calls openAnswer or
     * closeAnswer.
     */
    private void initView(View layout) {
        mLinearList = (RelativeLayout) layout
                .findViewById(R.id.ask_question_list_answer);
        mTxtAmount = (TextView) layout.findViewById(R.id.question_detail_amount);
        mTxtContent = (TextView) layout
                .findViewById(R.id.question_detail_content);
        mTxtPatientName = (TextView) layout
                .findViewById(R.id.question_detail_patient_name);
        mTxtPatientTime = (TextView) layout
                .findViewById(R.id.question_detail_time);
        mTxtAnswerNum = (TextView) layout.findViewById(R.id.question_detail_num);
        mTxtStatus = (TextView) layout.findViewById(R.id.question_detail_status);
        mRoundLogo = (RoundedImageView) layout
                .findViewById(R.id.question_detail_patient_header);
        mGridView = (GridView) layout.findViewById(R.id.question_detail_gridview);
        mRecyclerView = (RecyclerView) layout.findViewById(R.id.question_listview_answer);
        mAnswerView = (LinearLayout) layout.findViewById(R.id.question_detail_answer_view);
        mTxtAnswer = (TextView)layout.findViewById(R.id.exchange_apple_count_tv);
        mTxtNoAnswer = (TextView) layout.findViewById(R.id.ask_question_list_no_answer);
        mAnswerView.setOnClickListener(this);
        mTxtContent.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v) {
                Toast.makeText(getActivity(), "haha!!!", Toast.LENGTH_SHORT).show();
            }});
        
    }

    /**
     * Only the answer bar is handled; clicks from any other view id do nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.question_detail_answer_view:
            showPopWindow();
            break;
        }

    }
    
    
    /**
     * Builds a new popup on each call, so its listeners all close over this popup and edit text.
     */
    public void showPopWindow(){
        View popView = LayoutInflater.from(getActivity()).inflate(R.layout.ask_question_fragment_page,null);
        View rootView = popView.findViewById(R.id.popup_anima);
        final BackEditText txtEdt = (BackEditText)popView.findViewById(R.id.question_detail_answer_edt);
        TextView addView = (TextView)popView.findViewById(R.id.question_detail_answer_add);
        
        final PopupWindow popupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // A non-null background drawable, together with focusable, lets the popup be closed by the
        // back key or by an outside touch on platforms that need a background for that.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setFocusable(true);
        popupWindow.showAtLocation(mAnswerView, Gravity.BOTTOM, 0, 0);
      
        // The keyboard is requested 200 ms later so the popup window is attached and the edit text
        // can take focus when showSoftInput runs.
        new Handler().postDelayed(new Runnable(){

            @Override
            public void run() {
                showInputMethod(txtEdt);              
            }}, 200);
        
        // Blank text is ignored and the popup stays open. Otherwise the post starts, the keyboard
        // is hidden, and the popup closes 200 ms later so the keyboard can slide away first.
        addView.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v) {
                String content = txtEdt.getText().toString();
                if (!TextUtils.isEmpty(content)) {
                    postAnswer(content);
                    SystemServiceUtil.hideKeyBoard(txtEdt.getWindowToken());
                    myHandler.postDelayed(new Runnable(){

                        @Override
                        public void run() {
                            popupWindow.dismiss();
                        }}, 200);
                }
                   
            }});
        
        // The keyboard shows a send action that runs the same steps as the add button. It returns
        // true for send even with blank text, so the action is consumed; any other action returns
        // false and gets default handling.
        txtEdt.setImeOptions(EditorInfo.IME_ACTION_SEND);
        txtEdt.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {
                if( actionId == EditorInfo.IME_ACTION_SEND) {
                    
                    String content = v.getText().toString();
                    if (!TextUtils.isEmpty(content)) {
                        postAnswer(content);
                        SystemServiceUtil.hideKeyBoard(txtEdt.getWindowToken());
                        myHandler.postDelayed(new Runnable(){

                            @Override
                            public void run() {
                                popupWindow.dismiss();
                            }}, 200);
                    }
                    return true;
                }
                return false;
            }
        });
        
        // The back key in the edit text hides the keyboard and closes the popup at once, without
        // the 200 ms delay the send paths use.
        txtEdt.setBackListener(new BackEditText.BackListener(){

            @Override
            public void back(TextView edt) {
                SystemServiceUtil.hideKeyBoard(txtEdt.getWindowToken());
                popupWindow.dismiss();
            }});
        
        // A tap on the popup root that no child consumes hides the keyboard and closes the popup
        // after 200 ms.
        popView.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v) {
                SystemServiceUtil.hideKeyBoard(txtEdt.getWindowToken());
                new Handler().postDelayed(new Runnable(){

                    @Override
                    public void run() {
                        popupWindow.dismiss();
                    }}, 200);
               
            }});
        
    }
    


    /**
     * BaseAdapter over Answer rows. It keeps the list it is given rather than a copy, so
     * refreshAddData also changes the caller's list, and that list must allow add().
     */
    public class AnswerAdapter extends BaseAdapter {
        private Context context;
        private List<Answer> mList;

        public AnswerAdapter(Context context, List<Answer> value) {
            this.context = context;
            this.mList = value;
        }

        /**
         * Swaps in the new list reference and redraws. A null list would make getCount throw.
         */
        public void refreshData(List<Answer> list) {
            this.mList = list;
            notifyDataSetChanged();
        }

        /**
         * A null answer is ignored. Otherwise it is appended at the end and the view redraws.
         */
        public void refreshAddData(Answer answer) {
            if (answer != null) {
                mList.add(answer);
                notifyDataSetChanged();
            }

        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Answer getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Reuses convertView when given one, so every field below is reset for each position
            // and no text from an earlier row is left behind.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.frag_4_askquestion_detail_list_item, null);
            }

            Answer answer = this.getItem(position);

            TextView mTxtContent = ViewHolder.get(convertView,
                    R.id.item_question_content);
            mTxtContent.setText(answer.getContent());
            TextView mTxtPatientName = ViewHolder.get(convertView,
                    R.id.item_question_realname);
            mTxtPatientName.setText(answer.getReal_name());
            TextView mTxtTimer = ViewHolder.get(convertView,
                    R.id.item_question_createtime);
            String mDataTime = DateTimeUtil.getDateStringFromTs(answer
                    .getCreate_time());
            mTxtTimer.setText(mDataTime);

            TextView txtStatus = ViewHolder.get(convertView,
                    R.id.item_question_status);

            // Only the status "correct" shows the marker; "open" and any other value hide it. A
            // null status throws here.
            if (answer.getStatus().equals("correct")) {
                txtStatus.setVisibility(View.VISIBLE);
            } else if (answer.getStatus().equals("open")) {
                txtStatus.setVisibility(View.GONE);
            } else {
                txtStatus.setVisibility(View.GONE);
            }

            RoundedImageView mHeaderView = ViewHolder.get(
                    convertView, R.id.item_question_header);
            ImageManager.imageLoader(answer.getHeader_pic(), mHeaderView,
                    R.drawable.default_points_mall);

            // Each bind sets a new listener, which replaces the one left on a recycled row.
            convertView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Toast.makeText(getActivity(), "djfls", Toast.LENGTH_SHORT)
                            .show();
                }
            });

            return convertView;
        }

    }

    /**
     * Shows AskQuestionFragmentlDialog through MyHandlerManager on myHandler. For non-null content
     * it appends a locally built Answer using fixed field values, then closes the answer bar.
     */
    private void showGuideDialog() {
        dialogFragment = new AskQuestionFragmentlDialog();
        MyHandlerManager.showDialog(myHandler, dialogFragment);
        dialogFragment
                .setDialogListener(new AskQuestionFragmentlDialog.DialogListener() {
                    public void onClickDialog(final String content) {
                        if (content != null) {
                            Answer answer = new Answer();
                            answer.setContent(content);
                            answer.setCreate_time(1507262332);
                            answer.setId(20);
                            answer.setHeader_pic("http://img10.cdn.example/headerpic/PAT/None/5cc720084c2d11e3a2b500163e0e470c.png");
                            answer.setReal_name("哈哈");
                            answer.setHeader_pic("open");
                            answer.setStatus("open");
                            answerAdapter.refreshAddData(answer);
                            mAnswerView.setClickable(false);
                            mAnswerView.setBackgroundColor(getResources()
                                    .getColor(R.color.gray));
                        }
                    }
                });
    }

    private void closeGuideDialog() {
        if (dialogFragment != null) {
            dialogFragment.dismiss();
        }
    }

    /**
     * Starts with an empty mutable list and a vertical LinearLayoutManager, so the list is blank
     * until the detail response arrives.
     */
    private void initRecyclerView() {
        AAnswerAdapter detailAnswer = new AAnswerAdapter
                (getActivity(), new ArrayList<Answer>());
        answerAdapter = detailAnswer;
        LinearLayoutManager mMesManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mMesManager);
        mRecyclerView.setAdapter(answerAdapter);
    }

    /**
     * A null list keeps the current rows and leaves the no-answer label as it was; a non-null list
     * replaces the rows and updates the label.
     */
    private void refreshListView(List<Answer> valueList) {
        if (valueList != null) {
            answerAdapter.refreshData(valueList);
            noAnswerVisible(valueList);
        }

    }

    /**
     * Called after a posted answer comes back. It puts the answer in the adapter through
     * refreshAddDataTop, closes the bar with the answered text, hides the empty label and tells
     * UpdateAskItemEvent subscribers about mQuestion.
     */
    private void refreshAddView(Answer valueList) {
        if (valueList != null) {
            answerAdapter.refreshAddDataTop(valueList);
            closeAnswer();
            mTxtAnswer.setText("已回答");
            mTxtNoAnswer.setVisibility(View.GONE);
            eventBus.post(new UpdateAskItemEvent(mQuestion));
        }

    }

    /**
     * Label shows only for an empty list. For example, 0 answers shows it and 3 answers hides it.
     */
    private void noAnswerVisible(List<Answer> valueList) {
        if (valueList.size() == 0) {
            mTxtNoAnswer.setVisibility(View.VISIBLE);
        } else {
            mTxtNoAnswer.setVisibility(View.GONE);
        }
    }

    /**
     * Grid adapter over picture URLs. Each cell loads its image and opens PictureAlbumZoomActivity
     * when tapped.
     */
    public class ImgViewAdapter extends BaseAdapter {
        private Context context;
        private List<String> mList;

        public ImgViewAdapter(Context context, List<String> value) {
            this.context = context;
            this.mList = value;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.frag_4_askquestion_detail_grid_item, null);
            }

            ImageView imgView = ViewHolder.get(convertView,
                    R.id.item_question_detail_pic);
            ImageManager.imageLoader(mList.get(position), imgView,
                    R.drawable.default_points_mall);

            imgView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(getActivity(),
                            PictureAlbumZoomActivity.class);
                    // The tapped URL, the question's create time, the whole URL list and the
                    // origin name go to the zoom screen. The list cast needs mList to be an
                    // ArrayList at runtime, or the tap throws ClassCastException.
                    intent.putExtra("TAG_PIC", mList.get(position));
                    intent.putExtra("TAG_TS", mQuestion.getCreate_time());
                    intent.putStringArrayListExtra("TAG_PIC_LIST",
                            (ArrayList<String>) mList);
                    intent.putExtra("where_do_you_come_from",
                            PictureAlbumZoomActivity.FromWhere.ASK_QUESTION_DETAI
                                    .name());
                    startActivity(intent);

                }
            });

            return convertView;
        }
    }

    /**
     * Posts kkid and user_token to "qa/<pk>/view/<question id>" on the ask host. For example, pk 7
     * and question 42 give "qa/7/view/42". The reply fills both the header and the answer list.
     */
    private void getAnswerDetail() {
        String kkid = DoctorProfile.getKKID();
        String user_token = DoctorProfile.getUserToken();
        long pk = DoctorProfile.getPK();

        Map<String, String> getPostParamsMap = new HashMap<String, String>();
        getPostParamsMap.put("kkid", kkid);
        getPostParamsMap.put("user_token", user_token);

        String plainText = StringUtil.map2String(getPostParamsMap);
        MD5Util.md5(plainText, 2);

        KKHVolleyClient
                .newConnection(HttpUrlType.URL_HOST_ASK,
                        String.format("qa/%d/view/%d", pk, mQuestion.getId()))
                .addParameter("kkid", kkid)
                .addParameter("user_token", user_token)
                .doPost(HttpUrlType.URL_HOST_ASK,
                        new KKHIOAgent(getFragmentManager(), LoadingDialog.class) {
                            @Override
                            public void success(JSONObject json) {
                                // Only status 200 is treated as success; any other status goes to
                                // UserInfoUtil.checkLogout. The reply must carry a "data" object,
                                // because toString() is called on it.
                                if (json.optInt("status") == 200) {
                                    JSONObject jsonObject = json
                                            .optJSONObject("data");
                                    AskQuestionDetail questionDetail = GsonUtils
                                            .parseObject(
                                                    jsonObject.toString(),
                                                    AskQuestionDetail.class);
                                    // Both the header and the list need a non-null parsed
                                    // question. A null answers list is then absorbed by
                                    // refreshListView.
                                    if (questionDetail != null
                                            && questionDetail.getQuestion() != null) {
                                        bindDetailData(questionDetail
                                                .getQuestion());
                                    }

                                    if (questionDetail != null
                                            && questionDetail.getQuestion() != null) {
                                        refreshListView(questionDetail
                                                .getAnswers());
                                    }

                                } else {
                                    UserInfoUtil.checkLogout(getActivity());
                                }
                            }

                            @Override
                            public void failure(boolean isTimeout,
                                    int errorCode, String errorMsgToUser,
                                    JSONObject jsonObject) {
                                // The base failure handling runs first, then the login check, on
                                // timeouts and error codes alike.
                                super.failure(isTimeout, errorCode,
                                        errorMsgToUser, jsonObject);
                                UserInfoUtil.checkLogout(getActivity());
                            }
                        });

    }

    /**
     * Posts the text with type "doc" to "qa/<pk>/answer/<question id>". On success the returned
     * Answer is added and the count goes up by one.
     */
    private void postAnswer(final String content) {
        String kkid = DoctorProfile.getKKID();
        String user_token = DoctorProfile.getUserToken();
        long pk = DoctorProfile.getPK();

        Map<String, String> getPostParamsMap = new HashMap<String, String>();
        getPostParamsMap.put("kkid", kkid);
        getPostParamsMap.put("user_token", user_token);
        getPostParamsMap.put("content", content);
        getPostParamsMap.put("type", "doc");

        String plainText = StringUtil.map2String(getPostParamsMap);
        MD5Util.md5(plainText, 2);

        KKHVolleyClient
                .newConnection(
                        HttpUrlType.URL_HOST_ASK,
                        String.format("qa/%d/answer/%d", pk,
                                mQuestion.getId()))
                .addParameter("content", content)
                .addParameter("type", "doc").addParameter("kkid", kkid)
                .addParameter("user_token", user_token)
                .doPost(HttpUrlType.URL_HOST_ASK,
                        new KKHIOAgent(getFragmentManager(), LoadingDialog.class) {
                            @Override
                            public void success(JSONObject json) {
                                if (json.optInt("status") == 200) {
                                    JSONObject jsonObject = json
                                            .optJSONObject("data");
                                    Answer mAnswer = GsonUtils.parseObject(
                                            jsonObject.toString(),
                                            Answer.class);
                                    if (mAnswer != null) {
                                        refreshAddView(mAnswer);
                                        // The count is based on the argument Question, not the
                                        // fetched one, because bindDetailData never replaces
                                        // mQuestion. For example, a count of 2 in the arguments
                                        // shows "答案 (3)".
                                        refreshAnswerNum(mQuestion
                                                .getAnswer_num()+1);
                                    }

                                } else {
                                    UserInfoUtil.checkLogout(getActivity());
                                }
                            }

                            @Override
                            public void failure(boolean isTimeout,
                                    int errorCode, String errorMsgToUser,
                                    JSONObject jsonObject) {
                                super.failure(isTimeout, errorCode,
                                        errorMsgToUser, jsonObject);
                                // On failure an Answer holding only the typed content still goes
                                // to the adapter's refreshAddData, so the text shows in the list.
                                // Its other fields are left unset.
                                Answer answer = new Answer();
                                answer.setContent(content);
                                answerAdapter.refreshAddData(answer);
                                UserInfoUtil.checkLogout(getActivity());
                            }
                        });

    }

    /**
     * Fills the header from the fetched question and picks the answer-bar state from its status.
     * "closed" and "correct" show a label and close the bar. "open" hides the label and closes the
     * bar only if is_answer() is true; otherwise it calls openAnswer. Any other status leaves the
     * bar as initView left it, and a null status throws.
     */
    private void bindDetailData(Question question) {

        if (question != null) {
            // The reward amount is placed inside the text, so an amount of 5 gives "悬赏5个苹果".
            mTxtAmount.setText("悬赏" + question.getAmount() + "个苹果");
            mTxtContent.setText(question.getContent());
            mTxtPatientName.setText(question.getReal_name());
            mTxtPatientTime.setText(DateTimeUtil.getDateStringFromTs(question
                    .getCreate_time()));
            refreshAnswerNum(question.getAnswer_num());
            ImageManager.imageLoader(question.getHeader_pic(), mRoundLogo,
                    R.drawable.default_points_mall);

            if (question.getStatus().equals("closed")) {
                mTxtStatus.setVisibility(View.VISIBLE);
                mTxtStatus.setText("问题已关闭");
                closeAnswer();
                mTxtAnswer.setText("问题已关闭");
            } else if (question.getStatus().equals("open")) {
                mTxtStatus.setVisibility(View.GONE);
                mTxtStatus.setText("");
                if (question.is_answer()) {
                    closeAnswer();
                    mTxtAnswer.setText("已回答");
                } else {
                    openAnswer();
                }

            } else if (question.getStatus().equals("correct")) {
                mTxtStatus.setVisibility(View.VISIBLE);
                mTxtStatus.setText("满意回答");
                closeAnswer();
                mTxtAnswer.setText("问题已关闭");
            }

            // A null picture list leaves the grid without an adapter, so no cells appear.
            if (question.getPics() != null) {
                AskQuestionDetailFragment.ImgViewAdapter imgViewAdapter = this.new ImgViewAdapter(
                        getActivity(), question.getPics());
                mGridView.setAdapter(imgViewAdapter);
            }
        }

    }

    /**
     * For example, 4 gives "答案 (4)".
     */
    private void refreshAnswerNum(int quesNum){
        mTxtAnswerNum.setText("答案 (" + quesNum + ")");
    }
    
    /**
     * Makes the bar clickable again, so onClick can open the popup, and resets its green colour
     * and prompt text.
     */
    private void openAnswer() {
        mAnswerView.setClickable(true);
        mAnswerView.setBackgroundColor(getResources().getColor(
                R.color.apple_green));
        mTxtAnswer.setText("我要回答");
    }

    /**
     * Clearing clickable stops onClick from reaching showPopWindow. The bar text is left for the
     * caller to set.
     */
    private void closeAnswer() {
        mAnswerView.setClickable(false);
        mAnswerView.setBackgroundColor(getResources().getColor(R.color.gray));
    }

    /**
     * Inflates one row per answer and adds it straight to mLinearList, tagging each row with its
     * Answer. "incorrect" also clears the status text; an unknown status keeps the visibility from
     * the inflated layout. A null list adds nothing.
     */
    private void bindListData(List<Answer> mAnswerList) {

        if (mAnswerList != null) {
            for (Answer answer : mAnswerList) {
                View listItem = LayoutInflater.from(getActivity()).inflate(
                        R.layout.frag_4_askquestion_detail_list_item, null);

                TextView mTxtContent = ViewHolder.get(listItem,
                        R.id.item_question_content);
                mTxtContent.setText(answer.getContent());
                TextView mTxtPatientName = ViewHolder.get(listItem,
                        R.id.item_question_realname);
                mTxtPatientName.setText(answer.getReal_name());
                TextView mTxtTimer = ViewHolder.get(listItem,
                        R.id.item_question_createtime);
                String mDataTime = DateTimeUtil.getDateStringFromTs(answer
                        .getCreate_time());
                mTxtTimer.setText(mDataTime);

                TextView mTxtStatus = ViewHolder.get(listItem,
                        R.id.item_question_status);

                if (answer.getStatus().equals("correct")) {
                    mTxtStatus.setVisibility(View.VISIBLE);
                } else if (answer.getStatus().equals("open")) {
                    mTxtStatus.setVisibility(View.GONE);
                } else if (answer.getStatus().equals("incorrect")) {
                    mTxtStatus.setVisibility(View.GONE);
                    mTxtStatus.setText("");
                }

                RoundedImageView mHeaderView = (RoundedImageView) ViewHolder
                        .get(listItem, R.id.item_question_header);
                ImageManager.imageLoader(answer.getHeader_pic(), mHeaderView,
                        R.drawable.default_points_mall);

                listItem.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Toast.makeText(getActivity(), "djfls",
                                Toast.LENGTH_SHORT).show();
                    }
                });

                listItem.setTag(answer);
                mLinearList.addView(listItem);
            }

        }
    }
    
    /**
     * Hides the keyboard and clears focus after 200 ms on myHandler, so it runs on the main
     * thread.
     */
    public void delayHideInput(final EditText editText) {
        // 通过定时器自动隐藏输入法
        myHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideInputMethod(editText);
            }
        }, 200);
    }
    
    /**
     * Shows the keyboard 200 ms later, giving the field time to be attached and focused.
     */
    public void delayShowInput(final EditText editText) {
        // 通过定时器自动显示输入法
         myHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showInputMethod(editText);
            }
        }, 200);
    }
    
    /**
     * HIDE_NOT_ALWAYS leaves a keyboard on screen if it was opened with SHOW_FORCED, as
     * showInputMethod does. Clearing focus takes the cursor out of the field either way.
     */
    public void hideInputMethod(EditText editText) {
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // 隐藏键盘
        imm.hideSoftInputFromWindow(editText.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
        // 清除焦点
        editText.clearFocus();
    }
    
    /**
     * SHOW_FORCED keeps the keyboard up until it is hidden explicitly; the popup paths do this
     * through SystemServiceUtil.hideKeyBoard.
     */
    public void showInputMethod(View v) {
        ((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(v, InputMethodManager.SHOW_FORCED);
    }
    
}
