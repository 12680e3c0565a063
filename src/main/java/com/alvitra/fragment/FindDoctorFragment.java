/*
 * Shows the find-doctor menu and routes each of its four entries to its own screen: name search,
 * contacts, schoolmates and the hospital and department list. Schoolmate search needs education
 * details first; isEducationCompleted, read from the fragment arguments, decides whether the
 * schoolmate screen opens directly or the education screen is started for a result, whose
 * RESULT_OK then leads on to schoolmate search.
 */
package com.alvitra.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alvitra.R;
import com.alvitra.activity.EducationExperienceActivity;
import com.alvitra.activity.FindDoctorByContactsActivity;
import com.alvitra.activity.FindDoctorByHospitalActivity;
import com.alvitra.activity.FindDoctorBySchoolmateActivity;
import com.alvitra.activity.FindDoctorBySearchActivity;
import com.alvitra.utility.ThemeUtil;
import com.umeng.analytics.MobclickAgent;

public class FindDoctorFragment extends BaseFragment {

    View mFindDoctorLayout;           //search
    View mFindDoctorFromContactsLayout;
    View mFindDoctorFromSchoolmateLayout;    //school
    View mFindDoctorFromHospitalAndDepartment;        //list

    /**
     * Read once in onCreate and never changed afterwards, so it keeps the value the fragment was
     * created with.
     */
    boolean isEducationCompleted;
    
    /**
     * Request code passed when starting the education screen for a result.
     */
    static final int EDUCATION_EXPERIENCE = 101;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments must return a bundle here, so the fragment has to be created with
        // arguments; a bundle without this key yields false.
        isEducationCompleted = getArguments().getBoolean("IS_EDUCATION_COMPLETED");
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_find_doctor, null);
        
        mFindDoctorLayout = view.findViewById(R.id.find_doctor_layout);
        mFindDoctorFromContactsLayout = view.findViewById(R.id.find_doctor_from_contacts_rl);
        mFindDoctorFromSchoolmateLayout = view.findViewById(R.id.find_schoolmate_and_firstlove_rl);
        mFindDoctorFromHospitalAndDepartment = view.findViewById(R.id.find_doctor_from_hospital_and_department_rl);

        ThemeUtil.applyTheme(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Sets the title and back button on the host activity, whose views exist once the activity
        // has been created.
        initActionBar();

        mFindDoctorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), FindDoctorBySearchActivity.class);
                startActivity(intent);
            }
        });
        
        mFindDoctorFromContactsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(myHandler.activity, "FindDoctor_Contact_Automatch");
                Intent intent = new Intent(getActivity(), FindDoctorByContactsActivity.class);
                startActivity(intent);
            }
        });
        
        mFindDoctorFromSchoolmateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For example, with IS_EDUCATION_COMPLETED true the tap goes straight to
                // FindDoctorBySchoolmateActivity; otherwise the user fills in education details
                // first.
                if (isEducationCompleted) {
                    Intent intent = new Intent(getActivity(), FindDoctorBySchoolmateActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), EducationExperienceActivity.class);
                    startActivityForResult(intent, EDUCATION_EXPERIENCE);
                }
            }
        });
        
        mFindDoctorFromHospitalAndDepartment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(myHandler.activity, "FindDoctor_By_List");
                Intent intent = new Intent(getActivity(), FindDoctorByHospitalActivity.class);
                startActivity(intent);
            }
        });
    }
    
    private void initActionBar() {
        getActivity().setTitle(R.string.search_doctors);
        ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
        mLeftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The education screen is the only one this class starts for a result, so its RESULT_OK
        // opens schoolmate search. isEducationCompleted stays false, so a later tap opens the
        // education screen again.
        if (resultCode == Activity.RESULT_OK) {
            Intent intent = new Intent(getActivity(), FindDoctorBySchoolmateActivity.class);
            startActivity(intent);
        }
    }
}
