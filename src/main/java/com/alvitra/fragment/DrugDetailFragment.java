/*
 * Shows a single drug's picture, name and description, all taken from string arguments. The views
 * are looked up in onCreateView and filled in onActivityCreated. This happens after the activity
 * title and the back-arrow handler are set.
 */
package com.alvitra.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.ThemeUtil;

public class DrugDetailFragment extends Fragment{

    String drugPic;
    String drugName;
    String drugDesc;

    ImageView mDrugPic;
    TextView mDrugName;
    TextView mDrugDesc;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the keys drug_pic, drug_name and drug_desc. A missing key gives null, which is
        // then passed to the image loader or setText.
        drugPic = getArguments().getString("drug_pic");
        drugName = getArguments().getString("drug_name");
        drugDesc = getArguments().getString("drug_desc");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_drug_detail, null);
        mDrugPic = ((ImageView) v.findViewById(R.id.drug_pic));
        mDrugName = (TextView) v.findViewById(R.id.drug_name);
        mDrugDesc = (TextView) v.findViewById(R.id.drug_desc);
        ThemeUtil.applyTheme(v);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Sets a fixed title on the hosting activity.
        getActivity().setTitle("药品详情");
        ImageView leftView = (ImageView) getActivity().findViewById(R.id.left);
        leftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back arrow pops this fragment off the back stack.
                getFragmentManager().popBackStack();
            }
        });
        // drug_img_placeholder_l is passed to the loader as the default image.
        ImageManager.imageLoader(drugPic, mDrugPic, R.drawable.drug_img_placeholder_l);
        mDrugName.setText(drugName);
        mDrugDesc.setText(drugDesc);
    }

}
