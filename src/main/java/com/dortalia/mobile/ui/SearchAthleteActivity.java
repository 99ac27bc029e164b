/*
 * Lets the user pick one athlete from SessionStore's option tour and returns it to the screen that
 * launched this one. initContent fills a SearchAdapter with the full athlete list. Each query
 * change or submit rebuilds the list with buildAthleteResults and swaps it into the adapter.
 * Tapping an athlete stores it as the picked athlete in SessionStore, returns its JSON as the
 * "athlete" extra with result code 2, and closes the activity.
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
import app.session.SessionStore;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This activity implements the athlete search
 */
public class SearchAthleteActivity
		extends BaseWelcomeActivity
{
	/**
	 * Set in initContent; refreshResults reads the current query from it, so it must be assigned
	 * before any refresh.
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
	 * Uses the same athlete matching as the tour-wide search, but reads athletes from
	 * SessionStore's option tour. An empty query lists all athletes under one header. No
	 * matches gives an empty list with no header.
	 */
	private ArrayList buildAthleteResults(String search)
	{
		search = search.toLowerCase();

		ArrayList items = new ArrayList();

		/**
		 * Add athletes
		 */
		{
			final ArrayList athletes = new ArrayList();

			final JSONArray array = JsonUtils.optArray(SessionStore.getOptionTour().getDetails(), "athletes");

			for(int i = 0; i < array.length(); i++)
			{
				final JSONObject obj = JsonUtils.getObjectAt(array, i);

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

			Collections.sort(athletes);

			items.addAll(athletes);
		}

		return items;
	}

	private void refreshResults()
	{
		// Uses the query held by searchView rather than the text argument passed to the listener.
		adapter.replaceItems(buildAthleteResults(searchView.getQuery().toString()));
	}

	@Override
	protected void initContent()
	{
		configureToolbar(
			true
			, getString(R.string.search_athlete)
			, null
		);

		adapter = new SearchAdapter(
			this
			, buildAthleteResults("")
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

					// Returning false leaves the SearchView's default handling in place.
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

						// Taps on the section header are ignored: it holds no athlete.
						if (item.getType() == SearchItem.ItemType.Section)
						{
							return;
						}

						final Intent data = new Intent();

						// The pick is saved in two places: SessionStore, and the result Intent.
						// The Intent gets the JSON object's string form, so the caller has to
						// parse it back.
						SessionStore.setPickedAthlete(item);

						data.putExtra("athlete", item.getContent().toString());

						// Result code 2 is set only on this path, which lets the caller tell a
						// pick apart from leaving without one.
						setResult(
							2
							, data
						);

						finish();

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
