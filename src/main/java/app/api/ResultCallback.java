/*
 * Receives a cache load outcome: either a failure with null items, or a null failure with the
 * loaded entries.
 */
package app.api;

public abstract class ResultCallback {
 abstract public Object onResult(ApiFailure failure, CacheEntry[] items);
}
