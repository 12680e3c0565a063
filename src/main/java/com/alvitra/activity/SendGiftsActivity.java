/*
 * Lets the user pick a gift amount from a grid and send it either to a doctor or, when the CTS
 * chat type is passed in, to the customer service account. onCreate reads the recipient from the
 * intent extras and loads the amount table. It then builds the action bar, the grid and the first
 * balance request, in that order. Tapping a tile fetches the balance again: a large enough
 * balance, or a failed fetch, leads to a confirm dialog, and a low balance leads to a not-enough
 * dialog. Confirming either posts a GFT message event (CTS) or calls the send endpoint, which
 * updates the stored balance and closes the screen.
 */
package com.alvitra.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.dialog.KKHAlertDialogFragment;
import com.alvitra.dialog.SendGifts2QPGMMDialogFragment;
import com.alvitra.event.SendMessagesEvent;
import com.alvitra.fragment.ChatMoreFragment;
import com.alvitra.fragment.ConversationDetailFragment;
import com.alvitra.greenDao.Follower;
import com.alvitra.greenDao.repository.FollowerRepository;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.Gift;
import com.alvitra.utility.BitmapUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.Preference;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.utility.ToastUtil;
import com.alvitra.view.RoundedImageView;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendGiftsActivity extends BaseActivity {

    /**
     * Intent extra keys for the recipient's display name and avatar URL; in CTS mode both are
     * replaced from the Follower record.
     */
    public final static String TITLE_NAME = "TITLE_NAME";
    public final static String PIC_URL = "PIC_URL";


    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);

    RoundedImageView mAvatarView;
    TextView mTitleTextView;
    GridView mGiftGridView;
    TextView mGiftBalanceView;
    /**
     * Recipient id from the "DOCTOR_ID" extra, 0 if absent. It is sent as to_doctor_pk and
     * compared with the service account PK to choose the avatar.
     */
    long doctorPk;
    String titleName;
    String picUrl;
    /**
     * Value of the "CHAT_MORE_TYPE" extra. It is compared with the CTS name to pick the header
     * source, the dialog title and the confirm action.
     */
    private String mSendToType;

    /**
     * Gift amounts indexed by grid position; GiftItem stores the index, not the amount.
     */
    private int[] gifts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = SystemServiceUtil.getLayoutInflater().inflate(R.layout.activity_send_gifts, null);
        setContentView(view);
        ThemeUtil.applyTheme(view);

        doctorPk = getIntent().getLongExtra("DOCTOR_ID", 0);
        titleName = getIntent().getStringExtra(TITLE_NAME);
        picUrl = getIntent().getStringExtra(PIC_URL);
        mSendToType = getIntent().getStringExtra("CHAT_MORE_TYPE");
        // For CTS, the name and picture come from the Follower record of the service account,
        // overriding any values from the intent.
        if (ChatMoreFragment.ChatMoreType.CTS.name().equals(mSendToType)) {
            Follower follower = FollowerRepository.getFollowerForId(MyApplication.getInstance().getKKHServicePK());
            titleName = follower.getName();
            picUrl = follower.getPicUrl();
        }
        // Must be filled before initData builds one tile per entry and before any click reads an
        // amount.
        gifts = Gift.getArrayResource(Gift.ResourceType.GIFT);

        initActionBar();
        initView();
        initData();
    }

    private void initView() {

        mAvatarView = (RoundedImageView) findViewById(R.id.avatar_profile);
        mGiftGridView = (GridView)findViewById(R.id.gift_gv);
        //赠送积分
        mGiftBalanceView= (TextView)findViewById(R.id.gift_balance_show);

        // grid view
        mGiftGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // The tile's data is an index into gifts. For example, tapping the third tile
                // gives index 2, and the amount is gifts[2].
                final int index = (Integer) mItems.getItem(position).getData();
                final int amount = gifts[index];

                final Map<String, String> params=new HashMap<String, String>();
                params.put("gift_amount", String.valueOf(amount));
                MobclickAgent.onEvent(myHandler.activity, "Send_Gift_To_Doctor_Select", params);

                // The balance is fetched again from the server on every tap instead of trusting
                // the label, and that response decides which dialog appears.
                getAccountBalance(amount);
            }
        });
    }

    private void initData() {
        getAccountBalance();

        // The fallback name feeds the avatar placeholder and the dialog titles.
        if (StringUtil.isBlank(titleName)) {
            titleName = ResUtil.getStringRes(R.string.default_doctor_name);
        }
        // The service account gets a fixed drawable; any other recipient loads picUrl, with a
        // circular image drawn from the name as the fallback.
        if (MyApplication.getInstance().getKKHServicePK() == doctorPk) {
            mAvatarView.setImageResource(R.drawable.apple_mm);
        } else {
            ImageManager.imageLoader(picUrl, mAvatarView, BitmapUtil.createCircularImageByName(titleName, mAvatarView));
        }

        // Clearing first keeps exactly one tile per amount if this runs again.
        mItems.clear();
        for (int i = 0; i < gifts.length; i++) {
            mItems.addItem(new GiftItem(i));
        }

        mGiftGridView.setAdapter(mAdapter);
    }

    /**
     * Only refreshes the balance label. It reads account_balance from the first element of
     * "objects" and shows 0 when the array is missing or empty.
     */
    void getAccountBalance() {
        KKHIOAgent agent = new KKHIOAgent(this, KKHIOAgent.TITLE_LOADING) {
            @Override
            public void success(JSONObject json) {
                JSONArray array = json.optJSONArray("objects");
                if (array == null || array.length() == 0) {
                    mGiftBalanceView.setText(String.format(ResUtil.getStringRes(R.string.gifts_balance), 0));
                } else {
                    JSONObject o = array.optJSONObject(0);
                    mGiftBalanceView.setText(String.format(ResUtil.getStringRes(R.string.gifts_balance), o.optInt("account_balance")));
                }
            }
        };

        KKHVolleyClient.newConnection(String.format("doctors/%d/account_gifts/",  DoctorProfile.getPK())).doGet(agent);
    }

    // TODO: repeat
    void getAccountBalance(final int sendAmount) {
        // Same request as above, but it also decides what happens next. With a balance of 5 and a
        // tile of 10, the not-enough dialog appears; with 10 and 10, the send dialog appears
        // because the check is >=. An empty list counts as 0, so any positive amount is refused.
        KKHIOAgent agent = new KKHIOAgent(this, KKHIOAgent.CENTER_LOADING) {
            @Override
            public void success(JSONObject json) {
                JSONArray array = json.optJSONArray("objects");
                int amount = 0;
                if (array == null || array.length() == 0) {
                    mGiftBalanceView.setText(String.format(ResUtil.getStringRes(R.string.gifts_balance), 0));
                } else {
                    JSONObject o = array.optJSONObject(0);
                    amount = o.optInt("account_balance");
                    mGiftBalanceView.setText(String.format(ResUtil.getStringRes(R.string.gifts_balance), amount));
                }

                if (amount >= sendAmount) {
                    showSendDialog(sendAmount);
                } else {
                    showGiftNotEnoughDialog();
                }
            }

            @Override
            public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                // A failed balance check still opens the send dialog, so the send request itself
                // meets any shortage, as handled for code 4001 in sendGift.
                super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                showSendDialog(sendAmount);
            }
        };

        KKHVolleyClient.newConnection(String.format("doctors/%d/account_gifts/",  DoctorProfile.getPK())).doGet(agent);
    }

    private void showGiftNotEnoughDialog() {
        KKHAlertDialogFragment dialogFragment = new KKHAlertDialogFragment();
        dialogFragment.setSupportCancel(true);
        dialogFragment.setMessage(ResUtil.getStringRes(R.string.gift_not_enough));
        dialogFragment.setNegativeButtonText(ResUtil.getStringRes(R.string.i_know));
        dialogFragment.setNegativeButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MobclickAgent.onEvent(myHandler.activity, "Send_Gift_To_Doctor_Gift_Dialog_Not_Enough_i_know");
            }
        });
        MyHandlerManager.showDialog(myHandler, dialogFragment);
    }

    private void showSendDialog(int sendAmount) {
        final int mFinalSendAmount = sendAmount;
        SendGifts2QPGMMDialogFragment alert = new SendGifts2QPGMMDialogFragment();
        alert.setSupportNegativeBtn(true);
        String title;
        // The title string and name differ between the customer service target and a doctor.
        if (ChatMoreFragment.ChatMoreType.CTS.name().equals(mSendToType)) {
            title = String.format(ResUtil.getStringRes(R.string.send_gift_to_custom_service), titleName);
        } else {
            title = String.format(ResUtil.getStringRes(R.string.send_gift_to_doctor), titleName);
        }
        alert.setTitle(title);
        alert.setAmount(sendAmount);
        alert.setNegativeBtnText(ResUtil.getStringRes(R.string.cancel));
        alert.setNegativeBtnListener(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                MobclickAgent.onEvent(myHandler.activity, "Send_Gift_To_Doctor_Gift_Dialog_Confirm_Cancel");
            }
        });
        alert.setPositiveBtnText(ResUtil.getStringRes(R.string.present_as_a_gift));
        alert.setPositiveBtnListener(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("gift_amount", String.valueOf(mFinalSendAmount));
                MobclickAgent.onEvent(myHandler.activity, "Send_Gift_To_Doctor_Gift_Dialog_Confirm_Send", params);

                // For CTS, no request is made here: the amount goes out as a GFT message event and
                // the screen closes. Any other target calls the send endpoint.
                if (ChatMoreFragment.ChatMoreType.CTS.name().equals(mSendToType)) {
                    eventBus.post(new SendMessagesEvent(ConversationDetailFragment.sendMessageType.GFT, mFinalSendAmount));
                    SendGiftsActivity.this.finish();
                } else {
                    sendGift(mFinalSendAmount);
                }

            }
        });
        MyHandlerManager.showDialog(myHandler, alert);
    }

    /**
     * POSTs the gift for doctorPk. On success it shows a toast, takes the new balance from
     * "account_gifts", shows it, stores it under PREFERENCE_MY_APPLE_COUNT and closes the screen.
     */
    private void sendGift(final int sendAmount) {
        KKHIOAgent mIOAgent = new KKHIOAgent(this, KKHIOAgent.CENTER_LOADING) {
            @Override
            public void success(JSONObject json) {
                ToastUtil.showMidShortView(R.drawable.ovl_tick_success, R.string.present_success);
                JSONObject accountGifts = json.optJSONObject("account_gifts");
                int accountBalance = accountGifts.optInt("account_balance");
                mGiftBalanceView.setText(String.format(ResUtil.getStringRes(R.string.gifts_balance), accountBalance));
                Preference.putInt("PREFERENCE_MY_APPLE_COUNT", accountBalance);
                SendGiftsActivity.this.finish();
            }

            @Override
            public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                // Only error code 4001 with a non-blank message gets an alert showing the server's
                // text; every other failure gets just the base handling.
                if (StringUtil.isNotBlank(errorMsgToUser) && 4001 == errorCode) {
                    KKHAlertDialogFragment dialogFragment = new KKHAlertDialogFragment();
                    dialogFragment.setSupportCancel(true);
                    dialogFragment.setMessage(errorMsgToUser);
                    dialogFragment.setNegativeButtonText(ResUtil.getStringRes(R.string.i_know));
                    dialogFragment.setNegativeButton(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    MyHandlerManager.showDialog(SendGiftsActivity.this.myHandler, dialogFragment);
                }
            }
        };

        // Every send uses gift_pk 1 and an empty message; only the amount changes with the tile
        // chosen.
        int gift_pk = 1;
        String message = "";
        KKHVolleyClient.newConnection(String.format("doctors/%d/gifts/send_to_doctor/", DoctorProfile.getPK()))
                .addParameter("to_doctor_pk", doctorPk)
                .addParameter("gift_pk", gift_pk)
                .addParameter("amount", sendAmount)
                .addParameter("message", message)
                .doPost(mIOAgent);
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        mTitleTextView = (TextView) findViewById(R.id.title);
        // Formats the title with titleName as set in onCreate; initData's default-name fallback
        // runs only after this.
        mTitleTextView.setText(String.format(ResUtil.getStringRes(R.string.send_apple_to_doctor), titleName));

        ImageView mLeftView = (ImageView) findViewById(R.id.left);
        mLeftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SendGiftsActivity.this.finish();
            }
        });
    }

    /**
     * A grid tile holding an index. GIFT_IMAGES and gifts are read at the same index, so the two
     * arrays are used in parallel. The class is non-static because it reads the outer gifts array.
     */
    private class GiftItem extends GenericListItem<Integer> {
        static final int LAYOUT = R.layout.gift_item;
        final int[] GIFT_IMAGES = ResUtil.getDrawableArray(R.array.GIFT_IMAGES);

        public GiftItem(int amount) {
            super(amount, LAYOUT, true);
        }

        @Override
        public boolean isInteractive() {
            return false;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            TextView giftAmountView = (TextView)view.findViewById(R.id.gift_amount_show);
            ImageView giftImageView = (ImageView)view.findViewById(R.id.gift_img);
            TextView giftDescView = (TextView)view.findViewById(R.id.gift_desc_show);
            giftImageView.setImageResource(GIFT_IMAGES[this.getData()]);
            // The amount view is hidden; the amount is shown instead through the description
            // string below.
            giftAmountView.setVisibility(View.GONE);
            giftDescView.setText(String.format(ResUtil.getStringRes(R.string.apple_count_without_blank), gifts[this.getData()]));
        }

    }
}
