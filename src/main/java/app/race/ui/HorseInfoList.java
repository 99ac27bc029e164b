package app.race.ui;

import com.dortalia.mobile.R;

import java.util.ArrayList;

import org.json.JSONObject;

import app.event.Participant;

import app.api.JsonUtils;

/**
 * Builds the rows of the horse info list. The list is raw and mixed: KeyValuePair rows, plain
 * String section headers, then whatever video and photo items the participant holds, in that
 * order.
 */
public abstract class HorseInfoList {

    /**
     * Appends a row only when the value under key is non-empty, so absent fields leave no blank
     * rows.
     */
    private static void addInfoRow(
            ArrayList aList,
            JSONObject horseExtra,
            String key,
            String name
    )
    {
        String value = JsonUtils.getStringSafe(horseExtra, key);
        if (value.length() > 0) {
            KeyValuePair kvp = new KeyValuePair(name, value);
            aList.add(kvp);
        }
    }

    public static ArrayList buildInfoRows(final Participant elem)
    {
        ArrayList keyValues = new ArrayList();
        final JSONObject ride = JsonUtils.getObject(elem.getJson(), "ride");
        final JSONObject horseExtra = JsonUtils.getObject(ride, "horse_extra");

        {
            // Dorsal
            final int dorsal = (int) JsonUtils.getLong(ride, "d");
            // A dorsal of zero or less gets no row. The long is cast to int before this check.
            if (dorsal > 0) {
                // Zero-pads to at least four digits, for example 7 gives "#0007" and 12345 gives
                // "#12345".
                String number = String.format("#%04d", dorsal);
                keyValues.add(new KeyValuePair("Dorsal", number));
            }
        }

        addInfoRow(keyValues, horseExtra, "bd", DialogUtil.getResourceString(R.string.birth_date));
        addInfoRow(keyValues, horseExtra, "bc", DialogUtil.getResourceString(R.string.birth_country));
        addInfoRow(keyValues, horseExtra, "sr", DialogUtil.getResourceString(R.string.sire));
        addInfoRow(keyValues, horseExtra, "dm", DialogUtil.getResourceString(R.string.dam));
        addInfoRow(keyValues, horseExtra, "sd", DialogUtil.getResourceString(R.string.sire_of_dam));
        addInfoRow(keyValues, horseExtra, "ow", DialogUtil.getResourceString(R.string.owner));
        addInfoRow(keyValues, horseExtra, "co", DialogUtil.getResourceString(R.string.color));
        addInfoRow(keyValues, horseExtra, "sx", DialogUtil.getResourceString(R.string.gender));
        addInfoRow(keyValues, horseExtra, "sc", DialogUtil.getResourceString(R.string.stud_code));
        addInfoRow(keyValues, horseExtra, "sk", DialogUtil.getResourceString(R.string.studbook));

        // video list
        for (int i = 0; i < elem.getVideos().size(); i++) {
            // The header is added only before the first item, so an empty list adds nothing.
            if (i == 0) {
                keyValues.add(DialogUtil.getResourceString(R.string.video_list));
            }
            keyValues.add(elem.getVideos().get(i));
        }


        // photo list
        for (int i = 0; i < elem.getPhotos().size(); i++) {
            // Same rule as for videos: there is no photo header without photos.
            if (i == 0) {
                keyValues.add(DialogUtil.getResourceString(R.string.photo_list));
            }
            keyValues.add(elem.getPhotos().get(i));
        }

        return keyValues;
    }
}
