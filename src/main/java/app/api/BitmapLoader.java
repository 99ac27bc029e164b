/*
 * Loads images saved in app-private storage as drawables. They can optionally be redrawn at an
 * exact size, scaled to cover the box with the overflow cropped evenly on both sides.
 */
package app.api;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.dortalia.mobile.base.ApplicationContext;

import java.io.File;

public abstract class BitmapLoader {
    /**
     * fileName is resolved with getFileStreamPath, which matches the bare names ApiClient stores
     * for downloaded files; the file must exist and decode to a bitmap.
     */
    public static Drawable loadScaledDrawable(String fileName, int width, int height) {

        File imgFile = ApplicationContext.getContext().getFileStreamPath(fileName);
        Drawable drawable = Drawable.createFromPath(imgFile.getAbsolutePath());
        Bitmap source = ((BitmapDrawable)drawable).getBitmap();
        Bitmap resized = fitCenter(source, width, height);
        return new BitmapDrawable(ApplicationContext.getContext().getResources(), resized);
    }

    public static Drawable loadDrawable(String fileName) {

        File imgFile = ApplicationContext.getContext().getFileStreamPath(fileName);
        Drawable drawable = Drawable.createFromPath(imgFile.getAbsolutePath());
        Bitmap source = ((BitmapDrawable)drawable).getBitmap();
        return new BitmapDrawable(ApplicationContext.getContext().getResources(), source);
    }

    public static Bitmap fitCenter(Bitmap bitmap, int maxWidth, int maxHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The larger ratio makes the image cover the whole box. E.g. for 200x100 into 100x100 the
        // scale is max(0.5, 1.0) = 1.0, so the image stays 200x100, deltaX is -50 and the middle
        // 100 columns are kept.
        float scale = Math.max((float) maxWidth / width, (float) maxHeight / height);

        float targetWidth = width * scale;
        float targetHeight = height * scale;

        float deltaX = (maxWidth - targetWidth) / 2;
        float deltaY = (maxHeight - targetHeight) / 2;

        RectF targetRect = new RectF(deltaX, deltaY, deltaX + targetWidth, deltaY + targetHeight);
        // The output is exactly maxWidth by maxHeight and uses the source's pixel config; parts
        // drawn outside the canvas are clipped.
        Bitmap target = Bitmap.createBitmap(maxWidth, maxHeight, bitmap.getConfig());
        Canvas canvas = new Canvas(target);
        canvas.drawBitmap(bitmap, null, targetRect, null);
        return target;
    }
}
