/*
 * Hands SessionStore.getOrders() to an OrderAdapter once, in initContent, with this activity as
 * its third argument. isCardUser and hasPersonalAccount both return true.
 */
package com.dortalia.mobile.ui;

import android.widget.ListView;

import com.dortalia.mobile.R;

import adapter.OrderAdapter;
import app.session.SessionStore;

/**
 * Shows SessionStore's orders. No click listener is set, so rows are not handled here.
 */
public class SelectOrder extends BaseWelcomeActivity {

	@Override
	protected int getLayoutId() {
		return R.layout.activity_select_order;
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
	protected void initContent() {
		configureToolbar(true, getString(R.string.title_activity_select_order), null);

		// This class does not override onRefresh, so the adapter is built only here.
		OrderAdapter adapter = new OrderAdapter(this, SessionStore.getOrders(), this);
		ListView menu = (ListView) findViewById(R.id.menuList);
		menu.setAdapter(adapter);
	}
}
