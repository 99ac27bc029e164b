/*
 * Builds one flat appointment list from SessionStore's appointment data. Every row is a JSONObject
 * tagged with "@type" as "section", "reserved", "days" or "available". selectedDay filters the
 * slot rows and marks the matching day, and selectDay sets it and rebuilds. Cancelling or booking
 * first asks for confirmation in a dialog, then calls deleteFromServer or postToServer under the
 * appointments URL. After that, reloadAppointments refreshes the stored data and clears the day
 * filter.
 */
package com.dortalia.mobile.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dortalia.mobile.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import adapter.AppointmentAdapter;
import app.api.AppLogger;
import app.api.JsonUtils;
import app.race.ui.JsonCallback;
import app.session.SessionStore;

/**
 * Screen listing reserved appointments, selectable days and time slots, all rebuilt from the
 * appointment data held in SessionStore.
 */
public class SelectAppointment extends BaseWelcomeActivity {

	private ListView listView;
	private AppointmentAdapter adapter;

	/**
	 * A null value means no day is chosen: every day is marked unselected and all available slots
	 * are listed. When set, it is compared case-insensitively with each item's "day".
	 */
	String selectedDay = null;

	/**
	 * Refetches the stored appointments URL, replaces the appointment data, then rebuilds the list
	 * on the UI thread.
	 */
	private void reloadAppointments() {
		String url = SessionStore.getAppointmentsUrl();
		fetchFromServer(url, new JsonCallback() {

			@Override
			public void onJsonReceived(JSONObject json) {
				SessionStore.setAppointmentData(json);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// The filter is cleared before rebuilding, so the rebuilt list shows every
						// slot of the fresh data and marks no day as selected.
						selectedDay = null;
						adapter.replaceAppointments(buildItems());
					}
				});
			}
		});
	}

	private JSONObject createSection(String name) {
		JSONObject section = new JSONObject();
		JsonUtils.putString(section, "@type", "section");
		JsonUtils.putString(section, "title", name);
		return section;
	}

	private static void appendItems(JSONObject data, ArrayList<JSONObject> filteredList, String type) {
		JSONArray list = JsonUtils.optArray(data, type);
		for (int i = 0; i < JsonUtils.lengthOf(list); i++) {
			JSONObject item = JsonUtils.getObjectAt(list, i);
			JsonUtils.putString(item, "@type", type);
			filteredList.add(item);
		}
	}
	
	/**
	 * The order is fixed: confirmed header, reserved rows, days header, day rows, slots header,
	 * slot rows. Example: with selectedDay "Tue", days Mon and Tue, and slots on "mon", "tue" and
	 * "TUE", Mon gets selected 0, Tue gets selected 1, and only the two Tue slots follow the slots
	 * header.
	 */
	private ArrayList buildItems() {
		JSONObject data = SessionStore.getAppointmentData();
		AppLogger.logDebug("SST-SOR", data.toString());

		ArrayList<JSONObject> filteredList = new ArrayList<JSONObject>();
		filteredList.add(createSection(getString(R.string.appointment_confirmed_appointments)));
		appendItems(data, filteredList, "reserved");

		filteredList.add(createSection(getString(R.string.appointment_available_days)));
		
		JSONArray list = JsonUtils.optArray(data, "days");
		for (int i = 0; i < JsonUtils.lengthOf(list); i++) {
			JSONObject item = JsonUtils.getObjectAt(list, i);
			boolean selected = selectedDay != null && JsonUtils.getStringSafe(item, "day").equalsIgnoreCase(selectedDay);
			// The selection flag is stored as the number 1 or 0 through putLong, not as a boolean.
			JsonUtils.putLong(item, "selected", selected?1:0);
			JsonUtils.putString(item, "@type", "days");
			filteredList.add(item);
		}
		
		filteredList.add(createSection(getString(R.string.appointment_available_slots)));
		// With a day chosen, only slots whose "day" matches it ignoring case are added. Otherwise
		// appendItems adds every slot.
		if (selectedDay != null) {
			JSONArray slots = JsonUtils.optArray(data, "available");
			for (int i = 0; i < JsonUtils.lengthOf(slots); i++) {
				JSONObject item = JsonUtils.getObjectAt(slots, i);
				String timeSlotDate = JsonUtils.getStringSafe(item, "day");
				if (timeSlotDate.equalsIgnoreCase(selectedDay)) {
					JsonUtils.putString(item, "@type", "available");
					filteredList.add(item);
				}
			}
		} else {
			appendItems(data, filteredList, "available");
		}
		return filteredList;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_select_appointment;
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
	}

	@Override
	protected void initContent() {
		configureToolbar(true, getString(R.string.appointment_list), null);

		adapter = new AppointmentAdapter(this, buildItems(), this);
		listView = (ListView) findViewById(R.id.menuList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				if (isClickAllowed()) {
				}
			}
		});
	}

	/**
	 * The "TIMESLOT" placeholder in appointment_quest1 becomes "day time_start - time_end", for
	 * example "Mon 10:00 - 10:30". On yes, the target is the appointments URL plus "/" and the
	 * integer "id", so id 42 gives ".../42". The list reloads once the server's JSON arrives.
	 */
	public void cancelAppointment(final JSONObject appointment) {
		AlertDialog.Builder builder = new AlertDialog.Builder(SelectAppointment.this);
		builder.setMessage(getString(R.string.appointment_quest1).replace("TIMESLOT",JsonUtils.getStringSafe(appointment, "day") + " " + JsonUtils.getStringSafe(appointment, "time_start") + " - " + JsonUtils.getStringSafe(appointment, "time_end")));
		builder.setTitle(R.string.appointment_confirmation);
		builder.setCancelable(true);
		builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				String url = SessionStore.getAppointmentsUrl() + "/" + JsonUtils.getInt(appointment, "id");
				deleteFromServer(url, new JsonCallback() {
					
					@Override
					public void onJsonReceived(JSONObject json) {
						reloadAppointments();
					}
				});
			}
		});

		builder.create().show();

	}

	/**
	 * Uses the same confirmation flow with appointment_quest2. On yes, only the first entry of the
	 * slot's "desks" array is used: desks with ids 7 and 9 post an empty JSON body to ".../7". A
	 * slot without desks does nothing after the dialog closes.
	 */
	public void bookDesk(final JSONObject slot) {

		AlertDialog.Builder builder = new AlertDialog.Builder(SelectAppointment.this);
		builder.setMessage(getString(R.string.appointment_quest2).replace("TIMESLOT",JsonUtils.getStringSafe(slot, "day") + " " + JsonUtils.getStringSafe(slot, "time_start") + " - " + JsonUtils.getStringSafe(slot, "time_end")));
		builder.setTitle(R.string.appointment_confirmation);
		builder.setCancelable(true);
		builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				JSONArray deskList = JsonUtils.optArray(slot, "desks");
				if (JsonUtils.lengthOf(deskList)>0) {
					JSONObject deskRef = JsonUtils.getObjectAt(deskList, 0);
					String url = SessionStore.getAppointmentsUrl()+"/"+JsonUtils.getInt(deskRef, "id");
					AppLogger.logDebug("SST-SOR", "url:"+url+"=>"+deskRef);
					postToServer(url, new JSONObject(), new JsonCallback() {
						
						@Override
						public void onJsonReceived(JSONObject json) {
							reloadAppointments();
						}
					});
				}
			}
		});

		builder.create().show();
		
	}
	
	/**
	 * Sets the day filter and rebuilds the whole list. There is no toggle, so tapping the same day
	 * again keeps it selected.
	 */
	public void selectDay(JSONObject dayItem) {
		selectedDay = JsonUtils.getStringSafe(dayItem, "day");
		AppLogger.logDebug("SST-SOR", "selected day:"+selectedDay);
		adapter.replaceAppointments(buildItems());
	}

}
