/*
 * Handles a verification push. It posts an UpdateProfileEvent, then sets the shared
 * DoctorProfile's general and advanced auth-pic statuses from the notification's membership level.
 * For a first SNR upgrade, or for any GEN level, it also sets preference flags and posts a
 * GlobalEvent so a dialog can follow. Tapping the notification opens MainActivity with tab id 3.
 */
package com.alvitra.push;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.alvitra.activity.MainActivity;
import com.alvitra.event.GlobalEvent;
import com.alvitra.event.UpdateProfileEvent;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.Notification;
import com.alvitra.utility.Preference;

import de.greenrobot.event.EventBus;

public class PushVerify extends Push {

	@Override
	public void eventBusPost(Notification ntf) {
		EventBus eventBus = EventBus.getDefault();
		eventBus.post(new UpdateProfileEvent());
		String membership_level = ntf.getMembershipLevel();
		boolean isFirst = ntf.isFirst();
		// The bundle only travels with the GEN dialog event, but it is filled before the branch so
		// it carries both the level and the first-time flag.
		Bundle show_dialog_bundle = new Bundle();
		show_dialog_bundle.putString("membership_level", membership_level);
		show_dialog_bundle.putBoolean("is_first", isFirst);
		
		// Exactly one of the two statuses becomes VRF. GEN gives general VRF and advanced NOU. Any
		// other level gives the reverse, and so does null, because equals is called on the
		// constant name.
		if (DoctorProfile.MembershipLavel.GEN.name().equals(membership_level)) {
			DoctorProfile.getInstance().setGeneralAuthPicStatus(DoctorProfile.AuthPicStatus.VRF.name());
			DoctorProfile.getInstance().setAdvancedAuthPicStatus(DoctorProfile.AuthPicStatus.NOU.name());
		} else {
			DoctorProfile.getInstance().setGeneralAuthPicStatus(DoctorProfile.AuthPicStatus.NOU.name());
			DoctorProfile.getInstance().setAdvancedAuthPicStatus(DoctorProfile.AuthPicStatus.VRF.name());
		}
		
		// SNR acts only on its first time. A repeat SNR push, or any other non-GEN level, stops
		// after the status update.
		if (DoctorProfile.MembershipLavel.SNR.name().equals(membership_level) && isFirst) {
			// 第一次升级为资深医生
			Preference.setFlag("lucky_money_dialog_should_show");
			eventBus.post(new GlobalEvent("request_lucky_money", true));
		} else if (DoctorProfile.MembershipLavel.GEN.name().equals(membership_level)) {
			// 每次开通认证标签
			Preference.setFlag("antu_pic_dialog_should_show");
			// The GEN flag is set on every such push; the is_first flag is added on top of it only
			// for the first one.
			if (isFirst) {
				Preference.setFlag("antu_pic_dialog_should_show_is_first");
			}
			eventBus.post(new GlobalEvent("show_auth_success_dialog", show_dialog_bundle, true));
		}
	}
	
	@Override
	public PendingIntent getContentIntent(Context context, Notification ntf) {		
		Intent intent = new Intent(context, MainActivity.class);
		intent.putExtra("TAG_CURRENT_TAB_ID", 3);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses any matching pending intent and replaces
		// its extras.
		return PendingIntent.getActivity(context, 0, intent,
			    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
}
