/*
 * Shows one asset of the tour held in SessionStore, an athlete or a horse, with its picture, its
 * entries grouped by show week, a price total and a follow button. buildResults starts from the
 * asset's key in the tour's entries map, joins each result to its competition, horse, athlete and
 * event entries, filters by search text and by past, present or future, and returns section rows
 * each followed by its sorted participant rows. The search box and the radio group both rebuild
 * the adapter through applyFilter. loadTourData decides whether following is offered and loads the
 * tour's subscriptions when it has none; each follow request reloads them so the button matches
 * the server. Tapping a row loads that competition's document and opens SelectVideoFinal for the
 * matching participant.
 */
package com.dortalia.mobile.ui;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;

import com.dortalia.mobile.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

import adapter.AssetAdapter;
import adapter.TimetableNode;
import app.api.ApiClient;
import app.api.ApiFailure;
import app.api.AppLogger;
import app.api.CacheEntry;
import app.api.JsonUtils;
import app.api.ResultCallback;
import app.event.Competition;
import app.event.Participant;
import app.event.SearchQuery;
import app.race.ui.HorseInfoList;
import app.race.ui.JsonCallback;
import app.session.AppConfig;
import app.session.SessionStore;

public class ShowAsset extends BaseWelcomeActivity {
  /**
   * Starts as Disabled, so until the subscriptions are known the button is shown disabled with the
   * follow label.
   */
  FollowState followState = FollowState.Disabled;
  private SearchItem asset;
  private Button followButton;
  private String subscriptionUrl;
  private RadioGroup filterGroup;
  private AssetAdapter resultAdapter;
  private SearchView searchView;
  private TextView totalView;
  /**
   * Filled by buildResults from the price fields of the results; it is written to the bottom label
   * only once, in initContent.
   */
  private double total;

  public void setTotal(double total) {
    this.total = total;
  }

  public void setSubscriptionUrl(String subscriptionUrl) {
    this.subscriptionUrl = subscriptionUrl;
  }

  public String getSubscriptionUrl() {
    return subscriptionUrl;
  }

  @Override
  protected int getLayoutId() {
    return R.layout.activity_show_asset;
  }

  @Override
  protected boolean hasPersonalAccount() {
    return true;
  }

  @Override
  protected boolean isCardUser() {
    return true;
  }

  @Override
  protected void initContent() {
    // The asset and the tour name both come from the session's asset tour, which must be set
    // before this screen opens.
    asset = SessionStore.getAssetTour().getAsset();
    configureToolbar(true, getString(asset.getType() == SearchItem.ItemType.Horse ? R.string.horse_detail : R.string.athlete_detail), SessionStore.getAssetTour().getName());

    // load follow button
    followButton = (Button) findViewById(R.id.btnFollow);
    // Hidden until updateFollowButton decides which of the three follow states to show.
    followButton.setVisibility(View.GONE);

    // segmented group
    filterGroup = (RadioGroup) findViewById(R.id.segmented2);

    // level top
    AppLogger.logDebug("SST-SHA", "Asset:" + asset.toString());
    ImageView picture = (ImageView) findViewById(R.id.picture1);
    TextView title = (TextView) findViewById(R.id.item_title);
    TextView subtitle = (TextView) findViewById(R.id.item_subtitle);

    // load data at top

    title.setText(asset.getName());
    subtitle.setText(asset.getCode());
    // Athletes show the flag found from their code; horses always show the same drawable.
    switch (asset.getType()) {
      case Athlete:
        picture.setImageResource(AppConfig.getFlagResource(asset.getCode()));

        break;
      case Horse:
        picture.setImageResource(R.drawable.fei_horse);

        break;
    }


    new Thread(new Runnable() {
      @Override
      public void run() {
        loadTourData();
      }
    }).run();


    // load items at list
    ArrayList<TimetableNode> results = buildResults("");

    // The first build uses an empty query, so only the checked period limits the rows.
    resultAdapter = new AssetAdapter(this, results);
    ListView listView = (ListView) findViewById(R.id.menuList);
    listView.setAdapter(resultAdapter);

    // levle bottom
    totalView = (TextView) findViewById(R.id.bTotal);
    // Shows the total computed by the buildResults call above with two decimals, for example 12.5
    // becomes "12.50" followed by the euro sign.
    totalView.setText(getString(R.string.total_prices) + String.format("%.2f", total) + "€");

    // search
    searchView = (SearchView) findViewById(R.id.search1);
    searchView.setQuery("", false);
    searchView.setOnQueryTextListener(new androidx.appcompat.widget.SearchView.OnQueryTextListener() {
      @Override
      public boolean onQueryTextSubmit(String query) {
        applyFilter();
        return false;
      }

      @Override
      public boolean onQueryTextChange(String newText) {
        applyFilter();
        return false;
      }
    });


    // listeners
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView parent, View v, int position, long id) {
        // Clicks are ignored while the base activity does not allow them.
        if (!isClickAllowed())
          return;
        TimetableNode node = (TimetableNode) resultAdapter.getItem(position);
        openParticipant(node);
      }
    };
    listView.setOnItemClickListener(itemClickListener);

    RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        applyFilter();
      }
    };
    filterGroup.setOnCheckedChangeListener(checkedChangeListener);

  }

  private void openParticipant(TimetableNode node) {

    showProgress();
    // The row's competition data holds the competition document URL. The participant is then found in
    // that document by entry id.
    ApiClient.loadAsync(new CacheEntry(JsonUtils.getStringSafe(node.getCompetitionData(), "competition_url"), CacheEntry.CacheType.Document), new ResultCallback() {
      @Override
      public Object onResult(ApiFailure error, CacheEntry[] results) {
        // Anything other than exactly one loaded document is passed to the base error handling
        // with the Continue action.
        if (error != null || results == null || results.length != 1) {
          return handleError(error, RetryAction.Continue);
        }
        JSONObject jsonCompetition = results[0].getPayload();
        AppLogger.logDebug("SST-SHA", "Loading competition:" + jsonCompetition);
        // The same document is passed as both the competition definition and its live data before
        // the participant list is refreshed from it.
        Competition competition = new Competition(jsonCompetition).setLiveData(jsonCompetition);
        competition.refreshParticipants();
        // The row's result "id" is matched against each participant's entry id; the first match
        // wins.
        final long entryId = JsonUtils.getLong(node.getResultData(), "id");
        Participant participant = null;
        for (Participant candidate : competition.getParticipants()) {
          if (candidate.getEntryId() == entryId) {
            participant = candidate;
            break;
          }
        }
        if (participant != null) {
          AppLogger.logDebug("SST-SHA", "Participant found");
          participant.loadMedia();
          // The next screen reads its data from static fields, so all three are set before it is
          // opened.
          SelectVideoFinal.videoList = HorseInfoList.buildInfoRows(participant);
          SelectVideoFinal.event = competition;
          SelectVideoFinal.selectedParticipant = participant;
          hideProgress();

          openActivity(SelectVideoFinal.class);
        } else {
          hideProgress();
          // The toast is posted to the UI thread because this callback is not assumed to run
          // there.
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              Toast.makeText(ShowAsset.this, getString(R.string.no_more_info), Toast.LENGTH_LONG).show();
            }
          });
        }
        return null;
      }
    });
  }

  /**
   * Returns section rows, each followed by its participant rows, and stores the price total as a
   * side effect. Any exception is logged and the rows collected so far are returned, with the
   * total left as it was.
   */
  private ArrayList<TimetableNode> buildResults(String query) {
    ArrayList<TimetableNode> results = new ArrayList<>();

    try {
      double total = 0.0;

      // prepare filter query
      String filter = query.toLowerCase().trim();

      // prepare date filter: -1 past, 0 present, 1 future
      int period;
      // The radio2 case falls through into default, so both the present button and no checked
      // button give period 0.
      switch (filterGroup.getCheckedRadioButtonId()) {
        case R.id.radio1:
          AppLogger.logDebug("SST-SHA", "past");
          period = -1;
          break;
        case R.id.radio2:
          AppLogger.logDebug("SST-SHA", "present");
        default:
          period = 0;
          break;
        case R.id.radio3:
          AppLogger.logDebug("SST-SHA", "future");
          period = 1;
          break;
      }

      // prepare main key
      String mainKey;
      // Athletes are keyed by "c_ath:" plus their id. Horses are keyed by "c_dn:" plus dn, or
      // dorsal_number when dn reads as 0; for example dn 0 and dorsal_number 57 give "c_dn:57".
      if (asset.getType() == SearchItem.ItemType.Athlete)
        mainKey = "c_ath:" + JsonUtils.getInt(asset.getContent(), "id");
      else {
        int dn;
        dn = JsonUtils.getInt(asset.getContent(), "dn");
        if (dn == 0)
          dn = JsonUtils.getInt(asset.getContent(), "dorsal_number");
        mainKey = "c_dn:" + dn;
      }
      AppLogger.logDebug("SST-SHA", "Main key is " + mainKey + " from " + asset.getContent());

      // load participants
      HashMap<String, SearchQuery> entries = SessionStore.getAssetTour().getEntries();
      SearchQuery searchQuery = entries.get(mainKey);
      // A missing entry becomes an empty query, so the asset simply shows no rows.
      if (searchQuery == null)
        searchQuery = new SearchQuery(mainKey, null, new JSONObject());

      // load results from main key
      HashMap<String, TimetableNode> showMap = new HashMap<>();
      ArrayList<TimetableNode> sections = new ArrayList<>();
      if (searchQuery.getResults() != null) {
        // The date filter compares the result's "esd" text against this string, so it relies on
        // the dates sharing the same year-month-day layout.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        AppLogger.logDebug("SST-SHA", "initial list:" + searchQuery.getResults().size());
        for (JSONObject result : searchQuery.getResults()) {
          String competitionKey = String.format("comp:%d", JsonUtils.getInt(result, "cp"));
          String price = JsonUtils.getStringSafe(result, "pr");
          // Prices are summed before any lookup, filter or period check, so the total covers every
          // result of the asset; "12.50€" adds 12.5, and text that fails to parse is skipped.
          if (price.length() > 0)
            try {
              total = total + Double.parseDouble(price.replaceAll("€", ""));
            } catch (Throwable throwable) {
            }
          // Each result must resolve its competition, horse, athlete and event entries; if any one
          // is missing the result is logged and dropped.
          JSONObject competitionData = lookupEntryObject(entries, competitionKey);
          if (competitionData == null) {
            AppLogger.logWarning("SST-SHA", "Competition not found:" + competitionKey);
            continue;
          }

          String horseKey = String.format("dn:%d", JsonUtils.getInt(result, "dn"));
          JSONObject horseData = lookupEntryObject(entries, horseKey);
          if (horseData == null) {
            AppLogger.logWarning("SST-SHA", "Horse not found:" + horseKey);
            continue;
          }

          String athleteKey = String.format("ath:%d", JsonUtils.getInt(result, "ath"));
          JSONObject riderData = lookupEntryObject(entries, athleteKey);
          if (riderData == null) {
            AppLogger.logWarning("SST-SHA", "Athlete  not found:" + athleteKey);
            continue;
          }


          String eventKey = String.format("ev:%d", JsonUtils.getInt(competitionData, "event_id"));
          JSONObject eventData = lookupEntryObject(entries, eventKey);

          if (eventData == null) {
            AppLogger.logWarning("SST-SHA", "Show not found " + eventKey);
            continue;
          }

          // build section
          TimetableNode section = showMap.get(eventKey);
          // One section per event key; it is created before the filters run, so an event whose
          // results are all filtered out still has a section object.
          if (section == null) {
            // The heading is the formatted week string for the event's week followed by " - " and
            // the competition's event name.
            section = new TimetableNode(TimetableNode.NodeType.Section, String.format(getString(R.string.week_n), JsonUtils.getInt(eventData, "week")) + " - " + JsonUtils.getStringSafe(competitionData, "event"));
            section.setOrder(JsonUtils.getInt(eventData, "week"));
            sections.add(section);
            showMap.put(eventKey, section);
          }

          // filter items
          if (filter.length() != 0) {
            boolean matches = false;

            String[] candidates = new String[5];
            candidates[0] = JsonUtils.getStringSafe(competitionData, "name").toLowerCase();
            candidates[1] = JsonUtils.getStringSafe(horseData, "dorsal").toLowerCase();
            candidates[2] = JsonUtils.getStringSafe(horseData, "name").toLowerCase();
            candidates[3] = JsonUtils.getStringSafe(competitionData, "class").toLowerCase();
            candidates[4] = JsonUtils.getStringSafe(competitionData, "event").toLowerCase();
            for (String source : candidates) {
              if (source.contains(filter)) {
                matches = true;
                break;
              }
            }
            if (!matches)
              continue;
          }

          // compare scheduled date with today
          int dateOrder = JsonUtils.getStringSafe(result, "esd").compareTo(today);
          if (dateOrder < 0)
            dateOrder = -1;
          else if (dateOrder > 0)
            dateOrder = 1;
          if (dateOrder != period)
            continue;

          // prepare node
          TimetableNode node = new TimetableNode(TimetableNode.NodeType.Participant, null);
          section.addChild(node);
          node.setResultData(result);
          node.setRiderData(riderData);
          node.setHorseData(horseData);
          node.setCompetitionData(competitionData);
          node.setScheduledTime(JsonUtils.getStringSafe(result, "esd"));
          // Participant rows carry the event week as their order, the same value as their section.
          node.setOrder(JsonUtils.getInt(eventData, "week"));
          node.buildResultText();
        }
      }

      AppLogger.logDebug("SST-SHA", sections.size() + " sections");

      // now sort subsections
      Collections.sort(sections, new Comparator<TimetableNode>() {
        // Sections are ordered by week, and sections of the same week by key.
        public int compareSections(TimetableNode lhs, TimetableNode rhs) {
          int first = Integer.compare(lhs.getOrder(), rhs.getOrder());
          if (first != 0)
            return first;

          return lhs.getKey().compareTo(rhs.getKey());
        }

        @Override
        public int compare(TimetableNode o1, TimetableNode o2) {
          return compareSections(o1, o2);
        }
      });


      // now build results
      for (TimetableNode section : sections) {
        // Sections whose child list is null are left out of the output.
        if (section.getChildren() == null)
          continue;

        results.add(section);

        // now sort nodes
        Collections.sort(section.getChildren(), new Comparator<TimetableNode>() {
          public int compareTimes(TimetableNode lhs, TimetableNode rhs) {
            return lhs.getScheduledTime().compareTo(rhs.getScheduledTime());
          }

          @Override
          public int compare(TimetableNode o1, TimetableNode o2) {
            return compareTimes(o1, o2);
          }
        });
        results.addAll(section.getChildren());
      }

      AppLogger.logDebug("SST-SHA", results.size() + " items");
      setTotal(total);


    } catch (Throwable throwable) {
      AppLogger.logError("SST-SHA", throwable.getMessage(), throwable);
    }

    return results;
  }

  /**
   * Returns null when the key is absent, which the caller treats as a missing entry.
   */
  private JSONObject lookupEntryObject(HashMap<String, SearchQuery> entries, String key) {
    SearchQuery entry = entries.get(key);
    if (entry == null)
      return null;

    return entry.getJson();
  }

  private void applyFilter() {
    // Rebuilds the rows from the current query and the checked period; the total label is not
    // updated here.
    resultAdapter.setItems(buildResults(searchView.getQuery().toString()));
  }

  private void loadTourData() {

    // load personal data...subscription, etc.
    SessionStore.updateFollow(SessionStore.getAssetTour().getId(), SessionStore.getAssetTour().getAsset().getKey(), JsonUtils.getInt(SessionStore.getAssetTour().getAsset().getContent(), "rev"));

    // logged in?
    if (!SessionStore.isLoggedIn() || (SessionStore.getUserId() != 451470 && !SessionStore.getAssetTour().getStatus().equalsIgnoreCase("live"))) {
      // nope...
      updateFollowButton();
      return;
    }

    setSubscriptionUrl("tour/" + SessionStore.getAssetTour().getId() + "/user/subscription");

    // if we have no subscription information, load it
    if (SessionStore.getAssetTour().getSubscriptions() == null)
      loadSubscriptions();
    else
      refreshFollowState();
  }

  private void loadSubscriptions() {
    fetchFromServer(getSubscriptionUrl(), new JsonCallback() {
      @Override
      public void onJsonReceived(JSONObject result) {
        // The fetched subscriptions replace the tour's copy, and the button state is worked out
        // again from them.
        SessionStore.getAssetTour().setSubscriptions(JsonUtils.getObject(result, "subscriptions"));
        Log.i("SST-SHA", "Update follow:" + JsonUtils.getObject(result, "subscriptions"));

        refreshFollowState();
      }
    });
  }

  private void refreshFollowState() {
    if (isFollowing()) {
      followState = FollowState.Unfollow;
    } else {
      followState = FollowState.Follow;
    }

    updateFollowButton();
  }

  private boolean isFollowing() {
    String key = asset.getKey();
    Log.i("SST-SHA", "follow key:" + key);
    JSONObject subscriptions = SessionStore.getAssetTour().getSubscriptions();
    // A subscription counts when the subscriptions object has the asset's key; a null object here
    // would throw, so the subscriptions must be loaded first.
    return subscriptions.has(key);
  }

  private void updateFollowButton() {
    AppLogger.logDebug("SST-SHA", "tour status:" + SessionStore.getAssetTour().getStatus());

    // The button is changed inside runOnUiThread, so this can be called from network callbacks.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        switch (followState) {
          case Follow:
            followButton.setEnabled(true);
            followButton.setText(getString(R.string.follow));
            followButton.setVisibility(View.VISIBLE);
            // A fresh listener is set on every update, so a click always sends the action matching
            // the label shown.
            followButton.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                follow();
              }
            });
            break;
          case Unfollow:
            followButton.setEnabled(true);
            followButton.setText(getString(R.string.unfollow));
            followButton.setVisibility(View.VISIBLE);
            followButton.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                sendFollowRequest("delete");
              }
            });
            break;
          // Disabled leaves the button visible but not clickable, with no new listener set.
          default:
            followButton.setEnabled(false);
            followButton.setText(getString(R.string.follow));
            followButton.setVisibility(View.VISIBLE);
            break;
        }
      }
    });

  }

  private void follow() {
    sendFollowRequest("add");
  }

  public enum FollowState {
    Follow,
    Unfollow,
    Disabled,
  }

  /**
   * Sends "add" or "delete" with the athlete id, or the horse's dn falling back to dorsal_number,
   * the same fallback used for the list key.
   */
  private void sendFollowRequest(String action) {
    showProgress();

    JSONObject params = new JSONObject();
    JsonUtils.putString(params, "action", action);
    switch (asset.getType()) {
      case Athlete:
        JsonUtils.putLong(params, "athlete", JsonUtils.getLong(asset.getContent(), "id"));
        break;
      case Horse: {
        Log.i("SST-SHA", asset.getContent().toString());
        long horseId = JsonUtils.getLong(asset.getContent(), "dn");
        if (horseId == 0)
          horseId = JsonUtils.getLong(asset.getContent(), "dorsal_number");
        JsonUtils.putLong(params, "horse", horseId);
        break;
      }

    }

    // After the server replies, the subscriptions are fetched again so the button reflects the new
    // state rather than a guess.
    postToServer("tour/" + SessionStore.getAssetTour().getId() + "/user/subscribe", params, new JsonCallback() {
      @Override
      public void onJsonReceived(JSONObject result) {
        // reload
        loadSubscriptions();
      }
    });

  }


}
