/*
 * Shows each Message in the list as a row holding its text, inflating a new message_item row on
 * every call.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.api.AppLogger;
import app.event.Message;

import com.dortalia.mobile.R;

import java.util.ArrayList;

/**
 * Message adapter
 */
public class MessageAdapter extends ArrayAdapter {
	
	private final Context       context;
	private       ArrayList     items;
	
	public MessageAdapter(Context context, ArrayList items) {
		super(context, R.layout.message_item, items);
		this.context = context;
		this.items = items;
		// Logs only the list size at construction.
		AppLogger.logDebug("SST-TRD", "messages:" + items.size());
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Every element must be a Message, or the cast throws.
		Message        message = (Message) items.get(position);

		View rowView = inflater.inflate(R.layout.message_item, parent, false);

		TextView messageText = (TextView) rowView.findViewById(R.id.item_title);
		messageText.setText(message.getText());

		return rowView;
	}
}
