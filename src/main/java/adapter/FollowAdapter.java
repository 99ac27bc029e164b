/*
 * Lists followed horses and athletes under section headers: TextHolder entries become header rows,
 * and JSON objects become follow rows. A row's news marker shows when
 * SessionStore.isNewerThanFollow returns true for the item's uuid and its content revision. The
 * "type" field selects which JSON fields fill the title and subtitle and which image is shown.
 * setItems refills both the field list that getView reads and the adapter's internal list.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.api.AppLogger;
import app.api.JsonUtils;
import app.race.ui.TextHolder;
import app.session.AppConfig;
import app.session.SessionStore;

import com.dortalia.mobile.R;
import com.dortalia.mobile.ui.SelectFollower;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Follow adapter
 *
 */
public class FollowAdapter extends ArrayAdapter {
	private final Context                     context;
    private       ArrayList                   items;
    private       SelectFollower             selectFollower;
	
	public FollowAdapter(Context context, ArrayList items, SelectFollower selectFollower) {
		super(context, R.layout.follow_item, items);
		this.context = context;
		this.items = items;
		this.selectFollower = selectFollower;
		
	}
	
	/**
	 * The field is replaced first, then the adapter's internal list is refilled so getCount
	 * matches what getView reads, and notifyDataSetChanged redraws the list.
	 */
	public void setItems(ArrayList items) {
		this.items = items;
		this.clear();
		this.addAll(this.items);
		AppLogger.logDebug("SST-VDD", "Adding " + items.size() + " items");
		this.notifyDataSetChanged();
	}
		
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Object         item     = items.get(position);
		View           rowView;
		
		// Section header
		if (item instanceof TextHolder) {
			rowView        = inflater.inflate(R.layout.video_section, parent, false);
			TextView       title        = (TextView) rowView.findViewById(R.id.item_title);
			title.setText(((TextHolder) item).getText());
			return rowView;
		}
		
		
		// Every entry that is not a header must be a JSONObject; the cast throws for any other
		// type.
		JSONObject followItem = (JSONObject) item;
		String     type       = JsonUtils.getStringSafe(followItem, "type");
		
		rowView = inflater.inflate(R.layout.follow_item, parent, false);
		TextView       title        = (TextView) rowView.findViewById(R.id.item_title);
		TextView       subtitle     = (TextView) rowView.findViewById(R.id.item_subtitle);
		ImageView      news         = (ImageView) rowView.findViewById(R.id.news);
		
		// The "rev" value is read from the nested "content" object, not from the top level of the
		// item.
		boolean unseen = SessionStore.isNewerThanFollow(JsonUtils.getStringSafe(followItem, "uuid"), JsonUtils.getLong(JsonUtils.getObject(followItem, "content"), "rev"));
		news.setVisibility(unseen ? View.VISIBLE : View.GONE);
		
		ImageView      flag         = (ImageView) rowView.findViewById(R.id.picture1);
		int            drawable;
		
		if (type.equalsIgnoreCase("horse")) {
			title.setText(JsonUtils.getStringSafe(JsonUtils.getObject(JsonUtils.getObject(followItem, "content"), "horse"), "name"));
			// The horse subtitle is the dorsal number padded to four digits, so 312 gives "#0312".
			subtitle.setText(String.format("#%04d", JsonUtils.getInt(JsonUtils.getObject(followItem, "content"), "dorsal_number")));
			drawable = R.drawable.fei_horse;
		} else if (type.equalsIgnoreCase("athlete")) {
			title.setText(JsonUtils.getStringSafe(JsonUtils.getObject(followItem, "content"), "name"));
			String country = JsonUtils.getStringSafe(JsonUtils.getObject(followItem, "content"), "cy3");
			subtitle.setText(country);
			// The athlete's image is the flag resource that AppConfig picks for the three-letter
			// country code.
			drawable = AppConfig.getFlagResource(country);
		} else return rowView;
		
		// Types other than horse and athlete have already returned, keeping the layout's default
		// title, subtitle and image, although the news marker has been set.
		flag.setImageResource(drawable);
		
		return rowView;
	}
}
