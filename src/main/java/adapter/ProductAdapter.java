/*
 * Builds ordering rows from a list of Product objects. A product carrying a label becomes a
 * section header. Any other product becomes a row with its localized name, price, cached bitmap
 * and an add button. Tapping add puts the product into SessionStore's cart and asks the
 * OnlineOrderingActivity to refresh its checkout button. replaceProducts and getView share one
 * class-wide lock, so a list swap and a row build never interleave.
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

import com.dortalia.mobile.R;
import com.dortalia.mobile.ui.OnlineOrderingActivity;

import java.util.ArrayList;

import app.api.JsonUtils;
import app.event.Product;
import app.session.SessionStore;

/**
 * List adapter to be used with ListView components. It displays section labels and products that can be added to the cart.
 *
 */
public class ProductAdapter extends ArrayAdapter
{
    private final Context context;
    private ArrayList items;
    /**
     * Receives updateCheckoutButton after each add.
     */
    private OnlineOrderingActivity activity;
    /**
     * Static, so every ProductAdapter instance shares one lock; it keeps a list swap from running
     * while getView reads an item.
     */
    static Object lock = new Object();

    public ProductAdapter(Context context, ArrayList items, OnlineOrderingActivity activity)
    {
        super(context, R.layout.video_item, items);
        this.context = context;
        this.items = items;
        this.activity = activity;
    }

    /**
     * The field and ArrayAdapter's contents are swapped together under the lock so getView never
     * sees them out of step. Notification happens after the lock is released.
     */
    public void replaceProducts(ArrayList new_items)
    {
        synchronized (lock)
        {
            items = new_items;
            clear();
            addAll(new_items);
        }

        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // The inflater is fetched before the lock is taken; only the item read and the row build
        // run under the lock.
        LayoutInflater layoutInflater =  (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        synchronized (lock)
        {
            // The list must hold only Product objects. Section headers are Products too, told
            // apart by their label.
            final Product product = (Product) items.get(position);
            View view;
            String title = "";

            // A non-null label marks a section row; rows without one are products.
            if (product.getLabel() != null)
            {
                title = product.getLabel();
                view = layoutInflater.inflate(R.layout.video_section, parent, false);
                TextView titleView = (TextView)view.findViewById(R.id.item_title);
                titleView.setText(title);
            }
            else
            {
                view = layoutInflater.inflate(R.layout.product_item, parent, false);
                TextView titleView = (TextView)view.findViewById(R.id.item_title);
                // The name comes from the localized "name" entry of the product JSON, not from a
                // Product getter.
                titleView.setText(JsonUtils.getLocalizedString(product.getJson(), "name"));
                TextView priceTV = (TextView)view.findViewById(R.id.price);
                // The price string is shown as received with " €" added; e.g. "12.5" becomes "12.5
                // €".
                priceTV.setText(JsonUtils.getStringSafe(product.getJson(), "list_price") + " €");

                ImageView image = (ImageView)view.findViewById(R.id.item_image);

                // Get picture and set
                String productId = "" + product.getId();
                image.setImageBitmap((Bitmap) SessionStore.getProductMap().get(productId));

                Button addButton = (Button)view.findViewById(R.id.add_button);
                // The add button is made visible on every product row.
                addButton.setVisibility(View.VISIBLE);
                addButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View src)
                    {
                        // Each tap adds the product again, then the checkout button is refreshed to
                        // reflect the cart.
                        SessionStore.addToCart(product);
                        activity.updateCheckoutButton();
                    }
                });

            }
            return view;
        }
    }
}
