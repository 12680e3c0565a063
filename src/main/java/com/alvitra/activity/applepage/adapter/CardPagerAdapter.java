/*
 * Builds the pager cards of a monthly reward summary, one card per BannerMonthBean, comparing each
 * month's sales with a list of reward tiers. instantiateItem inflates a fresh card, decides from
 * the current calendar month and the bean's flags which panels are visible, fills in the amounts,
 * and wires three clickable areas to an optional RewardListener supplied by the host. refreashData
 * swaps both lists, and because every page reports POSITION_NONE the ViewPager rebuilds all cards.
 * The tier list is null until refreashData is first called, and tier lookups run only when it
 * holds exactly five rules.
 */
package com.alvitra.activity.applepage.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.model.applemine.BannerMonthBean;
import com.alvitra.model.applemine.RewardRuleBean;
import com.alvitra.utility.MathUtil;
import com.alvitra.utility.ViewHolder;

import java.util.Calendar;
import java.util.List;

public class CardPagerAdapter extends PagerAdapter {


    /**
     * Reward tiers read by index 0 to 4, compared in ascending order of their sale thresholds.
     */
    private List<RewardRuleBean> mRuleList;
    private List<BannerMonthBean> mList;
    private Context mContext;
    /**
     * Elevation of the first card as inflated from the layout, captured before it is overridden to
     * 25.
     */
    private float mBaseElevation;


    /**
     * May stay null; each click handler checks it before calling.
     */
    private RewardListener mRewardListener;

    public void setOnRewardListenr(RewardListener listenr) {
        this.mRewardListener = listenr;
    }

    public CardPagerAdapter(Context context,List<BannerMonthBean> mList) {
        this.mList = mList;
        this.mContext = context;
    }

    /**
     * Replaces both lists by reference; notifyDataSetChanged together with POSITION_NONE makes
     * every live card be rebuilt with the new tiers.
     */
    public void refreashData(List<BannerMonthBean> list,List<RewardRuleBean> ruleList) {
        this.mList = list;
        this.mRuleList = ruleList;
        notifyDataSetChanged();
    }

    /**
     * Adds to the list held by reference without notifying, so the pager shows the new card only
     * after a later notifyDataSetChanged.
     */
    public void addCardItem(BannerMonthBean item) {
        mList.add(item);

    }

    public float getBaseElevation() {
        return mBaseElevation;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key, so an identity comparison is
        // enough.
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every page as gone forces the ViewPager to destroy and re-instantiate its
        // pages on each data change instead of keeping stale cards.
        return POSITION_NONE;
    }

    /**
     * 卡片滑动部分
     */
    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // Inflated without attaching; the finished view is added to the container at the end of
        // this method.
        View view = LayoutInflater.from(container.getContext())
                .inflate(R.layout.adapter_apple_mine_viewpager, container, false);
        //月份
        TextView txtMonth = ViewHolder.get(view,R.id.item_4_applemine_pager_month);
        //规则
        LinearLayout linearGuize = ViewHolder.get(view,R.id.item_4_applemine_pager_guize);

        //本月一和二
        LinearLayout linearThisMonthOne = ViewHolder.get(view,R.id.item_applemine_pager_linear_thismonth_one);
        LinearLayout linearThisMonthTwo = ViewHolder.get(view,R.id.item_applemine_pager_linear_thismonth_two);

        //上月
        LinearLayout linearlastMonth = ViewHolder.get(view,R.id.item_applemine_pager_linear_lastmonth_two);

        //推荐
        LinearLayout linearRecommend = ViewHolder.get(view,R.id.item_applemine_pager_linear_thismonth_recommend);
        //领取奖励
        LinearLayout linearJiangli = ViewHolder.get(view,R.id.item_applemine_pager_linear_lingqujiangli);

        //还差金额
        TextView txtHaichaMoney = ViewHolder.get(view,R.id.item_4_applemine_pager_haicha_money);
        //左
        TextView txtLeijiLeft = ViewHolder.get(view,R.id.item_4_applemine_pager_leiji_left);
        //右
        TextView txtLeijiRight = ViewHolder.get(view,R.id.item_4_applemine_pager_leiji_right);
        //累积奖励
        TextView txtLeijiMoney = ViewHolder.get(view,R.id.item_4_applemine_pager_leiji_money);

        //奖励金额
        TextView txtLastSale = ViewHolder.get(view,R.id.item_4_applemine_pager_last_sale);


        //金额
        TextView txtJine = ViewHolder.get(view,R.id.item_4_applemine_pager_month_jine);
        //金额数
        TextView txtJineMoney = ViewHolder.get(view,R.id.item_4_applemine_pager_jine_money);
        //推荐按钮文字
        TextView txtRecommend = ViewHolder.get(view,R.id.item_applemine_pager_txt_thismonth_recommend);
        CardView cardView = ViewHolder.get(view,R.id.cardView);

        // Each card is inflated fresh, so any text not set below keeps its layout default.
        BannerMonthBean monthBean = mList.get(position);
        txtMonth.setText(monthBean.getMonth()+"月");
        //获取当前系统月份
        int month = Calendar.getInstance().get(Calendar.MONTH);
        month += 1;
        boolean isThisMonth = month==monthBean.getMonth()?true:false;
        // The visibility set right here is a default that each branch below overwrites.
        if (isThisMonth){
            txtMonth.setText("当月");
            linearThisMonthOne.setVisibility(View.VISIBLE);
            linearThisMonthTwo.setVisibility(View.GONE);
            linearlastMonth.setVisibility(View.GONE);
            linearJiangli.setVisibility(View.VISIBLE);
            linearRecommend.setVisibility(View.GONE);

            // At the top tier, a positive claimable amount shows the claim panel with the total
            // claimable amount; otherwise the card shows the second this-month panel and a
            // continue-recommending button.
            if (monthBean.isLast_level()){//已经到达最高档

                txtJine.setText("当月推荐金额");
                //金额数
                txtJineMoney.setText( String.valueOf(MathUtil.roundTen(monthBean.getSales_amount()) ));

                if (monthBean.getCan_receive_amount()>0){

                    linearThisMonthOne.setVisibility(View.GONE);
                    linearThisMonthTwo.setVisibility(View.GONE);
                    linearlastMonth.setVisibility(View.VISIBLE);
                    linearJiangli.setVisibility(View.VISIBLE);
                    linearRecommend.setVisibility(View.GONE);

                    txtLastSale.setText("￥"+MathUtil.roundTen(monthBean.getTotal_receive_amount()));
                }else {

                    linearThisMonthOne.setVisibility(View.GONE);
                    linearThisMonthTwo.setVisibility(View.VISIBLE);
                    linearlastMonth.setVisibility(View.GONE);
                    linearJiangli.setVisibility(View.GONE);
                    linearRecommend.setVisibility(View.VISIBLE);

                    txtRecommend.setText("我要继续推荐");
                }

            }else {//没有达到最高档

                //还差金额
                txtHaichaMoney.setText(String.valueOf(MathUtil.oneSitCount(monthBean.getBalance_amount())));
                //金额数
                txtJineMoney.setText(String.valueOf(MathUtil.oneSitCount(monthBean.getSales_amount())));

                // Below the top tier the card shows the amount still missing to the next tier and
                // the month's sales; a positive claimable amount adds the claim panel and its
                // message, otherwise the recommend button and a tier preview appear.
                if (monthBean.getCan_receive_amount()>0){

                    linearThisMonthOne.setVisibility(View.VISIBLE);
                    linearThisMonthTwo.setVisibility(View.GONE);
                    linearlastMonth.setVisibility(View.GONE);
                    linearJiangli.setVisibility(View.VISIBLE);
                    linearRecommend.setVisibility(View.GONE);

                    txtLeijiLeft.setText("恭喜大大，点击累计领取");
                    txtLeijiRight.setText("奖励金额，领取后冲刺下一档");
                    txtLeijiMoney.setText("￥"+MathUtil.roundTen(monthBean.getTotal_receive_amount()));
                }else {
                    linearThisMonthOne.setVisibility(View.VISIBLE);
                    linearThisMonthTwo.setVisibility(View.GONE);
                    linearlastMonth.setVisibility(View.GONE);
                    linearJiangli.setVisibility(View.GONE);
                    linearRecommend.setVisibility(View.VISIBLE);
                    txtLeijiLeft.setText("即可领取累计");
                    txtLeijiRight.setText("奖励金额");
                    txtRecommend.setText("我要推荐");


                    //档位规则
                    if (mRuleList!=null&&mRuleList.size()>0){
                        // Current-month preview: sales below rule 0's threshold show rule 0's
                        // reward, and sales above rule k-1's threshold up to and including rule
                        // k's show rule k's reward. Example with thresholds 100, 200, 300, 400,
                        // 500 and sales 250: the third branch matches and rule 2's amount shows.
                        // Any sales value outside these ranges leaves the layout text in place.
                        if (mRuleList.size()==5){
                            if (monthBean.getSales_amount()<mRuleList.get(0).getSale()){
                                txtLeijiMoney.setText("￥"+MathUtil.roundTen(mRuleList.get(0).getAmount()));
                            }else if (mRuleList.get(0).getSale()< monthBean.getSales_amount()&& monthBean.getSales_amount()<=mRuleList.get(1).getSale()){
                                txtLeijiMoney.setText("￥"+MathUtil.roundTen(mRuleList.get(1).getAmount()));
                            }else if (mRuleList.get(1).getSale() < monthBean.getSales_amount()&& monthBean.getSales_amount()<=mRuleList.get(2).getSale()){
                                txtLeijiMoney.setText("￥"+MathUtil.roundTen(mRuleList.get(2).getAmount()));
                            }else if (mRuleList.get(2).getSale() < monthBean.getSales_amount()&& monthBean.getSales_amount()<=mRuleList.get(3).getSale()){
                                txtLeijiMoney.setText("￥"+MathUtil.roundTen(mRuleList.get(3).getAmount()));
                            }else if (mRuleList.get(3).getSale() < monthBean.getSales_amount()&& monthBean.getSales_amount()<=mRuleList.get(4).getSale()){
                                txtLeijiMoney.setText("￥"+MathUtil.roundTen(mRuleList.get(4).getAmount()));
                            }

                        }
                    }
                }
            }

        }else {//不是本月

            //本月一和二
            linearThisMonthOne.setVisibility(View.GONE);
            // A card for any other month hides both this-month panels and shows the last-month
            // panel, the claim area and the month's sales.
            linearThisMonthTwo.setVisibility(View.GONE);
            //上月
            linearlastMonth.setVisibility(View.VISIBLE);
            linearJiangli.setVisibility(View.VISIBLE);
            linearRecommend.setVisibility(View.GONE);
            //金额数
            txtJineMoney.setText(String.valueOf(MathUtil.roundTen(monthBean.getSales_amount())));

            //档位规则
            if (mRuleList!=null&&mRuleList.size()>0){
                // Past-month reward: picks the highest rule whose threshold the sales reached,
                // using ranges from rule k's threshold up to but excluding rule k+1's, and
                // anything at or above rule 4's threshold gets rule 4's reward. With the same
                // thresholds and sales 250 this shows rule 1's amount, one tier below the
                // current-month preview. Sales below rule 0's threshold leave the text as laid
                // out.
                if (mRuleList.size()==5){
                    if (mRuleList.get(0).getSale() <= monthBean.getSales_amount()&& monthBean.getSales_amount()<mRuleList.get(1).getSale()){

                        txtLastSale.setText( "￥"+ MathUtil.roundTen(mRuleList.get(0).getAmount()) );
                    }else if (mRuleList.get(1).getSale() <= monthBean.getSales_amount()&& monthBean.getSales_amount()<mRuleList.get(2).getSale()){
                        txtLastSale.setText(  "￥"+MathUtil.roundTen(mRuleList.get(1).getAmount() )) ;
                    }else if (mRuleList.get(2).getSale() <= monthBean.getSales_amount()&& monthBean.getSales_amount()<mRuleList.get(3).getSale()){
                        txtLastSale.setText(  "￥"+MathUtil.roundTen(mRuleList.get(2).getAmount() ) );
                    }else if (mRuleList.get(3).getSale() <= monthBean.getSales_amount()&& monthBean.getSales_amount()<mRuleList.get(4).getSale()){
                        txtLastSale.setText(  "￥"+MathUtil.roundTen(mRuleList.get(3).getAmount() ));
                    }else if (mRuleList.get(4).getSale() <= monthBean.getSales_amount()){
                        txtLastSale.setText("￥"+MathUtil.roundTen(mRuleList.get(4).getAmount() ) );
                    }
                }
            }

        }

        // 点击领取奖励
        final boolean finalIsThisMonth = isThisMonth;
        // The anonymous listeners capture monthBean and a final copy of isThisMonth, so each card
        // reports its own month when clicked.
        linearJiangli.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRewardListener != null){
                    mRewardListener.onClickRewardListener(monthBean,finalIsThisMonth);
                }
            }
        });
        // 点击推荐
        linearRecommend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRewardListener != null){
                    mRewardListener.onClickRecommendListener();
                }
            }
        });

        // 查看规则
        linearGuize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRewardListener!=null){
                    mRewardListener.onClickRuleListener(v);
                }
            }
        });

        // Recorded only once, from the first card built, before setCardElevation below replaces
        // the value.
        if (mBaseElevation == 0) {
            mBaseElevation = cardView.getCardElevation();
        }

        // Radius and elevation are fixed here for every card, overriding whatever the layout sets.
        cardView.setRadius(50);
        cardView.setCardElevation(25);
        // The pager expects instantiateItem to add the page to the container itself; destroyItem
        // removes the same view.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * Implemented by the host screen: claim clicks carry the card's month and whether it is the
     * current month, recommend clicks carry nothing, and rule clicks carry the tapped view.
     */
    public interface RewardListener{
        void onClickRewardListener(BannerMonthBean monthBean,boolean isThisMonth);
        void onClickRecommendListener();
        void onClickRuleListener(View v);
    }

}
