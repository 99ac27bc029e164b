/*
 * Base activity shared by the app's screens. onCreate sets the subclass's layout, finds the
 * progress overlay and toolbar, then calls the subclass's initContent. The options menu is
 * filtered in onPrepareOptionsMenu by login state, the card and account hooks, and the layout
 * returned from getLayoutId. Selections either run actions handled here (search, scan, orders,
 * logout, account, card, share) or call empty hook methods that subclasses override. The network
 * helpers show the overlay and prefix the API base URL; on success they hide the overlay and pass
 * the JSON to the callback, otherwise handleError shows a dialog. While the activity is resumed, a
 * handler calls onTick every 500 ms, and onResume also calls onRefresh.
 */
package com.dortalia.mobile.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.scanner.ZBarScannerActivity;
import com.dortalia.mobile.R;
import com.dortalia.mobile.base.ApplicationContext;

import app.api.ApiClient;
import app.api.ApiFailure;
import app.api.AppLogger;
import app.api.CacheEntry;
import app.api.JsonUtils;
import app.api.ResultCallback;
import app.event.PersonalItem;
import app.race.ui.FileCopy;
import app.race.ui.JsonCallback;
import app.session.QrEnrollment;
import app.session.ResponseCallback;
import app.session.SessionStore;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public abstract class BaseWelcomeActivity extends AppCompatActivity {
    /**
     * Millisecond time of the last click accepted by isClickAllowed. It starts at zero, so the
     * first click always passes.
     */
    long lastClickTime = 0;
    private View progressOverlay;
    private final Handler refreshHandler = new Handler();
    /**
     * Repeating task that calls onTick and logs any throwable, so a failing tick never stops the
     * loop. It then reposts itself 500 ms ahead on the uptime clock and keeps running until
     * stopRefreshTimer removes it.
     */
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            try {
                onTick();
            } catch (Throwable ex) {
                Log.w("SST-WEL", ex.getMessage(), ex);
            }
            refreshHandler.postAtTime(this, SystemClock.uptimeMillis() + 500);
        }
    };
    /**
     * Wall-clock time the refresh loop started, or zero when it is not running. startRefreshTimer
     * uses this as its guard.
     */
    private long refreshStartTime = 0;
    private String documentTitle;
    private File documentFile;
    private boolean shareable;
    private String fileName;
    private long startTime;
    private boolean reloadable;

    /**
     * On a build whose fingerprint contains the listed emulator string, no camera scan happens and
     * a fixed URL goes straight to openUrl. Otherwise the scanner starts with request code 102,
     * and onActivityResult reads its result.
     */
    private void launchScanner() {
        if (android.os.Build.FINGERPRINT.contains("google/sdk_gphone64_x86_64/emulator64_x86_64_arm64")) {
            openUrl(this, "https://mobile.events.example/use_the_app?q=QR_DEMO_TOKEN");
        } else {
            Intent intent = new Intent(this, ZBarScannerActivity.class);
            startActivityForResult(intent, 102);
        }
    }

    private void startRefreshTimer() {
        // Starts only when the loop is stopped. Removing callbacks before posting keeps a single
        // copy of refreshTask queued, and the first tick comes after 500 ms.
        if (refreshStartTime == 0) {
            refreshStartTime = System.currentTimeMillis();
            refreshHandler.removeCallbacks(refreshTask);
            refreshHandler.postDelayed(refreshTask, 500);
        }
    }

    /**
     * Called from onPause. Resetting the start time to zero lets the next onResume start the loop
     * again.
     */
    private void stopRefreshTimer() {
        refreshHandler.removeCallbacks(refreshTask);
        refreshStartTime = 0;
    }

    public File getDocumentFile() {
        return documentFile;
    }

    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getDocumentTitle() {
        return documentTitle;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Hook read by onPrepareOptionsMenu: returning true hides both the my account and my card
     * items.
     */
    protected boolean hasPersonalAccount() {
        return false;
    }

    /**
     * Hook read by onPrepareOptionsMenu: it decides whether a logged-in user sees logout and my
     * card, or my account.
     */
    protected boolean isCardUser() {
        return false;
    }

    public boolean isReloadable() {
        return reloadable;
    }

    public boolean isShareable() {
        return shareable;
    }

    protected void onAddSelected() {
    }

    protected void onConfirmSelected() {
    }

    protected void onDeleteSelected() {
    }

    /**
     * The activity argument is not used; the URL goes to QrEnrollment.enrollWithQrCode with this
     * activity as context. Both the scanned code and the emulator shortcut arrive here.
     */
    public void openUrl(Activity activity, String url) {
        QrEnrollment.enrollWithQrCode(BaseWelcomeActivity.this, url);
    }

    /**
     * Called once at the end of onCreate, after the layout, overlay and toolbar are set up.
     * Anything it throws is logged and swallowed, so the activity still shows.
     */
    protected abstract void initContent();

    protected void onExtraResult(int requestCode, int resultCode, Intent data) {
    }

    protected void onReloadSelected() {
    }

    /**
     * Runs about every 500 ms on the main thread while the activity is resumed; refreshTask logs
     * its exceptions.
     */
    protected void onTick() {
    }

    /**
     * Chooses what pressing OK in handleError's dialog does: Reload then calls onRefresh, and
     * Continue only closes the dialog.
     */
    public enum RetryAction {
        Reload, Continue
    }

    /**
     * Shows the overlay, loads the status document and stores its payload as the user profile,
     * then opens PersonalArea on the UI thread. It proceeds only with no error and exactly one
     * entry. Anything else, including a null error with empty data, goes to handleError with
     * Continue, which clears the overlay itself.
     */
    public void openPersonalArea(Activity activity) {
        showProgress();
        ApiClient.loadAsync(new CacheEntry(SessionStore.getStatusUrl(), CacheEntry.CacheType.Document), new ResultCallback() {
            @Override
            public Object onResult(ApiFailure error, CacheEntry[] fetchedData) {
                if ((error == null) && (fetchedData != null) && (fetchedData.length == 1)) {
                    SessionStore.setUserProfile(fetchedData[0].getPayload());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgress();
                            Intent intent = new Intent(activity, PersonalArea.class);
                            activity.startActivity(intent);
                        }
                    });
                    return null;
                }
                return handleError(error, RetryAction.Continue);
            }
        });
    }

    protected void onSaveSelected() {
    }

    /**
     * Posts to the UI thread so network callbacks can call it directly.
     */
    public void openActivity(Class activityClass) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(BaseWelcomeActivity.this, activityClass);
                startActivity(intent);
            }
        });
    }

    public void setDocumentFile(File documentFile) {
        this.documentFile = documentFile;
    }

    /**
     * onPrepareOptionsMenu reads this flag and the shareable flag each time the menu is prepared.
     */
    public void setReloadable(boolean reloadable) {
        this.reloadable = reloadable;
    }

    public void setDocumentTitle(String documentTitle) {
        this.documentTitle = documentTitle;
    }

    public void setShareable(boolean isShareable) {
        shareable = isShareable;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Needs a support action bar, which onCreate installs when the layout has R.id.toolbar. When
     * watchButton is false the up indicator drawable is cleared. A null subtitle leaves any
     * existing subtitle as it was.
     */
    protected void configureToolbar(boolean watchButton, String title, String subtitle) {
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
        if (!watchButton) {
            getSupportActionBar().setHomeAsUpIndicator(null);
        }
        getSupportActionBar().setLogo(R.drawable.mini_logo);
        getSupportActionBar().setTitle(title);
        if (subtitle != null) {
            getSupportActionBar().setSubtitle(subtitle);
        }
    }

    /**
     * Copies the document into cache/documents under getFileName() and offers it through the share
     * chooser as a PDF. On IOException nothing is shown and the overlay is not
     * touched.
     */
    protected void shareDocument() {
        File directory = new File(ApplicationContext.getContext().getCacheDir(), "documents");
        try {
            // The result of mkdir is ignored, so a directory that already exists is fine; only
            // this one level under the cache directory is created.
            directory.mkdir();
            File copied = new File(ApplicationContext.getContext().getCacheDir(), "documents/" + getFileName());
            FileCopy.copyFile(getDocumentFile(), copied);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressOverlay.setVisibility(View.GONE);
                    // The authority must match a FileProvider declared for the app, or
                    // getUriForFile throws. The read-grant flag lets the chosen app open the
                    // content URI.
                    Uri uri = FileProvider.getUriForFile(BaseWelcomeActivity.this, "com.dortalia.mobile.ui", copied);
                    if (uri != null) {
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("application/pdf");
                        share.putExtra(Intent.EXTRA_STREAM, uri);
                        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        share.putExtra(android.content.Intent.EXTRA_SUBJECT, getDocumentTitle());
                        startActivity(Intent.createChooser(share, getDocumentTitle()));
                    }
                }
            });
        } catch (IOException ex) {
            return;
        }
    }

    /**
     * Always returns null, so ResultCallback.onResult can return its result directly. A null error
     * becomes a generic internal-error failure. The overlay is hidden before the dialog is posted,
     * and no dialog is shown while the activity is finishing.
     */
    public Object handleError(ApiFailure error, final RetryAction retry) {
        if (error == null) {
            error = new ApiFailure(ApplicationContext.getContext().getString(R.string.error_internal), null, new Exception());
        }
        Log.i("SST-WEL", "erro:" + error);
        hideProgress();
        final ApiFailure failure = error;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(BaseWelcomeActivity.this);
                    String message = failure.getMessage();
                    // A null or empty failure message falls back to sorry_internal_error, so the
                    // dialog never shows blank text.
                    if ((message == null) || (message.length() == 0)) {
                        message = getString(R.string.sorry_internal_error);
                    }
                    builder.setMessage(message);
                    builder.setCancelable(true);
                    builder.setPositiveButton(getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    // Only Reload has a case here; Continue falls through and the
                                    // dismissed dialog is the whole effect.
                                    switch (retry) {
                                        case Reload:
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    onRefresh();
                                                }
                                            });
                                            break;
                                    }

                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });
        return null;
    }

    /**
     * Unlike handleError, pressing OK here finishes this activity. messageId is a string resource id.
     */
    public void showErrorMessage(final int messageId) {
        // Hides the overlay first, so a screen waiting on a request is released before it closes.
        hideProgress();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(BaseWelcomeActivity.this);
                    String message = getString(messageId);
                    builder.setMessage(message);
                    builder.setCancelable(true);
                    builder.setPositiveButton(getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            finish();
                                        }
                                    });
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });
    }

    /**
     * Marks the whole window not touchable, so taps are ignored while the overlay is up;
     * hideProgress clears the flag. It is posted to the UI thread so network callbacks can call
     * it.
     */
    public void showProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                );
                progressOverlay.setVisibility(View.VISIBLE);
            }
        });
    }

    protected void onRefresh() {
    }

    @Override
    public void onActivityResult(final int reqCode, final int resultCode, Intent data) {
        // Requests 105 and 106 go to the subclass hook onExtraResult, with exceptions logged; 102
        // is the scanner's result. Other codes are ignored here.
        super.onActivityResult(reqCode, resultCode, data);
        switch (reqCode) {
            case 105:
            case 106:
                try {
                    onExtraResult(reqCode, resultCode, data);
                } catch (Exception ex) {
                    Log.e("SST-WEL", ex.getMessage(), ex);
                }
                break;
            case 102:
                try {
                    // 64 is the QR code result type reported by the scanner
                    if ((resultCode == Activity.RESULT_OK) && (data.getIntExtra("SCAN_RESULT_TYPE", 0) == 64)) {
                        // The scanned text is treated as a URL and given to openUrl. Failures are
                        // only logged and never reach the user.
                        String barCode = data.getStringExtra("SCAN_RESULT");
                        AppLogger.logDebug("SST-WEL","Qr:" + barCode);
                        try {
                            openUrl(BaseWelcomeActivity.this, barCode);
                        } catch (Throwable ex) {
                            Log.e("SST-WEL", ex.getMessage(), ex);
                        }
                    }
                } catch (Exception ex) {
                    Log.e("SST-WEL", ex.getMessage(), ex);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the layout must be set before findViewById can find the overlay and
        // toolbar, and initContent runs last so subclasses see them set up. startTime records
        // creation time for getStartTime.
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        startTime = System.currentTimeMillis();
        progressOverlay = findViewById(R.id.progress_overlay);
        // Every layout returned by getLayoutId needs this overlay; showProgress and shareDocument
        // use it without a null check.
        progressOverlay.setVisibility(View.GONE);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            // Set the toolbar as the app bar
            setSupportActionBar(toolbar);
        }

        try {
            initContent();
        } catch (Throwable ex) {
            AppLogger.logError("SST-WEL",ex.getMessage(), ex);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.welcome, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item id, handled or not, unless something throws. In that case
        // the error is logged and the superclass result is returned.
        try {
            switch (item.getItemId()) {
                case R.id.action_search:
                    startActivity(new Intent(this, SearchActivity.class));
                    break;
                case R.id.action_scan_qr:
                    startQrScan();
                    break;
                case R.id.action_confirm:
                    onConfirmSelected();
                    break;
                case R.id.action_orders:
                    // The path is built from the current location id. The orders list is stored
                    // with setOrders before SelectOrder opens.
                    String url = "tour/" + SessionStore.getCurrentItem().getTourId() + "/user/order";
                    fetchFromServer(url, new JsonCallback() {
                        @Override
                        public void onJsonReceived(JSONObject data) {
                            Log.i("SST-WEL", data.toString());
                            SessionStore.setOrders(JsonUtils.getObjectList(data, "orders"));
                            openActivity(SelectOrder.class);
                        }
                    });
                    break;
                case R.id.action_logout:
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    String url = SessionStore.getApiUrl() + "logout";
                                    JSONObject payLoad = new JSONObject();
                                    // After the user confirms, an empty POST goes to the logout
                                    // endpoint. Its error and data are ignored, so the local
                                    // logout and restart happen even if the server call failed.
                                    ApiClient.requestAsync(ApiClient.HttpMethod.Post, url, payLoad, true, new ResponseCallback() {
                                        @Override
                                        public void onResult(ApiFailure error, JSONObject data) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    logoutAndRestart();
                                                }
                                            });
                                        }
                                    });
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    break;
                            }
                        }
                    };
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.confirm_logout).setPositiveButton(R.string.yes, dialogClickListener)
                            .setNegativeButton(R.string.no, dialogClickListener).show();
                    break;
                case R.id.action_my_account:
                    openPersonalArea(this);
                    break;
                case R.id.action_my_card:
                    // Opens the user's card using the id_url and id_type fields of the stored
                    // profile; false is passed as the last argument.
                    PersonalItem.downloadFile(BaseWelcomeActivity.this, JsonUtils.getStringSafe(SessionStore.getUserProfile(), "id_url"),
                            JsonUtils.getStringSafe(SessionStore.getUserProfile(), "id_type"), false);
                    break;
                case R.id.action_reload:
                    onReloadSelected();
                    break;
                case R.id.action_share:
                    shareDocument();
                    break;
                case R.id.action_delete:
                    onDeleteSelected();
                    break;
                case R.id.action_save:
                    onSaveSelected();
                    break;
                case R.id.action_add:
                    onAddSelected();
                    break;
            }
            return true;
        } catch (Throwable ex) {
            AppLogger.logError("SST-WEL", ex.getMessage(), ex);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            stopRefreshTimer();
        } catch (Exception ex) {

        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Example: a logged-in card user with no personal account sees logout and my card but not
        // scan or my account, while a logged-out user sees only scan of these four. Any exception,
        // such as a null from findItem when an item is missing, returns false, and the menu is
        // then not shown.
        try {
            MenuItem scanItem = menu.findItem(R.id.action_scan_qr);
            MenuItem logoutItem = menu.findItem(R.id.action_logout);
            if (SessionStore.isLoggedIn()) {
                scanItem.setVisible(false);
                scanItem.setEnabled(false);
            } else {
                scanItem.setVisible(true);
                scanItem.setEnabled(true);
            }
            if (SessionStore.isLoggedIn() && isCardUser()) {
                logoutItem.setVisible(true);
                logoutItem.setEnabled(true);
            } else {
                logoutItem.setVisible(false);
                logoutItem.setEnabled(false);
            }
            MenuItem myAccount = menu.findItem(R.id.action_my_account);
            if (SessionStore.isLoggedIn() && !isCardUser() && !hasPersonalAccount()) {
                myAccount.setVisible(true);
                myAccount.setEnabled(true);
            } else {
                myAccount.setVisible(false);
                myAccount.setEnabled(false);
            }
            MenuItem myCard = menu.findItem(R.id.action_my_card);
            if (SessionStore.isLoggedIn() && isCardUser() && !hasPersonalAccount()) {
                myCard.setVisible(true);
                myCard.setEnabled(true);
            } else {
                myCard.setVisible(false);
                myCard.setEnabled(false);
            }
            MenuItem searchItem = menu.findItem(R.id.action_search);
            // Search appears only on the show and event selection layouts.
            if ((getLayoutId() == R.layout.activity_select_show) || (getLayoutId() == R.layout.activity_select_event)) {
                searchItem.setVisible(true);
                searchItem.setEnabled(true);
            } else {
                searchItem.setVisible(false);
                searchItem.setEnabled(false);
            }
            MenuItem shareItem = menu.findItem(R.id.action_share);
            shareItem.setVisible(isShareable());
            MenuItem reloadItem = menu.findItem(R.id.action_reload);
            reloadItem.setVisible(isReloadable());
            MenuItem ordersItem = menu.findItem(R.id.action_orders);
            // Orders, add and confirm each appear only on their own layouts, found by comparing
            // getLayoutId.
            ordersItem.setVisible(getLayoutId() == R.layout.activity_online_ordering);
            MenuItem deleteItem = menu.findItem(R.id.action_delete);
            if (getLayoutId() == R.layout.activity_edit_wish) {
                // Delete is shown only when the edited wish holds a positive id.
                long id = JsonUtils.getLong(SessionStore.getEditedWish(), "id");
                deleteItem.setVisible((id > 0));
            } else {
                deleteItem.setVisible(false);
            }
            MenuItem saveItem = menu.findItem(R.id.action_save);
            if (getLayoutId() == R.layout.activity_edit_wish) {
                saveItem.setVisible(true);
            } else {
                saveItem.setVisible(false);
            }
            MenuItem addItem = menu.findItem(R.id.action_add);
            addItem.setVisible((getLayoutId() == R.layout.activity_select_wish));
            MenuItem confirmItem = menu.findItem(R.id.action_confirm);
            confirmItem.setVisible((getLayoutId() == R.layout.activity_select_cart) || (getLayoutId() == R.layout.activity_edit_contact));
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // 1001 is the camera permission request sent by startQrScan. The scanner starts only when
        // the first result is granted; a denial does nothing.
        if (requestCode == 1001) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchScanner();
            }
        }
    }

    @Override
    protected void onResume() {
        // Hides any overlay left from before the pause, restarts the tick loop and calls
        // onRefresh. If onRefresh throws, the error is logged and shown as a short toast.
        super.onResume();
        try {
            hideProgress();
        } catch (Throwable ex) {

        }
        startRefreshTimer();
        try {
            onRefresh();
        } catch (Throwable ex) {
            AppLogger.logError("SST-WEL", ex.getMessage(), ex);
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * All four request helpers follow one pattern. The url is relative and appended to
     * SessionStore.getApiUrl(), and the overlay is shown. On success (no error and non-null data)
     * the overlay is hidden before the callback runs; otherwise handleError with Continue hides it
     * and shows a dialog.
     */
    public void deleteFromServer(String url, JsonCallback callback) {
        showProgress();
        String fetchUrl = SessionStore.getApiUrl() + url;
        ApiClient.requestAsync(ApiClient.HttpMethod.Delete, fetchUrl, null, true, new ResponseCallback() {
            @Override
            public void onResult(ApiFailure error, JSONObject data) {
                if ((error == null) && (data != null)) {
                    hideProgress();
                    callback.onJsonReceived(data);
                } else {
                    handleError(error, RetryAction.Continue);
                }

            }
        });
    }

    public void fetchFromServer(String url, JsonCallback callback) {
        // Logs the relative path before the GET, which sends no body.
        AppLogger.logInfo("SST-WEL","url:" + url);
        showProgress();
        String fetchUrl = SessionStore.getApiUrl() + url;
        ApiClient.requestAsync(ApiClient.HttpMethod.Get, fetchUrl, null, true, new ResponseCallback() {
            @Override
            public void onResult(ApiFailure error, JSONObject data) {
                if ((error == null) && (data != null)) {
                    hideProgress();
                    callback.onJsonReceived(data);
                } else {
                    handleError(error, RetryAction.Continue);
                }

            }
        });
    }

    public void postToServer(String url, JSONObject data, JsonCallback callback) {
        showProgress();
        String fetchUrl = SessionStore.getApiUrl() + url;
        // Inside onResult the data parameter is the server's response and hides the request body
        // of the same name.
        ApiClient.requestAsync(ApiClient.HttpMethod.Post, fetchUrl, data, true, new ResponseCallback() {
            @Override
            public void onResult(ApiFailure error, JSONObject data) {
                if ((error == null) && (data != null)) {
                    hideProgress();
                    callback.onJsonReceived(data);
                } else {
                    handleError(error, RetryAction.Continue);
                }
            }
        });
    }

    public void putToServer(String url, JSONObject data, JsonCallback callback) {
        showProgress();
        String fetchUrl = SessionStore.getApiUrl() + url;
        // PUT counterpart of postToServer, with the same success and error handling.
        ApiClient.requestAsync(ApiClient.HttpMethod.Put, fetchUrl, data, true, new ResponseCallback() {
            @Override
            public void onResult(ApiFailure error, JSONObject data) {
                if ((error == null) && (data != null)) {
                    hideProgress();
                    callback.onJsonReceived(data);
                } else {
                    handleError(error, RetryAction.Continue);
                }
            }
        });
    }

    /**
     * Debounce that accepts at most one click per 1000 ms. Example: clicks at 5000 and 5800 ms;
     * the second is refused, and a click at 6001 passes because 6001-5000=1001>1000. A refused
     * click leaves lastClickTime unchanged, so the window counts from the last accepted click. The
     * method is synchronized so two callers cannot both pass.
     */
    public synchronized boolean isClickAllowed() {
        long clickTime = System.currentTimeMillis();
        if ((clickTime - lastClickTime) > 1000L) {
            lastClickTime = clickTime;
            return true;
        }
        return false;
    }

    /**
     * Clears the session and refreshes the menu, then starts MainActivity with CLEAR_TOP and
     * NEW_TASK, which removes activities above an existing MainActivity in the task. This activity
     * is not finished here.
     */
    public void logoutAndRestart() {
        SessionStore.logout();
        invalidateOptionsMenu();
        // Redirect to the MainActivity
        Intent intent = new Intent(BaseWelcomeActivity.this, MainActivity.class);
        intent.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
        );
        startActivity(intent);
    }

    /**
     * The null check covers calls made before onCreate has found the overlay. Throwables are
     * swallowed, so it can be called in any state.
     */
    public void hideProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressOverlay != null) {
                        progressOverlay.setVisibility(View.GONE);
                        getWindow().clearFlags(
                                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        );
                    }
                } catch (Throwable ex) {

                }
            }
        });
    }

    // Scanner
    public void startQrScan() {
        // Checks the camera permission first. If it is missing, it requests it with code 1001, and
        // onRequestPermissionsResult starts the scanner when it is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1001);
        } else {
            launchScanner();
        }
    }

}
