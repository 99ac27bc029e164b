/*
 * Callback interface through which code is handed a single JSONObject.
 */
package app.race.ui;

import org.json.JSONObject;

public interface JsonCallback {
    void onJsonReceived(final JSONObject object);
}
