/*
 * Shows one card of the doctor-circle leaderboards, picked by the "LEADER_BOARD_POSITION"
 * argument. When an "img_url" argument is present, it shows a clickable entry image instead.
 * Leaderboard data is read from the app session under "SESSION_DOCTOR_CIRCLE_LEADER_BOARDS" when
 * present. Otherwise it is fetched once and stored there, so the first successful fetch is reused
 * by later instances. bindData runs after the data is available, from either path, and chooses
 * between the image and the leaderboard view.
 */
package com.alvitra.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.activity.LeaderBoardActivity;
import com.alvitra.activity.ShowFamousDoctorActivity;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.DoctorCircleLeaderBoard;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.BitmapUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.ThemeUtil;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONObject;

public class DoctorCircleLeaderBoardFragment extends BaseFragmentV4 {
    int mPosition;
    View mOutLayout;
    TextView mLeaderBoardName;
    ImageView mAvatar;
    TextView mDoctorNameShow;
    TextView mHospitalAndDepartmentShow;
    TextView mPos;
    DoctorCircleLeaderBoard mDoctorCircleLeaderBoard;
    ImageView mFamousDoctorDoorImg;
    String mFamousDoctorDoorImgUrl;
    View mLeaderBoardView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is used without a null check, so the fragment must be created with an
        // arguments bundle. Position defaults to 0 and the image URL defaults to an empty string.
        mPosition = getArguments().getInt("LEADER_BOARD_POSITION", 0);
        mFamousDoctorDoorImgUrl = getArguments().getString("img_url", "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.doctor_circle_leader_board_item, null);
        mOutLayout = view.findViewById(R.id.out_layout);
        mLeaderBoardName = (TextView) view.findViewById(R.id.leader_broad_name);
        mAvatar = (ImageView) view.findViewById(R.id.avatar);
        mDoctorNameShow = (TextView) view.findViewById(R.id.doctor_name_show);
        mHospitalAndDepartmentShow = (TextView) view.findViewById(R.id.hospital_and_department_show);
        mPos = (TextView) view.findViewById(R.id.pos_show);
        mFamousDoctorDoorImg = (ImageView) view.findViewById(R.id.famous_doctor_door_img);
        mLeaderBoardView = view.findViewById(R.id.leader_board_layout);
        ThemeUtil.applyTheme(view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The whole cached response is stored in the session, and only its "leaderboards" array is
        // read here.
        JSONObject jsonObject = (JSONObject) MyApplication.getInstance().session.get("SESSION_DOCTOR_CIRCLE_LEADER_BOARDS");
        if (jsonObject == null) {
            getDoctorCircleDetail();
        } else {
            mDoctorCircleLeaderBoard = new DoctorCircleLeaderBoard(jsonObject.optJSONArray("leaderboards"));
            bindData();
        }
    }

    private void getDoctorCircleDetail() {
        KKHVolleyClient.newConnection(String.format("doctors/%d/doctor_circle/", DoctorProfile.getPK()))
                .doPost(new KKHIOAgent(null, LoadingDialog.class) {
                    @Override
                    public void success(JSONObject json) {
                        // The full response is cached before parsing, so other instances reading
                        // the session skip the request.
                        MyApplication.getInstance().session.put("SESSION_DOCTOR_CIRCLE_LEADER_BOARDS", json);
                        mDoctorCircleLeaderBoard = new DoctorCircleLeaderBoard(json.optJSONArray("leaderboards"));
                        bindData();
                    }
                });
    }

    private void bindData() {
        // A non-blank image URL selects the image mode. In that mode the leaderboard layout is
        // hidden and the leaderboard data is not read.
        if (StringUtil.isNotBlank(mFamousDoctorDoorImgUrl)) { // 名医之门
            // Loads the URL into the image view, with the local drawable passed as the fallback.
            ImageManager.imageLoader(mFamousDoctorDoorImgUrl, mFamousDoctorDoorImg, R.drawable.famous_doctor_door);
            mFamousDoctorDoorImg.setVisibility(View.VISIBLE);
            mLeaderBoardView.setVisibility(View.GONE);
            mFamousDoctorDoorImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MobclickAgent.onEvent(DoctorCircleLeaderBoardFragment.this.myHandler.activity, "Famous_Doctor_Enter");
                    Intent intent = new Intent(getActivity(), ShowFamousDoctorActivity.class);
                    DoctorCircleLeaderBoardFragment.this.startActivity(intent);
                }
            });
        } else {
            mFamousDoctorDoorImg.setVisibility(View.GONE);
            mLeaderBoardView.setVisibility(View.VISIBLE);
            if (mDoctorCircleLeaderBoard == null) {
                // With no data loaded, an empty-array board is built so that getList() can be
                // called on it.
                mDoctorCircleLeaderBoard = new DoctorCircleLeaderBoard(new JSONArray());
            }
            // The entry at mPosition is read from the parsed list and cast to
            // DoctorCircleLeaderBoard; each card shows only that one entry.
            final DoctorCircleLeaderBoard doctorCircleLeaderBoard = (DoctorCircleLeaderBoard) mDoctorCircleLeaderBoard.getList().get(mPosition);
            mLeaderBoardName.setText(doctorCircleLeaderBoard.getTitle());
            // The fallback avatar is a circular image drawn from the doctor's name, used while the
            // picture URL loads or if it cannot load.
            ImageManager.imageLoader(doctorCircleLeaderBoard.getDoctorPicUrl(), mAvatar, BitmapUtil.createCircularImageByName(doctorCircleLeaderBoard.getDoctorName(), mAvatar));
            mDoctorNameShow.setText(doctorCircleLeaderBoard.getDoctorName());
            // Hospital and department are joined with one space, for example "City Hospital
            // Cardiology".
            mHospitalAndDepartmentShow.setText(String.format("%s %s", doctorCircleLeaderBoard.getHospital(), doctorCircleLeaderBoard.getDepartment()));
            // The rank goes into a fixed template, for example pos 3 gives "第3名".
            mPos.setText(String.format("第%s名", doctorCircleLeaderBoard.getPos()));
            mOutLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MobclickAgent.onEvent(myHandler.activity, "Circle_Leaderboard");
                    Intent intent = new Intent(getActivity(), LeaderBoardActivity.class);
                    // Passes the same position on to the full leaderboard screen, so it opens at
                    // the board this card shows.
                    intent.putExtra("LEADER_BOARD_POSITION", mPosition);
                    startActivity(intent);
                }
            });
        }
    }
}
