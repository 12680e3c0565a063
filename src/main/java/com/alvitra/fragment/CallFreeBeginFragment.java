/*
 * Runs the start screen for a free phone call between the signed-in doctor and one patient, whose
 * key, name, mobile and picture URL arrive as fragment arguments. Once the activity exists, the
 * doctor profile is bound straight away or first fetched from the server, and bindData then fills
 * the names, numbers and avatars and starts a chain of frame animations after a short delay. The
 * doctor can open CallFreeModifyMobileFragment to edit their number, and the edited value comes
 * back through onEvent. The call button posts a free-phone request and moves on to
 * CallFreeWaitingFragment, but only for SNR-level members.
 */
package com.alvitra.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.activity.UploadVerifyDataActivity;
import com.alvitra.dialog.KKHAlertDialogFragment;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.event.ModifyMobileEvent;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.BitmapUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.view.SceneAnimation;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class CallFreeBeginFragment extends BaseFragment {

    /**
     * Frames 1 to 3 played twice over, six entries; when this sequence ends, the green apple
     * images swap and the circle is hidden.
     */
    private static final int[] ANIM_CIRCLE = new int[] {
            R.drawable.free_call_anim_circle_1,
            R.drawable.free_call_anim_circle_2,
            R.drawable.free_call_anim_circle_3,

            R.drawable.free_call_anim_circle_1,
            R.drawable.free_call_anim_circle_2,
            R.drawable.free_call_anim_circle_3
    };
    /**
     * Frames 1 to 3 twice, then frame 3 once more, so the sequence stops on its last frame before
     * the line is hidden.
     */
    private static final int[] ANIM_CONNECT_LINE_MIDDLE = new int[] {
            R.drawable.free_call_anim_connect_line_1,
            R.drawable.free_call_anim_connect_line_2,
            R.drawable.free_call_anim_connect_line_3,

            R.drawable.free_call_anim_connect_line_1,
            R.drawable.free_call_anim_connect_line_2,
            R.drawable.free_call_anim_connect_line_3,
    		
    		R.drawable.free_call_anim_connect_line_3
    };
    /**
     * Same pattern as the middle line with frames 4 to 6; this sequence only starts after the
     * phone sequence has ended.
     */
    private static final int[] ANIM_CONNECT_LINE_BOTTOM = new int[] {
            R.drawable.free_call_anim_connect_line_4,
            R.drawable.free_call_anim_connect_line_5,
            R.drawable.free_call_anim_connect_line_6,

            R.drawable.free_call_anim_connect_line_4,
            R.drawable.free_call_anim_connect_line_5,
            R.drawable.free_call_anim_connect_line_6,
    		
    		R.drawable.free_call_anim_connect_line_6
    };
    /**
     * Alternates phone frames 1 and 3 seven times (14 entries), then steps through frames 1 to 7
     * and repeats 7, for 22 entries in all; it is given a shorter per-frame argument (100) than
     * the others (300).
     */
    private static final int[] ANIM_PHONE = new int[] {
            R.drawable.free_call_anim_phone_1,
            R.drawable.free_call_anim_phone_3,

            R.drawable.free_call_anim_phone_1,
            R.drawable.free_call_anim_phone_3,
    		
    		R.drawable.free_call_anim_phone_1,
            R.drawable.free_call_anim_phone_3,
    		
    		R.drawable.free_call_anim_phone_1,
            R.drawable.free_call_anim_phone_3,
    		
    		R.drawable.free_call_anim_phone_1,
            R.drawable.free_call_anim_phone_3,
    		
    		R.drawable.free_call_anim_phone_1,
            R.drawable.free_call_anim_phone_3,
    		
    		R.drawable.free_call_anim_phone_1,
            R.drawable.free_call_anim_phone_3,
    		
    		R.drawable.free_call_anim_phone_1,
            R.drawable.free_call_anim_phone_2,
            R.drawable.free_call_anim_phone_3,
            R.drawable.free_call_anim_phone_4,
            R.drawable.free_call_anim_phone_5,
            R.drawable.free_call_anim_phone_6,
            R.drawable.free_call_anim_phone_7,
    		R.drawable.free_call_anim_phone_7
    };

    ImageView mDocImage;
    ImageView mPatImage;
    ImageView mGreenApple1;
    ImageView mGreenApple2;
    ImageView mCircle;
    ImageView mConnectLineMiddle;
    ImageView mConnectLineBottom;
    ImageView mPhone;
    View mConnectedView;
    View mModifyView;
    TextView mDocName;
    TextView mDocMobile;
    TextView mPatName;
    TextView mPatMobile;
    Button mCallButton;

    DoctorProfile doctor;
    long patPk;
    String patName;
    String patMobile;
    String patPicUrl;
    /**
     * Set only by onEvent when the edited number differs from the one shown, and it makes
     * makeAFreeCall send the displayed number as doctor_phone.
     */
    boolean isDocMobileChanged;
    /**
     * Kept outside the views because the view hierarchy is inflated again when the modify fragment
     * is popped, and bindData gives this value priority over the profile number.
     */
    String modifiedMobilePhoneNum;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // PATIENT_PK has no default here, so a missing argument reads as 0; the string arguments
        // fall back to "".
        patPk = getArguments().getLong("PATIENT_PK");
        patName = getArguments().getString("PATIENT_NAME", "");
        patMobile = getArguments().getString("PATIENT_MOBILE", "");
        patPicUrl = getArguments().getString("PATIENT_PIC_URL", "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.frag_call_free_begin, null);
        mDocImage = (ImageView) mView.findViewById(R.id.doc_image);
        mPatImage = (ImageView) mView.findViewById(R.id.pat_image);
        mGreenApple1 = (ImageView) mView.findViewById(R.id.free_call_anim_green_apple1);
        mGreenApple2 = (ImageView) mView.findViewById(R.id.free_call_anim_green_apple2);
        mCircle = (ImageView) mView.findViewById(R.id.free_call_anim_circle);
        mConnectLineMiddle = (ImageView) mView.findViewById(R.id.free_call_anim_connect_line_middle);
        mConnectLineBottom = (ImageView) mView.findViewById(R.id.free_call_anim_connect_line_bottom);
        mPhone = (ImageView) mView.findViewById(R.id.free_call_anim_phone);
        mConnectedView = mView.findViewById(R.id.connected_layout);
        mModifyView = mView.findViewById(R.id.modify_layout);
        mDocName = (TextView) mView.findViewById(R.id.doc_name);
        mDocMobile = (TextView) mView.findViewById(R.id.doc_mobile);
        mPatName = (TextView) mView.findViewById(R.id.pat_name);
        mPatMobile = (TextView) mView.findViewById(R.id.pat_mobile);
        mCallButton = (Button) mView.findViewById(R.id.begin_a_free_call);
        // Passes the number currently on screen to the editor and replaces the main container,
        // adding the change to the back stack so popping it returns to this fragment.
        mModifyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(myHandler.activity, "Free_Phone_Call_Edit_My_Phone_Number");
                Fragment fragment = new CallFreeModifyMobileFragment();
                Bundle args = new Bundle();
                args.putString("mobile", mDocMobile.getText().toString());
                fragment.setArguments(args);
                getFragmentManager().beginTransaction().replace(R.id.main, fragment).addToBackStack(null).commit();
            }
        });
        mCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(myHandler.activity,"Free_Phone_Call_Start");
                // Only the SNR membership level may start a call; every other level gets a prompt
                // whose positive button opens UploadVerifyDataActivity and finishes the current
                // activity.
                if (DoctorProfile.MembershipLavel.SNR.equals(DoctorProfile.getInstance()
                        .getMembershipLevel())) {
                    makeAFreeCall();
                } else {
                    KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
                    alert.setMessage("这个功能需要高级验证后才可以享用。立刻完善验证资料？");
                    alert.setNegativeButtonText("取消");
                    alert.setNegativeButton(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alert.setPositiveButtonText("立刻完善");
                    alert.setPositiveButton(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(getActivity(), UploadVerifyDataActivity.class);
                            startActivity(intent);
                            getActivity().finish();
                        }
                    });
                    alert.setSupportCancel(true);
                    getFragmentManager().beginTransaction().add(alert, "ALERT").commit();
                }
            }
        });
        ThemeUtil.applyTheme(mView);
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initActionBar();
        doctor = DoctorProfile.getInstance();
        // A blank doctor name is taken to mean the shared profile is not loaded yet, so it is
        // fetched first and bindData runs from the success callback.
        if (StringUtil.isBlank(doctor.getName())) {
            getDoctorProfile();
        } else {
            bindData();
        }
    }

    private void bindData() {
        mDocName.setText(doctor.getName());
        // Number precedence: a number edited in this session, then the profile number; if both are
        // blank, the text view keeps whatever the layout set.
        if (StringUtil.isNotBlank(modifiedMobilePhoneNum)) {
            mDocMobile.setText(modifiedMobilePhoneNum);
        } else if (StringUtil.isNotBlank(doctor.getPhoneNum())) {
            mDocMobile.setText(doctor.getPhoneNum());
        }
        mPatName.setText(patName);
        if (StringUtil.isNotBlank(patMobile)) {
            mPatMobile.setText(patMobile);
        }
        // Animations start 300 ms after binding rather than at once.
        myHandler.postDelayed(new Runnable() {
            public void run() {
                setAnimations();
            }
        }, 300);
        // Each avatar is loaded from its URL, with a circular image generated from the person's
        // name passed as the fallback.
        ImageManager.imageLoader(doctor.getPicUrl(), mDocImage,
                BitmapUtil.createCircularImageByName(doctor.getName(), mDocImage));
        ImageManager.imageLoader(patPicUrl, mPatImage,
                BitmapUtil.createCircularImageByName(patName, mPatImage));
    }

    private void getDoctorProfile() {
        KKHVolleyClient
                .newConnection(String.format("doctors/%d/", DoctorProfile.getPK()))
                .doGet(new KKHIOAgent(getFragmentManager(), LoadingDialog.class) {
                    @Override
                    public void success(JSONObject json) {
                        doctor.set(json);
                        bindData();
                    }
                });
    }

    private void makeAFreeCall() {
        KKHVolleyClient client = new KKHVolleyClient(
                String.format("doctors/%d/followers/%d/freephone/", DoctorProfile.getPK(), patPk));
        // Without an edited number, no doctor_phone parameter is sent at all.
        if (isDocMobileChanged) {
            client.addParameter("doctor_phone", mDocMobile.getText().toString());
        }
        client.doPost(new KKHIOAgent() {
            @Override
            public void success(JSONObject json) {
                MyHandlerManager.gotoFragment(myHandler, R.id.main, new CallFreeWaitingFragment());
            }

            @Override
            public void failure(boolean isTimeout, int errorCode, String errorMsgToUser,
                                JSONObject jsonObject) {
                // The base agent's failure handling runs first; a 400 additionally shows the
                // server's message in an alert that cannot be cancelled and offers only an
                // acknowledge button.
                super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                if (errorCode == 400) {
                    KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
                    alert.setMessage(errorMsgToUser);
                    alert.setNegativeButtonText(ResUtil.getStringRes(R.string.i_know));
                    alert.setNegativeButton(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) { }
                    });
                    alert.setSupportCancel(false);
                    MyHandlerManager.showDialog(myHandler, alert);
                }
            }
        });
    }

    /**
     * Three sequences are set up together: the circle, the middle line and the phone. When the
     * phone sequence ends, the bottom line is shown and its sequence is created, and when that one
     * ends the connected layout fades in.
     */
    private void setAnimations() {
        // The middle line and the phone are made visible at the start, while the bottom line stays
        // hidden until the phone sequence ends.
        mConnectLineMiddle.setVisibility(View.VISIBLE);
        mPhone.setVisibility(View.VISIBLE);
        SceneAnimation animCircle = new SceneAnimation(mCircle, ANIM_CIRCLE, 300);
        final SceneAnimation animConnectLineMiddle = new SceneAnimation(mConnectLineMiddle,
                ANIM_CONNECT_LINE_MIDDLE, 300);
        final SceneAnimation animPhone = new SceneAnimation(mPhone, ANIM_PHONE, 100);
        animCircle.setAnimationListener(new SceneAnimation.AnimationListener() {
            public void onAnimationStart() {
            }

            @Override
            public void onAnimationEnd() {
                mGreenApple1.setVisibility(View.INVISIBLE);
                mGreenApple2.setVisibility(View.VISIBLE);
                mCircle.setVisibility(View.INVISIBLE);
            }

            public void onAnimationRepeat() {
            }
        });
        animConnectLineMiddle.setAnimationListener(new SceneAnimation.AnimationListener() {
            public void onAnimationStart() {
            }

            @Override
            public void onAnimationEnd() {
                mConnectLineMiddle.setVisibility(View.INVISIBLE);
            }

            public void onAnimationRepeat() {
            }
        });
        // Captured once here, so the final callback loads the fade animation with this activity
        // instead of calling getActivity() when the chain finishes.
        final Activity activity = getActivity();
        animPhone.setAnimationListener(new SceneAnimation.AnimationListener() {
            public void onAnimationStart() {
            }

            @Override
            public void onAnimationEnd() {
                mConnectLineBottom.setVisibility(View.VISIBLE);
                final SceneAnimation animConnectLineBottom = new SceneAnimation(mConnectLineBottom, ANIM_CONNECT_LINE_BOTTOM, 300);
                setAnimConnectLineBottomListener(activity, animConnectLineBottom);
            }

            public void onAnimationRepeat() {
            }
        });
    }

    private void setAnimConnectLineBottomListener(final Activity activity, SceneAnimation animConnectLineBottom){
        animConnectLineBottom.setAnimationListener(new SceneAnimation.AnimationListener() {
            public void onAnimationStart() {
            }

            @Override
            public void onAnimationEnd() {
                // Loads show_slowly and starts it on the connected layout as soon as that layout
                // becomes visible, then hides the bottom line.
                Animation animation = AnimationUtils.loadAnimation(activity, R.anim.show_slowly);
                mConnectedView.setVisibility(View.VISIBLE);
                mConnectedView.startAnimation(animation);
                mConnectLineBottom.setVisibility(View.INVISIBLE);
            }

            public void onAnimationRepeat() {
            }
        });
    }

    private void initActionBar() {
        // Looks up the title and back views in the host activity's layout, so it must run after
        // the activity view exists, which is why it is called from onActivityCreated.
        ImageView leftView = (ImageView) getActivity().findViewById(R.id.left);
        TextView titleTextView = (TextView) getActivity().findViewById(R.id.title);
        titleTextView.setText(R.string.free_call);
        leftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
    }

    /**
     * Handles the ModifyMobileEvent that CallFreeModifyMobileFragment posts on save, and ignores
     * blank numbers.
     */
    public void onEvent(final ModifyMobileEvent event) {
        if (StringUtil.isNotBlank(event.getMobile())) {
            // The new text is posted, not set directly, so the comparison below still reads the
            // old number: if "A" is shown and "B" arrives, "B" differs from "A" and the change is
            // recorded.
            mDocMobile.post(new Runnable() {
                @Override
                public void run() {
                    mDocMobile.setText(event.getMobile());
                }
            });
            if (!event.getMobile().equals(mDocMobile.getText().toString())) {
                isDocMobileChanged = true;
                modifiedMobilePhoneNum = event.getMobile();
            }
        }
    }
}
