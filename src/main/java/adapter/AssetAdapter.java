/*
 * Builds one list row per TimetableNode in the adapter's list. Section nodes become a single-title
 * header row; other nodes become an athlete row built from the node's rider, competition, horse
 * and result JSON. setItems replaces the field list that getView indexes and refills the
 * ArrayAdapter's own list, which supplies the row count, so the two must stay in step. The
 * result's "st" status picks the position label, the result text and the row background.
 */
package adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.api.AppLogger;
import app.api.JsonUtils;
import app.session.SessionStore;

import com.dortalia.mobile.R;

import java.util.ArrayList;

/**
 * Asset horse adapter
 *
 */
public class AssetAdapter extends ArrayAdapter {
	/**
	 * Used only to get the layout inflater in getView.
	 */
	private final Context        context;
	/**
	 * getView indexes this list by position; setItems replaces it, so positions refer to the list
	 * most recently passed in.
	 */
	private		   ArrayList     items;

	public AssetAdapter(Context context, ArrayList items) {
		super(context, R.layout.asset_item, items);
		this.context = context;
		this.items = items;

	}
	
	/**
	 * Set items
	 * @param items
	 */
	public void setItems(ArrayList items) {
		// The field is replaced first so that, once the adapter's internal list is refilled below,
		// getCount and getView agree on the same items.
		this.items = items;
		
		this.clear();
		this.addAll(this.items);
		AppLogger.logDebug("SST-TRD", "Adding " + items.size() + " items");	
		// Makes the attached list view ask again for the count and the rows.
		this.notifyDataSetChanged();

		
	}
		
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		 // Every call inflates a fresh row; convertView is never reused.
		 LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 TimetableNode   item;
		 View rowView;
		 
		 // The cast assumes every element is a TimetableNode; any other type throws
		 // ClassCastException.
		 item = (TimetableNode) items.get(position);
			
		 rowView = inflater.inflate(R.layout.asset_item, parent, false);
		 
		 // Section nodes show only their key in the video_section layout and skip all JSON fields.
		 if (item.getType() == TimetableNode.NodeType.Section) {
			 rowView = inflater.inflate(R.layout.video_section, parent, false);
			 TextView       title        = (TextView) rowView.findViewById(R.id.item_title);
			 title.setText(item.getKey());
			 return rowView;
		 }
		 
		 // Set athlete
		 TextView athlete = (TextView) rowView.findViewById(R.id.athlete);
		 athlete.setText(JsonUtils.getStringSafe(item.getRiderData(), "name"));
		 
		 // Set competition information
		 TextView subtitle	   = (TextView) rowView.findViewById(R.id.event5);
		 // The subtitle reads "day # class name", so day "Sat", class "3" and name "Final" give
		 // "Sat # 3 Final".
		 String   competitionInfo    = JsonUtils.getStringSafe(item.getCompetitionData(),"day");
		 competitionInfo             = competitionInfo + " # " + JsonUtils.getStringSafe(item.getCompetitionData(),"class");
		 competitionInfo             = competitionInfo + " " + JsonUtils.getStringSafe(item.getCompetitionData(),"name");
		 subtitle.setText(competitionInfo);
		 
		 // Set horse information
		 TextView horse 	   = (TextView) rowView.findViewById(R.id.horse);
		 String   horseInfo    = JsonUtils.getStringSafe(item.getHorseData(),"hn");
		 // The dorsal number is appended only when positive and is zero-padded to four digits, so
		 // 27 becomes " (#0027)".
		 int      dorsalNumber = JsonUtils.getInt(item.getHorseData(),"dn");
		 if (dorsalNumber>0)
			 horseInfo += String.format(" (#%04d)", dorsalNumber);
		 // A marker symbol is appended for each of "nv" and "np" that is positive in the result
		 // data.
		 if (JsonUtils.getLong(item.getResultData(),"nv")>0) {
			 horseInfo += " \ud83c\udfa5";
		 }	
		 if (JsonUtils.getLong(item.getResultData(),"np")>0) {
			 horseInfo += " \ud83d\udcf7";
		 }
		 horse.setText(horseInfo);
		 
		 // Set horse participates on event
		 if (!JsonUtils.optBoolean(item.getResultData(), "off")) {
			 horse.setTypeface(null, Typeface.ITALIC);
		 } else {
			 horse.setTypeface(null, Typeface.NORMAL);
		 }
		 
		 TextView country       	   = (TextView) rowView.findViewById(R.id.country_name);
		 country.setText(JsonUtils.getStringSafe(item.getRiderData(),"cy3"));
		 
		 ImageView athleteFlag        = (ImageView)  rowView.findViewById(R.id.country);
		 // The flag image is looked up by the same "cy3" code shown as the country name.
		 Drawable  drawable			  = SessionStore.loadDrawable(JsonUtils.getStringSafe(item.getRiderData(),"cy3"));
		 athleteFlag.setImageDrawable(drawable);
		 
		 TextView res1                = (TextView) rowView.findViewById(R.id.res1);
		 TextView res2                = (TextView) rowView.findViewById(R.id.res2);
		 LinearLayout mainF           = (LinearLayout) rowView.findViewById(R.id.main_f);
		 int	  scheduleRank;
		 
		 // res2: prize
		 
		 String       status    = JsonUtils.getStringSafe(item.getResultData(),"st");
		 TextView 	  positionView  = (TextView) rowView.findViewById(R.id.item_pos);
		 
		 // Status "N" or empty shows the schedule position instead of a rank: psn 5 with bis "0"
		 // gives "(5)", psn 5 with bis "b" gives "(5b)", and psn 0 gives "(?)".
		 if (status.equals("N") || status.equals("")) {
			 scheduleRank = JsonUtils.getInt(item.getResultData(),"psn");
			 String bis = JsonUtils.getStringSafe(item.getResultData(),"bis");
			 String positionLabel = "";
			 if (scheduleRank==0) positionLabel = "(?)";
			  else positionLabel = "(" + scheduleRank+(bis.equals("0") ? "" : bis)+")";
			 positionView.setText(positionLabel);
		 
			 res1.setText("--");
			 mainF.setBackgroundColor(Color.WHITE);
			 res2.setText("");
			 // This call replaces the white background set just above, so rows in this state end
			 // up tinted.
			 mainF.setBackgroundColor(Color.parseColor("#c6f8ff"));
		 } else {
			 // Every other status shows the "rr" value as the position.
			 positionView.setText(JsonUtils.getInt(item.getResultData(),"rr")+"");
			  if (status.equals("P")) {
					res1.setText("In progress");
					mainF.setBackgroundColor(Color.parseColor("#c6ffd3"));
			  } else if (status.equals("E")) {
					res1.setText("Eli.");
					mainF.setBackgroundColor(Color.WHITE);
			  } else if (status.equals("R")) {
					res1.setText("Ret.");
					mainF.setBackgroundColor(Color.WHITE);
			  } else if (status.equals("D")) {
					res1.setText("Dis.");
					mainF.setBackgroundColor(Color.WHITE);
			  }  else if (status.equals("C")) {
					// Completed rows show the node's result text and the prize; a non-empty prize
					// tints the row, and the early return skips clearing res2.
					String prize = JsonUtils.getStringSafe(item.getResultData(), "pr");
					if (prize.length()>0)
						mainF.setBackgroundColor(Color.parseColor("#fff8c6"));
					else
						mainF.setBackgroundColor(Color.WHITE);
					res1.setText(item.getResultText());
					res2.setText(prize);
					return rowView;
			  }  else {
					// Unknown status codes return with res1 and res2 left as the layout defines
					// them.
					return rowView;
			  }
			  
			  // Reached only for P, E, R and D, none of which show a prize.
			  res2.setText("");
		 }
		 return rowView;
	}

}
