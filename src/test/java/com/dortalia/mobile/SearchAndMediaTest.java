/*
 * Tests of the browsing paths, with and without enrolment. shows() walks from the tour list into
 * the first tour, enrolling by scan when asked. search(), ride(), tap() and tapMedia() chain
 * screens by tapping the first adapter row that matches and waiting for the next activity. Every
 * test starts over through Phone.start, and files are compared with the ones under stubs/data that
 * the server hands out.
 */
package com.dortalia.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.dortalia.mobile.ui.BaseWelcomeActivity;
import com.dortalia.mobile.ui.BuyPhotoActivity;
import com.dortalia.mobile.ui.CompetitionActivity;
import com.dortalia.mobile.ui.FullScreenVideoActivity;
import com.dortalia.mobile.ui.SearchItem;
import com.dortalia.mobile.ui.SelectVideoFinal;
import com.dortalia.mobile.ui.SelectVideoMore;
import com.dortalia.mobile.ui.ShowAsset;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import adapter.TimetableNode;
import app.api.JsonUtils;
import app.event.CachedDocument;
import app.event.Competition;
import app.event.Participant;
import app.event.SearchQuery;
import app.event.Show;
import app.event.TourVideo;
import app.session.AppConfig;
import app.session.SessionStore;

/** The participant page, photo purchase, search, athlete and horse pages, and their rules. */
@RunWith(RobolectricTestRunner.class)
public class SearchAndMediaTest {

    @Test
    public void searchFindsAClassAndOpensItsLiveData() throws Exception {
        Activity search = search(shows(false), "welcome");
        // Search rows are flat: a block header row named after its kind, then the matching items;
        // here a single competition matches.
        assertEquals(Arrays.asList("Competitions", "1 - Welcome 1.20m"), names(search));
        CompetitionActivity competition = (CompetitionActivity) tap(search, R.id.menuList, o -> ((SearchItem) o).getType() == SearchItem.ItemType.Competition);
        // Tapping the competition also sets AppConfig's current competition, not only the screen.
        assertEquals("Welcome 1.20m", AppConfig.getCurrentCompetition().getName());
        assertEquals(5, ((ListView) competition.findViewById(R.id.result_list)).getAdapter().getCount());
    }

    @Test
    public void athletePageFollowsAndOpensARide() throws Exception {
        ShowAsset page = (ShowAsset) tap(search(shows(true), "lucas"), R.id.menuList, o -> "Lucas Moreno".equals(((SearchItem) o).getName()));
        Button follow = page.findViewById(R.id.btnFollow);
        // The follow state loads in the background; Unfollow once enabled shows that the enrolled
        // rider already follows this athlete.
        Phone.await(() -> follow.isEnabled() && follow.getText().toString().equals("Unfollow"));
        follow.performClick();
        Phone.await(() -> follow.getText().toString().equals("Follow"));
        // After unfollowing, the user's saved record on the server no longer mentions athlete:12.
        assertFalse(Phone.server.tourState(1).getJSONObject("users").getJSONObject("1001").toString().contains("athlete:12"));

        page.findViewById(R.id.radio1).performClick();
        // The ride row is picked by the id in its TimetableNode's result data.
        SelectVideoFinal ride = (SelectVideoFinal) tap(page, R.id.menuList, o -> entry(o) == 10102);
        assertEquals("Lucas Moreno", ((TextView) ride.findViewById(R.id.athlete)).getText().toString());
        assertEquals("Silver Wind", ((TextView) ride.findViewById(R.id.horse)).getText().toString());
    }

    @Test
    public void participantPageSharesPlaysTheVideoAndFollowsTheAthlete() throws Exception {
        SelectVideoMore ride = ride(shows(false));
        assertEquals("Anna Reed", ((TextView) ride.findViewById(R.id.athlete)).getText().toString());
        ride.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        // Share starts a chooser; the Intent it wraps, in EXTRA_INTENT, carries the shared text.
        Intent shared = shadowOf(ride).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("Sire: Northern Light"));

        FullScreenVideoActivity player = (FullScreenVideoActivity) tapMedia(ride, TourVideo.class);
        File video = new File(Uri.parse(AppConfig.getVideoUrl()).getPath());
        // The player's file, taken from AppConfig's video URL, must equal the file under
        // stubs/data, and a sibling file named with .ok1 added must exist.
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/media/videos/ride-10101.mp4").toPath()), Files.readAllBytes(video.toPath()));
        assertTrue(new File(video.getPath() + ".ok1").exists());

        // btnFollow1 on the ride screen opens the athlete's page instead of following in place.
        ride.findViewById(R.id.btnFollow1).performClick();
        ShowAsset athlete = (ShowAsset) Phone.next(ride);
        assertEquals("Anna Reed", ((TextView) athlete.findViewById(R.id.item_title)).getText().toString());
    }

    @Test
    public void photoIsRefusedUntilPaidThenDownloadedAndShared() throws Exception {
        // The photo is the CachedDocument row of video_list, on an enrolled session.
        BuyPhotoActivity buy = (BuyPhotoActivity) tapMedia(ride(shows(true)), CachedDocument.class);
        assertEquals("Price: 12.50 €", ((TextView) buy.findViewById(R.id.title_1)).getText().toString());
        ImageView preview = buy.findViewById(R.id.picture1);
        // The preview loads in the background; await waits until the ImageView has a drawable.
        Phone.await(preview::getDrawable);

        confirmPurchase(buy);
        // Before payment the server refuses: the dialog explains, and no share Intent is started.
        Phone.await(() -> "This photo has not been paid for yet.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertEquals(null, shadowOf(buy).getNextStartedActivity());

        // Marking photo 501 paid on the server lets the same confirm download it and start a
        // chooser whose inner Intent streams a content URI.
        Phone.server.markPhotoPaid("501");
        confirmPurchase(buy);
        Intent chooser = Phone.await(() -> shadowOf(buy).getNextStartedActivity());
        Uri photo = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", photo.getScheme());
        // Reading through the app's content resolver proves the URI resolves to the downloaded
        // bytes.
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/media/photos/501.jpg").toPath()), buy.getContentResolver().openInputStream(photo).readAllBytes());
    }

    @Test
    public void searchPutsNamesStartingWithTheQueryFirstInEachBlock() throws Exception {
        // Blocks come as athletes, horses, competitions; within a block, names starting with the
        // query come first, so a name beginning with S precedes names that only contain an s.
        assertEquals(Arrays.asList("Athletes", "Sofia Lind", "Emma Walsh", "Lucas Moreno",
                "Horses", "Silver Wind", "Storm Valley", "Sunny Boy", "Copper Star",
                "Competitions", "2 - Young Horses 1.25m", "3 - Speed Classic 1.35m", "6 - Speed 1.30m"),
                names(search(shows(false), "s")));
    }

    @Test
    public void resultsGroupByWeekPerPeriodAndTextWhileTheTotalCountsThemAll() throws Exception {
        ShowAsset page = (ShowAsset) tap(search(shows(false), "anna"), R.id.menuList, o -> "Anna Reed".equals(((SearchItem) o).getName()));
        // Sections carry the week and event title, followed by entry ids; radio1 and radio3 switch
        // the period shown.
        assertEquals(Arrays.asList("Week 1 - Spring Classic", "10301", "10402"), rows(page));
        page.findViewById(R.id.radio1).performClick();
        assertEquals(Arrays.asList("Week 1 - Spring Classic", "10101", "10202"), rows(page));
        page.findViewById(R.id.radio3).performClick();
        assertEquals(Arrays.asList("Week 2 - Spring Grand Prix", "20101", "20201", "20301"), rows(page));
        ((SearchView) page.findViewById(R.id.search1)).setQuery("derby", false);
        assertEquals(Arrays.asList("Week 2 - Spring Grand Prix", "20301"), rows(page));
        // The total counts every result, not only the rows the derby filter leaves.
        assertEquals("Total prize money: 650.00€", ((TextView) page.findViewById(R.id.bTotal)).getText().toString());
        Button follow = page.findViewById(R.id.btnFollow);
        // This session is not enrolled, and the follow button stays disabled.
        assertFalse(follow.isEnabled());

        // Two events in one period: the sections follow the week number, not their text.
        HashMap<String, SearchQuery> index = SessionStore.getAssetTour().getEntries();
        // Edits the app's in-memory index: event ev:1 gets week 10, and entry 10301 a start date
        // six days ahead, which moves it into the period radio3 shows.
        index.get("ev:1").getJson().put("week", 10);
        for (JSONObject result : index.get("c_ath:11").getResults()) {
            if (result.getLong("id") == 10301) result.put("esd", LocalDate.now().plusDays(6).toString());
        }
        ((SearchView) page.findViewById(R.id.search1)).setQuery("", false);
        // Sorting by text would put "Week 10" before "Week 2", since '1' < '2'; the week number
        // keeps it after.
        assertEquals(Arrays.asList("Week 2 - Spring Grand Prix", "20101", "20201", "20301", "Week 10 - Spring Classic", "10301"), rows(page));
    }

    /** The tour list, then the first tour's shows; enrolled by a QR scan there when asked. */
    private static Activity shows(boolean enrolled) throws Exception {
        Activity tours = Phone.start();
        // The predicate accepts any row, so the first tour is opened.
        BaseWelcomeActivity shows = (BaseWelcomeActivity) tap(tours, R.id.menuList, o -> true);
        if (enrolled) {
            // Same scan path as Phone.enrol, but on the shows screen; next takes the activity the
            // enrolment starts, and the shows screen itself is returned.
            shows.onActivityResult(102, Activity.RESULT_OK, Phone.scan("https://mobile.events.example/use_the_app?q=RIDER-1001"));
            Phone.next(shows);
        }
        return shows;
    }

    private static Activity search(Activity from, String query) throws Exception {
        from.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        Activity search = Phone.next(from);
        ((SearchView) search.findViewById(R.id.search1)).setQuery(query, false);
        return search;
    }

    /** Anna Reed's ride in the first class, from its result list. */
    private static SelectVideoMore ride(Activity shows) throws Exception {
        Activity events = tap(shows, R.id.menuList, o -> o instanceof Show);
        Activity competition = tap(events, R.id.menuList, o -> o instanceof Competition && ((Competition) o).getName().equals("Welcome 1.20m"));
        // Rides live in result_list, not menuList, and are picked by entry id.
        return (SelectVideoMore) tap(competition, R.id.result_list, o -> o instanceof Participant && ((Participant) o).getEntryId() == 10101);
    }

    private static Activity tap(Activity from, int list, Predicate<Object> row) throws Exception {
        ListView view = from.findViewById(list);
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            if (row.test(view.getAdapter().getItem(i))) {
                // Only the first matching row is tapped.
                view.performItemClick(view.getAdapter().getView(i, null, view), i, i);
                return Phone.next(from);
            }
        }
        throw new AssertionError("no such row");
    }

    /** Media rows take their own taps. */
    private static Activity tapMedia(Activity from, Class<?> type) throws Exception {
        ListView view = from.findViewById(R.id.video_list);
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            if (type.isInstance(view.getAdapter().getItem(i))) {
                // performClick on the built row view fires the row's own listener; the list's item
                // click is not used.
                view.getAdapter().getView(i, null, view).performClick();
                return Phone.next(from);
            }
        }
        throw new AssertionError("no such row");
    }

    private static void confirmPurchase(Activity buy) {
        // Opens the purchase dialog and presses its positive button at once; the outcome arrives
        // later, which is why callers await.
        buy.findViewById(R.id.buy_photo).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static List<String> names(Activity search) {
        ListView view = search.findViewById(R.id.menuList);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            names.add(((SearchItem) view.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    private static long entry(Object row) {
        // The id comes from the node's result JSON.
        return JsonUtils.getLong(((TimetableNode) row).getResultData(), "id");
    }

    private static List<String> rows(Activity page) {
        ListView view = page.findViewById(R.id.menuList);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            TimetableNode node = (TimetableNode) view.getAdapter().getItem(i);
            // Section rows give their key and entries their id as text, so one list of strings
            // compares both.
            rows.add(node.getType() == TimetableNode.NodeType.Section ? node.getKey() : "" + entry(node));
        }
        return rows;
    }
}
