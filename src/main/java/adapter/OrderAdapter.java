/*
 * Renders each order JSON object as a row with its creation date, a localized status label and up
 * to six product pictures. Product ids come from "product_template" in each entry of the order's
 * "items" array and are looked up as text in SessionStore's product map. Only bitmaps that exist
 * and have a positive width are shown, packed from the first of the six image views onward, and
 * the unused views are hidden.
 */
package adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.api.AppLogger;
import app.api.JsonUtils;
import app.session.SessionStore;

import com.dortalia.mobile.R;
import com.dortalia.mobile.ui.SelectOrder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Order adapter
 */
public class OrderAdapter extends ArrayAdapter {
	private final Context        context;
	private final ArrayList      items;
    private		  SelectOrder    selectOrder;
	
	public OrderAdapter(Context context, ArrayList items, SelectOrder selectOrder) {
		super(context, R.layout.order_item, items);
		this.context = context;
		this.items = items;
		this.selectOrder = selectOrder;

	}
		
	public View getView(int position, View convertView, ViewGroup parent) {
		 LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 JSONObject     order = (JSONObject) items.get(position);
		 
		 View rowView = inflater.inflate(R.layout.order_item, parent, false);
		 
		 // Set order date
		 TextView title	   = (TextView) rowView.findViewById(R.id.title);
		 // The date comes from the "_date" key of the nested "created_at" object.
		 title.setText(JsonUtils.getStringSafe(JsonUtils.getObject(order,"created_at"),"_date"));
	 		 
		 // Set status
		 TextView status	   = (TextView) rowView.findViewById(R.id.subtitle);
		 String statusString = JsonUtils.getStringSafe(order,"status");
		 // Any status other than the four known ones, compared without regard to case, shows "--".
		 String statusLabel = "--";
		 if (statusString.equalsIgnoreCase("confirmed"))
			 statusLabel = context.getString(R.string.order_status_confirmed);
		 else if (statusString.equalsIgnoreCase("ordered"))
			 statusLabel = context.getString(R.string.order_status_ordered);
		 else if (statusString.equalsIgnoreCase("canceled"))
			 statusLabel = context.getString(R.string.order_status_canceled);
		 else if (statusString.equalsIgnoreCase("delivered"))
			 statusLabel = context.getString(R.string.order_status_delivered);
		 status.setText(statusLabel);
		 	
		 JSONArray jitems = JsonUtils.optArray(order, "items");
		 
		 // Set picture
		 ImageView  picture1     = (ImageView) rowView.findViewById(R.id.picture1);
		 ImageView  picture2     = (ImageView) rowView.findViewById(R.id.picture2);
		 ImageView  picture3     = (ImageView) rowView.findViewById(R.id.picture3);
		 ImageView  picture4     = (ImageView) rowView.findViewById(R.id.picture4);
		 ImageView  picture5     = (ImageView) rowView.findViewById(R.id.picture5);
		 ImageView  picture6     = (ImageView) rowView.findViewById(R.id.picture6);
		 ImageView  pictures[] = {picture1, picture2, picture3, picture4, picture5, picture6};
		 			 
		 String    pid     = "";
		 // j counts filled image views apart from i, so items without a bitmap leave no gap: if
		 // only items 0 and 2 have pictures, they fill views 0 and 1.
		 int       j       = 0;
		 for(int i=0; i<jitems.length();i++) {
			 pid     = ""+JsonUtils.getLong(JsonUtils.getObjectAt(jitems, i), "product_template");
			 Bitmap    bmp     = (Bitmap) SessionStore.getProductMap().get(pid);
			 AppLogger.logDebug("SST-VDD", i+" "+bmp);
			 // Only as many pictures as there are image views
			 if (bmp!=null && bmp.getWidth()>0 && j<pictures.length) {
				 pictures[j].setImageBitmap(bmp);
				 pictures[j].setVisibility(View.VISIBLE);
				 j++;
			 }	 
		 }
		 // Views from j onward are hidden, so an order with two pictures hides views 2 to 5; the
		 // bound 6 matches the array length.
		 for(;j<6;j++)
			 pictures[j].setVisibility(View.GONE);
		 
		return rowView;
	}

}
