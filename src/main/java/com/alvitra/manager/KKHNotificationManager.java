/*
 * Turns an incoming Notification model into a status-bar notification. buildNotification looks up
 * a Push handler by the notification's type, lets it post its EventBus event and supply a
 * PendingIntent, and builds a system notification only when both the handler and the intent exist.
 * Each post first cancels the previous id and then uses the next one. For push types m and n, the
 * launcher badge count is also set through ShortcutBadger before posting.
 */
package com.alvitra.manager;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.greenDao.repository.ConversationRepository;
import com.alvitra.model.Notification;
import com.alvitra.push.Push;
import com.alvitra.push.PushFactory;
import com.alvitra.utility.SystemServiceUtil;

import me.leolin.shortcutbadger.ShortcutBadger;

public class KKHNotificationManager {

    /**
     * Public static holder for the lazily created instance returned by getInstance.
     */
    public static KKHNotificationManager KKHNotificationManager;
    /**
     * Notification id counter: it starts at 10000 and goes up once per posted notification, and it
     * lasts only as long as this instance.
     */
    private int notificationId = 10000;

    public static KKHNotificationManager getInstance() {
        if (KKHNotificationManager == null) {
            KKHNotificationManager = new KKHNotificationManager();
        }
        return KKHNotificationManager;
    }

    public void buildNotification(Context context, Notification notification) {
        // An unknown type gives no handler, so neither the EventBus post nor any notification
        // happens.
        Push ph = PushFactory.getInstance(notification.getType());

        if (ph != null) {
            //发起EventBus事件
            ph.eventBusPost(notification);
            //获取PendingIntent
            PendingIntent pendingIntent = ph.getContentIntent(context, notification);

            // A null intent means the handler has posted its event but no status-bar notification
            // is shown.
            if (pendingIntent != null) {
                createNotification(context, notification, pendingIntent);
            }
        }
    }

    /**
     * 创建系统通知栏
     */
    private void createNotification(Context context,
                                    Notification notification,
                                    PendingIntent pendingIntent) {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context);
        mBuilder.setSmallIcon(getIcNotification())
                .setContentTitle(notification.getTitle())
                .setContentText(notification.getText())
                .setTicker(notification.getTitle() + " " + notification.getText())
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        //取消上一次通知，更新Notification
        mNotificationManager.cancel(notificationId);
        notificationId++;

        android.app.Notification notifications = mBuilder.build();
        //判断桌面是否需要显示消息数
        if (PushFactory.PushType.m.name().equals(notification.getType())
                || PushFactory.PushType.n.name().equals(notification.getType())) {
            // The badge is one more than ConversationRepository.getBadgeNum(), cast to int; for
            // example, 4 gives 5.
            int badgeCount = (int) (ConversationRepository.getBadgeNum() + 1);
            Boolean success = ShortcutBadger.applyCount(context.getApplicationContext(), badgeCount);
            Log.d("KKHNotificationManager", "Set count=" + badgeCount + ", success=" + success);
            // The same count is passed along with the built notification before it is posted under
            // the new id.
            ShortcutBadger.applyNotification(context.getApplicationContext(), notifications, badgeCount);
            mNotificationManager.notify(notificationId, notifications);
        } else {
            //TODO 这里可以添加其他针对各种不同消息的处理
            mNotificationManager.notify(notificationId, notifications);
        }
    }

    public int getIcNotification() {
        int icNotification = R.drawable.ic_notification;
        // API level 21 (Lollipop) and above get the ic_notification_lol drawable; older versions
        // keep ic_notification.
        if (SystemServiceUtil.getSysVersion() >= Build.VERSION_CODES.LOLLIPOP) {
            icNotification = R.drawable.ic_notification_lol;
        }
        return icNotification;
    }

    public void cancelAll() {
        // Uses the application context, so no Context argument is needed; the id counter is not
        // reset.
        NotificationManager mNotificationManager = (NotificationManager) MyApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();
    }
}
