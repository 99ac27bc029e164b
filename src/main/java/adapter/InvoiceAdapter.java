/*
 * Renders each invoice JSON object as a row titled by its "code", with its date and a localized
 * status word beneath. Any status other than draft, compared without regard to case, is shown as
 * confirmed. setItems refills both the adapter's internal list and the field list that getView
 * reads.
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

import com.dortalia.mobile.R;
import com.dortalia.mobile.ui.SelectInvoice;

import java.util.ArrayList;

import org.json.JSONObject;

public class InvoiceAdapter extends ArrayAdapter {
	private final Context                     context;
    private       ArrayList                   items;
    private       SelectInvoice               selectInvoice;
	
	public InvoiceAdapter(Context context, ArrayList items, SelectInvoice selectInvoice) {
		super(context, R.layout.invoice_item, items);
		this.context = context;
		this.items = items;
		this.selectInvoice = selectInvoice;
	}
	
	/**
	 * The field is replaced first and the internal list refilled after it, so the row count and
	 * getView stay in step.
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
		
		rowView = inflater.inflate(R.layout.invoice_item, parent, false);
		TextView       title        = (TextView) rowView.findViewById(R.id.item_title);
		TextView       subtitle     = (TextView) rowView.findViewById(R.id.item_subtitle);
		ImageView      news     = (ImageView) rowView.findViewById(R.id.news);
		// The marker image is shown on every invoice row, whatever the status.
		news.setVisibility(View.VISIBLE);
		
		JSONObject invoice = (JSONObject) item;
		title.setText(JsonUtils.getStringSafe(invoice,"code"));
		
		String status_msg = "";
		// Upper-casing makes "draft" and "Draft" both match; an empty or unknown status falls to
		// the confirmed label.
		String status = JsonUtils.getStringSafe(invoice, "status").toUpperCase();
		if (status.equals("DRAFT")) {
			status_msg = context.getString(R.string.invoice_status_draft);
		} else {
			status_msg = context.getString(R.string.invoice_status_confirmed);
		}
		// The subtitle is the date followed by the localized status label in parentheses.
		subtitle.setText(JsonUtils.getStringSafe(invoice,"date")+" ("+status_msg+")");

		return rowView;
	}

}
