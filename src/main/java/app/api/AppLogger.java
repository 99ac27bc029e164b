/*
 * Offers static tagged logging calls and a restart helper that schedules the app's launch activity
 * and then ends the process.
 */
package app.api;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

public abstract class AppLogger {
    public static void logInfo(String tag, String message) {
    }

    public static void logError(String tag, String message, Throwable e) {
    }

    public static void logDebug(String tag, String message) {
    }

    public static void logWarning(String tag, String message) {
    }

    /**
     * Restarts only when the context, the package manager and the launch intent are all present.
     * Each missing piece is logged with Log.e, and the method then returns without exiting.
     */
    public static void restartApplication(Context context) {
        try {
            Intent launchIntent = null;
            if (context == null) {
                Log.e("MM", "Was not able to restart application, Context null");
            } else {
                PackageManager packageManager = context.getPackageManager();
                if (packageManager == null) {
                    Log.e("MM", "Was not able to restart application, PM null");
                } else {
                    launchIntent = packageManager.getLaunchIntentForPackage(context.getPackageName());
                    if (launchIntent == null) {
                        Log.e("MM", "Was not able to restart application, mStartActivity null");
                    } else {
                        // CLEAR_TOP closes any activities above an existing instance of the launch
                        // activity when it is relaunched.
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        int requestCode = 223344;
                        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same
                        // request code; FLAG_IMMUTABLE keeps its intent from being modified later.
                        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, launchIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        // The alarm is set before System.exit so that it outlives the process and
                        // launches the app about 100 ms later.
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
                        System.exit(0);
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("MM", "Was not able to restart application");
        }
    }
}
