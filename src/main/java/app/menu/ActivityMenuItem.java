/*
 * Wraps the SelectParticipant screen so that a row in its list can trigger that screen's submit;
 * the item keeps nothing but that reference.
 */
package app.menu;

import com.dortalia.mobile.SelectParticipant;

/**
 * The save row at the end of the participation list: executing it submits the declarations.
 */
public class ActivityMenuItem {

    private final SelectParticipant activity;

    public ActivityMenuItem(SelectParticipant activity) {
        this.activity = activity;
    }

    public void execute() {
        activity.submit();
    }
}
