/*
 * Renders SearchItem results: section entries become headers, and the rest become rows with a
 * name, a code and an icon chosen by the item's type. replaceItems swaps both the list getView
 * reads and the adapter's own contents, then logs the new size and refreshes the list.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortalia.mobile.R;
import com.dortalia.mobile.ui.SearchItem;

import java.util.ArrayList;

import app.api.AppLogger;
import app.session.AppConfig;

/**
 * List adapter to be used with ListView components. It displays search results grouped in sections.
 *
 */
public class SearchAdapter extends ArrayAdapter
{
    private final Context context;
    private ArrayList items;

    public SearchAdapter(Context context, ArrayList items)
    {
        super(context, R.layout.search_item, items);
        this.context = context;
        this.items = items;
    }

    public void replaceItems(ArrayList new_items)
    {
        items = new_items;
        clear();
        addAll(new_items);
        AppLogger.logDebug("SST-TRD", "Adding " + new_items.size() + " items" );
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position)
    {
        // Every row reports the same view type, whether it is a header or a result.
        return 3;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater layoutInflater =  (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        SearchItem searchItem = (SearchItem) items.get(position);

        View view = null;


        switch(searchItem.getType())
        {
            // Section items show only their name, in the header layout.
            case Section:
            {
                view = layoutInflater.inflate(R.layout.video_section, parent, false);
                TextView titleView = (TextView)view.findViewById(R.id.item_title);
                titleView.setText(searchItem.getName());
                break;
            }

            default:
            {
                view = layoutInflater.inflate(R.layout.search_item, parent, false);

                ImageView image = (ImageView) view.findViewById(R.id.picture1);
                TextView titleView = (TextView)view.findViewById(R.id.item_title);
                TextView subtitleView = (TextView)view.findViewById(R.id.item_subtitle);

                titleView.setText(searchItem.getName());
                subtitleView.setText(searchItem.getCode());

                int image_id = 0;
                // Athletes show the flag resource resolved from their code, while competitions and
                // horses get fixed drawables.
                switch(searchItem.getType())
                {
                    case Athlete:
                    {
                        image_id = AppConfig.getFlagResource(searchItem.getCode());
                        break;
                    }

                    case Competition:
                    {
                        image_id = R.drawable.gfei_comp;
                        break;
                    }

                    case Horse:
                    {
                        image_id = R.drawable.fei_horse;
                        break;
                    }

                    default:
                        // Types with no icon return the row here, so the image view keeps whatever
                        // the layout sets.
                        return view;
                }
                image.setImageResource(image_id);
                break;
            }
        }

        return view;
    }
}
