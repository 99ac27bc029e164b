/*
 * Shows a schedule as a flat list in which each CompetitionDay header is followed by its
 * CompetitionSummary entries. parseSchedule builds that list from a JSON array, and getView tells
 * the two row kinds apart by class, treating anything that is not a day as a summary. Summary rows
 * read event, name, code and court from the nested "competition" object and rider, horse and
 * result fields from the entry itself. The last two text lines differ between finished and
 * unfinished entries.
 */
package adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dortalia.mobile.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.AppLogger;
import app.api.JsonUtils;
import app.event.CompetitionDay;
import app.event.CompetitionSummary;
import app.session.SessionStore;

/**
 * List adapter to be used with ListView components. It displays schedule days and their entries.
 *
 */
public class ScheduleAdapter extends ArrayAdapter
{
    private static final String TAG = "SST-TRD";
    private final Context context;
    /**
     * The constructor replaces this empty list with its argument, and getView always reads this
     * field.
     */
    private ArrayList items = new ArrayList();

    public ScheduleAdapter(Context context, ArrayList items)
    {
        super(context, R.layout.entry_item, items);

        this.context = context;
        this.items = items;

        AppLogger.logDebug(TAG, "Elements:" + items.size());
    }

    /**
     * Each array element becomes a day row followed at once by all its participants, keeping the
     * array order. An element that raises JSONException is printed, and the loop continues with
     * the next one; an empty array gives an empty list.
     */
    public static ArrayList parseSchedule(JSONArray schedule)
    {
        ArrayList rows = new ArrayList();

        for (int i=0; i<schedule.length(); i++)
        {
            try
            {
                JSONObject json = schedule.getJSONObject(i);
                CompetitionDay day = new CompetitionDay(json);
                rows.add(day);
                ArrayList<CompetitionSummary> items = day.getParticipants();

                for(CompetitionSummary summary: items)
                {
                    rows.add(summary);
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return rows;
    }

    /**
     * Replaces the list getView reads from and the adapter's contents with the new items.
     */
    public void setItems(ArrayList items) { this.items = items; clear(); addAll(items);}


    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater layoutInflater =  (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Object o = items.get(position);

        // Any element that is not a CompetitionDay is cast to CompetitionSummary, so the list must
        // hold only these two types.
        if (o instanceof CompetitionDay)
        {
            CompetitionDay day = (CompetitionDay) o;
            View view = layoutInflater.inflate(R.layout.schedule_item, parent, false);
            TextView titleView = (TextView)view.findViewById(R.id.item_title);
            titleView.setText(day.getTitle());
            return view;
        }
        else
        {
            CompetitionSummary summary = (CompetitionSummary) o;
            // Event, name, code and court come from the "competition" sub-object. Rider fields
            // come from the summary's JSON.
            JSONObject comp = JsonUtils.getObject(summary.getJson(), "competition");
            JSONObject entry = summary.getJson();

            View view = layoutInflater.inflate(R.layout.entry_item, parent, false);
            TextView titleView = (TextView)view.findViewById(R.id.item_title);
            titleView.setText(JsonUtils.getStringSafe(comp, "event"));

            // Rider country and rider
            TextView item_rider = (TextView)view.findViewById(R.id.item_rider);
            item_rider.setText(JsonUtils.getStringSafe(entry, "rider_country") + " " + JsonUtils.getStringSafe(entry, "rider_name"));
            // Reading back the text just set gives the combined country and name string for the
            // log line.
            String rider_text = String.valueOf(item_rider.getText());
            String description = "";
            Log.i(TAG, ""+ rider_text);
            long id = SessionStore.getUserId() ;

            // The rider line is black when its rider_id equals the session user's id and blue
            // otherwise, which marks the user's own entries.
            if (id == JsonUtils.getLong(entry, "rider_id"))
            {
                item_rider.setTextColor(Color.BLACK);
            }
            else
            {
                item_rider.setTextColor(Color.BLUE);
            }

            // Competition
            TextView item_comp = (TextView)view.findViewById(R.id.item_title_2);
            item_comp.setText(JsonUtils.getStringSafe(comp, "name") + " (" + JsonUtils.getStringSafe(comp, "code")+")");

            // Status
            TextView item_status = (TextView)view.findViewById(R.id.item_status);
            // The status label is shown upper-cased, in a colour the summary supplies.
            item_status.setText(summary.getStatusLabel().toUpperCase());
            item_status.setTextColor(summary.getStatusColor());

            TextView item_scale = (TextView)view.findViewById(R.id.item_scale);
            item_scale.setText(summary.getTypeLabel());

            TextView item_title4 = (TextView)view.findViewById(R.id.item_title_4);
            TextView item_title5 = (TextView)view.findViewById(R.id.item_title_5);

            // Finished entries show the horse and a line built from rank, the non-empty r1 to r4
            // values and prize money. For example, rr 3, r1 "4", r2 "0" and prize 500 give "#3 4 0
            // 500€".
            if (summary.getStatus().equals("finished"))
            {
                item_title4.setText(JsonUtils.getStringSafe(summary.getJson(), "horse"));

                // Resultado/ Posicion / Prize money
                long rr = JsonUtils.getLong(summary.getJson(),"rr");

                if (rr > 0)
                    description += ("#" + rr + " ");

                for(int i=1; i<=4; i++)
                {
                    String r = JsonUtils.getStringSafe(summary.getJson(), "r" + i);

                    if (r.length() > 0)
                    {
                        description += r + " ";
                    }
                }

                long prize = JsonUtils.getLong(summary.getJson(),"prize");

                if (prize > 0)
                    description += (prize + "€");
            }
            else
            {
                // Only a value of exactly 19 characters is cut. Characters 11 to 15 are taken as
                // the HH:mm start time, and any other length adds no time.
                String esd = JsonUtils.getStringSafe(summary.getJson(), "esd");
                String timeStr = "";

                // Add start time (HH:mm)
                if (esd.length() == 19)
                {
                    timeStr = esd.substring(11, 16) + " ";
                }

                long psn = JsonUtils.getLong(summary.getJson(), "psn");

                // A positive psn appears as a bracketed prefix, for example "(12) ".
                if (psn > 0)
                {
                    description = "(" + psn + ") ";
                }

                timeStr += JsonUtils.getStringSafe(summary.getJson(), "horse");
                long dorsal = JsonUtils.getLong(summary.getJson(), "dorsal");
                // The dorsal is padded to four digits, so 42 becomes " #0042" after the horse
                // name.
                if (dorsal > 0)
                    timeStr += (" " + String.format("#%04d", dorsal));

                item_title4.setText(timeStr);

                long court = JsonUtils.getLong(comp, "court");

                // A non-zero court replaces the whole description, including any psn prefix, with
                // the arena label followed by the court number.
                if (court != 0)
                    description = context.getString(R.string.arena) + JsonUtils.getLong(comp,"court");
            }

            item_title5.setText(description);
            return view;
        }
    }
}
