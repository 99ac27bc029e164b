/*
 * Represents one personal-area menu entry and carries out what tapping it does. The constructor
 * fixes the shown title and subtitle from the type string. The JSON with the request url, the tour
 * id and the file arrive later through setters. performAction switches first on the owner kind
 * and, for Option items, on the type. Most branches store this item in SessionStore, reach the
 * server through ApiClient, fetchFromServer or AppConfig.ensureLoggedIn, store the reply in
 * SessionStore, and only then start the next screen. downloadFile and openParticipants are the
 * shared endings of those request branches.
 */
package app.event;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.ListView;

import com.dortalia.mobile.BrowserActivity;
import com.dortalia.mobile.R;
import com.dortalia.mobile.SelectParticipant;
import com.dortalia.mobile.base.ApplicationContext;
import com.dortalia.mobile.model.ApplicationActivity;
import com.dortalia.mobile.ui.BaseWelcomeActivity;
import com.dortalia.mobile.ui.EditContact;
import com.dortalia.mobile.ui.MyDay;
import com.dortalia.mobile.ui.OnlineOrderingActivity;
import com.dortalia.mobile.ui.PersonalArea;
import com.dortalia.mobile.ui.SelectAppointment;
import com.dortalia.mobile.ui.SelectFollower;
import com.dortalia.mobile.ui.SelectInvoice;
import com.dortalia.mobile.ui.SelectWish;

import app.api.ApiClient;
import app.api.ApiFailure;
import app.api.AppLogger;
import app.api.CacheEntry;
import app.api.JsonUtils;
import app.api.ResultCallback;
import app.race.ui.DialogUtil;
import app.race.ui.JsonCallback;
import app.session.AppConfig;
import app.session.ResponseCallback;
import app.session.SessionStore;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A menu entry. The owner kind chooses what performAction does, and for Option items the type
 * string chooses the screen or request.
 */
public class PersonalItem {
    /**
     * Fixed at construction; decides which performAction branch runs.
     */
    private final MenuItemType owner;
    /**
     * Read by the constructor to pick the display text, and by performAction only for Option
     * items, to pick the action.
     */
    private final String type;
    /**
     * For Single items, the URI opened with ACTION_VIEW. It is final, so getTag returns the same
     * value on every call.
     */
    private final String tag;

    /**
     * Only set and returned here; nothing in this class reads it.
     */
    private String tourName;

    /**
     * Handed to AppConfig.ensureLoggedIn by the subscriptions, wish_list and appointments
     * branches. It stays 0 until setTourId is called.
     */
    private int tourId;
    private String title;
    /**
     * Not set by the constructor, whose json argument feeds only the rider title. Every branch
     * that reads "url" sees whatever setJson stored, or null if setJson never ran.
     */
    private JSONObject json;
    /**
     * Null unless setFile ran; delete touches the file only when it is set.
     */
    private File file;
    private String subtitle;
    /**
     * Set by withReady and returned by isReady; nothing else in this class reads it.
     */
    private boolean ready;

    /**
     * owner, type and tag are stored before the block. The json argument is read only for rider
     * and is not kept, so it can differ from the object later given to setJson.
     */
    public PersonalItem(MenuItemType owner, String type, String title, String subtitle, String tag, JSONObject json) {
        this.owner = owner;
        this.type = type;
        this.tag = tag;

        // Labelled block: each break leaves the caller's title and subtitle in place, and only a
        // known type reaches the reassignment at the end.
        knownType:{
            this.title = title;
            this.subtitle = subtitle;

            // A null type keeps the given text. performAction calls equals on type for Option
            // items, so those need a non-null type.
            if (type == null)
                break knownType;

            // Known option types override the given title and subtitle
            if (type.equals("balance")) {
                // Inside the block, the title and subtitle parameters serve as scratch variables.
                // Assigning them changes nothing until the shared assignment at the end of the
                // block copies them into the fields.
                title = DialogUtil.getResourceString(R.string.balance_title);
                subtitle = DialogUtil.getResourceString(R.string.balance_subtitle);
            } else if (type.equals("entrance_check")) {
                // The four check and restaurant types use fixed string literals instead of string
                // resources, and so does appointments below.
                title = "Control de seguridad";
                subtitle = "Haga clic para inciar la aplicación...";
            } else if (type.equals("restaurant_check")) {
                title = "Restaurant";
                subtitle = "Haga clic verificar los tickets...";
            } else if (type.equals("restaurant_total")) {
                title = "Restaurant";
                subtitle = "Obtener totales diarios...";
            } else if (type.equals("arena_ticket")) {
                title = "Pista comercial";
                subtitle = "Haga clic para verificar un ticket...";
            } else if (type.equals("participants")) {
                title = DialogUtil.getResourceString(R.string.participants_title);
                subtitle = DialogUtil.getResourceString(R.string.participants_subtitle);
            } else if (type.equals("rider")) {
                // Prefix and name joined by one space, e.g. prefix P and name N give "P N". These
                // keys are read from the json argument.
                title = JsonUtils.getStringSafe(json, "prefix") + " " + JsonUtils.getStringSafe(json, "name");
                subtitle = JsonUtils.getStringSafe(json, "team");
            } else if (type.equals("my_day")) {
                title = DialogUtil.getResourceString(R.string.myday_title);
                subtitle = DialogUtil.getResourceString(R.string.myday_subtitle);
            } else if (type.equals("online_ordering")) {
                title = DialogUtil.getResourceString(R.string.option_title_online_ordering);
                subtitle = DialogUtil.getResourceString(R.string.option_subtitle_online_ordering);
            } else if (type.equals("invoice_contact")) {
                title =
                        DialogUtil.getResourceString(R.string.option_title_invoice_contact);
                subtitle = DialogUtil.getResourceString(R.string.option_subtitle_invoice_contact);
            } else if (type.equals("subscriptions")) {
                title = DialogUtil.getResourceString(R.string.option_title_subscriptions);
                subtitle = DialogUtil.getResourceString(R.string.option_subtitle_subscriptions);
            } else if (type.equals("invoices")) {
                title = DialogUtil.getResourceString(R.string.invoices_title);
                subtitle = DialogUtil.getResourceString(R.string.invoices_subtitle);
            } else if (type.equals("wish_list")) {
                title = DialogUtil.getResourceString(R.string.option_title_wish_list);
                subtitle = DialogUtil.getResourceString(R.string.option_subtitle_wish_list);
            } else if (type.equals("appointments")) {
                title = "Appointments";
                subtitle = "Make or cancel an appointment with the show office.";
            } else
                break knownType;
            // Reached only for the types listed above.
            this.title = title;
            this.subtitle = subtitle;
        }
    }

    /**
     * Stores the notification setting, loads url as a File cache entry and opens the stored copy
     * in BrowserActivity under the given title. The setting is stored before the load and stays
     * set even when the load fails.
     */
    public static void downloadFile(final BaseWelcomeActivity activity, final String url, final String title, boolean notificationsEnabled)
    {
        AppLogger.logDebug("SST-PLI", "Downloading " + url);
        SessionStore.setNotificationsEnabled(notificationsEnabled);
        // restaurant_total and balance call this method with the reply's "url", the user's full
        // name as the title, and false for notifications.
        ApiClient.loadAsync(new CacheEntry(url, CacheEntry.CacheType.File), new ResultCallback() {
            @Override
            public Object onResult(final ApiFailure failure, CacheEntry[] cacheEntries) {
                // Anything other than exactly one entry counts as failure; failure can then be null
                // when handed to handleError.
                if ((failure != null) || (cacheEntries == null) || (cacheEntries.length != 1))
                {
                    return activity.handleError(failure, BaseWelcomeActivity.RetryAction.Continue);
                }
                // Viewer path is "pdf:" followed by the absolute path of the app-private file the
                // cache entry names.
                final String path = "pdf:" + ApplicationContext.getContext().getFileStreamPath(cacheEntries[0].getFilePath());
                // Hiding progress and launching touch views and activities, which Android requires
                // on the UI thread.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // hideProgress and the launch run in the same posted Runnable, so the
                        // progress stays visible until the viewer is about to open.
                        activity.hideProgress();
                        BrowserActivity.launch(activity, null, path, title);
                    }
                });
                // The success path returns null; the error path returns whatever handleError
                // gives.
                return null;
            }
        });
    }

    /**
     * Removes this item from the list backing listView, touches its file when one was set, then
     * redraws.
     */
    public void delete(PersonalArea act, final ListView listView, final ArrayList arrayList)
    {
        Log.i("SST-PLI", "Deleting...");
        // PersonalItem does not override equals, so this removes the first entry that is this very
        // object.
        arrayList.remove(this);
        if (this.file != null)
        {
            Log.i("SST-PLI", "touching:" + this.file.getAbsolutePath());
            JsonUtils.touchFile(this.file);
        }
        // Redraw after removal so the list stops showing the removed row.
        listView.invalidateViews();
    }

    public boolean isReady() {
        return this.ready;
    }

    /**
     * Fluent setter; returns this for chaining after construction.
     */
    public PersonalItem withReady(boolean ready) {
        this.ready = ready;
        return this;
    }

    public MenuItemType getOwner() {
        return this.owner;
    }

    public JSONObject getJson()
    {
        return this.json;
    }

    public String getSubtitle()
    {
        return this.subtitle;
    }

    public String getTitle()
    {
        return this.title;
    }

    public int getTourId()
    {
        return this.tourId;
    }

    public String getTourName()
    {
        return this.tourName;
    }

    /**
     * Stores the "participants" array before the participant screen starts, so it is in place when
     * that screen opens. Used for both participants and rider items.
     */
    private void openParticipants(final PersonalArea act, JSONObject jsonObject)
    {
        SessionStore.setParticipants(JsonUtils.optArray(jsonObject, "participants"));
        // hideProgress runs directly on the calling thread, before the screen start is posted to
        // the UI thread. Both request callbacks reach here only with a non-null reply.
        act.hideProgress();
        act.runOnUiThread(new Runnable() {
            public void run() {
                Intent intent = new Intent(act, SelectParticipant.class);
                act.startActivity(intent);
            }
        });
    }

    /**
     * Dispatches on owner. ArenaTicket owners, and Option items with an unknown type, do nothing.
     */
    public void performAction(final PersonalArea act) {
        // A null owner makes this switch throw NullPointerException before any case runs.
        switch (this.owner) {
            case App:
                // getJson() must be non-null here, as toString is called on it.
                AppLogger.logDebug("SST-PLI", "Current app:" + getJson().toString());
                // The item is stored before ApplicationActivity starts; here startActivity is
                // called directly on the calling thread, not posted.
                SessionStore.setCurrentItem(this);
                act.startActivity(new Intent(act, ApplicationActivity.class));
                break;
            case Option:
                // checkType starts null and is assigned only in the three check branches.
                CheckType checkType = null;
                Log.d("SST-PLI", "type:" + this.type);
                // The three check types share the same steps: store this item, store the
                // CheckType, then start the QR scan. The return has the same effect as the break
                // below.
                if (this.type.equals("entrance_check"))
                {
                    SessionStore.setCurrentItem(this);
                    checkType = CheckType.EntranceCheck;
                    SessionStore.setCheckType(checkType);
                    // After startQrScan nothing more runs in this method; the stored item and
                    // CheckType are what remains for later steps.
                    act.startQrScan();
                    return;
                }
                else if (this.type.equals("arena_ticket"))
                {
                    SessionStore.setCurrentItem(this);
                    checkType = CheckType.ArenaTicket;
                    SessionStore.setCheckType(checkType);
                    act.startQrScan();
                    return;
                }
                else if (this.type.equals("restaurant_check"))
                {
                    SessionStore.setCurrentItem(this);
                    checkType = CheckType.RestaurantCheck;
                    SessionStore.setCheckType(checkType);
                    act.startQrScan();
                    return;
                }
                else if (this.type.equals("restaurant_total"))
                {
                    // restaurant_total and balance are the only request branches that do not store
                    // this item with setCurrentItem first.
                    act.showProgress();
                    // POSTs this item's JSON to the API base URL plus its relative "url"; the
                    // reply's "url" is downloaded as a file titled with the user's full name, with
                    // notifications off. balance follows the same flow.
                    ApiClient.requestAsync(ApiClient.HttpMethod.Post, SessionStore.getApiUrl() + JsonUtils.getStringSafe(getJson(), "url"), getJson(), true, new ResponseCallback() {
                        public void onResult(ApiFailure aFailure, JSONObject jsonObject) {
                            // A null body with no failure also counts as an error, so handleError
                            // may get a null failure.
                            if ((aFailure != null) || (jsonObject == null)) {
                                // Every error path in this class passes RetryAction.Continue to
                                // handleError.
                                act.handleError(aFailure, BaseWelcomeActivity.RetryAction.Continue);
                                return;
                            }
                            // On success, downloadFile hides the progress shown before the
                            // request, once the file has loaded.
                            downloadFile(act, JsonUtils.getStringSafe(jsonObject, "url"), SessionStore.getFullName(), false);
                        }
                    });
                }
                else
                {
                    // dataJson and days are used only by the my_day branch.
                    JSONObject dataJson;
                    JSONArray days;
                    if (this.type.equals("balance")) {
                        // balance shows progress and then runs the same POST flow; the logged
                        // value is the whole json field, not just its url.
                        act.showProgress();
                        AppLogger.logDebug("SST-PLI", "Balance:" + this.json);
                        ApiClient.requestAsync(ApiClient.HttpMethod.Post, SessionStore.getApiUrl() + JsonUtils.getStringSafe(getJson(), "url"), getJson(), true, new ResponseCallback() {
                            public void onResult(ApiFailure aFailure, JSONObject jsonObject) {
                                if ((aFailure != null) || (jsonObject == null)) {
                                    act.handleError(aFailure, BaseWelcomeActivity.RetryAction.Continue);
                                    return;
                                }
                                downloadFile(act, JsonUtils.getStringSafe(jsonObject, "url"), SessionStore.getFullName(), false);
                            }
                        });
                    }
                    else if (this.type.equals("participants"))
                    {
                        SessionStore.setCurrentItem(this);
                        // The user's own entries: the rider name shown is the user's, as for my_day.
                        SessionStore.setRiderName((SessionStore.getCountryEmoji() + " " + SessionStore.getFullName()).trim());
                        act.showProgress();
                        // Same GET and callback as the rider branch; both end in openParticipants.
                        ApiClient.requestAsync(ApiClient.HttpMethod.Get, SessionStore.getApiUrl() + JsonUtils.getStringSafe(getJson(), "url"), getJson(), true, new ResponseCallback() {
                            public void onResult(ApiFailure aFailure, JSONObject jsonObject) {
                                if ((aFailure != null) || (jsonObject == null)) {
                                    act.handleError(aFailure, BaseWelcomeActivity.RetryAction.Continue);
                                    return;
                                }
                                openParticipants(act, jsonObject);
                            }
                        });
                    }
                    else if (this.type.equals("subscriptions")) {
                        // setCurrentItem runs before ensureLoggedIn, so the item is stored even if
                        // the login does not finish.
                        SessionStore.setCurrentItem(this);
                        // subscriptions, wish_list and appointments run their fetch through
                        // ensureLoggedIn with this item's tour id; invoices and
                        // invoice_contact fetch without it.
                        AppConfig.ensureLoggedIn(act, getTourId(), new AuthAction() {
                            public void run() {
                                act.fetchFromServer(JsonUtils.getStringSafe(PersonalItem.this.getJson(), "url"), new JsonCallback() {
                                    public void onJsonReceived(JSONObject jsonObject) {
                                        // getOptionTour() must be non-null here, because
                                        // setSubscriptions is called on its result.
                                        SessionStore.getOptionTour().setSubscriptions(JsonUtils.getObject(jsonObject, "subscriptions"));
                                        // Looks the key up again only to log it.
                                        Log.i("SST-PLI", JsonUtils.getObject(jsonObject, "subscriptions").toString());
                                        // The fetchFromServer branches switch screens with
                                        // openActivity, while the requestAsync and loadAsync
                                        // branches post startActivity themselves.
                                        act.openActivity(SelectFollower.class);
                                    }
                                });
                            }
                        });
                    } else if (this.type.equals("invoices"))
                    {
                        SessionStore.setCurrentItem(this);
                        // fetchFromServer takes the bare relative url, while the requestAsync
                        // branches prepend SessionStore.getApiUrl().
                        act.fetchFromServer(JsonUtils.getStringSafe(getJson(), "url"), new JsonCallback() {
                            public void onJsonReceived(JSONObject jsonObject) {
                                // jsonObject must be non-null here, because toString is called on
                                // it.
                                Log.i("SST-PLI", "JS:" + jsonObject.toString());
                                SessionStore.setInvoices(JsonUtils.optArray(jsonObject, "invoices"));
                                act.openActivity(SelectInvoice.class);
                            }
                        });
                    } else if (this.type.equals("online_ordering"))
                    {
                        SessionStore.setCurrentItem(this);
                        act.showProgress();
                        // Loaded as a Document cache entry from the unprefixed url; only a single
                        // returned entry counts as success.
                        ApiClient.loadAsync(new CacheEntry(JsonUtils.getStringSafe(getJson(), "url"), CacheEntry.CacheType.Document), new ResultCallback() {
                            public Object onResult(ApiFailure aFailure, CacheEntry[] cacheEntries) {
                                // A null, empty or multi-entry result counts as failure, as in
                                // downloadFile.
                                if ((aFailure != null) || (cacheEntries == null) || (cacheEntries.length != 1)) {
                                    act.handleError(aFailure, BaseWelcomeActivity.RetryAction.Continue);
                                    return null;
                                }
                                // The payload of the single cached Document entry holds the
                                // "categories" array.
                                SessionStore.setCategories(JsonUtils.optArray(cacheEntries[0].getPayload(), "categories"));
                                // Runs only after setCategories has stored the new array; keep
                                // that order.
                                SessionStore.buildCategories();
                                // Unlike downloadFile, this branch hides the progress itself
                                // before posting the screen start.
                                act.hideProgress();
                                act.runOnUiThread(new Runnable() {
                                    public void run() {
                                        Intent intent = new Intent(act, OnlineOrderingActivity.class);
                                        act.startActivity(intent);
                                    }
                                });
                                return null;
                            }
                        });
                    } else if (this.type.equals("wish_list"))
                    {
                        SessionStore.setCurrentItem(this);
                        AppConfig.ensureLoggedIn(act, getTourId(), new AuthAction() {
                            public void run() {
                                act.fetchFromServer(JsonUtils.getStringSafe(PersonalItem.this.getJson(), "url"), new JsonCallback() {
                                    public void onJsonReceived(JSONObject jsonObject) {
                                        // These stored wishes are the JSONObjects that WishAdapter
                                        // builds its rows from.
                                        SessionStore.setWishes(JsonUtils.optArray(jsonObject, "wishes"));
                                        act.openActivity(SelectWish.class);
                                    }
                                });
                            }
                        });
                    } else if (this.type.equals("appointments"))
                    {
                        SessionStore.setCurrentItem(this);
                        AppConfig.ensureLoggedIn(act, getTourId(), new AuthAction() {
                            public void run() {
                                // getJson is read when the AuthAction runs, not when performAction
                                // was called. A setJson made before the login completes therefore
                                // changes the url.
                                final String appointmentsUrl = JsonUtils.getStringSafe(PersonalItem.this.getJson(), "url");
                                // Saved before the fetch, so it stays set even if the fetch does
                                // not complete.
                                SessionStore.setAppointmentsUrl(appointmentsUrl);
                                AppLogger.logDebug("SST-PLI", "Downloading " + appointmentsUrl);
                                act.fetchFromServer(appointmentsUrl, new JsonCallback() {
                                    @Override
                                    public void onJsonReceived(JSONObject jsonObject) {
                                        // The whole reply is stored rather than one key of it,
                                        // unlike the other fetch branches.
                                        SessionStore.setAppointmentData(jsonObject);
                                        act.openActivity(SelectAppointment.class);
                                    }
                                });
                            }
                        });
                    } else if (this.type.equals("invoice_contact"))
                    {
                        SessionStore.setCurrentItem(this);
                        act.fetchFromServer(JsonUtils.getStringSafe(getJson(), "url"), new JsonCallback() {
                            public void onJsonReceived(JSONObject jsonObject) {
                                SessionStore.setContact(JsonUtils.getObject(jsonObject, "contact"));
                                act.openActivity(EditContact.class);
                            }
                        });
                    }
                    else if (this.type.equals("rider")) {
                        SessionStore.setCurrentItem(this);
                        act.showProgress();
                        // For rider items the title is prefix plus name, and that becomes the
                        // rider name before the request is sent.
                        SessionStore.setRiderName(getTitle());
                        ApiClient.requestAsync(ApiClient.HttpMethod.Get, SessionStore.getApiUrl() + JsonUtils.getStringSafe(getJson(), "url"), getJson(), true, new ResponseCallback() {
                            public void onResult(ApiFailure aFailure, JSONObject jsonObject) {
                                if ((aFailure != null) || (jsonObject == null)) {
                                    act.handleError(aFailure, BaseWelcomeActivity.RetryAction.Continue);
                                    return;
                                }
                                openParticipants(act, jsonObject);
                            }
                        });
                    } else if (this.type.equals("my_day"))
                    {
                        SessionStore.setCurrentItem(this);
                        // Country emoji, a space and the full name; trim drops the space when
                        // either part is blank.
                        SessionStore.setRiderName((SessionStore.getCountryEmoji() + " " + SessionStore.getFullName()).trim());
                        // No request here: the days come from this item's own JSON under "data"
                        // then "days".
                        dataJson = JsonUtils.getObject(getJson(), "data");
                        days = JsonUtils.optArray(dataJson, "days");
                        // This branch shows no progress and makes no request, so the screen start
                        // follows right after the days are stored.
                        SessionStore.setScheduleDays(days);

                        act.runOnUiThread(new Runnable() {
                            public void run() {
                                Intent intent = new Intent(act, MyDay.class);
                                act.startActivity(intent);
                            }
                        });
                    }
                }
                // The request branches reach this break right after starting their requests; their
                // screens open later, from the callbacks.
                break;
            case Single:
                try {
                    // A null or empty tag does nothing.
                    String tag = getTag();
                    if ((tag == null) || (tag.equalsIgnoreCase("")))
                        break;
                    // Opens the tag as a URI with the system VIEW action.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(getTag()));
                    act.startActivity(intent);
                } catch (Throwable ex) {
                    // Any failure, such as no app able to handle the URI, is only logged, never
                    // rethrown.
                    AppLogger.logWarning("SST-PLI", ex.getMessage());
                }
                break;
            default:
                break;
        }
    }

    /**
     * ArenaTicket has no case in performAction and falls to default.
     */
    public enum MenuItemType {
        App, Option, ArenaTicket, Single
    }

    public String getTag() {
        return this.tag;
    }

    /**
     * This file is touched when the item is deleted.
     */
    public void setFile(File file) {
        this.file = file;
    }

    /**
     * Must run before performAction for App and Option items. The App case calls toString on this
     * object, and the url and the my_day days are read from it.
     */
    public void setJson(JSONObject jsonObject)
    {
        this.json = jsonObject;
    }

    /**
     * Must run before performAction for subscriptions, wish_list and appointments, because
     * getTourId() is read as soon as ensureLoggedIn is called.
     */
    public void setTourId(int tourId)
    {
        this.tourId = tourId;
    }

    public void setTourName(String tourName)
    {
        this.tourName = tourName;
    }
}
