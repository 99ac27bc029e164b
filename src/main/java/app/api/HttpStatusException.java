/*
 * Carries an HTTP status code as a Throwable so that it can be the cause of an ApiFailure.
 */
package app.api;

class HttpStatusException extends Throwable {
    private int statusCode;

    public HttpStatusException(int statusCode) {
        this.statusCode = statusCode;
    }
}
