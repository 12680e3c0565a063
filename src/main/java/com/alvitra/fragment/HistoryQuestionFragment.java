/*
 * Shows one past question in the duty room screen as its description text. A tap asks the owning
 * DutyroomActivity to open the history question details and logs an analytics event.
 */
package com.alvitra.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.activity.DutyroomActivity;
import com.alvitra.model.HistoryQuestion;
import com.umeng.analytics.MobclickAgent;

public class HistoryQuestionFragment extends Fragment {

	HistoryQuestion question;
    DutyroomActivity mActivity;
	
	/**
	 * The question and activity arrive only through this constructor; with the no-argument one
	 * both stay null and onCreateView returns the layout without text or a click handler.
	 */
	public HistoryQuestionFragment(DutyroomActivity activity, HistoryQuestion ques) {
		question = ques;
        mActivity = activity;
	}
	
	public HistoryQuestion getData() {
		return question;
	}

	public HistoryQuestionFragment() {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_history_question_item,
				null);
		if (question != null) {
			TextView questionView = (TextView) view.findViewById(R.id.content);
			View frag = view.findViewById(R.id.frag_rl);
			questionView.setText(question.getDesc());
			frag.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Without an activity reference the tap does nothing, not even the analytics
					// event.
					if (mActivity != null) {
                        mActivity.gotoHistoryQuesDetail();
                        MobclickAgent.onEvent(getActivity(), "DutyOffice_None_ScanHistoryQuestion_Click");
                    }
				}
			});
			
		}
		return view;
	}
}
