/*
 * Keeps a process-wide in-memory map of cache entries keyed by cache file name, guarded by one
 * lock, and persists document entries to disk on a background thread. It also records the time of
 * the last logout in last_logout.json and clears the map when a logout is recorded.
 */
package app.api;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CacheManager {
    public static CacheManager getInstance() {
        return instance;
    }

    public static CacheManager instance  = new CacheManager();

    private long lastLogoutAt;

    /**
     * Raw map from cache file name to CacheEntry; it is read and written only inside synchronized
     * (lock).
     */
    HashMap entries = new HashMap();

    Object lock = new Object();

    public static boolean enabled = false;

    public void loadLastLogout() {
        // A missing or unreadable file gives null, which getLong turns into 0.
        JSONObject data = JsonUtils.readJsonFile("last_logout.json");
        this.lastLogoutAt = JsonUtils.getLong(data, "at");
        AppLogger.logDebug("SST-CCH", "Last logout at:" + lastLogoutAt);
    }

    public void recordLogout() {
        synchronized (lock) {
            entries.clear();
        }

        JSONObject data = new JSONObject();
        try {
            data.put("at", System.currentTimeMillis());
            JsonUtils.writeJsonFile("last_logout.json", data);
            // Takes a second clock reading, so this value can differ slightly from the one saved
            // to the file.
            lastLogoutAt = System.currentTimeMillis();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public CacheEntry findCached(CacheEntry cacheEntry) {
        // Always a cache miss
        return null;
    }

    public CacheEntry getCached(CacheEntry cacheEntry) {
        long now = System.currentTimeMillis();
        synchronized (lock) {
            // Keyed by cache file name, so any entry with the same URL and type finds the stored
            // one; returns null if there is none.
            return (CacheEntry)entries.get(cacheEntry.getCacheFileName());
        }
    }

    public void putCached(final CacheEntry entry) {
        synchronized (lock) {
            // A later put with the same URL and type replaces the earlier entry.
            entries.put(entry.getCacheFileName(), entry);
        }
        // Only documents are persisted here, because binary files are already on disk from the
        // download.
        if (entry.getType() == CacheEntry.CacheType.Document) {
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        entry.saveToFile();
                    } catch (Throwable x) {
                        AppLogger.logWarning("SST-CCH", x.getMessage());
                    }
                }
            })).start();
        }
    }
}
