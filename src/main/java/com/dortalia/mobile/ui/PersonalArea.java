/*
 * Builds the personal area screen: a single list of section headers and PersonalItem rows, drawn
 * from the user profile's tours and from the app config, whose rows run their own action when
 * tapped. A reload fetches the status document, stores it as the new profile and rebuilds the list
 * on the UI thread. openUrl handles a scanned QR code according to the session's check type. It
 * extracts an id, builds a tour-scoped check URL and fetches it, then opens the matching check
 * activity, passing the JSON in that activity's static field and the URL as the url extra. onTick
 * logs the user out once the session reports deactivation.
 */
package com.dortalia.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dortalia.mobile.R;
import com.dortalia.mobile.base.ApplicationContext;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import adapter.PersonalItemAdapter;

import app.api.ApiClient;
import app.api.ApiFailure;
import app.api.AppLogger;
import app.api.CacheEntry;
import app.api.JsonUtils;
import app.api.ResultCallback;

import app.event.CheckType;
import app.event.PersonalItem;

import app.race.ui.JsonCallback;

import app.session.AppConfig;
import app.session.SessionStore;

public class PersonalArea extends BaseWelcomeActivity {


    /**
     * Builds one flat list that mixes String section headers with PersonalItem rows. For each tour it
     * adds the tour name followed by its options and apps, then a competition messages header and
     * its messages. After all tours it adds a show office header and the configured entries. A
     * header is added only when its section has at least one row.
     */
    private void loadMenuItems() {

        ArrayList<Object> menuItems = new ArrayList<Object>();

        JSONObject userProfile = SessionStore.getUserProfile();
        JSONArray tours = JsonUtils.optArray(userProfile,"tours");
        AppLogger.logDebug("SST-PAA","Will load [BEGIN] "+tours.length());

        // Each tour contributes at most two sections: its option and app rows under the tour name,
        // then its messages under the competition messages header.
        for(int i=0;i<tours.length();i++){

            JSONObject tour = JsonUtils.getObjectAt(tours,i);
            ArrayList<PersonalItem> tourItems = new ArrayList<PersonalItem>();
            String tourName = JsonUtils.getLocalizedString(tour,"name");
            // The counts only size the loops; a tour with neither options nor apps gets no name
            // header.
            int countOptions = JsonUtils.lengthOf(JsonUtils.optArray(tour,"options"));
            int countApps = JsonUtils.lengthOf(JsonUtils.optArray(tour,"apps"));
            // Narrowed to int to serve as the items' tour id, so an id outside the int range would
            // wrap.
            int tourID = (int)JsonUtils.getLong(tour,"id");
            if(countOptions>0){
                for(int x=0;x<countOptions;x++){
                    JSONObject tourOption = JsonUtils.getObjectAt(JsonUtils.optArray(tour,"options"), x);
                    // Option rows take their type from the option's type field and keep the whole
                    // option JSON.
                    PersonalItem option = new PersonalItem(PersonalItem.MenuItemType.Option, JsonUtils.getStringSafe(tourOption,"type"), null, null, null,tourOption);
                    tourItems.add(option);
                    // Every option and app row carries the tour id, its own JSON and the tour
                    // name.
                    option.setTourId(tourID);
                    option.setJson(tourOption);
                    option.setTourName(tourName);
                }
            }
            if(countApps>0){
                for(int x=0;x<countApps;x++){
                    JSONObject tourApp = JsonUtils.getObjectAt(JsonUtils.optArray(tour,"apps"),x);
                    // App rows show the application's name, with a subtitle that joins start_at
                    // and end_at with " - "; for example, 09:00 and 11:00 give "09:00 - 11:00".
                    PersonalItem app = new PersonalItem(PersonalItem.MenuItemType.App, null, JsonUtils.getStringSafe(JsonUtils.getObject(tourApp, "application"),"name"), JsonUtils.getStringSafe(tourApp, "start_at")+" - "+ JsonUtils.getStringSafe(tourApp, "end_at"), null, null);
                    tourItems.add(app);
                    app.setTourId(tourID);
                    app.setJson(tourApp);
                    app.setTourName(tourName);
                }
            }
            if(tourItems.size()>0) {
                menuItems.add(tourName);
                menuItems.addAll(tourItems);
                AppLogger.logDebug("SST-PAA","Will load [APPS] "+tourItems.size());
            }


            ArrayList<PersonalItem> msgItems = new ArrayList<PersonalItem>();
            // The documents cache folder is created before any message file under it is
            // referenced; the check runs once per tour.
            File cacheDir = new File(ApplicationContext.getContext().getCacheDir(),"documents");
            if(!cacheDir.exists())cacheDir.mkdir();

            JSONArray jsMsgs = JsonUtils.optArray(tour,"messages");
            for (int z=0; z<jsMsgs.length(); z++) {
                JSONObject competitionMsg = JsonUtils.getObjectAt(jsMsgs,z);
                PersonalItem msg;
                // Arena ticket messages, matched ignoring case, are always listed and need no
                // cache file.
                if(JsonUtils.getStringSafe(competitionMsg,"type").equalsIgnoreCase("arena_ticket_item")){
                    msg = new PersonalItem(PersonalItem.MenuItemType.ArenaTicket,JsonUtils.getStringSafe(competitionMsg,"type"),JsonUtils.getStringSafe(competitionMsg,"t"),JsonUtils.getStringSafe(competitionMsg,"c"),JsonUtils.getStringSafe(competitionMsg,"u"),null);
                } else {

                    // Messages already stored in the cache are skipped
                    String msgFile = "documents/messages_"+JsonUtils.getStringSafe(competitionMsg, "id");
                    // A message with id 42 maps to documents/messages_42 inside the app cache
                    // directory; a message without that file is listed, marked ready and given the
                    // file.
                    File msgCacheFile = new File(ApplicationContext.getContext().getCacheDir(),msgFile);
                    if(!msgCacheFile.exists()) {

                        msg = new PersonalItem(PersonalItem.MenuItemType.Single,JsonUtils.getStringSafe(competitionMsg,"type"),JsonUtils.getStringSafe(competitionMsg,"t"),JsonUtils.getStringSafe(competitionMsg,"c"),JsonUtils.getStringSafe(competitionMsg,"u"),null);
                        msg.withReady(true);
                        msg.setFile(msgCacheFile);
                    } else {
                        continue;
                    }
                }
                msgItems.add(msg);

            }
            if(msgItems.size()>0) {
                menuItems.add(getString(R.string.competition_messages));
                menuItems.addAll(msgItems);
                for(Object msgItem : msgItems){
                    if(msgItem instanceof PersonalItem){PersonalItem menuItem = (PersonalItem)msgItem;}else{
                        AppLogger.logDebug("SST-PAA","Invalid Item "+msgItem.toString());
                    }
                }
                AppLogger.logDebug("SST-PAA","Will load [MESSAGES] "+msgItems.size());
            }


        }

        ArrayList<PersonalItem> cfgItems = new ArrayList<PersonalItem>();
        // Show office entries come from app_config.common.personal_area in the app config. Each
        // becomes a Single row with its url and with a localized title and subtitle taken from its
        // translations object.
        JSONArray menuConfig = JsonUtils.optArray(JsonUtils.getObject(JsonUtils.getObject(AppConfig.getConfig(), "app_config"), "common"), "personal_area");

        for(int i=0;i<menuConfig.length();i++){

            JSONObject jsItem = JsonUtils.getObjectAt(menuConfig,i);

            PersonalItem item = new PersonalItem(PersonalItem.MenuItemType.Single,JsonUtils.getStringSafe(jsItem, "type"),
                    JsonUtils.getLocalizedString(JsonUtils.getObject(jsItem,"translations"), "title"),
                    JsonUtils.getLocalizedString(JsonUtils.getObject(jsItem,"translations"), "subtitle"),
                    JsonUtils.getStringSafe(jsItem,"url"),null);
            cfgItems.add(item);
        }

        if(cfgItems.size()>0){
            menuItems.add(getString(R.string.show_office));
            menuItems.addAll(cfgItems);
            AppLogger.logDebug("SST-PAA","Will load [SHOW OFFICE] "+cfgItems.size());
        }

        AppLogger.logDebug("SST-PAA","Will load [SIZE] "+menuItems.size());

        // Each call sets a new adapter and click listener, so a reload replaces the whole list.
        final ListView lv = findViewById(R.id.menuList);

        final PersonalItemAdapter adapter = new PersonalItemAdapter(this,menuItems,lv);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?>parent,View clickedView,int position,long id){


                Object itemWrap = adapter.getItem(position);


                // Header rows are plain Strings, so clicks on them do nothing. PersonalItem rows act
                // only when isClickAllowed() permits.
                if(isClickAllowed() && itemWrap instanceof PersonalItem) {
                    final PersonalItem item = (PersonalItem) itemWrap;
                    // The row decides its own action and receives this activity as its context.
                    item.performAction(PersonalArea.this);
                }

            }
        });


    }


    @Override
    protected int getLayoutId() {

        return R.layout.activity_personal_area;
    }

    @Override
    protected boolean isCardUser() {

        return true;
    }

    /**
     * Handles a scanned QR code. The check type from SessionStore selects one branch. A code
     * without the expected form is reported through handleError with Continue, and nothing is
     * fetched. The check URL uses the tour id of SessionStore's current item.
     */
    @Override
    public void openUrl(final Activity activity, String qrCode){
        Log.i("SST-PAA","onGoodQrCode:"+qrCode);

        ApiFailure failure;

        if(SessionStore.getCheckType()== CheckType.EntranceCheck) {
            // The id is the s query parameter of the scanned URI; a code without that parameter
            // yields null and is rejected.
            final String id = Uri.parse(qrCode).getQueryParameter("s");
            Log.i("SST-PAA","ID:"+id);
            if(id==null){
                failure = new ApiFailure(new Exception("Código inválido"));
                handleError(failure, BaseWelcomeActivity.RetryAction.Continue);
                return;
            }

            // For tour 5 and id abc this builds tour/5/security/entrance/check/abc.
            final String checkUrl = "tour/"+SessionStore.getCurrentItem().getTourId()+"/security/"+"entrance/check/" + id;

            fetchFromServer(checkUrl, new JsonCallback() {
                @Override
                public void onJsonReceived(final JSONObject json) {
                    PersonalArea.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("SST-PAA",json.toString());
                            // SecurityCheckActivity reads its JSON from this static field, so the
                            // field is set before the intent starts the activity.
                            SecurityCheckActivity.pendingData = json.toString();
                            Intent intent = new Intent(activity, SecurityCheckActivity.class);
                            intent.putExtra("url", checkUrl);
                            activity.startActivity(intent);
                        }
                    });
                }
            });
        }

        if(SessionStore.getCheckType()== CheckType.ArenaTicket) {

            if(!qrCode.startsWith("training-ticket://")){
                failure = new ApiFailure(new Exception("Código inválido"));
                handleError(failure, BaseWelcomeActivity.RetryAction.Continue);
                return;
            }

            final String id = qrCode.substring(18);
            final String checkUrl = "tour/"+SessionStore.getCurrentItem().getTourId()+"/security/"+"arena/check/" + id;

            fetchFromServer(checkUrl, new JsonCallback() {
                @Override
                public void onJsonReceived(final JSONObject json) {
                    PersonalArea.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("SST-PAA",json.toString());
                            // ArenaCheckActivity receives the response through its static jsonData
                            // field, which is set before the activity starts.
                            ArenaCheckActivity.jsonData = json.toString();
                            Intent intent = new Intent(activity, ArenaCheckActivity.class);
                            intent.putExtra("url", checkUrl);
                            activity.startActivity(intent);
                        }
                    });
                }
            });
        }

        if(SessionStore.getCheckType()==CheckType.RestaurantCheck){

            Log.d("SST-PAA","QR:"+qrCode);

            if(!qrCode.startsWith("restaurant-ticket://")){
                failure = new ApiFailure(new Exception("Código inválido"));
                handleError(failure, BaseWelcomeActivity.RetryAction.Continue);
                return;
            }

            final String id = qrCode.substring(20);
            final String checkUrl = "tour/"+SessionStore.getCurrentItem().getTourId()+"/restaurant/"+"ticket/check/" + id;
            Log.d("SST-PAA","URL2:"+checkUrl);
            fetchFromServer(checkUrl, new JsonCallback() {
                @Override
                public void onJsonReceived(final JSONObject json) {
                    PersonalArea.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("SST-PAA",json.toString());
                            // RestaurantCheckActivity parses this static string in its
                            // initContent, so it is set before startActivity; the url extra
                            // becomes that activity's ticketUrl for later commands.
                            RestaurantCheckActivity.pendingTicketJson = json.toString();
                            Intent intent = new Intent(activity, RestaurantCheckActivity.class);
                            intent.putExtra("url", checkUrl);
                            activity.startActivity(intent);
                        }
                    });
                }
            });


        }

    }

    @Override
    protected void onTick() {

        // The session is ended and the app restarted only when the user is logged in and the store
        // marks the session deactivated.
        if (SessionStore.isLoggedIn()&&SessionStore.isDeactivated()) {
            logoutAndRestart();
        }
    }

    @Override
    protected void onReloadSelected() {
        showProgress();

        ApiClient.loadAsync(new CacheEntry(SessionStore.getStatusUrl(),
                CacheEntry.CacheType.Document), new ResultCallback() {

            @Override
            public Object onResult(final ApiFailure statusFailure, final CacheEntry[] entries) {


                // A failure, a missing result, or anything other than exactly one entry goes to
                // handleError, whose return value is passed back as the result.
                if (statusFailure != null || entries == null || entries.length != 1) {
                    return handleError(statusFailure,RetryAction.Continue);
                }

                // The single entry's payload replaces the stored profile before the list is
                // rebuilt from it.
                SessionStore.setUserProfile(entries[0].getPayload());



                // Hiding the progress indicator and rebuilding the views both run on the UI
                // thread.
                PersonalArea.this.runOnUiThread(new Runnable() {
                    public void run() {
                        hideProgress();
                        loadMenuItems();
                    }
                });

                return null;
            }
        });
    }



    @Override
    protected void initContent() {

        final TextView personal = (TextView) findViewById(R.id.user);
        personal.setVisibility(View.GONE);
        // The toolbar subtitle joins the country emoji and the trimmed full name, while the
        // separate user text view is hidden.
        configureToolbar(false, getString(R.string.personal_area), SessionStore.getCountryEmoji() + " " + SessionStore.getFullName().trim());
        setReloadable(true);

        loadMenuItems();
        AppLogger.logDebug("SST-PAA","Will load [END]");

    }
}
