/*
 * Runs the app under Robolectric with native graphics, waits for the first screen's tour list to
 * fill, prints each row's texts from the view tree, then draws the whole window into a PNG.
 */
package com.dortalia.mobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dortalia.mobile.ui.SelectTour;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: plays the phone. Starts MainActivity against the backend stand-in,
 * waits for the tour list, prints its title and rows and saves a screenshot to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        SelectTour screen = Phone.start();
        // The supplier gives null until the list has laid out at least one child row, so the value
        // Phone.await hands back is the filled list.
        ListView list = Phone.await(() -> {
            ListView l = screen.findViewById(R.id.menuList);
            return l.getChildCount() > 0 ? l : null;
        });
        System.out.println("Screen: " + screen.getSupportActionBar().getTitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  " + texts(list.getChildAt(i)).trim());
        }
        View root = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; Bitmap.createBitmap throws on a zero
        // width or height, so this only works once the window has been measured.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder does not exist.
        try (FileOutputStream out = new FileOutputStream("target/tour-list.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/tour-list.png");
    }

    /**
     * Walks the row depth-first and joins every TextView's text, each followed by two spaces;
     * views that are neither text nor group add nothing. A row with title "A" and subtitle "B"
     * gives "A  B  ", and the caller's trim turns it into "A  B".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "  ";
        }
        StringBuilder s = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                s.append(texts(group.getChildAt(i)));
            }
        }
        return s.toString();
    }
}
