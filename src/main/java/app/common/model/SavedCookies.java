package app.common.model;

import android.content.SharedPreferences;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the login cookies across app starts.
 *
 * save(prefs) is called after every request. It saves the "sessionid" and "csrftoken" cookies held by
 * the default CookieManager, each under "<name>_cookie" (the cookie's attributes as JSON) and
 * "<name>_uri" (the URI it belongs to), plus the csrftoken's value as "csrftoken_value". A cookie
 * that is not in the store is left as saved before. cookie(prefs, name) rebuilds the saved cookie and
 * uri(prefs, name) gives its URI, so StartActivity can put both back into the store.
 */
public class SavedCookies {

    public static final String[] SAVED_COOKIES = {"sessionid", "csrftoken"};

    public static void save(SharedPreferences prefs) {
        CookieHandler handler = CookieHandler.getDefault();
        if (!(handler instanceof CookieManager)) {
            return;
        }
        CookieStore store = ((CookieManager) handler).getCookieStore();
        SharedPreferences.Editor editor = prefs.edit();
        for (String name : SAVED_COOKIES) {
            HttpCookie cookie = null;
            for (HttpCookie candidate : store.getCookies()) {
                if (name.equals(candidate.getName())) {
                    cookie = candidate;
                    break;
                }
            }
            if (cookie == null) {
                continue;
            }
            URI uri = uriOf(store, cookie);
            if (uri == null) {
                continue;
            }
            try {
                JSONObject json = new JSONObject();
                json.put("value", cookie.getValue());
                json.put("domain", cookie.getDomain());
                json.put("path", cookie.getPath());
                json.put("version", cookie.getVersion());
                json.put("secure", cookie.getSecure());
                json.put("http_only", cookie.isHttpOnly());
                json.put("max_age", cookie.getMaxAge());
                json.put("expires", expiresAt(prefs.getString(name + "_cookie", null), cookie));
                editor.putString(name + "_cookie", json.toString());
                editor.putString(name + "_uri", uri.toString());
                if (name.equals("csrftoken")) {
                    editor.putString("csrftoken_value", cookie.getValue());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        editor.apply();
    }

    /**
     * The saved cookie, or null when none is saved. Its max age is what is left of the saved one,
     * so a cookie that has expired since comes back with max age 0.
     */
    public static HttpCookie cookie(SharedPreferences prefs, String name) {
        String saved = prefs.getString(name + "_cookie", null);
        if (saved == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(saved);
            HttpCookie cookie = new HttpCookie(name, json.getString("value"));
            if (!json.isNull("domain")) {
                cookie.setDomain(json.getString("domain"));
            }
            if (!json.isNull("path")) {
                cookie.setPath(json.getString("path"));
            }
            cookie.setVersion(json.getInt("version"));
            cookie.setSecure(json.getBoolean("secure"));
            cookie.setHttpOnly(json.getBoolean("http_only"));
            long expires = json.getLong("expires");
            if (expires < 0) {
                cookie.setMaxAge(-1);
            } else {
                cookie.setMaxAge(Math.max(0L, (expires - System.currentTimeMillis()) / 1000L));
            }
            return cookie;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The URI the saved cookie belongs to, or null when none is saved. */
    public static String uri(SharedPreferences prefs, String name) {
        return prefs.getString(name + "_uri", null);
    }

    /**
     * Time in milliseconds when the cookie expires, -1 for a session cookie. The store does not
     * tell when it received the cookie, so the first save of a cookie counts from then; later
     * saves of the same cookie keep that time.
     */
    private static long expiresAt(String saved, HttpCookie cookie) throws JSONException {
        if (cookie.getMaxAge() < 0) {
            return -1;
        }
        if (saved != null) {
            JSONObject previous = new JSONObject(saved);
            if (cookie.getValue().equals(previous.optString("value"))
                    && previous.optLong("max_age") == cookie.getMaxAge()) {
                return previous.getLong("expires");
            }
        }
        return System.currentTimeMillis() + cookie.getMaxAge() * 1000L;
    }

    /** A URI of the store whose host the cookie's domain matches, else one made from the domain. */
    private static URI uriOf(CookieStore store, HttpCookie cookie) {
        String domain = cookie.getDomain();
        if (domain == null) {
            return null;
        }
        for (URI uri : store.getURIs()) {
            String host = uri.getHost();
            // A host without a dot gets the domain "<host>.local" from the CookieManager.
            if (host != null && (host.equalsIgnoreCase(domain) || domain.equalsIgnoreCase(host + ".local")
                    || HttpCookie.domainMatches(domain, host))) {
                return uri;
            }
        }
        if (domain.startsWith(".")) {
            domain = domain.substring(1);
        }
        try {
            return new URI("https", domain, "/", null);
        } catch (URISyntaxException e) {
            return null;
        }
    }
}
