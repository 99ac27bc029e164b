/*
 * Robolectric tests of a rider's personal area. Each test enrols with a code from the sample data
 * through Phone.enrol, opens one option screen, and checks what it shows, what its tap handlers
 * change and what the backend stored. The helpers read rows straight from the menuList adapter and
 * build row views with getView, so the checks don't depend on which children the list has laid
 * out. Server state is read back through Phone.server.tourState for tour 1.
 */
package com.dortalia.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dortalia.mobile.ui.EditContact;
import com.dortalia.mobile.ui.MyDay;
import com.dortalia.mobile.ui.PersonalArea;
import com.dortalia.mobile.ui.ShowAsset;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import adapter.ScheduleAdapter;
import app.api.JsonUtils;
import app.event.CompetitionDay;
import app.event.CompetitionSummary;
import app.event.PersonalItem;
import app.event.Registration;
import app.session.SessionStore;

/** A rider's declarations, day schedule, follows, invoices and invoice contact. */
@RunWith(RobolectricTestRunner.class)
public class RiderServicesTest {

    /**
     * The personal area stays alive after this, so a test can open the same option again later.
     */
    private static Activity open(PersonalArea area, String type) throws Exception {
        Phone.tapOption(area, type);
        return Phone.next(area);
    }

    /** Taps a row of the screen's list and gives the activity the tap starts. */
    private static Activity tapRow(Activity screen, int position) throws Exception {
        ListView list = screen.findViewById(R.id.menuList);
        // Passes a freshly built row view as the clicked view, where Phone.tapOption passes null.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return Phone.next(screen);
    }

    private static View row(Activity screen, int position) {
        ListView list = screen.findViewById(R.id.menuList);
        // Each call asks the adapter for a new row view with no view to reuse, so the result is
        // built from the data at call time; the badge checks rely on that.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The list position of the registration with this p_id; the day's "will not compete" row is the one before. */
    private static int entry(Activity screen, long pId) {
        // Matches on the p_id field of each registration's JSON; rows of other classes are
        // skipped.
        ListView list = screen.findViewById(R.id.menuList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (row instanceof Registration && JsonUtils.getLong(((Registration) row).getJson(), "p_id") == pId) return i;
        }
        throw new AssertionError("no entry " + pId);
    }

    private static Registration tap(Activity screen, int position) {
        // The enabled check makes a tap on a disabled choice fail loudly instead of doing nothing;
        // the item is read back after the click to see the state the handler left.
        View button = row(screen, position).findViewById(R.id.simple_button);
        assertTrue(button.isEnabled());
        button.performClick();
        return (Registration) ((ListView) screen.findViewById(R.id.menuList)).getAdapter().getItem(position);
    }

    private static Registration at(Activity screen, int position) {
        return (Registration) ((ListView) screen.findViewById(R.id.menuList)).getAdapter().getItem(position);
    }

    /**
     * The save button is the simple_button of the list's last row.
     */
    private static void save(Activity screen) {
        ListView list = screen.findViewById(R.id.menuList);
        row(screen, list.getAdapter().getCount() - 1).findViewById(R.id.simple_button).performClick();
    }

    private static String[] stored(int rider) throws Exception {
        // riders.<id> in the saved tour state is an array of registrations; their cs values are
        // returned in the server's order.
        JSONArray regs = Phone.server.tourState(1).getJSONObject("riders").getJSONArray("" + rider);
        String[] cs = new String[regs.length()];
        for (int i = 0; i < cs.length; i++) cs[i] = regs.getJSONObject(i).getString("cs");
        return cs;
    }

    @Test
    public void declarationsArePostedStoredAndShownOnReopen() throws Exception {
        PersonalArea area = Phone.enrol("RIDER-1001");
        Activity screen = open(area, "participants");
        assertEquals("\uD83C\uDDEC\uD83C\uDDE7 Reed, Anna", ((TextView) screen.findViewById(R.id.rider_name)).getText().toString());
        // Flagging 7002 must leave 7001 unflagged, and the row just before 7004 is that day's
        // will-not-compete choice.
        Registration grandPrix = tap(screen, entry(screen, 7002));
        assertTrue(grandPrix.isFlagged());
        assertFalse(at(screen, entry(screen, 7001)).isFlagged());
        assertTrue(tap(screen, entry(screen, 7004) - 1).isFlagged());

        // Saving posts the decisions and shows the confirm_success dialog once the reply arrives;
        // rider 11's stored array then holds one cs per registration, with the untouched one still
        // pending.
        save(screen);
        assertEquals(screen.getString(R.string.confirm_success),
                shadowOf(Phone.await(ShadowAlertDialog::getLatestAlertDialog)).getMessage().toString());
        assertArrayEquals(new String[]{"will_not_participate", "will_participate", "will_participate", "will_not_participate", "pending"}, stored(11));

        Thread.sleep(1100);
        // The reopened screen is a new activity, so these flags are whatever it loaded, not the
        // first screen's objects.
        Activity reopened = open(area, "participants");
        assertTrue(at(reopened, entry(reopened, 7002)).isFlagged());
        assertFalse(at(reopened, entry(reopened, 7001)).isFlagged());
        assertTrue(at(reopened, entry(reopened, 7004) - 1).isFlagged());
    }

    @Test
    public void selectionHandlerDecidesPerHorseAndDayAndKeepsTheWaitingList() throws Exception {
        Activity screen = open(Phone.enrol("RIDER-1001"), "participants");
        int waiting = entry(screen, 7005);
        int derby = entry(screen, 7003);
        // The decision map the tap handlers write into; the same object is read after every tap
        // below.
        JSONObject summary = SessionStore.getDecisions();
        String day = at(screen, derby).getDay().getName();

        // Each tap on the waiting-list entry toggles waiting_list_7005 between confirmed and
        // pending; the third tap sets it back to confirmed before the day choice.
        assertTrue(tap(screen, waiting).isFlagged());
        assertEquals("confirmed", summary.getJSONObject("waiting_list_7005").getString("value"));
        assertFalse(tap(screen, waiting).isFlagged());
        assertEquals("pending", summary.getJSONObject("waiting_list_7005").getString("value"));
        tap(screen, waiting);

        // Will not compete that day: the horse's classes and its waiting list are cleared.
        assertTrue(tap(screen, derby - 1).isFlagged());
        // Choosing the whole-day refusal unflags the class and resets the waiting list to pending,
        // even though it was confirmed just before.
        assertFalse(at(screen, derby).isFlagged());
        assertFalse(at(screen, waiting).isFlagged());
        assertEquals("pending", summary.getJSONObject("waiting_list_7005").getString("value"));
        // The day decision is keyed DEC_<day name>_305, and its command names the whole-day
        // refusal.
        assertEquals("will_not_participate_the_entire_day", summary.getJSONObject("DEC_" + day + "_305").getString("command"));

        // Choosing a class again clears the day refusal and rewrites the same key with the class's
        // p_id and will_participate, so a day holds one decision entry at a time.
        assertTrue(tap(screen, derby).isFlagged());
        assertFalse(at(screen, derby - 1).isFlagged());
        assertEquals(7003, summary.getJSONObject("DEC_" + day + "_305").getLong("p_id"));
        assertEquals("will_participate", summary.getJSONObject("DEC_" + day + "_305").getString("command"));
    }

    @Test
    public void teamRiderRowOpensThatRidersEntriesAndAnUndecidedDayIsNotSent() throws Exception {
        PersonalArea area = Phone.enrol("TEAM-1003");
        // The team's personal area lists its riders as option rows of type rider, told apart by
        // title; tapping one opens that rider's entries.
        Activity screen = tapRow(area, Phone.option(area, "rider", "Rider Lucas Moreno"));
        assertEquals("Rider Lucas Moreno", ((TextView) screen.findViewById(R.id.rider_name)).getText().toString());
        // 7101 comes flagged from the sample data, so only one of the rider's two registrations is
        // decided.
        assertTrue(at(screen, entry(screen, 7101)).isFlagged());

        save(screen);
        // With a day left undecided, a toast warns instead of the confirm dialog; after a short
        // wait the server holds will_participate for the decided entry and pending for the other.
        assertEquals(screen.getString(R.string.missing_declarations), ShadowToast.getTextOfLatestToast());
        Thread.sleep(300);
        assertArrayEquals(new String[]{"will_participate", "pending"}, stored(12));
    }

    @Test
    public void myDayPullToRefreshRedrawsFromTheFreshStatusDocument() throws Exception {
        PersonalArea area = Phone.enrol("RIDER-1001");
        ListView options = area.findViewById(R.id.menuList);
        PersonalItem myDayRow = (PersonalItem) options.getAdapter().getItem(Phone.option(area, "my_day", null));
        // The app's copy of the status document is a day behind the server's.
        myDayRow.getJson().getJSONObject("data").getJSONArray("days").remove(1);
        // The app's copy now lacks one day, so the first draw shows 3 rows; only a fresh download
        // can reach 6.
        MyDay myDay = (MyDay) open(area, "my_day");
        ListView list = myDay.findViewById(R.id.menuList);
        assertEquals(3, list.getAdapter().getCount());

        SwipeRefreshLayout pull = myDay.findViewById(R.id.pullToRefresh);
        // The refresh listener is a private field of SwipeRefreshLayout, so it is read by
        // reflection and called directly, as a swipe would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        // Rows are day headers plus their entries, as parseSchedule builds them, so restoring the
        // missing day adds its header and entries and 3 rows become 6.
        Phone.await(() -> list.getAdapter().getCount() == 6);
        View last = row(myDay, 5);
        assertEquals("Young Horses 1.25m (2)", text(last, R.id.item_title_2));
        assertEquals("#2 1 63.10 150€", text(last, R.id.item_title_5));

        // With no status to download the error shows and the indicator stops.
        SessionStore.logout();
        // Setting the indicator on first makes the later isRefreshing() == false prove that the
        // error path turned it off.
        pull.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        Phone.await(ShadowAlertDialog::getLatestAlertDialog);
        Phone.await(() -> !pull.isRefreshing());
    }

    @Test
    public void scheduleListsEachDayBeforeItsOwnEntries() throws Exception {
        JSONObject entry = new JSONObject("{\"competition\":{\"name\":\"A\",\"status\":\"live\"}}");
        JSONArray days = new JSONArray()
                .put(new JSONObject().put("date", "2024-07-12").put("day_index", 1).put("participants", new JSONArray().put(entry).put(entry)))
                .put(new JSONObject().put("date", "soon").put("day_index", 2).put("participants", new JSONArray().put(entry)));
        // parseSchedule flattens days: each day's CompetitionDay, then one CompetitionSummary per
        // participant, so 2 days with 2 + 1 entries give 5 rows.
        ArrayList rows = ScheduleAdapter.parseSchedule(days);
        assertEquals(5, rows.size());
        // A parseable date becomes a full weekday date; "soon" can't be parsed, so the title falls
        // back to Day <day_index> - <date>.
        assertEquals("Friday, 12 July 2024", ((CompetitionDay) rows.get(0)).getTitle());
        assertTrue(rows.get(1) instanceof CompetitionSummary && rows.get(2) instanceof CompetitionSummary);
        assertEquals("Day 2 - soon", ((CompetitionDay) rows.get(3)).getTitle());
        assertTrue(rows.get(4) instanceof CompetitionSummary);
    }

    @Test
    public void followedAthleteOpensItsPageAndItsUnreadBadgeClearsUntilANewRevision() throws Exception {
        Activity follows = open(Phone.enrol("RIDER-1001"), "subscriptions");
        ListView list = follows.findViewById(R.id.menuList);
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Lucas Moreno", text(row(follows, 1), R.id.item_title));
        assertEquals("#0015", text(row(follows, 3), R.id.item_subtitle));
        // Row 1 starts with its news badge shown, marking an unread revision.
        assertEquals(View.VISIBLE, row(follows, 1).findViewById(R.id.news).getVisibility());

        ShowAsset page = (ShowAsset) tapRow(follows, 1);
        assertEquals("Lucas Moreno", ((TextView) page.findViewById(R.id.item_title)).getText().toString());
        // Opening the page marks row 1 read, so a freshly built row hides the badge, while row 3
        // stays unread.
        assertEquals(View.GONE, row(follows, 1).findViewById(R.id.news).getVisibility());
        assertEquals(View.VISIBLE, row(follows, 3).findViewById(R.id.news).getVisibility());

        JSONObject athlete = (JSONObject) list.getAdapter().getItem(1);
        // Bumping rev on the adapter's own JSON object brings the badge back, so read state holds
        // only until the revision changes.
        athlete.getJSONObject("content").put("rev", athlete.getJSONObject("content").getInt("rev") + 1);
        assertEquals(View.VISIBLE, row(follows, 1).findViewById(R.id.news).getVisibility());
    }

    @Test
    public void invoiceRowsShowTheirStateAndATapOpensItsPdf() throws Exception {
        Activity invoices = open(Phone.enrol("RIDER-1001"), "invoices");
        assertTrue(text(row(invoices, 0), R.id.item_subtitle).endsWith("(Confirmed)"));
        assertEquals("INV-0002", text(row(invoices, 1), R.id.item_title));
        assertTrue(text(row(invoices, 1), R.id.item_subtitle).endsWith("(Draft)"));

        // Row 1 is the draft invoice; the viewer's downloaded file must match the PDF under
        // stubs/data byte for byte.
        BrowserActivity viewer = (BrowserActivity) tapRow(invoices, 1);
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.pdfView).getVisibility());
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/docs/invoices/INV-0002.pdf")),
                Files.readAllBytes(viewer.getDocumentFile().toPath()));
        assertEquals("INV-0002", viewer.getSupportActionBar().getSubtitle());
    }

    @Test
    public void contactIsCheckedStoredAndShownOnReopen() throws Exception {
        PersonalArea area = Phone.enrol("RIDER-1001");
        EditContact contact = (EditContact) open(area, "invoice_contact");
        TextView city = contact.findViewById(R.id.edit5);
        TextView zip = contact.findViewById(R.id.edit4);
        assertEquals("Anna Reed", ((TextView) contact.findViewById(R.id.edit1)).getText().toString());
        assertEquals("Oakridge", city.getText().toString());

        // An empty zip blocks confirm: the dialog names the missing field and the screen stays
        // open.
        zip.setText("");
        contact.onOptionsItemSelected(new RoboMenuItem(R.id.action_confirm));
        assertEquals("Please fill in: zipcode.", shadowOf(Phone.await(ShadowAlertDialog::getLatestAlertDialog)).getMessage().toString());
        assertFalse(contact.isFinishing());

        zip.setText("54321");
        city.setText("Riverton");
        contact.onOptionsItemSelected(new RoboMenuItem(R.id.action_confirm));
        // With valid fields, confirm posts the contact and finishes the screen; await waits for
        // isFinishing to turn true.
        Phone.await(contact::isFinishing);
        assertEquals("Riverton", Phone.server.tourState(1).getJSONObject("users").getJSONObject("1001").getJSONObject("contact").getString("city"));

        Thread.sleep(1100);
        // A new screen, so the values below come from what it loaded after the save.
        EditContact reopened = (EditContact) open(area, "invoice_contact");
        assertEquals("Riverton", ((TextView) reopened.findViewById(R.id.edit5)).getText().toString());
        assertEquals("54321", ((TextView) reopened.findViewById(R.id.edit4)).getText().toString());
    }
}
