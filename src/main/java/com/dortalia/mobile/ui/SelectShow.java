/*
 * Shows the selected tour's broadcasts and shows in one list. A show row becomes AppConfig's
 * selected show and opens SelectEvent. An announcement row with a non-empty URL is opened through
 * an ACTION_VIEW intent. The screen is reloadable: onReloadSelected reloads the tour and rebuilds
 * the list on the UI thread.
 */
package com.dortalia.mobile.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dortalia.mobile.R;

import java.util.ArrayList;

import adapter.ShowItemAdapter;
import app.api.ApiFailure;
import app.api.AppLogger;
import app.event.Announcement;
import app.event.Show;
import app.event.ResponseCallback;
import app.session.AppConfig;

public class SelectShow extends BaseWelcomeActivity {

	private void loadShows() {

		// Broadcasts are added before shows, so announcements always head the list.
		ArrayList<Object> list = new ArrayList<Object>();
		ArrayList<Announcement> broadcastList = (ArrayList<Announcement>) AppConfig.getSelectedTour().getBroadcasts();
		for(Announcement ann : broadcastList) {
			list.add(ann);
		}
		for (Show s : (ArrayList<Show>) AppConfig.getSelectedTour().getShows()) {
			list.add(s);
		}
		AppLogger.logDebug("SST-SSA", "list:"+list.size());
		// Each call builds a new adapter and click listener, which is how a reload replaces the
		// rows.
		final ShowItemAdapter adapter = new ShowItemAdapter(this, list);
		ListView menu = (ListView) findViewById(R.id.menuList);
		menu.setAdapter(adapter);
		menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				try {
					if (isClickAllowed()) {
						Object selected = adapter.getItem(position);
						if (selected instanceof Show) {
							showProgress();
							AppConfig.setSelectedShow((Show) selected);
							startActivity(new Intent(SelectShow.this, SelectEvent.class));
						} else if (selected instanceof Announcement) {
							Announcement ann  = (Announcement) selected;
							if (ann.getUrl().length() > 0) {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse(ann.getUrl()));
								startActivity(intent);
							}
						}
					}
				} catch (Exception e) {
					// An exception thrown while handling a tap is logged as a warning with its
					// message, and that tap is dropped.
					AppLogger.logWarning("SST-SSA", e.getMessage());
				}
			}
		});
		configureToolbar(true, getString(R.string.shows_title), AppConfig.getSelectedTour().getName());
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_select_show;
	}

	@Override
	protected void onReloadSelected() {
		// The list is rebuilt whether or not the reload failed; the error is only logged.
		AppConfig.getSelectedTour().reload(new ResponseCallback() {
			
			@Override
			public void onResponse(ApiFailure error, Object data) {
				AppLogger.logDebug("SST-SSA", "error:"+error);
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						loadShows();
					}
				});
			}
		});
		
	}

	@Override
	protected void initContent() {
		setReloadable(true);
		loadShows();
	}

}
