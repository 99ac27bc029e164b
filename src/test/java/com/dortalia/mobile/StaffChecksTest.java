/*
 * Tests the staff options of the personal area for code STAFF-1002. Each check scans a code
 * through the camera path and opens a check screen, and the test reads both that screen and the
 * stub server's state for tour 1 to see what was recorded. Some tests build a check screen
 * directly from a JSON string put in a static field of the activity, to cover date rules without
 * the server. The helpers pace taps, feed scan results back with request code 102, wait for
 * dialogs and read back the PDFs the app saves and shows.
 */
package com.dortalia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.dortalia.mobile.ui.ArenaCheckActivity;
import com.dortalia.mobile.ui.PersonalArea;
import com.dortalia.mobile.ui.RestaurantCheckActivity;
import com.dortalia.mobile.ui.SecurityCheckActivity;
import com.github.barteksc.pdfviewer.PDFView;
import com.scanner.ZBarScannerActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.session.SessionStore;

/** The staff options of the personal area (entrance, arena and restaurant checks, daily PDFs). */
@RunWith(RobolectricTestRunner.class)
public class StaffChecksTest {
    /**
     * ISO date of the run day, yyyy-MM-dd, the form in which the server's dates are compared
     * below.
     */
    private static final String TODAY = LocalDate.now().toString();

    /** Taps the option row with this subtitle start, as a person does (the list takes one tap a second). */
    private static void tap(PersonalArea area, String type) throws Exception {
        // 1100 ms leaves 100 ms over the one-second gap the list requires between taps.
        Thread.sleep(1100);
        Phone.tapOption(area, type);
    }

    /** Taps a check option; the camera opens and hands this code back. */
    private static void scanWith(PersonalArea area, String type, String code) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        tap(area, type);
        assertEquals(ZBarScannerActivity.class.getName(), shadowOf(area).getNextStartedActivity().getComponent().getClassName());
        // Hands the code back as the scanner's result, under the request code the list used.
        area.onActivityResult(102, Activity.RESULT_OK, Phone.scan(code));
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static View click(Activity screen, int id) throws Exception {
        View button = screen.findViewById(id);
        // performClick returns false when no click listener is set, so this fails for a button
        // with no action.
        assertTrue(button.performClick());
        return button;
    }

    private static String dialogText() throws Exception {
        // Takes the newest dialog of any kind and casts it, so a dialog that is not an alert on
        // top fails here.
        AlertDialog dialog = Phone.await(() -> (AlertDialog) ShadowDialog.getLatestDialog());
        return shadowOf(dialog).getMessage().toString();
    }

    private static JSONObject state(String kind, String id) throws Exception {
        // Looks up a record in tour 1's server state by kind, such as entrance, arena or
        // restaurant, and by id.
        return Phone.server.tourState(1).getJSONObject(kind).getJSONObject(id);
    }

    @Test
    public void entranceCheckSendsTheDeclarationThenLetsThePersonIn() throws Exception {
        PersonalArea area = Phone.enrol("STAFF-1002");
        // The pass link carries the person's id in the s parameter.
        scanWith(area, "entrance_check", "https://mobile.events.example/pass?s=P1002");
        Activity check = Phone.next(area);
        assertEquals("Lind", text(check, R.id.title_1));
        assertEquals("Sofia", text(check, R.id.title_2));
        assertTrue(text(check, R.id.title_4).endsWith("Rider"));
        assertEquals(View.VISIBLE, check.findViewById(R.id.picture1).getVisibility());
        assertEquals("Test COVID verificado", text(check, R.id.enviar_test_covid));

        View send = click(check, R.id.send_compliance);
        // Once the declaration is accepted, the send button is disabled and its text says so.
        Phone.await(() -> !send.isEnabled());
        assertEquals("Declaración ya aceptada.", text(check, R.id.send_compliance));
        click(check, R.id.accept);
        // Accept finishes the check screen, and the server records the entrance as accepted.
        Phone.await(check::isFinishing);
        assertEquals("accepted", state("entrance", "P1002").getString("entrance"));
    }

    @Test
    public void entranceBranchesRefusalDenyAndTheCovidTestDate() throws Exception {
        PersonalArea area = Phone.enrol("STAFF-1002");
        scanWith(area, "entrance_check", "https://mobile.events.example/pass?s=P1003");
        Activity check = Phone.next(area);
        // P1003 has no verified test, so the button offers a first verification and accept is
        // refused.
        assertEquals("Verificar test covid por primera vez", text(check, R.id.enviar_test_covid));
        click(check, R.id.accept);
        assertEquals("No valid test on record.", dialogText());

        click(check, R.id.enviar_test_covid);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        LocalDate day = LocalDate.now();
        // DatePickerDialog months are zero-based, hence getMonthValue() - 1.
        picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.await(() -> text(check, R.id.enviar_test_covid).equals("Test COVID verificado"));
        // The picked day is stored with the time 23:59:59, the end of that day.
        assertEquals(TODAY + " 23:59:59", state("entrance", "P1003").getString("covid_test_date"));

        click(check, R.id.refresh);
        // Deny also finishes the screen, and the server stores the entrance as denied.
        click(check, R.id.deny);
        Phone.await(check::isFinishing);
        assertEquals("denied", state("entrance", "P1003").getString("entrance"));
    }

    @Test
    public void covidTestCountsOnlyWithinTheTourValidityHours() throws Exception {
        // Tour settings that require a test valid for 72 hours, with a test already marked
        // checked.
        String tour = "\"tour\":{\"covid_check_required\":true,\"covid_hour_valid\":72},\"covid_test_verified\":\"checked\"";
        // Days before today: 2 days back at 23:59:59 is at most 48 hours ago, under 72; 5 days
        // back is over 96 hours ago, past the limit.
        String[][] cases = {{"2", "Test COVID verificado"}, {"5", "Verificar de nuevo test covid"}};
        for (String[] c : cases) {
            // The activity takes this static string as its data when created, so no server call is
            // made.
            SecurityCheckActivity.pendingData = "{" + tour + ",\"covid_test_date\":\""
                    + LocalDate.now().minusDays(Long.parseLong(c[0])) + " 23:59:59\"}";
            Activity check = Robolectric.buildActivity(SecurityCheckActivity.class).setup().get();
            assertEquals(c[1], text(check, R.id.enviar_test_covid));
        }
    }

    @Test
    public void eachCheckTakesOnlyItsOwnQrCode() throws Exception {
        PersonalArea area = Phone.enrol("STAFF-1002");
        // Each code is the wrong kind for its check: a pass link with x instead of s, a restaurant
        // ticket at the arena, a training ticket at the restaurant.
        String[][] cases = {{"entrance_check", "https://mobile.events.example/pass?x=P1001"},
                {"arena_ticket", "restaurant-ticket://R200"}, {"restaurant_check", "training-ticket://T100"}};
        for (String[] c : cases) {
            scanWith(area, c[0], c[1]);
            assertEquals("Código inválido", dialogText());
            // Dismiss and reset so the next round finds only its own refusal dialog.
            ShadowDialog.getLatestDialog().dismiss();
            ShadowDialog.reset();
        }
    }

    @Test
    public void arenaTicketIsAcceptedOnceThenShowsUsed() throws Exception {
        PersonalArea area = Phone.enrol("STAFF-1002");
        scanWith(area, "arena_ticket", "training-ticket://T100");
        Activity check = Phone.next(area);
        assertEquals("Ticket #T100", text(check, R.id.title_id));
        assertEquals("TICKET VÁLIDO", text(check, R.id.title_status));
        click(check, R.id.accept);
        // After accept, the status reads used and both buttons are hidden, so the ticket cannot be
        // taken again from this screen.
        Phone.await(() -> text(check, R.id.title_status).equals("TICKET USADO"));
        assertEquals(View.GONE, check.findViewById(R.id.accept).getVisibility());
        assertEquals(View.GONE, check.findViewById(R.id.deny).getVisibility());
        Phone.await(check::isFinishing);
        assertEquals("USED", state("arena", "T100").getString("ticket_status"));
    }

    @Test
    public void restaurantTicketServesEachMealOnce() throws Exception {
        PersonalArea area = Phone.enrol("STAFF-1002");
        scanWith(area, "restaurant_check", "restaurant-ticket://R200");
        Activity check = Phone.next(area);
        assertEquals("Ticket #R200", text(check, R.id.title_id));
        // R200 allows breakfast and lunch but has no dinner, whose button shows disabled.
        assertEquals("Validar desayuno", text(check, R.id.accept_1));
        assertEquals("Validar comida", text(check, R.id.accept_2));
        assertEquals("Sin cena", text(check, R.id.accept_3));
        assertFalse(check.findViewById(R.id.accept_3).isEnabled());

        click(check, R.id.accept_1);
        assertEquals("Ticket registrado.", dialogText());
        assertEquals("Desayuno realizado", text(check, R.id.accept_1));
        // The time shown under breakfast is the one the server recorded.
        assertEquals(state("restaurant", "R200").getString("breakfast_at"), text(check, R.id.text_1));
        assertEquals("USED", state("restaurant", "R200").getString("breakfast"));
        assertFalse(check.findViewById(R.id.accept_1).isEnabled());

        // Back closes the answer's dialog too, and refresh can be pressed again.
        ShadowDialog.getLatestDialog().cancel();
        // Refresh shows a dialog of its own; the test waits for it, cancels it, then waits until
        // the button is enabled again.
        View refresh = click(check, R.id.refresh);
        Phone.await(() -> ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().cancel();
        Phone.await(refresh::isEnabled);
    }

    @Test
    public void restaurantMealsAreOnlyOfferedOnTheTicketsDay() throws Exception {
        String ticket = "{\"day\":\"%s\",\"breakfast\":\"USED\",\"breakfast_at\":\"07:45\",\"lunch\":\"ALLOWED\"}";
        // The ticket is dated tomorrow, so the screen flags the wrong day.
        RestaurantCheckActivity.pendingTicketJson = String.format(ticket, LocalDate.now().plusDays(1));
        Activity other = Robolectric.buildActivity(RestaurantCheckActivity.class).setup().get();
        assertEquals("DÍA ERRÓNEO", text(other, R.id.title_status));
        // On the wrong day none of the three meal buttons is shown.
        for (int id : new int[]{R.id.accept_1, R.id.accept_2, R.id.accept_3}) {
            assertEquals(View.GONE, other.findViewById(id).getVisibility());
        }
        RestaurantCheckActivity.pendingTicketJson = String.format(ticket, TODAY);
        Activity today = Robolectric.buildActivity(RestaurantCheckActivity.class).setup().get();
        // On the ticket's day the status line is hidden, breakfast shows its used time, and lunch,
        // still allowed, stays enabled.
        assertEquals(View.GONE, today.findViewById(R.id.title_status).getVisibility());
        assertEquals("07:45", text(today, R.id.text_1));
        assertTrue(today.findViewById(R.id.accept_2).isEnabled());
    }

    @Test
    public void dailyTotalsAndBalanceOpenAsPdf() throws Exception {
        PersonalArea area = Phone.enrol("STAFF-1002");
        // Today's totals are generated as a PDF and opened in the browser screen.
        tap(area, "restaurant_total");
        String totals = pdfText(Phone.next(area));
        assertTrue(totals, totals.contains("Restaurant totals for " + TODAY));
        // The stub data gives one breakfast served of two for today.
        assertTrue(totals, totals.contains("breakfast: 1 served of 2"));

        tap(area, "balance");
        assertTrue(pdfText(Phone.next(area)).contains("Balance: Gil, Marta"));
    }

    private static String pdfText(Activity browser) throws Exception {
        String path = SessionStore.getBrowserAddress();
        // A PDF address is "pdf:" followed by the file path; substring(4) drops those four
        // characters.
        assertTrue(path, path.startsWith("pdf:"));
        File file = new File(path.substring(4));
        // The PDFView's text must be the file name, which confirms this file is the one shown.
        assertEquals(file.getName(), ((PDFView) browser.findViewById(R.id.pdfView)).getText().toString());
        // ISO-8859-1 maps every byte to one character, so the raw PDF bytes can be searched for
        // plain text without decoding errors.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
    }
}
