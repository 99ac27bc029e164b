/*
 * Lets the user edit eight contact fields held in the contact JSON of SessionStore and send them
 * to the server. initContent copies each key into its EditText. On confirm, the texts are written
 * back into the same JSON object, and postToServer sends that object to the url of the current
 * item. A reply with data shows a toast and leaves the screen through onBackPressed.
 */
package com.dortalia.mobile.ui;

import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.dortalia.mobile.R;

import app.api.AppLogger;
import app.api.JsonUtils;

import app.race.ui.JsonCallback;

import app.session.SessionStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits the contact data in SessionStore and posts it to the URL from the current item.
 */
public class EditContact extends BaseWelcomeActivity {
    @Override
    protected int getLayoutId() {
        return R.layout.activity_edit_contact;
    }

    @Override
    protected boolean hasPersonalAccount() {
        return true;
    }

    @Override
    protected boolean isCardUser() {
        return true;
    }

    /**
     * isInit picks the direction: true fills the field from the contact JSON, and false writes the
     * field's text into it under key, replacing any earlier value.
     */
    private void bindField(int id, String key, boolean isInit) {
        EditText edit = (EditText) findViewById(id);
        if (isInit) {
            edit.setText(JsonUtils.getStringSafe(SessionStore.getContact(), key));
        } else {
            try {
                SessionStore.getContact().put(key, edit.getText().toString());
            } catch (JSONException e) {
                // A failed put is only logged. That key keeps its old value, and the other fields
                // are still written.
                Log.e("SST-ECT", e.getMessage(), e);
            }
        }
    }

    private void bindAllFields(boolean isInit) {
        // Each edit id is bound to one JSON key. The same table serves both loading and saving, so
        // a field added here is covered in both directions.
        bindField(R.id.edit1, "fullname", isInit);
        bindField(R.id.edit2, "address_line1", isInit);
        bindField(R.id.edit3, "address_line2", isInit);
        bindField(R.id.edit4, "zipcode", isInit);
        bindField(R.id.edit5, "city", isInit);
        bindField(R.id.edit6, "region", isInit);
        bindField(R.id.edit7, "country", isInit);
        bindField(R.id.edit8, "taxid", isInit);
    }


    @Override
    protected void onConfirmSelected() {
        String url = JsonUtils.getStringSafe(SessionStore.getCurrentItem().getJson(), "url");
        AppLogger.logDebug("SST-ECT", "URL:" + url);

        // The fields are copied into the contact data first so the post carries the current edits.
        bindAllFields(false);
        postToServer(
            url,
            SessionStore.getContact(),
            new JsonCallback() {
                @Override
                public void onJsonReceived(JSONObject data) {
                    AppLogger.logDebug("SST-ECT", "On result:" + data.toString());
                    // The toast and the back navigation touch the UI, so they are posted to the UI
                    // thread.
                    EditContact.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(EditContact.this, EditContact.this.getString(R.string.edit_ok), Toast.LENGTH_LONG).show();
                            // The form closes only after the server has replied with data.
                            EditContact.this.onBackPressed();
                        }
                    });
                }
            }
        );
    }

    @Override
    protected void initContent() {
        configureToolbar(true, getString(R.string.invoice_address_title), null);
        AppLogger.logDebug("SST-ECT", SessionStore.getContact().toString());
        bindAllFields(true);
    }
}
