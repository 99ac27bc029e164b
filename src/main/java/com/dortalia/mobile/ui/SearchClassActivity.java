/*
 * Lets the user pick a competition from SessionStore's option tour and returns its code to the
 * launching screen. initContent builds the full list with buildResults(""). Each query change or
 * submit rebuilds the list from searchView's current text and replaces the adapter's items.
 * Tapping a competition wraps its JSON in a Competition and finishes with result code 2 and a
 * "competitionCode" extra. Tapping the section header does nothing.
 */
package com.dortalia.mobile.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;

import com.dortalia.mobile.R;

import adapter.SearchAdapter;

import app.api.JsonUtils;
import app.event.Competition;
import app.session.SessionStore;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This activity implements the competition search
 */
public class SearchClassActivity
		extends BaseWelcomeActivity
{
	/**
	 * Set in initContent; refreshResults reads the current query from it.
	 */
	private SearchView	searchView;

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
	 * Lists only competitions, read from SessionStore's option tour. Each entry is matched
	 * against its lowercased code and name joined by a space, so a query can span both. For
	 * example, code "C12" with name "Gran Premio" gives "c12 gran premio", which "12 gran"
	 * matches.
	 */
	private ArrayList buildResults(String search)
	{
		search = search.toLowerCase();

		ArrayList items = new ArrayList();

		/**
		 * Add competitions
		 */
		{
			final JSONArray comps = JsonUtils.optArray(SessionStore.getOptionTour().getDetails(), "competitions");

			final ArrayList competitions = new ArrayList();

			for(int i = 0; i < comps.length(); i++)
			{
				final JSONObject obj = JsonUtils.getObjectAt(comps, i);

				String text = (JsonUtils.getStringSafe(obj, "code").toLowerCase() + " "
					+ JsonUtils.getStringSafe(obj, "name").toLowerCase());

				// Any string contains "", so an empty query keeps every competition by either
				// test.
				boolean matches = text.contains(search) || search.length()==0;

				if (matches)
				{
					// The subtitle joins day, time, event_name and week_index; for example,
					// week_index 2 ends it with "(W2)". competition_url is stored on the item, but
					// the pick path reads only the content JSON.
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

					// openCompetition wraps this raw JSON in a Competition to get the code it
					// returns.
					item.setContent(obj);

					competitions.add(item);
				}
			}

			// The header goes into items before the sorted competitions, so sorting never moves it
			// out of first place.
			if (competitions.size()>0)
			{
				items.add(new SearchItem(null
					, SearchItem.ItemType.Section
					, null
					, getString(R.string.competitions)
					, null));
			}

			Collections.sort(competitions);
			items.addAll(competitions);
		}

		return items;
	}

	private void refreshResults()
	{
		// Reads the query from searchView rather than from the listener's argument.
		adapter.replaceItems(buildResults(searchView.getQuery().toString()));
	}

	/**
	 * called when a competition is chosen; returns its code to the caller
	 */
	private void openCompetition(
		final SearchItem item
	)
	{
		// Only the value from getCode is returned; nothing else about the competition is passed
		// back.
		final Competition competition = new Competition(item.getContent());

		final Intent data = new Intent();

		data.putExtra("competitionCode", competition.getCode());

		setResult(
			2
			, data
		);

		// finish runs right after setResult, so the caller receives code 2 together with the
		// extra.
		finish();
	}


	@Override
	protected void initContent()
	{
		configureToolbar(
			true
			, getString(R.string.search_by_class)
			, null
		);

		adapter = new SearchAdapter(
			this
			, buildResults("")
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
					if (isClickAllowed())
					{
						final SearchItem item
							= (SearchItem) adapter.getItem(position);

						// Only Competition items act; a Section header matches no case and is
						// ignored.
						switch (item.getType())
						{
							case Competition:
							{
								openCompetition(item);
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
