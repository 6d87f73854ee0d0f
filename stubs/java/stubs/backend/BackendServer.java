// Stands in for the school-bus backend the app talks to (its JSON service under the host names the
// app names, its places service) and for the two reverse geocoders it asks (Nominatim's
// /reverse.php and Google's /maps/api/geocode/json). One in-process server on the JDK's HTTP
// server, routed by path; LocalHttps hands the app's https URLs to it. State is loaded from
// backend-data.json beside this class and kept in memory while it runs; every reply is computed
// from that state, the request and the clock.
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BackendServer {

    static final int PICKUP = 16384, DROP = 32768;
    static final int REACHED_NEAR = 4096, LEFT_STOP = 8192;
    static final long OTP_VALID_MILLIS = 5 * 60 * 1000L;
    static final String JSON_TYPE = "application/json; charset=utf-8";

    private HttpServer server;
    private ExecutorService executor;
    private volatile Clock clock = Clock.systemDefaultZone();
    private final SecureRandom random = new SecureRandom();

    private final JSONObject school;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> students = new LinkedHashMap<>();
    private final Map<Integer, Route> routes = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> ownStops = new LinkedHashMap<>();
    private final List<JSONObject> messages = new ArrayList<>();
    private final List<Place> places = new ArrayList<>();
    private int nextOwnStopId = 1;

    private final Map<String, String> sessions = new HashMap<>();          // sessionid -> username
    private final Set<String> csrfTokens = new LinkedHashSet<>();
    private final Map<String, Otp> otps = new HashMap<>();                 // username#type -> otp
    private final List<Mark> marks = new ArrayList<>();
    private final Map<String, Map<Integer, Set<Integer>>> alertSettings = new HashMap<>();
    private final Map<String, String[]> pushTokens = new LinkedHashMap<>(); // machine -> {user, token}

    static final class User {
        String username, password, name;
        int type;
        List<Integer> routes = new ArrayList<>();
    }

    static final class Stop {
        int id;
        String name;
        double lat, lng, radius;
    }

    static final class Route {
        int id, zOffset;
        String number;
        int pickupStart, pickupEnd, dropStart, dropEnd;   // seconds of the route's local day
        List<Stop> stops = new ArrayList<>();
        JSONObject bus;
    }

    static final class Place {
        double lat, lng;
        String address;
        boolean known;
    }

    static final class Otp {
        String code;
        long expires;
    }

    static final class Mark {
        int student, route, stop, type, subtype, year, month, day, hhmm;
        long timestamp;
    }

    /** A failure: status 200 answers {"error": true, "error_msg": msg}, others an HTML page. */
    static final class Fail extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }

        Fail(String message) {
            this(200, message);
        }
    }

    static final class Call {
        String method, path;
        Map<String, String> params = new HashMap<>();
        Map<String, String> cookies = new HashMap<>();
        List<String> setCookies = new ArrayList<>();
    }

    private BackendServer(JSONObject data) throws JSONException {
        JSONObject s = data.getJSONObject("school");
        school = new JSONObject();
        school.put("name", s.getString("name"));
        school.put("ti_name", s.getString("contact_person"));
        school.put("ti_phone", s.getString("phone"));
        school.put("ti_email", s.getString("email"));
        JSONArray a = data.getJSONArray("users");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            User u = new User();
            u.username = o.getString("username");
            u.password = o.getString("password");
            u.type = o.getInt("type");
            u.name = o.optString("name", u.username);
            JSONArray r = o.optJSONArray("routes");
            for (int j = 0; r != null && j < r.length(); j++) {
                u.routes.add(r.getInt(j));
            }
            users.put(u.username, u);
        }
        a = data.getJSONArray("routes");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Route r = new Route();
            r.id = o.getInt("id");
            r.number = o.getString("number");
            r.pickupStart = secondsOfDay(o.getString("pickup_start"));
            r.pickupEnd = secondsOfDay(o.getString("pickup_end"));
            r.dropStart = secondsOfDay(o.getString("drop_start"));
            r.dropEnd = secondsOfDay(o.getString("drop_end"));
            r.zOffset = o.getInt("z_offset");
            r.bus = o.getJSONObject("bus");
            JSONArray st = o.getJSONArray("stops");
            for (int j = 0; j < st.length(); j++) {
                JSONObject so = st.getJSONObject(j);
                Stop stop = new Stop();
                stop.id = so.getInt("id");
                stop.name = so.getString("name");
                stop.lat = so.getDouble("lat");
                stop.lng = so.getDouble("lng");
                stop.radius = so.optDouble("radius", 50);
                r.stops.add(stop);
            }
            routes.put(r.id, r);
        }
        a = data.getJSONArray("students");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            students.put(o.getInt("id"), o);
        }
        a = data.getJSONArray("own_stops");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            ownStops.put(o.getInt("id"), o);
            nextOwnStopId = Math.max(nextOwnStopId, o.getInt("id") + 1);
        }
        a = data.getJSONArray("messages");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            o.put("timestamp", java.time.OffsetDateTime.parse(o.getString("time")).toInstant().toEpochMilli());
            messages.add(o);
        }
        a = data.getJSONArray("places");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Place p = new Place();
            p.lat = o.getDouble("lat");
            p.lng = o.getDouble("lng");
            p.address = o.getString("address");
            p.known = true;
            places.add(p);
        }
    }

    public static BackendServer start() throws IOException {
        JSONObject data;
        try (InputStream in = BackendServer.class.getResourceAsStream("backend-data.json")) {
            if (in == null) {
                throw new IOException("backend-data.json is not on the class path beside stubs.backend.BackendServer");
            }
            data = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("backend-data.json: " + e.getMessage(), e);
        }
        BackendServer backend;
        try {
            backend = new BackendServer(data);
        } catch (JSONException e) {
            throw new IOException("backend-data.json: " + e.getMessage(), e);
        }
        backend.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        backend.server.createContext("/", backend::handle);
        backend.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-backend");
            t.setDaemon(true);
            return t;
        });
        backend.server.setExecutor(backend.executor);
        backend.server.start();
        LocalHttps.install(backend.port());
        return backend;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        if (String.valueOf(port()).equals(System.getProperty(LocalHttps.PORT_PROPERTY))) {
            System.clearProperty(LocalHttps.PORT_PROPERTY);
        }
    }

    public void setClock(Clock clock) {
        this.clock = clock;
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String type = JSON_TYPE;
        String body;
        Call call = new Call();
        try {
            call.method = exchange.getRequestMethod();
            call.path = exchange.getRequestURI().getPath();
            parseForm(exchange.getRequestURI().getRawQuery(), call.params);
            byte[] in = readAll(exchange.getRequestBody());
            if (in.length > 0) {
                parseForm(new String(in, StandardCharsets.UTF_8), call.params);
            }
            List<String> cookieHeaders = exchange.getRequestHeaders().get("Cookie");
            if (cookieHeaders != null) {
                for (String header : cookieHeaders) {
                    for (String part : header.split("[;,]")) {
                        int eq = part.indexOf('=');
                        String name = eq < 0 ? "" : part.substring(0, eq).trim();
                        if (!name.isEmpty() && !name.startsWith("$")) {
                            call.cookies.put(name, part.substring(eq + 1).trim().replace("\"", ""));
                        }
                    }
                }
            }
            synchronized (this) {
                Object out;
                try {
                    out = dispatch(call);
                } catch (Fail f) {
                    if (f.status != 200) {
                        throw f;
                    }
                    out = error(f.getMessage());
                }
                body = out.toString();
                if (!csrfTokens.contains(call.cookies.get("csrftoken"))
                        && call.setCookies.stream().noneMatch(c -> c.startsWith("csrftoken="))) {
                    newCsrfToken(call);
                }
            }
        } catch (Fail f) {
            status = f.status;
            type = "text/html; charset=utf-8";
            body = htmlPage(status, f.getMessage());
        } catch (Exception e) {
            status = 500;
            type = "text/html; charset=utf-8";
            body = htmlPage(status, "Server error: " + e);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        for (String cookie : call.setCookies) {
            exchange.getResponseHeaders().add("Set-Cookie", cookie);
        }
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String htmlPage(int status, String message) {
        String title = status == 404 ? "Not Found" : status == 405 ? "Method Not Allowed"
                : status == 400 ? "Bad Request" : "Server Error";
        String text = message.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<!DOCTYPE html><html><head><title>" + status + " " + title + "</title></head><body><h1>"
                + title + "</h1><p>" + text + "</p></body></html>";
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("error", true).put("error_msg", message);
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("error", false);
    }

    private String newToken() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            sb.append(Character.forDigit(random.nextInt(16), 16));
        }
        return sb.toString();
    }

    private void newCsrfToken(Call call) {
        String token = newToken();
        csrfTokens.add(token);
        call.setCookies.add("csrftoken=" + token + "; Path=/");
    }

    private User sessionUser(Call call) {
        String name = sessions.get(call.cookies.get("sessionid"));
        return name == null ? null : users.get(name);
    }

    private User needUser(Call call) throws Fail {
        User user = sessionUser(call);
        if (user == null) {
            throw new Fail("AUTH");
        }
        return user;
    }

    private static void needPost(Call call) throws Fail {
        if (!"POST".equals(call.method)) {
            throw new Fail(405, "Method " + call.method + " is not allowed for " + call.path);
        }
    }

    private static int intSegment(String[] seg, int i) throws Fail {
        try {
            return Integer.parseInt(seg[i]);
        } catch (RuntimeException e) {
            throw new Fail(404, "The requested URL was not found on this server.");
        }
    }

    // ---------------------------------------------------------------- routing

    private Object dispatch(Call call) throws Exception {
        String path = call.path;
        if (path.equals("/reverse.php")) {
            return nominatim(call);
        }
        if (path.equals("/maps/api/geocode/json")) {
            return googleGeocode(call);
        }
        if (path.equals("/places/insert/")) {
            return insertPlace(call);
        }
        if (!path.startsWith("/json/")) {
            throw new Fail(404, "The requested URL " + path + " was not found on this server.");
        }
        String[] seg = path.substring(6).split("/");
        String key = seg[0].equals("student") ? seg[0] : seg[0] + (seg.length > 1 ? "/" + seg[1] : "");
        switch (key) {
            case "login":
                return "POST".equals(call.method) ? passwordLogin(call) : loginProbe(call);
            case "logout":
                return logout(call);
            case "otp/generate":
                return generateOtp(seg);
            case "otp/perform":
                needPost(call);
                return seg.length > 2 && seg[2].equals("2") ? resetPassword(call) : otpLogin(call, seg);
            case "students":
            case "route/students":
                return studentList(needUser(call));
            case "student":
                return new JSONObject().put("error", false)
                        .put("student", studentJson(studentOf(needUser(call), intSegment(seg, 1)), true));
            case "attendant/routesstops":
                return attendantRoutes(needUser(call));
            case "attendant/students":
                return routeStudents(needUser(call), seg);
            case "attendance/set":
            case "attendance/unset":
                needPost(call);
                return setAttendance(needUser(call), call, seg);
            case "attendance/get":
                return attendanceCalendar(studentOf(needUser(call), intSegment(seg, 3)));
            case "history/alert":
                return alertHistory(needUser(call), call, intSegment(seg, 2));
            case "history/message":
                return messageHistory(needUser(call));
            case "history/boarddeboard":
                return boardingHistory(studentOf(needUser(call), intSegment(seg, 2)));
            case "fcm/insert":
            case "fcm/delete":
                return pushToken(needUser(call), call, seg[1].equals("insert"));
            case "stops":
                return new JSONObject().put("error", false).put("stops", ownStopsOf(needUser(call)));
            case "stop/save":
                return saveOwnStop(needUser(call), call, seg.length > 2 ? intSegment(seg, 2) : 0);
            case "stop/delete":
                return deleteOwnStop(needUser(call), seg.length > 2 ? intSegment(seg, 2) : 0);
            case "alerts/settings":
                return seg.length > 2 && seg[2].equals("save") ? saveAlertSettings(needUser(call), call)
                        : alertSettings(needUser(call));
            default:
                if (key.startsWith("route/") && seg.length > 2 && seg[2].equals("stops")) {
                    return routeStops(needUser(call), intSegment(seg, 1));
                }
                throw new Fail(404, "The requested URL " + path + " was not found on this server.");
        }
    }

    // ---------------------------------------------------------------- login, OTP, logout

    private JSONObject loginProbe(Call call) throws JSONException {
        User user = sessionUser(call);
        if (user == null) {
            return new JSONObject().put("login", "NOT_LOGGED_IN");
        }
        return new JSONObject().put("login", "SUCCESS").put("type", user.type).put("username", user.username);
    }

    private static boolean allowed(User user) {
        return user.type == 1 || user.type == 2;
    }

    private void openSession(Call call, User user) {
        String id = newToken();
        sessions.put(id, user.username);
        call.setCookies.add("sessionid=" + id + "; Path=/");
        newCsrfToken(call);
    }

    private JSONObject passwordLogin(Call call) throws JSONException {
        User user = users.get(call.params.getOrDefault("username", ""));
        if (user == null || !user.password.equals(call.params.get("password"))) {
            return new JSONObject().put("login", "INVALID");
        }
        if (!allowed(user)) {
            return new JSONObject().put("login", "UNAUTH");
        }
        openSession(call, user);
        return new JSONObject().put("login", "SUCCESS").put("type", user.type);
    }

    private JSONObject logout(Call call) throws JSONException {
        String id = call.cookies.get("sessionid");
        if (id != null) {
            sessions.remove(id);
            call.setCookies.add("sessionid=; Max-Age=0; Path=/");
        }
        return new JSONObject().put("result", "SUCCESS");
    }

    private JSONObject generateOtp(String[] seg) throws Exception {
        String type = seg.length > 2 ? seg[2] : "";
        if (!type.equals("1") && !type.equals("2")) {
            throw new Fail("Invalid OTP type");
        }
        if (seg.length < 4 || seg[3].isEmpty()) {
            throw new Fail("User ID is required");
        }
        User user = users.get(seg[3]);
        if (user == null) {
            throw new Fail("User not found");
        }
        if (type.equals("1") && !allowed(user)) {
            throw new Fail("This account cannot sign in to the app");
        }
        Otp otp = new Otp();
        otp.code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        otp.expires = clock.millis() + OTP_VALID_MILLIS;
        otps.put(user.username + "#" + type, otp);
        System.out.println("SMS to " + user.username + ": OTP " + otp.code + " for "
                + (type.equals("1") ? "login" : "password reset") + ", valid for 5 minutes");
        return ok();
    }

    private boolean takeOtp(User user, String type, String code) {
        Otp otp = otps.get(user.username + "#" + type);
        if (otp == null || clock.millis() > otp.expires || !otp.code.equals(code)) {
            return false;
        }
        otps.remove(user.username + "#" + type);
        return true;
    }

    private JSONObject otpLogin(Call call, String[] seg) throws Exception {
        if (seg.length < 3 || !seg[2].equals("1")) {
            throw new Fail(404, "The requested URL " + call.path + " was not found on this server.");
        }
        User user = users.get(call.params.getOrDefault("username", ""));
        if (user == null) {
            throw new Fail("User not found");
        }
        if (!takeOtp(user, "1", call.params.get("otp"))) {
            throw new Fail("Invalid or expired OTP");
        }
        if (!allowed(user)) {
            throw new Fail("This account cannot sign in to the app");
        }
        openSession(call, user);
        return ok().put("type", user.type);
    }

    private JSONObject resetPassword(Call call) throws Exception {
        User user = users.get(call.params.getOrDefault("username", ""));
        String p1 = call.params.getOrDefault("password1", ""), p2 = call.params.getOrDefault("password2", "");
        if (user == null) {
            throw new Fail("User not found");
        }
        if (p1.isEmpty()) {
            throw new Fail("A new password is required");
        }
        if (!p1.equals(p2)) {
            throw new Fail("Passwords do not match");
        }
        if (!takeOtp(user, "2", call.params.get("otp"))) {
            throw new Fail("Invalid or expired OTP");
        }
        user.password = p1;
        return ok();
    }

    // ---------------------------------------------------------------- students and routes

    private List<Integer> routesOf(User user) {
        if (user.type == 1) {
            return user.routes;
        }
        List<Integer> ids = new ArrayList<>();
        for (JSONObject s : students.values()) {
            if (user.username.equals(s.optString("parent")) && !ids.contains(s.optInt("route"))) {
                ids.add(s.optInt("route"));
            }
        }
        return ids;
    }

    private List<JSONObject> studentsOf(User user) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject s : students.values()) {
            boolean mine = user.type == 1 ? user.routes.contains(s.optInt("route"))
                    : user.username.equals(s.optString("parent"));
            if (mine) {
                list.add(s);
            }
        }
        return list;
    }

    private JSONObject studentOf(User user, int id) throws Fail {
        JSONObject s = students.get(id);
        if (s == null || !studentsOf(user).contains(s)) {
            throw new Fail("Student not found");
        }
        return s;
    }

    private Route routeOf(User user, int id) throws Fail {
        Route r = routes.get(id);
        if (r == null || !routesOf(user).contains(id)) {
            throw new Fail("Route not found");
        }
        return r;
    }

    private JSONObject studentList(User user) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject s : studentsOf(user)) {
            list.put(studentJson(s, true));
        }
        return ok().put("school", school).put("students", list);
    }

    private JSONObject studentJson(JSONObject s, boolean withRoute) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", s.getInt("id"));
        o.put("tag_id", Long.parseLong(s.getString("tag"), 16));
        o.put("roll_number", s.getString("roll_number"));
        o.put("name", s.getString("name"));
        o.put("class", s.getString("class"));
        o.put("class_teacher", s.getString("class_teacher"));
        o.put("contact", s.getLong("contact"));
        o.put("admission_number", s.getString("admission_number"));
        if (withRoute) {
            o.put("route", routeJson(routes.get(s.getInt("route"))));
        }
        return o;
    }

    private JSONObject routeJson(Route r) throws JSONException {
        long now = clock.millis();
        JSONObject o = new JSONObject();
        o.put("id", r.id);
        o.put("number", r.number);
        o.put("route_time", currentTrip(r, now / 1000) != null);
        o.put("pickup_start", hhmmss(r.pickupStart));
        o.put("pickup_end", hhmmss(r.pickupEnd));
        o.put("drop_start", hhmmss(r.dropStart));
        o.put("drop_end", hhmmss(r.dropEnd));
        o.put("z_offset", r.zOffset);
        JSONObject v = new JSONObject();
        v.put("id", r.bus.getInt("id"));
        v.put("name", r.bus.getString("name"));
        v.put("type", r.bus.getString("type"));
        v.put("category", r.bus.getString("category"));
        v.put("charging", false);
        v.put("device", r.bus.getJSONObject("device"));
        double[] state = busState(r, now / 1000.0);
        JSONObject location = new JSONObject();
        location.put("latlng", new JSONObject().put("lat", state[0]).put("lng", state[1]));
        Place near = nearestPlace(state[0], state[1]);
        location.put("address", near != null && distance(near.lat, near.lng, state[0], state[1]) <= 100 ? near.address : "");
        location.put("speed", state[2]);
        location.put("course", state[3]);
        location.put("status", (int) state[4]);
        location.put("power", state[4] > 1);
        location.put("timestamp", now);
        v.put("location", location);
        o.put("vehicle", v);
        return o;
    }

    private JSONArray stopsJson(Route r) throws JSONException {
        JSONArray a = new JSONArray();
        for (Stop s : r.stops) {
            a.put(new JSONObject().put("fenceId", s.id).put("fenceName", s.name).put("radius", s.radius)
                    .put("center", new JSONObject().put("lat", s.lat).put("lng", s.lng)));
        }
        return a;
    }

    private JSONObject attendantRoutes(User user) throws Exception {
        if (user.type != 1) {
            throw new Fail("Not an attendant account");
        }
        JSONArray data = new JSONArray();
        for (int id : user.routes) {
            Route r = routes.get(id);
            JSONObject o = routeJson(r);
            o.remove("vehicle");
            data.put(o.put("stops", stopsJson(r)));
        }
        return ok().put("data", data);
    }

    private JSONObject routeStudents(User user, String[] seg) throws Exception {
        if (seg.length < 4 || !seg[2].equals("route")) {
            throw new Fail(404, "The requested URL was not found on this server.");
        }
        Route r = routeOf(user, intSegment(seg, 3));
        JSONArray list = new JSONArray();
        for (JSONObject s : students.values()) {
            if (s.getInt("route") == r.id) {
                list.put(studentJson(s, false));
            }
        }
        return ok().put("students", list);
    }

    private JSONObject routeStops(User user, int routeId) throws Exception {
        Route r = routeOf(user, routeId);
        JSONArray map = new JSONArray();
        for (Stop s : r.stops) {
            map.put(s.id);
        }
        return ok().put("data", new JSONObject().put("stops", stopsJson(r)).put("route_map", map));
    }

    // ---------------------------------------------------------------- bus motion from the clock

    /** {startEpochSecond, durationSeconds, pickup ? 1 : 0} of the trip running at t, or null. */
    private static long[] currentTrip(Route r, long t) {
        long local = t + r.zOffset * 60L;
        long day = Math.floorDiv(local, 86400L);
        long sod = Math.floorMod(local, 86400L);
        if (r.pickupStart <= sod && sod <= r.pickupEnd) {
            return trip(r, day, true);
        }
        if (r.dropStart <= sod && sod <= r.dropEnd) {
            return trip(r, day, false);
        }
        return null;
    }

    private static long[] trip(Route r, long day, boolean pickup) {
        int start = pickup ? r.pickupStart : r.dropStart, end = pickup ? r.pickupEnd : r.dropEnd;
        return new long[] {day * 86400L + start - r.zOffset * 60L, end - start, pickup ? 1 : 0};
    }

    private static Stop stopAt(Route r, long[] trip, int i) {
        return r.stops.get(trip[2] == 1 ? i : r.stops.size() - 1 - i);
    }

    /**
     * {lat, lng, speed km/h, course degrees, status}. Outside both windows the bus stands at the first
     * stop (status 1, stopped). On a trip it goes stop to stop in trip order (pickup: first to last,
     * drop: back): each leg takes an equal share of the window, the first fifth of it waiting at the
     * stop with the engine on (status 3), the rest driving (status 4).
     */
    private static double[] busState(Route r, double t) {
        long[] trip = currentTrip(r, (long) Math.floor(t));
        Stop first = r.stops.get(0);
        if (trip == null || r.stops.size() < 2) {
            return new double[] {first.lat, first.lng, 0, 0, trip == null ? 1 : 3};
        }
        int legs = r.stops.size() - 1;
        double leg = (double) trip[1] / legs;
        double elapsed = t - trip[0];
        int k = Math.min((int) (elapsed / leg), legs - 1);
        double f = (elapsed - k * leg) / leg;
        Stop a = stopAt(r, trip, k), b = stopAt(r, trip, k + 1);
        double course = Math.round(bearing(a.lat, a.lng, b.lat, b.lng) * 10) / 10.0;
        if (f < 0.2) {
            return new double[] {a.lat, a.lng, 0, course, 3};
        }
        double p = (f - 0.2) / 0.8;
        if (p >= 1) {
            return new double[] {b.lat, b.lng, 0, course, 3};
        }
        double speed = distance(a.lat, a.lng, b.lat, b.lng) / (0.8 * leg) * 3.6;
        return new double[] {a.lat + (b.lat - a.lat) * p, a.lng + (b.lng - a.lng) * p,
                Math.round(speed * 10) / 10.0, course, 4};
    }

    /** Alerts of one trip in time order: {second, type, stop index in the route's list}. */
    private static List<long[]> tripEvents(Route r, long[] trip) {
        List<long[]> events = new ArrayList<>();
        int legs = r.stops.size() - 1;
        if (legs < 1) {
            return events;
        }
        double leg = (double) trip[1] / legs;
        events.add(new long[] {trip[0], REACHED_NEAR, r.stops.indexOf(stopAt(r, trip, 0))});
        for (int k = 0; k < legs; k++) {
            events.add(new long[] {trip[0] + Math.round(k * leg + 0.2 * leg), LEFT_STOP, r.stops.indexOf(stopAt(r, trip, k))});
            events.add(new long[] {trip[0] + Math.round((k + 0.9) * leg), REACHED_NEAR, r.stops.indexOf(stopAt(r, trip, k + 1))});
        }
        return events;
    }

    private JSONObject alertHistory(User user, Call call, int routeId) throws Exception {
        Route r = routeOf(user, routeId);
        long now = clock.millis() / 1000;
        long mask, start, end;
        try {
            mask = Long.parseLong(call.params.getOrDefault("alerts", String.valueOf(REACHED_NEAR | LEFT_STOP)));
            end = Math.min(now, Long.parseLong(call.params.getOrDefault("end", String.valueOf(now))));
            start = Math.max(end - 31 * 86400L, Long.parseLong(call.params.getOrDefault("start", String.valueOf(now - 7 * 86400L))));
        } catch (NumberFormatException e) {
            throw new Fail("Invalid alert filter");
        }
        List<long[]> found = new ArrayList<>();
        long firstDay = Math.floorDiv(start + r.zOffset * 60L, 86400L), lastDay = Math.floorDiv(end + r.zOffset * 60L, 86400L);
        for (long day = firstDay; day <= lastDay; day++) {
            for (boolean pickup : new boolean[] {true, false}) {
                for (long[] e : tripEvents(r, trip(r, day, pickup))) {
                    if (e[0] >= start && e[0] <= end && (e[1] & mask) != 0) {
                        found.add(e);
                    }
                }
            }
        }
        found.sort((x, y) -> Long.compare(y[0], x[0]));
        JSONArray list = new JSONArray();
        for (long[] e : found) {
            Stop s = r.stops.get((int) e[2]);
            list.put(new JSONObject().put("route", r.number).put("alert_type", (int) e[1]).put("timestamp", e[0])
                    .put("extra", new JSONObject().put("fence_id", s.id).put("fence_name", s.name)));
        }
        return ok().put("messages", list);
    }

    // ---------------------------------------------------------------- attendance

    private static boolean isTripType(int v) {
        return v == PICKUP || v == DROP;
    }

    private JSONObject setAttendance(User user, Call call, String[] seg) throws Exception {
        if (seg.length < 10 || !seg[2].equals("route")) {
            throw new Fail(404, "The requested URL " + call.path + " was not found on this server.");
        }
        if (user.type != 1) {
            throw new Fail("Not an attendant account");
        }
        // route/{route}/{subtype: 1 board, 2 deboard}/{type: pickup or drop}/{stop}/{year}/{month}/{day}/
        int routeId = intSegment(seg, 3), subtype = intSegment(seg, 4), type = intSegment(seg, 5), stopId = intSegment(seg, 6);
        if (!isTripType(type)) {
            throw new Fail("Invalid attendance type");
        }
        if (subtype != 1 && subtype != 2) {
            throw new Fail("Invalid attendance subtype");
        }
        Route r = routeOf(user, routeId);
        Stop stop = null;
        for (Stop s : r.stops) {
            if (s.id == stopId) {
                stop = s;
            }
        }
        if (stop == null) {
            throw new Fail("Stop is not on route " + r.number);
        }
        LocalDate date;
        try {
            date = LocalDate.of(intSegment(seg, 7), intSegment(seg, 8), intSegment(seg, 9));
        } catch (java.time.DateTimeException e) {
            throw new Fail("Invalid date");
        }
        JSONArray ids;
        try {
            ids = new JSONArray(call.params.getOrDefault("students", "[]"));
        } catch (JSONException e) {
            throw new Fail("Invalid student list");
        }
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < ids.length(); i++) {
            int id = ids.getInt(i);
            JSONObject s = students.get(id);
            if (s == null || s.getInt("route") != r.id) {
                throw new Fail("Student " + id + " is not on route " + r.number);
            }
            list.add(id);
        }
        boolean set = seg[1].equals("set");
        long now = clock.millis();
        long sod = Math.floorMod(now / 1000 + r.zOffset * 60L, 86400L);
        int count = 0;
        for (int id : list) {
            for (Iterator<Mark> it = marks.iterator(); it.hasNext(); ) {
                Mark m = it.next();
                if (m.student == id && m.type == type && m.subtype == subtype && m.year == date.getYear()
                        && m.month == date.getMonthValue() && m.day == date.getDayOfMonth()) {
                    it.remove();
                    if (!set) {
                        count++;
                    }
                }
            }
            if (set) {
                Mark m = new Mark();
                m.student = id;
                m.route = r.id;
                m.stop = stop.id;
                m.type = type;
                m.subtype = subtype;
                m.year = date.getYear();
                m.month = date.getMonthValue();
                m.day = date.getDayOfMonth();
                m.timestamp = now;
                m.hhmm = (int) (sod / 3600 * 100 + sod % 3600 / 60);
                marks.add(m);
                count++;
            }
        }
        return ok().put("count", count);
    }

    private JSONObject attendanceCalendar(JSONObject student) throws JSONException {
        Route r = routes.get(student.getInt("route"));
        int year = LocalDate.ofEpochDay(Math.floorDiv(clock.millis() / 1000 + r.zOffset * 60L, 86400L)).getYear();
        long[][][] flags = new long[2][12][31], times = new long[2][12][31];
        List<Mark> sorted = new ArrayList<>(marks);
        sorted.sort((x, y) -> Long.compare(x.timestamp, y.timestamp));
        for (Mark m : sorted) {
            if (m.student != student.getInt("id") || (m.year != year && m.year != year - 1)) {
                continue;
            }
            int slot = m.year % 2, mi = m.month - 1, di = m.day - 1;
            if ((flags[slot][mi][di] & m.type) == 0) {
                times[slot][mi][di] += m.type == PICKUP ? m.hhmm : m.hhmm * 10000L;
            }
            flags[slot][mi][di] |= m.type;
        }
        return ok().put("data", new JSONArray().put(toJson(flags)).put(toJson(times)));
    }

    private static JSONArray toJson(long[][][] cube) {
        JSONArray years = new JSONArray();
        for (long[][] months : cube) {
            JSONArray ms = new JSONArray();
            for (long[] days : months) {
                JSONArray ds = new JSONArray();
                for (long d : days) {
                    ds.put(d);
                }
                ms.put(ds);
            }
            years.put(ms);
        }
        return years;
    }

    private JSONObject boardingHistory(JSONObject student) throws JSONException {
        List<Mark> list = new ArrayList<>();
        for (Mark m : marks) {
            if (m.student == student.getInt("id")) {
                list.add(m);
            }
        }
        list.sort((x, y) -> Long.compare(y.timestamp, x.timestamp));
        JSONArray data = new JSONArray();
        for (Mark m : list) {
            Route r = routes.get(m.route);
            String stopName = "";
            for (Stop s : r.stops) {
                if (s.id == m.stop) {
                    stopName = s.name;
                }
            }
            data.put(new JSONObject().put("route", r.number).put("type", m.type).put("subtype", m.subtype)
                    .put("stop", stopName).put("timestamp", m.timestamp));
        }
        return ok().put("data", data);
    }

    // ---------------------------------------------------------------- messages, push, own stops, alerts

    private JSONObject messageHistory(User user) throws JSONException {
        List<Integer> mine = routesOf(user);
        long now = clock.millis();
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject m : messages) {
            int route = m.optInt("route");
            if (m.getLong("timestamp") <= now && (route == 0 || mine.contains(route))) {
                list.add(m);
            }
        }
        list.sort((x, y) -> Long.compare(y.optLong("timestamp"), x.optLong("timestamp")));
        JSONArray a = new JSONArray();
        for (JSONObject m : list) {
            int route = m.optInt("route");
            a.put(new JSONObject().put("title", m.getString("title")).put("message", m.getString("message"))
                    .put("route", route == 0 ? "All routes" : routes.get(route).number)
                    .put("timestamp", m.getLong("timestamp")));
        }
        return ok().put("messages", a);
    }

    private JSONObject pushToken(User user, Call call, boolean insert) throws Exception {
        String machine = call.params.getOrDefault("machine", "");
        if (insert) {
            String token = call.params.getOrDefault("token", "");
            if (token.isEmpty() || token.equals("null")) {
                throw new Fail("Token is required");
            }
            pushTokens.put(machine, new String[] {user.username, token});
        } else {
            pushTokens.remove(machine);
        }
        return ok().put("result", "SUCCESS");
    }

    private JSONArray ownStopsOf(User user) throws JSONException {
        JSONArray a = new JSONArray();
        for (JSONObject s : ownStops.values()) {
            if (user.username.equals(s.getString("user"))) {
                a.put(new JSONObject().put("id", s.getInt("id")).put("name", s.getString("name"))
                        .put("lat", s.getDouble("lat")).put("lng", s.getDouble("lng")).put("radius", s.getDouble("radius")));
            }
        }
        return a;
    }

    private JSONObject ownStop(User user, int id) throws Fail {
        JSONObject s = ownStops.get(id);
        if (s == null || !user.username.equals(s.optString("user"))) {
            throw new Fail("Stop not found");
        }
        return s;
    }

    private JSONObject saveOwnStop(User user, Call call, int id) throws Exception {
        String name = call.params.getOrDefault("name", "").trim();
        if (name.isEmpty()) {
            throw new Fail("Stop name is required");
        }
        double lat, lng, radius;
        try {
            lat = Double.parseDouble(call.params.get("lat"));
            lng = Double.parseDouble(call.params.get("lng"));
            radius = Double.parseDouble(call.params.getOrDefault("radius", "100"));
        } catch (RuntimeException e) {
            throw new Fail("Invalid stop location");
        }
        if (Math.abs(lat) > 90 || Math.abs(lng) > 180 || !(radius > 0)) {
            throw new Fail("Invalid stop location");
        }
        JSONObject stop = id > 0 ? ownStop(user, id) : new JSONObject().put("id", nextOwnStopId++).put("user", user.username);
        stop.put("name", name).put("lat", lat).put("lng", lng).put("radius", radius);
        ownStops.put(stop.getInt("id"), stop);
        return ok().put("result", ownStopsOf(user));
    }

    private JSONObject deleteOwnStop(User user, int id) throws Exception {
        ownStops.remove(ownStop(user, id).getInt("id"));
        return ok().put("result", ownStopsOf(user));
    }

    private static final int[] ALERT_KINDS = {REACHED_NEAR, LEFT_STOP};

    private Set<Integer> alertsOn(User user, int route) {
        Map<Integer, Set<Integer>> mine = alertSettings.get(user.username);
        Set<Integer> on = mine == null ? null : mine.get(route);
        if (on == null) {
            on = new LinkedHashSet<>();
            for (int kind : ALERT_KINDS) {
                on.add(kind);
            }
        }
        return on;
    }

    private JSONObject alertSettings(User user) throws JSONException {
        JSONArray kinds = new JSONArray()
                .put(new JSONObject().put("type", REACHED_NEAR).put("label", "Bus reached near your stop"))
                .put(new JSONObject().put("type", LEFT_STOP).put("label", "Bus left from stop"));
        JSONArray list = new JSONArray();
        for (int id : routesOf(user)) {
            Set<Integer> on = alertsOn(user, id);
            JSONArray flags = new JSONArray();
            for (int kind : ALERT_KINDS) {
                flags.put(on.contains(kind));
            }
            list.put(new JSONObject().put("id", id).put("number", routes.get(id).number).put("alerts", flags));
        }
        return ok().put("kinds", kinds).put("routes", list);
    }

    private JSONObject saveAlertSettings(User user, Call call) throws Exception {
        needPost(call);
        Map<Integer, Set<Integer>> parsed = new HashMap<>();
        try {
            JSONArray data = new JSONArray(call.params.getOrDefault("data", ""));
            for (int i = 0; i < data.length(); i++) {
                JSONObject o = data.getJSONObject(i);
                int route = o.getInt("route");
                if (!routesOf(user).contains(route)) {
                    throw new Fail("Route not found");
                }
                Set<Integer> on = new LinkedHashSet<>();
                JSONArray types = o.getJSONArray("alerts");
                for (int j = 0; j < types.length(); j++) {
                    int type = types.getInt(j);
                    if (type != REACHED_NEAR && type != LEFT_STOP) {
                        throw new Fail("Unknown alert type " + type);
                    }
                    on.add(type);
                }
                parsed.put(route, on);
            }
        } catch (JSONException e) {
            throw new Fail("Invalid alert settings");
        }
        alertSettings.computeIfAbsent(user.username, k -> new HashMap<>()).putAll(parsed);
        return ok();
    }

    // ---------------------------------------------------------------- places and geocoders

    private JSONObject insertPlace(Call call) throws Exception {
        Place p = new Place();
        try {
            p.lat = Double.parseDouble(call.params.get("lat"));
            p.lng = Double.parseDouble(call.params.get("lng"));
        } catch (RuntimeException e) {
            throw new Fail("Invalid place location");
        }
        p.address = call.params.getOrDefault("address", "").trim();
        if (p.address.isEmpty()) {
            throw new Fail("Address is required");
        }
        Place near = nearestPlace(p.lat, p.lng);
        if (near != null && near.address.equals(p.address) && distance(near.lat, near.lng, p.lat, p.lng) < 10) {
            return ok().put("result", "EXISTS");
        }
        places.add(p);
        return ok().put("result", "SUCCESS");
    }

    private Place nearestPlace(double lat, double lng) {
        Place best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Place p : places) {
            double d = distance(lat, lng, p.lat, p.lng);
            if (d < bestDistance) {
                best = p;
                bestDistance = d;
            }
        }
        return best;
    }

    /**
     * The answer is always JSON, whatever the format parameter says, unlike Nominatim, whose
     * reverse endpoint answers in XML when no format is asked for. It carries only place_id, lat,
     * lon and display_name, without the address breakdown, licence, OSM ids or bounding box that
     * Nominatim adds.
     */
    private JSONObject nominatim(Call call) throws JSONException {
        Place p;
        try {
            // Only lat and lon are read, so zoom, addressdetails and accept-language change
            // nothing here, while Nominatim uses zoom to set how detailed the matched address is
            // and accept-language to pick the language of the names.
            p = nearestPlace(Double.parseDouble(call.params.get("lat")), Double.parseDouble(call.params.get("lon")));
        } catch (RuntimeException e) {
            return new JSONObject().put("error", "Parameters lat and lon are required");
        }
        if (p == null) {
            return new JSONObject().put("error", "Unable to geocode");
        }
        // place_id is the place's position in this list plus one, not a Nominatim database id;
        // places are only ever appended, so a place keeps its id while the server runs.
        return new JSONObject().put("place_id", places.indexOf(p) + 1).put("lat", String.valueOf(p.lat))
                .put("lon", String.valueOf(p.lng)).put("display_name", p.address);
    }

    /**
     * The key parameter is never checked, whereas Google's Geocoding API refuses a request without
     * a valid key with status REQUEST_DENIED; result_type, location_type and language are ignored
     * as well.
     */
    private JSONObject googleGeocode(Call call) throws JSONException {
        Place p;
        try {
            String[] latlng = call.params.get("latlng").split(",");
            p = nearestPlace(Double.parseDouble(latlng[0].trim()), Double.parseDouble(latlng[1].trim()));
        } catch (RuntimeException e) {
            return new JSONObject().put("status", "INVALID_REQUEST").put("results", new JSONArray());
        }
        if (p == null) {
            return new JSONObject().put("status", "ZERO_RESULTS").put("results", new JSONArray());
        }
        // Components are the comma-separated parts of the stored address, each with equal long and
        // short names and an empty types list, unlike Google, which labels each component with
        // types such as route, locality or country and may shorten short_name.
        JSONArray components = new JSONArray();
        for (String part : p.address.split(",")) {
            components.put(new JSONObject().put("long_name", part.trim()).put("short_name", part.trim())
                    .put("types", new JSONArray()));
        }
        // The types depend only on where the place came from: point_of_interest and establishment
        // for places loaded from backend-data.json, street_address for places added through
        // /places/insert/. They do not depend on what lies at the point.
        JSONArray types = p.known ? new JSONArray().put("point_of_interest").put("establishment")
                : new JSONArray().put("street_address");
        // Geometry holds only location, while Google's results also give location_type and
        // viewport, and a place_id for each result.
        JSONObject result = new JSONObject().put("formatted_address", p.address).put("address_components", components)
                .put("types", types)
                .put("geometry", new JSONObject().put("location", new JSONObject().put("lat", p.lat).put("lng", p.lng)));
        // Exactly one result is returned, where Google usually lists several, from the most
        // specific address to the least specific.
        return new JSONObject().put("status", "OK").put("results", new JSONArray().put(result));
    }

    // ---------------------------------------------------------------- small helpers

    private static int secondsOfDay(String hhmm) {
        String[] parts = hhmm.split(":");
        return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60
                + (parts.length > 2 ? Integer.parseInt(parts[2]) : 0);
    }

    private static String hhmmss(int seconds) {
        return String.format(Locale.ROOT, "%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
    }

    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    static double bearing(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dl = Math.toRadians(lng2 - lng1);
        double y = Math.sin(dl) * Math.cos(p2);
        double x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }
}
