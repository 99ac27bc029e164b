/*
 * Turns a mixed list into rows by checking each item's runtime type. A String becomes a section
 * header on the video_section layout. KeyValuePair, TourVideo and the remaining photo items share
 * the video_item layout but fill different fields. Taps on video and photo rows go back through
 * the SelectVideoActivity passed to the constructor.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.event.CachedDocument;
import app.event.TourVideo;
import app.race.ui.KeyValuePair;
import app.session.SessionStore;

import com.dortalia.mobile.R;
import com.dortalia.mobile.ui.BuyPhotoActivity;
import com.dortalia.mobile.ui.SelectVideoActivity;

import images.ImageLoader;

import java.util.ArrayList;

/**
 * Media adapter
 *
 */
public class MediaAdapter extends ArrayAdapter {
	/**
	 * Rows come from HorseInfoList.buildInfoRows: KeyValuePair info rows, String section headers,
	 * TourVideo and CachedDocument photo rows. A video tap opens the video, a photo tap its purchase.
	 */
	private final Context             context;
	private       ArrayList           items;
	/**
	 * Receives openVideoFile and openActivity calls from the row click listeners.
	 */
	private       SelectVideoActivity activity;

	public MediaAdapter(Context context, ArrayList items, SelectVideoActivity activity) {
		super(context, R.layout.video_item, items);
		this.context  = context;
		this.items    = items;
		this.activity = activity;
	}

	/**
	 * Type tests run in a fixed order. Any item that is not a String, KeyValuePair or TourVideo is
	 * cast to CachedDocument, so the list must hold only these four types or getView throws
	 * ClassCastException.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Object         item     = items.get(position);
		View           rowView;

		// Section header
		if (item instanceof String) {
			rowView        = inflater.inflate(R.layout.video_section, parent, false);
			TextView title  = (TextView) rowView.findViewById(R.id.item_title);
			title.setText((String) item);
			return rowView;
		}

		rowView = inflater.inflate(R.layout.video_item, parent, false);
		TextView  title     = (TextView) rowView.findViewById(R.id.item_title);
		TextView  subtitle  = (TextView) rowView.findViewById(R.id.item_subtitle);
		ImageView thumbnail = (ImageView) rowView.findViewById(R.id.item_image);

		if (item instanceof KeyValuePair) {
			title.setText(((KeyValuePair) item).getKey());
			subtitle.setText(((KeyValuePair) item).getValue());
			// Info rows hide the thumbnail; only video rows load an image.
			thumbnail.setVisibility(View.GONE);
			return rowView;
		}

		if (item instanceof TourVideo) {
			final TourVideo video = (TourVideo) item;
			// Video rows set only the title, to the creation time; the subtitle is not set.
			title.setText(video.getCreatedAt());
			ImageLoader.load(thumbnail, video.getThumbnailUrl());
			rowView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					activity.openVideoFile(video);
				}
			});
			return rowView;
		}

		// Anything else is a photo; a tap hands it to the purchase screen.
		final CachedDocument photo = (CachedDocument) item;
		title.setText(photo.getName());
		thumbnail.setVisibility(View.GONE);
		rowView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The photo is stored in SessionStore before the purchase screen is opened, so it
				// is already in place when BuyPhotoActivity starts.
				SessionStore.setTourInfo(photo);
				activity.openActivity(BuyPhotoActivity.class);
			}
		});
		return rowView;
	}
}
