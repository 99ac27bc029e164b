package com.dortalia.mobile.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dortalia.mobile.R;

import org.json.JSONException;
import org.json.JSONObject;

import adapter.WishAdapter;
import app.api.JsonUtils;
import app.session.SessionStore;

/**
 * Edits go through SessionStore's edited wish: it is set to the chosen entry, or to an empty
 * object for a new one, before EditWish opens.
 */
public class SelectWish extends BaseWelcomeActivity {


    private WishAdapter wishAdapter;
    private ListView listView;

    @Override
    protected boolean hasPersonalAccount() {
        return true;
    }

    @Override
    protected boolean isCardUser() {
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_select_wish;
    }

    @Override
    protected void onAddSelected() {
        // An empty object makes EditWish start a new entry instead of showing the last one opened.
        SessionStore.setEditedWish(new JSONObject());
        openActivity(EditWish.class);
    }


    @Override
    protected void onRefresh() {
        // Rebuilds the list from the stored wishes so changes made in EditWish appear here.
        wishAdapter.setItems(JsonUtils.toObjectList(SessionStore.getWishes()));
    }

    @Override
    protected void initContent() {
        configureToolbar(true, getString(R.string.wish_list), null);

        wishAdapter = new WishAdapter(this, JsonUtils.toObjectList(SessionStore.getWishes()), this);
        listView = (ListView) findViewById(R.id.menuList);
        listView.setAdapter(wishAdapter);

        // listener
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                if (isClickAllowed()) {
                    try {
                        JSONObject wish = (JSONObject) wishAdapter.getItem(position);
                        // Parsing the item's text gives EditWish its own copy, so edits there do
                        // not touch the adapter's item. If parsing fails, the previous edited wish
                        // stays and EditWish still opens with it.
                        SessionStore.setEditedWish(new JSONObject(wish.toString()));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    openActivity(EditWish.class);
                }
            }
        };
        listView.setOnItemClickListener(itemClickListener);
    }

}
