/*
 * Runs the startup sequence. initContent restores the last logout, sets the locale code and loads
 * the session. onRefresh then records any launch URI as pending, fetches the app config,
 * optionally downloads the welcome image, and downloads each configured tour's event document and
 * image. Each step starts the next from its result callback, and a failed config load or tour
 * download is passed to handleError. Once the tours are stored in AppConfig, a background delay
 * keeps this screen up until at least one second past getStartTime, then the tour selection screen
 * opens.
 */
package com.dortalia.mobile.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import app.api.ApiClient;
import app.api.ApiFailure;
import app.api.AppLogger;
import app.api.BitmapLoader;
import app.api.CacheEntry;
import app.api.CacheManager;
import app.api.JsonUtils;
import app.api.ResultCallback;
import app.event.Tour;
import app.session.AppConfig;
import app.session.QrEnrollment;
import app.session.SessionStore;

public class MainActivity extends BaseWelcomeActivity
{
    /**
     * Waits off the UI thread for the given time, skipping the sleep when it is zero or negative,
     * then opens tour selection from onPostExecute.
     */
    private static class DelayTask extends AsyncTask<Integer, Integer, Long> {

        private final long delayMillis;
        private final MainActivity activity;

        public DelayTask(long delayMillis,MainActivity activity) {
            this.delayMillis = delayMillis;
            this.activity = activity;
        }

        @Override
        protected Long doInBackground( Integer... params) {
            if( delayMillis > 0) {
                try {
                    Thread.sleep(delayMillis);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return 0L;
        }

        @Override
        protected void onPostExecute(final Long value)
        {
            onDelayDone(value);
        }

        protected void onDelayDone(Long value) {
            activity.openTourSelection();
        }
    }


    private void downloadTours() {
        final JSONArray tours = JsonUtils.optArray(AppConfig.getConfig(), "tours");
        AppLogger.logDebug("SST-MAY","Download " + tours.length() + " tours [BEGIN]");

        // two entries per tour: the event document, then its image file
        final ArrayList<CacheEntry> downloads = new ArrayList<>();
        for( int i=0; i< tours.length(); i++) {
            JSONObject tourJson = JsonUtils.getObjectAt(tours,i);
            downloads.add( new CacheEntry(tourJson.optString("event_url"), CacheEntry.CacheType.Document) );
            downloads.add( new CacheEntry(tourJson.optString("image_url"), CacheEntry.CacheType.File) );
        }

        ApiClient.loadAll(downloads, new ResultCallback() {
            @Override
            public Object onResult(ApiFailure failure, CacheEntry[] results) {
                // A missing or short result array is handled like a failure, because the pairing
                // below needs one result per download.
                if( failure != null || results==null || results.length != downloads.size() ) {
                    return handleError(failure, RetryAction.Continue);
                }

                List<Tour> available = new ArrayList<>();
                // Results come in the same order as the downloads, two per tour. With 3 tours
                // there are 6 results, and i = 4 builds tour 2 from the document at 4 and the
                // image file at 5. The tour's url is taken from the event_url entry at i.
                for( int i=0; i< results.length; i+=2) {
                    Tour tour = new Tour( JsonUtils.getObjectAt(tours,i / 2), results[i].getPayload(), results[i + 1].getFilePath() );
                    tour.setUrl( downloads.get(i).getUrl() );
                    available.add(tour);
                }
                AppLogger.logDebug("SST-MAY","Download tours [DATA]");
                AppConfig.setTours(available);

                long waitItervalMillis = 1000L;
                // The delay is what remains of the one-second minimum. Started at 10000 ms and now
                // 10300 gives 700 ms; now 11500 gives -500, so there is no wait.
                long delay = getStartTime() + waitItervalMillis - System.currentTimeMillis();
                new DelayTask(delay, MainActivity.this ).execute(0);

                return true;
            }
        });
        AppLogger.logDebug("SST-MAY","Download tours [END]");
    }

    private void openTourSelection() {
        this.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                hideProgress();
                Intent intent = new Intent(MainActivity.this, SelectTour.class);
                // Starts tour selection in a new task placed over the home screen, so backing out
                // of it returns home.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onRefresh() {
        showProgress();

        // The pending URI is reset first, so a URI from an earlier launch is not reused when this
        // intent carries none.
        SessionStore.setPendingUri(null);
        Intent intent = getIntent();
        if(intent!=null) {
            Uri uri = intent.getData();
            if(uri!=null) {
                AppLogger.logDebug("SST-MAY","URI INTENT:" + uri);
                SessionStore.setPendingUri( uri );
            }
        }

        Log.i("SST-MAY","Get App Config data...");
        // The config location can be overridden through the app.config.url system property.
        CacheEntry configUrl = new CacheEntry(System.getProperty("app.config.url", "https://s3.eu-west-3.amazonaws.com/example-bucket/prod/app_config.json.gz"), CacheEntry.CacheType.Document );
        ApiClient.loadAsync(configUrl, new ResultCallback() {
                    @Override
                    public Object onResult(ApiFailure failure, CacheEntry[] results) {
                        if( failure != null || results==null || results.length != 1) {
                            return handleError(failure, RetryAction.Reload);
                        }

                        AppConfig.setConfig(results[0].getPayload());

                        String welcomeUrl = JsonUtils.getStringSafe(AppConfig.getConfig(),"welcome_url");

                        Log.i("SST-MAY","Get welcome URL:" + welcomeUrl );
                        // An empty welcome_url skips the image. Otherwise tours are downloaded
                        // after the image request returns, whether or not the image loaded, and an
                        // image that fails to decode is only logged.
                        if(welcomeUrl.length() > 0) {
                            ApiClient.loadAsync(new CacheEntry(welcomeUrl, CacheEntry.CacheType.File ), new ResultCallback() {
                                @Override
                                public Object onResult(ApiFailure failure, CacheEntry[] results) {
                                    if(failure==null && results.length > 0 ) {
                                        try {
                                            QrEnrollment.welcomeImage = BitmapLoader.loadDrawable(results[0].getFilePath());
                                            Log.i("SST-MAY","Welcome image downloaded OK" );
                                        } catch (Throwable e) {
                                            Log.w("SST-MAY","Error loading background...");
                                        }
                                    }
                                    Log.i("SST-MAY","Downloading tours...");
                                    downloadTours();
                                    return null;
                                }
                            });
                        }
                        else {
                            Log.i("SST-MAY","Welcome image not present" );
                            downloadTours();
                        }

                        return true;
                    }
                });
    }

    @Override
    protected void initContent() {
        CacheManager.getInstance().loadLastLogout();

        // Builds a language_country code: English in Great Britain gives "en-GB", which becomes
        // "en_GB" once the hyphen is replaced.
        final String codeFormatted = (Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry()).replaceAll("-","_");
        AppConfig.setLocale(codeFormatted);

        SessionStore.loadSession();
    }


}
