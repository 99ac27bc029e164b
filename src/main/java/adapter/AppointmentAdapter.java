/*
 * Renders a list of appointment rows held as JSON objects, choosing a layout and button action
 * from each object's "@type" value. Section rows show only a title. "days", "available" and
 * "reserved" rows show a formatted day, a subtitle and a button whose click calls selectDay,
 * bookDesk or cancelAppointment on the SelectAppointment passed in. getView reads the items field,
 * and replaceAppointments swaps it together with the adapter's own contents so the row count and
 * the data stay aligned.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.dortalia.mobile.R;
import com.dortalia.mobile.ui.SelectAppointment;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

import app.api.JsonUtils;

/**
 * List adapter to be used with ListView components. It displays appointment sections, days and slots.
 *
 */
public class AppointmentAdapter extends ArrayAdapter
{
    private final Context context;
    private ArrayList items;
    private SelectAppointment activity;

    public AppointmentAdapter(Context context, ArrayList items, SelectAppointment activity)
    {
        super(context, R.layout.wish_item, items);
        this.context = context;
        this.items = items;
        this.activity = activity;
    }

    /**
     * Converts a yyyy-MM-dd string into a weekday, day of month and full month name in the default
     * locale, the form used as each row's title. Input that fails to parse is printed, and the
     * method returns an empty string instead of throwing.
     */
    public static String formatDay(String day)
    {

        DateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        DateFormat outputFormat = new SimpleDateFormat("EEEE, dd MMMM", Locale.getDefault());

        String resultado = "";

        try {
            resultado = outputFormat.format(inputFormat.parse(day));
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }

        return resultado;
    }

    /**
     * The field is reassigned first so getView reads the new list. Then clear and addAll rebuild
     * the adapter's own contents so getCount matches it.
     */
    public void replaceAppointments(ArrayList new_items)
    {
        items = new_items;
        clear();
        addAll(new_items);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater layoutInflater =  (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final JSONObject appointment = (JSONObject) items.get(position);
        View view = null;
        String at = JsonUtils.getStringSafe(appointment, "@type");

        // Rows whose "@type" is "section", ignoring case, get the header layout and skip all
        // button handling.
        if (at.equalsIgnoreCase("section"))
        {
            view = layoutInflater.inflate(R.layout.section_title, parent, false);
            TextView titleView = (TextView)view.findViewById(R.id.item_title);
            titleView.setText(JsonUtils.getStringSafe(appointment, "title"));
        }
        else
        {
            // Every non-section row uses this layout. For an "@type" other than days, available or
            // reserved, only the title is set, and the other views keep what the layout defines.
            view = layoutInflater.inflate(R.layout.section_app1, parent, false);

            TextView tvTitle = (TextView) view.findViewById(R.id.title);
            TextView tvSubTitle = (TextView) view.findViewById(R.id.subtitle);
            TextView tvSubTitle2 = (TextView) view.findViewById(R.id.subtitle2);

            Button button = (Button)view.findViewById(R.id.button);

            String day = JsonUtils.getStringSafe(appointment, "day");

            tvTitle.setText(formatDay(day));
            // Known type codes become localized labels, and any other value is shown as it came
            // from the JSON. Only the available and reserved branches display it.
            String type = JsonUtils.getStringSafe(appointment, "type");

            if (type.equalsIgnoreCase("accounting"))
            {
                type = context.getString(R.string.appointment_accounting);
            }
            else if (type.equalsIgnoreCase("general"))
            {
                type = context.getString(R.string.appointment_general);
            }

            if (at.equalsIgnoreCase("days"))
            {
                button.setText(R.string.appointment_select);
                // The slot count is formatted into the localized appointment_slots string, so that
                // resource needs a placeholder that accepts an int.
                tvSubTitle.setText(String.format(getContext().getString(R.string.appointment_slots), JsonUtils.getInt(appointment, "count")));

                // A positive "selected" adds the selected label; otherwise the second subtitle is
                // blanked.
                if (JsonUtils.getInt(appointment, "selected") > 0)
                {
                    tvSubTitle2.setText(R.string.appointment_selected);
                }
                else
                {
                    tvSubTitle2.setText("");
                }

                // The listener captures this row's JSON object, so the activity receives the exact
                // entry that was rendered.
                button.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View view)
                    {
                        activity.selectDay(appointment);
                    }
                });
            }

            if (at.equalsIgnoreCase("available"))
            {
                // Start and end are joined as start, then " -", then end, with no space before the
                // end time.
                tvSubTitle.setText(JsonUtils.getStringSafe(appointment, "time_start") + " -" + JsonUtils.getStringSafe(appointment, "time_end"));
                button.setText(R.string.appointment_reserve);
                tvSubTitle2.setText(type);

                button.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View view)
                    {
                        activity.bookDesk(appointment);
                    }
                });
            }

            // Reserved rows show time and type like available ones, but the button cancels instead
            // of booking.
            if (at.equalsIgnoreCase("reserved"))
            {
                button.setText(R.string.appointment_cancel);

                tvSubTitle.setText(JsonUtils.getStringSafe(appointment, "time_start") + " -" + JsonUtils.getStringSafe(appointment, "time_end"));
                tvSubTitle2.setText(type);

                button.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View view)
                    {
                        activity.cancelAppointment(appointment);
                    }
                });
            }
        }

        return view;
    }
}
