/*
 * Drives the app's launch activity under Robolectric. One test follows the normal launch to the
 * tour list through Phone.start. The other points the config property at a path the backend does
 * not serve and expects an alert. Both rely on Phone's static block having started the backend and
 * set app.config.url before any activity is built.
 */
package com.dortalia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.ListView;

import com.dortalia.mobile.ui.MainActivity;
import com.dortalia.mobile.ui.SelectTour;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.event.Tour;

/** The start loads the config, the welcome image and every tour, then opens the tour list. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsEveryTourOfTheConfig() throws Exception {
        SelectTour tours = Phone.start();
        ListView list = tours.findViewById(R.id.menuList);
        // The sample config holds exactly two tours, listed in config order.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Spring Tour", ((Tour) list.getAdapter().getItem(0)).getName());
        assertEquals("Autumn Tour", ((Tour) list.getAdapter().getItem(1)).getName());
    }

    @Test
    public void configTheServerCannotGiveEndsInTheErrorDialog() throws Exception {
        // The property is global to the JVM, so the old value is kept and put back in finally;
        // otherwise every later launch would load from the missing path.
        String url = System.getProperty("app.config.url");
        System.setProperty("app.config.url", Phone.server.baseUrl() + "missing/app_config.json");
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            // await keeps idling the main looper until an alert dialog has been shown, and fails
            // after 30 seconds.
            assertNotNull(Phone.await(ShadowAlertDialog::getLatestAlertDialog));
        } finally {
            System.setProperty("app.config.url", url);
        }
    }
}
