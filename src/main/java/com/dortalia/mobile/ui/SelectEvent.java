/*
 * Lists the competitions of AppConfig's selected show, taken from its days through
 * CompetitionAdapter.flatten, and opens one on tap. Opening loads the competition's
 * "competition_url" as a document-cached entry. With exactly one result, it stores the payload as
 * live data, refreshes participants, makes the competition current and starts CompetitionActivity.
 * Any other result goes to handleError with RetryAction.Continue.
 */
package com.dortalia.mobile.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dortalia.mobile.R;

import adapter.CompetitionAdapter;
import app.api.ApiClient;
import app.api.ApiFailure;
import app.api.AppLogger;
import app.api.CacheEntry;
import app.api.JsonUtils;
import app.api.ResultCallback;
import app.event.Competition;
import app.session.AppConfig;

public class SelectEvent extends BaseWelcomeActivity {

    private void openEvent(final Competition event) {
        showProgress();
        CacheEntry entry = new CacheEntry(JsonUtils.getStringSafe(event.getJson(), "competition_url"), CacheEntry.CacheType.Document);

        ApiClient.loadAsync(entry, new ResultCallback() {

            @Override
            public Object onResult(ApiFailure error, CacheEntry[] resultList) {
                if (error == null && resultList != null && resultList.length == 1) {
                    // Live data is set before refreshParticipants runs. AppConfig holds the
                    // competition before CompetitionActivity is started.
                    event.setLiveData(resultList[0].getPayload());
                    event.refreshParticipants();
                    AppConfig.setCurrentCompetition(event);
                    hideProgress();
                    startActivity(new Intent(SelectEvent.this, CompetitionActivity.class));
                    return null;
                }
                return handleError(error, BaseWelcomeActivity.RetryAction.Continue);
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_select_event;
    }

    @Override
    protected void initContent() {

        if (AppConfig.getSelectedShow() == null) {
            AppLogger.restartApplication(this);
        }
        configureToolbar(true, getString(R.string.event_title), AppConfig.getSelectedShow().getName());

        final CompetitionAdapter adapter = new CompetitionAdapter(this, CompetitionAdapter.flatten(AppConfig.getSelectedShow().getDays()));
        final ListView menu = (ListView) findViewById(R.id.menuList);
        menu.setAdapter(adapter);
        menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                Object value = adapter.getItem(position);
                // Only Competition rows respond. Any other value that flatten placed in the list
                // is ignored.
                if (value instanceof Competition && isClickAllowed()) {
                    showProgress();
                    openEvent((Competition) value);
                }
            }
        });
    }
}
