/*
 * Lets the user pick a global price for chat messages, either one of four preset amounts or a
 * custom number typed into an edit box, and toggle two related switches. The starting values are
 * copied from the Services object passed in the arguments, and the user's choices change those
 * fields. On leaving, by the left bar button or by back, showDialog checks the choice. It then
 * posts an UpdateMessagePriceGlobalEvent with the result, but only if something changed, and pops
 * the fragment off the back stack.
 */
package com.alvitra.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.dialog.KKHAlertDialogFragment;
import com.alvitra.event.UpdateMessagePriceGlobalEvent;
import com.alvitra.fragment.common.BackHandledFragment;
import com.alvitra.manager.KeyboardHideManager;
import com.alvitra.model.Services;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.view.SwitchButtonView;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class MessagePriceGlobalFragment extends BackHandledFragment implements View.OnClickListener {

    ImageView tickImg0;
    ImageView tickImg1;
    ImageView tickImg2;
    ImageView tickImg3;
    ImageView tickImg4;
    EditText appleCountEdit;
    /**
     * Preset prices, indexed the same way as layout_0 to layout_3 and tickImg0 to tickImg3; index
     * 4 stands for the custom amount in appleCountEdit.
     */
    int[] giftAmounts = {0, 5, 10, 15};
    Services services;
    View freeMsgLayout;
    SwitchButtonView msgFreeSBV;
    TextView tipMsgFreeShow;
    /**
     * Currently selected price. It is seeded from Services and updated by setTickImageVisibility,
     * and for a custom entry it is read again from the edit box in showDialog.
     */
    int giftAmount;
    boolean freeMsgEnable;
    boolean isVirtualChargeOnly;
    /**
     * Set by any user edit, so that leaving without changes posts no event.
     */
    boolean isChanged;
    /**
     * Selected option, 0 to 3 for presets and 4 for custom; it starts at 0 until bindData or a
     * click sets it.
     */
    int mPosition;

    View mChargeOnlyStrangerView;
    SwitchButtonView mChargeOnlyStrangerSbv;

    /**
     * Consumes back so that leaving always goes through showDialog's check and event post.
     */
    @Override
    public boolean onBackPressed() {
        showDialog();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires a "SERVICE" parcelable in the arguments; all three starting values below come
        // from it.
        services = getArguments().getParcelable("SERVICE");
        giftAmount = services.getGiftAmount();
        freeMsgEnable = services.isFreeMsgEnable();
        isVirtualChargeOnly = services.isVirtualChargeOnly();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_msg_price_global_setting, null);
        appleCountEdit = (EditText) view.findViewById(R.id.apple_count_edit);
        freeMsgLayout = view.findViewById(R.id.msg_free_layout);
        msgFreeSBV = (SwitchButtonView) view.findViewById(R.id.msg_free_sbv);
        tipMsgFreeShow = (TextView) view.findViewById(R.id.tip_msg_free_show);

        mChargeOnlyStrangerSbv = (SwitchButtonView) view.findViewById(R.id.charge_only_stranger_sbv);
        mChargeOnlyStrangerView = view.findViewById(R.id.charge_only_stranger_layout);

        tickImg0 = (ImageView) view.findViewById(R.id.tick0_img);
        tickImg1 = (ImageView) view.findViewById(R.id.tick1_img);
        tickImg2 = (ImageView) view.findViewById(R.id.tick2_img);
        tickImg3 = (ImageView) view.findViewById(R.id.tick3_img);
        tickImg4 = (ImageView) view.findViewById(R.id.tick4_img);
        // Tapping or focusing the custom box selects option 4, taking its current text as the
        // price if it is not blank.
        appleCountEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(), "Services_Chat_Charge_Choose");
                setTickImageVisibility(4);
            }
        });
        appleCountEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    setTickImageVisibility(4);
                }
            }
        });
        msgFreeSBV.setOnChangeListener(new SwitchButtonView.OnChangeListener() {
            @Override
            public void onChange(SwitchButtonView sb, boolean state) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("status", String.valueOf(state ? 1 : 0));
                MobclickAgent.onEvent(getActivity(), "Services_Chat_Charge_Free_FirstThree", params);
                isChanged = true;
                freeMsgEnable = state;
            }
        });
        mChargeOnlyStrangerSbv.setOnChangeListener(new SwitchButtonView.OnChangeListener() {

            @Override
            public void onChange(SwitchButtonView sb, boolean state) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("status", String.valueOf(state ? 1 : 0));
                MobclickAgent.onEvent(getActivity(), "Services_Chat_Charge_Virtual_Patient_Only", params);
                isChanged = true;
                isVirtualChargeOnly = state;
            }
        });

        // The local giftAmount here shadows the field, so typing only shows or hides the
        // free-message options; the field itself is read from the box when leaving.
        appleCountEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                isChanged = true;
                if (StringUtil.isNotBlank(s.toString())) {
                    int giftAmount = Integer.valueOf(s.toString());
                    setFreeView(giftAmount);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The four preset rows share this fragment's onClick, which maps each row id to its index.
        view.findViewById(R.id.layout_0).setOnClickListener(this);
        view.findViewById(R.id.layout_1).setOnClickListener(this);
        view.findViewById(R.id.layout_2).setOnClickListener(this);
        view.findViewById(R.id.layout_3).setOnClickListener(this);

        // Each preset row is also registered with the keyboard hide manager alongside being
        // clickable.
        KeyboardHideManager.registerKeyboardHideEvent(getActivity(), 12);
        KeyboardHideManager.addClickableView(view.findViewById(R.id.layout_0));
        KeyboardHideManager.addClickableView(view.findViewById(R.id.layout_1));
        KeyboardHideManager.addClickableView(view.findViewById(R.id.layout_2));
        KeyboardHideManager.addClickableView(view.findViewById(R.id.layout_3));
        ThemeUtil.applyTheme(view);

        return view;
    }

    /**
     * Runs after the activity exists because initActionBar looks up the activity's left button.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initActionBar();
        bindData();
    }

    /**
     * Matches the starting price against the presets. For example, 10 selects index 2. An amount
     * that is not a preset, such as 7, is written into the custom box with the cursor at the end,
     * and option 4 is selected. An amount of 0 also hides the free-message layout.
     */
    private void bindData() {
        msgFreeSBV.setChecked(freeMsgEnable);
        mChargeOnlyStrangerSbv.setChecked(isVirtualChargeOnly);
        freeMsgLayout.setVisibility(View.VISIBLE);
        if (giftAmounts[0] == giftAmount) {
            setTickImageVisibility(0);
            freeMsgLayout.setVisibility(View.GONE);
        } else if (giftAmounts[1] == giftAmount) {
            setTickImageVisibility(1);
        } else if (giftAmounts[2] == giftAmount) {
            setTickImageVisibility(2);
        } else if (giftAmounts[3] == giftAmount) {
            setTickImageVisibility(3);
        } else {
            appleCountEdit.setText(String.valueOf(giftAmount));
            appleCountEdit.setSelection(String.valueOf(giftAmount).length());
            setTickImageVisibility(4);
        }
    }

    private void initActionBar() {
        getActivity().setTitle(R.string.message_charge);
        getActivity().findViewById(R.id.left).setOnClickListener(this);
    }

    /**
     * With no changes this only pops the fragment. If the custom option is chosen with an empty
     * box, it shows a non-cancellable prompt and returns without leaving. Otherwise it takes the
     * typed number as the price and posts the event before popping.
     */
    private void showDialog() {
        if (isChanged) {
            if (4 == mPosition) {
                if (!StringUtil.isNotBlank(appleCountEdit.getText().toString())) {
                    KKHAlertDialogFragment dialogFragment = new KKHAlertDialogFragment();
                    dialogFragment.setMessage(ResUtil.getStringRes(R.string.title_set_message_price));
                    dialogFragment.setSupportCancel(false);
                    dialogFragment.setPositiveButtonText(ResUtil.getStringRes(R.string.ok));
                    MyHandlerManager.showDialog(myHandler, dialogFragment);
                    return;
                }
                giftAmount = Integer.valueOf(appleCountEdit.getText().toString());
            }
            eventBus.post(new UpdateMessagePriceGlobalEvent(giftAmount, freeMsgEnable,
                  isVirtualChargeOnly));
        }
        getFragmentManager().popBackStack();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left:
                showDialog();
                break;
            case R.id.layout_0:
                MobclickAgent.onEvent(getActivity(), "Services_Chat_Charge_Choose");
                isChanged = true;
                setTickImageVisibility(0);
                break;
            case R.id.layout_1:
                MobclickAgent.onEvent(getActivity(), "Services_Chat_Charge_Choose");
                isChanged = true;
                setTickImageVisibility(1);
                break;
            case R.id.layout_2:
                MobclickAgent.onEvent(getActivity(), "Services_Chat_Charge_Choose");
                isChanged = true;
                setTickImageVisibility(2);
                break;
            case R.id.layout_3:
                MobclickAgent.onEvent(getActivity(), "Services_Chat_Charge_Choose");
                isChanged = true;
                setTickImageVisibility(3);
                break;
        }
    }

    /**
     * Records the chosen index and derives the price from it. For example, index 3 gives
     * giftAmounts[3] = 15, and 15 then shows the free-message options. For index 4, a blank box
     * leaves the previous price unchanged. It then hides every tick and shows only the one for the
     * index.
     */
    private void setTickImageVisibility(int index) {
        mPosition = index;
        if (4 == mPosition) {
            if (StringUtil.isNotBlank(appleCountEdit.getText().toString())) {
                giftAmount = Integer.valueOf(appleCountEdit.getText().toString());
            }
        } else {
            giftAmount = giftAmounts[mPosition];
        }
        setFreeView(giftAmount);
        tickImg0.setVisibility(View.GONE);
        tickImg1.setVisibility(View.GONE);
        tickImg2.setVisibility(View.GONE);
        tickImg3.setVisibility(View.GONE);
        tickImg4.setVisibility(View.GONE);
        switch (index) {
            case 0:
                tickImg0.setVisibility(View.VISIBLE);
                break;
            case 1:
                tickImg1.setVisibility(View.VISIBLE);
                break;
            case 2:
                tickImg2.setVisibility(View.VISIBLE);
                break;
            case 3:
                tickImg3.setVisibility(View.VISIBLE);
                break;
            case 4:
                tickImg4.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * A price of zero hides the free-message layout, its tip and the charge-only-stranger switch,
     * and any other price shows all three.
     */
    private void setFreeView(int giftAmount) {
        if (giftAmount != 0) {
            freeMsgLayout.setVisibility(View.VISIBLE);
            tipMsgFreeShow.setVisibility(View.VISIBLE);
            mChargeOnlyStrangerView.setVisibility(View.VISIBLE);
        } else {
            freeMsgLayout.setVisibility(View.GONE);
            tipMsgFreeShow.setVisibility(View.GONE);
            mChargeOnlyStrangerView.setVisibility(View.GONE);
        }
    }
}
