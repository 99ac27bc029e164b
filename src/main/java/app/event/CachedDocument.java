/*
 * Wraps one document entry read from JSON, taking its name from key "c" and its url from key "u".
 * The constructor also fixes two paths in the app cache directory under a "documents" folder: the
 * document file and a marker file beside it.
 */
package app.event;

import com.dortalia.mobile.base.ApplicationContext;

import app.api.JsonUtils;
import app.api.Md5Hasher;

import java.io.File;

import org.json.JSONObject;

public class CachedDocument {
    private final String url;
    private String name;
    private JSONObject json;
    private File file;
    private File okFile;

    public CachedDocument(JSONObject json) {
        this.json = json;
        this.name = JsonUtils.getStringSafe(json, "c");
        this.url = JsonUtils.getStringSafe(json, "u");
        File doc_dir = new File(ApplicationContext.getContext().getCacheDir(), "documents");
        // mkdir creates only this one folder, and its result is ignored, so an existing folder is
        // fine.
        doc_dir.mkdir();
        // The url is assigned first because the file name derives from it; equal urls always map
        // to the same file and marker.
        String filePath = "documents/brightmeadow_" + Md5Hasher.md5Hex(getUrl()) + ".jpg";
        this.file = new File(ApplicationContext.getContext().getCacheDir(), filePath);
        this.okFile = new File(ApplicationContext.getContext().getCacheDir(), filePath + ".ok1");
    }

    public JSONObject getJson() {
        return json;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }
}
