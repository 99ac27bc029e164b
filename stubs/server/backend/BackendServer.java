// Stand-in for the app's backend: serves the sample data folder and does the API's work in memory, on loopback only.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves the files of a data folder and answers the app's API calls.
 * <ul>
 * <li>{@code X.json} answers {"status":"success","payload":X,"cache_second_duration":60};
 * {@code X.json.gz} answers the same gzip-compressed (the config). Other files are sent as bytes.
 * In served text, {base} becomes this server's base URL and {today}, {today+N}, {today-N}
 * become dates (yyyy-MM-dd).</li>
 * <li>{@code auth/enroll} and {@code api/...}: JSON calls. A refusal is HTTP 200 with
 * {"error_code":N,"error_description":{"en_US":text}}.</li>
 * <li>The folder {@code backend/} holds the seed state (users and enrolment codes, per-tour state)
 * and is never served. A full-size photo {@code media/photos/ID.jpg} is served only once paid;
 * a web app page {@code apps/*.html} only with a valid {@code auth} token.</li>
 * </ul>
 */
public class BackendServer {
    private static final Pattern DAY = Pattern.compile("\\{today([+-]\\d+)?\\}");
    private static final String[] WISH_TYPES = {"my_horse_before_my_horse", "my_horse_beginning_of_competition",
            "my_horse_middle_of_competition", "my_horse_end_of_competition", "group_of_athletes_together",
            "my_horse_separated_from_other_horse_more_than", "my_horse_separated_from_other_horse_less_than"};
    private static final String[] CONTACT_FIELDS = {"fullname", "address_line1", "address_line2", "zipcode", "city",
            "region", "country", "taxid"};
    private static final String[] CONTACT_REQUIRED = {"fullname", "address_line1", "zipcode", "city", "country"};

    private final File dataDir;
    private final int port;
    private HttpServer http;
    private ExecutorService pool;

    private JSONArray users;
    private JSONObject tours;
    private final Map<String, JSONObject> subjects = new HashMap<>();
    private final Map<String, JSONObject> sessions = new HashMap<>();
    private final Set<String> paidPhotos = new HashSet<>();
    private final Map<String, byte[]> generated = new HashMap<>();
    private int lastOrder;

    /** A call the backend answers with an error_code and a text for the user. */
    private static class Refusal extends Exception {
        final int code;

        Refusal(int code, String text) {
            super(text);
            this.code = code;
        }
    }

    public BackendServer(File dataDir) {
        this(dataDir, 0);
    }

    /** Port 0 takes a free port. */
    public BackendServer(File dataDir, int port) {
        this.dataDir = dataDir;
        this.port = port;
    }

    public static void main(String[] args) throws Exception {
        BackendServer server = new BackendServer(new File(args.length > 1 ? args[1] : "stubs/data"),
                args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        server.start();
        System.out.println(server.configUrl());
    }

    public void start() {
        try {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        pool = Executors.newCachedThreadPool();
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        reset();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public String configUrl() {
        return baseUrl() + "app_config.json.gz";
    }

    // ---------------------------------------------------------------------------------- test hooks

    /** Back to the seed state: sessions, payments and every stored change are dropped. */
    public synchronized void reset() {
        try {
            load();
        } catch (JSONException e) {
            throw new IllegalStateException("Bad sample data", e);
        }
        sessions.clear();
        paidPhotos.clear();
        generated.clear();
        lastOrder = 1000;
    }

    private void load() throws JSONException {
        users = read("backend/users.json").getJSONArray("users");
        tours = read("backend/tours.json");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            user.put("profile", read(user.getString("status")));
        }
        subjects.clear();
        for (Iterator<String> ids = tours.keys(); ids.hasNext(); ) {
            String id = ids.next();
            subjects.put(id, read("tours/" + id + "/subjects.json"));
        }
    }

    /** What the photo shop would do after a payment: the photo's URL is handed out from now on. */
    public synchronized void markPhotoPaid(String photoId) {
        paidPhotos.add(photoId);
    }

    /** A copy of a tour's server state (tickets, riders' registrations, users' orders, wishes, ...). */
    public synchronized JSONObject tourState(int tourId) {
        try {
            return copy(tours.getJSONObject("" + tourId));
        } catch (JSONException e) {
            throw new IllegalArgumentException("No tour " + tourId, e);
        }
    }

    // ---------------------------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            if (path.startsWith("api/") || path.equals("auth/enroll")) {
                byte[] in = ex.getRequestBody().readAllBytes();
                JSONObject body = in.length == 0 ? new JSONObject() : new JSONObject(new String(in, StandardCharsets.UTF_8));
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
                JSONObject answer;
                try {
                    synchronized (this) {
                        answer = path.startsWith("auth/") ? enroll(body) : api(ex.getRequestMethod(), path.substring(4), body, token);
                    }
                } catch (Refusal r) {
                    answer = new JSONObject().put("error_code", r.code)
                            .put("error_description", new JSONObject().put("en_US", r.getMessage()));
                }
                if (answer == null) {
                    send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
                }
            } else {
                serveFile(ex, path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void serveFile(HttpExchange ex, String path) throws IOException, JSONException {
        byte[] made;
        synchronized (this) {
            made = generated.get(path);
        }
        if (made != null) {
            send(ex, 200, "application/pdf", made);
            return;
        }
        boolean gzip = path.endsWith(".json.gz");
        String name = gzip ? path.substring(0, path.length() - 3) : path;
        File file = new File(dataDir, name);
        if (name.contains("..") || name.startsWith("backend/") || !file.isFile()) {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Matcher photo = Pattern.compile("media/photos/(\\d+)\\.jpg").matcher(name);
        if (photo.matches() && !isPaid(photo.group(1))) {
            send(ex, 402, "text/plain", "Payment required".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (name.endsWith(".json")) {
            JSONObject doc = new JSONObject().put("status", "success").put("payload", read(name)).put("cache_second_duration", 60);
            byte[] bytes = doc.toString().getBytes(StandardCharsets.UTF_8);
            send(ex, 200, "application/json", gzip ? gzip(bytes) : bytes);
        } else if (name.endsWith(".html")) {
            String page = fill(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            if (name.startsWith("apps/")) {
                JSONObject user = userOf(query(ex, "auth"));
                if (user == null) {
                    send(ex, 401, "text/html", "<html><body>Please sign in through the app.</body></html>".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                page = page.replace("{user}", user.getString("firstname") + " " + user.getString("lastname"));
            }
            send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, contentType(name), Files.readAllBytes(file.toPath()));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg")) return "image/jpeg";
        if (name.endsWith(".pdf")) return "application/pdf";
        if (name.endsWith(".mp4")) return "video/mp4";
        return "application/octet-stream";
    }

    private static String query(HttpExchange ex, String key) {
        String q = ex.getRequestURI().getQuery();
        for (String pair : q == null ? new String[0] : q.split("&")) {
            if (pair.startsWith(key + "=")) return pair.substring(key.length() + 1);
        }
        return "";
    }

    private static byte[] gzip(byte[] bytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
            zip.write(bytes);
        }
        return out.toByteArray();
    }

    /** Replaces {base} and {today}, {today+N}, {today-N}. */
    private String fill(String text) {
        text = text.replace("{base}", baseUrl());
        Matcher m = DAY.matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(out, LocalDate.now().plusDays(m.group(1) == null ? 0 : Integer.parseInt(m.group(1))).toString());
        }
        return m.appendTail(out).toString();
    }

    /** A JSON file of the data folder, with its placeholders filled. */
    private JSONObject read(String name) throws JSONException {
        try {
            return new JSONObject(fill(new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + name, e);
        }
    }

    private static String today() {
        return LocalDate.now().toString();
    }

    private static String now(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    // ---------------------------------------------------------------------------------- sessions

    private JSONObject enroll(JSONObject body) throws JSONException, Refusal {
        if (!body.optString("grant_type").equals("qr_code_enroll")) {
            throw new Refusal(400, "Unsupported enrolment request.");
        }
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("code").equalsIgnoreCase(body.optString("code").trim())) {
                String token = UUID.randomUUID().toString();
                sessions.put(token, user);
                return new JSONObject().put("auth_token", token).put("user", new JSONObject()
                        .put("id", user.getLong("id"))
                        .put("firstname", user.getString("firstname"))
                        .put("lastname", user.getString("lastname"))
                        .put("url_status", baseUrl() + user.getString("status")));
            }
        }
        throw new Refusal(1001, "This QR code is not valid. Ask the show office for a new one.");
    }

    private synchronized JSONObject userOf(String token) {
        return sessions.get(token);
    }

    private synchronized boolean isPaid(String photoId) {
        return paidPhotos.contains(photoId);
    }

    /** The option of the given type (and url, when given) in the user's status document, or a refusal. */
    private static JSONObject option(JSONObject user, String tourId, String type, String url) throws JSONException, Refusal {
        JSONArray userTours = user.getJSONObject("profile").optJSONArray("tours");
        for (int i = 0; userTours != null && i < userTours.length(); i++) {
            JSONObject tour = userTours.getJSONObject(i);
            JSONArray options = tour.optJSONArray("options");
            for (int j = 0; tour.optString("id").equals(tourId) && options != null && j < options.length(); j++) {
                JSONObject option = options.getJSONObject(j);
                if (option.optString("type").equals(type) && (url == null || option.optString("url").equals(url))) {
                    return option;
                }
            }
        }
        throw new Refusal(403, "This option is not enabled for your account on this tour.");
    }

    // ---------------------------------------------------------------------------------- API

    private JSONObject api(String method, String path, JSONObject body, String token) throws Exception {
        JSONObject user = sessions.get(token);
        if (user == null) {
            throw new Refusal(401, "Please enrol with your QR code first.");
        }
        if (path.equals("logout") && method.equals("POST")) {
            sessions.remove(token);
            return new JSONObject();
        }
        Matcher m = Pattern.compile("tour/(\\d+)/(.+)").matcher(path);
        if (!m.matches() || !tours.has(m.group(1))) {
            return null;
        }
        String t = m.group(1);
        String rest = m.group(2);
        String here = "tour/" + t + "/";
        JSONObject tour = tours.getJSONObject(t);
        JSONObject mine = mine(tour, user);
        boolean get = method.equals("GET");
        boolean post = method.equals("POST");
        String[] p = rest.split("/");

        if (rest.startsWith("security/entrance/check/") && p.length == 4 && (get || post)) {
            option(user, t, "entrance_check", null);
            return entranceCheck(tour, item(tour, "entrance", p[3], "Unknown pass."), get ? null : body.optString("command"), body);
        }
        if (rest.startsWith("security/arena/check/") && p.length == 4 && (get || post)) {
            option(user, t, "arena_ticket", null);
            return arenaCheck(item(tour, "arena", p[3], "Unknown ticket."), get ? null : body.optString("command"));
        }
        if (rest.startsWith("restaurant/ticket/check/") && p.length == 4 && (get || post)) {
            option(user, t, "restaurant_check", null);
            return restaurantCheck(item(tour, "restaurant", p[3], "Unknown ticket."), get ? null : body.optString("command"));
        }
        if (rest.equals("restaurant/totals") && post) {
            option(user, t, "restaurant_total", path);
            return restaurantTotals(tour, body.optString("day", today()));
        }
        if (rest.equals("user/balance") && post) {
            option(user, t, "balance", path);
            return balance(t, user, mine);
        }
        if (rest.equals("user/participants") && (get || post)) {
            option(user, t, "participants", path);
            return participants(tour, String.valueOf(user.optLong("rider")), get ? null : body);
        }
        if (rest.matches("riders/\\d+/participants") && (get || post)) {
            option(user, t, "rider", path);
            return participants(tour, p[1], get ? null : body);
        }
        if (rest.equals("user/subscription") && get) {
            return new JSONObject().put("subscriptions", subscriptions(t, mine));
        }
        if (rest.equals("user/subscribe") && post) {
            return subscribe(t, mine, body);
        }
        if (rest.equals("user/invoices") && get) {
            option(user, t, "invoices", path);
            return new JSONObject().put("invoices", mine.getJSONArray("invoices"));
        }
        if (rest.equals("user/contact") && (get || post)) {
            option(user, t, "invoice_contact", path);
            return contact(mine, get ? null : body);
        }
        if (rest.matches("user/wishes(/\\d+)?")) {
            option(user, t, "wish_list", here + "user/wishes");
            return wishes(t, mine, method, p.length == 3 ? Long.parseLong(p[2]) : 0, body);
        }
        if (rest.matches("user/appointments(/\\d+)?")) {
            option(user, t, "appointments", here + "user/appointments");
            return appointments(tour, user.getLong("id"), method, p.length == 3 ? Long.parseLong(p[2]) : 0);
        }
        if (rest.equals("user/order") && (get || post)) {
            option(user, t, "online_ordering", null);
            return orders(tour, mine, get ? null : body);
        }
        if (rest.matches("user/photo/\\d+") && get) {
            return photo(p[2]);
        }
        return null;
    }

    /** The user's own state on a tour (follows, invoices, contact, wishes, orders), made on first use. */
    private static JSONObject mine(JSONObject tour, JSONObject user) throws JSONException {
        JSONObject all = tour.getJSONObject("users");
        String id = String.valueOf(user.getLong("id"));
        if (!all.has(id)) {
            all.put(id, new JSONObject());
        }
        JSONObject state = all.getJSONObject(id);
        for (String list : new String[]{"follows", "invoices", "wishes", "orders"}) {
            if (!state.has(list)) state.put(list, new JSONArray());
        }
        if (!state.has("contact")) state.put("contact", new JSONObject());
        return state;
    }

    private static JSONObject item(JSONObject tour, String kind, String id, String unknown) throws JSONException, Refusal {
        JSONObject found = tour.getJSONObject(kind).optJSONObject(id);
        if (found == null) throw new Refusal(404, unknown);
        return found;
    }

    private static JSONObject copy(JSONObject o) throws JSONException {
        return new JSONObject(o.toString());
    }

    // Staff checks: GET shows the person or ticket, POST {command} changes it and answers the new state.

    private JSONObject entranceCheck(JSONObject tour, JSONObject person, String command, JSONObject body) throws JSONException, Refusal {
        JSONObject rules = tour.getJSONObject("rules");
        boolean done = false;
        if (command != null) {
            switch (command) {
                case "refresh":
                    break;
                case "send_documentation":
                    person.put("responsability_declaration", "signed");
                    break;
                case "set_covid_test_date":
                    String date = body.optString("test_new_date");
                    if (!date.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")) {
                        throw new Refusal(400, "Invalid test date.");
                    }
                    person.put("covid_test_verified", "checked").put("covid_test_date", date);
                    break;
                case "accepted":
                    if (rules.optBoolean("responsabiity_declaration_required")
                            && !person.optString("responsability_declaration").equals("signed")) {
                        throw new Refusal(409, "The responsibility declaration is not signed yet.");
                    }
                    if (rules.optBoolean("covid_check_required") && !testValid(person, rules.optInt("covid_hour_valid"))) {
                        throw new Refusal(409, "No valid test on record.");
                    }
                    person.put("entrance", "accepted").put("entries", person.optInt("entries") + 1)
                            .put("last_entry_at", now("yyyy-MM-dd HH:mm"));
                    done = true;
                    break;
                case "denied":
                    person.put("entrance", "denied");
                    done = true;
                    break;
                default:
                    throw new Refusal(400, "Unknown command: " + command);
            }
        }
        JSONObject answer = copy(person).put("tour", rules);
        return done ? answer.put("action", "done") : answer;
    }

    private static boolean testValid(JSONObject person, int hours) {
        try {
            Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(person.optString("covid_test_date"));
            return person.optString("covid_test_verified").equals("checked")
                    && System.currentTimeMillis() - date.getTime() <= hours * 3600000L;
        } catch (java.text.ParseException e) {
            return false;
        }
    }

    private static JSONObject arenaCheck(JSONObject ticket, String command) throws JSONException, Refusal {
        boolean done = false;
        String status = ticket.getString("ticket_status");
        if (command != null) {
            switch (command) {
                case "refresh":
                    break;
                case "accepted":
                    if (status.equals("USED")) throw new Refusal(409, "Ticket already used at " + ticket.optString("used_at") + ".");
                    if (!status.equals("BOUGHT")) throw new Refusal(409, "This ticket was denied.");
                    ticket.put("ticket_status", "USED").put("used_at", now("yyyy-MM-dd HH:mm"));
                    done = true;
                    break;
                case "denied":
                    if (status.equals("USED")) throw new Refusal(409, "Ticket already used at " + ticket.optString("used_at") + ".");
                    ticket.put("ticket_status", "DENIED");
                    done = true;
                    break;
                default:
                    throw new Refusal(400, "Unknown command: " + command);
            }
        }
        return done ? copy(ticket).put("action", "done") : copy(ticket);
    }

    private static JSONObject restaurantCheck(JSONObject ticket, String command) throws JSONException, Refusal {
        if (command != null && !command.equals("refresh")) {
            String meal = command.endsWith("_used") ? command.substring(0, command.length() - 5) : "";
            if (!meal.matches("breakfast|lunch|dinner")) {
                throw new Refusal(400, "Unknown command: " + command);
            }
            String label = Character.toUpperCase(meal.charAt(0)) + meal.substring(1);
            if (!ticket.getString("day").equals(today())) {
                throw new Refusal(409, "This ticket is for " + ticket.getString("day") + ", not for today.");
            }
            String state = ticket.optString(meal);
            if (state.equals("USED")) throw new Refusal(409, label + " already served at " + ticket.optString(meal + "_at") + ".");
            if (!state.equals("ALLOWED")) throw new Refusal(409, label + " is not included in this ticket.");
            ticket.put(meal, "USED").put(meal + "_at", now("HH:mm"));
        }
        return copy(ticket);
    }

    /** A PDF of the meals served on a day, counted from the restaurant tickets. */
    private JSONObject restaurantTotals(JSONObject tour, String day) throws JSONException {
        List<String> lines = new ArrayList<>();
        lines.add("Restaurant totals for " + day);
        int tickets = 0;
        Map<String, int[]> meals = new LinkedHashMap<>();
        for (String meal : new String[]{"breakfast", "lunch", "dinner"}) meals.put(meal, new int[2]);
        JSONObject all = tour.getJSONObject("restaurant");
        for (Iterator<String> ids = all.keys(); ids.hasNext(); ) {
            JSONObject ticket = all.getJSONObject(ids.next());
            if (!ticket.optString("day").equals(day)) continue;
            tickets++;
            for (Map.Entry<String, int[]> meal : meals.entrySet()) {
                String state = ticket.optString(meal.getKey());
                if (state.equals("USED")) meal.getValue()[0]++;
                if (!state.equals("DENIED")) meal.getValue()[1]++;
            }
        }
        lines.add("Tickets for the day: " + tickets);
        for (Map.Entry<String, int[]> meal : meals.entrySet()) {
            lines.add(meal.getKey() + ": " + meal.getValue()[0] + " served of " + meal.getValue()[1]);
        }
        return new JSONObject().put("url", publish(lines));
    }

    /** A PDF of the user's invoices on the tour and their total. */
    private JSONObject balance(String t, JSONObject user, JSONObject mine) throws JSONException {
        List<String> lines = new ArrayList<>();
        lines.add("Balance: " + user.getString("lastname") + ", " + user.getString("firstname"));
        lines.add(read("tours/" + t + ".json").getJSONObject("name").optString("en_US"));
        double total = 0;
        JSONArray invoices = mine.getJSONArray("invoices");
        for (int i = 0; i < invoices.length(); i++) {
            JSONObject inv = invoices.getJSONObject(i);
            total += inv.optDouble("amount", 0);
            lines.add(inv.optString("code") + "  " + inv.optString("date") + "  " + String.format(Locale.ROOT, "%.2f EUR", inv.optDouble("amount", 0)) + "  " + inv.optString("status"));
        }
        lines.add(String.format(Locale.ROOT, "Total: %.2f EUR", total));
        return new JSONObject().put("url", publish(lines));
    }

    private String publish(List<String> lines) {
        String name = "generated/" + (generated.size() + 1) + ".pdf";
        generated.put(name, pdf(lines));
        return baseUrl() + name;
    }

    /** A one-page PDF with one line of text per entry (ASCII). */
    private static byte[] pdf(List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 14 Tf 50 790 Td 20 TL");
        for (String line : lines) {
            text.append(" (").append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*");
        }
        text.append(" ET");
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream"};
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", out.length()));
            out.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = out.length();
        out.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    // Participation declarations: the rider's registrations; POST {decisions[]} stores them.

    private static JSONObject participants(JSONObject tour, String rider, JSONObject body) throws JSONException, Refusal {
        JSONObject riders = tour.getJSONObject("riders");
        JSONArray regs = riders.optJSONArray(rider);
        if (regs == null) throw new Refusal(404, "No registrations for this rider.");
        if (body != null) {
            JSONArray updated = new JSONArray(regs.toString());
            JSONArray decisions = body.optJSONArray("decisions");
            for (int i = 0; decisions != null && i < decisions.length(); i++) {
                decide(updated, decisions.getJSONObject(i));
            }
            riders.put(rider, updated);
            regs = updated;
        }
        return new JSONObject().put("participants", regs);
    }

    private static void decide(JSONArray regs, JSONObject d) throws JSONException, Refusal {
        String command = d.optString("command");
        if (command.equals("waiting_list")) {
            JSONObject reg = registration(regs, d.optLong("p_id"));
            if (!reg.optBoolean("wl")) throw new Refusal(400, "This entry is not on a waiting list.");
            reg.put("cwl", d.optString("value").equals("confirmed"));
            return;
        }
        if (!command.equals("will_participate") && !command.equals("will_not_participate_the_entire_day")) {
            throw new Refusal(400, "Unknown decision: " + command);
        }
        JSONObject chosen = command.equals("will_participate") ? registration(regs, d.optLong("p_id")) : null;
        String day = chosen != null ? chosen.getJSONObject("content").optString("d") : d.optString("day");
        long horse = chosen != null ? chosen.getJSONObject("content").optLong("horse_id") : d.optLong("horse_id");
        int matched = 0;
        for (int i = 0; i < regs.length(); i++) {
            JSONObject reg = regs.getJSONObject(i);
            JSONObject content = reg.getJSONObject("content");
            if (!reg.optBoolean("wl") && content.optString("d").equals(day) && content.optLong("horse_id") == horse) {
                reg.put("cs", reg == chosen ? "will_participate" : "will_not_participate");
                matched++;
            }
        }
        if (matched == 0 || (chosen != null && chosen.optBoolean("wl"))) {
            throw new Refusal(400, "No entry for that horse on " + day + ".");
        }
    }

    private static JSONObject registration(JSONArray regs, long pId) throws JSONException, Refusal {
        for (int i = 0; i < regs.length(); i++) {
            if (regs.getJSONObject(i).optLong("p_id") == pId) return regs.getJSONObject(i);
        }
        throw new Refusal(404, "Unknown entry " + pId + ".");
    }

    // Followed athletes and horses: the user keeps keys ("athlete:ID", "horse:DORSAL"); the rest is
    // looked up in the tour's search subjects.

    private JSONObject subscriptions(String t, JSONObject mine) throws JSONException {
        JSONObject result = new JSONObject();
        JSONArray follows = mine.getJSONArray("follows");
        for (int i = 0; i < follows.length(); i++) {
            String key = follows.getString(i);
            JSONObject subject = subject(t, key);
            JSONObject content = key.startsWith("athlete:")
                    ? new JSONObject().put("id", subject.getLong("id")).put("name", subject.getString("name")).put("cy3", subject.optString("cy3"))
                    : new JSONObject().put("dn", subject.getLong("dn")).put("dorsal_number", subject.getLong("dn"))
                            .put("horse", new JSONObject().put("name", subject.getString("hn")));
            result.put(key, new JSONObject().put("type", key.substring(0, key.indexOf(':'))).put("uuid", "tour:" + t + ":" + key)
                    .put("content", content.put("rev", results(t, key))));
        }
        return result;
    }

    private JSONObject subscribe(String t, JSONObject mine, JSONObject body) throws JSONException, Refusal {
        String key = body.has("athlete") ? "athlete:" + body.optLong("athlete") : body.has("horse") ? "horse:" + body.optLong("horse") : "";
        if (subject(t, key) == null) throw new Refusal(404, "No such athlete or horse in this tour.");
        JSONArray follows = mine.getJSONArray("follows");
        int at = -1;
        for (int i = 0; i < follows.length(); i++) {
            if (follows.getString(i).equals(key)) at = i;
        }
        String action = body.optString("action");
        if (action.equals("add") && at < 0) {
            follows.put(key);
        } else if (action.equals("delete") && at >= 0) {
            follows.remove(at);
        } else if (!action.equals("add") && !action.equals("delete")) {
            throw new Refusal(400, "Unknown action: " + action);
        }
        return new JSONObject().put("subscriptions", subscriptions(t, mine));
    }

    /** The athlete (by id) or horse (by dorsal) a follow key names, or null. */
    private JSONObject subject(String t, String key) throws JSONException {
        String[] kind = key.split(":");
        if (kind.length != 2) return null;
        JSONArray list = subjects.get(t).optJSONArray(kind[0].equals("athlete") ? "athletes" : kind[0].equals("horse") ? "horses" : "");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject s = list.getJSONObject(i);
            if (String.valueOf(s.optLong(kind[0].equals("athlete") ? "id" : "dn")).equals(kind[1])) return s;
        }
        return null;
    }

    /** How many entries the athlete or horse has in the tour's participants index. */
    private int results(String t, String key) throws JSONException {
        JSONArray entries = read("tours/" + t + "/participants.json").getJSONArray("participant");
        int count = 0;
        for (int i = 0; i < entries.length(); i++) {
            JSONObject e = entries.getJSONObject(i);
            if (key.equals("athlete:" + e.optLong("ath")) || key.equals("horse:" + e.optLong("dn"))) count++;
        }
        return count;
    }

    // Invoice contact: GET answers it, POST checks and stores it.

    private static JSONObject contact(JSONObject mine, JSONObject body) throws JSONException, Refusal {
        if (body != null) {
            List<String> missing = new ArrayList<>();
            JSONObject stored = new JSONObject();
            for (String field : CONTACT_FIELDS) stored.put(field, body.optString(field).trim());
            for (String field : CONTACT_REQUIRED) if (stored.getString(field).isEmpty()) missing.add(field);
            if (!missing.isEmpty()) throw new Refusal(422, "Please fill in: " + String.join(", ", missing) + ".");
            mine.put("contact", stored);
        }
        return new JSONObject().put("contact", mine.getJSONObject("contact"));
    }

    // Start-order wishes: GET the list, PUT a new one, POST url/ID to edit, DELETE url/ID.

    private JSONObject wishes(String t, JSONObject mine, String method, long id, JSONObject body) throws JSONException, Refusal {
        JSONArray list = mine.getJSONArray("wishes");
        int at = -1;
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).optLong("id") == id) at = i;
        }
        if (id > 0 && at < 0) throw new Refusal(404, "This wish no longer exists.");
        if (method.equals("GET") && id == 0) {
            // listed below
        } else if (method.equals("PUT") && id == 0) {
            long next = 1;
            for (int i = 0; i < list.length(); i++) next = Math.max(next, list.getJSONObject(i).optLong("id") + 1);
            list.put(wish(t, next, body));
        } else if (method.equals("POST") && id > 0) {
            list.put(at, wish(t, id, body));
        } else if (method.equals("DELETE") && id > 0) {
            list.remove(at);
        } else {
            return null;
        }
        return new JSONObject().put("wishes", list);
    }

    private JSONObject wish(String t, long id, JSONObject body) throws JSONException, Refusal {
        String type = body.optString("type");
        if (!Arrays.asList(WISH_TYPES).contains(type)) throw new Refusal(422, "Choose the kind of wish.");
        String klass = body.optString("_class");
        if (!klass.isEmpty() && !klass.equals("0") && !hasCode(t, klass)) throw new Refusal(422, "Unknown class " + klass + ".");
        JSONObject wish = new JSONObject().put("id", id).put("type", type).put("_class", klass.isEmpty() ? "0" : klass)
                .put("enabled", body.optBoolean("enabled")).put("athlete_group", new JSONArray())
                .put("dorsal", "").put("reference", "").put("separation_minutes", "");
        if (type.equals("group_of_athletes_together")) {
            JSONArray group = body.optJSONArray("athlete_group");
            if (group == null || group.length() < 2 || group.length() > 5) throw new Refusal(422, "A group needs 2 to 5 athletes.");
            for (int i = 0; i < group.length(); i++) {
                JSONObject athlete = subject(t, "athlete:" + group.getJSONObject(i).optLong("id"));
                if (athlete == null) throw new Refusal(422, "Unknown athlete in the group.");
                wish.getJSONArray("athlete_group").put(athlete);
            }
            return wish;
        }
        wish.put("dorsal", horse(t, body.optString("dorsal"), "your horse"));
        if (type.contains("other_horse") || type.equals("my_horse_before_my_horse")) {
            wish.put("reference", horse(t, body.optString("reference"), "the other horse"));
        }
        if (type.contains("separated")) {
            int minutes = body.optInt("separation_minutes");
            if (minutes <= 0) throw new Refusal(422, "Choose the separation in minutes.");
            wish.put("separation_minutes", String.valueOf(minutes));
        }
        return wish;
    }

    private String horse(String t, String dorsal, String which) throws JSONException, Refusal {
        String number = dorsal.trim().replaceFirst("^#?0*", "");
        if (!number.matches("\\d+") || subject(t, "horse:" + number) == null) {
            throw new Refusal(422, "Enter the number of " + which + ".");
        }
        return number;
    }

    private boolean hasCode(String t, String code) throws JSONException {
        JSONArray comps = subjects.get(t).optJSONArray("competitions");
        for (int i = 0; comps != null && i < comps.length(); i++) {
            if (comps.getJSONObject(i).optString("code").equalsIgnoreCase(code)) return true;
        }
        return false;
    }

    // Show-office appointments: slots with desks; a desk holds the user who booked it (0 = free).

    private static JSONObject appointments(JSONObject tour, long userId, String method, long deskId) throws JSONException, Refusal {
        JSONArray slots = tour.getJSONArray("appointments");
        if (!method.equals("GET") || deskId != 0) {
            JSONObject slot = null;
            JSONObject desk = null;
            for (int i = 0; i < slots.length(); i++) {
                JSONArray desks = slots.getJSONObject(i).getJSONArray("desks");
                for (int j = 0; j < desks.length(); j++) {
                    if (desks.getJSONObject(j).optLong("id") == deskId) {
                        slot = slots.getJSONObject(i);
                        desk = desks.getJSONObject(j);
                    }
                }
            }
            if (desk == null) throw new Refusal(404, "This appointment no longer exists.");
            if (method.equals("POST")) {
                if (desk.optLong("user") != 0) throw new Refusal(409, "This time slot has just been taken.");
                JSONArray desks = slot.getJSONArray("desks");
                for (int j = 0; j < desks.length(); j++) {
                    if (desks.getJSONObject(j).optLong("user") == userId) throw new Refusal(409, "You already have this time slot.");
                }
                desk.put("user", userId);
            } else if (method.equals("DELETE")) {
                if (desk.optLong("user") != userId) throw new Refusal(404, "You have no appointment with this id.");
                desk.put("user", 0);
            } else {
                return null;
            }
        }
        JSONArray reserved = new JSONArray();
        JSONArray available = new JSONArray();
        Map<String, Integer> days = new LinkedHashMap<>();
        for (int i = 0; i < slots.length(); i++) {
            JSONObject slot = slots.getJSONObject(i);
            JSONArray desks = slot.getJSONArray("desks");
            JSONArray free = new JSONArray();
            boolean booked = false;
            for (int j = 0; j < desks.length(); j++) {
                JSONObject desk = desks.getJSONObject(j);
                if (desk.optLong("user") == userId) {
                    reserved.put(view(slot).put("id", desk.getLong("id")));
                    booked = true;
                } else if (desk.optLong("user") == 0) {
                    free.put(new JSONObject().put("id", desk.getLong("id")));
                }
            }
            if (!booked && free.length() > 0) {
                available.put(view(slot).put("desks", free));
                days.merge(slot.getString("day"), 1, Integer::sum);
            }
        }
        JSONArray dayList = new JSONArray();
        for (Map.Entry<String, Integer> day : days.entrySet()) {
            dayList.put(new JSONObject().put("day", day.getKey()).put("count", day.getValue()));
        }
        return new JSONObject().put("reserved", reserved).put("days", dayList).put("available", available);
    }

    private static JSONObject view(JSONObject slot) throws JSONException {
        JSONObject v = new JSONObject();
        for (String key : new String[]{"id", "day", "time_start", "time_end", "type"}) v.put(key, slot.get(key));
        return v;
    }

    // Online shop: orders checked against the tour's catalogue and stored.

    private JSONObject orders(JSONObject tour, JSONObject mine, JSONObject body) throws JSONException, Refusal {
        JSONArray orders = mine.getJSONArray("orders");
        if (body == null) {
            JSONArray newestFirst = new JSONArray();
            for (int i = orders.length() - 1; i >= 0; i--) newestFirst.put(orders.get(i));
            return new JSONObject().put("orders", newestFirst);
        }
        if (!body.optString("warehouse").matches("[ABC]")) throw new Refusal(422, "Choose the stable area.");
        if (body.optInt("deliver_in_box") <= 0) throw new Refusal(422, "Enter a valid box number.");
        JSONArray cart = body.optJSONArray("cart");
        if (cart == null || cart.length() == 0) throw new Refusal(422, "Your order is empty.");
        Map<Long, JSONObject> products = new HashMap<>();
        JSONArray categories = read(tour.getString("catalogue")).getJSONArray("categories");
        for (int i = 0; i < categories.length(); i++) {
            JSONArray items = categories.getJSONObject(i).getJSONArray("items");
            for (int j = 0; j < items.length(); j++) products.put(items.getJSONObject(j).getLong("id"), items.getJSONObject(j));
        }
        JSONArray lines = new JSONArray();
        double total = 0;
        for (int i = 0; i < cart.length(); i++) {
            JSONObject line = cart.getJSONObject(i);
            JSONObject product = products.get(line.optLong("product_template"));
            int quantity = line.optInt("quantity");
            if (product == null) throw new Refusal(422, "Product " + line.optLong("product_template") + " is not in the catalogue.");
            if (quantity < 0) throw new Refusal(422, "Quantities cannot be negative.");
            if (quantity == 0) continue; // a line the rider brought down to none in the cart
            double price = Double.parseDouble(product.getString("list_price"));
            total += quantity * price;
            lines.put(new JSONObject().put("product_template", product.getLong("id"))
                    .put("name", product.getJSONObject("name").optString("en_US")).put("quantity", quantity).put("price_unit", product.getString("list_price")));
        }
        if (lines.length() == 0) throw new Refusal(422, "Your order is empty.");
        JSONObject order = new JSONObject().put("id", ++lastOrder)
                .put("created_at", new JSONObject().put("_date", now("yyyy-MM-dd HH:mm")))
                .put("status", "ordered").put("warehouse", body.getString("warehouse"))
                .put("deliver_in_box", body.optInt("deliver_in_box")).put("instructions", body.optString("instructions"))
                .put("items", lines).put("total", String.format(Locale.ROOT, "%.2f", total));
        orders.put(order);
        return new JSONObject().put("order", order);
    }

    // Photo shop: the full-size photo's URL only once the photo is paid (see markPhotoPaid).

    private JSONObject photo(String id) throws JSONException, Refusal {
        if (!new File(dataDir, "media/photos/" + id + ".jpg").isFile()) throw new Refusal(404, "Unknown photo.");
        if (!paidPhotos.contains(id)) throw new Refusal(402, "This photo has not been paid for yet.");
        return new JSONObject().put("id", Long.parseLong(id)).put("url", baseUrl() + "media/photos/" + id + ".jpg");
    }
}
