/*
 * Turns data messages from the server into local effects. A "notification" or "logout" message
 * posts a system notification that opens MainActivity, and "enable-cache" or "disable-cache" flips
 * the static CacheManager.enabled flag. dispatch logs every key and routes on the "type" key.
 * showNotification takes its Context from ApplicationContext, so ApplicationContext.onCreate must
 * have run first.
 */
package com.dortalia.mobile.base;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dortalia.mobile.R;
import com.dortalia.mobile.ui.MainActivity;

import java.util.Map;

import app.api.AppLogger;
import app.api.CacheManager;
import notify.NotificationDecorator;
import app.session.SessionStore;

/** helper to handle incoming communication. */
abstract class NotificationHelper {

    /** Process operation data received from the server. */
    public static void dispatch(Map data) {

        // Logging casts each key and value to String, so a non-String entry throws
        // ClassCastException before any routing happens.
        for (Object item : data.entrySet()) {
            Map.Entry entry = (Map.Entry) item;
            AppLogger.logDebug("SST-SNH", (String) entry.getKey() + "=" + (String) entry.getValue());
        }
        // A missing "type" gives null, and switching on a null String throws NullPointerException,
        // which FCM_Service catches and logs; an unknown type matches no case and does nothing.
        String type = (String)data.get("type");
        switch (type) {
            case "notification":
            case "logout":
                // Logout shares the notification path, but marks the session deactivated before
                // the notification is shown.
                if (type.equals("logout")) SessionStore.markDeactivated();
                // Every server notification uses id 10001, so a new one replaces a previous one
                // still on screen.
                showNotification((String)data.get("title"), (String)data.get("message"), 10001, true);
                break;

            case "enable-cache":
                CacheManager.enabled = true;
                break;
            case "disable-cache":
                CacheManager.enabled = false;
                break;
        }
    }

    public static void showNotification(String title, String text, int notificationId, boolean autoCancel) {
        final Context context = ApplicationContext.getContext();
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (title == null) title = context.getString(R.string.app_name);
        final Intent notificationIntent = new Intent(context, MainActivity.class);
        // The action, built from the text plus the current milliseconds, makes each Intent
        // distinct, so PendingIntent.getActivity with the same request code 1 creates a new
        // PendingIntent instead of matching an earlier one.
        notificationIntent.setAction(text + System.currentTimeMillis());
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, notificationIntent,
                PendingIntent.FLAG_IMMUTABLE);
        AppLogger.logDebug("SST-SNH", "Displaying notification with sound");
        final Notification.Builder builder = new Notification.Builder(context);
        builder.setAutoCancel(autoCancel);
        builder.setStyle(new Notification.BigTextStyle().bigText(text));
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setContentIntent(pendingIntent);
        builder.setOngoing(false);
        NotificationDecorator.decorate(builder);
        notificationManager.notify(notificationId, builder.build());
    }
}
