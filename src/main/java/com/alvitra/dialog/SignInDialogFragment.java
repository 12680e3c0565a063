/*
 * Shows a daily sign-in dialog built from a SignInfo: a grid of per-day rewards, the points total,
 * a promoted picture and a sign button, later replaced by a share panel. setSignInfo must run
 * before showing, because onCreateDialog reads the info from the fragment arguments. Pressing sign
 * sets needAnimation and refreshes the adapter, so the current day's cell animates its check mark
 * and then slides the sign panel out and the share panel in. A completed share is posted to the
 * server unless an earlier post already succeeded, and the reply updates the points shown.
 * Dismissing the dialog posts two global events on the EventBus.
 */
package com.alvitra.dialog;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.activity.PointsMallActivity;
import com.alvitra.activity.SinglePicGalleryActivity;
import com.alvitra.event.GlobalEvent;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.ShareSDKManager;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.Share;
import com.alvitra.model.SharedLog;
import com.alvitra.model.SignInfo;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ToastUtil;
import com.alvitra.view.ExpandableHeightGridView;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SignInDialogFragment extends DialogFragment {
    ImageView closeImage;
    View signView;
    View shareView;
    TextView titleTextView;
    ExpandableHeightGridView signInGridView;
    View signBtnView;
    TextView myPointsTextView;
    TextView gotoExchangeTextView;
    ImageView recommendImageView;
    View shareBtnView;
    TextView pointsShowTextView;

    /**
     * Grid rows in day order: one SignInfoCurrentItem for the current day and a SignInfoItem for
     * every other day. The adapter wraps this same collection, so clearing and refilling it
     * changes what the grid shows.
     */
    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);

    /**
     * Set by setSignInfo and replaced from the arguments each time the dialog is built; its points
     * are overwritten after a successful share.
     */
    private SignInfo signInfo;

    /**
     * 判断当前是否需要播放动画
     */
    boolean needAnimation;
    /**
     * 判断分享信息服务器是否处理过了
     */
    boolean hasShared;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Overwrites the field with the copy in the arguments on every build, so setSignInfo must
        // have been called, otherwise there are no arguments to read.
        signInfo = (SignInfo) getArguments().getSerializable("sign_info");
        final Dialog dialog = new Dialog(getActivity(), R.style.Dialog);
        LayoutInflater inflater = SystemServiceUtil.getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_sign_in, null);

        closeImage = (ImageView) view.findViewById(R.id.close_img);
        signView = view.findViewById(R.id.sign_rl);
        shareView = view.findViewById(R.id.share_rl);
        titleTextView = (TextView) view.findViewById(R.id.title_show);
        signInGridView = (ExpandableHeightGridView) view.findViewById(R.id.sign_in_grid_view);
        signBtnView = view.findViewById(R.id.sign_ll);
        myPointsTextView = (TextView) view.findViewById(R.id.my_points_show);
        gotoExchangeTextView = (TextView) view.findViewById(R.id.go_to_points_mall_show);
        recommendImageView = (ImageView) view.findViewById(R.id.recommend_img);
        shareBtnView = view.findViewById(R.id.share_ll);
        pointsShowTextView = (TextView) view.findViewById(R.id.points_show);

        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Analytics events carry the current sign day under the key day, here and in the
                // sign and share handlers.
                Map params = new HashMap();
                params.put("day", signInfo.getCurrentSignDay());
                MobclickAgent.onEvent(getActivity(), "Sign_In_Close", params);
                dismiss();
            }
        });

        signBtnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map params = new HashMap();
                params.put("day", signInfo.getCurrentSignDay());
                MobclickAgent.onEvent(getActivity(), "Sign_In_Click", params);
                // This handler only raises the flag and refreshes the grid. When the current-day
                // cell is redrawn, its prepareView sees the flag, clears it and starts the
                // animation, so one press animates once.
                needAnimation = true;
                mAdapter.notifyDataSetChanged();
            }
        });

        gotoExchangeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PointsMallActivity.class);
                startActivity(intent);
                dismiss();
            }
        });

        recommendImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens when the info has no hot picture URL.
                if (StringUtil.isNotBlank(signInfo.getHotPicUrl())) {
                    MyApplication.getInstance().CURRENT_FRAGMENT_NAME = "";

                    // Opens the picture viewer with the promoted picture's URL and the
                    // do-not-download flag as extras.
                    Intent i = new Intent(getActivity(), SinglePicGalleryActivity.class);
                    i.putExtra("PATIENT_DETAIL_PIC", signInfo.getHotPicUrl());
                    i.putExtra("DO_NOT_NEED_TO_DOWNLOAD", true);
                    startActivity(i);
                }
            }
        });

        shareBtnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map params = new HashMap();
                params.put("day", signInfo.getCurrentSignDay());
                MobclickAgent.onEvent(getActivity(), "Sign_In_Share", params);
                showShare();
            }
        });

        // Runs after every view is looked up, because it writes the title, grid, points and
        // picture.
        bindData();

        // Back presses and outside touches cannot close the dialog; it closes only through the
        // close image or the points-mall link.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(view);

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The two events are posted after the default dismissal handling, whichever control closed
        // the dialog.
        super.onDismiss(dialog);
        EventBus.getDefault().post(new GlobalEvent("reset_running_state"));
        EventBus.getDefault().post(new GlobalEvent("launch_a_global_event"));
    }

    private void showShare() {
        ShareSDKManager shareSDKManager = new ShareSDKManager();
        Share share = new Share();
        shareSDKManager.addHiddenPlatform(SinaWeibo.NAME);
        share.setTitle("药不能停呀~");
        share.setTitleUrl(ResUtil.getStringRes(R.string.sign_in_share_url));
        // The share text includes the current sign day, and the title link and the target URL come
        // from the same string resource.
        share.setText("今天是我坚持领药丸的第" + signInfo.getCurrentSignDay() + "天！有“病”的小伙伴快来免费领药。");
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_sign_in_share);
        share.setBitmap(bitmap);
        share.setUrl(ResUtil.getStringRes(R.string.sign_in_share_url));
        // Tags the share with the sign-in promotion type; OneKeyShareCallback reports a completed
        // share to the server.
        SharedLog sharedLog = new SharedLog();
        sharedLog.setSharedType(SharedLog.SharedType.sign_in_promotion.name());
        share.setSharedLog(sharedLog);
        share.setOneKeyShareCallback(new OneKeyShareCallback());
        shareSDKManager.show(share);
    }

    private void bindData() {
        titleTextView.setText(signInfo.getTitle());

        mItems.clear();
        // Index i stands for day i + 1. The entry matching the current day becomes a
        // SignInfoCurrentItem and sets the reward text; every other day becomes a SignInfoItem.
        // Example with current day 3 and five entries: indices 0 and 1 are past, index 2 is
        // current and shows +its points, indices 3 and 4 are future.
        if (signInfo != null && !signInfo.getSignInfos().isEmpty()) {
            for (int i = 0; i < signInfo.getSignInfos().size(); i++) {
                SignInfo item = signInfo.getSignInfos().get(i);
                if (i + 1 < signInfo.getCurrentSignDay()) {
                    mItems.addItem(new SignInfoItem(item, i));
                } else if (i + 1 == signInfo.getCurrentSignDay()) {
                    mItems.addItem(new SignInfoCurrentItem(item));
                    pointsShowTextView.setText(String.format(ResUtil.getStringRes(R.string.points), "+" + item.getItemPoints()));
                } else {
                    mItems.addItem(new SignInfoItem(item, i));
                }
            }
        }

        // Setting the adapter after the collection is filled makes the grid show the new rows.
        signInGridView.setAdapter(mAdapter);
        myPointsTextView.setText(String.format(ResUtil.getStringRes(R.string.my_points), signInfo.getPoints()));

        ImageManager.imageLoader(signInfo.getHotPicUrl(), recommendImageView, R.drawable.ic_headpic_dor_default);
    }

    /**
     * Grid cell for any day other than the current one; index is the zero-based position and is
     * shown as index + 1.
     */
    private class SignInfoItem extends GenericListItem<SignInfo> {

        static final int LAYOUT = R.layout.sign_info_item;

        int index;

        public SignInfoItem(SignInfo data, int index) {
            super(data, LAYOUT, true);
            this.index = index;
        }

        @Override
        public boolean isInteractive() {
            return false;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            TextView indexTextView = (TextView) view.findViewById(R.id.index_show);
            ImageView signImageView = (ImageView) view.findViewById(R.id.sign_img);
            TextView pointsTextView = (TextView) view.findViewById(R.id.points_show);
            View alphaView = view.findViewById(R.id.alpha_rl);
            ImageView okImageView = (ImageView) view.findViewById(R.id.ok_img);

            indexTextView.setText(String.format(ResUtil.getStringRes(R.string.day_in_seq), index + 1));
            ImageManager.imageLoader(getData().getItemPicUrl(), signImageView, R.drawable.default_sign_in);
            pointsTextView.setText("+ " + getData().getItemPoints());
            // The item colour is a hex string without the leading #, so ff8800 becomes #ff8800; a
            // blank value uses the gray text colour.
            if (StringUtil.isNotBlank(getData().getItemColor())) {
                pointsTextView.setTextColor(Color.parseColor("#" + getData().getItemColor()));
            } else {
                pointsTextView.setTextColor(ResUtil.getResources().getColor(R.color.text_gray));
            }

            // Past days have index below currentSignDay - 1 and future days have index of at least
            // currentSignDay, so this marks past days with the overlay and tick and leaves future
            // days plain. With current day 3, indices 0 and 1 pass and indices 3 and up fail.
            if (index < signInfo.getCurrentSignDay()) {
                alphaView.setVisibility(View.VISIBLE);
                okImageView.setVisibility(View.VISIBLE);
            } else {
                alphaView.setVisibility(View.GONE);
                okImageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Grid cell for the current day, labelled today; its overlay and tick stay hidden until the
     * sign animation runs.
     */
    private class SignInfoCurrentItem extends GenericListItem<SignInfo> {
        static final int LAYOUT = R.layout.sign_info_current_item;

        public SignInfoCurrentItem(SignInfo data) {
            super(data, LAYOUT, true);
        }

        @Override
        public boolean isInteractive() {
            return false;
        }

        @Override
        public void prepareView(final View view) {
            super.prepareView(view);
            TextView indexTextView = (TextView) view.findViewById(R.id.index_show);
            ImageView signImageView = (ImageView) view.findViewById(R.id.sign_img);
            TextView pointsTextView = (TextView) view.findViewById(R.id.points_show);
            final View alphaView = view.findViewById(R.id.alpha_rl);
            final ImageView okImageView = (ImageView) view.findViewById(R.id.ok_img);

            indexTextView.setText(R.string.today);
            ImageManager.imageLoader(getData().getItemPicUrl(), signImageView, R.drawable.default_sign_in);
            pointsTextView.setText("+ " + getData().getItemPoints());

            if (StringUtil.isNotBlank(getData().getItemColor())) {
                pointsTextView.setTextColor(Color.parseColor("#" + getData().getItemColor()));
            } else {
                pointsTextView.setTextColor(ResUtil.getResources().getColor(R.color.text_gray));
            }

            if (needAnimation) {
                // The flag is cleared before starting, so later redraws of this cell do not replay
                // the animation; such a redraw takes the else branch and hides the tick and
                // overlay again.
                needAnimation = false;
                Animator animator = AnimatorInflater.loadAnimator(getActivity(), R.animator.animator_sign_in_scale);
                animator.setTarget(okImageView);
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // The tick becomes visible as the scale animation begins.
                        okImageView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Once the tick has scaled, the cell is dimmed like the past days and the
                        // panels swap. The sign panel slides left and is hidden when its slide
                        // ends, while the share panel is made visible as it slides in from the
                        // right. Both slides last 500 ms and keep their final position.
                        alphaView.setVisibility(View.VISIBLE);

                        Animation signOutAmin = new TranslateAnimation(0, -3600, 0, 0);
                        signOutAmin.setDuration(500);
                        signOutAmin.setFillAfter(true);
                        signOutAmin.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // Hiding the sign panel after its slide leaves only the share
                                // panel in place.
                                signView.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });

                        Animation shareInAmin = new TranslateAnimation(1080, 0, 0, 0);
                        shareInAmin.setDuration(500);
                        shareInAmin.setFillAfter(true);
                        shareInAmin.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                shareView.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });

                        // Both slides start together, so the panels move at the same time.
                        signView.startAnimation(signOutAmin);
                        shareView.startAnimation(shareInAmin);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                animator.start();
            } else {
                alphaView.setVisibility(View.GONE);
                okImageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Acts only on a completed share; errors and cancellations do nothing.
     */
    private class OneKeyShareCallback implements PlatformActionListener {
        @Override
        public void onComplete(Platform platform, int action, HashMap<String, Object> stringObjectHashMap) {
            // hasShared is set only on a successful response, so after a failed post a later
            // completed share tries again.
            if (!hasShared) {
                KKHVolleyClient.newConnection("promotion/points/share/")
                        .addParameter("doctor_pk", DoctorProfile.getPK())
                        .doPost(new KKHIOAgent() {
                            @Override
                            public void success(JSONObject json) {
                                hasShared = true;
                                // The server's points value replaces the local total, and optInt
                                // gives 0 when the key is missing.
                                signInfo.setPoints(json.optInt("points"));
                                myPointsTextView.setText(String.format(ResUtil.getStringRes(R.string.my_points), signInfo.getPoints()));
                                ToastUtil.showMidLong(getActivity(), ResUtil.getStringRes(R.string.share_success));
                            }

                            @Override
                            public void failure(boolean detailError, int errorCode, String errorMsgToShow, JSONObject responseJson) {
                                // Failure handling is left to KKHIOAgent's default.
                                super.failure(detailError, errorCode, errorMsgToShow, responseJson);
                            }
                        });
            }
        }

        @Override
        public void onError(Platform platform, int action, Throwable throwable) {

        }

        @Override
        public void onCancel(Platform platform, int action) {

        }
    }

    /**
     * Must be called before the dialog is shown, because onCreateDialog reads the info from the
     * arguments set here.
     */
    public void setSignInfo(SignInfo signInfo) {
        this.signInfo = signInfo;
        // Kept in the arguments as well, so a dialog the system recreates (e.g. on rotation) has it.
        Bundle args = new Bundle();
        args.putSerializable("sign_info", signInfo);
        setArguments(args);
    }
}
