/*
 * Maps a video's JSON to a fixed local cache location, keeping its created_at, url and thumbnail
 * fields. The video path is the MD5 hex of the url under the cache directory's "documents" folder
 * with a ".mp4" suffix. A companion path adds ".ok1" to it. Only paths are built here, and no file
 * contents are read or written.
 */
package app.event;

import app.api.JsonUtils;
import app.api.Md5Hasher;
import com.dortalia.mobile.base.ApplicationContext;

import java.io.File;

import org.json.JSONObject;

public class TourVideo {
    private final String thumbnailUrl;
    private final String url;
    private File videoFile;
    private File okFile;
    private JSONObject json;
    private String createdAt;

    public TourVideo(JSONObject video) {

        this.json = video;
        this.createdAt = JsonUtils.getStringSafe(video, "created_at");
        this.url = JsonUtils.getStringSafe(video, "url");
        this.thumbnailUrl = JsonUtils.getStringSafe(video, "thu");

        (new File(ApplicationContext.getContext().getCacheDir(), "documents")).mkdir();
        // The name depends only on the url, so every TourVideo with the same url points at the
        // same cache file.
        String path = "documents/videoapp_" + Md5Hasher.md5Hex(this.getUrl()) + ".mp4";
        videoFile = new File(ApplicationContext.getContext().getCacheDir(), path);
        // Sits beside the video file, with the same name plus ".ok1".
        okFile = new File(ApplicationContext.getContext().getCacheDir(), path + ".ok1");
    }

    public File getVideoFile() {
        return videoFile;
    }

    public File getOkFile() {
        return okFile;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getUrl() {
        return url;
    }
}
