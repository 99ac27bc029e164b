/*
 * Renders each CartItem as a row with the product name, a line showing quantity times price, a
 * cached product picture and plus and minus buttons. The buttons change the item's quantity in
 * place and call notifyDataSetChanged, so the row is rebuilt with the new total. Pictures come
 * from SessionStore's product map, keyed by the product id as a string.
 */
package adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.api.JsonUtils;
import app.cart.CartItem;
import app.session.SessionStore;

import com.dortalia.mobile.R;
import com.dortalia.mobile.ui.SelectCart;
import com.dortalia.mobile.ui.SelectOrder;

import java.util.ArrayList;

/**
 * Cart adapter
 */
public class CartAdapter extends ArrayAdapter {
	private final Context        context;
	private final ArrayList      items;
    private		  SelectOrder    selectOrder;
	
	public CartAdapter(Context context, ArrayList items, SelectCart selectCart) {
		// order_item is passed as the default layout resource, but getView inflates cart_item
		// itself.
		super(context, R.layout.order_item, items);
		this.context = context;
		this.items = items;
		this.selectOrder = selectOrder;

	}
		
	public View getView(int position, View convertView, ViewGroup parent) {
		 LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 final CartItem cartItem = (CartItem) items.get(position);
		 
		 View rowView = inflater.inflate(R.layout.cart_item, parent, false);
		 
		 // Set product name
		 TextView title	   = (TextView) rowView.findViewById(R.id.title);
		 title.setText(JsonUtils.getLocalizedString(cartItem.getProduct().getJson(),"name"));
	 		 
		 // Set price
		 TextView price	     = (TextView) rowView.findViewById(R.id.subtitle);
		 String   listPrice = JsonUtils.getStringSafe(cartItem.getProduct().getJson(),"list_price");
		 // The total is the quantity times the "list_price" string parsed as a double, so 3 and
		 // "4.5" give 13.50; a list price that is not numeric makes parseDouble throw
		 // NumberFormatException.
		 float    total = (float) (cartItem.getQuantity()*Double.parseDouble(listPrice));
		 price.setText(cartItem.getQuantity()+" x "+listPrice+"\u20ac = "+String.format("%.2f", total)+"\u20ac");
		 	
		
		 // Set picture
		 ImageView picture = (ImageView) rowView.findViewById(R.id.picture1);
		 String    pid     = ""+cartItem.getProduct().getId();
		 // The map is keyed by the id as text; when no entry exists the bitmap is null, which
		 // leaves the image view empty.
		 Bitmap    bmp     = (Bitmap) SessionStore.getProductMap().get(pid);
		 picture.setImageBitmap(bmp);
		 
		 // Buy one more
		 Button button = (Button) rowView.findViewById(R.id.button);
		 button.setVisibility(View.VISIBLE);	 
		 button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

	     		  // The captured item is changed directly; notifyDataSetChanged then redraws the
	     		  // rows so the price line shows the new quantity.
	     		  cartItem.changeQuantity(1);
	     		  notifyDataSetChanged();

		  	  }
	   	 });
		 
		 // Buy one less
		 Button button2 = (Button) rowView.findViewById(R.id.button2);
		 button2.setVisibility(View.VISIBLE);
		 button2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Lowers the quantity by one; any lower bound is left to CartItem.changeQuantity.
				cartItem.changeQuantity(-1);	    
		     	notifyDataSetChanged();

		  	  }
	   	 });
		return rowView;
	}

}
