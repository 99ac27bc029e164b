// Stand-in for a third-party library initialiser called at app start: there is no library to set up here.
package info;

import android.content.Context;

public class InfoRow {

    public static void initialize(Context context) {
    }
}
