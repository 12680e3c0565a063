/*
 * Shown after a cash withdrawal request succeeds; on creation it immediately posts to make the
 * withdrawal method the doctor's default, then only offers ways to close. The method pk comes from
 * the "currentMethodPk" extra. A successful post broadcasts UpdatePaymentMethodEvent, and a
 * failure shows a toast while the screen stays open.
 */
package com.alvitra.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.event.UpdatePaymentMethodEvent;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.ToastUtil;

import org.json.JSONObject;

public class ApplyCashSuccessActivity extends BaseActivity implements View.OnClickListener {

    private long mMethodPk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_4_apply_cash_success);
        checkParam();
        postUpdateDefault();
        initActionBar();
        initViews();
    }

    private void checkParam() {
        // Defaults to 0 when the extra is absent, which selects the pk-less default URL.
        mMethodPk = getIntent().getLongExtra("currentMethodPk", 0);
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setText("申请成功");
        findViewById(R.id.left).setOnClickListener(this);
    }

    private void initViews() {
        findViewById(R.id.finish_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Both buttons only close the screen; the default-method request was already started in
        // onCreate and is not waited for.
        switch (v.getId()) {
            case R.id.left:
                finish();
                break;
            case R.id.finish_btn:
                finish();
                break;
        }
    }

    private void postUpdateDefault() {
        String url;
        // For example doctor 12 with method pk 5 posts to doctors/12/payments/5/default/, while pk
        // 0 posts to doctors/12/payments/default/.
        if (mMethodPk == 0) {
            url = String.format("doctors/%d/payments/default/", DoctorProfile.getPK());
        } else {
            url = String.format("doctors/%d/payments/%d/default/", DoctorProfile.getPK(), mMethodPk);
        }

        KKHVolleyClient.newConnection(url).doPost(new KKHIOAgent() {
            @Override
            public void success(JSONObject jsonObject) {
                eventBus.post(new UpdatePaymentMethodEvent());
            }

            @Override
            public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                ToastUtil.showMidShort(ApplyCashSuccessActivity.this, "网络不好，保存提现方式失败");
            }
        });
    }
}
