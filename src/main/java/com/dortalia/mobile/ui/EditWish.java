/*
 * Edits a single wish for the current item, building the class, type and separation choices from
 * session data and filling them, the two text fields and a local athlete list from the wish.
 * syncForm copies values between the widgets and the wish object in either direction.
 * refreshPreview writes the form back first, then renders the wish text, so the preview and the
 * stored wish move together. Saving creates or updates the wish on the current item's url
 * depending on its id, and deleting sends a delete to the same url plus the id. Both then refetch
 * the wish list before going back.
 */
package com.dortalia.mobile.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.dortalia.mobile.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.AppLogger;
import app.api.JsonUtils;
import app.race.ui.JsonCallback;
import app.race.ui.WishMessages;
import app.session.AppConfig;
import app.session.SessionStore;

/**
 * Edits one wish held in SessionStore.getEditedWish(). The form reads from and writes back to that
 * same object. Saving or deleting reloads the wish list and then leaves the screen.
 */
public class EditWish extends BaseWelcomeActivity {

    /**
     * Spinner adapters holding ClassOption entries; syncForm and onExtraResult search them by code
     * to choose a selection.
     */
    private ArrayAdapter classAdapter;
    private ArrayAdapter typeAdapter;
    private ArrayAdapter separationAdapter;

    private Spinner classSpinner;
    private Spinner typeSpinner;
    private Spinner separationSpinner;

    /**
     * Athletes in the wish's group: loaded from its athlete_group array in initContent, extended
     * from the athlete search, and written back as that array on save. The list view's adapter
     * reads this list directly.
     */
    private ArrayList<SearchItem> athletes = new ArrayList<SearchItem>();
    private ListView athleteList;

	private void deleteWish() {
        // The delete goes to the current item's url with the wish id appended, e.g. the url plus
        // "/42" for id 42.
        String url =  JsonUtils.getStringSafe(SessionStore.getCurrentItem().getJson(), "url");
        long wishId = JsonUtils.getLong(SessionStore.getEditedWish(), "id");

        deleteFromServer(url+"/"+wishId,new JsonCallback() {
            @Override
            public void onJsonReceived(JSONObject jsonData) {
                // On reply the wish list is refetched, which then leaves the screen.
                loadWishes();
            }
        });
	}


    /**
     * Copies one text attribute between the wish and an EditText. With toScreen the wish value
     * goes into the field; otherwise the field's current text is stored back under the same key,
     * and a JSONException there is only logged.
     */
    private void syncEditText(int viewId, String attribute, boolean toScreen) {
        EditText editText = (EditText) findViewById(viewId);
        if(toScreen) {
            editText.setText(JsonUtils.getStringSafe(SessionStore.getEditedWish(), attribute));
        }
        else {
            try {
                SessionStore.getEditedWish().put(attribute,editText.getText());
            } catch (JSONException e) {
                Log.e("SST-EWS",e.getMessage(), e);
            }
        }
    }


    /**
     * With fillForm true the wish is pushed into the widgets. With false the widgets are read into
     * the wish, and the layout is also switched between the group form and the single-entry form
     * according to the chosen type.
     */
    private void syncForm( boolean fillForm ) {
        syncEditText(R.id.edit1,"dorsal",fillForm);
        syncEditText(R.id.edit2,"reference",fillForm);
        try {
            Switch sw = (Switch) findViewById(R.id.switch1);
            if(fillForm) {
                sw.setChecked( JsonUtils.optBoolean( SessionStore.getEditedWish(),"enabled") );
                String value =  JsonUtils.getStringSafe( SessionStore.getEditedWish(), "_class" );
                // Selects the first option whose code equals the wish value, ignoring case; with
                // no match the spinner keeps its current selection. The same search repeats below
                // for type and separation.
                for(int i=0;i<classAdapter.getCount();i++) {
                    ClassOption opt = (ClassOption) classAdapter.getItem(i);
                    if( opt.getCode().equalsIgnoreCase( value) ) {
                        classSpinner.setSelection(i);
                        break;
                    }
                }
                value =  JsonUtils.getStringSafe( SessionStore.getEditedWish(), "type" );
                for(int i=0;i<typeAdapter.getCount();i++) {
                    ClassOption opt = (ClassOption) typeAdapter.getItem(i);
                    if( opt.getCode().equalsIgnoreCase( value) ) {
                        typeSpinner.setSelection(i);
                        break;
                    }
                }
                // Separation codes are minute counts as text, so a stored "20" selects index 4 in
                // the order 0, 5, 10, 15, 20.
                value =  JsonUtils.getStringSafe( SessionStore.getEditedWish(), "separation_minutes" );
                for(int i=0;i<separationAdapter.getCount();i++) {
                    ClassOption opt = (ClassOption) separationAdapter.getItem(i);
                    if( opt.getCode().equalsIgnoreCase( value) ) {
                        separationSpinner.setSelection(i);
                        break;
                    }
                }
            }
            else {
                SessionStore.getEditedWish().put("enabled",sw.isChecked());
                // With nothing selected an empty code is stored, so no earlier value survives in
                // the wish.
                if( classSpinner.getSelectedItem() != null) {
                    SessionStore.getEditedWish().put("_class", ((ClassOption) classSpinner.getSelectedItem()).getCode() );
                }
                else {
                    SessionStore.getEditedWish().put("_class","");
                }

                if( typeSpinner.getSelectedItem() != null) {
                    String typeCode = ((ClassOption) typeSpinner.getSelectedItem()).getCode();
                    SessionStore.getEditedWish().put("type",typeCode );

                    View athleteGroup = findViewById( R.id.athlete_group );

                    View edit1 = findViewById(R.id.edit1);
                    View edit2 = findViewById(R.id.edit2);

                    View labelHorse = findViewById(R.id.label_horse);
                    View label2 = findViewById(R.id.label_2);
                    View label3 = findViewById(R.id.label_3);

                    // The group type shows the athlete group and its list, and hides the two text
                    // fields, their labels and the separation spinner. Any other type shows those
                    // and hides the list.
                    if( typeCode.equalsIgnoreCase("group_of_athletes_together") ) {
                        athleteGroup.setVisibility( View.VISIBLE );
                        athleteList.setVisibility(View.VISIBLE);
                        separationSpinner.setVisibility(View.GONE);

                        labelHorse.setVisibility( View.GONE );
                        label2.setVisibility( View.GONE );
                        label3.setVisibility( View.GONE );
                        edit1.setVisibility( View.GONE );
                        edit2.setVisibility( View.GONE );

                    }
                    else {
                        athleteGroup.setVisibility( View.GONE );

                        edit1.setVisibility( View.VISIBLE);
                        edit2.setVisibility( View.VISIBLE);

                        athleteList.setVisibility(View.GONE);

                        labelHorse.setVisibility( View.VISIBLE);
                        label2.setVisibility( View.VISIBLE);
                        label3.setVisibility( View.VISIBLE);

                        separationSpinner.setVisibility(View.VISIBLE);
                    }

                }
                else {
                    // Without a type the stored type is cleared and only the athlete list is
                    // hidden; the other widgets keep whatever visibility they last had.
                    SessionStore.getEditedWish().put("type","");
                    athleteList.setVisibility(View.GONE);
                }

                if( separationSpinner.getSelectedItem() != null) {
                    String sep = ((ClassOption) separationSpinner.getSelectedItem()).getCode();
                    SessionStore.getEditedWish().put("separation_minutes",sep );
                }
                else {
                    SessionStore.getEditedWish().put("separation_minutes","");
                }
            }
        } catch (Throwable e) {
            // An error stops the sync part-way: values written before it stay in the wish and
            // later ones are not written.
            AppLogger.logError("SST-EWS", e.getMessage(), e);
        }
    }

    private void goBack() {
        AppLogger.logDebug("SST-EWS", "Go Back");
        // onBackPressed is posted to the UI thread because goBack is called from server callbacks.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onBackPressed();
            }
        });
    }


    /**
     * Stores the server's "wishes" array as SessionStore's wishes before leaving, so the previous
     * screen shows the change.
     */
    private void loadWishes() {
        AppLogger.logDebug("SST-EWS", "LOAD LIST" );
        String url =  JsonUtils.getStringSafe(SessionStore.getCurrentItem().getJson(), "url");
        fetchFromServer(url, new JsonCallback() {
            @Override
            public void onJsonReceived(JSONObject jsonData)
            {
                SessionStore.setWishes( JsonUtils.optArray(jsonData, "wishes") );
                goBack();
            }
        });
    }

    /**
     * Any selection change, or losing the selection, writes the form back and redraws the preview.
     */
    private void setSpinnerListener(Spinner spinner) {
        spinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                refreshPreview();
            }

            @Override
            public void onNothingSelected(AdapterView parent) {
                refreshPreview();
            }
        } );
    }

    /**
     * Pressing the keyboard action in the field rebuilds the preview. Returning true marks the
     * action as handled, so the default action does not also run.
     */
    private void setEditorListener(int id) {
        EditText editText = (EditText) findViewById(id);
        editText.setOnEditorActionListener( new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                refreshPreview();
                return true;
            }
        } );
    }


    /**
     * syncForm(false) has to run first. WishMessages builds the text from the wish object, not
     * from the widgets, so without it the preview would show stale values.
     */
    private void refreshPreview() {
        syncForm(false);
        TextView wishText = (TextView) findViewById(R.id.edit3);
        wishText.setText(WishMessages.buildWishText(this, SessionStore.getEditedWish()));
    }


    /**
     * The add button stays enabled while fewer than five athletes are listed: with 4 it is
     * enabled, and once the fifth is added it turns off.
     */
    private void updateAddButton() {
        Button addButton = (Button) findViewById(R.id.button5);
        addButton.setEnabled(athletes.size() < 5);
    }

    /**
     * Runs on the UI thread and does nothing until initContent has assigned athleteList.
     * notifyDataSetChanged makes the adapter re-read the athletes list and its size.
     */
    private void refreshAthleteList() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(athleteList!=null) {
                    ((BaseAdapter) athleteList.getAdapter()).notifyDataSetChanged();
                    athleteList.invalidateViews();
                    athleteList.refreshDrawableState();
                }
            }
        });
    }


    /**
     * Reads the activity's athletes list directly; refreshAthleteList notifies it of additions.
     */
    private class AthleteAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public AthleteAdapter() {
        }

        @Override
        public SearchItem getItem(int position) {
            return athletes.get(position);
        }

        @Override
        public int getCount() {
            return athletes.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        /**
         * Inflates a search_item row only when no recycled view is passed in. Each row shows the
         * athlete's name, its code as subtitle, and the flag resource chosen from that code.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView==null) {
                inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.search_item, parent, false);
            }

            SearchItem item = getItem(position);

            ImageView picture = (ImageView)convertView.findViewById(R.id.picture1);

            TextView title = (TextView) convertView.findViewById(R.id.item_title);
            TextView subtitle = (TextView) convertView.findViewById(R.id.item_subtitle);

            title.setText(item.getName());
            subtitle.setText(item.getCode());

            picture.setImageResource( AppConfig.getFlagResource(item.getCode()) );
            return convertView;
        }
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_edit_wish;
    }


    @Override
    protected boolean isCardUser() {
        return true;
    }

    @Override
    protected boolean hasPersonalAccount() {
        return true;
    }

    /**
     * Asks for confirmation first. Only the OK button calls deleteWish; Cancel or dismissing the
     * dialog leaves the wish untouched.
     */
    @Override
    protected void onDeleteSelected() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.remove_wish_confirm_text));
        builder.setTitle(getString(R.string.remove_wish_confirm_title));
        builder.setCancelable(true);
        builder.setNegativeButton (getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                }
        );
        builder.setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                        deleteWish();
                    }
                }
        );
        android.app.AlertDialog alert = builder.create();
        alert.show();
    }


    @Override
    protected void onSaveSelected() {
        // The widgets are written into the wish before it is sent, so the request carries what is
        // on screen.
        syncForm(false);
        AppLogger.logDebug("SST-EWS", "On save");
        String url =  JsonUtils.getStringSafe(SessionStore.getCurrentItem().getJson(), "url");
        long wishId = JsonUtils.getLong(SessionStore.getEditedWish(), "id");
        // The athlete group is rebuilt from each listed athlete's content object and replaces any
        // athlete_group array the wish had; a failure to put it is only printed.
        JSONArray data = new JSONArray();
        for( SearchItem item : athletes ) {
            data.put( item.getContent() );
        }
        try {
            SessionStore.getEditedWish().put("athlete_group",data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A positive id means the wish already exists, so it is posted to the url plus "/" and the
        // id, e.g. "/42". Otherwise the whole wish is put to the base url to create it. Both paths
        // refetch the list on reply.
        if( wishId > 0 ) {
            AppLogger.logDebug("SST-EWS", "POST" );
            postToServer( url + "/" + wishId, SessionStore.getEditedWish(), new JsonCallback() {
                @Override
                public void onJsonReceived(JSONObject jsonData) {
                    loadWishes();
                }
            } );
        }
        else {
            putToServer( url, SessionStore.getEditedWish(), new JsonCallback() {
                @Override
                public void onJsonReceived(JSONObject jsonData) {
                    loadWishes();
                }
            } );
            AppLogger.logDebug("SST-EWS", "PUT" );
        }
    }


    @Override
    protected void onExtraResult(int requestCode, int resultCode, Intent data) {
        try {
            // Result of the class search started with code 105. It selects the class whose code
            // matches, ignoring case; an unknown code leaves the selection as it was.
            if( requestCode == 105 ) {
                String competitionCode = data.getStringExtra("competitionCode");
                for(int i=0;i<classAdapter.getCount();i++) {
                    ClassOption opt = (ClassOption) classAdapter.getItem(i);
                    if( opt.getCode().equalsIgnoreCase( competitionCode) ) {
                        classSpinner.setSelection(i);
                        break;
                    }
                }
            }
            // The picked athlete comes back through SessionStore's picked athlete, not the intent.
            // It is added only if no entry already has the same "id".
            if(requestCode == 106 ) {
                if( SessionStore.getPickedAthlete() != null ) {
                    boolean exists = false;
                    for(int i=0; i < athletes.size(); i++ ) {
                        if( JsonUtils.getLong( athletes.get(i).getContent(),"id") == JsonUtils.getLong( SessionStore.getPickedAthlete().getContent(), "id") ) {
                            exists = true;
                            break;
                        }
                    }
                    if(!exists) {
                        athletes.add(SessionStore.getPickedAthlete());
                        updateAddButton();
                        refreshAthleteList();
                    }
                    Log.i("SST-EWS","Adding athlete: " + exists + "/" + athletes.size() + " "+ SessionStore.getPickedAthlete().getContent());
                }
                // Cleared after every 106 result, even a duplicate, so the same pick is not seen
                // again by a later result.
                SessionStore.setPickedAthlete(null);
            }
        }
        catch(Throwable e) {
            // Any error, including a null result intent in the class case, is printed and that
            // result is dropped.
            e.printStackTrace();
        }
    }


    @Override
    protected void initContent() {
        configureToolbar(true, getString(R.string.edit_wish_title),null);

        classSpinner = (Spinner) findViewById(R.id.spinner1);

        // Index 0 is the all-classes entry with code "0". Each competition of the option tour
        // follows, coded by its code and labelled "code - name".
        classAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item);
        classAdapter.add(new ClassOption("0", getString(R.string.all_classes)));

        JSONArray competitionList = JsonUtils.optArray(SessionStore.getOptionTour().getDetails(), "competitions");
        for(int i=0; i<competitionList.length(); i++) {
            JSONObject item = JsonUtils.getObjectAt(competitionList,i);
            classAdapter.add(new ClassOption(JsonUtils.getStringSafe(item,"code"), JsonUtils.getStringSafe(item,"code")+" - "+JsonUtils.getStringSafe(item,"name") ));
        }
        classSpinner.setAdapter(classAdapter);


        typeSpinner = (Spinner) findViewById(R.id.spinner2);
        typeAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item);
        // The type list holds only the group option.
        typeAdapter.add( new ClassOption("group_of_athletes_together",getString(R.string.group_of_athletes_together)) );

        // Opens the class search; its result arrives in onExtraResult under request code 105.
        Button button = (Button) findViewById(R.id.button4);
        button.setOnClickListener(v -> {
            Intent intent = new Intent(EditWish.this, SearchClassActivity.class);
            startActivityForResult(intent,105);
        });


        // Opens the athlete search under request code 106; the picked athlete is read from
        // SessionStore in onExtraResult.
        button = (Button) findViewById(R.id.button5);
        button.setOnClickListener(v -> {
            Intent intent = new Intent(EditWish.this, SearchAthleteActivity.class);
            startActivityForResult(intent,106);
        });


        typeSpinner.setAdapter(typeAdapter);

        separationSpinner = (Spinner) findViewById(R.id.spinner3);

        separationAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item);
        // Twelve separation choices, for i = 0, 5, ..., 55. The 0 entry gets an empty code and
        // label; the others get e.g. code "15" with label "15 min".
        for(int i=0; i<60; i+=5 ) {
            String code = (i==0?"":Integer.toString(i));
            separationAdapter.add(new ClassOption( code, (i==0?"":i+" min")));
        }
        separationSpinner.setAdapter(separationAdapter);


        // This has to follow the adapter setup above, since filling the spinners searches those
        // adapters.
        syncForm(true);

        // Each stored group member is wrapped as a SearchItem of type athlete, with the member as
        // its content. An entry that is not a JSON object makes getJSONObject throw and is
        // skipped.
        JSONArray group = JsonUtils.optArray(SessionStore.getEditedWish(),"athlete_group");
        athletes.clear();
        for(int n=0; n<group.length(); n++) {
            JSONObject wrapper = new JSONObject();
            try {
                wrapper.put("type","athlete");
                wrapper.put("content",group.getJSONObject(n));
                athletes.add( new SearchItem(wrapper) );
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        updateAddButton();

        // Listeners are attached only after the form has been filled.
        setSpinnerListener(classSpinner);
        setSpinnerListener(typeSpinner);
        setSpinnerListener(separationSpinner);

        setEditorListener(R.id.edit1);
        setEditorListener(R.id.edit2);

        AthleteAdapter adapter = new AthleteAdapter();

        athleteList = (ListView) findViewById(R.id.menuList);
        athleteList.setAdapter(adapter);

        // The final preview also writes the filled form back into the wish and sets the visibility
        // for the chosen type.
        refreshAthleteList();
        refreshPreview();
    }
}
