/*
 * Renders participants in start order by handing each row to the static bindStartItem, which
 * ResultAdapter can also call with its own inflater. The row reuses the result_item layout. It
 * fills the first result slot with the scheduled time and blanks the second.
 */
package adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortalia.mobile.R;

import java.util.ArrayList;

import app.event.Participant;
import app.session.SessionStore;

/**
 * List adapter to be used with ListView components. It displays participants in start order.
 *
 */
public class StartListAdapter extends ArrayAdapter
{
    private final Context context;
    private ArrayList items;

    public StartListAdapter(Context context, ArrayList items)
    {
        super(context, R.layout.result_item, items);
        this.context = context;
        this.items = items;
    }

    /**
     * A start row: the start position in brackets, the scheduled time, athlete, horse and country.
     * Also used by ResultAdapter for participants that have not started yet.
     */
    public static View bindStartItem(Participant p, LayoutInflater layoutInflater, ViewGroup parent)
    {
        View view = layoutInflater.inflate(R.layout.result_item, parent, false);

        TextView athleteName = (TextView)view.findViewById(R.id.athlete);
        // getRide() must be non-null here; the athlete, horse and code all come from it.
        athleteName.setText(p.getRide().getAthlete());

        TextView horseName = (TextView)view.findViewById(R.id.horse);
        String horseStr = p.getRide().getHorse();
        // The dorsal is zero-padded to four digits; e.g. 7 gives " (#0007)".
        if (p.getDorsal() > 0) horseStr += String.format(" (#%04d)",p.getDorsal());
        horseName.setText(horseStr);

        // Start position 12 with tag "b" gives "(12b)"; no start position gives "(?)".
        TextView item_pos = (TextView)view.findViewById(R.id.item_pos);
        item_pos.setText(p.getStartPosition() == 0 ? "(?)" : "(" + p.formatStartPosition() + ")");

        TextView country_name = (TextView)view.findViewById(R.id.country_name);
        // The same ride code is shown as text and also used to load the flag drawable from
        // SessionStore.
        country_name.setText(p.getRide().getCode());

        ImageView country = (ImageView)view.findViewById(R.id.country);
        country.setImageDrawable(SessionStore.loadDrawable(p.getRide().getCode()));

        // A "yyyy-MM-dd HH:mm:ss" start shows its HH:mm; anything else shows "--".
        String scheduled = p.getScheduledDate();
        TextView timeView = (TextView)view.findViewById(R.id.res1);
        // scheduled must be non-null. When it has 19 characters, substring(11, 16) takes
        // characters 11 to 15, the five that follow the date and the space.
        timeView.setText(scheduled.length() == 19 ? scheduled.substring(11, 16) : "--");

        TextView qualifierView = (TextView)view.findViewById(R.id.res2);
        // res2 is set to empty text explicitly, because the shared layout is also used for result
        // rows.
        qualifierView.setText("");

        LinearLayout mainF = (LinearLayout) view.findViewById(R.id.main_f);
        // Each call parses the same fixed hex colour for the row background.
        mainF.setBackgroundColor(Color.parseColor("#c6f8ff"));

        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater layoutInflater =  (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Each row is inflated fresh through bindStartItem; the list must hold only Participant
        // objects.
        return bindStartItem((Participant) items.get(position), layoutInflater, parent);
    }
}
