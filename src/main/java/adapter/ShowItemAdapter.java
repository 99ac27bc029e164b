/*
 * Renders a mixed list in two layouts. Announcement rows use announcement_item, with the
 * announcement's own background colour and two messages. Every other item is treated as a Show and
 * uses show_item, with its description, week label and date range.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.event.Announcement;
import app.event.Show;

import com.dortalia.mobile.R;

import java.util.ArrayList;

/**
 * Show list adapter
 */
public class ShowItemAdapter extends ArrayAdapter {
	/**
	 * The list holds the tour's Announcement objects followed by its Show objects.
	 */
	private final Context   context;
	private       ArrayList items;

	public ShowItemAdapter(Context context, ArrayList items) {
		super(context, R.layout.show_item, items);
		this.context = context;
		this.items   = items;
	}

	/**
	 * The instanceof test is the only type check, so the list must hold only Announcement and Show
	 * objects; anything else fails the cast with ClassCastException.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		 LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 Object         item     = items.get(position);
		 View           rowView;

		 if (item instanceof Announcement) {
			 Announcement ann = (Announcement) item;
			 rowView         = inflater.inflate(R.layout.announcement_item, parent, false);
			 // The colour is set on the inflated row itself, so each announcement row can have its
			 // own colour.
			 rowView.setBackgroundColor(ann.getBackgroundColor());
			 TextView message = (TextView) rowView.findViewById(R.id.item_title);
			 message.setText(ann.getMessage());
			 TextView second  = (TextView) rowView.findViewById(R.id.item_subtitle);
			 second.setText(ann.getSecondaryMessage());
			 return rowView;
		 }

		 // Anything else is a Show. The description already falls back to the name.
		 Show show = (Show) item;
		 rowView  = inflater.inflate(R.layout.show_item, parent, false);

		 TextView title = (TextView) rowView.findViewById(R.id.item_title);
		 title.setText(show.getDescription());

		 TextView week  = (TextView) rowView.findViewById(R.id.item_subtitle);
		 week.setText(show.getWeekLabel());

		 TextView dates = (TextView) rowView.findViewById(R.id.item_date);
		 dates.setText(show.getDateRange());

		 return rowView;
	}
}
