/*
 * Drives the enrolment and session flows end to end under Robolectric. The Phone helper starts
 * screens, enrols a code and follows the next started activity, and its server stub shows what
 * reached the backend. Each test reads state back through SessionStore, the auth.json file in app
 * storage and the toolbar menu of the screen in front. Enrolment works by handing a scanned link
 * to onActivityResult with request code 102, the code the tour list was shown to use for the
 * scanner. The static helpers find menu items, check that exactly one of a set of items is
 * visible, and find personal area rows by title.
 */
package com.dortalia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.dortalia.mobile.base.FCM_Service;
import com.dortalia.mobile.model.ApplicationActivity;
import com.dortalia.mobile.ui.BaseWelcomeActivity;
import com.dortalia.mobile.ui.MainActivity;
import com.dortalia.mobile.ui.PersonalArea;
import com.dortalia.mobile.ui.SelectTour;
import com.google.firebase.messaging.RemoteMessage;
import com.scanner.ZBarScannerActivity;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.api.CacheManager;
import app.event.PersonalItem;
import app.session.SessionStore;

/** Enrolment, personal area, tour web app, my card, logout, push messages; their rules. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * Enrolment links are this prefix with the person's code appended after the "=", which is the
     * split the refusal test relies on.
     */
    private static final String LINK = "https://mobile.events.example/use_the_app?q=";

    /**
     * Waits through Phone.await for the toolbar menu to hold the item, since the menu can be built
     * after the activity starts; each call looks the item up again, so a rebuilt menu is seen.
     */
    private static android.view.MenuItem menu(BaseWelcomeActivity activity, int id) throws Exception {
        return Phone.await(() -> ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id));
    }

    /** Waits until the menu is (re)built with the expected item shown; of the given ids, only that one shows. */
    private static void shows(BaseWelcomeActivity activity, int expected, int... ids) throws Exception {
        Phone.await(() -> menu(activity, expected).isVisible());
        // Every id other than the expected one must be hidden; the resource entry name labels a
        // failing assertion.
        for (int id : ids) {
            assertEquals(activity.getResources().getResourceEntryName(id), id == expected, menu(activity, id).isVisible());
        }
    }

    /**
     * Walks the adapter by position and matches only PersonalItem rows, so headers and other item
     * types are skipped; a missing title fails the test instead of returning -1.
     */
    private static int row(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof PersonalItem && title.equals(((PersonalItem) item).getTitle())) return i;
        }
        throw new AssertionError("no row " + title);
    }

    /**
     * The file exists exactly while a session is saved: enrolment creates it and logout deletes
     * it, as the tests assert.
     */
    private static File auth() {
        return RuntimeEnvironment.getApplication().getFileStreamPath("auth.json");
    }

    @Test
    public void toolbarScanEnrolsAndOpensThePersonalArea() throws Exception {
        SelectTour tours = Phone.start();
        // Granting the camera permission first lets the scan item launch the scanner directly
        // instead of asking for permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        tours.onOptionsItemSelected(menu(tours, R.id.action_scan_qr));
        // The scanner is started for result with 102; the same code is passed back below to
        // simulate the scanned link.
        assertEquals(102, shadowOf(tours).getNextStartedActivityForResult().requestCode);
        assertEquals(ZBarScannerActivity.class.getName(), shadowOf(tours).getNextStartedActivity().getComponent().getClassName());
        // The stub server knows RIDER-1001 as Anna Reed, so the saved session carries that full
        // name.
        tours.onActivityResult(102, Activity.RESULT_OK, Phone.scan(LINK + "RIDER-1001"));
        assertTrue(Phone.next(tours) instanceof PersonalArea);
        assertTrue(auth().isFile());
        assertEquals("Reed, Anna", SessionStore.getFullName());
    }

    @Test
    public void enrolmentLinkGivenToTheStartEnrolsOnTheTourList() throws Exception {
        Phone.server.reset();
        // Here the link arrives as the launching intent's data instead of from the scanner, and
        // MainActivity hands it on to the tour list.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(LINK + "TEAM-1003"));
        Activity main = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        // Built from the intent MainActivity started, so the tour list receives the link; resume
        // is called separately so it can be timed.
        ActivityController<SelectTour> shown = Robolectric.buildActivity(SelectTour.class,
                Phone.await(() -> shadowOf(main).getNextStartedActivity())).create().start().postCreate(null);
        // The enrolment's 400 ms wait runs off the main thread.
        long begun = System.nanoTime();
        shown.resume();
        // 400 ms is 400_000_000 ns; if resume ran the wait on the main thread it would take at
        // least that long and fail here.
        assertTrue(System.nanoTime() - begun < 400_000_000L);
        Activity tours = shown.visible().get();
        assertTrue(Phone.next(tours) instanceof PersonalArea);
        assertTrue(auth().isFile());
        assertEquals("Hale, Tom", SessionStore.getFullName());
    }

    /** Rule: the code splits on "=" into exactly two parts, else nothing is sent. */
    @Test
    public void unknownCodeShowsTheRefusalAndCodesNotSplittingInTwoSendNothing() throws Exception {
        SelectTour tours = Phone.start();
        tours.onActivityResult(102, Activity.RESULT_OK, Phone.scan(LINK + "NOBODY"));
        AlertDialog refused = Phone.await(ShadowAlertDialog::getLatestAlertDialog);
        assertEquals("This QR code is not valid. Ask the show office for a new one.", shadowOf(refused).getMessage());
        // Three codes that do not split into two parts: no "=" at all, a second "=" giving three
        // parts, and the bare link with nothing after its "=". Each must show the internal error,
        // not the refusal.
        for (String code : new String[]{"RIDER-1001", LINK + "RIDER-1001=x", LINK}) {
            // Reset so getLatestAlertDialog returns only the dialog this code produced, not the
            // previous one.
            ShadowAlertDialog.reset();
            tours.onActivityResult(102, Activity.RESULT_OK, Phone.scan(code));
            AlertDialog error = Phone.await(ShadowAlertDialog::getLatestAlertDialog);
            assertEquals(tours.getString(R.string.error_internal), shadowOf(error).getMessage());
        }
        // None of the four attempts may save a session.
        assertFalse(auth().exists());
        assertFalse(SessionStore.isLoggedIn());
    }

    @Test
    public void personalAreaListsTheStatusDeletesMessagesOpensLinksAndReloads() throws Exception {
        PersonalArea area = Phone.enrol("RIDER-1001");
        ListView list = area.findViewById(R.id.menuList);
        // Spring Tour: 9 options, 1 app, 2 messages; Autumn Tour: 1 option; show office: 1 link; 4 headers
        assertEquals(18, list.getAdapter().getCount());
        int notice = row(list, "Vet check moved");
        // Scrolls the row into view and lets the main looper lay it out, because getChildAt only
        // covers rows on screen and counts from the first visible position.
        list.setSelection(notice);
        shadowOf(Looper.getMainLooper()).idle();
        list.getChildAt(notice - list.getFirstVisiblePosition()).findViewById(R.id.btnDel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Deleting one message leaves 18 - 1 = 17 rows.
        assertEquals(17, list.getAdapter().getCount());
        // The same position now holds the row that followed the deleted message.
        View shown = list.getChildAt(notice - list.getFirstVisiblePosition());
        assertTrue(((TextView) shown.findViewById(R.id.item_subtitle)).getText().toString().startsWith("Training in the Sand Ring"));

        // The link row opens in an outside app through ACTION_VIEW, with a page on the stub
        // server.
        list.performItemClick(null, row(list, "Show office"), 0);
        Intent view = shadowOf(area).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Phone.server.baseUrl() + "pages/show-office.html", view.getDataString());

        // The reload installs a new adapter, so comparing identity detects it; 17 rows afterwards
        // show the deletion was kept by the server, not only in the list.
        ListAdapter before = list.getAdapter();
        area.onOptionsItemSelected(menu(area, R.id.action_reload));
        Phone.await(() -> list.getAdapter() != before);
        assertEquals(17, list.getAdapter().getCount());
    }

    @Test
    public void appRowOpensTheWebAppWithTokenTourAndParameters() throws Exception {
        PersonalArea area = Phone.enrol("RIDER-1001");
        ListView list = area.findViewById(R.id.menuList);
        // Opening the app row starts ApplicationActivity, which loads the app page in its WebView
        // under the tour's name.
        list.performItemClick(null, row(list, "Stable map"), 0);
        ApplicationActivity app = (ApplicationActivity) Phone.next(area);
        assertEquals("Spring Tour", ((TextView) app.findViewById(R.id.super_title)).getText().toString());
        // The URL appends the session token, the tour id 1 and the row's parameters, here
        // stable=B, as query values.
        assertEquals(Phone.server.baseUrl() + "apps/stable-map.html?auth=" + SessionStore.getAuthToken() + "&tour=1&params=stable=B",
                shadowOf((WebView) app.findViewById(R.id.web)).getLastLoadedUrl());
    }

    @Test
    public void myCardOpensTheCardPdf() throws Exception {
        PersonalArea area = Phone.enrol("RIDER-1001");
        // My card saves the card to a file that BrowserActivity shows; its bytes must equal the
        // stub's PDF for 1001.
        area.onOptionsItemSelected(menu(area, R.id.action_my_card));
        BrowserActivity card = (BrowserActivity) Phone.next(area);
        assertTrue(Arrays.equals(Files.readAllBytes(new File("stubs/data/docs/cards/1001.pdf").toPath()),
                Files.readAllBytes(card.getDocumentFile().toPath())));
        assertEquals("Rider card", ((TextView) card.findViewById(R.id.super_title)).getText().toString());
    }

    @Test
    public void logoutEndsTheSessionAndOffersTheScanAgain() throws Exception {
        PersonalArea area = Phone.enrol("STAFF-1002");
        // The token is kept to prove below that the server no longer accepts it.
        String token = SessionStore.getAuthToken();
        area.onOptionsItemSelected(menu(area, R.id.action_logout));
        // Logout asks for confirmation; only the positive button ends the session.
        Phone.await(ShadowAlertDialog::getLatestAlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BaseWelcomeActivity main = (BaseWelcomeActivity) Phone.next(area);
        assertTrue(main instanceof MainActivity);
        assertFalse(auth().exists());
        HttpURLConnection call = (HttpURLConnection) new URL(Phone.server.baseUrl() + "api/tour/1/user/subscription").openConnection();
        call.setRequestProperty("Authorization", "Bearer " + token);
        // HttpURLConnection.getInputStream throws for status 400 and above, so the stub reports
        // the 401 inside an ordinary response body.
        assertTrue(new String(call.getInputStream().readAllBytes()).contains("\"error_code\":401"));
        // Back on the tour list, scan is the only one of scan, logout and my card that shows
        // again.
        shows((SelectTour) Phone.next(main), R.id.action_scan_qr, R.id.action_logout, R.id.action_my_card);
    }

    @Test
    public void pushMessagesNotifyLogOutAndSwitchTheCache() throws Exception {
        PersonalArea area = Phone.enrol("RIDER-1001");
        // Push messages go straight to onMessageReceived; no Firebase connection is involved.
        FCM_Service service = Robolectric.setupService(FCM_Service.class);
        NotificationManager manager = (NotificationManager) area.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification message is posted under id 10001 on the "messages" channel, its text
        // taken from the message field.
        service.onMessageReceived(new RemoteMessage("backend", Map.of("type", "notification", "title", "Draw", "message", "Start list out"), null));
        Notification shown = shadowOf(manager).getNotification(10001);
        assertEquals("Start list out", shadowOf(shown).getContentText());
        assertEquals("messages", manager.getNotificationChannel(shown.getChannelId()).getId());

        // Cache messages flip the static CacheManager.enabled flag in both directions.
        service.onMessageReceived(new RemoteMessage("backend", Map.of("type", "disable-cache"), null));
        assertFalse(CacheManager.enabled);
        service.onMessageReceived(new RemoteMessage("backend", Map.of("type", "enable-cache"), null));
        assertTrue(CacheManager.enabled);

        // The logout message replaces the earlier notification under the same id with its own
        // text.
        service.onMessageReceived(new RemoteMessage("backend", Map.of("type", "logout", "message", "Signed out"), null));
        assertEquals("Signed out", shadowOf(shadowOf(manager).getNotification(10001)).getContentText());
        // Advances the main looper one second so the logout work posted to it runs before the next
        // screen is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(Phone.next(area) instanceof MainActivity);
        assertFalse(auth().exists());
    }

    /** Rule: scan only while logged out; my account on public screens, logout and my card in the personal area. */
    @Test
    public void menuFollowsTheLoginStateAndTheScreen() throws Exception {
        // The five toolbar items whose visibility depends on login state and screen.
        int[] ids = {R.id.action_scan_qr, R.id.action_logout, R.id.action_my_account, R.id.action_my_card, R.id.action_search};
        SelectTour tours = Phone.start();
        shows(tours, R.id.action_scan_qr, ids);
        tours.onActivityResult(102, Activity.RESULT_OK, Phone.scan(LINK + "RIDER-1001"));
        PersonalArea area = (PersonalArea) Phone.next(tours);
        // After enrolment, the tour list still in the back stack shows my account in place of
        // scan.
        shows(tours, R.id.action_my_account, ids);
        // My card is left out of this set because it also shows in the personal area; it is
        // checked separately below.
        shows(area, R.id.action_logout, R.id.action_scan_qr, R.id.action_my_account, R.id.action_search);
        assertTrue(menu(area, R.id.action_my_card).isVisible());
    }

    /** Rule: the flag is consumed by its first read. */
    @Test
    public void deactivationFlagIsReadOnce() {
        SessionStore.markDeactivated();
        assertTrue(SessionStore.isDeactivated());
        assertFalse(SessionStore.isDeactivated());
    }
}
