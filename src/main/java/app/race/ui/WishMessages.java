/*
 * Turns a wish JSON object into a localized sentence. The case-insensitive "type" picks a family
 * of messages; for most families, whether "_class" equals "0" then picks between a format with a
 * class slot and one without. The chosen wish_N format is filled with dorsal, reference,
 * separation minutes and class in a fixed order. An unknown type yields an empty string, and a
 * missing or empty dorsal or reference appears as "?".
 */
package app.race.ui;

import android.content.Context;

import com.dortalia.mobile.R;

import org.json.JSONObject;

import app.api.JsonUtils;

public abstract class WishMessages {

    public static String buildWishText(Context ctx, JSONObject wishObj)
    {
        // The value stays empty when no type branch matches, so callers get "" rather than null.
        String ret = "";

        String type = JsonUtils.getStringSafe(wishObj, "type");
        // The class is compared as text: "0" selects the format without a class, and any other
        // value, including an empty string, selects the format with one.
        String klass = JsonUtils.getStringSafe(wishObj, "_class");
        // The minutes are turned into text once, before dispatch, although only the two separation
        // types use them; for example, 15 becomes "15".
        String separationMinutes = Integer.toString(JsonUtils.getInt(wishObj, "separation_minutes"));

        // The comparison ignores case, so "My_Horse_Before_My_Horse" also matches.
        if (type.equalsIgnoreCase("my_horse_before_my_horse")) {
            if (!klass.equalsIgnoreCase("0")) {
                // The argument order (dorsal, reference, class) must match the placeholders in
                // wish_1; for example, dorsal "12" with an empty reference fills "12" and "?".
                ret = String.format(ctx.getString(R.string.wish_1),
                        valueOrPlaceholder(JsonUtils.getStringSafe(wishObj, "dorsal")),
                        valueOrPlaceholder(JsonUtils.getStringSafe(wishObj, "reference")), klass);

            } else {
                ret = String.format(ctx.getString(R.string.wish_2),
                        valueOrPlaceholder(JsonUtils.getStringSafe(wishObj, "dorsal")),
                        valueOrPlaceholder(JsonUtils.getStringSafe(wishObj, "reference")));
            }
        } else if (type.equalsIgnoreCase("my_horse_beginning_of_competition")) {
            if (!klass.equalsIgnoreCase("0")) {
                ret = String.format(ctx.getString(R.string.wish_3),
                        valueOrPlaceholder(JsonUtils.getStringSafe(wishObj, "dorsal")),
                        klass);
            } else {
                ret = String.format(ctx.getString(R.string.wish_4),
                        valueOrPlaceholder(JsonUtils.getStringSafe(wishObj, "dorsal")));
            }
        } else if (type.equalsIgnoreCase("group_of_athletes_together")) {
            // This is the only type that takes no arguments and ignores the class.
            ret = ctx.getString(R.string.wish_13);

        } else if (type.equalsIgnoreCase("my_horse_middle_of_competition")) {
            if (!klass.equalsIgnoreCase("0")) {
                ret = String.format(ctx.getString(R.string.wish_5),
                        valueOrPlaceholder(JsonUtils.getStringSafe(wishObj, "dorsal")),
                        klass);
            } else {
                ret = String.format(ctx.getString(R.string.wish_6),
                        valueOrPlaceholder(JsonUtils.getStringSafe(wishObj, "dorsal")));
            }
        } else if (type.equalsIgnoreCase("my_horse_end_of_competition")) {
            if (!klass.equalsIgnoreCase("0")) {
                ret = String.format(ctx.getString(R.string.wish_7),
                        valueOrPlaceholder(JsonUtils.getStringSafe(wishObj, "dorsal")),
                        klass);
            } else {
                ret = String.format(ctx.getString(R.string.wish_8),
                        valueOrPlaceholder(JsonUtils.getStringSafe(wishObj, "dorsal")));
            }
        } else if (type.equalsIgnoreCase("my_horse_separated_from_other_horse_more_than")) {
            if (!klass.equalsIgnoreCase("0")) {
                // Four values fill this format, in order: dorsal, reference, minutes and class.
                ret = String.format(ctx.getString(R.string.wish_9),
                        valueOrPlaceholder(JsonUtils.getStringSafe(wishObj, "dorsal")),
                        valueOrPlaceholder(JsonUtils.getStringSafe(wishObj, "reference")),
                        separationMinutes, klass);
            } else {
                ret = String.format(ctx.getString(R.string.wish_10),
                        valueOrPlaceholder(JsonUtils.getStringSafe(wishObj, "dorsal")),
                        valueOrPlaceholder(JsonUtils.getStringSafe(wishObj, "reference")),
                        separationMinutes);
            }
        } else if (type.equalsIgnoreCase("my_horse_separated_from_other_horse_less_than")) {
            if (!klass.equalsIgnoreCase("0")) {
                // The "less_than" type mirrors "more_than", using wish_11 and wish_12 with the
                // same argument order.
                ret = String.format(ctx.getString(R.string.wish_11),
                        valueOrPlaceholder(JsonUtils.getStringSafe(wishObj, "dorsal")),
                        valueOrPlaceholder(JsonUtils.getStringSafe(wishObj, "reference")),
                        separationMinutes, klass);
            } else {
                ret = String.format(ctx.getString(R.string.wish_12),
                        valueOrPlaceholder(JsonUtils.getStringSafe(wishObj, "dorsal")),
                        valueOrPlaceholder(JsonUtils.getStringSafe(wishObj, "reference")),
                        separationMinutes);
            }
        }

        return ret;
    }

    private static String valueOrPlaceholder(final String val)
    {
        // Null and empty input both become "?", so no message shows a blank slot; for example, ""
        // gives "?", while "A7" is returned unchanged.
        if (val == null) {
            return "?";
        }

        if (val.length() == 0) {
            return "?";
        }
        return val;
    }
}
