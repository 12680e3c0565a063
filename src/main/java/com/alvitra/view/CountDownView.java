/*
 * Wraps a round countdown dial and an apple-count label built from view_count_down. On each draw
 * it uses the expiry timestamp to decide whether the dial shows, whether the count text is
 * refreshed, or whether a FiveMinutesEndEvent is posted on the default EventBus. setExpiredTs
 * passes the same timestamp to the inner RoundCountDownView, which draws the remaining time
 * itself.
 */
package com.alvitra.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.event.FiveMinutesEndEvent;
import com.alvitra.utility.DateTimeUtil;

import de.greenrobot.event.EventBus;

public class CountDownView extends RelativeLayout {
    private Context context;
    private RoundCountDownView mCountDownView;
    private TextView mAppleCountView;
    private long mExpiredTs;
    private int mAppleCount;

    public CountDownView(Context context) {
        super(context);
        init(context);
    }

    public CountDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CountDownView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        View contentView = LayoutInflater.from(context).inflate(
                R.layout.view_count_down, null);
        addView(contentView);
        initView(contentView);
    }

    private void initView(View contentView) {
        mCountDownView = (RoundCountDownView) contentView
                .findViewById(R.id.round_count_down_view);
        mAppleCountView = (TextView) contentView
                .findViewById(R.id.red_apple_count);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        long nowTs = DateTimeUtil.getNowTS();
        // Remaining time is measured in getNowTS units and compared with 300, the same upper bound
        // the dial uses. Example: expiry 1000 and now 800 leaves 200, so the dial is shown; 400
        // left hides it.
        if (mExpiredTs - nowTs > 0) {
            if (mExpiredTs - nowTs > 300) {
                mCountDownView.setVisibility(View.GONE);
            } else {
                mCountDownView.setVisibility(View.VISIBLE);
            }

            // A zero count leaves whatever text the label already shows.
            if (mAppleCount != 0) {
                mAppleCountView.setText("" + mAppleCount);
            }
        } else if (mExpiredTs != 0 ){
            EventBus.getDefault().post(new FiveMinutesEndEvent());
        } else if (mExpiredTs == 0) {
            mCountDownView.setVisibility(View.GONE);
            if (mAppleCount != 0) {
                mAppleCountView.setText("" + mAppleCount);
            }
        }
    }

    public void setExpiredTs(long ts) {
        mExpiredTs = ts;
        mCountDownView.setExpiredTs(ts);
    }

    public void setAppleCount(int count) {
        mAppleCount = count;
    }
}
