/*
 * Describes one cacheable server resource by URL and type, holding the decoded payload for
 * documents, the local file name for downloaded binaries, and expiry metadata. The cache file name
 * comes from the URL hash and the type, so entries with equal URL and type share one CacheManager
 * slot and one set of disk files. saveToFile writes the payload file and a sibling ".json"
 * metadata file.
 */
package app.api;

import android.content.Context;

import com.dortalia.mobile.base.ApplicationContext;

import java.io.FileOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class CacheEntry {
    public enum CacheType {
        Document, File, Video
    }

    private final String url;
    private final CacheType type;
    /**
     * Set by ApiClient after a download; saveToFile needs it non-null to write the ".json" file.
     */
    private JSONObject metadata;

    public JSONObject getPayload() {
        return payload;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getCacheFileName() {
        return cacheFileName;
    }

    /**
     * Bare file name of a downloaded binary, set only after a file download completes.
     */
    private String filePath;
    private String cacheFileName;
    /**
     * Public and starts as an empty object, so getPayload is non-null unless setPayload is given
     * null.
     */
    public JSONObject payload = new JSONObject();

    public CacheType getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public CacheEntry(String url, CacheType type) {
        this.url = url;
        this.type = type;
        // Computed once here; it changes later only through setCacheFileName.
        setCacheFileName(buildCacheFileName());
    }

    public void saveToFile() {
        try {
            FileOutputStream fos = null;
            // Overwrites the cache file; for File and Video types nothing is written, which leaves
            // an empty file.
            fos = ApplicationContext.getContext().openFileOutput(this.getCacheFileName(), Context.MODE_PRIVATE);
            try {
                switch (getType()) {
                    case Document:
                        fos.write(getPayload().toString().getBytes());
                        break;
                    case File:
                        break;
                    case Video:
                        break;
                }
            } finally {
                fos.close();
            }
            AppLogger.logDebug("SST-RMF", "Saving in cache:" + this.getCacheFileName() + " from " + getUrl());
        }
        catch (Throwable x) {
            AppLogger.logError("SST-RMF", x.getMessage(), x);
        }
        // Metadata goes to a separate file with ".json" appended, and it is written even if the
        // payload write failed.
        try {
            FileOutputStream fos = ApplicationContext.getContext().openFileOutput(this.getCacheFileName() + ".json", Context.MODE_PRIVATE);
            try {
                fos.write(metadata.toString().getBytes());
            } finally {
                fos.close();
            }
        }
        catch (Throwable x) {
            AppLogger.logError("SST-RMF", x.getMessage(), x);
        }
    }

    public void setMetadata(JSONObject metadata) {
        this.metadata = metadata;
    }

    public void setPayload(JSONObject payload) {
        this.payload = payload;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setCacheFileName(String cacheFileName) {
        this.cacheFileName = cacheFileName;
    }

    public String buildCacheFileName() {
        // Produces the MD5 hex of the URL plus the enum name, e.g. "<32 hex
        // digits>.Document.cache"; a null url throws here.
        return Md5Hasher.md5Hex(this.url) + "." + this.type + ".cache";
    }

    /**
     * downloadedAt and expires_at share one clock reading, so their difference is exactly
     * durationMs; e.g. 60000 puts expiry one minute after the download.
     */
    public JSONObject buildMetadata(long durationMs) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("url", this.getUrl());
        object.put("type", this.getType());
        long now = System.currentTimeMillis();
        object.put("downloadedAt", now);
        object.put("expires_at", now + durationMs);
        return object;
    }

}
