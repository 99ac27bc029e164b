/*
 * Shows the category's products in a list that a search box filters as the user types, with a
 * checkout button that opens the cart. initContent wires up the list, the button and the search
 * box. Each query change rebuilds the list from SessionStore, and onRefresh updates the button
 * from the cart quantity.
 */
package com.dortalia.mobile.ui;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;

import com.dortalia.mobile.R;

import java.util.ArrayList;

import adapter.ProductAdapter;

import app.api.JsonUtils;

import app.event.Product;

import app.session.SessionStore;

public class OnlineOrderingActivity extends BaseWelcomeActivity {

    private SearchView searchView;
    private ProductAdapter adapter;
    private Button checkoutButton;

    // Items with a label are always kept; the others must match the filter by name.
    private ArrayList filterProducts(String filterString) {

        ArrayList products = SessionStore.getCategoryItems();
        ArrayList matches = new ArrayList();
        for (int i=0; i<products.size(); i++) {
            Product product = (Product) products.get(i);
            // Matching is a case-insensitive substring test on the localized name, so an empty
            // filter keeps every product; with filter "Tea", a product named "Green tea" is kept.
            if(product.getLabel()!=null||JsonUtils.getLocalizedString(product.getJson(),"name").toLowerCase().contains(filterString.toLowerCase())) {
                matches.add(product);
            }
        }
        return matches;
    }


    private void refreshList() {
        // Reads the current query text each time, so both submit and every keystroke rebuild the
        // list from the full category list rather than narrowing the last result.
        adapter.replaceProducts(filterProducts(searchView.getQuery().toString()));

    }

    @Override
    protected int getLayoutId() {

        return R.layout.activity_online_ordering;
    }


    @Override
    protected boolean hasPersonalAccount() {

        return true;
    }

    @Override
    protected boolean isCardUser() {

        return true;
    }

    @Override
    protected void onRefresh() {
        super.onRefresh();
        updateCheckoutButton();
    }

    @Override
    protected void initContent() {

        // The empty filter starts the list with every category item.
        adapter = new ProductAdapter(this, filterProducts(""), this);

        ListView listView = (ListView) findViewById(R.id.item_list);
        listView.setAdapter(adapter);

        // Attach click listener to the checkout button
        checkoutButton = (Button) findViewById(R.id.button);
        checkoutButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                openActivity(SelectCart.class);
            }

        });

        searchView = (SearchView) findViewById(R.id.search1);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                refreshList();
                // Returning false leaves the SearchView its default handling after the list is
                // refreshed.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                refreshList();
                return false;
            }
        });

    }

    public void updateCheckoutButton() {

        int qty = SessionStore.cartQuantity();
        // Relies on checkoutButton having been found in initContent. An empty cart disables the
        // button, and the quantity, for example 3, is passed as the format argument of the
        // checkout_items string.
        checkoutButton.setEnabled(qty > 0);
        checkoutButton.setText(String.format(getString(R.string.checkout_items), qty));
    }

}
