package com.dortalia.mobile.ui;

import android.widget.ListView;

import com.dortalia.mobile.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import adapter.InvoiceAdapter;
import app.api.JsonUtils;
import app.session.SessionStore;

/**
 * Lists cart items as invoices. Click handling lives in InvoiceItemClickListener.
 */
public class SelectInvoice extends BaseWelcomeActivity {


    /**
     * Package-private because InvoiceItemClickListener reads it.
     */
    InvoiceAdapter adapter;

    /**
     * Copies every object from getCartItems into a new list without filtering.
     */
    private ArrayList buildInvoiceList() {
        ArrayList<JSONObject> filteredList = new ArrayList<>();
        JSONArray list = SessionStore.getCartItems();
        for (int mi = 0; mi < JsonUtils.lengthOf(list); mi++) {
            JSONObject item = JsonUtils.getObjectAt(list, mi);
            filteredList.add(item);

        }
        return filteredList;

    }

    private void refreshList() {
        ArrayList list = buildInvoiceList();
        adapter.setItems(list);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_select_follower;
    }

    @Override
    protected boolean isCardUser() {
        return true;
    }

    @Override
    protected boolean hasPersonalAccount() {
        return true;
    }

    @Override
    protected void onRefresh() {
        refreshList();
    }

    @Override
    protected void initContent() {
        configureToolbar(true, getString(R.string.select_invoice_title), null);

        adapter = new InvoiceAdapter(this, buildInvoiceList(), this);
        ListView menu = (ListView) findViewById(R.id.menuList);
        menu.setAdapter(adapter);
        menu.setOnItemClickListener(new InvoiceItemClickListener(this));
    }
}
