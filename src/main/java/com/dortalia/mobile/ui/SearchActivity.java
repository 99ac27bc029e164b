/*
 * Lets the user search the selected tour's athletes, horses and competitions, then open the chosen
 * entry. initContent builds the full list with buildResults(""), gives it to a SearchAdapter, and
 * wires the SearchView so that each text change or submit rebuilds the list from the current query
 * through refreshResults. Each build reads AppConfig.getSelectedTour() again, so the results
 * follow whichever tour is selected at that moment. A tapped athlete or horse is stored on the
 * tour and shown in ShowAsset. A tapped competition is first loaded asynchronously and then shown
 * in CompetitionActivity.
 */
package com.dortalia.mobile.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;

import com.dortalia.mobile.R;

import adapter.SearchAdapter;

import app.api.ApiClient;
import app.api.ApiFailure;
import app.api.CacheEntry;
import app.api.JsonUtils;
import app.api.ResultCallback;
import app.event.Competition;
import app.session.AppConfig;
import app.session.SessionStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity to search athletes, horses or competitions/classes.
 */
public class SearchActivity
		extends BaseWelcomeActivity
{
	/**
	 * Assigned in initContent. refreshResults reads its query, so it must not run before then.
	 */
	private SearchView	searchView;

	/**
	 * Created in initContent with the empty-query list. refreshResults swaps its items in place
	 * instead of creating a new adapter.
	 */
	private SearchAdapter	adapter;

	@Override
	protected int getLayoutId()
	{
		return R.layout.activity_search;
	}

	@Override
	protected boolean isCardUser()
	{
		return true;
	}

	@Override
	protected boolean hasPersonalAccount()
	{
		return true;
	}

	@Override
	protected void onRefresh()
	{
		super.onRefresh();
	}

	/**
	 * Builds the flat list the adapter shows: up to three groups, in the order athletes, horses,
	 * competitions. Each group gets a Section header item only when it is non-empty, and its items
	 * are sorted by SearchItem's ordering. The query is lowercased once here and compared with
	 * lowercased fields, so matching ignores case. Each result item keeps its raw JSON object as
	 * content for the click handlers.
	 */
	private ArrayList buildResults(String search)
	{
		search = search.toLowerCase();

		ArrayList items = new ArrayList();

		/**
		 * Add athletes
		 */
		{
			final ArrayList athletes = new ArrayList();

			final JSONArray array = JsonUtils.optArray(AppConfig.getSelectedTour().getDetails(), "athletes");

			for(int i = 0; i < array.length(); i++)
			{
				final JSONObject obj = JsonUtils.getObjectAt(array, i);

				// An empty query keeps every athlete; otherwise the name must contain the query as
				// a substring.
				if (JsonUtils.getStringSafe(obj, "name").toLowerCase().contains(search) || search.length()==0)
				{
					final SearchItem item = new SearchItem(
						search
						, SearchItem.ItemType.Athlete
						, null
						, JsonUtils.getStringSafe(obj, "name")
						, JsonUtils.getStringSafe(obj, "cy3")
					);

					athletes.add(item);

					item.setContent(obj);
				}
			}

			if (athletes.size()>0)
			{
				items.add(new SearchItem(null
					, SearchItem.ItemType.Section
					, null
					, getString(R.string.athletes)
					, null));
			}

			// Only the group list is sorted, after the header is already in items, so the header
			// stays at the top of its group.
			Collections.sort(athletes);

			items.addAll(athletes);
		}

		/**
		 * Add horses
		 */
		{
			final JSONArray horses = JsonUtils.optArray(AppConfig.getSelectedTour().getDetails(), "horses");

			final HashMap seenIds = new HashMap();
			final ArrayList horseItems = new ArrayList();

			for(int i = 0; i < horses.length(); i++)
			{
				final JSONObject obj = JsonUtils.getObjectAt(horses, i);

				// A horse matches on its lowercased hn value, or on its dn number in three
				// spellings tried in turn until one matches.
				final String name = JsonUtils.getStringSafe(obj, "hn").toLowerCase();
				final int dn = JsonUtils.getInt(obj, "dn");
				boolean matches = name.contains(search) || search.length()==0;

				// Example with dn 7: query "7" matches the plain form "7", "0007" first matches
				// the padded form "0007", and "#0007" matches only the "#0007" form. A dn with
				// more than four digits is never padded, so 12345 gives "12345" and "#12345".
				if (matches==false)
					matches = String.format("%d", dn).contains(search);
				if (matches==false)
					matches = String.format("%04d", dn).contains(search);
				if (matches==false)
					matches = String.format("#%04d", dn).contains(search);

				if (matches)
				{
					String id = JsonUtils.getStringSafe(obj, "id");
					// Only the first matching entry for each id string is kept; later entries with
					// the same id are skipped even when they also match. The stored index is never
					// read, so only the key's presence matters.
					if (seenIds.get(id)!=null)
						continue;

					seenIds.put(id, i);

					final SearchItem item = new SearchItem(
						search
						, SearchItem.ItemType.Horse
						, ""
						, JsonUtils.getStringSafe(obj, "hn")
						, String.format("#%04d", dn)
					);

					horseItems.add(item);
					item.setContent(obj);
				}
			}

			if (horseItems.size()>0)
			{
				items.add(new SearchItem(null
					, SearchItem.ItemType.Section
					, null
					, getString(R.string.horses)
					, null));
			}

			Collections.sort(horseItems);
			items.addAll(horseItems);
		}


		/**
		 * Add competitions
		 */
		{
			final JSONArray comps = JsonUtils.optArray(AppConfig.getSelectedTour().getDetails(), "competitions");

			final ArrayList competitionItems = new ArrayList();

			for(int i = 0; i < comps.length(); i++)
			{
				final JSONObject obj = JsonUtils.getObjectAt(comps, i);

				String text = (JsonUtils.getStringSafe(obj, "code").toLowerCase() + " "
					+ JsonUtils.getStringSafe(obj, "name").toLowerCase());

				// No empty-query case is needed here: String.contains("") is true, so an empty
				// query keeps every competition.
				boolean matches = text.contains(search);

				if (matches)
				{
					// The subtitle joins day, time, event_name and week_index; for example,
					// week_index 3 ends it with "(W3)".
					final SearchItem item = new SearchItem(
						search
						, SearchItem.ItemType.Competition
						, JsonUtils.getStringSafe(obj, "competition_url")
						, (JsonUtils.getStringSafe(obj, "code") + " - "
						+ JsonUtils.getStringSafe(obj, "name"))
						, (
						JsonUtils.getStringSafe(obj, "day")
							+ " "
							+ JsonUtils.getStringSafe(obj, "time")
							+" - "
							+ JsonUtils.getStringSafe(obj, "event_name")
							+ " (W" + JsonUtils.getInt(obj, "week_index") + ")"
					)
					);

					item.setContent(obj);

					competitionItems.add(item);
				}
			}

			if (competitionItems.size()>0)
			{
				items.add(new SearchItem(null
					, SearchItem.ItemType.Section
					, null
					, getString(R.string.competitions)
					, null));
			}

			Collections.sort(competitionItems);
			items.addAll(competitionItems);
		}

		return items;
	}

	/**
	 * Reads the query from searchView rather than from the listener's argument, then replaces the
	 * adapter's items with a fresh build.
	 */
	private void refreshResults()
	{
		final ArrayList items = buildResults(searchView.getQuery().toString());

		adapter.replaceItems(items);
	}

	/**
	 * called when we are launching a competition
	 */
	private void openCompetition(
		final SearchItem item
	)
	{
		// Progress is shown before the network call. On success hideProgress runs just before
		// CompetitionActivity is launched. Any other outcome goes to handleError with
		// RetryAction.Continue, and its return value becomes the callback's result.
		final Competition competition = new Competition(item.getContent());
		showProgress();

		{
			final CacheEntry entry = new CacheEntry(
				JsonUtils.getStringSafe(competition.getJson(), "competition_url"), CacheEntry.CacheType.Document);

			ApiClient.loadAsync(
				entry,
				new ResultCallback()
				{
					@Override
					public Object onResult(ApiFailure failure, CacheEntry[] results)
					{
						// Success needs no failure and exactly one cache entry. A null or
						// multi-entry result with no failure is also passed to handleError.
						if (failure==null
							&& results!=null
							&& results.length==1)
						{
							competition.setLiveData(results[0].getPayload());
							competition.refreshParticipants();
							// The Intent carries no extras, so the competition is handed over only
							// through AppConfig.setCurrentCompetition, which runs before
							// startActivity.
							AppConfig.setCurrentCompetition(competition);

							hideProgress();

							final Intent intent = new Intent(
								SearchActivity.this
								, CompetitionActivity.class);

							startActivity(intent);
							return null;
						}

						return handleError(failure, RetryAction.Continue);
					}
				}
			);
		}
	}

	@Override
	protected void initContent()
	{
		configureToolbar(
			true
			, getString(R.string.search_in_tour)
			, null
		);

		ArrayList items = buildResults("");

		adapter = new SearchAdapter(
			this
			, items
		);

		ListView lv = (ListView) findViewById(R.id.menuList);

		lv.setAdapter(adapter);

		searchView = (SearchView) findViewById(R.id.search1);

		searchView.setOnQueryTextListener(
			new androidx.appcompat.widget.SearchView.OnQueryTextListener()
			{
				@Override
				public boolean onQueryTextChange(String s)
				{
					refreshResults();

					// Returning false leaves the SearchView's default handling in place after the
					// list is rebuilt.
					return false;
				}

				@Override
				public boolean onQueryTextSubmit(String s)
				{
					refreshResults();

					return false;
				}
			});

		lv.setOnItemClickListener(
			new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(
					final AdapterView<?> parent
					, final View view
					, final int position
					, final long id
				)
				{
					// isClickAllowed gates every tap; when it returns false the tap is dropped.
					if (isClickAllowed())
					{
						final SearchItem item
							= (SearchItem) adapter.getItem(position);

						// Section headers match no case, so tapping one does nothing.
						switch (item.getType())
						{
							case Competition:
							{
								openCompetition(item);
							}
							break;
							case Athlete:
							case Horse:
							{
								// The tapped item is set as the tour's asset, and the tour is
								// saved to SessionStore before ShowAsset opens.
								AppConfig.getSelectedTour().setAsset(item);
								SessionStore.setAssetTour(AppConfig.getSelectedTour());
								openActivity(ShowAsset.class);
							}
							break;
						}
					}
				}
			});

		// open the search field with the keyboard focus on it
		searchView.requestFocus();
		searchView.setIconifiedByDefault(true);
		searchView.setFocusable(true);
		// setIconified(false) expands the field at start, even though iconified-by-default is set
		// just above.
		searchView.setIconified(false);
		searchView.requestFocusFromTouch();

	}

}
