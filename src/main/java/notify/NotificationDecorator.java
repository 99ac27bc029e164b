/*
 * Adjusts a caller's Notification.Builder in place before it is built. On API 26 and later it
 * registers a channel named after the app and assigns it to the builder. On every version it turns
 * on the default sound.
 */
package notify;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.dortalia.mobile.R;
import com.dortalia.mobile.base.ApplicationContext;

/**
 * Makes a notification sound and, from Android 8 on, puts it in the app's channel, without which
 * it is not shown.
 */
public abstract class NotificationDecorator {

    /**
     * The id must stay the same across calls, since Android identifies an existing channel by it
     * and a new id would create a second channel.
     */
    private static final String CHANNEL_ID = "messages";

    /**
     * Creating the channel again is harmless: Android keeps the existing one.
     */
    public static void decorate(Notification.Builder builder) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Context context = ApplicationContext.getContext();
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Default importance plays the default notification sound.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            builder.setChannelId(CHANNEL_ID);
        }
        // Applied on every version, so devices older than API 26 still get the sound without a
        // channel.
        builder.setDefaults(Notification.DEFAULT_SOUND);
    }
}
