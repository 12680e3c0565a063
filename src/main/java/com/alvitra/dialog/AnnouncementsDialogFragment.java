/*
 * Shows an announcement popup built from values passed in through setters before the dialog is
 * created. isImage chooses between an image-only layout and a text layout with an optional "show
 * more" row. A tap on the picture routes by the announcement's exchange type to the apple list, a
 * commodity detail page, or a web page at linkUrl. "Show more" opens linkUrl or the welfare
 * screen. The dismiss view simply closes the dialog. Every dismissal posts the same two
 * GlobalEvents as the other dialogs.
 */
package com.alvitra.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.activity.BaseWebViewForPayActivity;
import com.alvitra.activity.ExchangeCommodityDetailActivity;
import com.alvitra.activity.MyAppleActivity;
import com.alvitra.activity.MyWelfareActivity;
import com.alvitra.event.GlobalEvent;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.Announcement;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.ExchangeCommodity;
import com.alvitra.utility.DisplayUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.json.GsonUtils;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

public class AnnouncementsDialogFragment extends DialogFragment implements OnClickListener{
	private Dialog dialog;
	private String title;
	private String message;
	private String picUrl;
	/**
	 * Used only by the text layout, where false hides the divider and the "show more" row; picture
	 * taps check the announcement's own click flag instead.
	 */
	private boolean clickEnable;
	/**
	 * Read once in onCreateDialog to choose both the layout and the image sizing.
	 */
	private boolean isImage;
	private String linkUrl;
	/**
	 * Drives picture-tap routing; with no announcement set, picture taps do nothing.
	 */
	private Announcement announcement;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		dialog = new Dialog(getActivity(), R.style.Dialog);
		View view;
		if(isImage){
			view = SystemServiceUtil.getLayoutInflater().inflate(R.layout.dialog_announcements_image, null);
		}else{
			view = SystemServiceUtil.getLayoutInflater().inflate(R.layout.dialog_announcements, null);
			((TextView)view.findViewById(R.id.title_show)).setText(title);
			((TextView)view.findViewById(R.id.message_show)).setText(message);
			if(!clickEnable){
				view.findViewById(R.id.divider).setVisibility(View.GONE);
				view.findViewById(R.id.ll_show_more).setVisibility(View.GONE);
			}
			// The listener is attached even when the row is hidden, but a GONE view receives no
			// taps.
			view.findViewById(R.id.ll_show_more).setOnClickListener(this);
		}
		
		// Both layouts must define pic_img and dismiss, since each is used without a null check.
		ImageView imageView = (ImageView) view.findViewById(R.id.pic_img);
		if(isImage){
			// The available width is the screen width minus 40dp. Only when this is under 325dp is
			// the image resized to it, keeping a 325:350 ratio, e.g. 300px wide gives 300*350/325
			// = 323px high after integer division; otherwise the layout's size stays.
			int width = SystemServiceUtil.getWidth() - DisplayUtil.dip2px(40f);
			if(width<DisplayUtil.dip2px(325f)){
				ViewGroup.LayoutParams imageViewLayoutParams = imageView.getLayoutParams();
				imageViewLayoutParams.width=width;
				imageViewLayoutParams.height=width*350/325;
				imageView.setLayoutParams(imageViewLayoutParams);
			}
		}
		// A blank or null URL shows the default drawable as background; otherwise it is the
		// loader's placeholder.
		if (StringUtil.isNotBlank(picUrl)) {
			ImageManager.imageLoader(picUrl, imageView, R.drawable.announcements_default);
		} else {
			imageView.setBackgroundResource(R.drawable.announcements_default);
		}
		imageView.setOnClickListener(this);
		view.findViewById(R.id.dismiss).setOnClickListener(this);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(view);
		return dialog;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.dismiss:
				dialog.cancel();
				dialog.dismiss();
				break;
			case R.id.pic_img:
				// An announcement that allows clicks but carries no exchange falls back to linkUrl.
				String exchangeType = null != announcement && null != announcement.getExchange() ? announcement.getExchange().getType() : null;
				// Navigation needs a set announcement with its click flag on, and either no
				// exchange or an exchange with a non-null type. An exchange with a null type
				// blocks every branch, including linkUrl, and a tap that matches no branch leaves
				// the dialog open.
				if (null != announcement && announcement.isClick_enable() && (null == announcement.getExchange() || null != exchangeType)) {
					// Calling equals on the literal keeps a null exchange type from throwing.
					if ("lis".equals(exchangeType)) {
						// 转到我的苹果
						MyAppleActivity.startActivity(getActivity(),3);
						dialog.cancel();
						dialog.dismiss();
					}else if("det".equals(exchangeType)) {
						// 转到奖品详情页
						exchangeToDetail(announcement);
						dialog.cancel();
						dialog.dismiss();
					}else if(StringUtil.isNotBlank(linkUrl)){
						// The title travels with the URL so the web page can show it.
						Intent i = new Intent(getActivity(), BaseWebViewForPayActivity.class);
						i.putExtra("arg_url", linkUrl);
						i.putExtra("arg_title", title);
						startActivity(i);
						dialog.cancel();
						dialog.dismiss();
					}
				}
				break;
			case R.id.ll_show_more:
				// The analytics event is logged on every tap, even when no screen is opened.
				MobclickAgent.onEvent(getActivity(), "promotion_detail_selected");
				if(StringUtil.isNotBlank(linkUrl)){
					Intent i = new Intent(getActivity(), BaseWebViewForPayActivity.class);
					i.putExtra("arg_url", linkUrl);
					i.putExtra("arg_title", title);
					startActivity(i);
				}else if(!"MY_WELFARE_ACTIVITY".equals(MyApplication.getInstance().CURRENT_FRAGMENT_NAME)){
					Intent i = new Intent(getActivity(), MyWelfareActivity.class);
					startActivity(i);
				}
				// "Show more" closes the dialog in every branch.
				dialog.cancel();
				dialog.dismiss();
				break;
		}
	}
	
	/**
	 * Copies the exchange fields of the stored announcement field into a new ExchangeCommodity and
	 * opens its detail page with the exchange's verification flag; does nothing if no announcement
	 * or exchange is set.
	 */
	private void exchangeToDetail(Announcement annsouncement) {
		if (this.announcement != null && announcement.getExchange() != null) {
			ExchangeCommodity commodity = new ExchangeCommodity();
			commodity.setPk(announcement.getExchange().getExchange_id());
			commodity.setExchangeAmount(announcement.getExchange().getExchange_amount());
			commodity.setInventory(announcement.getExchange().getExchange_inventory());
			commodity.setType(announcement.getExchange().getExchange_type());
			commodity.setOriginalAmount(announcement.getExchange().getOriginal_amount());
			commodity.setName(announcement.getExchange().getName());
			commodity.setPicUrl(announcement.getExchange().getPic());
			commodity.setEnable(announcement.getExchange().is_enable());
			commodity.setPublishTs(announcement.getExchange().getPublish_ts());
			ExchangeCommodityDetailActivity.startActivity(getActivity(), announcement.getExchange().is_vrf(), commodity,3);
		}
	}

	private void postExchangeOrder(long commodityId){
		KKHVolleyClient.newConnection(String.format("exchange/commodity/%d/", commodityId))   
		.addParameter("user_pk", DoctorProfile.getPK())
		.addParameter("user_type", "DOC").doGet(new KKHIOAgent(getFragmentManager(), LoadingDialog.class) {
			@Override
			public void success(JSONObject json) {
				ExchangeCommodity exOrderInfo = null;
				exOrderInfo = GsonUtils.parseObject(json.toString(), ExchangeCommodity.class);
				ExchangeCommodityDetailActivity.startActivity(getActivity(), announcement.getExchange().is_vrf(), exOrderInfo);
				dialog.cancel();
				dialog.dismiss();
			}
			@Override
			public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
				super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
				Toast.makeText(getActivity(), "获取商品详情失败", Toast.LENGTH_SHORT).show();
				dialog.cancel();
				dialog.dismiss();
			}
		});
	}
	
	 @Override
     public void onDismiss( DialogInterface dialog )
     {
          super.onDismiss( dialog );
          // The same two events, in the same order, as the other dialogs in this package.
          EventBus.getDefault().post(new GlobalEvent("reset_running_state"));
          EventBus.getDefault().post(new GlobalEvent("launch_a_global_event"));
     }
	
	/**
	 * These setters only store values; onCreateDialog reads them once, so they must be called
	 * before the dialog is created.
	 */
	public void setTitle(String title) {
		this.title = title;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}
	public boolean isClickEnable() {
		return clickEnable;
	}
	public void setClickEnable(boolean clickEnable) {
		this.clickEnable = clickEnable;
	}
	public void setIsImage(boolean isImage){
		this.isImage = isImage;
	}
	public void setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
	}

	public void setAnnouncement(Announcement anment) {
		this.announcement = anment;
	}

}
