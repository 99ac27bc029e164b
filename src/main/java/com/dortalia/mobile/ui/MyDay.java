/*
 * Lists the schedule days held in SessionStore through a ScheduleAdapter. A pull-to-refresh
 * fetches the status document and stores it as the user profile. For the tour whose id matches the
 * current item's tour, it takes the days from the my_day option, stores them in SessionStore and
 * hands the parsed list to the adapter. Adapter updates and stopping the refresh indicator are
 * posted to the UI thread because they happen inside the load callback.
 */
package com.dortalia.mobile.ui;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dortalia.mobile.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import adapter.ScheduleAdapter;
import app.api.ApiClient;
import app.api.ApiFailure;
import app.api.AppLogger;
import app.api.CacheEntry;
import app.api.JsonUtils;
import app.api.ResultCallback;
import app.session.SessionStore;

/**
 * Shows the my_day schedule from SessionStore's schedule days. Pull-to-refresh reloads the user
 * profile from the status url.
 */
public class MyDay extends BaseWelcomeActivity {
    private ScheduleAdapter dayAdapter;
    private SwipeRefreshLayout refreshLayout;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_myday;
    }

    @Override
    protected void initContent() {
        refreshLayout = findViewById(R.id.pullToRefresh);

        configureToolbar(true,getString(R.string.myday_title),"");
        // The adapter starts from the days already in SessionStore, before any refresh.
        dayAdapter = new ScheduleAdapter(this, ScheduleAdapter.parseSchedule( SessionStore.getScheduleDays() ) );

        ListView list = (ListView) findViewById(R.id.menuList);
        list.setAdapter(dayAdapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dayAdapter.getItem(position);
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh()  {
                CacheEntry statusEntry = new CacheEntry( SessionStore.getStatusUrl(), CacheEntry.CacheType.Document );
                ApiClient.loadAsync( statusEntry , new ResultCallback() {
                    @Override
                    public Object onResult(ApiFailure failure, CacheEntry[] results) {
                        if( failure!= null || results==null || results.length!= 1) {
                            // The pull-to-refresh indicator stops on this path too.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refreshLayout.setRefreshing(false);
                                }
                            });
                            // The failure is then passed to handleError, and its return value
                            // becomes the callback's.
                            return handleError(failure, RetryAction.Continue);
                        }

                        try {
                            SessionStore.setUserProfile(results[0].getPayload());
                            JSONArray tours = JsonUtils.optArray(SessionStore.getUserProfile(), "tours");

                            AppLogger.logDebug("SST-MDY", "Will load [BEGIN] " + tours.length());
                            for( int i=0; i<tours.length(); i++) {
                                JSONObject tour = JsonUtils.getObjectAt(tours,i);

                                new ArrayList<>();
                                // Tours with no options, or whose id differs from the current
                                // item's tour, are skipped.
                                int optionCount = JsonUtils.lengthOf(JsonUtils.optArray(tour,"options"));

                                int tourId = (int) JsonUtils.getLong( tour, "id");
                                if( optionCount > 0 && tourId==SessionStore.getCurrentItem().getTourId() ) {
                                    for(int j=0; j<optionCount; j++) {
                                        JSONObject option = JsonUtils.getObjectAt(JsonUtils.optArray(tour, "options"), j);
                                        // Each my_day option replaces the schedule days, so if
                                        // there are several, the last one wins.
                                        if( JsonUtils.getStringSafe(option,"type").equals("my_day") ) {

                                            JSONObject data = JsonUtils.getObject(option, "data");
                                            SessionStore.setScheduleDays( JsonUtils.optArray(data, "days") );

                                            // The adapter gets the parsed days on the UI thread,
                                            // read back from SessionStore when the runnable runs.
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    dayAdapter.setItems( ScheduleAdapter.parseSchedule( SessionStore.getScheduleDays() ) );
                                                }
                                            });

                                        }
                                    }
                                }
                            }
                        }
                        catch( Throwable e) {
                            // An error while reading the profile is only logged; the code below
                            // still runs, so the indicator is stopped either way.
                            Log.e("SST-MDY",e.getMessage(),e);
                        }

                        // Redraws the list and stops the indicator once the profile has been
                        // processed.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dayAdapter.notifyDataSetChanged();
                                refreshLayout.setRefreshing(false);
                            }
                        });

                        return null;
                    }
                });

            }
        });
    }

}
