/*
 * Carries a failure's user-facing message, its cause and an optional Activity to the callbacks
 * that report errors.
 */
package app.api;

import android.app.Activity;

public class ApiFailure {
    private final Throwable cause;
    private final Activity activity;
    private final String message;

    public ApiFailure(String message, Activity activity, Throwable cause) {
        this.message = message;
        this.activity = activity;
        this.cause = cause;
    }

    /**
     * Takes the message from the cause, which may be null, and logs the cause as the failure is
     * built.
     */
    public ApiFailure(Throwable cause) {
        this.cause = cause;
        this.activity = null;
        this.message = cause.getMessage();
        AppLogger.logError("SST-FLR", "Failure:" + cause.getMessage(), cause);
    }

    public Throwable getCause() {
        return cause;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "Failure(message:" + message + ",exception:" + cause + ")";
    }
}
