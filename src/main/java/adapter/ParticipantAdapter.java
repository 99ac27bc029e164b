/*
 * Builds the participant screen's list from mixed entries: strings become section titles, an
 * ActivityMenuItem becomes a save button, a Horse becomes a name and dorsal row, and a
 * Registration becomes a competition button. Registration buttons pass the choice back to the
 * SelectParticipant screen through applyDecision, and the save button runs its menu item's
 * execute. The same SelectParticipant serves as both the context and the screen for these
 * callbacks. An entry of any other type shows its class name as a section title.
 */
package adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import app.menu.ActivityMenuItem;
import app.event.Horse;
import app.event.Registration;

import com.dortalia.mobile.R;
import com.dortalia.mobile.SelectParticipant;
import com.dortalia.mobile.base.ApplicationContext;

import java.util.ArrayList;

/**
 * Participation adapter
 */
public class ParticipantAdapter extends ArrayAdapter {
	private final Context             	context;
	/**
	 * The constructor always replaces this initial empty list with the one passed in.
	 */
	private 	  ArrayList           	items   = new ArrayList();
    private final SelectParticipant   	participantScreen;

	/**
	 * The context must be a SelectParticipant, because it receives applyDecision calls and posts
	 * to the UI thread.
	 */
	public ParticipantAdapter(SelectParticipant context, ArrayList items) {
		super(context, R.layout.participant_section, items);
		this.context          	 = context;
		this.items            	 = items;
		this.participantScreen   = context;
	}
		
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		 LayoutInflater      inflater   = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 Object              item       = items.get(position);
		 View                participantView = null;
		 String              text            = "";
		 TextView            section         = null;
		 Horse               horse           = null;
		 Button 			button         	 = null; 
		 	 
		 if (item instanceof String) {
			 String sectionTitle = (String) item;
			 participantView  = inflater.inflate(R.layout.participant_section, parent, false);
			 section          = (TextView) participantView.findViewById(R.id.item_section);
			 section.setText(sectionTitle);
			 return participantView;
		 }
		 
		 if (item instanceof ActivityMenuItem) {
			 final ActivityMenuItem menuItem  = (ActivityMenuItem) item;
			 participantView	        = inflater.inflate(R.layout.ok_button, parent, false);
			 button        			    = (Button)  participantView.findViewById(R.id.simple_button);
			 final Button saveButton	= button;
		     button.setText(ApplicationContext.getContext().getString(R.string.save));
			 button.setTextColor(Color.WHITE);
			 button.setBackgroundColor(Color.parseColor("#ed2939"));
			 
			 button.setEnabled(true);
			 button.setOnClickListener(new View.OnClickListener() {

		     	public void onClick(View v) {
		     		// The button is disabled before execute so a quick second tap cannot run it
		     		// again; the finally block schedules re-enabling even if execute throws.
		     		saveButton.setEnabled(false);
		     		try {	     			
		     		   menuItem.execute();
		     		} finally {
		     			// Re-enable the button after one second
		     			new Thread(new Runnable() {
				            // A background thread waits one second, then posts the re-enable to
				            // the UI thread, because views may only be changed there; an interrupt
				            // cuts the wait short but still re-enables the button.
				            public void run() {
				                try { Thread.sleep(1000);
				            	} catch (InterruptedException e) { e.printStackTrace(); }
				            		participantScreen.runOnUiThread(new Runnable() {
					                	public void run() {
					                		saveButton.setEnabled(true);
									     }
				                	});
				                }
				            }).start();
		     		}
		     	}
		     });

			 return participantView;
		 }
		 
		 if (item instanceof Horse) {
			 horse = ((Horse) item);
			 participantView = inflater.inflate(R.layout.participant_horse, parent, false);
			 section              = (TextView) participantView.findViewById(R.id.horse);
			 section.setText(horse.getHorseName());
			 section              = (TextView) participantView.findViewById(R.id.dorsal);
			 section.setText(horse.getDorsalLabel());
			 return participantView;
		 }
		 
		 if (item instanceof Registration) {
			 final Registration registration = ((Registration) item);
			 participantView = inflater.inflate(R.layout.participant_competition, parent, false);
			 button         = (Button)  participantView.findViewById(R.id.simple_button);
			 
			 // Enabled registrations show the title, and the subtitle in small bold on a second
			 // line when it is not empty; flagged ones get a tinted background and the rest light
			 // grey.
			 if (registration.isEnabled()) {
			     button.setText(registration.getSubtitle().length()==0 ? registration.getTitle() : Html.fromHtml(registration.getTitle()+"<br><b><small>"+registration.getSubtitle()+"</b></small>"));
			     if (registration.isFlagged())
			    	 button.setBackgroundColor(Color.parseColor("#b3d3ff"));
			     else
			    	 button.setBackgroundColor(Color.LTGRAY);
			 } else switch(registration.getCompeteStatus()) {
			 // Disabled registrations are styled by compete status: WillCompete uses the same text
			 // as above with a different flagged tint, WillNotCompete shows a fixed string, and
			 // other statuses keep the layout's text and colour.
			 case WillCompete:
			     button.setText(registration.getSubtitle().length()==0 ? registration.getTitle() : Html.fromHtml(registration.getTitle()+"<br><b><small>"+registration.getSubtitle()+"</b></small>"));
			     if (!registration.isFlagged())
				     button.setBackgroundColor(Color.LTGRAY);
			     else
			    	 button.setBackgroundColor(Color.parseColor("#b3ffd3"));
			     break;
			 case WillNotCompete:
				 button.setText(R.string.will_not_compete);
				 if (!registration.isFlagged())
				     button.setBackgroundColor(Color.LTGRAY);
				 else
				     button.setBackgroundColor(Color.parseColor("#ffb2bf"));
				 break;
			 default:
				 break;
			 }
								 
		     // Whether the button can be clicked depends on isSelected, not on isEnabled.
		     button.setEnabled(registration.isSelected());
		     button.setOnClickListener(new View.OnClickListener() {

		     	public void onClick(View v) {
		     		// The screen decides what a tap on this registration does.
		     		participantScreen.applyDecision(registration);
		     	}
		     });

			 return participantView;
		 }

		 // Fallback for unexpected entry types; getCanonicalName returns null for anonymous and
		 // local classes, which leaves the title blank.
		 text = item.getClass().getCanonicalName();
		 participantView = inflater.inflate(R.layout.participant_section, parent, false);
		 section          = (TextView) participantView.findViewById(R.id.item_section);
		 section.setText(text);
		 return participantView;
	}


}
