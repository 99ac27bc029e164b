/*
 * Builds the ordered rows shown for a participant from its JSON: an optional dorsal row, labelled
 * values taken from the ride's horse_extra object, and then video and photo sections, each headed
 * by a label string. The returned raw list mixes KeyValuePair rows, String headers and the
 * elements of getVideos and getPhotos, so a consumer has to check each element's type.
 */
package app.race.ui;

import com.dortalia.mobile.R;

import java.util.ArrayList;

import org.json.JSONObject;

import app.event.Participant;

import app.api.JsonUtils;

public abstract class HorseInfoList {

    /**
     * A row is added only for a non-empty value, so a key with no text produces no row at all.
     */
    private static void addInfoRow(
            ArrayList rows,
            JSONObject horseExtra,
            String key,
            String name
    )
    {
        String value = JsonUtils.getStringSafe(horseExtra, key);
        if (value.length() > 0) {
            rows.add(new KeyValuePair(name, value));
        }
    }

    public static ArrayList buildInfoRows(final Participant participant)
    {
        ArrayList rows = new ArrayList();
        final JSONObject ride = JsonUtils.getObject(participant.getJson(), "ride");
        final JSONObject horseExtra = JsonUtils.getObject(ride, "horse_extra");

        {
            // Dorsal
            final int dorsal = (int) JsonUtils.getLong(ride, "d");
            // A zero or negative dorsal gives no row.
            if (dorsal > 0) {
                // The number is zero-padded to four digits: 7 becomes "#0007", while 12345 keeps
                // all its digits as "#12345".
                String number = String.format("#%04d", dorsal);
                rows.add(new KeyValuePair("Dorsal", number));
            }
        }

        // The horse_extra rows always appear in this fixed order, each labelled by a localized
        // resource string.
        addInfoRow(rows, horseExtra, "bd", DialogUtil.getResourceString(R.string.birth_date));
        addInfoRow(rows, horseExtra, "bc", DialogUtil.getResourceString(R.string.birth_country));
        addInfoRow(rows, horseExtra, "sr", DialogUtil.getResourceString(R.string.sire));
        addInfoRow(rows, horseExtra, "dm", DialogUtil.getResourceString(R.string.dam));
        addInfoRow(rows, horseExtra, "sd", DialogUtil.getResourceString(R.string.sire_of_dam));
        addInfoRow(rows, horseExtra, "ow", DialogUtil.getResourceString(R.string.owner));
        addInfoRow(rows, horseExtra, "co", DialogUtil.getResourceString(R.string.color));
        addInfoRow(rows, horseExtra, "sx", DialogUtil.getResourceString(R.string.gender));
        addInfoRow(rows, horseExtra, "sc", DialogUtil.getResourceString(R.string.stud_code));
        addInfoRow(rows, horseExtra, "sk", DialogUtil.getResourceString(R.string.studbook));

        // video list
        for (int i = 0; i < participant.getVideos().size(); i++) {
            // The header is added just before the first item, so an empty list adds neither header
            // nor rows.
            if (i == 0) {
                rows.add(DialogUtil.getResourceString(R.string.video_list));
            }
            rows.add(participant.getVideos().get(i));
        }


        // photo list
        for (int i = 0; i < participant.getPhotos().size(); i++) {
            if (i == 0) {
                rows.add(DialogUtil.getResourceString(R.string.photo_list));
            }
            rows.add(participant.getPhotos().get(i));
        }

        return rows;
    }
}
