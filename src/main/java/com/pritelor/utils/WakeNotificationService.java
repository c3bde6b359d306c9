/*
 * Bound service that keeps the app in the foreground with an ongoing notification for as long as
 * the service exists. onCreate fetches the NotificationManager first, because channel creation
 * needs it, then builds and posts the notification through startForeground. Clients in the same
 * process reach the service object through LocalBinder, and onDestroy cancels the notification by
 * the same id.
 */
package com.pritelor.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.pritelor.TpQuick.R;

public class WakeNotificationService extends Service {
    private NotificationManager notificationManager;
    private IBinder binder = new WakeNotificationService.LocalBinder();
    /**
     * Used by both startForeground and cancel, so both act on the same notification.
     */
    private int notificationId = 78;

    public class LocalBinder extends Binder {
        public WakeNotificationService getService() {
            return WakeNotificationService.this;
        }
    }

    private void showNotification() {
        CharSequence name = getResources().getString(R.string.app_name);
        Notification notification;
        String channelId = "73";
        // The builder takes the channel id before the channel exists; only posting needs the
        // channel, and posting happens after the channel is created below.
        notification = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getResources().getString(R.string.app_name) + " is running.")
                .setContentText(getResources().getString(R.string.app_name) + " is running.")
                .setTicker(getResources().getString(R.string.app_name) + " calling...").build();

        /**
         * Notification Channels are now mandatory for Android Oreo and above.
         * Create a Notification Channel.
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
            notificationManager.createNotificationChannel(mChannel);
        }
        startForeground(notificationId, notification);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until it is started again.
        return Service.START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        showNotification();
    }

    @Override
    public void onDestroy() {
        notificationManager.cancel(notificationId);
    }
}
