/*
 * Lets the user buy the tour photo and share it. initContent shows the price and a watermarked
 * preview from SessionStore's tour info, and confirming the dialog starts a chain. requestPhotoUrl
 * asks the API for a download URL, downloadPhoto fetches it into a file cache entry, and
 * sharePhoto copies the file to a shared directory and opens the system share chooser.
 * showProgress is called at the start and hideProgress only once the chooser has started. Each
 * failure along the way goes to handleError with RetryAction.Continue.
 */
package com.dortalia.mobile.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.dortalia.mobile.R;
import com.dortalia.mobile.base.ApplicationContext;

import images.ImageLoader;

import java.io.File;

import org.json.JSONObject;

import app.api.ApiClient;
import app.api.ApiFailure;
import app.api.AppLogger;
import app.api.CacheEntry;
import app.api.JsonUtils;
import app.api.ResultCallback;
import app.race.ui.FileCopy;
import app.session.ResponseCallback;
import app.session.SessionStore;

public class BuyPhotoActivity extends BaseWelcomeActivity {

    private void requestPhotoUrl() {
        JSONObject tourInfo = SessionStore.getTourInfo().getJson();
        // Built from the integer fields "t" and "id" of the tour info; for example t=12 and id=345
        // give tour/12/user/photo/345, which is then appended to the session API base URL.
        final String url = String.format("tour/%d/user/photo/%d", (Object[]) new Object[]{
                JsonUtils.getInt(tourInfo, "t"),
                JsonUtils.getInt(tourInfo, "id")
        });
        showProgress();
        AppLogger.logDebug("SST-BPA", "URL:" + url);
        ApiClient.requestAsync(ApiClient.HttpMethod.Get, SessionStore.getApiUrl()+url, null, true, new ResponseCallback() {
            @Override
            public void onResult(ApiFailure failure, JSONObject data) {
                // A null reply without a failure also counts as an error, and handleError then
                // receives a null failure.
                if (failure != null || data == null) handleError(failure, RetryAction.Continue);
                else {
                    String url = JsonUtils.getStringSafe(data,"url");
                    downloadPhoto(url);
                }
            }
        });
    }

    private void downloadPhoto(String url) {
        final CacheEntry entry = new CacheEntry(url, CacheEntry.CacheType.File);
        ApiClient.loadAsync(entry, new ResultCallback() {
            @Override
            public Object onResult(ApiFailure error, CacheEntry[] results) {
                if (error != null) handleError(error, RetryAction.Continue);
                else if (results == null || results.length != 1) handleError(error, RetryAction.Continue);
                else {
                    sharePhoto(results[0]);
                }
                return null;
            }
        });
    }

    /**
     * From API level Q on, the app-specific external files directory is used; older versions use
     * the shared external storage root.
     */
    public static File getPhotoDir() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return ApplicationContext.getContext().getExternalFilesDir(null);
        } else {
            return Environment.getExternalStorageDirectory();
        }
    }
    private void sharePhoto(CacheEntry cacheEntry) {
        // The cache entry's path is resolved against the app's private files directory, which is
        // where getFileStreamPath looks.
        File f = ApplicationContext.getContext().getFileStreamPath(cacheEntry.getFilePath());
        try {
            // Copying to a fixed file name overwrites any earlier shared photo, so the chooser
            // shares the latest download.
            File newFile = new File(getPhotoDir(), "dortalia.jpg");
            FileCopy.copyFile(f, newFile);
            // The authority must match a FileProvider declared for the app. getUriForFile throws
            // if the file lies outside that provider's configured paths, and that lands in the
            // catch below.
            Uri uri = FileProvider.getUriForFile(this, "com.dortalia.mobile.ui", newFile);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.setType("image/jpeg");
            // Lets the receiving app read the content URI, which it could not open otherwise.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(shareIntent, getString(R.string.buy_photo_4)));
        } catch (Throwable e) {
            // Any failure in copying, building the URI or starting the chooser returns before
            // hideProgress is reached.
            handleError(new ApiFailure(e), RetryAction.Continue);
            return;
        }
        hideProgress();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_buy_photo;
    }

    @Override
    protected void initContent() {
        ((TextView)findViewById(R.id.title_1)).setText(String.format(getString(R.string.buy_photo_1),
                JsonUtils.getFloat(SessionStore.getTourInfo().getJson(), "lp")));
        final Button button = (Button) findViewById(R.id.buy_photo);
        button.setText(getString(R.string.buy_photo_3));
        // The preview is the tour photo URL with ".watermark.jpg" appended.
        ImageLoader.load((ImageView) findViewById(R.id.picture1),
                SessionStore.getTourInfo().getUrl()+".watermark.jpg");
        ((TextView)findViewById(R.id.title_2)).setText(String.format(getString(R.string.buy_photo_2),
                JsonUtils.getStringSafe(SessionStore.getTourInfo().getJson(), "p")));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(BuyPhotoActivity.this);
                builder.setMessage(String.format(getString(R.string.buy_confirm_text),
                        JsonUtils.getFloat(SessionStore.getTourInfo().getJson(), "lp")));
                builder.setTitle(getString(R.string.buy_confirm_title));
                builder.setCancelable(true);

                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // Only the positive button starts the request chain; cancelling or
                        // dismissing the dialog does nothing further.
                        requestPhotoUrl();
                    }
                });

                AlertDialog alert11 = builder.create();
                alert11.show();
            }
        });
    }
}
