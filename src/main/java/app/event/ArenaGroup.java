package app.event;

import android.content.Context;

import com.dortalia.mobile.R;

import java.util.ArrayList;

/**
 * Groups competitions by their arena code.
 * <p>Used to display a per-arena section within a tour day view.</p>
 */
public class ArenaGroup {
    final ArrayList competitions = new ArrayList();
    private String code;
    private String name;
    private String paddedCode;
    private String title;

    public ArenaGroup(Context context, String code, String name) {
        this.code = code;
        this.name = name;

        // NOTE: because arenas may have "11" and "9" as names, then we need to pad the "9" else it will be sorted to the last item
        paddedCode = code;
        // Left-pads to 10 characters so string order matches numeric order: "9" becomes
        // "0000000009" and sorts before "0000000011". Codes of 10 or more characters are left
        // unchanged.
        while (paddedCode.length() < 10) {
            paddedCode = "0" + paddedCode;
        }

        // The name is appended only when it is non-empty and differs from the code, so code "3"
        // with name "3" gives just the arena string plus "3".
        title = context.getString(R.string.arena) + code;

        // append the arena name when it differs from the code
        if (name.length() > 0 && !name.equals(code)) {
            title += ": " + name;
        }
    }

    public String getCode() {
        return code;
    }

    public ArrayList getCompetitions() {
        return competitions;
    }

    public String getTitle() {
        return title;
    }

    public String getPaddedCode() {
        return paddedCode;
    }
}
