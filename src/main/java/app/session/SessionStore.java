/*
 * Holds process-wide session state in static fields, some of it persisted in the app's private
 * files. Login data is kept in auth.json, per-tour follow values in follow.json, and one-shot
 * markers as "<name>.flag" files holding a timestamp. loadSession reads the two JSON files at
 * startup, and saveAuth and logout keep loggedIn, authData and auth.json in step. Most other
 * fields are plain in-memory values that screens hand to one another through setters and getters.
 * The cart is one shared list of CartItem objects created in the static initializer. Only the
 * drawable cache is locked; nothing else is synchronized.
 */
package app.session;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import com.dortalia.mobile.base.ApplicationContext;
import com.dortalia.mobile.ui.SearchItem;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.AppLogger;
import app.api.CacheManager;
import app.api.JsonUtils;
import app.event.Product;
import app.event.CachedDocument;
import app.event.CheckType;
import app.event.PersonalItem;
import app.event.Tour;
import app.cart.CartItem;

public abstract class SessionStore {
    /**
     * True when auth.json existed at loadSession, after saveAuth, and false after logout.
     */
    private static boolean loggedIn;
    private static String riderName;
    private static String environment;
    /**
     * Maps a flag key to its loaded Drawable; loadDrawable locks on this map.
     */
    static HashMap drawableCache;
    private static JSONObject editedWish;
    /**
     * The saved enrollment response; its "user" object supplies the name and status URL, and its
     * top-level "auth_token" supplies the session token.
     */
    private static JSONObject authData;
    private static JSONObject contact;
    private static HashMap registrationStatuses;
    private static PersonalItem currentItem;
    private static String browserAddress;
    private static String browserSuperTitle;
    private static String browserTitle;
    private static boolean notificationsEnabled;
    private static SearchItem pickedAthlete;
    /**
     * Holds CartItem entries, at most one per product id while lines are added through addToCart.
     */
    private static ArrayList cartLines;
    private static JSONObject appointmentData;
    private static Uri pendingUri;
    private static Tour assetTour;
    private static CheckType checkType;
    /**
     * Maps keys of the form "tour:<id>:<field>" to long values and is mirrored in follow.json.
     */
    private static JSONObject followState;
    private static CachedDocument tourInfo;
    private static JSONArray invoices;
    private static JSONObject decisions;
    private static JSONArray participants;
    private static JSONObject accountData;
    private static Tour optionTour;
    private static JSONArray categories;
    private static ArrayList categoryItems;
    /**
     * Product id as a string mapped to that product's bitmap, filled by buildCategories.
     */
    private static HashMap productMap;
    private static ArrayList infoRows;
    private static String appointmentsUrl;
    private static ArrayList orders;
    private static JSONArray scheduleDays;
    private static JSONArray wishes;

    public static ArrayList getOrders() {
        return orders;
    }

    public static void setCheckType(CheckType type) {
        checkType = type;
    }

    public static JSONObject getDecisions() {
        return decisions;
    }

    public static void setRiderName(String name) {
        riderName = name;
    }

    public static ArrayList getInfoRows() {
        return infoRows;
    }

    public static void setUserProfile(JSONObject json) {
        accountData = json;
    }

    public static JSONArray getParticipants() {
        return participants;
    }

    public static void setWishes(JSONArray list) {
        wishes = list;
    }

    public static CachedDocument getTourInfo() {
        return tourInfo;
    }

    public static HashMap getProductMap() {
        return productMap;
    }

    public static ArrayList getCategoryItems() {
        return categoryItems;
    }

    public static CheckType getCheckType() {
        return checkType;
    }

    public static String getRiderName() {
        return riderName;
    }

    /**
     * Returns authData.user.url_status, the file QrEnrollment downloads as the welcome image.
     */
    public static String getStatusUrl() {
        // The auth data holds the session token, so only its presence is logged
        AppLogger.logDebug("SST-STT", "Personal status:" + (authData != null));
        JSONObject userdata = JsonUtils.getObject(authData, "user");
        return JsonUtils.getStringSafe(userdata, "url_status");
    }

    public static String getCountryEmoji() {
        return JsonUtils.getStringSafe(accountData, "country_emoji");
    }

    public static long getUserId() {
        return JsonUtils.getLong(accountData, "user_id");
    }

    public static JSONObject getUserProfile() {
        return accountData;
    }

    /**
     * Joins surname and given name with a comma: lastname "L" and firstname "F" give "L, F".
     */
    public static String getFullName() {
        JSONObject userdata = JsonUtils.getObject(authData, "user");
        String lastName = JsonUtils.getStringSafe(userdata, "lastname");
        String firstName = JsonUtils.getStringSafe(userdata, "firstname");
        return lastName + ", " + firstName;
    }

    public static JSONArray getWishes() {
        return wishes;
    }

    /**
     * Reports a pending deactivation only once: the flag file is deleted on the first true result,
     * so later calls return false until markDeactivated runs again.
     */
    public static boolean isDeactivated() {
        if (hasFlag("deactivate")) {
            Log.d("SST-STT", "deactivate detected");
            clearFlag("deactivate");
            return true;
        }
        return false;
    }

    // A flag is set when its file holds a positive timestamp
    private static boolean hasFlag(String flagName) {
        // A missing file, an empty file (readLine gives null, so parseLong throws) or non-numeric
        // text all give false; only a value above zero counts as set.
        String flagFile = flagName + ".flag";
        boolean result;
        InputStream inputStream = null;
        try {
            inputStream = ApplicationContext.getContext().openFileInput(flagFile);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream), 8192);
            String valueStr = bufferedReader.readLine();
            inputStream.close();
            long val = Long.parseLong(valueStr);
            result = val > 0;
        } catch (Exception exception) {
            result = false;
        } finally {
            // Closes the stream when an exception skipped the close inside the try; a second close
            // after a successful read is harmless.
            if (inputStream != null)
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
        }
        return result;
    }

    /**
     * A missing key defaults to -1, so any non-negative time counts as newer. With a stored value
     * of 100, a time of 150 gives true and 100 gives false. Before loadSession, followState is
     * null and the result is false.
     */
    public static boolean isNewerThanFollow(String key, long time) {
        if (key == null)
            return false;
        return (followState == null) ? false : ((time > followState.optLong(key, -1L)));
    }

    public static boolean isLoggedIn() {
        return loggedIn;
    }

    /**
     * Must run before the login state and auth getters reflect a saved session. A missing
     * follow.json is created as an empty object, so updateFollow has something to write into.
     */
    public static void loadSession() {
        authData = JsonUtils.readJsonFile("auth.json");
        setLoggedIn((authData != null));
        followState = JsonUtils.readJsonFile("follow.json");
        if (followState == null) {
            followState = new JSONObject();
            JsonUtils.writeJsonFile("follow.json", followState);
        }
    }

    /**
     * Loads the resource chosen by AppConfig.getFlagResource on first use and caches it per key.
     * Because the whole lookup runs under the lock, concurrent callers load each key only once.
     */
    public static Drawable loadDrawable(String key) {
        synchronized (drawableCache) {
            Drawable cached = (Drawable) drawableCache.get(key);
            if (cached != null) {
                return cached;
            }
            Context context = ApplicationContext.getContext();
            Drawable drawable = context.getResources().getDrawable(AppConfig.getFlagResource(key));
            drawableCache.put(key, drawable);
            return drawable;
        }
    }

    /**
     * Records the logout with CacheManager before clearing anything; followState and its file are
     * left in place.
     */
    public static void logout() {
        CacheManager.getInstance().recordLogout();
        setLoggedIn(false);
        authData = null;
        JsonUtils.deleteFile("auth.json");
    }

    /**
     * Flattens categories into one list in which each category's header Product, built from its
     * localized name, is followed by its items. Two categories with 2 and 1 items give 5 entries.
     * setCategories must have been called first. Only items with a bitmap go into the product map.
     */
    public static void buildCategories() {
        HashMap productIndex = new HashMap();
        ArrayList categoryItemList = new ArrayList();
        for (int catIdx = 0; catIdx < categories.length(); catIdx++) {
            JSONObject category = JsonUtils.getObjectAt(categories, catIdx);
            String catName = JsonUtils.getLocalizedString(category, "name");
            categoryItemList.add(new Product(catName));
            JSONArray items = JsonUtils.optArray(category, "items");
            for (int itemIdx = 0; itemIdx < items.length(); itemIdx++) {
                JSONObject item = JsonUtils.getObjectAt(items, itemIdx);
                Product product = new Product(item);
                categoryItemList.add(product);
                if (product.getBitmap() != null) {
                    productIndex.put("" + product.getId(), product.getBitmap());
                }
            }
        }
        setProductMap(productIndex);
        setCategoryItems(categoryItemList);
    }

    /**
     * Deleting a missing flag file simply does nothing, and any exception is swallowed.
     */
    public static void clearFlag(String flagName) {
        try {
            String flagFile = flagName + ".flag";
            ApplicationContext.getContext().deleteFile(flagFile);
        } catch (Exception ignored) {
        }
    }

    /**
     * Replaces any earlier auth data completely and persists it to auth.json.
     */
    public static void saveAuth(JSONObject response) {
        setLoggedIn(true);
        authData = response;
        JsonUtils.writeJsonFile("auth.json", authData);
    }

    /**
     * For tourId 7, field "seen" and value 3, this stores "tour:7:seen" = 3 and rewrites
     * follow.json on every call. It does nothing before loadSession has created followState.
     */
    public static void updateFollow(int tourId, String field, int value) {
        if (followState != null) {
            String key = "tour:" + tourId + ":" + field;
            JsonUtils.putLong(followState, key, value);
            JsonUtils.writeJsonFile("follow.json", followState);
        }
    }

    /**
     * Products are matched by id: an existing line gains one unit, otherwise a new line with
     * quantity 1 is appended, so adding the same product twice leaves one line of quantity 2.
     */
    public static void addToCart(Product product) {
        for (int idx = 0; idx < cartLines.size(); idx++) {
            CartItem item = (CartItem) cartLines.get(idx);
            if (product.getId() == item.getProduct().getId()) {
                item.changeQuantity(1);
                return;
            }
        }
        cartLines.add(new CartItem(product, 1));
    }

    public static void setPendingUri(Uri uri) {
        pendingUri = uri;
    }

    /**
     * name is sent as "instructions", and deliverInBox is sent as a string (1 becomes
     * "1"). Cart lines keep their order. On a JSON error the partly built payload is still
     * returned.
     */
    public static JSONObject buildOrderPayload(String name, int deliverInBox, String warehouse) {
        JSONArray cartJson = new JSONArray();
        JSONObject payload = new JSONObject();
        try {
            payload.put("instructions", name);
            payload.put("warehouse", warehouse);
            payload.put("deliver_in_box", Integer.toString(deliverInBox));
            for (int idx = 0; idx < cartLines.size(); idx++) {
                CartItem item = (CartItem) cartLines.get(idx);
                cartJson.put(item.toJson());
            }
            payload.put("cart", cartJson);
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
        return payload;
    }

    public static void setAppointmentsUrl(String url) {
        appointmentsUrl = url;
    }

    public static void clearCart() {
        cartLines.clear();
    }

    public static void setAssetTour(Tour option) {
        assetTour = option;
    }

    /**
     * Counts units, not lines: lines with quantities 2 and 1 give 3.
     */
    public static int cartQuantity() {
        int total = 0;
        for (int idx = 0; idx < cartLines.size(); idx++) {
            CartItem item = (CartItem) cartLines.get(idx);
            total += item.getQuantity();
        }
        return total;
    }

    public static void setLoggedIn(boolean flag) {
        loggedIn = flag;
    }

    /**
     * The flag lives in a file, so it survives an app restart until isDeactivated consumes it.
     */
    public static void markDeactivated() {
        setFlag("deactivate");
    }

    public static void setNotificationsEnabled(boolean enabled) {
        notificationsEnabled = enabled;
    }

    public static Uri getPendingUri() {
        return pendingUri;
    }

    public static void setBrowserSuperTitle(String superTitle) {
        browserSuperTitle = superTitle;
    }

    /**
     * Reads app_config.common.api_url, the same config object that supplies auth_url during
     * enrollment.
     */
    public static String getApiUrl() {
        JSONObject config = AppConfig.getConfig();
        JSONObject appConfig = JsonUtils.getObject(config, "app_config");
        JSONObject common = JsonUtils.getObject(appConfig, "common");
        return JsonUtils.getStringSafe(common, "api_url");
    }

    public static void setBrowserTitle(String title) {
        browserTitle = title;
    }

    public static String getAppointmentsUrl() {
        return appointmentsUrl;
    }

    public static void setBrowserAddress(String address) {
        browserAddress = address;
    }

    public static Tour getAssetTour() {
        return assetTour;
    }

    public static void setCategories(JSONArray cats) {
        categories = cats;
    }

    /**
     * Reads the top-level auth_token of the saved enrollment response.
     */
    public static String getAuthToken() {
        return JsonUtils.getStringSafe(authData, "auth_token");
    }

    public static void setRegistrationStatuses(HashMap keys) {
        registrationStatuses = keys;
    }

    public static boolean isNotificationsEnabled() {
        return notificationsEnabled;
    }

    public static void setCurrentItem(PersonalItem item) {
        currentItem = item;
    }

    public static String getBrowserSuperTitle() {
        return browserSuperTitle;
    }

    public static void setOptionTour(Tour option) {
        optionTour = option;
    }

    public static String getBrowserTitle() {
        return browserTitle;
    }

    public static void setAppointmentData(JSONObject json) {
        appointmentData = json;
    }

    public static String getBrowserAddress() {
        return browserAddress;
    }

    public static void setEditedWish(JSONObject json) {
        editedWish = json;
    }

    public static ArrayList getCartLines() {
        return cartLines;
    }

    // Stores the current time in the flag's file
    public static void setFlag(String flagName) {
        try {
            String flagFile = flagName + ".flag";
            // Milliseconds since the epoch are always positive, so hasFlag reads the flag back as
            // set.
            String timestamp = "" + System.currentTimeMillis();
            FileOutputStream outputStream = ApplicationContext.getContext().openFileOutput(flagFile, Context.MODE_PRIVATE);
            outputStream.write(timestamp.getBytes());
            outputStream.close();
            // Logged only when the write succeeded; a failed write is ignored, and the flag stays
            // unset.
            Log.i("SST-STT", "Setting flag " + flagName);
        } catch (Exception ignored) {
        }
    }

    /**
     * Sums quantity times each product's list_price, parsed from its JSON string. For example, 2 ×
     * "4.50" plus 1 × "1.00" gives 10.0. A price that is not a number makes Double.parseDouble
     * throw, and the exception reaches the caller.
     */
    public static double cartTotal() {
        double total = 0.0;
        for (int idx = 0; idx < cartLines.size(); idx++) {
            CartItem item = (CartItem) cartLines.get(idx);
            Product product = item.getProduct();
            JSONObject productJson = product.getJson();
            String price = JsonUtils.getStringSafe(productJson, "list_price");
            double priceVal = Double.parseDouble(price);
            double lineTotal = item.getQuantity() * priceVal;
            total += lineTotal;
        }
        return total;
    }

    public static void setContact(JSONObject json) {
        contact = json;
    }

    public static HashMap getRegistrationStatuses() {
        return registrationStatuses;
    }

    public static void setInvoices(JSONArray items) {
        invoices = items;
    }

    public static PersonalItem getCurrentItem() {
        return currentItem;
    }

    public static void setPickedAthlete(SearchItem item) {
        pickedAthlete = item;
    }

    public static Tour getOptionTour() {
        return optionTour;
    }

    public static void setScheduleDays(JSONArray list) {
        scheduleDays = list;
    }

    public static JSONObject getAppointmentData() {
        return appointmentData;
    }

    public static void setOrders(ArrayList list) {
        orders = list;
    }

    public static JSONObject getEditedWish() {
        return editedWish;
    }

    public static void setDecisions(JSONObject json) {
        decisions = json;
    }

    public static String getEnvironment() {
        return environment;
    }

    public static void setInfoRows(ArrayList list) {
        infoRows = list;
    }

    public static JSONObject getContact() {
        return contact;
    }

    public static void setParticipants(JSONArray json) {
        participants = json;
    }

    public static JSONArray getInvoices() {
        return invoices;
    }

    public static void setTourInfo(CachedDocument info) {
        tourInfo = info;
    }

    public static SearchItem getPickedAthlete() {
        return pickedAthlete;
    }

    public static void setProductMap(HashMap map) {
        productMap = map;
    }

    public static JSONArray getScheduleDays() {
        return scheduleDays;
    }

    public static void setCategoryItems(ArrayList list) {
        categoryItems = list;
    }

    static {
        // These defaults exist before any method runs: enrollment sends "prod" as the environment,
        // and the cart and drawable cache are never null.
        environment = "prod";
        notificationsEnabled = true;
        cartLines = new ArrayList();
        drawableCache = new HashMap();
    }
}
