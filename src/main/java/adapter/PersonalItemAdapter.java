/*
 * Renders a mixed list of plain Strings, shown as section headers, and PersonalItem entries, each
 * shown in one of three layouts. Arena tickets get a button that opens the item's tag as a URI
 * through an ACTION_VIEW intent. Ready items get a delete button that hands the activity, the
 * ListView and the backing list to PersonalItem.delete, and other items are display-only.
 * getItemViewType numbers the same categories, except that tickets are classed by readiness like
 * any other item.
 */
package adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dortalia.mobile.R;
import com.dortalia.mobile.ui.PersonalArea;

import java.util.ArrayList;

import app.event.PersonalItem;

/**
 * List adapter to be used with ListView components. It displays section titles and personal menu items.
 *
 */
public class PersonalItemAdapter extends ArrayAdapter
{
    private final PersonalArea activity;
    /**
     * Replaced in the constructor by the same list object passed to the superclass, so getView and
     * the adapter's count read one list.
     */
    private ArrayList items = new ArrayList();
    private ListView listView;


    public PersonalItemAdapter(PersonalArea context, ArrayList items, ListView listView)
    {
        super(context, R.layout.personal_section, items);
        this.activity = context;
        this.items = items;
        this.listView = listView;
    }

    @Override
    public int getItemViewType(int position)
    {
        Object o = items.get(position);

        if (o instanceof String)
        {
            return 1;
        }
        else if (o instanceof PersonalItem)
        {
            PersonalItem menuitem = (PersonalItem) o;

            if (menuitem.isReady())
                return 3;
            else
                return 2;
        }
        return 1;
    }

    @Override
    public int getViewTypeCount()
    {
        return super.getViewTypeCount();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        LayoutInflater layoutInflater =  (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final Object o = items.get(position);
        View view = null;
        String title = "";

        // Section title
        if (o instanceof String)
        {
            title = (String)o;
            view = layoutInflater.inflate(R.layout.personal_section, parent, false);
            TextView titleView = (TextView)view.findViewById(R.id.item_section);
            titleView.setText(title);
            return view;
        }
        else if (o instanceof PersonalItem)
        {
            final PersonalItem menuitem = (PersonalItem)o;

            // The ticket test comes before isReady, so a ready ticket still gets the ticket layout
            // and no delete button.
            if (menuitem.getOwner() == PersonalItem.MenuItemType.ArenaTicket)
            {
                view = layoutInflater.inflate(R.layout.arena_item, parent, false);
                TextView subtitleView = (TextView)view.findViewById(R.id.item_subtitle);
                subtitleView.setText(menuitem.getSubtitle());
                ImageButton btn = (ImageButton)view.findViewById(R.id.btnDel);

                btn.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // The tag is parsed as a URI and handed to whatever app can view it. The
                        // ticket row shows only a subtitle.
                        String url = menuitem.getTag();
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        activity.startActivity(intent);
                    }
                });
                return view;
            }
            else if (menuitem.isReady())
            {
                view = layoutInflater.inflate(R.layout.personal_item_deletable, parent, false);
                TextView titleView = (TextView)view.findViewById(R.id.item_title);
                titleView.setText(menuitem.getTitle());
                TextView subtitleView = (TextView)view.findViewById(R.id.item_subtitle);
                subtitleView.setText(menuitem.getSubtitle());

                ImageButton btn = (ImageButton)view.findViewById(R.id.btnDel);
                btn.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View src)
                    {
                        // The backing list and ListView go to the item so it can update them
                        // itself. This adapter does not remove the row or notify afterwards.
                        menuitem.delete(activity, listView, items);
                    }
                });
            }
            else
            {
                // Items that are neither tickets nor ready show title and subtitle with no button.
                view = layoutInflater.inflate(R.layout.personal_item, parent, false);
                TextView titleView = (TextView)view.findViewById(R.id.item_title);
                titleView.setText(menuitem.getTitle());
                TextView subtitleView = (TextView)view.findViewById(R.id.item_subtitle);
                subtitleView.setText(menuitem.getSubtitle());
            }
            return view;
        }

        // The list is expected to hold only Strings and PersonalItem objects.
        return null;
    }
}
