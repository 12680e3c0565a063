/*
 * Lets the user pick a price per message from three presets, loaded from an integer array
 * resource, or type a custom count, and set a free-message checkbox. The preset choice is tracked
 * both in selectItemIndex and in each row's selected state. checkGiftAmount reads the selected
 * state when the user confirms. When the keyboard appears, the presets are hidden and the custom
 * row is selected; when it closes, the custom row stays selected only if it has text. Confirming
 * posts an enabled "MSG" service and, on success, slides in MessageSettingsThirdPageFragment.
 * Skipping slides to the same page without posting.
 */
package com.alvitra.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.KeyboardHideManager;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.utility.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageSettingsSecondPageFragment extends BaseFragment implements View.OnClickListener {
    ImageView titleImageView;
    View firstItemView, secondItemView, thirdItemView, forthItemView;
    TextView firstItemTextView, secondItemTextView, thirdItemTextView;

    EditText forthItemEditText;
    CheckedTextView freeMessageCheckedTextView;
    /**
     * Loaded in bindData; values[i] belongs to views[i] and textViews[i], so the array needs at
     * least three entries.
     */
    int[] values;

    View outView;

    /**
     * -1 means no preset is chosen. giftAmount is filled only by checkGiftAmount, just before
     * posting.
     */
    int selectItemIndex = -1, giftAmount;
    View[] views;
    TextView[] textViews;
    /**
     * freeChecked starts as true and is kept in step with the checkbox, so bindData can restore it
     * when the view is rebuilt. isKeyboardOpen tells the buttons whether to hide the keyboard
     * first.
     */
    boolean freeChecked = true, isKeyboardOpen;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_studying_second_page, null);
        outView = view.findViewById(R.id.layout);
        titleImageView = (ImageView)view.findViewById(R.id.title_img);
        firstItemView = view.findViewById(R.id.first_item_ll);
        secondItemView = view.findViewById(R.id.second_item_ll);
        thirdItemView = view.findViewById(R.id.third_item_ll);
        forthItemView = view.findViewById(R.id.forth_item_ll);

        firstItemTextView = (TextView)view.findViewById(R.id.first_item_show);
        secondItemTextView = (TextView)view.findViewById(R.id.second_item_show);
        thirdItemTextView = (TextView)view.findViewById(R.id.third_item_show);
        forthItemEditText = (EditText)view.findViewById(R.id.count_edit);
        freeMessageCheckedTextView = (CheckedTextView)view.findViewById(R.id.free_message_show);

        views = new View[]{firstItemView, secondItemView, thirdItemView};
        textViews = new TextView[]{firstItemTextView, secondItemTextView, thirdItemTextView};
        setListeners();

        freeMessageCheckedTextView.setOnClickListener(this);
        view.findViewById(R.id.set_over_btn).setOnClickListener(this);
        view.findViewById(R.id.jump_over_show).setOnClickListener(this);

        KeyboardHideManager.setKeyboardVisibilityListener(outView, new KeyboardHideManager.KeyboardVisibilityListener() {
            @Override
            public void onKeyboardVisibilityChanged(boolean keyboardVisible) {
                setViews(keyboardVisible);
            }
        });
        ThemeUtil.applyTheme(view);
        return view;
    }

    private void setListeners() {
        // Each listener captures its own row and index, so clicking the second row sets
        // selectItemIndex to 1.
        for(int i = 0; i < views.length; i++) {
            final View view = views[i];
            final int finalI = i;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MobclickAgent.onEvent(getActivity(), "Second_Page_Gift_Choose");
                    setSelectedView(view);
                    selectItemIndex = finalI;
                }
            });
        }
        // Clicking the custom field only logs the event. The custom row becomes selected through
        // the keyboard listener instead.
        forthItemEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(), "Second_Page_Gift_Choose");
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        KeyboardHideManager.registerKeyboardHideEvent(getActivity(), KeyboardHideManager.SLIDE_OUT);
        bindData();
    }

    private void bindData() {
        values = ResUtil.getIntegerArray(R.array.message_setting_price);
        for(int i = 0; i < textViews.length; i++) {
            textViews[i].setText(String.format(ResUtil.getStringRes(R.string.price_for_each_message), values[i]));
        }

        // Restores the chosen preset when the view is rebuilt, for example after returning from
        // the next page.
        if (selectItemIndex != -1) {
            views[selectItemIndex].setSelected(true);
        } else {
            // Deferred to the handler so the check reads the field's text after the current pass
            // has finished.
            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (StringUtil.isNotBlank(forthItemEditText.getText().toString())) {
                        forthItemView.setSelected(true);
                    }
                }
            });
        }

        int i = freeChecked ? R.drawable.studying_pages_checkbox_checked : R.drawable.studying_pages_checkbox_unchecked;
        freeMessageCheckedTextView.setChecked(freeChecked);
        freeMessageCheckedTextView.setCompoundDrawablesWithIntrinsicBounds(ResUtil.getDrawable(i), null, null, null);
    }

    /**
     * A null argument means the custom row; any other view selects that preset and clears the
     * custom row.
     */
    private void setSelectedView(View view) {
        for (View v : views) {
            v.setSelected(false);
        }
        if (view == null) {
            forthItemView.setSelected(true);
        } else {
            view.setSelected(true);
            forthItemView.setSelected(false);
        }
    }

    private void setViews(boolean keyboardVisible) {
        // The first preset becomes INVISIBLE rather than GONE, so it keeps its space while the
        // other rows collapse.
        int visibleIntValue = keyboardVisible ? View.GONE : View.VISIBLE;
        titleImageView.setVisibility(visibleIntValue);
        firstItemView.setVisibility(keyboardVisible ? View.INVISIBLE : View.VISIBLE);
        secondItemView.setVisibility(visibleIntValue);
        thirdItemView.setVisibility(visibleIntValue);

        // Any keyboard change drops the preset index, and the selection follows the custom field
        // from then on.
        selectItemIndex = -1;
        if (keyboardVisible) {
            setSelectedView(null);
        } else {
            forthItemView.setSelected(false);
            if (StringUtil.isNotBlank(forthItemEditText.getText().toString())) {
                forthItemView.setSelected(true);
            }
        }
        isKeyboardOpen = keyboardVisible;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.jump_over_show:
                MobclickAgent.onEvent(myHandler.activity, "Second_Page_Later");
                // The 400 ms delay applies only when the keyboard was open, giving it time to
                // close before the page is replaced.
                long delayMs = 0;
                if (isKeyboardOpen) {
                    SystemServiceUtil.hideKeyBoard();
                    delayMs = 400;
                }
                myHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getFragmentManager().beginTransaction()
                                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                                .replace(R.id.main, new MessageSettingsThirdPageFragment())
                                .addToBackStack(null)
                                .commit();
                    }
                }, delayMs);
                break;
            case R.id.free_message_show:
                // The new state is taken from the view's current checked state and stored in
                // freeChecked, so bindData can restore it later.
                freeChecked = !freeMessageCheckedTextView.isChecked();
                Map<String, String> params = new HashMap<String, String>();
                params.put("free", freeChecked ? "1" : "0");
                MobclickAgent.onEvent(getActivity(), "Second_Page_First_Three_Free", params);
                freeMessageCheckedTextView.setChecked(freeChecked);
                int i = freeChecked ? R.drawable.studying_pages_checkbox_checked : R.drawable.studying_pages_checkbox_unchecked;
                freeMessageCheckedTextView.setCompoundDrawablesWithIntrinsicBounds(ResUtil.getDrawable(i), null, null, null);
                break;

            case R.id.set_over_btn:
                MobclickAgent.onEvent(myHandler.activity, "Second_Page_Ok");
                if (isKeyboardOpen) {
                    // checkGiftAmount runs straight after this without waiting for the keyboard to
                    // close.
                    SystemServiceUtil.hideKeyBoard();
                }
                checkGiftAmount();
                break;
        }
    }

    private void checkGiftAmount() {
        // A selected preset wins over custom text. giftAmount is cleared first, so a value from
        // an earlier attempt does not persist.
        giftAmount = 0;
        // For example, if values were {1, 2, 5} and the second preset is selected, giftAmount
        // becomes 2 and any custom text is ignored.
        for (int i = 0; i < views.length; i++) {
            if (views[i].isSelected()) {
                giftAmount = values[i];
                break;
            }
        }
        // A preset whose value is 0 counts as no selection, so the custom text is read instead.
        if (giftAmount != 0) {
            postMsgServices();
        } else {
            if (StringUtil.isNotBlank(forthItemEditText.getText().toString().trim())) {
                // Integer.parseInt throws NumberFormatException on text that is not an integer,
                // such as "1.5", and nothing here catches it. Typing "0" posts a price of 0.
                giftAmount = Integer.parseInt(forthItemEditText.getText().toString().trim());
                postMsgServices();
            } else {
                ToastUtil.showLong(getActivity(), ResUtil.getStringRes(R.string.no_value_selected_tips));
            }
        }
    }

    /**
     * Posts the "MSG" service with enable fixed to true and the free flag read from the checkbox.
     * Unlike the service screen, it sends no is_virtual_charge_only field.
     */
    void postMsgServices() {
        String mCode = "MSG";
        JSONObject object = new JSONObject();
        JSONArray array = new JSONArray();
        try {
            object.put("code", mCode);
            object.put("enable", true);
            object.put("gift_amount", giftAmount);
            object.put("enable_free_message_count", freeMessageCheckedTextView.isChecked());
            array.put(object);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        KKHVolleyClient.newConnection(String.format("doctors/%d/services/", DoctorProfile.getPK()))
                .addParameter("services", array.toString())
                .doPost(new KKHIOAgent(getFragmentManager(), LoadingDialog.class) {

                    @Override
                    public void success(JSONObject json) {
                        // The page advances only after a successful post. On failure the user
                        // stays here, and a toast shows any message the server returned.
                        getFragmentManager().beginTransaction()
                                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                                .replace(R.id.main, new MessageSettingsThirdPageFragment())
                                .addToBackStack(null)
                                .commit();
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        if (StringUtil.isNotBlank(errorMsgToUser)) {
                            ToastUtil.showShort(errorMsgToUser);
                        }
                    }
                });
    }
}
