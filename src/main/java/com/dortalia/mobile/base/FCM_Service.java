/*
 * Receives Firebase Cloud Messaging pushes and hands any data payload to
 * NotificationHelper.dispatch. A message with data never reaches the notification-payload check,
 * because both dispatch outcomes return. A message with only a notification payload just has its
 * body logged. Any Throwable, including one thrown while logging, is caught, so the messaging
 * service never sees an exception.
 */
package com.dortalia.mobile.base;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.api.AppLogger;

public class FCM_Service extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            AppLogger.logDebug("SST-FCM", "FCM:" + remoteMessage.getFrom());

            AppLogger.logInfo("SST-FCM", "From: " + remoteMessage.getFrom());
            // Check if message contains a data payload.
            if (remoteMessage.getData().size() > 0) {
                AppLogger.logInfo("SST-FCM", "Message data payload: " + remoteMessage.getData());
                try {
                    NotificationHelper.dispatch(remoteMessage.getData());
                    return;
                } catch (Throwable e) {
                    // A failed dispatch is logged with its cause and still ends handling here.
                    AppLogger.logError("SST-FCM", "Can't process quick message:" + e.getMessage(), e);
                    return;
                }
            }
            // Check if message contains a notification payload.
            if (remoteMessage.getNotification() != null) {
                Log.d("SST-FCM", "Message Notification Body: " + remoteMessage.getNotification().getBody());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
