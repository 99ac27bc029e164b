/*
 * Enrolls the device from a scanned QR code, then logs the user in. The code must split on "="
 * into exactly two parts, and the second part is sent in a JSON request together with app, device
 * and language details. The request is posted only after the Firebase push token lookup completes,
 * to the configured auth URL plus "enroll". A successful response is saved through
 * SessionStore.saveAuth. When the config has a welcome_url, the user's status file is downloaded
 * into welcomeImage before the activity's UI is refreshed. Errors raised while building or sending
 * the request are reported through DialogUtil.reportException, and failed responses are shown in
 * an error dialog.
 */
package app.session;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.dortalia.mobile.base.ApplicationContext;
import com.dortalia.mobile.ui.BaseWelcomeActivity;

import org.json.JSONObject;

import app.api.ApiClient;
import app.api.ApiFailure;
import app.api.BitmapLoader;
import app.api.CacheEntry;
import app.api.JsonUtils;
import app.api.ResultCallback;
import app.race.ui.DialogUtil;


public abstract class QrEnrollment {
    /**
     * In this class it is assigned only after a successful enrollment, when welcome_url is set and
     * the status file downloads and decodes; otherwise it keeps its earlier value.
     */
    public static Drawable welcomeImage;

    /**
     * Queues both UI calls with runOnUiThread, so the completion callbacks below can call it from
     * any thread; the menu is invalidated first so it reflects the new login before the personal
     * area opens.
     */
    private static void refreshUi(final BaseWelcomeActivity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.invalidateOptionsMenu();
                activity.openPersonalArea(activity);
            }
        });
    }

    public static void enrollWithQrCode(final BaseWelcomeActivity activity, String qrCode) {
        try {
            // For example, "k=AB12" gives ["k","AB12"] and only "AB12" is sent as the code.
            // "a=b=c" gives three parts and is rejected. "abc=" gives one part, because split
            // drops trailing empty strings, so it is rejected too.
            String[] parts = qrCode.split("=");
            if (parts.length != 2)
                throw new Exception("invalid.code");
            JSONObject config = AppConfig.getConfig();
            JSONObject appConfig = JsonUtils.getObject(config, "app_config");
            JSONObject commonConfig = JsonUtils.getObject(appConfig, "common");
            final String authUrl = JsonUtils.getStringSafe(commonConfig, "auth_url") + "enroll";
            final JSONObject payload = new JSONObject();
            payload.put("grant_type", "qr_code_enroll");
            payload.put("code", parts[1]);
            payload.put("environment", SessionStore.getEnvironment());
            // This is -1 when the package lookup fails.
            payload.put("app_version", getAppVersionCode());
            payload.put("challenge", "challenge");
            payload.put("package_name", activity.getPackageName());
            payload.put("language", AppConfig.getLanguage());
            payload.put("last_redirect_uri", "com.example.mobileapp://");
            payload.put("platform", "android");
            payload.put("apns_token", "");
            // The enrollment request is sent once the push token lookup has finished, successful or not
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    try {
                        // A failed lookup still sends a fcm_token field, holding the literal
                        // "INVALID", so the server always receives the key.
                        if (!task.isSuccessful()) {
                            payload.put("fcm_token", "INVALID");
                        } else {
                            String fcmToken = task.getResult();
                            payload.put("fcm_token", fcmToken);
                        }
                    } catch (Throwable ignored) {
                    }
                    // This sits outside the try, so enrollment is attempted even if adding the
                    // token to the payload threw.
                    postEnroll(activity, authUrl, payload);
                }
            });
        } catch (Throwable throwable) {
            // This only catches failures raised before the listener is registered, such as the
            // invalid.code exception; failures inside the listener happen later and are not seen
            // here.
            DialogUtil.reportException(activity, throwable);
        }
    }

    /**
     * Reads the installed package's versionCode through PackageManager; returns -1 if the package
     * name cannot be found.
     */
    public static int getAppVersionCode() {
        int versionCode = -1;
        try {
            Context context = ApplicationContext.getContext();
            String packageName = context.getPackageName();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException exception) {
        }
        return versionCode;
    }

    /**
     * Posts the payload asynchronously; only a non-null response with no failure counts as a
     * successful enrollment.
     */
    private static void postEnroll(final BaseWelcomeActivity activity, final String authUrl, final JSONObject payload) {
        try {
            ApiClient.requestAsync(ApiClient.HttpMethod.Post, authUrl, payload, true, new ResponseCallback() {
                @Override
                public void onResult(ApiFailure apiFailure, JSONObject response) {
                    // When the response is null but no failure was reported, the dialog is still
                    // shown, with a null failure passed through.
                    if (apiFailure != null || response == null) {
                        DialogUtil.showErrorDialog(activity, apiFailure);
                        return;
                    } else
                        SessionStore.saveAuth(response);
                    // welcome_url is read from the top level of the config, not from
                    // app_config.common like auth_url.
                    if (JsonUtils.getStringSafe(AppConfig.getConfig(), "welcome_url").length() > 0)
                        ApiClient.loadAsync(new CacheEntry(SessionStore.getStatusUrl(), CacheEntry.CacheType.File), new ResultCallback() {
                            @Override
                            public Object onResult(ApiFailure apiFailure, CacheEntry[] cacheEntries) {
                                // Download or decode failures are ignored, and refreshUi runs in
                                // every case, so the user still reaches the personal area without
                                // an image.
                                if (apiFailure == null && cacheEntries.length > 0)
                                    try {
                                        welcomeImage = BitmapLoader.loadDrawable(cacheEntries[0].getFilePath());
                                    } catch (Throwable ignored) {
                                    }
                                refreshUi(activity);
                                return null;
                            }
                        });
                    else
                        refreshUi(activity);
                }
            });
        } catch (Throwable throwable) {
            // Catches exceptions thrown synchronously by requestAsync itself.
            DialogUtil.reportException(activity, throwable);
        }
    }
}
