/*
 * Loads cacheable server content and sends JSON API requests through one shared OkHttpClient,
 * reporting outcomes through callbacks instead of return values. loadOrDownload checks
 * CacheManager first and otherwise downloads. Documents are decoded from possibly gzipped JSON
 * into the entry's payload, while other types are streamed to a private ".bin" file, and either
 * result is stored back into CacheManager. loadAll runs several loads in parallel and joins them
 * into one ordered result or one failure. request builds a method-specific call with optional
 * bearer authorization and judges the JSON reply by its error_code. Results arrive on background
 * threads, except early answers from loadOrDownload, which run on its calling thread.
 */
package app.api;

import android.content.Context;

import com.dortalia.mobile.R;
import com.dortalia.mobile.base.ApplicationContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import app.session.ResponseCallback;
import app.session.SessionStore;

import org.json.JSONObject;

/**
 * ApiClient class used to make API calls to the server
 * It also wraps cache management and request threading
 */
public abstract class ApiClient {
    /**
     * Get and Delete send no body; Post and Put send the request JSON typed with jsonMediaType.
     */
    public enum HttpMethod {
        Get, Delete, Put, Post
    }

    /**
     * Shared by both loads and requests, so all calls use one OkHttp connection pool and
     * dispatcher.
     */
    static OkHttpClient client = new OkHttpClient();
    public static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");

    /**
     * Moves the call off the caller's thread. The download itself is then enqueued on OkHttp's
     * dispatcher, so the callback fires on one of its threads, or on this new thread for an empty
     * URL or a cache hit.
     */
    public static void loadAsync(final CacheEntry entry, final ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadOrDownload(entry, callback);
            }
        }).start();
    }

    /**
     * Each path answers through callback with either a failure or a one-element array, never both.
     */
    public static void loadOrDownload(final CacheEntry entry, final ResultCallback callback) {
        ensureInitialized();

        // A null or empty URL fails at once as a connection error, without touching the cache or
        // the network.
        if (entry.getUrl() == null || entry.getUrl().length() == 0) {
            callback.onResult(new ApiFailure(ApplicationContext.getContext().getString(R.string.error_connection), null, new Exception()), null);
            return;
        }

        // A cache hit is answered synchronously on the current thread, and no request is made.
        CacheEntry inCache = CacheManager.getInstance().findCached(entry);
        if (inCache != null) {
            AppLogger.logInfo("SST-API", "Found in cache:" + entry.getUrl() + " at " + inCache.getFilePath() + " as " + entry.getType());
            callback.onResult(null, toSingleArray(inCache));
            return;
        }

        AppLogger.logDebug("SST-API", "Downloading as not found in cache:" + entry.getUrl());

        // noCache makes any HTTP cache revalidate with the server instead of serving a stored
        // copy.
        CacheControl cacheControl = new CacheControl.Builder()
                .noCache()
                .build();
        Request loadRemoteRequest = new Request.Builder()
                .cacheControl(cacheControl)
                .url(entry.getUrl())
                .build();
        // enqueue returns immediately; the outcome is handled on an OkHttp worker thread by one of
        // the two methods below.
        client.newCall(loadRemoteRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                call.cancel();
                AppLogger.logError("SST-API", "On failure, when downloading:" + entry.getUrl(), e);
                callback.onResult(new ApiFailure(ApplicationContext.getContext().getString(R.string.error_connection), null, e), null);
            }

            @Override
            public void onResponse(Call call, Response response)  {
                // isSuccessful means a 2xx status; any other status falls through to the in-memory
                // cache fallback below.
                if (response.isSuccessful()) {
                    try {
                        String binSuffix = ".bin";
                        long total = 0;
                        if (entry.getType() == CacheEntry.CacheType.Document) {
                            // readBody accepts plain or gzip-compressed bytes and returns "" for
                            // an empty body, which then fails JSON parsing and lands in the outer
                            // catch as an internal error.
                            String body = GzipDecoder.readBody(response.body().bytes());
                            JSONObject decoded = new JSONObject(body);
                            // Only an envelope whose status is exactly "success" is accepted; a
                            // missing or different status reaches the throw below.
                            if (decoded.has("status") && decoded.optString("status", "").equals("success")) {
                                // A missing or non-object payload becomes an empty object rather
                                // than null.
                                JSONObject payload = JsonUtils.getObject(decoded, "payload");
                                entry.setPayload(payload);

                                // Converts seconds to milliseconds; e.g. cache_second_duration 300
                                // gives 300000, so expires_at is five minutes after downloadedAt.
                                // A missing field gives 0, making expires_at equal to
                                // downloadedAt.
                                long durationMs = 1000 * decoded.optLong("cache_second_duration");
                                entry.setMetadata(entry.buildMetadata(durationMs));
                                // putCached stores the entry in memory and, for documents, writes
                                // the payload and metadata files on a separate thread, so the
                                // callback may run before those files exist.
                                CacheManager.getInstance().putCached(entry);
                                // An exception thrown by the caller's callback is logged here and
                                // goes no further, so no failure follows the success.
                                try {
                                    callback.onResult(null, toSingleArray(entry));
                                }
                                catch (Throwable err) {
                                    AppLogger.logError("SST-API", err.getMessage(), err);
                                }
                                return;
                            }
                            // Caught by the outer catch, which reports an internal error.
                            throw new Throwable("Invalid response");
                        }
                        else {
                            // Non-document types are streamed to disk in chunks instead of being
                            // held in memory.
                            InputStream is;
                            FileOutputStream fos;

                            try {
                                is = response.body().byteStream();

                                // The file lives in app-private storage under the entry's cache
                                // file name plus ".bin"; MODE_PRIVATE replaces any earlier file of
                                // that name.
                                fos = ApplicationContext.getContext().openFileOutput(entry.getCacheFileName() + binSuffix, Context.MODE_PRIVATE);
                                byte[] buffer = new byte[8192]; // Adjust buffer size as necessary
                                int bytesRead = 0;

                                try {
                                    // read returns -1 only at end of stream; total counts the
                                    // bytes for the log line below.
                                    while ((bytesRead = is.read(buffer)) != -1) {
                                        total = total + bytesRead;
                                        fos.write(buffer, 0, bytesRead);
                                    }
                                    fos.flush();
                                }
                                finally {
                                    // Closing in finally releases the file even when a read or
                                    // write throws mid-stream.
                                    fos.close();
                                }

                                // The stored path is the bare file name, not an absolute path, so
                                // readers such as BitmapLoader resolve it with getFileStreamPath.
                                entry.setFilePath(entry.getCacheFileName() + binSuffix);
                                CacheManager.getInstance().putCached(entry);
                                AppLogger.logDebug("SST-API", "File downloaded " + entry.getUrl() + " occupies " + total + " bytes at [" + entry.getCacheFileName() + binSuffix + "]");
                                try {
                                    callback.onResult(null, toSingleArray(entry));
                                }
                                catch (Throwable err) {
                                    AppLogger.logError("SST-API", err.getMessage(), err);
                                }
                            }
                            catch (Throwable x) {
                                AppLogger.logError("SST-API", x.getMessage(), x);
                                // Removes the partial file so a failed download does not leave a
                                // truncated ".bin" behind; the rethrow then reaches the outer
                                // catch.
                                ApplicationContext.getContext().getFileStreamPath(entry.getCacheFileName() + binSuffix).delete();
                                throw new Throwable("Invalid response");
                            }
                        }
                    }
                    catch (Throwable x) {
                        // Any parse, JSON, I/O or cache error on the success path ends here as an
                        // internal-error failure.
                        AppLogger.logError("SST-API", x.getMessage(), x);
                        callback.onResult(new ApiFailure(ApplicationContext.getContext().getString(R.string.error_internal), null, x), null);
                    }
                } else {
                    // On a non-2xx status the in-memory cache is consulted. For example, a 503 for
                    // a URL already downloaded in this process returns that earlier entry as a
                    // success; without one, a server-error failure is reported.
                    CacheEntry inCache = CacheManager.getInstance().getCached(entry);
                    if (inCache != null) {
                        AppLogger.logInfo("SST-API", "Found in cache:" + entry.getUrl() + " at " + inCache.getFilePath());
                        callback.onResult(null, toSingleArray(inCache));
                    }
                    else
                        callback.onResult(new ApiFailure(ApplicationContext.getContext().getString(R.string.error_server_error), null, new Exception()), null);
                }
                // Releases the body and its connection; a document body is already closed once read.
                response.close();
            }
        });
    }

    /**
     * Loads all entries concurrently, one thread each, and reports only once: either the full
     * results in input order or the first failure, never a partial array.
     */
    public static void loadAll(ArrayList<CacheEntry> entries, final ResultCallback callback) {
        // An empty list succeeds at once, on the caller's thread, with an empty array.
        if (entries.size() == 0){
            callback.onResult(null, new CacheEntry[0]);
            return;
        }

        // Each slot is written only by its own entry's callback, so the order follows the input
        // list, not completion order.
        final CacheEntry[] results = new CacheEntry[entries.size()];
        // Counter synchronizes its increments because the per-entry callbacks run on different
        // threads.
        final Counter failureCount = new Counter();
        final Counter successCount = new Counter();

        for (int index = 0; index < entries.size(); index ++) {
            final int i = index;
            loadAsync(entries.get(index), new ResultCallback() {
                @Override
                public Object onResult(ApiFailure failure, CacheEntry[] items) {
                    if (failure != null || successCount == null || items.length != 1) {
                        // Only the failure that brings the count to 1 is forwarded, and later ones
                        // are dropped. E.g. with three entries where the second fails, the caller
                        // hears one failure and, since successes stop at 2, never gets the
                        // results.
                        if (failureCount.incrementAndGet() == 1)
                            callback.onResult(failure, null);
                    }
                    else {
                        results[i] = items[0];
                        // The thread whose success makes the count equal the list size delivers
                        // the filled array; this happens only if no entry failed.
                        if (successCount.incrementAndGet() == entries.size()) {
                            callback.onResult(null, results);
                        }

                    }
                    // The return value is not read by loadOrDownload.
                    return null;
                }
            });
        }
    }

    /**
     * Same as request, but started from a new thread; the reply still arrives on an OkHttp worker
     * thread.
     */
    public static void requestAsync(final HttpMethod method, final String url, final JSONObject requestJson, final boolean withAuthorization, final ResponseCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                request(method, url, requestJson, withAuthorization, callback);
            }
        }).start();
    }

    /**
     * Sends one JSON API call. Post and Put need a non-null requestJson because its toString is
     * called; Get and Delete ignore it.
     */
    public static void request(final HttpMethod method, final String url, JSONObject requestJson, final boolean withAuthorization, final ResponseCallback callback) {
        AppLogger.logInfo("SST-API", method + " request:" + url + " ["+requestJson+"]");

        ensureInitialized();

        CacheControl cacheControl = new CacheControl.Builder()
                .noCache()
                .build();
        Request.Builder builder = new Request.Builder()
                .cacheControl(cacheControl)
                .url(url);

        switch (method){
            case Get:
                builder.get();
                break;
            case Delete:
                builder.delete();
                break;
            case Post:
                // The JSON text is sent as UTF-8 with content type application/json.
                builder.post(RequestBody.create(jsonMediaType, requestJson.toString()));
                break;
            case Put:
                builder.put(RequestBody.create(jsonMediaType, requestJson.toString()));
                break;
        }
        // The token is read from SessionStore while the request is being built, so it is the one
        // current at call time.
        if (withAuthorization)
            builder.header("Authorization", "Bearer " + SessionStore.getAuthToken());

        Request request = builder.build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                AppLogger.logError("SST-API", e.getMessage(), e);
                call.cancel();
                try {
                    callback.onResult(new ApiFailure(ApplicationContext.getContext().getString(R.string.error_connection), null, e), null);
                }
                catch (Throwable err){
                    AppLogger.logError("SST-API", e.getMessage(), err);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                AppLogger.logDebug("SST-API", "onResponse:" + response.code());
                // There are three outcomes: a non-2xx status fails with its code, a 2xx status
                // other than 200 also fails, and only a 200 reply has its body parsed.
                if (response.isSuccessful()) {
                    // For example, a 204 counts as successful to OkHttp but is reported here as an
                    // HttpStatusException failure after its body is logged.
                    if (response.code() != 200){
                        try {
                            AppLogger.logError("SST-API", "Failure per response code:" + response.body().string(), new Exception());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        callback.onResult(new ApiFailure(new HttpStatusException(response.code())), null);
                    }
                    else {
                        try {
                            // string() reads the whole body and closes it.
                            JSONObject responseJson = new JSONObject(response.body().string());
                            // A missing error_code reads as 0, so a 200 reply without that field
                            // is treated as success.
                            if (JsonUtils.getLong(responseJson, "error_code") == 0) {
                                AppLogger.logInfo("SST-API", "API [" + method + "] success => " + responseJson.toString());
                                // A throwing callback is logged and not called again with a failure.
                                try {
                                    callback.onResult(null, responseJson);
                                }
                                catch (Throwable err) {
                                    AppLogger.logError("SST-API", err.getMessage(), err);
                                }
                            }
                            else {
                                AppLogger.logInfo("SST-API", "API [" + method + "] failure => " + responseJson.toString());
                                // Picks the error text for the current locale with English
                                // fallbacks, or "@error_description" when none exists.
                                String msg = JsonUtils.getLocalizedString(responseJson, "error_description");
                                callback.onResult(new ApiFailure(msg, null, new Exception()), null);
                            }

                        } catch (Throwable t) {
                            // Malformed JSON or an unreadable body is reported through
                            // ApiFailure(Throwable), which takes its message from the exception.
                            AppLogger.logError("SST-API", t.getMessage(), t);
                            callback.onResult(new ApiFailure(t), null);
                        }
                    }
                } else {
                    // The body is closed before reporting because this path never reads it.
                    response.close();
                    callback.onResult(new ApiFailure(new HttpStatusException(response.code())), null);
                }
            }
        });
    }

    /**
     * Wraps one entry in the array shape ResultCallback expects.
     */
    private static CacheEntry[] toSingleArray(CacheEntry cacheEntry) {
        return new CacheEntry[] {cacheEntry};
    }

    private static void ensureInitialized() {
    }

}
