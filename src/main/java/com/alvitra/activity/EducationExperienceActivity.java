/*
 * Edits one education entry for the doctor whose key DoctorProfile.getPK returns: a university
 * picked in UniversitiesActivity and an enrollment year picked from a spinner. The SCHOOL_PK,
 * SCHOOL_NAME and ENROLLMENT_YEAR extras prefill the form, and a school chosen later arrives
 * through onActivityResult. Tapping save checks both values and posts them to the doctor's
 * education endpoint, then returns RESULT_OK and closes once the server reports success. bindData
 * must run before initSpinner, because the spinner's starting selection is taken from the
 * enrollmentYear that bindData reads.
 */
package com.alvitra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.ToastUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

public class EducationExperienceActivity extends BaseActivity {
	
	/**
	 * Request code for the university picker, and the only request this screen starts.
	 */
	static final int GRADUATED_UNIVERSITY = 101;
	/**
	 * Preselected in the spinner when no enrollment year was passed in.
	 */
	static final String DEFAULT_ENROLLMENT_YEAR = "2000";
	
	View mGraduatedSchoolView;
	View mEnrollmentYearView;
	Spinner mEnrollmentYearSpinner;
	TextView mSchoolNameTextView;
	
	/**
	 * Zero means no school chosen yet: save refuses to post in that case, and bindData uses the
	 * same zero test to decide whether to show the passed-in values.
	 */
	long schoolPk;
	String schoolName;
	/**
	 * Zero means unset; any other value is matched as text against yearList, so the spinner can
	 * find it only inside the listed range.
	 */
	int enrollmentYear;
	List<String> yearList = new ArrayList<String>();
	ArrayAdapter mEnrollmentYearAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.activity_education_experience);
		initActionBar();
		initView();
		bindData();
		initSpinner();
	}

	private void initView() {
		mGraduatedSchoolView =  findViewById(R.id.graduated_university_rl);
		mSchoolNameTextView = (TextView) findViewById(R.id.school_name_show);
		mEnrollmentYearView = findViewById(R.id.enrollment_year_rl);
		mEnrollmentYearSpinner = (Spinner) findViewById(R.id.enrollment_year_spinner);
		mGraduatedSchoolView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(EducationExperienceActivity.this,
						UniversitiesActivity.class);  
				startActivityForResult(intent,GRADUATED_UNIVERSITY);  
			}
		});
		mEnrollmentYearView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Lets a tap anywhere on the row open the spinner's dropdown.
				mEnrollmentYearSpinner.performClick();
			}
		});
	}
	
	private void initSpinner() {
		// Builds the list newest first, from the current year down to limitYear inclusive; when
		// the current year is two past the limit, the list holds three entries: the current year,
		// the year before, and the limit itself.
		int currentYear = Calendar.getInstance().get(Calendar.YEAR);
		yearList.add(String.valueOf(currentYear));
		int limitYear = 1950;
		int differenceValue = -1;
		int lastYear = currentYear+differenceValue;
		while (lastYear>=limitYear) { 
	       yearList.add(String.valueOf(currentYear+differenceValue));
	       differenceValue = differenceValue - 1;
	       lastYear = currentYear+differenceValue;
		}
		mEnrollmentYearAdapter = new ArrayAdapter(EducationExperienceActivity.this, 
				R.layout.simple_spinner_item_align_right, 
				yearList.toArray(new String[yearList.size()]));
		mEnrollmentYearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mEnrollmentYearSpinner.setAdapter(mEnrollmentYearAdapter);
		// A passed-in year takes priority over the default. The item listener, attached
		// afterwards, then keeps enrollmentYear equal to whatever entry the user picks.
		if (enrollmentYear!=0) {
			int itemPosition = yearList.indexOf(String.valueOf(enrollmentYear));
			mEnrollmentYearSpinner.setSelection(itemPosition);
		} else {
			int defaultItemPosition = yearList.indexOf(DEFAULT_ENROLLMENT_YEAR);
			mEnrollmentYearSpinner.setSelection(defaultItemPosition);
		}
		mEnrollmentYearSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				enrollmentYear = Integer.parseInt(yearList.get(position));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
			
		});
	}
	
	private void bindData() {
		schoolPk = getIntent().getLongExtra("SCHOOL_PK", 0);
		schoolName = getIntent().getStringExtra("SCHOOL_NAME");
		enrollmentYear = getIntent().getIntExtra("ENROLLMENT_YEAR",0);
		// Only a nonzero school key counts as an existing entry, and the passed name and year are
		// shown with it.
		if (schoolPk!=0) {
			mSchoolNameTextView.setText(schoolName);
			int itemPosition = yearList.indexOf(String.valueOf(enrollmentYear));
			mEnrollmentYearSpinner.setSelection(itemPosition);
		}
	}
	
	private void initActionBar() {
		ActionBarFactory.setActionBar(EducationExperienceActivity.this, R.layout.actionbar_back);
		TextView title = (TextView) findViewById(R.id.title);
		ImageView left = (ImageView) findViewById(R.id.left);
		TextView right = (TextView) findViewById(R.id.right);
		right.setText(R.string.save);
		right.setVisibility(View.VISIBLE);
		title.setText(R.string.education_experience);
		left.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				EducationExperienceActivity.this.finish();
			}
		});
		right.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				saveEducationExperience();
			}
		});
	}
	
	private void saveEducationExperience(){
		// Each check shows a toast and returns without sending, so no request goes out with a zero
		// school or year.
		if(schoolPk == 0) {
			ToastUtil.showMidLong(EducationExperienceActivity.this,ResUtil.getStringRes(R.string.please_fill_the_school));
			return;
		}
		if(enrollmentYear == 0) {
			ToastUtil.showMidLong(EducationExperienceActivity.this,ResUtil.getStringRes(R.string.please_fill_the_enrollment_year));
			return;
		}
		// The doctor's key is formatted into the path and the two chosen values go as parameters;
		// the screen finishes only inside the success callback, so it stays open otherwise.
		KKHVolleyClient.newConnection(String.format("doctors/%d/education/", DoctorProfile.getPK())
		).addParameter("university_pk", schoolPk).addParameter("enrollment_year", enrollmentYear)
		.doPost(new KKHIOAgent(this, KKHIOAgent.CENTER_LOADING) {
			@Override
			public void success(JSONObject json) {
				setResult(RESULT_OK);
				finish();
			}
		});

	}
	
	protected void onActivityResult(int requestCode, int resultCode,  
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);  
		// Any RESULT_OK result is read as a university pick, which holds because
		// GRADUATED_UNIVERSITY is the only request sent; the returned key and name replace the
		// current ones and the label is refreshed.
		if (resultCode == RESULT_OK) {
			schoolPk = data.getLongExtra("SCHOOL_PK", 0);
			schoolName = data.getStringExtra("SCHOOL_NAME");
			mSchoolNameTextView.setText(schoolName);
		}
	}

}
