/*
 * Builds the follow list from the subscriptions object of SessionStore's option tour. It keeps
 * entries whose "type" is "athlete" or "horse", ignoring case, and drops all other types. Athletes
 * come first, then horses, and each group gets a TextHolder heading only when it is non-empty. A
 * tap makes the option tour the asset tour, wraps the entry in a SearchItem as its asset and opens
 * ShowAsset. onRefresh rebuilds the list from the store.
 */
package com.dortalia.mobile.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dortalia.mobile.R;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

import adapter.FollowAdapter;
import app.api.AppLogger;
import app.api.JsonUtils;
import app.race.ui.TextHolder;
import app.session.SessionStore;

/**
 * Lists athletes and horses taken from the option tour's JSON. Tapping one opens ShowAsset.
 */
public class SelectFollower extends BaseWelcomeActivity {
	
    /**
     * Created in initContent. refreshList, and onRefresh through it, call setItems on this
     * adapter, so they need initContent to have run first.
     */
    private FollowAdapter adapter;

    /**
     * Example: {a: type "Horse", b: type "athlete", c: type "rider"} yields [athletes heading, b,
     * horses heading, a]. Within a group, entries follow the order of keys().
     */
    private ArrayList buildFollowerList() {
        ArrayList<JSONObject> horseList = new ArrayList<>();
        ArrayList<JSONObject> athleteList = new ArrayList<>();
        JSONObject entries = SessionStore.getOptionTour().getSubscriptions();
        Iterator<String> keys = entries.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject entry = JsonUtils.getObject(entries, key);
            String type = JsonUtils.getStringSafe(entry, "type");
            if (type.equalsIgnoreCase("athlete"))
                athleteList.add(entry);
            else if (type.equalsIgnoreCase("horse"))
                horseList.add(entry);
        }

        ArrayList<Object> finalList = new ArrayList<>();
        if (athleteList.size() > 0)
            finalList.add(new TextHolder(getString(R.string.athletes)));

        finalList.addAll(athleteList);

        if (horseList.size() > 0)
            finalList.add(new TextHolder(getString(R.string.horses)));

        finalList.addAll(horseList);
        return finalList;
    }

    private void refreshList() {
		adapter.setItems(buildFollowerList());
	}

    @Override
    protected int getLayoutId() {
        return R.layout.activity_select_follower;
    }

	@Override
	protected boolean isCardUser() {
		return true;
	}

	@Override
	protected boolean hasPersonalAccount() {
		return true;
	}

	@Override
	protected void onRefresh() {
		refreshList();
	}

	@Override
	protected void initContent() {
		configureToolbar(true, getString(R.string.select_follower_title), null);
	
		adapter = new FollowAdapter(this, buildFollowerList(), this);
		ListView menu = (ListView) findViewById(R.id.menuList);
		menu.setAdapter(adapter);
		menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// Heading rows are TextHolder objects, so the instanceof check leaves taps on them
				// without effect.
				if (isClickAllowed()) {
					Object selectedItem = adapter.getItem(position);
					if (selectedItem instanceof JSONObject) {
						// The option tour becomes the asset tour first, so setAsset below
						// applies to it.
						SessionStore.setAssetTour(SessionStore.getOptionTour());
						AppLogger.logDebug("SST-SFL", "new asset:" + selectedItem);
						SearchItem searchItem = new SearchItem((JSONObject)selectedItem);
						SessionStore.getAssetTour().setAsset(searchItem);
						openActivity(ShowAsset.class);
					}
				}
			}
		});
	}

}
