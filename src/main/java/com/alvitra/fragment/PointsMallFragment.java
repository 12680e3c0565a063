/*
 * Shows the doctor's points mall: it fetches the point balance and the list of mall items from the
 * server, then fills a list with one header row for the balance followed by one row per item. The
 * network callback stores the response in metaJson and pointsMalls, and bindData turns them into
 * list rows. Tapping the header opens the points detail screen, and each item's button first
 * checks verification, then the balance. It then opens either the exchange screen or the lottery
 * activity. A call to onEvent with an UpdatePointsMallEvent reloads everything.
 */
package com.alvitra.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.joooonho.SelectableRoundedImageView;
import com.alvitra.R;
import com.alvitra.activity.LotteryDrawActivity;
import com.alvitra.dialog.KKHAlertDialogFragment;
import com.alvitra.event.UpdatePointsMallEvent;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.PointsMallItem;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.json.JSONObject;

public class PointsMallFragment extends BaseListFragment {

    /**
     * Request code sent when the lottery draw activity is started.
     */
    static final int REQUEST_CODE_LOTTERY_DRAW  = 101;

    /**
     * The "meta" object from the last successful response. Its "points" field feeds both the
     * header and the balance check. It stays null until the first response arrives, so bindData
     * and checkExchangeable assume a load has finished.
     */
    JSONObject metaJson;

    /**
     * Built from the response's "objects" array; its getPointsMallItems list supplies the item
     * rows.
     */
    PointsMallItem pointsMalls;

    /**
     * Backs mAdapter. bindData refills this same collection in place, so the adapter only needs to
     * be attached once and can be notified afterwards.
     */
    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);

    /**
     * Controls the header's count-up animation. For example, a balance of 150 counts from 0 to 150
     * over one second, while a balance of 15 is shown directly.
     */
    boolean needValueAnimator = true;
    /**
     * Decides whether bindData attaches the adapter or only notifies it.
     */
    boolean isFirstTimeLoad = true;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.frag_points_mall, null);
        ThemeUtil.applyTheme(view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The action bar is set up before the fetch starts; both use the hosting activity through
        // myHandler.
        initActionBar();
        getPointsMallItems();
    }

    private void getPointsMallItems() {
        // GET request with the doctor's pk and a centered loading indicator. Only the success path
        // is overridden, and it stores both parts of the response before binding.
        KKHVolleyClient.newConnection("promotion/points/items/")
                .addParameter("doctor_pk", DoctorProfile.getPK())
                .doGet(new KKHIOAgent(myHandler.activity, KKHIOAgent.CENTER_LOADING) {
                    @Override
                    public void success(JSONObject json) {
                        metaJson = json.optJSONObject("meta");
                        pointsMalls = new PointsMallItem(json.optJSONArray("objects"));
                        bindData();
                    }
                });
    }



    /**
     * Rebuilds the rows from scratch on every load. The header is always added first, which is
     * what lets onListItemClick treat position 0 as the header. A null or empty item list leaves
     * only the header row.
     */
    private void bindData(){
        mItems.clear();
        // Recomputed on each bind, so a reload after the animation has finished turns it back on
        // when the balance is above 20.
        needValueAnimator = metaJson.optInt("points") > 20;
        mItems.addItem(new HeaderItem(metaJson.optInt("points")));

        if (pointsMalls.getPointsMallItems() !=null && !pointsMalls.getPointsMallItems().isEmpty()){
            for (PointsMallItem item : pointsMalls.getPointsMallItems()){
                mItems.addItem(new MallItem(item));
            }
        }

        // setListAdapter runs only on the first bind; later reloads just tell the existing adapter
        // that mItems changed.
        if (isFirstTimeLoad){
            setListAdapter(mAdapter);
        }else {
            mAdapter.notifyDataSetChanged();
        }
        isFirstTimeLoad = false;
    }

    /**
     * Uses views with the ids left and right from the hosting activity's layout. The left view
     * closes the activity. The right view becomes a gray history link that swaps R.id.main for the
     * exchange history screen and keeps the mall on the back stack.
     */
    private void initActionBar(){
        getActivity().setTitle(R.string.points_mall);
        ImageView leftView = (ImageView) getActivity().findViewById(R.id.left);
        TextView rightView = (TextView) getActivity().findViewById(R.id.right);
        leftView.setOnClickListener(v -> myHandler.activity.finish());
        rightView.setTextColor(ResUtil.getResources().getColor(R.color.text_gray));
        rightView.setText(R.string.q_code_history);
        rightView.setVisibility(View.VISIBLE);
        rightView.setOnClickListener(v -> {
            MobclickAgent.onEvent(myHandler.activity, "Exchange_Mall_Exchange_History");
            getFragmentManager().beginTransaction()
            .replace(R.id.main, new PointsExchangeHistoryFragment())
            .addToBackStack(null)
            .commit();
        });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Position 0 is always the header. Item rows react only through their own exchange button.
        if (position == 0){
            MobclickAgent.onEvent(myHandler.activity, "Exchange_Mall_Point_Click");
            getFragmentManager().beginTransaction().replace(R.id.main, new PointsDetailFragment())
            .addToBackStack(null)
            .commit();
        }
    }

    /**
     * Row whose data is the point balance taken from metaJson.
     */
    class HeaderItem extends GenericListItem<Integer>{

        static final int LAYOUT = R.layout.points_mall_header_item;

        public HeaderItem(int points){
            super(points, LAYOUT, true);
        }

        @Override
        public boolean isInteractive() {
            return true;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            TextView pointsTextView = (TextView) view.findViewById(R.id.points_show);
            // The flag is cleared when the animation ends, so later bindings of the header set the
            // final number without animating.
            if (needValueAnimator){
                ValueAnimator valueAnimator = new ValueAnimator();
                valueAnimator.setIntValues(0, getData());
                valueAnimator.setDuration(1000);
                // setIntValues makes the animated value an Integer, so String.valueOf prints whole
                // numbers only.
                valueAnimator.addUpdateListener(animator -> pointsTextView.setText(String.valueOf(animator.getAnimatedValue())));
                valueAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        needValueAnimator = false;
                    }
                });
                valueAnimator.start();
            }else {
                pointsTextView.setText(String.valueOf(getData()));
            }
        }

    }

    /**
     * Row for one mall item; the item's category decides how the stock label and button look and
     * act.
     */
    class MallItem extends GenericListItem<PointsMallItem>{

        static final int LAYOUT = R.layout.points_mall_item;

        public MallItem(PointsMallItem item ){
            super(item, LAYOUT, true);
        }

        @Override
        public boolean isInteractive() {
            return true;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            SelectableRoundedImageView imageView = (SelectableRoundedImageView) view.findViewById(R.id.item_img);
            TextView nameView = (TextView) view.findViewById(R.id.item_name_show);
            TextView contentView = (TextView) view.findViewById(R.id.item_content_show);
            TextView pointsView = (TextView) view.findViewById(R.id.points_show);
            TextView stockView = (TextView) view.findViewById(R.id.stock_show);
            Button exchangeBtn = (Button) view.findViewById(R.id.exchange_btn);

            ImageManager.imageLoader(getData().getPicUrl(), imageView, R.drawable.default_points_mall);
            nameView.setText(getData().getName());
            contentView.setText(getData().getDesc());
            pointsView.setText(String.valueOf(getData().getPoints()));

            // Categories are compared by enum name against the item's category string. For an item
            // that is neither NOR nor LOT, the stock label and button are left as they are, and
            // the click listener does nothing.
            boolean isNormalItem = PointsMallItem.Category.NOR.name().equals(getData().getCategory());
            boolean isLotteryDraw = PointsMallItem.Category.LOT.name().equals(getData().getCategory());
            if (isNormalItem){
                stockView.setVisibility(View.VISIBLE);
                // The stock count is inserted into the localized format string.
                stockView.setText(String.format(ResUtil.getStringRes(R.string.stock), getData().getStock()));
                // A stock of zero or less disables the button and changes its label.
                if (getData().getStock()>0){
                    exchangeBtn.setText(R.string.exchange);
                    exchangeBtn.setEnabled(true);
                }else {
                    exchangeBtn.setText(R.string.no_stock);
                    exchangeBtn.setEnabled(false);
                }
            }else if (isLotteryDraw){
                stockView.setVisibility(View.GONE);
                exchangeBtn.setText(R.string.join_in);
                exchangeBtn.setEnabled(true);
            }

            // The listener captures the category flags worked out in this binding.
            exchangeBtn.setOnClickListener(v -> {
                if (isNormalItem){
                    checkApproved(getData(), PointsMallItem.Category.NOR);
                }else if (isLotteryDraw){
                    checkApproved(getData(), PointsMallItem.Category.LOT);
                }
            });
            
        }
    }

    /**
     * The analytics event with item_id is logged before any check. The user may go on only if the
     * general or the advanced auth picture status is VRF. Otherwise a dialog that cannot be
     * cancelled is shown, with a message that depends on the category, and its button handler does
     * nothing else.
     */
    private void checkApproved(PointsMallItem data, PointsMallItem.Category category){
        HashMap params = new HashMap();
        params.put("item_id", data.getPk());
        MobclickAgent.onEvent(myHandler.activity, "Exchange_Mall_Exchange", params);
        if (DoctorProfile.AuthPicStatus.VRF != DoctorProfile.getInstance().getGeneralAuthPicStatus() &&
                DoctorProfile.AuthPicStatus.VRF != DoctorProfile.getInstance().getAdvancedAuthPicStatus()){

            KKHAlertDialogFragment alert = new KKHAlertDialogFragment();

            String message = ResUtil.getStringRes(R.string.please_approved_at_first);
            if (category == PointsMallItem.Category.LOT){
                message = ResUtil.getStringRes(R.string.approved_needed_to_play_the_game);
            }
            alert.setMessage(message);
            alert.setPositiveButtonText(ResUtil.getStringRes(R.string.i_know));
            alert.setPositiveButton((dialog, which) -> {
            });
            alert.setSupportCancel(false);
            MyHandlerManager.showDialog(myHandler, alert);
        }else {
            checkExchangeable(data, params, category);
        }
    }

    private void checkExchangeable(PointsMallItem data, HashMap params, PointsMallItem.Category category){
        // The balance comes from the last loaded metaJson, not a fresh request. An equal amount
        // passes: with a balance of 100, an item costing 100 proceeds, while one costing 120 shows
        // the not-enough dialog.
        if (metaJson.optInt("points") < data.getPoints()){
            MobclickAgent.onEvent(myHandler.activity, "Exchange_Mall_Exchange_PointNotEnough_Popup", params);
            KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
            alert.setMessage(ResUtil.getStringRes(R.string.points_not_enough));
            alert.setPositiveButtonText(ResUtil.getStringRes(R.string.i_know));
            alert.setPositiveButton((dialog, which) -> {
            });
            alert.setSupportCancel(false);
            MyHandlerManager.showDialog(myHandler, alert);
        }else {
            if (category == PointsMallItem.Category.NOR){
                gotoPointsExchangeFragment(data);
            }else if (category == PointsMallItem.Category.LOT){
                goToLotteryDraw();
            }

        }
    }


    /**
     * Started with REQUEST_CODE_LOTTERY_DRAW so that a result can be routed back to this fragment.
     */
    private void goToLotteryDraw(){
        Intent intent = new Intent(myHandler.activity, LotteryDrawActivity.class);
        startActivityForResult(intent, REQUEST_CODE_LOTTERY_DRAW);
    }

    /**
     * Passes the item as the "OBJECT" parcelable and the whole meta JSON as the "META_JSON_STR"
     * string, then replaces R.id.main and keeps the mall on the back stack.
     */
    private void gotoPointsExchangeFragment(PointsMallItem data){
        Fragment fragment = new PointsExchangeFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("OBJECT", data);
        bundle.putString("META_JSON_STR", metaJson.toString());
        fragment.setArguments(bundle);
        getFragmentManager().beginTransaction()
                .replace(R.id.main, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Fetches again. Because isFirstTimeLoad is already false by then, the reload only notifies
     * the existing adapter.
     */
    public void onEvent(UpdatePointsMallEvent event){
        getPointsMallItems();
    }



}
