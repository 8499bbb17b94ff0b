// Stands in for the app's HTTP backend (the made-up hosts on port 26544, all mapped to 127.0.0.1 by
// stubs/hosts): a small in-memory server on the JDK's com.sun.net.httpserver, loaded from data.json.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Routes on method and path only (the Host header is ignored). Every request runs on the server's one
 * dispatcher thread, so the store needs no locking. Tests reach a running server through plain HTTP
 * (reset, state, login below), so the same server serves every Robolectric sandbox class loader.
 *
 * Experience: every recorded action (login, view, upvote, downvote, epic, search, request_taxi) earns
 * 10 xp on top of a seeded user's "xp"; level = 1 + xp / 100; xp_next_level = 100 - xp % 100.
 * Taxi dispatch: each GET /taxi/request moves a request one step (sent -> pending -> accepted with a free
 * driver -> arrived) and answers the new state; with no free driver (wheelchair-capable when asked for)
 * pending becomes timed_out. A user follows (GET /notification) the items he marked epic.
 */
public class Backend implements HttpHandler {
    public static final int PORT = 26544;
    static final String[] TYPES = {"place", "event", "product_service", "promotion"};
    static final int XP_PER_ACTION = 10, PAGE = 10;
    static final String OUT_OF_AREA = "Your request is out of the coverage area and has been canceled";
    private static Backend sBackend;

    private final File mDir = new File(System.getProperty("backend.dir", "stubs/backend"));
    private long mSeq;
    private JSONObject mData;
    private Map<String, JSONObject> mItems, mUsers, mTaxi;
    private Map<String, String> mSessions;
    private JSONArray mReports, mFeedback, mResets;

    /** Starts the server once; a second call in the same JVM (any class loader) leaves the first running. */
    public static synchronized void start() {
        if (sBackend != null) return;
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            Backend backend = new Backend();
            try {
                backend.load();
            } catch (IOException | JSONException e) {
                server.stop(0);
                throw e;
            }
            server.createContext("/", backend);
            server.start();
            sBackend = backend;
        } catch (BindException e) {
            // already listening: started by another class loader of this JVM
        } catch (IOException | JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /** Reloads the store from data.json: sessions, users, votes, reports and taxi requests start over. */
    public static void reset() {
        call("POST", "/_test/reset", null, null);
    }

    /** A copy of what the server holds: users (with actions and votes), items, reports, taxi_requests,
     *  feedback, password_resets, drivers. */
    public static JSONObject state() {
        try {
            return new JSONObject(call("GET", "/_test/state", null, null)).getJSONObject("response");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /** Logs in as the app does; returns {the Set-Cookie value, the user id}. */
    public static String[] login(String email, String password) {
        String[] cookie = new String[1];
        try {
            String body = "login=" + URLEncoder.encode(email, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8") + "&reg_id=";
            JSONObject reply = new JSONObject(call("POST", "/login", body, cookie));
            return new String[]{cookie[0], reply.getJSONObject("response").getJSONObject("_id").getString("$oid")};
        } catch (IOException | JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public static void main(String[] args) {
        start();
        System.out.println("backend listening on 127.0.0.1:" + PORT);
    }

    private static String call(String method, String path, String form, String[] cookieOut) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + path).openConnection();
            c.setRequestMethod(method);
            if (form != null) {
                c.setDoOutput(true);
                c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
            }
            String body = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (cookieOut != null) cookieOut[0] = c.getHeaderField("Set-Cookie");
            return body;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void load() throws IOException, JSONException {
        mData = new JSONObject(new String(Files.readAllBytes(new File(mDir, "data.json").toPath()), StandardCharsets.UTF_8));
        mItems = byId(mData.getJSONArray("items"));
        mUsers = byId(mData.getJSONArray("users"));
        for (JSONObject u : mUsers.values()) u.put("logged_in", true);
        mTaxi = new LinkedHashMap<>();
        mSessions = new HashMap<>();
        mReports = new JSONArray();
        mFeedback = new JSONArray();
        mResets = new JSONArray();
    }

    private static Map<String, JSONObject> byId(JSONArray array) throws JSONException {
        Map<String, JSONObject> map = new LinkedHashMap<>();
        for (int i = 0; i < array.length(); i++) map.put(array.getJSONObject(i).getString("_id"), array.getJSONObject(i));
        return map;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
            if (method.equals("GET") && path.startsWith("/media/")) {
                File file = new File(new File(mDir, "media"), new File(path).getName());
                if (file.isFile()) send(ex, 200, "image/png", Files.readAllBytes(file.toPath()));
                else send(ex, 404, "text/plain", new byte[0]);
                return;
            }
            Map<String, String> q = params(ex.getRequestURI().getRawQuery());
            if (!method.equals("GET"))
                q.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            String uid = mSessions.get(sid(ex.getRequestHeaders().getFirst("Cookie")));
            JSONObject user = uid == null ? null : mUsers.get(uid);
            Object reply = route(ex, method + " " + path, q, user);
            int code = reply == null ? 404 : reply instanceof Integer ? (Integer) reply : 200;
            JSONObject body = reply instanceof JSONObject ? (JSONObject) reply : new JSONObject().put("success", false);
            send(ex, code, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException | RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Answers a JSONObject body (200), an Integer status with {"success":false}, or null for 404. */
    private Object route(HttpExchange ex, String route, Map<String, String> q, JSONObject user) throws JSONException, IOException {
        switch (route) {
            case "POST /_test/reset": load(); return ok(null);
            case "GET /_test/state": return ok(dump());
            case "POST /user": return register(q);
            case "POST /login": return login(ex, q);
            case "POST /user/reset_password": {
                JSONObject u = byEmail(q.get("email"));
                if (u != null) mResets.put(new JSONObject().put("email", u.getString("email")).put("time", now()));
                return done(u != null);
            }
            case "GET /feed": return ok(feed(q, user));
            case "GET /item": return item(q, user);
            case "POST /upvote": case "POST /downvote": case "POST /epic": return vote(route.substring(6), q, user);
            case "GET /mymedia": return gallery(q);
            case "POST /report":
                mReports.put(new JSONObject().put("_id", newId()).put("type", opt(q, "type")).put("comment", opt(q, "comment"))
                        .put("time", now()).putOpt("user", user == null ? null : user.getString("_id")));
                return ok(oid(mReports.getJSONObject(mReports.length() - 1).getString("_id")));
            case "POST /taxi/request": return createTaxi(q, user);
            case "POST /taxi/feedback": case "PUT /taxi/request": return changeTaxi(route, q, user);
        }
        if (!route.matches("GET /(user|history|achievement|ladder|notification|taxi/request)|PUT /(user|notification)")) return null;
        if (user == null) return route.startsWith("GET ") ? (Object) 401 : done(false);
        switch (route) {
            case "GET /user": return same(user, q) ? ok(userOut(user)) : 404;
            case "PUT /user": return done(same(user, q) && modifyUser(user, q));
            case "GET /history": return ok(history(user, q));
            case "GET /achievement": return ok(achievements(user));
            case "GET /ladder": return ok(ladder(user, q));
            case "GET /notification": return ok(notifications(user, q));
            case "PUT /notification": {
                String item = id(q.get("item_id"));
                if (!has(user.optJSONArray("epic"), item)) return done(false);
                user.put("muted", toggle(user.optJSONArray("muted"), item));
                return done(true);
            }
            case "GET /taxi/request": return taxiStep(user, q);
        }
        return null;
    }

    // ---- accounts ----

    private Object register(Map<String, String> q) throws JSONException {
        String email = opt(q, "email").trim();
        if (email.isEmpty() || opt(q, "password").isEmpty() || byEmail(email) != null) return done(false);
        JSONObject u = new JSONObject().put("_id", newId()).put("email", email).put("password", q.get("password"));
        if (!opt(q, "name").isEmpty()) u.put("name", q.get("name"));
        mUsers.put(u.getString("_id"), u);
        return done(true);
    }

    private Object login(HttpExchange ex, Map<String, String> q) throws JSONException {
        String email = opt(q, "login").trim();
        JSONObject u = byEmail(email);
        if (!opt(q, "password").isEmpty()) {
            if (u == null || !u.getString("password").equals(q.get("password"))) return done(false);
        } else {
            String key = !opt(q, "google_id").isEmpty() ? "google_id" : !opt(q, "facebook_id").isEmpty() ? "facebook_id" : null;
            if (key == null) return done(false);
            for (JSONObject other : mUsers.values()) if (q.get(key).equals(other.optString(key))) u = other;
            if (u == null) {
                if (email.isEmpty()) return done(false);
                u = new JSONObject().put("_id", newId()).put("email", email);
                mUsers.put(u.getString("_id"), u);
            }
            u.put(key, q.get(key));
            if (!u.has("name") && !opt(q, "name").isEmpty()) u.put("name", q.get("name"));
        }
        boolean first = !u.optBoolean("logged_in");
        u.put("logged_in", true).put("reg_id", opt(q, "reg_id"));
        record(u, "login", null, null);
        String sid = UUID.randomUUID().toString().replace("-", "");
        mSessions.put(sid, u.getString("_id"));
        ex.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Path=/; HttpOnly");
        return ok(new JSONObject().put("_id", oid(u.getString("_id"))).put("first_login", first));
    }

    private boolean same(JSONObject user, Map<String, String> q) throws JSONException {
        return q.get("id") == null || id(q.get("id")).equals(user.getString("_id"));
    }

    private boolean modifyUser(JSONObject u, Map<String, String> q) throws JSONException {
        JSONObject other = byEmail(q.get("email"));
        if (other != null && other != u) return false;
        for (String key : new String[]{"name", "email", "password", "birthday", "gender", "phone", "notifications"})
            if (!opt(q, key).isEmpty()) u.put(key, q.get(key).trim());
        return true;
    }

    private JSONObject userOut(JSONObject u) throws JSONException {
        int xp = xp(u);
        JSONObject out = new JSONObject().put("_id", oid(u.getString("_id"))).put("email", u.getString("email"))
                .put("level", 1 + xp / 100).put("xp", xp).put("xp_next_level", 100 - xp % 100);
        for (String key : new String[]{"name", "birthday", "gender", "phone", "notifications"})
            if (u.has(key)) out.put(key, u.get(key));
        return out;
    }

    private int xp(JSONObject u) {
        JSONArray actions = u.optJSONArray("actions");
        return u.optInt("xp") + XP_PER_ACTION * (actions == null ? 0 : actions.length());
    }

    private JSONObject byEmail(String email) {
        if (email == null) return null;
        for (JSONObject u : mUsers.values()) if (u.optString("email").equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    // ---- items ----

    private JSONObject feed(Map<String, String> q, JSONObject user) throws JSONException {
        Map<String, String> f = filters(q.get("filters"));
        boolean anyType = false;
        for (String t : TYPES) anyType |= f.containsKey(t);
        String placeId = f.containsKey("id") ? id(f.get("id")) : f.get("place_id");
        boolean favorites = isTrue(f.get("favorite"));
        String query = opt(q, "query").trim().toLowerCase();
        if (user != null && !query.isEmpty()) record(user, "search", null, q.get("query").trim());
        double[] here = location(q.get("location"));
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject item : mItems.values()) {
            String type = item.getString("type");
            if (anyType && !isTrue(f.get(type))) continue;
            if (placeId != null && !placeId.equals(item.optString("place"))) continue;
            if (favorites && (user == null || !has(user.optJSONArray("epic"), item.getString("_id")))) continue;
            if (!query.isEmpty() && !(item.getString("name") + "\n" + item.optString("description")).toLowerCase().contains(query)) continue;
            found.add(item);
        }
        if (here != null) found.sort(Comparator.comparingDouble(i -> km(here, where(i))));
        int start = Math.max(0, number(q.get("token"), 0)), max = Math.max(1, number(q.get("max_results"), 20));
        JSONArray results = new JSONArray();
        for (int i = start; i < Math.min(found.size(), start + max); i++) results.put(itemOut(found.get(i), user, here, false));
        JSONObject out = new JSONObject().put("results", results);
        if (start + max < found.size()) out.put("token", String.valueOf(start + max));
        return out;
    }

    private Object item(Map<String, String> q, JSONObject user) throws JSONException {
        JSONObject item = mItems.get(id(q.get("id")));
        if (item == null) return 404;
        if (user != null) record(user, "view", item, null);
        return ok(itemOut(item, user, location(q.get("location")), true));
    }

    /** The wire form of an item: a feed card, or (full) the place details with menu_list. */
    private JSONObject itemOut(JSONObject item, JSONObject user, double[] here, boolean full) throws JSONException {
        JSONObject out = new JSONObject(item.toString());
        out.remove("gallery");
        String id = item.getString("_id");
        out.put("_id", oid(id));
        JSONObject parent = mItems.get(item.optString("place"));
        if (parent != null) {
            out.put("place", oid(parent.getString("_id"))).put("place_name", parent.getString("name"));
            if (!out.has("directions") && parent.has("directions")) out.put("directions", parent.get("directions"));
        }
        double[] at = where(item);
        out.put("location", new JSONObject().put("lat", at[0]).put("long", at[1]));
        if (here != null) out.put("distance", String.format(Locale.US, "%.2f", km(here, at)));
        if (user != null) {
            JSONArray mine = new JSONArray();
            for (String kind : new String[]{"upvote", "downvote", "epic"}) if (has(user.optJSONArray(kind), id)) mine.put(kind);
            out.put("user_interaction", mine);
        }
        if (full) {
            JSONObject menu = new JSONObject();
            for (JSONObject child : mItems.values())
                if (id.equals(child.optString("place"))) menu.put(child.getString("type"), menu.optInt(child.getString("type")) + 1);
            if (item.has("gallery")) menu.put("gallery", item.getJSONArray("gallery").length());
            out.put("menu_list", menu);
        }
        return out;
    }

    private double[] where(JSONObject item) {
        JSONObject loc = item.optJSONObject("location");
        if (loc == null) loc = mItems.get(item.optString("place")).optJSONObject("location");
        return new double[]{loc.optDouble("lat"), loc.optDouble("long")};
    }

    private Object vote(String kind, Map<String, String> q, JSONObject user) throws JSONException {
        JSONObject item = mItems.get(id(q.get("item_id")));
        if (user == null || item == null) return done(false);
        flip(user, item, kind);
        String other = kind.equals("upvote") ? "downvote" : kind.equals("downvote") ? "upvote" : null;
        if (other != null && has(user.optJSONArray(kind), item.getString("_id")) && has(user.optJSONArray(other), item.getString("_id")))
            flip(user, item, other);
        record(user, kind, item, null);
        return done(true);
    }

    private void flip(JSONObject user, JSONObject item, String kind) throws JSONException {
        String id = item.getString("_id");
        boolean was = has(user.optJSONArray(kind), id);
        user.put(kind, toggle(user.optJSONArray(kind), id));
        JSONObject counts = item.getJSONObject("interaction");
        counts.put(kind, Math.max(0, counts.optInt(kind) + (was ? -1 : 1)));
    }

    private Object gallery(Map<String, String> q) throws JSONException {
        JSONObject place = mItems.get(id(filters(q.get("filters")).get("id")));
        JSONArray all = place == null ? new JSONArray() : place.optJSONArray("gallery");
        if (all == null) all = new JSONArray();
        int start = Math.max(0, number(q.get("start"), 0)), max = Math.max(1, number(q.get("max_results"), 20));
        JSONArray results = new JSONArray();
        for (int i = start; i < Math.min(all.length(), start + max); i++) results.put(all.get(i));
        return ok(new JSONObject().put("results", results).put("total", all.length()));
    }

    // ---- user activity ----

    private void record(JSONObject user, String action, JSONObject item, String itemName) throws JSONException {
        JSONObject a = new JSONObject().put("action", action).put("time", now());
        if (item != null) a.put("item", item.getString("_id")).put("item_name", item.getString("name"));
        if (itemName != null) a.put("item_name", itemName);
        if (!user.has("actions")) user.put("actions", new JSONArray());
        user.getJSONArray("actions").put(a);
    }

    private JSONObject history(JSONObject user, Map<String, String> q) throws JSONException {
        JSONArray actions = user.optJSONArray("actions"), page = new JSONArray();
        int n = actions == null ? 0 : actions.length(), start = Math.max(0, number(q.get("start"), 0));
        for (int i = n - 1 - start; i >= 0 && i > n - 1 - start - PAGE; i--) {
            JSONObject a = actions.getJSONObject(i);
            JSONObject out = new JSONObject().put("action", a.getString("action"))
                    .put("time_stamp", new JSONObject().put("$date", a.getLong("time")));
            if (a.has("item")) out.put("item", oid(a.getString("item")));
            if (a.has("item_name")) out.put("item_name", a.getString("item_name"));
            page.put(out);
        }
        return new JSONObject().put("server_time", now()).put("actions", page).put("total", n);
    }

    private JSONObject achievements(JSONObject user) throws JSONException {
        Map<String, Integer> totals = new TreeMap<>();
        JSONArray actions = user.optJSONArray("actions");
        for (int i = 0; actions != null && i < actions.length(); i++)
            totals.merge(actions.getJSONObject(i).getString("action"), 1, Integer::sum);
        JSONArray results = new JSONArray();
        for (Map.Entry<String, Integer> e : totals.entrySet())
            results.put(new JSONObject().put("_id", e.getKey()).put("total", e.getValue()));
        return new JSONObject().put("results", results).put("total", results.length());
    }

    private JSONObject ladder(JSONObject user, Map<String, String> q) throws JSONException {
        List<JSONObject> ranked = new ArrayList<>(mUsers.values());
        ranked.sort(Comparator.comparingInt(u -> -xp(u)));
        JSONArray top = new JSONArray();
        JSONObject me = null;
        int start = Math.max(0, number(q.get("start"), 0));
        for (int i = 0; i < ranked.size(); i++) {
            JSONObject u = ranked.get(i), out = userOut(u);
            JSONObject r = new JSONObject().put("_id", out.get("_id")).put("email", out.get("email"))
                    .put("level", out.get("level")).put("xp", out.get("xp")).put("rank", i + 1).putOpt("name", u.opt("name"));
            if (u == user) me = r;
            if (i >= start && i < start + PAGE) top.put(r);
        }
        return new JSONObject().put("me", me).put("top", top).put("total", ranked.size());
    }

    private JSONObject notifications(JSONObject user, Map<String, String> q) throws JSONException {
        JSONArray followed = user.optJSONArray("epic"), page = new JSONArray();
        int n = followed == null ? 0 : followed.length(), start = Math.max(0, number(q.get("start"), 0));
        for (int i = start; i < Math.min(n, start + PAGE); i++) {
            JSONObject item = mItems.get(followed.getString(i));
            page.put(new JSONObject().put("name", item.getString("name")).put("item", oid(item.getString("_id")))
                    .put("status", has(user.optJSONArray("muted"), item.getString("_id")) ? "disabled" : "enabled"));
        }
        return new JSONObject().put("notifications", page).put("total", n);
    }

    // ---- taxi ----

    private Object createTaxi(Map<String, String> q, JSONObject user) throws JSONException {
        if (user == null) return done(false);
        Matcher lat = Pattern.compile("'lat'\\s*:\\s*([-+0-9.eE]+)").matcher(opt(q, "initial_location"));
        Matcher lng = Pattern.compile("'long'\\s*:\\s*([-+0-9.eE]+)").matcher(opt(q, "initial_location"));
        if (!lat.find() || !lng.find()) return done(false);
        double[] at = {Double.parseDouble(lat.group(1)), Double.parseDouble(lng.group(1))};
        JSONObject centre = mData.getJSONObject("center");
        boolean covered = km(at, new double[]{centre.getDouble("lat"), centre.getDouble("long")}) <= mData.getDouble("coverage_km");
        JSONObject request = new JSONObject().put("_id", newId()).put("user", user.getString("_id"))
                .put("state", covered ? "sent" : "canceled").put("payment_method", opt(q, "payment_method"))
                .put("wheelchair", isTrue(q.get("wheelchair"))).put("annotation", opt(q, "annotation"))
                .put("initial_location", new JSONObject().put("lat", at[0]).put("long", at[1])).put("time", now());
        mTaxi.put(request.getString("_id"), request);
        record(user, "request_taxi", null, null);
        if (!covered) return new JSONObject().put("success", false).put("exception", OUT_OF_AREA);
        return ok(oid(request.getString("_id")));
    }

    private Object taxiStep(JSONObject user, Map<String, String> q) throws JSONException {
        JSONObject r = mTaxi.get(id(q.get("id")));
        if (r == null || !r.getString("user").equals(user.getString("_id"))) return 404;
        switch (r.getString("state")) {
            case "sent": r.put("state", "pending"); break;
            case "pending":
                JSONObject driver = freeDriver(r.getBoolean("wheelchair"));
                if (driver == null) r.put("state", "timed_out");
                else r.put("state", "accepted").put("driver_details", new JSONObject()
                        .put("taxi_license_plate", driver.getString("taxi_license_plate")).put("name", driver.getString("name")));
                break;
            case "accepted": r.put("state", "arrived"); break;
        }
        return ok(new JSONObject().put("_id", oid(r.getString("_id"))).put("state", r.getString("state"))
                .putOpt("driver_details", r.optJSONObject("driver_details")));
    }

    private JSONObject freeDriver(boolean wheelchair) throws JSONException {
        JSONArray drivers = mData.getJSONArray("drivers");
        next:
        for (int i = 0; i < drivers.length(); i++) {
            JSONObject d = drivers.getJSONObject(i);
            if (wheelchair && !d.getBoolean("wheelchair")) continue;
            for (JSONObject r : mTaxi.values())
                if (r.has("driver_details") && r.getString("state").matches("accepted|arrived|in_transit")
                        && r.getJSONObject("driver_details").getString("taxi_license_plate").equals(d.getString("taxi_license_plate")))
                    continue next;
            return d;
        }
        return null;
    }

    private Object changeTaxi(String route, Map<String, String> q, JSONObject user) throws JSONException {
        JSONObject r = mTaxi.get(id(q.get("id")));
        if (user == null || r == null || !r.getString("user").equals(user.getString("_id"))) return done(false);
        if (route.startsWith("PUT")) {
            if (!opt(q, "state").matches("canceled|in_transit|finished")) return done(false);
            r.put("state", q.get("state"));
        } else {
            mFeedback.put(new JSONObject().put("request", r.getString("_id")).put("rating", number(q.get("rating"), 0))
                    .put("comment", opt(q, "comment")).put("cancel_reason", opt(q, "cancel_reason")).put("time", now()));
        }
        return done(true);
    }

    // ---- helpers ----

    private JSONObject dump() throws JSONException {
        return new JSONObject().put("users", new JSONArray(mUsers.values())).put("items", new JSONArray(mItems.values()))
                .put("reports", mReports).put("taxi_requests", new JSONArray(mTaxi.values())).put("feedback", mFeedback)
                .put("password_resets", mResets).put("drivers", mData.getJSONArray("drivers"));
    }

    private static JSONObject ok(Object response) throws JSONException {
        return new JSONObject().put("success", true).putOpt("response", response);
    }

    private static JSONObject done(boolean success) throws JSONException {
        return new JSONObject().put("success", success);
    }

    private static JSONObject oid(String hex) throws JSONException {
        return new JSONObject().put("$oid", hex);
    }

    /** Strips the "oid" the app puts before ids. */
    private static String id(String value) {
        return value == null ? "" : value.startsWith("oid") ? value.substring(3).trim() : value.trim();
    }

    private String newId() {
        return String.format("%08x%016x", System.currentTimeMillis() / 1000, ++mSeq);
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    private static String opt(Map<String, String> q, String key) {
        return q.get(key) == null ? "" : q.get(key);
    }

    private static boolean isTrue(String value) {
        return value != null && value.trim().equalsIgnoreCase("true");
    }

    private static int number(String value, int fallback) {
        try {
            return (int) Double.parseDouble(value.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static boolean has(JSONArray array, String value) {
        for (int i = 0; array != null && i < array.length(); i++) if (value.equals(array.optString(i))) return true;
        return false;
    }

    private static JSONArray toggle(JSONArray array, String value) {
        JSONArray out = new JSONArray();
        for (int i = 0; array != null && i < array.length(); i++) if (!value.equals(array.optString(i))) out.put(array.optString(i));
        if (!has(array, value)) out.put(value);
        return out;
    }

    /** "lat,lng" (Double.toString form); null when absent or unreadable. */
    private static double[] location(String value) {
        try {
            String[] parts = value.split(",");
            return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Python-style {'place':True,'id':'oid...'} into key -> value with the quotes dropped. */
    private static Map<String, String> filters(String value) {
        Map<String, String> out = new HashMap<>();
        if (value == null) return out;
        for (String pair : value.replaceAll("[{}]", "").split(",")) {
            String[] kv = pair.split(":", 2);
            if (kv.length == 2) out.put(kv[0].replace("'", "").replace("\"", "").trim(), kv[1].replace("'", "").replace("\"", "").trim());
        }
        return out;
    }

    private static double km(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    /** Form bodies and query strings; a key without "=" gets "". */
    private static Map<String, String> params(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            out.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return out;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | IOException e) {
            return s;
        }
    }

    /** The session id inside a Cookie header that may also carry "; Path=/; HttpOnly". */
    private static String sid(String cookie) {
        if (cookie == null) return null;
        for (String part : cookie.split(";")) if (part.trim().startsWith("sid=")) return part.trim().substring(4);
        return null;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
