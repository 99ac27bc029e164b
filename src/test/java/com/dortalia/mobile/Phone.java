/*
 * Shared test driver. A backend server over the stubs/data folder is started once, when the class
 * loads, and its config URL is published as the app.config.url system property for the app to read
 * at launch. start resets the server and launches MainActivity, and enrol builds on start by
 * handing a scan result to the tour list. next and await turn asynchronous activity launches into
 * plain return values by polling the main looper, so a test only has to chain these calls in
 * order.
 */
package com.dortalia.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.dortalia.mobile.ui.MainActivity;
import com.dortalia.mobile.ui.PersonalArea;
import com.dortalia.mobile.ui.SelectTour;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

import app.api.JsonUtils;
import app.event.PersonalItem;
import backend.BackendServer;

/**
 * Test support: the backend stand-in with the sample data, started once, the app's own start and
 * enrolment as a person does them, and a wait that lets the app's worker threads finish while the
 * main looper runs their posts.
 */
public final class Phone {
    /**
     * Shared by every test in the JVM; start calls reset() on it before each launch.
     */
    public static final BackendServer server = new BackendServer(new File("stubs/data"));

    static {
        server.start();
        // Set once here, so a test that changes the property must restore it, as MainActivityTest
        // does.
        System.setProperty("app.config.url", server.configUrl());
    }

    /** Starts the app as the launcher does and gives the tour list once it shows. */
    public static SelectTour start() throws Exception {
        server.reset();
        // FileProvider keeps the folders of the first app it served; each test's app has new ones.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // setup() takes MainActivity through create, start and resume, and next waits for the
        // activity it starts; the cast fails if the launch leads anywhere other than SelectTour.
        return (SelectTour) next(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /** Starts the app and enrols with a QR code as the camera hands it over; gives the personal area. */
    public static PersonalArea enrol(String code) throws Exception {
        SelectTour tours = start();
        // Calls the result callback directly with request code 102 and a scan Intent, the path a
        // camera result takes; the enrolment code travels as the q query parameter of the scanned
        // link.
        tours.onActivityResult(102, Activity.RESULT_OK, scan("https://mobile.events.example/use_the_app?q=" + code));
        return (PersonalArea) next(tours);
    }

    /** The position of the personal area's option row of this type (and title, when given). */
    public static int option(PersonalArea area, String type, String title) {
        ListView list = area.findViewById(R.id.menuList);
        // Linear scan over the adapter; rows of other classes are skipped, and the first match
        // wins, so with a null title the first row of that type is returned.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (row instanceof PersonalItem && type.equals(JsonUtils.getStringSafe(((PersonalItem) row).getJson(), "type"))
                    && (title == null || title.equals(((PersonalItem) row).getTitle()))) {
                return i;
            }
        }
        // Failing here, instead of returning -1, keeps a missing option from turning into a click
        // on some other row.
        throw new AssertionError("no option " + type);
    }

    /** Taps the personal area's option row of this type, as a person does. */
    public static void tapOption(PersonalArea area, String type) {
        // The clicked view is null; the list's item listener receives the row index as both
        // position and id.
        int position = option(area, type, null);
        ((ListView) area.findViewById(R.id.menuList)).performItemClick(null, position, position);
    }

    /** The scanner's result for a QR code with this text. */
    public static Intent scan(String text) {
        return new Intent().putExtra("SCAN_RESULT", text).putExtra("SCAN_RESULT_TYPE", 64);
    }

    /** Waits for the activity that the given one starts, then creates and shows it. */
    public static Activity next(Activity from) throws Exception {
        // getNextStartedActivity removes the Intent it returns, so each started activity is taken
        // once; polling covers launches made only after background work ends.
        Intent intent = await(() -> shadowOf(from).getNextStartedActivity());
        // The class comes from the Intent's component name, so this needs an explicit Intent;
        // asSubclass throws if the name is not an activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Idles the main looper until the condition gives a value other than null or false. */
    public static <T> T await(Callable<T> condition) throws Exception {
        // The deadline is 30 s, with a 20 ms sleep per round: the sleep lets background threads
        // progress, and idle() runs what they posted to the main looper before the condition is
        // checked again.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            // Boolean.FALSE counts as not ready so that boolean conditions such as isFinishing
            // work; any other non-null value, true included, ends the wait and is returned.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
        }
        throw new AssertionError("timed out waiting");
    }
}
