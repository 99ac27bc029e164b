/*
 * Holds one shop product, built either from a bare label or from its served JSON. The JSON
 * constructor reads the image and the id once, at construction, and keeps the whole object so the
 * other fields stay reachable through getJson. The getters only hand back what a constructor
 * stored, and nothing changes afterwards.
 */
package app.event;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import app.api.JsonUtils;

import org.json.JSONObject;

public class Product {
    private String label;
    private Bitmap bitmap;
    private long id;
    private JSONObject json;

    /**
     * Label-only product: bitmap and json stay null, id stays 0.
     */
    public Product(String label) {
        this.label = label;
    }

    public Product(JSONObject json) {
        this.json = json;
        // Base64 of "image_medium"; malformed Base64 throws, and bytes that are not an image leave
        // bitmap null.
        byte[] imageBytes = Base64.decode(JsonUtils.getStringSafe(json, "image_medium").getBytes(), android.util.Base64.DEFAULT);
        // Default options decode the image at full size, with no downsampling and no reuse of an
        // existing bitmap.
        BitmapFactory.Options options = new BitmapFactory.Options();
        this.bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
        this.id = JsonUtils.getLong(json, "id");
    }

    public String getLabel() {
        return label;
    }

    public long getId() {
        return id;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public JSONObject getJson() {
        return json;
    }
}
