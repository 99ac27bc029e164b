/*
 * Shows a tour schedule as one flat list of mixed rows. flatten turns each day into a day header,
 * then that day's unscheduled competitions, then each arena group followed by its own
 * competitions. getView chooses a layout by each element's runtime type, so the list passed to the
 * constructor is expected to come from flatten or have the same shape. Competition rows show the
 * name, event name, code, upper-cased status in its own colour, an optional time and a type label.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.api.AppLogger;
import app.event.ArenaGroup;
import app.event.Competition;
import app.event.TourDay;

import com.dortalia.mobile.R;

import java.util.ArrayList;

/**
 * Tour event adapter
 */
public class CompetitionAdapter extends ArrayAdapter {
	private final Context   context;
	private       ArrayList items;
	
	public CompetitionAdapter(Context context, ArrayList items) {
		super(context, R.layout.competition_item, items);
		this.context = context;
		this.items   = items;
		
		AppLogger.logDebug("SST-TRD", "Elements:" + items.size());

	}
	
	/**
	 * Flat events structure
	 * @param days days
	 * @return days, arena groups and competitions in one flat list
	 */
	public static ArrayList flatten(ArrayList days) {
		// Order is kept: a day with two unscheduled competitions and one arena of three gives day,
		// 2 competitions, arena, 3 competitions, seven entries in all.
		ArrayList result = new ArrayList(); 
		for(TourDay day: (ArrayList<TourDay>) days) {
			result.add(day);
			for(Competition event: (ArrayList<Competition>) day.getUnscheduled())
				result.add(event);
			for(ArenaGroup court: (ArrayList<ArenaGroup>) day.getArenas()) {
				result.add(court);
				for(Competition event: (ArrayList<Competition>) court.getCompetitions())
					result.add(event);
			}
				
		}
		return result;
	} 
	
	public View getView(int position, View convertView, ViewGroup parent) {
		 LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 Object         item   = items.get(position);
		 TextView       title;
		 View           rowView;
		 
		 // Day and arena group entries become header rows and return early.
		 if (item instanceof TourDay) {
			 TourDay day = (TourDay) item;
			 rowView    = inflater.inflate(R.layout.day_item, parent, false);
			 title       = (TextView) rowView.findViewById(R.id.item_title);
			 title.setText(day.getDay());
			 return rowView;
		 } 
		 if (item instanceof ArenaGroup) {
			 ArenaGroup court = (ArenaGroup) item;
			 rowView         = inflater.inflate(R.layout.court_item, parent, false);
			 title            = (TextView) rowView.findViewById(R.id.item_title);
			 title.setText(court.getTitle());
			 return rowView;
		 } 	 
		 
		 // Any element that is neither a day nor an arena group is cast to Competition; another
		 // type throws ClassCastException.
		 Competition competition = (Competition) item;
		 rowView                = inflater.inflate(R.layout.competition_item, parent, false);
		 
		 TextView   title1 = (TextView) rowView.findViewById(R.id.item_title);
		 title1.setText(competition.getName());
		 
		 TextView   title2 = (TextView) rowView.findViewById(R.id.item_title2);
		 title2.setText(competition.getEventName());
		 
		 TextView   code = (TextView) rowView.findViewById(R.id.item_code);
		 code.setText(competition.getCode());
		 
		 TextView   status = (TextView) rowView.findViewById(R.id.item_status);
		 // getStatus must not return null here, because the result is upper-cased.
		 status.setText(competition.getStatus().toUpperCase());
		 status.setTextColor(competition.getStatusColor());
		
		 TextView   time = (TextView) rowView.findViewById(R.id.item_time);
		 time.setText(competition.getTime());
		 // The time view is hidden when the time string is empty, so rows without a time take up
		 // less height.
		 if (competition.getTime().length()>0)
			 time.setVisibility(View.VISIBLE);
		 else
			 time.setVisibility(View.GONE);
		 
		 // The title variable is reused here to fill the scale label.
		 title = (TextView) rowView.findViewById(R.id.item_scale);
		 title.setText(competition.getTypeLabel());

		 return rowView;
	}
	
}
