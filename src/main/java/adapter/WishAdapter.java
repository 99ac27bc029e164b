/*
 * Shows wishes as single-text rows. Each row's text comes from WishMessages.buildWishText, which
 * receives the SelectWish screen along with the wish JSON. setItems replaces the list whenever the
 * wishes change.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.race.ui.WishMessages;

import com.dortalia.mobile.R;
import com.dortalia.mobile.ui.SelectWish;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Wish adapter
 *
 */
public class WishAdapter extends ArrayAdapter {
	/**
	 * Items are the wish JSONObjects of SessionStore's wishes; each row shows the wish's text.
	 */
	private final Context    context;
	private       ArrayList  items;
	/**
	 * Passed to buildWishText for every row.
	 */
	private       SelectWish selectWish;

	public WishAdapter(Context context, ArrayList items, SelectWish selectWish) {
		super(context, R.layout.wish_item, items);
		this.context = context;
		this.items = items;
		this.selectWish = selectWish;
	}

	/**
	 * The field is replaced first, then copied into the adapter's list. Count and getView must see
	 * the same elements.
	 */
	public void setItems(ArrayList items) {
		this.items = items;
		this.clear();
		this.addAll(this.items);
		this.notifyDataSetChanged();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View           rowView = inflater.inflate(R.layout.wish_item, parent, false);
		TextView       title    = (TextView) rowView.findViewById(R.id.item_title);
		// Items must be JSONObjects; the cast throws for anything else. A new wish_item row is
		// inflated on each call.
		title.setText(WishMessages.buildWishText(selectWish, (JSONObject) items.get(position)));
		return rowView;
	}
}
