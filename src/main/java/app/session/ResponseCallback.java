/*
 * Receives an asynchronous request's outcome: a failure, or a JSON response.
 */
package app.session;

import org.json.JSONObject;

import app.api.ApiFailure;

public interface ResponseCallback {
    void onResult(ApiFailure failure, JSONObject response);
}
