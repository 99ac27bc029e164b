/*
 * Callback that receives an API response, as a failure value and result data.
 */
package app.event;

import app.api.ApiFailure;

public interface ResponseCallback {
    void onResponse(ApiFailure failure, Object data);
}
