/*
 * Lists the invoices stored in SessionStore, one JSONObject per row. Taps are delegated to
 * InvoiceItemClickListener, which downloads and opens the invoice PDF. onRefresh rebuilds the rows
 * from the store through the same adapter.
 */
package com.dortalia.mobile.ui;

import android.widget.ListView;

import com.dortalia.mobile.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import adapter.InvoiceAdapter;
import app.api.JsonUtils;
import app.session.SessionStore;

public class SelectInvoice extends BaseWelcomeActivity {


    /**
     * Package-private because InvoiceItemClickListener reads rows from it with getItem. It is
     * assigned in initContent, so refreshList needs initContent to have run.
     */
    InvoiceAdapter adapter;

    /**
     * Copies every object from getInvoices into a new list without filtering.
     */
    private ArrayList buildInvoiceList() {
        ArrayList<JSONObject> invoices = new ArrayList<>();
        JSONArray stored = SessionStore.getInvoices();
        for (int i = 0; i < JsonUtils.lengthOf(stored); i++) {
            invoices.add(JsonUtils.getObjectAt(stored, i));

        }
        return invoices;

    }

    private void refreshList() {
        adapter.setItems(buildInvoiceList());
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
