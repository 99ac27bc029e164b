/*
 * Shows one competition, taken from AppConfig, as a header plus a start list, a result list and a
 * message list, with buttons that open its diagram, live feed and court in other viewers.
 * initContent draws it once. onReloadSelected fetches the competition document again, stores it as
 * live data, refreshes the participants, then redraws everything through showCompetition on the UI
 * thread. showCompetition rebinds every view, adapter and listener on each call, so a reload
 * replaces the lists instead of patching them. PDF links go through openDocument, which downloads
 * the file and hands it to DocumentDownloadCallback. Picking a participant stores it in AppConfig
 * and SessionStore before SelectVideoMore is started.
 */
package com.dortalia.mobile.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dortalia.mobile.BrowserActivity;

import java.util.ArrayList;

import org.json.JSONObject;

import adapter.MessageAdapter;
import adapter.ResultAdapter;
import adapter.StartListAdapter;

import app.api.ApiClient;
import app.api.ApiFailure;
import app.api.AppLogger;
import app.api.CacheEntry;
import app.api.JsonUtils;
import app.api.ResultCallback;

import app.event.Competition;
import app.event.Message;
import app.event.Participant;

import list.ListSeparator;

import app.race.ui.HorseInfoList;

import app.util.DateFormatter;

import app.session.AppConfig;
import app.session.SessionStore;

import com.dortalia.mobile.R;

public class CompetitionActivity extends BaseWelcomeActivity {

    private ListView startListView;

    private ListView resultListView;

    private RadioGroup segmentedGroup;

    /**
     * These layouts are looked up in showCompetition and used by showTab, so showTab must not run
     * before the first showCompetition call.
     */
    private LinearLayout startListLayout;

    private LinearLayout resultLayout;

    private WebView webView;

    private LinearLayout messageLayout;

    private boolean resultsLoaded;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_competition;
    }

    @Override
    protected void onReloadSelected() {
        final Competition competition = AppConfig.getCurrentCompetition();
        showProgress();
        // The competition_url of the current competition is fetched as a Document. On failure the
        // progress is not hidden here, and the error is passed to handleError with
        // RetryAction.Continue.
        ApiClient.loadAsync(
            new CacheEntry(JsonUtils.getStringSafe(competition.getJson(), "competition_url"), CacheEntry.CacheType.Document),
            new ResultCallback() {
                @Override
                public Object onResult(ApiFailure error, CacheEntry[] entries) {
                    // Success needs no error and exactly one entry. A null array or one of any
                    // other size goes to handleError, even when error itself is null.
                    if (error == null && entries != null && entries.length == 1) {
                        // The new payload is stored first and the participants are refreshed next,
                        // so showCompetition below reads the updated competition.
                        competition.setLiveData(entries[0].getPayload());
                        competition.refreshParticipants();

                        hideProgress();

                        // Redrawing is posted to the UI thread. Any throw while redrawing is
                        // wrapped in an ApiFailure and reported the same way as a load error.
                        runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            showCompetition();
                                        } catch (Throwable t) {
                                            handleError(new ApiFailure(t), RetryAction.Continue);
                                        }
                                    }
                                }
                        );
                        return null;
                    }
                    return handleError(error, RetryAction.Continue);
                }
            }
        );
    }

    @Override
    protected void initContent() {
        setReloadable(true);
        showCompetition();
    }

    private void showCompetition() {
        String competitionName = AppConfig.getCurrentCompetition().getName();
        // For example, a code of A12 gives the competition_title text followed by " (A12)".
        String codeLabel = getString(R.string.competition_title) + " (" + AppConfig.getCurrentCompetition().getCode()  + ")";
        configureToolbar(true, competitionName, codeLabel);
        final Competition competition = AppConfig.getCurrentCompetition();

        TextView eventNameText = (TextView) findViewById(R.id.event_name);
        eventNameText.setText(competition.getEventName());

        TextView statusText = (TextView) findViewById(R.id.status);
        statusText.setText(competition.getStatusLabel());
        statusText.setTextColor(competition.getStatusColor());

        TextView scaleText = (TextView) findViewById(R.id.scale);
        scaleText.setText(competition.getTypeLabel());

        TextView dateText = (TextView) findViewById(R.id.comp_date);
        dateText.setText(DateFormatter.formatDate(competition.getDay()));
        // The date and time rows are hidden when their raw value is empty, so no blank line is
        // shown.
        dateText.setVisibility(competition.getDay().length() > 0 ? View.VISIBLE : View.GONE);

        TextView timeText = (TextView) findViewById(R.id.comp_time);
        timeText.setText(competition.getTime());
        timeText.setVisibility(competition.getTime().length() > 0 ? View.VISIBLE : View.GONE);

        Button diagramButton2 = (Button) findViewById(R.id.show_diagram2);
        diagramButton2.setEnabled(competition.getDiagramUrl().length() > 0);
        diagramButton2.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The diagram is opened through the PDF download path. Its title is day
                        // and time joined by a space and trimmed, so an empty day with time 14:00
                        // gives just "14:00".
                        openDocument(competition.getDiagramUrl(), competition, (competition.getDay() + " " + competition.getTime()).trim());
                    }
                }
        );

        Button diagramButton = (Button) findViewById(R.id.show_diagram);
        // The live feed URL goes to whichever app handles ACTION_VIEW. The button is enabled only
        // when that URL is non-empty.
        diagramButton.setEnabled(competition.getLiveFeedUrl().length() > 0);
        diagramButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(competition.getLiveFeedUrl()));
                        startActivity(intent);
                    }
                }
        );

        Button shortCourt2 = (Button) findViewById(R.id.short_court2);
        // The court is read from the live data, so the court button appears only when that payload
        // carries a court with a non-empty code.
        final JSONObject court = JsonUtils.getObject(competition.getLiveData(), "court");
        // For example, code 7 gives the court_prefix text followed by " #7".
        String buttonText = getString(R.string.court_prefix) + " #" + JsonUtils.getStringSafe(court, "code");
        if (JsonUtils.getStringSafe(court, "code").length() > 0) {
            shortCourt2.setVisibility(View.VISIBLE);
            shortCourt2.setText(buttonText);

            shortCourt2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isClickAllowed()) {
                        // Values are joined as they are: code 7, latitude 1.5 and longitude 2.5
                        // give c=7&lat=1.5&lon=2.5.
                        String query =
                                "c=" + JsonUtils.getStringSafe(court, "code")
                                        + "&lat=" + JsonUtils.getStringSafe(court, "location_latitude")
                                        + "&lon=" + JsonUtils.getStringSafe(court, "location_longitude");
                        String calculatedUrl = "https://app.events.example/court?" + query;
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(calculatedUrl));
                        startActivity(intent);
                    }
                }
            });
        } else {
            shortCourt2.setVisibility(View.GONE);
        }

        final StartListAdapter startAdapter = new StartListAdapter(this, competition.getCompetitors());
        startListView = (ListView) findViewById(R.id.start_list);
        startListView.setAdapter(startAdapter);
        startListView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (isClickAllowed()) {
                            AppLogger.logDebug("SST-SSA", "Result selected");
                            Object item = startAdapter.getItem(position);
                            // Rows that are not a Participant are ignored instead of being opened.
                            if (!(item instanceof Participant)) {
                                return;
                            }
                            Participant participant = (Participant) item;
                            CompetitionActivity.this.selectResult(participant);
                        }
                    }
                }
        );

        // The rows are the results, then one ListSeparator and the reserves, but the separator and
        // reserves are added only when reserves exist. For example, 3 results and 2 reserves give
        // 6 rows, with the separator at position 3.
        ArrayList<Object> list = new ArrayList<>();
        for (Participant p : competition.getResults()) {
            list.add(p);
        }
        if (competition.getReserves().size() > 0) {
            list.add(new ListSeparator());
            for (Participant p : competition.getReserves()) {
                list.add(p);
            }
        }

        final ResultAdapter resultAdapter = new ResultAdapter(this, list);

        // Media is requested for results only; reserves are not loaded here.
        for (Participant participant : competition.getResults()) {
            participant.loadMedia();
        }

        resultListView = (ListView) findViewById(R.id.result_list);
        resultListView.setAdapter(resultAdapter);
        resultListView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (isClickAllowed()) {
                            onResultClicked(position, resultAdapter);
                        }
                    }
                }
        );

        final MessageAdapter messageAdapter = new MessageAdapter(this, competition.getMessages());
        ListView messageList = (ListView) findViewById(R.id.message_list);
        messageList.setAdapter(messageAdapter);
        messageList.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        AppLogger.logDebug("SST-SSA", "Message selected");
                        if (isClickAllowed()) {
                            Message message = (Message) messageAdapter.getItem(position);
                            // A message without a URL does nothing when clicked.
                            if (message.getUrl().length() > 0) {
                                try {
                                    // A URL ending in .pdf is downloaded and opened through
                                    // openDocument with the message title. Any other URL opens in
                                    // BrowserActivity with a web: prefix.
                                    if (message.getUrl().endsWith(".pdf")) {
                                        String url = message.getUrl();
                                        openDocument(url, competition, message.getTitle());
                                    } else {
                                        BrowserActivity.launch(CompetitionActivity.this, competition.getName(), "web:" + message.getUrl(), message.getTitle());
                                    }
                                } catch (Exception e) {
                                    // An exception while opening is only logged, so a bad link
                                    // leaves the screen as it is.
                                    AppLogger.logWarning("SST-SSA", e.getMessage());
                                }
                            }
                        }
                    }
                }
        );

        resultsLoaded = false;
        segmentedGroup = (RadioGroup) findViewById(R.id.segmented2);
        segmentedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                showTab(checkedId);
            }
        });

        RadioButton resultRadio = (RadioButton) findViewById(R.id.result_radio);
        // The label reads as live results only when the status is exactly "live". Both labels
        // share the same click behaviour.
        resultRadio.setText(competition.getStatus().equals("live") ? R.string.live_results : R.string.result_list);
        // This runs alongside the group's checked-change listener. Tapping the tab therefore both
        // shows the result layout and, when a live results URL is set, opens that URL in another
        // viewer.
        resultRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String calculatedUrl = competition.getLiveResultsUrl();
                if (calculatedUrl != null && calculatedUrl.length() > 0) {
                    AppLogger.logDebug("SST-SSA", "URL:" + calculatedUrl);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(calculatedUrl));
                    startActivity(intent);
                }
            }
        });

        messageLayout = (LinearLayout) findViewById(R.id.message_layout);
        startListLayout = (LinearLayout) findViewById(R.id.startlist_layout);
        resultLayout = (LinearLayout) findViewById(R.id.result_layout);
        webView = (WebView) findViewById(R.id.web);

        // The whole message section is hidden when there are no messages.
        messageLayout.setVisibility(competition.getMessages().size() > 0 ? View.VISIBLE : View.GONE);
        // This applies the tab already checked in the layout. With no button checked the id is -1,
        // no case matches, and visibility stays as the layout set it.
        showTab(segmentedGroup.getCheckedRadioButtonId());
    }

    /**
     * The web view is hidden on both tabs, and an id that matches neither case changes nothing.
     */
    private void showTab(int id) {
        switch (id) {
            case R.id.startlist_radio:
                startListLayout.setVisibility(View.VISIBLE);
                resultLayout.setVisibility(View.GONE);
                webView.setVisibility(View.GONE);
                break;
            case R.id.result_radio:
                startListLayout.setVisibility(View.GONE);
                resultLayout.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * The progress shown here is hidden by OpenPdfRunnable after a successful download. The URL is
     * fetched as a File cache entry, not as a Document.
     */
    private void openDocument(String url, final Competition competition, final String title) {
        showProgress();

        ApiClient.loadAsync(
                new CacheEntry(url, CacheEntry.CacheType.File),
                new DocumentDownloadCallback(this, competition, title)
        );
    }

    /**
     * The participant and its info rows are written to shared stores before SelectVideoMore
     * starts, because the intent carries no extras.
     */
    private void selectResult(Participant participant) {
        AppConfig.setCurrentParticipant(participant);
        SessionStore.setInfoRows(HorseInfoList.buildInfoRows(participant));

        Intent intent = new Intent(this, SelectVideoMore.class);
        startActivity(intent);
    }

    /**
     * This follows the same selection path as the start list. The type check skips the
     * ListSeparator row that sits between results and reserves.
     */
    private void onResultClicked(int position, ResultAdapter resultAdapter) {
        AppLogger.logDebug("SST-SSA", "Result selected");
        Object item = resultAdapter.getItem(position);
        if (!(item instanceof Participant)) {
            return;
        }
        Participant participant = (Participant) item;
        selectResult(participant);
    }
}
