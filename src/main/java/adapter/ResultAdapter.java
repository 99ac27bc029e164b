/*
 * Renders Participant rows of a results list, each with athlete, horse, rank, country code, flag
 * and a result column driven by a one-letter status. Participants whose status is "N" or empty go
 * to StartListAdapter.bindStartItem and appear as start-list entries. Other statuses use the
 * result layout, and a phase code, when present, is appended to the result text. Any element that
 * is not a Participant yields an empty placeholder row.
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
 * List adapter to be used with ListView components. It displays participant results.
 *
 */
public class ResultAdapter extends ArrayAdapter
{
    private final Context context;
    private ArrayList items;

    public ResultAdapter(Context context, ArrayList items)
    {
        super(context, R.layout.result_item, items);
        this.context = context;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater layoutInflater =  (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Object o = items.get(position);

        if (o instanceof Participant)
        {
            String resultText = "";
            Participant p = (Participant) o;
            String status = p.getStatus();

            // The delegation happens before the result layout is inflated, so none of the code
            // below runs for these statuses.
            if ( status.equals("N") || status.equals(""))
            {
                return StartListAdapter.bindStartItem(p, layoutInflater, parent);
            }

            View view = layoutInflater.inflate(R.layout.result_item, parent, false);

            TextView athleteName = (TextView)view.findViewById(R.id.athlete);
            athleteName.setText(p.getRide().getAthlete());

            TextView horseName = (TextView)view.findViewById(R.id.horse);
            String horseStr = p.getRide().getHorse();
            // The dorsal is zero-padded to four digits; e.g. 7 gives " (#0007)".
            if (p.getDorsal() > 0) horseStr += String.format(" (#%04d)",p.getDorsal());
            // A camera or video marker is appended when the participant has any photos or videos.
            if (p.getPhotos().size() > 0) horseStr += " 📷";
            if (p.getVideos().size() > 0) horseStr += " 🎥";
            horseName.setText(horseStr);

            TextView item_pos = (TextView)view.findViewById(R.id.item_pos);
            // Concatenating with an empty string turns the numeric rank into text.
            item_pos.setText("" + p.getRank());

            TextView country_name = (TextView)view.findViewById(R.id.country_name);
            country_name.setText(p.getRide().getCode());

            TextView resultView = (TextView)view.findViewById(R.id.res1);
            TextView qualifierView = (TextView)view.findViewById(R.id.res2);

            ImageView country = (ImageView)view.findViewById(R.id.country);
            // The flag drawable is looked up by the same country code shown beside it.
            country.setImageDrawable(SessionStore.loadDrawable(p.getRide().getCode()));

            LinearLayout mainF = (LinearLayout) view.findViewById(R.id.main_f);

            if (status.equals("N"))
            {
                mainF.setBackgroundColor(Color.WHITE);
                resultText = "--";
                qualifierView.setText("");

            }
            else if (status.equals("P"))
            {
                // In-progress rows are tinted green and show fixed text with no qualifier.
                mainF.setBackgroundColor(Color.parseColor("#c6ffd3"));
                resultText = "In progress";
                qualifierView.setText("");
            }
            else if (status.equals("E"))
            {
                // Eliminated, retired and disqualified statuses show EL, RT and DQ on a white
                // background with no qualifier.
                mainF.setBackgroundColor(Color.WHITE);
                resultText = "EL";
                qualifierView.setText("");
            }
            else if (status.equals("R"))
            {
                mainF.setBackgroundColor(Color.WHITE);
                resultText = "RT";
                qualifierView.setText("");
            }
            else if (status.equals("D"))
            {
                mainF.setBackgroundColor(Color.WHITE);
                resultText = "DQ";
                qualifierView.setText("");
            }
            else if (status.equals("C"))
            {
                // A completed result is tinted yellow when a qualifier is present, and the
                // qualifier fills the second result column.
                if (p.getQualifier().length() > 0)
                {
                    mainF.setBackgroundColor(Color.parseColor("#fff8c6"));
                }
                else
                {
                    mainF.setBackgroundColor(Color.WHITE);
                }

                resultText = p.getResultText();
                qualifierView.setText(p.getQualifier());
            }


            // Phase
            if (p.getPhase() != null)
            {
                // Each recognised phase code, compared ignoring case, adds a suffix; for example
                // status "E" with phase "jo" shows "EL JO". A status letter matched by no branch
                // leaves resultText empty, so only the suffix appears, if there is one.
                String phase = p.getPhase();

                if( phase.equalsIgnoreCase("r1")) resultText += " R1";
                if( phase.equalsIgnoreCase("r2")) resultText += " R2";
                if( phase.equalsIgnoreCase("r3")) resultText += " R3";
                if( phase.equalsIgnoreCase("r4")) resultText += " R4";
                if( phase.equalsIgnoreCase("jo")) resultText += " JO";
                if( phase.equalsIgnoreCase("ns")) resultText += " NS";
            }

            resultView.setText(resultText);

            return view;
        }

        // A non-Participant element gets an empty row rather than null, so the list always
        // receives a view.
        View view = layoutInflater.inflate(R.layout.empty_item, parent, false);
        TextView titleView = (TextView)view.findViewById(R.id.item_title);
        titleView.setText("");
        return view;
    }
}
