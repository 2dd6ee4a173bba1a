/*
 * Builds and posts the app's persistent notifications. buildNotification returns an ongoing
 * notification without posting it. showNotification builds the same kind and posts it under the id
 * given as type, and cancelNotification removes a notification by that id. On Android O and later
 * both builders register a high-importance channel named after the app. Below O they fall back to
 * NotificationCompat.
 */
package com.jaltato.huodicar.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.jaltato.huodicar.R;
import com.jaltato.huodicar.activitys.MainActivity;

public class NotificationUtils {

    /**
     * These constants are meant for the type argument, which is used as the notification id.
     */
    public static final int TYPE_ONGOING = 1;

    public static final int TYPE_ALERT = 2;

    /**
     * 构建常驻通知，targetClass 为空时打开 MainActivity
     */
    public static Notification buildNotification(Context context, Class targetClass, String notifyTitle, String notifyContent) {

        Notification notification;

        Intent intent;
        if (targetClass == null) {
            intent = new Intent(context, MainActivity.class);
        } else {
            intent = new Intent(context, targetClass);
        }

        PendingIntent pendingIntent;
        // From Android S on, a PendingIntent must declare mutability, so FLAG_IMMUTABLE is added,
        // and UPDATE_CURRENT updates an existing matching intent. Request code 0 with the same
        // target means repeated calls share one PendingIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        } else {
            pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        }

        // The package name is the channel id, so both builders here post to the same channel.
        String channelId = context.getPackageName();
        String channelName = context.getString(R.string.app_name);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //创建通知渠道
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            // Creating a channel whose id already exists does not add a second one, so this runs
            // on every build without piling up channels.
            notificationManager.createNotificationChannel(channel);

            Notification.Builder builder = new Notification.Builder(context.getApplicationContext(), channelId);
            // Auto-cancel off and ongoing on mean a tap opens the activity but leaves the
            // notification in place, and the user cannot swipe it away.
            builder.setChannelId(channelId)
                    .setContentTitle(notifyTitle)
                    .setContentText(notifyContent)
                    .setSmallIcon(R.mipmap.ic_logo_round)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_logo_round))
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setVisibility(Notification.VISIBILITY_PUBLIC);

            notification = builder.build();

        } else {
            // Channels do not exist below Android O, so the compat builder is used without a
            // channel id.
            NotificationCompat.Builder builder = (NotificationCompat.Builder) new NotificationCompat.Builder(context)
                    .setContentTitle(notifyTitle)
                    .setContentText(notifyContent)
                    .setSmallIcon(R.mipmap.ic_logo_round)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_logo_round))
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setOngoing(true);
            notification = builder.build();
        }

        return notification;

    }


    public static void cancelNotification(Context context, int type) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels by id; a type with no posted notification has nothing to remove.
        notificationManager.cancel(type);
    }

    /**
     * 以 type 为通知 id 显示常驻通知
     */
    public static void showNotification(Context context, Class targetClass, String notifyTitle, String notifyContent, int type) {
        // Unlike buildNotification, no MainActivity fallback is applied here, so targetClass is
        // expected to be set.
        Intent intent = new Intent(context, targetClass);

        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        }

        String channelId = context.getPackageName();
        String channelName = context.getString(R.string.app_name);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //创建通知渠道
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);

            Notification.Builder builder = new Notification.Builder(context.getApplicationContext(), channelId);
            builder.setChannelId(channelId)
                    .setContentTitle(notifyTitle)
                    .setContentText(notifyContent)
                    .setSmallIcon(R.mipmap.ic_logo_round)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_logo_round))
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setVisibility(Notification.VISIBILITY_PUBLIC);

            notification = builder.build();
        } else {
            NotificationCompat.Builder builder = (NotificationCompat.Builder) new NotificationCompat.Builder(context)
                    .setContentTitle(notifyTitle)
                    .setContentText(notifyContent)
                    .setSmallIcon(R.mipmap.ic_logo_round)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_logo_round))
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setOngoing(true);

            notification = builder.build();
        }
        // Posting again with the same type replaces the earlier notification with that id. For
        // example, two calls with TYPE_ONGOING leave one notification showing the latest text.
        notificationManager.notify(type, notification);
    }

}
