/*
 * Drives the wish and appointment screens against Phone.server and checks both the rows the
 * screens show and the state the server stored for tour 1. The helpers do what Robolectric does
 * not: option() enrols and opens a screen from the personal area, pick() carries a search screen's
 * result back by hand, and back() pauses and resumes the screen underneath. rows() reads each row
 * through the adapter, and rowsOnceChanged() waits for a server reply to reach the list. Two tests
 * need no server: the wish-text table and the day filter fed through SessionStore.
 */
package com.dortalia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dortalia.mobile.ui.BaseWelcomeActivity;
import com.dortalia.mobile.ui.EditWish;
import com.dortalia.mobile.ui.MainActivity;
import com.dortalia.mobile.ui.PersonalArea;
import com.dortalia.mobile.ui.SelectAppointment;
import com.dortalia.mobile.ui.SelectWish;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import app.event.Tour;
import app.race.ui.WishMessages;
import app.session.AppConfig;
import app.session.SessionStore;

/** Start-order wishes and show-office appointments, from the personal area's option rows. */
@RunWith(RobolectricTestRunner.class)
public class WishAppointmentTest {

    /** Enrols the rider, taps the option row of this type and gives the screen it opens. */
    private static Activity option(String type) throws Exception {
        // Every test that goes through option() acts as the user whose server state sits under
        // "1001", as storedWishes and the appointment asserts read it.
        PersonalArea area = Phone.enrol("RIDER-1001");
        Phone.tapOption(area, type);
        return Phone.next(area);
    }

    /** Taps a button that opens a search screen, taps a result row, hands the result back and gives the search. */
    private static Activity pick(BaseWelcomeActivity from, int button, int request, int row) throws Exception {
        from.findViewById(button).performClick();
        // The click only records the start of the search activity; Phone.next hands over that
        // started screen so the test can act on it.
        Activity search = Phone.next(from);
        ((ListView) search.findViewById(R.id.menuList)).performItemClick(null, row, 0);
        // The result is never delivered on its own, so the request code must be the one the
        // opening screen expects: 106 for the athlete search (button5) and 105 for the class
        // search (button4), as the tests use them. If the tapped row did not finish the search,
        // the shadow still gives its result code, and the caller can check isFinishing.
        from.onActivityResult(request, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        return search;
    }

    /** Waits until the screen closes; the one under it then comes back to the front. */
    private static void back(Activity closing, Activity under) throws Exception {
        // Waits for the screen to call finish, which happens only after the server has answered
        // the save or delete.
        Phone.await(closing::isFinishing);
        // A pause then a resume runs whatever the screen underneath does on coming back to the
        // front; the list counts checked after back() depend on that.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(under);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(under);
    }

    private static void confirm() {
        // confirm() does not wait: getLatestAlertDialog gives null when no dialog has been shown,
        // so the dialog must already be open.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static View row(ListView list, int i) {
        // Builds a fresh view from the adapter's current data, with no recycled view, so the
        // buttons on it are wired as the adapter wires them, whatever the ListView has laid out.
        return list.getAdapter().getView(i, null, list);
    }

    /** What each row shows: a wish's text, a section's title or an appointment row's first subtitle. */
    private static List<String> rows(ListView list) {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            View view = row(list, i);
            // Rows that have a subtitle view read it, other rows read their title. An appointment
            // row gives "09:30 -10:00" and a section gives "Your appointments".
            TextView text = view.findViewById(view.findViewById(R.id.subtitle) != null ? R.id.subtitle : R.id.item_title);
            shown.add(text.getText().toString());
        }
        return shown;
    }

    private static List<String> rowsOnceChanged(ListView list) throws Exception {
        // Take the snapshot right after the action whose reply is still pending; the wait ends at
        // the first change from it.
        List<String> before = rows(list);
        Phone.await(() -> !rows(list).equals(before));
        return rows(list);
    }

    private static JSONArray storedWishes() throws Exception {
        // Tour 1's state as a copy, so later changes on the server do not alter what a test has
        // already read.
        return Phone.server.tourState(1).getJSONObject("users").getJSONObject("1001").getJSONArray("wishes");
    }

    @Test
    public void wishesAreListedEditedAddedAndDeleted() throws Exception {
        SelectWish wishes = (SelectWish) option("wish_list");
        ListView list = wishes.findViewById(R.id.menuList);
        // The three seeded wishes as their texts; the third, a group wish, shows only its type's
        // text.
        assertEquals(Arrays.asList("Horse 7 at the beginning of all classes",
                "Horse 7 more than 20 min apart from horse 12 in class 6", "Group of athletes together"), rows(list));

        // The saved group opens filled; one more athlete and a class from the searches, Save posts it.
        list.performItemClick(null, 2, 0);
        // Position 2 opens the group wish, whose two athletes are listed on the form.
        EditWish edit = (EditWish) Phone.next(wishes);
        assertEquals(Arrays.asList("Lucas Moreno", "Sofia Lind"), rows(edit.findViewById(R.id.menuList)));
        // Row 1 of the athlete search appends "Anna Reed"; the list check that follows shows it
        // third.
        pick(edit, R.id.button5, 106, 1);
        assertEquals(Arrays.asList("Lucas Moreno", "Sofia Lind", "Anna Reed"), rows(edit.findViewById(R.id.menuList)));
        // Row 6 of the class search sets the class, which the server stores as "6".
        pick(edit, R.id.button4, 105, 6);
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        back(edit, wishes);
        JSONObject group = storedWishes().getJSONObject(2);
        assertEquals("6", group.getString("_class"));
        // The athlete added from row 1 is stored third in the group, with id 11.
        assertEquals(11, group.getJSONArray("athlete_group").getJSONObject(2).getLong("id"));

        // Add opens an empty form; two athletes, Save puts a new wish and the list shows it.
        wishes.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
        // Add opens the form with no wish, so the athlete list starts empty.
        edit = (EditWish) Phone.next(wishes);
        assertEquals(0, ((ListView) edit.findViewById(R.id.menuList)).getCount());
        // The athlete search's header row is no athlete: a tap on it leaves the search open.
        assertFalse(pick(edit, R.id.button5, 106, 0).isFinishing());
        // Two athletes are the fewest a group may have, so this save is accepted.
        pick(edit, R.id.button5, 106, 1);
        pick(edit, R.id.button5, 106, 2);
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        back(edit, wishes);
        assertEquals(4, list.getCount());
        // The new wish is stored fourth with id 4, one past the highest id among the three seeded
        // wishes.
        assertEquals(4, storedWishes().getJSONObject(3).getLong("id"));

        // The new row opens (a list takes one tap a second); Delete asks, OK deletes it.
        Thread.sleep(1100);
        list.performItemClick(null, 3, 0);
        edit = (EditWish) Phone.next(wishes);
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        // The delete is only sent once the confirmation's OK is pressed.
        confirm();
        back(edit, wishes);
        assertEquals(3, list.getCount());
        assertEquals(3, storedWishes().length());
    }

    @Test
    public void aWishTheServerRefusesShowsItsTextAndStaysOpen() throws Exception {
        SelectWish wishes = (SelectWish) option("wish_list");
        wishes.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
        EditWish edit = (EditWish) Phone.next(wishes);
        pick(edit, R.id.button5, 106, 1);
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        // getLatestAlertDialog gives null until a dialog is shown, so await returns the dialog
        // once the refusal has arrived.
        ShadowAlertDialog dialog = shadowOf(Phone.await(ShadowAlertDialog::getLatestAlertDialog));
        assertEquals("A group needs 2 to 5 athletes.", String.valueOf(dialog.getMessage()));
        assertFalse(edit.isFinishing());
        assertEquals(3, storedWishes().length());
    }

    @Test
    public void anOptionNeedsTheLoginAndItsTour() throws Exception {
        // With the tour list emptied, the option's tour cannot be found, and tapping it shows the
        // internal-error text.
        PersonalArea area = Phone.enrol("RIDER-1001");
        List<Tour> tours = AppConfig.getTours();
        AppConfig.setTours(new ArrayList<>());
        Phone.tapOption(area, "appointments");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_internal),
                String.valueOf(shadowOf(Phone.await(ShadowAlertDialog::getLatestAlertDialog)).getMessage()));
        // The tours are put back before logging out, so the second tap fails only for the missing
        // login and starts MainActivity.
        AppConfig.setTours(tours);
        SessionStore.logout();
        // Waits out the one-tap-a-second limit before tapping again.
        Thread.sleep(1100);
        Phone.tapOption(area, "appointments");
        assertEquals(MainActivity.class.getName(), Phone.await(() -> shadowOf(area).getNextStartedActivity()).getComponent().getClassName());
    }

    @Test
    public void wishTextFollowsTypeAndClass() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // Each case gives a type, a class and the expected text; class "0" reads as "all classes".
        // The mixed-case end-of-competition type still gets its text, the group wish ignores its
        // class, and an unknown type gives an empty string.
        String[][] cases = {
                {"my_horse_before_my_horse", "6", "Horse 7 before horse 12 in class 6"},
                {"my_horse_before_my_horse", "0", "Horse 7 before horse 12 in all classes"},
                {"my_horse_beginning_of_competition", "6", "Horse 7 at the beginning of class 6"},
                {"my_horse_beginning_of_competition", "0", "Horse 7 at the beginning of all classes"},
                {"my_horse_middle_of_competition", "6", "Horse 7 in the middle of class 6"},
                {"my_horse_middle_of_competition", "0", "Horse 7 in the middle of all classes"},
                {"My_Horse_End_Of_Competition", "6", "Horse 7 at the end of class 6"},
                {"my_horse_end_of_competition", "0", "Horse 7 at the end of all classes"},
                {"my_horse_separated_from_other_horse_more_than", "6", "Horse 7 more than 20 min apart from horse 12 in class 6"},
                {"my_horse_separated_from_other_horse_more_than", "0", "Horse 7 more than 20 min apart from horse 12 in all classes"},
                {"my_horse_separated_from_other_horse_less_than", "6", "Horse 7 less than 20 min apart from horse 12 in class 6"},
                {"my_horse_separated_from_other_horse_less_than", "0", "Horse 7 less than 20 min apart from horse 12 in all classes"},
                {"group_of_athletes_together", "6", "Group of athletes together"},
                {"something_else", "6", ""}};
        for (String[] w : cases) {
            JSONObject wish = new JSONObject().put("type", w[0]).put("_class", w[1]).put("dorsal", "7")
                    .put("reference", "12").put("separation_minutes", "20");
            assertEquals(w[2], WishMessages.buildWishText(c, wish));
        }
        // A missing horse number shows as "?".
        assertEquals("Horse ? before horse ? in all classes",
                WishMessages.buildWishText(c, new JSONObject().put("type", "my_horse_before_my_horse").put("_class", "0")));
    }

    @Test
    public void appointmentsAreCancelledAndBookedOnAPickedDay() throws Exception {
        SelectAppointment screen = (SelectAppointment) option("appointments");
        ListView list = screen.findViewById(R.id.menuList);
        // The seeded state: one reserved slot at 09:30, two days with one free slot each, and the
        // free slots at 09:00 and 11:00.
        assertEquals(Arrays.asList("Your appointments", "09:30 -10:00", "Available days", "1 free slots", "1 free slots",
                "Available time slots", "09:00 -09:30", "11:00 -11:30"), rows(list));

        // Cancel the reserved one: its slot is free again.
        row(list, 1).findViewById(R.id.button).performClick();
        // Row 1 is the reserved appointment; after OK its slot returns to the free list and the
        // first day's count goes from 1 to 2.
        confirm();
        assertEquals(Arrays.asList("Your appointments", "Available days", "2 free slots", "1 free slots",
                "Available time slots", "09:00 -09:30", "09:30 -10:00", "11:00 -11:30"), rowsOnceChanged(list));

        // Picking the second day shows its slots only; Book reserves the slot's first desk.
        row(list, 3).findViewById(R.id.button).performClick();
        // Row 3 is the second day: after the tap only that day's 11:00 slot is listed, while the
        // day counts stay the same.
        assertEquals(Arrays.asList("Your appointments", "Available days", "2 free slots", "1 free slots",
                "Available time slots", "11:00 -11:30"), rows(list));
        row(list, 5).findViewById(R.id.button).performClick();
        // Row 5 is the 11:00 slot. Once booked, it moves up to the appointments, and the second
        // day, which had only that slot, leaves the day list.
        confirm();
        assertEquals(Arrays.asList("Your appointments", "11:00 -11:30", "Available days", "2 free slots",
                "Available time slots", "09:00 -09:30", "09:30 -10:00"), rowsOnceChanged(list));
        JSONArray slots = Phone.server.tourState(1).getJSONArray("appointments");
        // On the server a desk's user of 0 means free: the cancelled 09:30 slot's desk is free
        // again and the booked slot's first desk holds user 1001.
        assertEquals(0, slots.getJSONObject(1).getJSONArray("desks").getJSONObject(0).getLong("user"));
        assertEquals(1001, slots.getJSONObject(2).getJSONArray("desks").getJSONObject(0).getLong("user"));
    }

    @Test
    public void slotsAreFilteredByThePickedDay() throws Exception {
        JSONObject a = new JSONObject().put("day", "2030-05-01").put("time_start", "09:00").put("time_end", "09:30");
        JSONObject b = new JSONObject().put("day", "2030-05-02").put("time_start", "10:00").put("time_end", "10:30");
        JSONObject c = new JSONObject().put("day", "2030-05-02").put("time_start", "11:00").put("time_end", "11:30");
        // The screen's data is set in SessionStore beforehand: two days with counts 1 and 2, and
        // three free slots spread over them.
        SessionStore.setAppointmentData(new JSONObject()
                .put("days", new JSONArray().put(new JSONObject().put("day", "2030-05-01").put("count", 1))
                        .put(new JSONObject().put("day", "2030-05-02").put("count", 2)))
                .put("available", new JSONArray().put(a).put(b).put(c)));
        // setup() takes the activity through create, start and resume, so the list is filled from
        // the stored data without any server call.
        SelectAppointment screen = Robolectric.buildActivity(SelectAppointment.class).setup().get();
        ListView list = screen.findViewById(R.id.menuList);
        // No day picked: every slot.
        assertEquals(Arrays.asList("Your appointments", "Available days", "1 free slots", "2 free slots",
                "Available time slots", "09:00 -09:30", "10:00 -10:30", "11:00 -11:30"), rows(list));
        // Tapping the second day's row keeps the day list but narrows the slots to that day's two,
        // and marks the day "Selected".
        row(list, 3).findViewById(R.id.button).performClick();
        assertEquals(Arrays.asList("Your appointments", "Available days", "1 free slots", "2 free slots",
                "Available time slots", "10:00 -10:30", "11:00 -11:30"), rows(list));
        assertEquals("", ((TextView) row(list, 2).findViewById(R.id.subtitle2)).getText().toString());
        assertEquals("Selected", ((TextView) row(list, 3).findViewById(R.id.subtitle2)).getText().toString());
        // Tapping the other day moves the filter to it, so only its single 09:00 slot remains.
        row(list, 2).findViewById(R.id.button).performClick();
        assertEquals(Arrays.asList("Your appointments", "Available days", "1 free slots", "2 free slots",
                "Available time slots", "09:00 -09:30"), rows(list));
    }
}
