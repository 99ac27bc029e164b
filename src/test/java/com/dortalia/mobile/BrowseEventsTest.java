/*
 * Drives the app under Robolectric from its start screen against a backend that serves sample
 * data. It walks from the tour list to the shows, to a show's day and arena list, to one
 * competition and on to its documents. At each step it checks rows, colours, started intents and
 * stored selections. The helpers shows and competition replay the taps that reach a screen. Copy
 * runs a second backend over a writable copy of the data, so a test can delete or edit files and
 * watch the app report errors or reload.
 */
package com.dortalia.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.dortalia.mobile.ui.CompetitionActivity;
import com.dortalia.mobile.ui.SelectEvent;
import com.dortalia.mobile.ui.SelectShow;
import com.dortalia.mobile.ui.SelectTour;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.event.Participant;
import app.session.AppConfig;
import app.session.SessionStore;
import app.util.DateFormatter;
import backend.BackendServer;
import list.ListSeparator;

/** The tour list, shows, competitions, a competition and a document, from the start of the app. */
@RunWith(RobolectricTestRunner.class)
public class BrowseEventsTest {

    @Test
    public void tourTapLoadsItsSearchAndOpensItsShows() throws Exception {
        SelectTour tours = Phone.start();
        ListView list = tours.findViewById(R.id.menuList);
        // Row 0 is built straight from the adapter, so its views can be checked without laying out
        // the list.
        View row = list.getAdapter().getView(0, null, list);
        assertNotNull(((ImageView) row.findViewById(R.id.item_image)).getDrawable());
        assertEquals("Spring Tour", text(row, R.id.item_title));
        assertEquals("Live", text(row, R.id.item_status));
        assertEquals(0xFF71E7A5, ((TextView) row.findViewById(R.id.item_status)).getCurrentTextColor());
        // The expected label is computed from today minus one day with the app's own formatter, so
        // the check holds on any run date and in any locale.
        assertEquals(DateFormatter.formatDate(LocalDate.now().minusDays(1).toString()), text(row, R.id.item_date));

        // Tapping the row loads the tour's search before the show list opens, so the selected tour
        // already holds its search entries when the next screen starts.
        list.performItemClick(row, 0, 0);
        assertTrue(Phone.next(tours) instanceof SelectShow);
        assertEquals("Spring Tour", AppConfig.getSelectedTour().getName());
        assertNotNull(AppConfig.getSelectedTour().getEntries().get("ath:11"));
        assertNotNull(AppConfig.getSelectedTour().getEntries().get("c_dn:7"));
    }

    @Test
    public void documentsTheServerCannotGiveShowTheErrorAndTheScreenStays() throws Exception {
        try (Copy copy = new Copy()) {
            // With these two files gone, the second tour's search and one competition's document
            // can no longer be served, while everything else still loads.
            Files.delete(copy.dir.resolve("tours/2/subjects.json"));
            Files.delete(copy.dir.resolve("tours/1/competitions/103.json"));
            SelectTour tours = Phone.start();
            ListView list = tours.findViewById(R.id.menuList);
            // Tapping the second tour shows an error dialog instead of opening its shows.
            list.performItemClick(null, 1, 0);
            // The dialog is kept so that the later wait can tell a new error dialog apart from
            // this one.
            Dialog search = Phone.await(ShadowAlertDialog::getLatestAlertDialog);
            assertNull(shadowOf(tours).getNextStartedActivity());

            tick();
            // The first tour is still intact, so the path to its events works as normal.
            list.performItemClick(null, 0, 0);
            SelectShow shows = (SelectShow) Phone.next(tours);
            ((ListView) shows.findViewById(R.id.menuList)).performItemClick(null, 2, 0);
            SelectEvent events = (SelectEvent) Phone.next(shows);
            ((ListView) events.findViewById(R.id.menuList)).performItemClick(null, 8, 0);
            // Waits for a dialog other than the first, which is the error for the missing
            // competition document.
            Phone.await(() -> ShadowAlertDialog.getLatestAlertDialog() != search);
            assertNull(shadowOf(events).getNextStartedActivity());
        }
    }

    @Test
    public void showListHoldsAnnouncementsThenShows() throws Exception {
        SelectShow shows = shows();
        ListView list = shows.findViewById(R.id.menuList);
        // Four rows: announcements come first, so the first show sits at row 2.
        assertEquals(4, list.getAdapter().getCount());
        View info = list.getAdapter().getView(0, null, list);
        assertEquals("Welcome to the Spring Tour", text(info, R.id.item_title));
        assertEquals(0xFFEFF6FF, ((ColorDrawable) info.getBackground()).getColor());
        View show = list.getAdapter().getView(2, null, list);
        assertEquals("Week 1 at Oak Valley", text(show, R.id.item_title));

        // Row 1 starts nothing. A tick follows each tap so that the next tap is taken.
        list.performItemClick(null, 1, 0);
        assertNull(shadowOf(shows).getNextStartedActivity());
        tick();
        list.performItemClick(null, 0, 0);
        Intent view = shadowOf(shows).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // An announcement link opens outside the app with the page's address on the test server.
        assertEquals(Phone.server.baseUrl() + "pages/notice.html", view.getDataString());

        tick();
        list.performItemClick(null, 2, 0);
        assertTrue(Phone.next(shows) instanceof SelectEvent);
        assertEquals("Spring Classic", AppConfig.getSelectedShow().getName());
    }

    @Test
    public void reloadRereadsTheTourAndItsSearchOnlyForANewerVersion() throws Exception {
        try (Copy copy = new Copy()) {
            SelectShow shows = shows();
            // The identity of the search map is kept so a reread can be told apart from a reuse.
            HashMap search = AppConfig.getSelectedTour().getEntries();
            ListView list = shows.findViewById(R.id.menuList);

            Object before = list.getAdapter();
            shadowOf(shows).clickMenuItem(R.id.action_reload);
            // Reload replaces the adapter, so seeing a new adapter means the reload has finished.
            Phone.await(() -> list.getAdapter() != before);
            // The version is unchanged, so the same search map stays in place.
            assertSame(search, AppConfig.getSelectedTour().getEntries());

            copy.edit("tours/1.json", "Welcome to the Spring Tour", "Gates open at eight");
            // Both the text and the version change; the higher version is what makes the reload
            // reread the tour and its search.
            copy.edit("tours/1.json", "\"version\": 3", "\"version\": 4");
            Object second = list.getAdapter();
            shadowOf(shows).clickMenuItem(R.id.action_reload);
            Phone.await(() -> list.getAdapter() != second);
            assertEquals("Gates open at eight", text(list.getAdapter().getView(0, null, list), R.id.item_title));
            assertNotSame(search, AppConfig.getSelectedTour().getEntries());
        }
    }

    @Test
    public void eventListGroupsDaysAndArenasAndTapOpensTheCompetition() throws Exception {
        SelectShow shows = shows();
        ((ListView) shows.findViewById(R.id.menuList)).performItemClick(null, 2, 0);
        SelectEvent events = (SelectEvent) Phone.next(shows);
        ListView list = events.findViewById(R.id.menuList);
        // Eleven rows that mix day headers, arena headers and competitions in one list: row 0 is a
        // day and row 1 an arena.
        assertEquals(11, list.getAdapter().getCount());
        assertEquals(DateFormatter.formatDay(LocalDate.now().minusDays(1).toString()), text(list.getAdapter().getView(0, null, list), R.id.item_title));
        assertEquals("Arena 1: Main Arena", text(list.getAdapter().getView(1, null, list), R.id.item_title));
        View row = list.getAdapter().getView(8, null, list);
        assertEquals("Speed Classic 1.35m", text(row, R.id.item_title));
        assertEquals("Spring Classic", text(row, R.id.item_title2));
        assertEquals("3", text(row, R.id.item_code));
        assertEquals("LIVE", text(row, R.id.item_status));
        assertEquals("10:00", text(row, R.id.item_time));
        assertEquals("Table C", text(row, R.id.item_scale));
        assertEquals("Pony Jump-off", text(list.getAdapter().getView(6, null, list), R.id.item_title));

        // Row 8 is a competition row, so the tap opens CompetitionActivity and stores it as the
        // current competition.
        list.performItemClick(row, 8, 0);
        assertTrue(Phone.next(events) instanceof CompetitionActivity);
        assertEquals(5, AppConfig.getCurrentCompetition().getParticipants().size());
    }

    @Test
    public void competitionShowsHeaderListsAndAPdfMessage() throws Exception {
        CompetitionActivity competition = competition(8);
        assertEquals("Spring Classic", text(competition, R.id.event_name));
        assertEquals("Live", text(competition, R.id.status));
        assertEquals("Table C", text(competition, R.id.scale));
        assertEquals(DateFormatter.formatDate(LocalDate.now().toString()), text(competition, R.id.comp_date));
        assertEquals("10:00", text(competition, R.id.comp_time));

        ListView start = competition.findViewById(R.id.start_list);
        // The start list has all five riders, and each row shows its start order in parentheses.
        assertEquals(5, start.getAdapter().getCount());
        View first = start.getAdapter().getView(0, null, start);
        assertEquals("Anna Reed", text(first, R.id.athlete));
        assertEquals("Blue Comet (#0007)", text(first, R.id.horse));
        assertEquals("(1)", text(first, R.id.item_pos));

        ListView results = competition.findViewById(R.id.result_list);
        assertEquals(5, results.getAdapter().getCount());
        assertEquals("Sofia Lind", ((Participant) results.getAdapter().getItem(0)).getRide().getAthlete());
        assertEquals("Anna Reed", ((Participant) results.getAdapter().getItem(1)).getRide().getAthlete());
        // Index 2 is the separator between results and reserves, not a rider.
        assertTrue(results.getAdapter().getItem(2) instanceof ListSeparator);
        assertEquals("Pablo Ruiz", ((Participant) results.getAdapter().getItem(3)).getRide().getAthlete());
        View result = results.getAdapter().getView(0, null, results);
        // A result row shows its rank without parentheses, unlike the start list.
        assertEquals("1", text(result, R.id.item_pos));

        ListView messages = competition.findViewById(R.id.message_list);
        assertEquals("Course walk at 09:30, see the course plan", text(messages.getAdapter().getView(0, null, messages), R.id.item_title));
        // This message links to a PDF, so the browser screen hides the web view and shows the PDF
        // view, titled with the message text.
        messages.performItemClick(null, 0, 0);
        Activity browser = Phone.next(competition);
        assertEquals(View.GONE, browser.findViewById(R.id.web).getVisibility());
        assertEquals(View.VISIBLE, browser.findViewById(R.id.pdfView).getVisibility());
        assertEquals("Course walk at 09:30, see the course plan", text(browser, R.id.super_title));
    }

    @Test
    public void liveFeedCourtAndLiveResultsOpenOutside() throws Exception {
        CompetitionActivity competition = competition(8);
        // The diagram button opens the live page outside the app.
        competition.findViewById(R.id.show_diagram).performClick();
        assertEquals(Phone.server.baseUrl() + "pages/live.html", shadowOf(competition).getNextStartedActivity().getDataString());
        assertEquals("Court #1", text(competition, R.id.short_court2));
        competition.findViewById(R.id.short_court2).performClick();
        Intent court = shadowOf(competition).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, court.getAction());
        // The court link carries the court number and coordinates written with four decimals.
        assertEquals("https://app.events.example/court?c=1&lat=41.1000&lon=-2.2000", court.getDataString());
        assertEquals("Live results", text(competition, R.id.result_radio));
        competition.findViewById(R.id.result_radio).performClick();
        assertEquals(Phone.server.baseUrl() + "pages/live.html", shadowOf(competition).getNextStartedActivity().getDataString());
        // The live-results tap also makes the result layout visible on this screen.
        assertEquals(View.VISIBLE, competition.findViewById(R.id.result_layout).getVisibility());
    }

    @Test
    public void messageLinkThatIsNoPdfOpensAsAWebPage() throws Exception {
        CompetitionActivity competition = competition(2);
        ListView results = competition.findViewById(R.id.result_list);
        assertEquals(5, results.getAdapter().getCount());
        // In this competition the fifth result row is a rider, not a separator.
        assertTrue(results.getAdapter().getItem(4) instanceof Participant);
        ((ListView) competition.findViewById(R.id.message_list)).performItemClick(null, 0, 0);
        Activity browser = Phone.next(competition);
        WebView web = browser.findViewById(R.id.web);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, browser.findViewById(R.id.pdfView).getVisibility());
        // A link that is not a PDF loads in the in-app web view.
        assertEquals(Phone.server.baseUrl() + "pages/notice.html", shadowOf(web).getLastLoadedUrl());
        assertEquals("Prize giving after the class", text(browser, R.id.super_title));
    }

    @Test
    public void reloadRereadsTheLiveDocument() throws Exception {
        try (Copy copy = new Copy()) {
            CompetitionActivity competition = competition(8);
            ListView messages = competition.findViewById(R.id.message_list);
            Object before = messages.getAdapter();
            // The document behind the competition at row 8 is edited while its screen stays open.
            copy.edit("tours/1/competitions/103.json", "Course walk at 09:30, see the course plan", "Course walk moved to 10:15");
            shadowOf(competition).clickMenuItem(R.id.action_reload);
            // A new message adapter means the reload has read the edited document.
            Phone.await(() -> messages.getAdapter() != before);
            assertEquals("Course walk moved to 10:15", text(messages.getAdapter().getView(0, null, messages), R.id.item_title));
        }
    }

    @Test
    public void diagramPdfShowsItsNameAndSharesThroughTheFileProvider() throws Exception {
        SessionStore.setNotificationsEnabled(true); // as the app starts; a card or balance PDF seen before turns it off
        CompetitionActivity competition = competition(8);
        competition.findViewById(R.id.show_diagram2).performClick();
        BrowserActivity browser = (BrowserActivity) Phone.next(competition);
        TextView pdf = browser.findViewById(R.id.pdfView);
        assertEquals(View.VISIBLE, pdf.getVisibility());
        // The PDF view shows the document's file name, not its full path.
        assertEquals(new File(browser.getDocumentFile().getPath()).getName(), pdf.getText().toString());
        assertTrue(((Toolbar) browser.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_share).isVisible());

        shadowOf(browser).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(browser).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared URI points at the documents folder of the app cache through the file
        // provider's authority.
        assertEquals("content://com.dortalia.mobile.ui/documents/example.pdf", uri.toString());
        byte[] plan = Files.readAllBytes(new File("stubs/data/docs/course-plan.pdf").toPath());
        // Both the cached copy and the stream read back through the URI must match the sample PDF
        // byte for byte.
        assertArrayEquals(plan, Files.readAllBytes(new File(browser.getCacheDir(), "documents/example.pdf").toPath()));
        assertArrayEquals(plan, browser.getContentResolver().openInputStream(uri).readAllBytes());
    }

    /**
     * Two overloads read a TextView's text, either from a whole screen or from one adapter row.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Opens the app and taps the first tour, returning its show list for tests that start there.
     */
    private static SelectShow shows() throws Exception {
        SelectTour tours = Phone.start();
        ((ListView) tours.findViewById(R.id.menuList)).performItemClick(null, 0, 0);
        return (SelectShow) Phone.next(tours);
    }

    /**
     * Taps the show at row 2 and then the event row at position. That row must be a competition
     * rather than a header, or the cast fails.
     */
    private static CompetitionActivity competition(int position) throws Exception {
        SelectShow shows = shows();
        ((ListView) shows.findViewById(R.id.menuList)).performItemClick(null, 2, 0);
        SelectEvent events = (SelectEvent) Phone.next(shows);
        ((ListView) events.findViewById(R.id.menuList)).performItemClick(null, position, 0);
        return (CompetitionActivity) Phone.next(events);
    }

    /** Lets more than a second pass, so the screen takes the next tap. */
    private static void tick() throws InterruptedException {
        // Sleeps on the real clock, so each call adds over a second to the test run.
        Thread.sleep(1100);
    }

    /** The app against a stand-in over a copy of the sample data, which a test may change. */
    private static final class Copy implements AutoCloseable {
        /**
         * Each Copy gets a fresh temporary folder, so no test changes the shared sample data.
         */
        final Path dir = Files.createTempDirectory("data");
        final BackendServer server;
        /**
         * The shared server's config URL is kept so that close can restore it.
         */
        final String configUrl = Phone.server.configUrl();

        Copy() throws Exception {
            Path from = new File("stubs/data").toPath();
            try (java.util.stream.Stream<Path> files = Files.walk(from)) {
                // Files.walk lists a folder before its contents, so every folder exists before its
                // files are copied. The root maps to dir itself, which is still empty, so
                // REPLACE_EXISTING lets it be replaced.
                for (Path file : (Iterable<Path>) files::iterator) {
                    Files.copy(file, dir.resolve(from.relativize(file).toString()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
            }
            server = new BackendServer(dir.toFile());
            server.start();
            // Points the config URL property at the copy's server; close puts the shared one back.
            System.setProperty("app.config.url", server.configUrl());
        }

        void edit(String file, String from, String to) throws Exception {
            Path path = dir.resolve(file);
            // Replaces every occurrence, reading and writing UTF-8. Text that is not found leaves
            // the file unchanged.
            Files.write(path, new String(Files.readAllBytes(path), "UTF-8").replace(from, to).getBytes("UTF-8"));
        }

        @Override
        public void close() {
            // The property is restored before the server stops, so later tests use the shared
            // server again.
            System.setProperty("app.config.url", configUrl);
            server.stop();
        }
    }
}
