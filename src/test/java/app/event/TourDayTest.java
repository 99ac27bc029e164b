/*
 * Builds one TourDay from inline JSON and checks, in a single pass, its arena grouping, arena
 * order, titles, unscheduled list and day label.
 */
package app.event;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A day's competitions: grouped by arena, arenas in padded-code order, those without an arena apart. */
@RunWith(RobolectricTestRunner.class)
public class TourDayTest {

    @Test
    public void arenasFollowPaddedCodesAndADayItCannotReadFallsBackToItsIndex() throws Exception {
        // Code "11" sorts after "9" because codes are compared padded rather than as plain text. A
        // and D share arena 11 and keep their input order, and C, with an empty code, goes to the
        // unscheduled list.
        TourDay day = new TourDay(new JSONObject("{day_of_the_tour: 'later', day_index: 2, competitions: ["
                + "{name: 'A', court: {code: '11', name: 'Grass Field'}}, {name: 'B', court: {code: '9', name: '9'}},"
                + "{name: 'C', court: {code: ''}}, {name: 'D', court: {code: '11', name: 'Grass Field'}}]}"));
        ArrayList<ArenaGroup> arenas = day.getArenas();
        assertEquals(2, arenas.size());
        // Arena 9's name equals its code, so the title shows the code alone.
        assertEquals("Arena 9", arenas.get(0).getTitle());
        assertEquals("Arena 11: Grass Field", arenas.get(1).getTitle());
        assertEquals("D", ((Competition) arenas.get(1).getCompetitions().get(1)).getName());
        assertEquals("C", ((Competition) day.getUnscheduled().get(0)).getName());
        // "later" is not a readable date, so the label falls back to "Day" plus day_index.
        assertEquals("Day 2 - later", day.getDay());
    }
}
