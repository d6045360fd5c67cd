/*
 * Keeps one process-wide instance, which init builds from a Context and getInstance returns.
 * getInstance returns null until init has run, and each init replaces the instance. The
 * constructor registers a low-importance channel named after the application. Every status update
 * uses the same notification id, so a new status replaces the one shown and cancelStatusChanged
 * removes it.
 */
package com.braberix.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Shows the one status notification of the application.
 */
public class NotificationMgr {

    private static final int STATUS_ID = 1;
    private static final String CHANNEL_ID = "status";
    private static NotificationMgr instance;

    private final Context context;
    private final NotificationManager manager;

    private NotificationMgr(Context context) {
        // Keeps the application context rather than the Context passed in, so the instance does
        // not hold on to an activity.
        this.context = context.getApplicationContext();
        manager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getLabel(), NotificationManager.IMPORTANCE_LOW));
    }

    public static synchronized void init(Context context) {
        instance = new NotificationMgr(context);
    }

    public static synchronized NotificationMgr getInstance() {
        return instance;
    }

    /**
     * @param title  null for the application's label
     * @param action what a click opens, with the given extras
     */
    public void notifyStatusChanged(String title, String action, String text, int icon, Bundle extras) {
        // setPackage limits the intent to this application, so the click can only open one of its
        // own activities.
        Intent intent = new Intent(action).setPackage(context.getPackageName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means every update reuses one PendingIntent and
        // overwrites its extras with the newest ones. FLAG_IMMUTABLE keeps other applications from
        // changing the intent.
        PendingIntent pending = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Marked ongoing, so the user cannot swipe it away and only cancelStatusChanged removes
        // it.
        Notification notification = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(title == null ? getLabel() : title)
                .setContentText(text)
                .setContentIntent(pending)
                .setOngoing(true)
                .build();
        manager.notify(STATUS_ID, notification);
    }

    public void cancelStatusChanged() {
        manager.cancel(STATUS_ID);
    }

    private String getLabel() {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
