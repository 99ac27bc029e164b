/*
 * Builds one tour_item row per Tour. It copies the thumbnail drawable, name, status text and
 * colour, and start date straight from the Tour's getters. It keeps no state besides the context
 * and the list.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.event.Tour;

import com.dortalia.mobile.R;

import java.util.List;

/**
 * Tour list adapter: thumbnail, name, status text in its status colour and start date.
 */
public class TourAdapter extends ArrayAdapter {
	private final Context context;
	private       List    items;

	public TourAdapter(Context context, List items) {
		super(context, R.layout.tour_item, items);
		this.context = context;
		this.items   = items;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		 LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 // Every item is cast to Tour, so the list must hold nothing else or getView throws
		 // ClassCastException.
		 Tour           tour     = (Tour) items.get(position);
		 View           rowView = inflater.inflate(R.layout.tour_item, parent, false);

		 ImageView thumbnail = (ImageView) rowView.findViewById(R.id.item_image);
		 // The drawable is taken ready-made from the Tour; no image loading happens here, unlike
		 // the ImageLoader thumbnails in MediaAdapter.
		 thumbnail.setImageDrawable(tour.getThumbnail());

		 TextView  title     = (TextView) rowView.findViewById(R.id.item_title);
		 title.setText(tour.getName());

		 // An unknown status leaves the text null and the colour 0, so nothing shows.
		 TextView  status    = (TextView) rowView.findViewById(R.id.item_status);
		 status.setText(tour.getStatusText());
		 status.setTextColor(tour.getStatusColor());

		 TextView  date      = (TextView) rowView.findViewById(R.id.item_date);
		 date.setText(tour.getStartDate());

		 return rowView;
	}
}
