/*
 * Gathers the app's static helpers: reverse geocoding of a coordinate to an address string, map
 * marker and display helpers, and wrappers around the app's server endpoints. The server wrappers
 * go through sendRequest, which returns a JSONObject holding response_code and, for status 200,
 * content_type and the body under response. Each wrapper checks for 200 and a JSON content type
 * before parsing, and otherwise reports an error message. Geocoding runs from resolveAddress
 * through GeocodeTask into reverseGeocode, which picks a service from the google_done preference
 * and passes each address it finds to AttendanceStore. The sync methods fill Student objects and
 * store them through the AttendanceStore singleton, while the preference file RURKidsSecure is
 * shared by geocoding, the CSRF token and the cookie saving done after each request.
 */
package app.common.model;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.peltetro.kidssecure.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state: all members are static, so useGoogleGeocoder and lastRequestTime are
 * shared by every caller and every background GeocodeTask.
 */
public class KidsSecureApi {

    /**
     * Set on each reverseGeocode call: true when the Google service is used, false when the day's
     * quota marker sends the request to Nominatim. resolveAddress reads it afterwards to decide
     * whether to upload the address, so it reflects the latest reverseGeocode call on any thread.
     */
    public static boolean useGoogleGeocoder = true;
    /**
     * Maps a Google result type to a rank where a lower number is preferred; reverseGeocode treats
     * any type not listed here as 1000. The static block below fills it once.
     */
    public static final Map<String, Integer> placeTypePriority = new HashMap<String, Integer>();

    /**
     * Blocking network call that turns a coordinate into an address string, or null. It fetches
     * JSON from Google or, on a day when Google reported a quota or denial status, from Nominatim;
     * if the text then looks like an error it asks the platform Geocoder instead. Any network,
     * timeout or parse failure yields null, and a non-null result is also handed to
     * AttendanceStore.addLocation. Android rejects network work on the main thread, so callers go
     * through GeocodeTask.
     */
    public static String reverseGeocode(Context context, LatLng location) {
        String address = null;
        HttpURLConnection connection = null;
        // Same preference file as sendRequest and resetPassword; here it only holds google_done,
        // the epoch milliseconds of the last Google quota or denial status.
        SharedPreferences prefs = context.getSharedPreferences("RURKidsSecure", Context.MODE_PRIVATE);
        try {
            JSONObject jsonResult;
            String response;
            String urlString;
            long google_done = prefs.getLong("google_done", 0);
            // Both calendars use the same zone, so year, month and day are split on the same day
            // boundaries whatever the device zone is. google_done defaults to 0 when Google has
            // never reported a quota error. The fallback serves only the day of the quota error.
            Calendar calNow = Calendar.getInstance(TimeZone.getTimeZone("America/Los_Angeles"));
            Calendar calGoogle = Calendar.getInstance(TimeZone.getTimeZone("America/Los_Angeles"));
            calGoogle.setTimeInMillis(google_done);
            // Only year, month and day are compared. Example: a quota status stored at 23:30
            // Pacific time routes the rest of that Pacific day to Nominatim, and the first call
            // after midnight Pacific tries Google again. With the default 0 the stored day lies
            // decades back, so Google is chosen.
            if( (calNow.get(Calendar.YEAR) == calGoogle.get(Calendar.YEAR)) && (calNow.get(Calendar.MONTH) == calGoogle.get(Calendar.MONTH)) && (calNow.get(Calendar.DAY_OF_MONTH) == calGoogle.get(Calendar.DAY_OF_MONTH)) ) {
                useGoogleGeocoder = false;
                // Coordinates are appended with Java's default double formatting; Nominatim
                // answers with a single object whose display_name is read below.
                urlString = "https://nominatim.openstreetmap.org/reverse.php?format=json&lat=" + location.latitude + "&lon=" + location.longitude + "&zoom=18";
            } else {
                useGoogleGeocoder = true;
                urlString = "https://maps.googleapis.com/maps/api/geocode/json?latlng=" + location.latitude + "," + location.longitude + "&key=YOUR_GOOGLE_API_KEY";
            }

            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.setUseCaches(false);
            connection.setAllowUserInteraction(false);
            // Connect waits up to 15 s and each read up to 10 s; a timeout throws, lands in the
            // catch and makes the result null.
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            if (!useGoogleGeocoder) {
                // The Referer header is added only for the Nominatim request.
                connection.setRequestProperty("Referer", "https://service.example/");
            }
            connection.setRequestMethod("GET");
            connection.connect();

            // Statuses 200 and 201 read the normal body; any other status reads the error stream,
            // so a JSON error body such as a Google status can still be parsed below. If an error
            // response has no body, getErrorStream returns null, the reader constructor throws,
            // and the catch sets the address to null.
            switch (connection.getResponseCode()) {
                case 200:
                case 201:
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null)
                        sb.append(line).append("\n");
                    reader.close();
                    response = sb.toString();
                    break;
                default:
                    reader = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                    sb = new StringBuilder();
                    while ((line = reader.readLine()) != null)
                        sb.append(line).append("\n");
                    reader.close();
                    response = sb.toString();
                    break;
            }
            // A body that is not a JSON object throws JSONException here, which the catch turns
            // into null.
            jsonResult = new JSONObject(response);
            if (useGoogleGeocoder) {
                // Google branch: the first result is the default, then every type of every result
                // is ranked. Example: result 0 typed street_address (3), result 1 typed route
                // (14), result 2 typed premise (1): result 0 is taken at rank 3, result 1 does not
                // beat it, and result 2 replaces it at rank 1. The strict less-than means an
                // earlier result keeps a tie.
                if (jsonResult.has("results") && jsonResult.getJSONArray("results").length() > 0) {
                    JSONArray resultsArray = jsonResult.getJSONArray("results");
                    if (resultsArray.length() > 0) {
                        address = formatAddress(resultsArray.getJSONObject(0));
                    }
                    // Starting at 1000, the rank unlisted types get, means only a listed type can
                    // replace the first-result default.
                    int priority, priorityCurrent = 1000;
                    for (int i = 0; i < resultsArray.length(); i++) {
                        JSONObject jsonObject = resultsArray.getJSONObject(i);
                        JSONArray typesArray = jsonObject.getJSONArray("types");
                        for (int j = 0; j < typesArray.length(); j++) {
                            String type = typesArray.getString(j);
                            priority = (type != null && placeTypePriority.get(type) != null) ? placeTypePriority.get(type) : 1000;
                            if (priority < priorityCurrent) {
                                address = formatAddress(jsonObject);
                                priorityCurrent = priority;
                            }
                        }
                    }
                } else if (jsonResult.has("status") && (jsonResult.getString("status").equals("OVER_DAILY_LIMIT") || jsonResult.getString("status").equals("OVER_QUERY_LIMIT") || jsonResult.getString("status").equals("REQUEST_DENIED"))) {
                    // Google quota exhausted: remember when, then retry with the fallback geocoder
                    prefs.edit().putLong("google_done", Calendar.getInstance().getTimeInMillis()).apply();
                    // apply updates the in-memory preferences at once, so the nested call reads
                    // today's google_done, takes the Nominatim branch and does not recurse again.
                    // Its result, after its own fallback and store step, is returned directly, and
                    // this connection is still closed by the finally block.
                    return reverseGeocode(context, location);
                }
            } else {
                // Nominatim branch: display_name is used exactly as returned; when it is absent
                // the address stays null.
                if (jsonResult.has("display_name")) {
                    address = jsonResult.getString("display_name");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            address = null;
        } finally {
            if (connection != null) connection.disconnect();
        }
        // Only a non-null address that looks like error text (empty, the word null, or containing
        // exception or error in any case) goes to the platform Geocoder; a null address skips this
        // step and is returned as null.
        if (address != null && (address.equals("") || address.toLowerCase().contains("exception") || address.toLowerCase().contains("error") || address.equals("null"))) {
            try {
                // At most one match is requested; an empty list makes get(0) throw, the catch only
                // logs, and the suspect text is then cleared by the check below.
                Address addr = new Geocoder(context, Locale.getDefault()).getFromLocation(location.latitude, location.longitude, 1).get(0);
                StringBuilder addressBuilder = new StringBuilder();
                for (int i = 0; i <= addr.getMaxAddressLineIndex(); i++) {
                    addressBuilder.append(i < addr.getMaxAddressLineIndex() ? addr.getAddressLine(i) + ", " : addr.getAddressLine(i));
                }
                address = addressBuilder.toString();

            } catch (Exception e) {
                e.printStackTrace();
            }
            // The same error test is applied to the Geocoder result, so text that reaches this
            // block leaves it either null or free of these markers.
            if (address == null || address.equals("") || (address.toLowerCase().contains("exception") || address.toLowerCase().contains("error") || address.equals("null"))) {
                address = null;
            }
        }
        if (address != null) {
            // Each address this method returns is first passed to AttendanceStore.addLocation
            // together with its coordinate.
            AttendanceStore.getInstance(context).addLocation(new GeoPoint(location.latitude, location.longitude, address));
        }
        return address;
    }
    static {
        // Several types share rank 0, and since only a strictly lower rank replaces the current
        // choice, the first such type met wins. Ranks run from 0 to 17, with country last.
        placeTypePriority.put("bus_station", 0);
        placeTypePriority.put("establishment", 0);
        placeTypePriority.put("point_of_interest", 0);
        placeTypePriority.put("transit_station", 0);
        placeTypePriority.put("parking", 0);
        placeTypePriority.put("premise", 1);
        placeTypePriority.put("park", 1);
        placeTypePriority.put("airport", 2);
        placeTypePriority.put("street_address", 3);
        placeTypePriority.put("sublocality_level_5", 4);
        placeTypePriority.put("sublocality_level_4", 5);
        placeTypePriority.put("sublocality_level_3", 6);
        placeTypePriority.put("sublocality_level_2", 7);
        placeTypePriority.put("sublocality_level_1", 8);
        placeTypePriority.put("administrative_area_level_5", 9);
        placeTypePriority.put("administrative_area_level_4", 10);
        placeTypePriority.put("locality", 11);
        placeTypePriority.put("administrative_area_level_3", 12);
        placeTypePriority.put("intersection", 13);
        placeTypePriority.put("route", 14);
        placeTypePriority.put("administrative_area_level_2", 15);
        placeTypePriority.put("administrative_area_level_1", 16);
        placeTypePriority.put("country", 17);
    }
    /**
     * elapsedRealtime milliseconds at which the last GeocodeTask finished its request, shared by
     * all tasks. Starting at 0 means the first task waits only if the device booted less than 250
     * ms earlier.
     */
    public static long lastRequestTime = 0;
    /**
     * Runs reverseGeocode off the main thread. It expects params[0] to be a Context and params[1]
     * a LatLng, and its result is the address or null.
     */
    public static class GeocodeTask extends AsyncTask<Object, Void, String> {
        @Override
        public String doInBackground(Object[] params) {
            String address;
            Context context = (Context) params[0];
            LatLng loc = (LatLng) params[1];
            // Keep at least 250 ms between consecutive geocoding requests
            long elapsed = SystemClock.elapsedRealtime() - lastRequestTime;
            // Example: a request finished at 1000 ms and now is 1100 ms, so elapsed is 100 and the
            // task sleeps 150 ms. elapsedRealtime does not jump when the wall clock is changed.
            if(elapsed < 250L) {
                try {
                    // If interrupted, the wait is cut short and the request goes ahead anyway.
                    Thread.sleep(250L - elapsed);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            address = KidsSecureApi.reverseGeocode(context, loc);
            // Recorded after the response, so the 250 ms gap runs from the end of one request to
            // the start of the next.
            lastRequestTime = SystemClock.elapsedRealtime();
            return address;
        }
    }
    /**
     * Builds an address from one Google result. formatted_address is read first, so it is returned
     * if address_components is missing or a component lacks long_name; otherwise all long_name
     * values are joined with comma and space, so components 12, Main St and Springfield give 12,
     * Main St, Springfield. A missing formatted_address throws before anything is set, and the
     * method returns null.
     */
    public static String formatAddress(JSONObject object) {

        String address = null;

        try {
            address = object.getString("formatted_address");

            JSONArray components = object.getJSONArray("address_components");
            StringBuilder addrString = new StringBuilder();
            for (int i = 0; i < components.length(); i++) {
                addrString.append(components.getJSONObject(i).getString("long_name"));
                if (i < components.length() - 1) {
                    addrString.append(", ");
                }
            }
            address = addrString.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return address;
    }

    /**
     * Geocodes on a pool thread and blocks the caller on get() until the address or null arrives;
     * null, including after an interruption or task failure, is replaced by next. When
     * saveToServer is set and the latest lookup used Google, the coordinate and address are
     * uploaded in a separate AsyncTask whose reply is ignored.
     */
    public static String resolveAddress(Context context, LatLng location, String next, final boolean saveToServer) {
        String address = null;
        try {
            // THREAD_POOL_EXECUTOR lets this run alongside other AsyncTasks instead of queuing on
            // the default serial executor; GeocodeTask still applies its 250 ms spacing.
            address = new GeocodeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context, location).get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
        if (address != null) {
            if(saveToServer && KidsSecureApi.useGoogleGeocoder)  {

                // address is reassigned in this method, so the anonymous AsyncTask needs this
                // final copy to capture it.
                final String fAddress = address;
                new AsyncTask() {

                    @Override
                    public Object doInBackground(Object[] params) {
                        List<Pair> postValues;
                        postValues = new ArrayList<>();
                        postValues.add(new Pair<>("lat", location.latitude));
                        postValues.add(new Pair<>("lng", location.longitude));
                        postValues.add(new Pair<>("address", fAddress));
                        postValues.add(new Pair<>("next", ""));
                        // Sent as GET, so sendRequest puts these pairs in the query string; the
                        // next field is always sent empty here and the server reply is dropped.
                        sendRequest(context, "https://places.example", "/places/insert/", "GET", postValues);
                        return null;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            // Falls back to the caller's value, which may itself be null.
            address = next;
        }
        return address;
    }

    /**
     * Location.distanceBetween writes the distance in metres into results[0]; one slot suffices
     * because no bearings are read. Two identical points give 0.
     */
    public static float distanceMeters(double start_lat, double start_lng, double end_lat, double end_lng) {
        float[] results = new float[1];
        Location.distanceBetween(start_lat, start_lng, end_lat, end_lng, results);
        return results[0];
    }

    /**
     * Renders a title-plus-icon layout into a bitmap for a map marker. The view is inflated
     * without a parent, so its size stays zero until measure and layout are called here with
     * unconstrained specs, and no bitmap could be drawn without them. Context.getDrawable exists
     * from Lollipop; older releases use the Resources method.
     */
    public static BitmapDescriptor createMarkerIcon(Context context, LayoutInflater inflater, String title, int textColor,  int iconRes) {
        LinearLayout rel = (LinearLayout) inflater.inflate(R.layout.layout_map_marker_with_title,null);
        TextView text = (TextView) rel.findViewById(R.id.map_marker_text);
        ImageView img = (ImageView) rel.findViewById(R.id.map_marker_icon);
        text.setText(title);
        text.setTextColor(textColor);
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            img.setImageDrawable(context.getDrawable(iconRes));
        } else {
            img.setImageDrawable(context.getResources().getDrawable(iconRes));
        }
        rel.measure(View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED));
        rel.layout(0,0,rel.getMeasuredWidth(),
                rel.getMeasuredHeight());
        rel.setDrawingCacheEnabled(true);
        rel.buildDrawingCache();
        Bitmap bitmap = rel.getDrawingCache();
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Maps a vehicle type to a drawable named ic_vhl_bus_ plus an index, looked up in this app's
     * package. Examples: 3 gives index 2, 4 gives 4, and -1 or 7 give 5. getIdentifier returns 0
     * when no such drawable exists.
     */
    public static int getVehicleIconRes(Context context, int vehicleType) {
        int index;
        if(vehicleType == 3) {
            index = 2;
        } else if(vehicleType < 0 || vehicleType > 5) {
            index = 5;
        } else {
            index = vehicleType;
        }
        String name = "ic_vhl_bus_" + index;
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /**
     * Status 1 gives red, 2 amber, 3 and 4 the same green, 5 blue, and any other value grey.
     */
    public static int getStatusColor(int i) {
        switch (i) {
            case 1:
                return Color.rgb(227, 30, 36);
            case 2:
                return Color.rgb(255, 178, 0);
            case 4:
            case 3:
                return Color.rgb(0, 131, 0);
            case 5:
                return Color.BLUE;
            default:
                return Color.rgb(144,141,136);
        }
    }

    /**
     * Formats in the device's default time zone with English AM/PM text; the hh field is a 12-hour
     * clock, so midnight prints as 12:00:00 AM.
     */
    public static String formatDateTime(long timeStamp) {
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTimeInMillis(timeStamp);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss a", Locale.ENGLISH);
        return simpleDateFormat.format(cal.getTime());
    }

    //===
    //Server Interaction
    //===

    public static JSONObject generateOtp(Context context, int otpType, String username) {
        // The path is /json/otp/generate/ plus otpType, then the username when one is given,
        // appended without URL encoding; type 1 and user user42 give /json/otp/generate/1/user42/.
        // The preset error object is returned unless the server sends a JSON reply, which then
        // replaces it whole.
        String path;
        JSONObject returnObject = new JSONObject();
        try {
            returnObject.put("error", true);
            returnObject.put("error_msg", "Unknown Error");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        path = "/json/otp/generate/"+otpType+"/";
        if (username != null) {
            path += username+"/";
        }
        JSONObject web = KidsSecureApi.sendRequest(context, "https://service.example", path, "GET", null);
        try {
            // response_code is always present, at least -100 from sendRequest, but content_type
            // exists only for 200 and response can be missing after an error page; a missing key
            // throws JSONException and the preset or partly updated error object is returned.
            if (web.getInt("response_code") == 200) {
                if (web.getString("content_type").contains("json")) {
                    returnObject = new JSONObject(web.getString("response"));
                } else {
                    returnObject.put("error_msg", "Invalid response type");
                }
            } else {
                // For a non-200 reply, response holds the text sendRequest cut from the error
                // page.
                returnObject.put("error_msg", web.getString("response"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return returnObject;
    }

    public static JSONObject resetPassword(Context context, String username, String otp, String password1, String password2) {
        JSONObject returnObject = new JSONObject();
        try {
            returnObject.put("error", true);
            returnObject.put("error_msg", "Unknown Error");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SharedPreferences prefs = context.getSharedPreferences("RURKidsSecure", Context.MODE_PRIVATE);
        List<Pair> postValues = new ArrayList<>();
        // The form carries the CSRF value saved under csrftoken_value, or an empty string if none
        // was saved; sendRequest writes these pairs as a URL-encoded POST body.
        postValues.add(new Pair<>("csrfmiddlewaretoken", prefs.getString("csrftoken_value", "")));
        postValues.add(new Pair<>("username", username));
        postValues.add(new Pair<>("otp", otp));
        postValues.add(new Pair<>("password1", password1));
        postValues.add(new Pair<>("password2", password2));
        JSONObject web = KidsSecureApi.sendRequest(context, "https://service.example", "/json/otp/perform/2/", "POST", postValues);
        try {
            if(web.getInt("response_code") == 200) {
                if(web.getString("content_type").contains("json")) {
                    returnObject = new JSONObject(web.getString("response"));
                } else {
                    returnObject.put("error_msg", "Invalid response type");
                }
            } else {
                returnObject.put("error_msg", web.getString("response"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return returnObject;
    }

    /**
     * Posts the whole settings array as JSON text in one form field named data; a JSON reply
     * replaces the preset error object, as in the other wrappers.
     */
    public static JSONObject saveAlertSettings(Context context, JSONArray settings) {
        JSONObject returnObject = new JSONObject();
        try {
            returnObject.put("error", true);
            returnObject.put("error_msg", "Unknown Error");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        List<Pair> postValues = new ArrayList<>();
        postValues.add(new Pair<>("data", settings.toString()));
        JSONObject web = KidsSecureApi.sendRequest(context, "https://service.example", "/json/alerts/settings/save/", "POST", postValues);
        try {
            if(web.getInt("response_code") == 200) {
                if(web.getString("content_type").contains("json")) {
                    returnObject = new JSONObject(web.getString("response"));
                } else {
                    returnObject.put("error_msg", "Invalid response type");
                }
            } else {
                returnObject.put("error_msg", web.getString("response"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return returnObject;
    }

    /**
     * Fetches the alert settings; returns the server's JSON object on success, otherwise the
     * preset object with error true and an error_msg.
     */
    public static JSONObject getAlertSettings(Context context) {
        JSONObject returnObject = new JSONObject();
        try {
            returnObject.put("error", true);
            returnObject.put("error_msg", "Unknown Error");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject web = KidsSecureApi.sendRequest(context, "https://service.example", "/json/alerts/settings/", "GET", null);
        try {
            if(web.getInt("response_code") == 200) {
                if(web.getString("content_type").contains("json")) {
                    returnObject = new JSONObject(web.getString("response"));
                } else {
                    returnObject.put("error_msg", "Invalid response type");
                }
            } else {
                returnObject.put("error_msg", web.getString("response"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return returnObject;
    }

    /**
     * Sends two POSTs in order, the set list and then the unset list, and the second is sent
     * whatever the first returned. On success the result holds both raw reply strings under
     * responseSet and responseUnset and has no error key; otherwise the preset object carries the
     * message of the first failing check, with the set status tested before the unset status.
     */
    public static JSONObject setRouteAttendance(Context context, JSONArray setStudents, JSONArray unsetStudents, long timetableID, int direction, int activityType, int stopID) {
        JSONObject returnObject = new JSONObject();
        try {
            returnObject.put("error", true);
            returnObject.put("error_msg", "Unknown Error");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Calendar cal = Calendar.getInstance();
        // The date comes from the device calendar; Calendar.MONTH is zero-based, hence +1, so
        // March (2) is sent as 3.
        String setPath = "/json/attendance/set/route/"+timetableID+"/"+direction+"/"+activityType+"/"+stopID+"/"+cal.get(Calendar.YEAR)+"/"+(cal.get(Calendar.MONTH)+1)+"/"+cal.get(Calendar.DAY_OF_MONTH)+"/";

        String unsetPath = "/json/attendance/unset/route/"+timetableID+"/"+direction+"/"+activityType+"/"+stopID+"/"+cal.get(Calendar.YEAR)+"/"+(cal.get(Calendar.MONTH)+1)+"/"+cal.get(Calendar.DAY_OF_MONTH)+"/";
        List<Pair> postValues = new ArrayList<>();
        // buildQuery turns each JSONArray into its JSON text through String.valueOf and then
        // URL-encodes it.
        postValues.add(new Pair<>("students", setStudents));
        List<Pair> unsetValues = new ArrayList<>();
        unsetValues.add(new Pair<>("students", unsetStudents));
        JSONObject webSet = KidsSecureApi.sendRequest(context, "https://service.example", setPath, "POST", postValues);
        JSONObject webUnset = KidsSecureApi.sendRequest(context, "https://service.example", unsetPath, "POST", unsetValues);
        try {
            if(webSet.getInt("response_code") == 200) {
                if(webUnset.getInt("response_code") == 200) {
                    if(webSet.getString("content_type").contains("json") && webUnset.getString("content_type").contains("json")) {
                        returnObject = new JSONObject();
                        returnObject.put("responseUnset", webUnset.getString("response"));
                        returnObject.put("responseSet", webSet.getString("response"));
                    } else {
                        returnObject.put("error_msg", "Invalid response type");
                    }
                } else {
                    returnObject.put("error_msg", webUnset.getString("response"));
                }
            } else {
                returnObject.put("error_msg", webSet.getString("response"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return returnObject;
    }

    /**
     * target 1 asks for alert history for the given index within a time window, target 2 for
     * messages, and other targets leave path and values null. The reply is normalised to
     * response_code OK with messages, AUTH, or NOT_OK with error_msg. A JSONException returns
     * whatever jsonResult held, which is null if it struck before an object was built.
     */
    public static JSONObject getHistory(Context context, int target, int index) {

        String path = null;
        List<Pair> postValues = null;
        if(target == 1) {
            path = "/json/history/alert/"+index+"/";
            postValues = new ArrayList<>();
            postValues.add(new Pair<>("alerts", 12288));
            // Seconds since the epoch; the window starts 7 × 24 × 60 × 60 = 604800 seconds before
            // now.
            long currDate = System.currentTimeMillis() / 1000;
            postValues.add(new Pair<>("start", currDate - (7L * 24L * 60L * 60L)));
            postValues.add(new Pair<>("end", currDate));
        } else if(target == 2) {
            path = "/json/history/message/";
        }

        // A GET, so the window values travel in the query string.
        JSONObject web = KidsSecureApi.sendRequest(context, "https://service.example", path, "GET", postValues);
        JSONObject jsonResult = null;
        try {
            if(web.getInt("response_code") == 200) {
                if(web.getString("content_type").contains("json")) {
                    JSONObject responseObject = new JSONObject(web.getString("response"));

                    // The server's own error flag decides success; an error_msg of AUTH in any
                    // case is reported as response_code AUTH without the message.
                    if (!responseObject.getBoolean("error")) {
                        jsonResult = new JSONObject();
                        jsonResult.put("response_code", "OK");
                        jsonResult.put("messages", responseObject.getJSONArray("messages"));
                    } else {
                        jsonResult = new JSONObject();
                        if(responseObject.getString("error_msg").equalsIgnoreCase("AUTH")) {
                            jsonResult.put("response_code", "AUTH");
                        } else {
                            jsonResult.put("response_code", "NOT_OK");
                            jsonResult.put("error_msg", responseObject.getString("error_msg"));
                        }
                    }
                    return jsonResult;
                } else {
                    jsonResult = new JSONObject();
                    jsonResult.put("response_code", "NOT_OK");
                    jsonResult.put("error_msg", "Invalid data received");
                }
            } else {
                jsonResult = new JSONObject();
                jsonResult.put("response_code", "NOT_OK");
                jsonResult.put("error_msg", "Server error: " + web.getString("response"));
            }
            return jsonResult;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonResult;
    }

    /**
     * Registers an FCM token for this device, identified by TelephonyManager.getDeviceId, which
     * needs the READ_PHONE_STATE permission whose lint check is suppressed here. Returns the
     * server's result string on success, NOT_OK when a 200 reply is not JSON or the server flags
     * any error, and the cut error-page text for a non-200 status.
     */
    @SuppressLint({"HardwareIds", "MissingPermission"})
    public static String registerFcmToken(Context context, String token) {
        List<Pair> postValues = new ArrayList<>();
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceID = manager.getDeviceId();
        postValues.add(new Pair<>("machine", deviceID));
        postValues.add(new Pair<>("token", token));
        // Sent as GET, so machine and token travel in the query string.
        JSONObject web = KidsSecureApi.sendRequest(context, "https://service.example", "/json/fcm/insert/", "GET", postValues);
        try {
            String response_str = "NOT_OK";
            if(web.getInt("response_code") == 200) {
                if(web.getString("content_type").contains("json")) {
                    JSONObject responseObject = new JSONObject(web.getString("response"));
                    if (!responseObject.getBoolean("error")) {
                        response_str = responseObject.getString("result");
                    } else {
                        if(responseObject.getString("error_msg").equalsIgnoreCase("AUTH")) {
                            response_str = "NOT_OK";
                        } else {
                            response_str = "NOT_OK";
                        }
                    }
                }
            } else {
                response_str = web.getString("response");
            }
            return response_str;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "NOT_OK";
    }
    /**
     * Removes this device's FCM registration; it identifies the device the same way and maps
     * replies to strings exactly as registerFcmToken does.
     */
    @SuppressLint({"HardwareIds", "MissingPermission"})
    public static String deleteFcmToken(Context context) {
        List<Pair> postValues;
        postValues = new ArrayList<>();
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceID = manager.getDeviceId();
        postValues.add(new Pair<>("machine", deviceID));

        JSONObject web = KidsSecureApi.sendRequest(context, "https://service.example", "/json/fcm/delete/", "GET", postValues);
        try {
            String response_str = "NOT_OK";
            if(web.getInt("response_code") == 200) {
                if(web.getString("content_type").contains("json")) {
                    JSONObject responseObject = new JSONObject(web.getString("response"));
                    if (!responseObject.getBoolean("error")) {
                        response_str = responseObject.getString("result");
                    } else {
                        if(responseObject.getString("error_msg").equalsIgnoreCase("AUTH")) {
                            response_str = "NOT_OK";
                        } else {
                            response_str = "NOT_OK";
                        }
                    }
                }
            } else {
                response_str = web.getString("response");
            }
            return response_str;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "NOT_OK";
    }
    /**
     * Boarding history for the given id, normalised like getHistory but with the server's data
     * array under data.
     */
    public static JSONObject getBoardingHistory(Context context, int id) {
        String path = "/json/history/boarddeboard/"+id+"/";

        JSONObject web = KidsSecureApi.sendRequest(context, "https://service.example", path, "GET", null);
        JSONObject jsonResult = null;
        try {
            if(web.getInt("response_code") == 200) {
                if(web.getString("content_type").contains("json")) {
                    JSONObject responseObject = new JSONObject(web.getString("response"));

                    if (!responseObject.getBoolean("error")) {
                        jsonResult = new JSONObject();
                        jsonResult.put("response_code", "OK");
                        jsonResult.put("data", responseObject.getJSONArray("data"));
                    } else {
                        jsonResult = new JSONObject();
                        if(responseObject.getString("error_msg").equalsIgnoreCase("AUTH")) {
                            jsonResult.put("response_code", "AUTH");
                        } else {
                            jsonResult.put("response_code", "NOT_OK");
                            jsonResult.put("error_msg", responseObject.getString("error_msg"));
                        }
                    }
                    return jsonResult;
                } else {
                    jsonResult = new JSONObject();
                    jsonResult.put("response_code", "NOT_OK");
                    jsonResult.put("error_msg", "Invalid data received");
                }
            } else {
                jsonResult = new JSONObject();
                jsonResult.put("response_code", "NOT_OK");
                jsonResult.put("error_msg", "Server error: " + web.getString("response"));
            }
            return jsonResult;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonResult;
    }

    /**
     * Refreshes one Student already held in store.students from the student endpoint and returns
     * OK, AUTH or NOT_OK. Fields are assigned one at a time on that Student, so a JSONException
     * partway leaves the earlier fields changed and returns NOT_OK.
     */
    public static String syncStudent(Context context, int studentID) {
        String response_str = "NOT_OK";
        AttendanceStore store = AttendanceStore.getInstance(context);
        Student student = store.students.get(studentID);
        JSONObject web = KidsSecureApi.sendRequest(context, "https://service.example", "/json/student/" + studentID + "/", "GET", null);
        try {
            if (web.getInt("response_code") != 200 || !web.getString("content_type").contains("json")) {
                // A non-200 status or non-JSON reply gives NOT_OK without any detail.
                return response_str;
            }
            JSONObject responseObject = new JSONObject(web.getString("response"));
            if (responseObject.getBoolean("error")) {
                if (responseObject.getString("error_msg").equalsIgnoreCase("AUTH")) {
                    response_str = "AUTH";
                }
                return response_str;
            }
            JSONObject jsonStudent = responseObject.getJSONObject("student");
            // A reply describing another student is rejected before any field is changed.
            if (studentID != jsonStudent.getInt("id")) {
                return "NOT_OK";
            }
            // tag_id is optional; when it is missing or not a number, the previous tagId is kept.
            try {
                student.tagId = jsonStudent.getLong("tag_id");
            } catch (Exception e) {
                e.printStackTrace();
            }
            student.rollNumber = jsonStudent.getString("roll_number");
            student.name = jsonStudent.getString("name");
            student.className = jsonStudent.getString("class");
            student.classTeacher = jsonStudent.getString("class_teacher");
            // contact must be a number or a numeric string in the reply; anything else throws and
            // ends the sync with NOT_OK.
            student.contact = jsonStudent.getLong("contact");
            // admission_number is optional; optString gives an empty string when it is absent.
            student.admissionNumber = jsonStudent.optString("admission_number");

            JSONObject routeObject = jsonStudent.getJSONObject("route");
            student.details.routeId = routeObject.getInt("id");
            student.details.routeNumber = routeObject.getString("number");
            student.details.routeTime = routeObject.getBoolean("route_time");
            student.details.pickupStart = routeObject.getString("pickup_start");
            student.details.pickupEnd = routeObject.getString("pickup_end");
            student.details.dropStart = routeObject.getString("drop_start");
            student.details.dropEnd = routeObject.getString("drop_end");
            // Vehicle data is touched only when route_time is true; otherwise the student keeps
            // whatever vehicle it already had.
            if (student.details.routeTime) {
                if (routeObject.has("vehicle")) {
                    JSONObject vehicleObject = routeObject.getJSONObject("vehicle");
                    // An earlier sync without a vehicle left none to fill in.
                    if (student.details.vehicle == null) student.details.vehicle = student.details.new Vehicle();
                    student.details.vehicle.id = vehicleObject.getInt("id");
                    student.details.vehicle.name = vehicleObject.getString("name");
                    student.details.vehicle.type = vehicleObject.getString("type");
                    student.details.vehicle.category = vehicleObject.getString("category");
                    student.details.vehicle.charging = vehicleObject.getBoolean("charging");
                    JSONObject vehicleGPS = vehicleObject.getJSONObject("device");
                    student.details.vehicle.device.id = vehicleGPS.getLong("id");
                    student.details.vehicle.device.type = vehicleGPS.getString("type");
                    JSONObject vehicleLocation = vehicleObject.getJSONObject("location");
                    JSONObject latlngObject = vehicleLocation.getJSONObject("latlng");
                    student.details.vehicle.location.latLng = new LatLng(latlngObject.getDouble("lat"), latlngObject.getDouble("lng"));
                    // address is optional and defaults to an empty string; every other vehicle
                    // field is required, and a missing one ends the sync with NOT_OK.
                    student.details.vehicle.location.address = vehicleLocation.optString("address", "");
                    student.details.vehicle.location.speed = vehicleLocation.getDouble("speed");
                    student.details.vehicle.location.course = vehicleLocation.getDouble("course");
                    student.details.vehicle.location.power = vehicleLocation.getBoolean("power");
                    student.details.vehicle.location.status = vehicleLocation.getInt("status");
                    student.details.vehicle.location.timestamp = vehicleLocation.getLong("timestamp");
                } else {
                    // A timed route with no vehicle clears the stored vehicle.
                    student.details.vehicle = null;
                }
            }

            // Stored under its server id.
            store.putStudent(student.id, student);
            return "OK";
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return response_str;
    }

    /**
     * Downloads the student list, synctype 2 from /json/students/ and 1 from
     * /json/route/students/, and replaces each listed student in the store with a fresh Student.
     * Returns error false on success; AUTH sets error_type AUTH on the preset object; any other
     * server error returns the server's own object with error_type Unknown; any other failure
     * keeps the preset error.
     */
    public static JSONObject syncStudents(Context context, int synctype) {
        JSONObject jsonResult = new JSONObject();
        try {
            jsonResult.put("error", true);
            jsonResult.put("error_msg", "Unknown error");
            jsonResult.put("error_type", "Unknown");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject web = null;
        if(synctype == 2) {
            web = KidsSecureApi.sendRequest(context, "https://service.example", "/json/students/", "GET", null);
        } else if (synctype == 1) {
            web = KidsSecureApi.sendRequest(context, "https://service.example", "/json/route/students/", "GET", null);
        }
        try {
            // Any synctype other than 1 or 2 leaves web null, which counts as status 0 and returns
            // the preset error.
            if((web != null ? web.getInt("response_code") : 0) == 200) {
                if(web.getString("content_type").contains("json")) {
                    JSONObject responseObject = new JSONObject(web.getString("response"));

                    if (!responseObject.getBoolean("error")) {
                        JSONArray studentArray = responseObject.getJSONArray("students");
                        AttendanceStore store = AttendanceStore.getInstance(context);
                        // School name and contact details go to store.settings before any student
                        // is parsed, so they are kept even if a student entry later fails.
                        JSONObject schoolObject = responseObject.getJSONObject("school");
                        store.settings.schoolName = schoolObject.getString("name");
                        store.settings.contactPerson = schoolObject.getString("ti_name");
                        store.settings.contactPhone = schoolObject.getString("ti_phone");
                        store.settings.contactEmail = schoolObject.getString("ti_email");
                        ArrayList<Integer> options = new ArrayList<>();
                        for (int i = 0; i < studentArray.length(); i++) {

                            JSONObject jsonStudent = studentArray.getJSONObject(i);
                            Student student = new Student();
                            student.id = jsonStudent.getInt("id");
                            // Ids are collected in server order for setStudentIds.
                            options.add(student.id);
                            try {
                                // As in syncStudent, a missing or non-numeric tag_id is only
                                // logged and the new Student keeps its default tagId.
                                student.tagId = jsonStudent.getLong("tag_id");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            student.rollNumber = jsonStudent.getString("roll_number");
                            student.name = jsonStudent.getString("name");
                            student.className = jsonStudent.getString("class");
                            student.classTeacher = jsonStudent.getString("class_teacher");
                            student.contact = jsonStudent.getLong("contact");
                            student.admissionNumber = jsonStudent.optString("admission_number");

                            JSONObject routeObject = jsonStudent.getJSONObject("route");
                            student.details.routeId = routeObject.getInt("id");
                            student.details.routeNumber = routeObject.getString("number");
                            student.details.routeTime = routeObject.getBoolean("route_time");
                            student.details.pickupStart = routeObject.getString("pickup_start");
                            student.details.pickupEnd = routeObject.getString("pickup_end");
                            student.details.dropStart = routeObject.getString("drop_start");
                            student.details.dropEnd = routeObject.getString("drop_end");
                            if (student.details.routeTime) {
                                if (routeObject.has("vehicle")) {
                                    JSONObject vehicleObject = routeObject.getJSONObject("vehicle");
                                    student.details.vehicle.id = vehicleObject.getInt("id");
                                    student.details.vehicle.name = vehicleObject.getString("name");
                                    student.details.vehicle.type = vehicleObject.getString("type");
                                    student.details.vehicle.category = vehicleObject.getString("category");
                                    student.details.vehicle.charging = vehicleObject.getBoolean("charging");
                                    JSONObject vehicleGPS = vehicleObject.getJSONObject("device");
                                    student.details.vehicle.device.id = vehicleGPS.getLong("id");
                                    student.details.vehicle.device.type = vehicleGPS.getString("type");
                                    JSONObject vehicleLocation = vehicleObject.getJSONObject("location");
                                    JSONObject latlngObject = vehicleLocation.getJSONObject("latlng");
                                    student.details.vehicle.location.latLng = new LatLng(latlngObject.getDouble("lat"), latlngObject.getDouble("lng"));
                                    student.details.vehicle.location.address = vehicleLocation.optString("address", "");
                                    student.details.vehicle.location.speed = vehicleLocation.getDouble("speed");
                                    student.details.vehicle.location.course = vehicleLocation.getDouble("course");
                                    student.details.vehicle.location.power = vehicleLocation.getBoolean("power");
                                    student.details.vehicle.location.status = vehicleLocation.getInt("status");
                                    student.details.vehicle.location.timestamp = vehicleLocation.getLong("timestamp");
                                } else {
                                    student.details.vehicle = null;
                                }
                            }

                            store.putStudent(student.id, student);
                        }
                        // Called only after every student is stored; a JSONException in the loop
                        // keeps the students stored so far but skips this call and leaves error
                        // true.
                        store.setStudentIds(options);
                        long curr = System.currentTimeMillis();
                        jsonResult.put("error", false);
                    } else {
                        if(responseObject.getString("error_msg").equalsIgnoreCase("AUTH")) {
                            jsonResult.put("error_type", "AUTH");
                        } else {
                            // The server object is returned in place of the preset one, so it
                            // keeps its own error_msg.
                            responseObject.put("error_type", "Unknown");
                            jsonResult = responseObject;
                        }
                    }
                }
            }
        } catch(JSONException e) {
            e.printStackTrace();
        }
        return jsonResult;
    }

    /**
     * Fetches attendance for one student; returns the server's JSON object on success, otherwise
     * the preset error object with a message.
     */
    public static JSONObject getStudentAttendance(Context context, int student_id) {
        JSONObject returnObject = new JSONObject();
        try {
            returnObject.put("error", true);
            returnObject.put("error_msg", "Unknown Error");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String path;
        path = "/json/attendance/get/student/"+student_id+"/";
        JSONObject web = KidsSecureApi.sendRequest(context, "https://service.example", path, "GET", null);
        try {
            if (web.getInt("response_code") == 200) {
                if (web.getString("content_type").contains("json")) {
                    returnObject = new JSONObject(web.getString("response"));
                } else {
                    returnObject.put("error_msg", "Invalid response type");
                }
            } else {
                returnObject.put("error_msg", web.getString("response"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return returnObject;
    }

    /**
     * Downloads the students of one route and stores them with basic fields only, without route or
     * vehicle details; each stored entry is a new Student, and setStudentIds receives the ids in
     * server order. Failures are only logged, and the caller gets no result.
     */
    public static void syncRouteStudents(Context context, int route_id) {
        JSONArray studentArray = null;
        try {
            JSONObject web = KidsSecureApi.sendRequest(context, "https://service.example", "/json/attendant/students/route/" + route_id + "/", "GET", null);
            if (web.getInt("response_code") == 200) {
                if (web.getString("content_type").contains("json")) {
                    JSONObject responseObject = new JSONObject(web.getString("response"));
                    if (!responseObject.getBoolean("error")) {
                        studentArray = responseObject.getJSONArray("students");
                        AttendanceStore store = AttendanceStore.getInstance(context);
                        ArrayList<Integer> options = new ArrayList<>();
                        for (int i = 0; i < studentArray.length(); i++) {

                            JSONObject jsonStudent = studentArray.getJSONObject(i);
                            Student student = new Student();
                            student.id = jsonStudent.getInt("id");
                            options.add(student.id);
                            try {
                                student.tagId = jsonStudent.getLong("tag_id");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            student.rollNumber = jsonStudent.getString("roll_number");
                            student.name = jsonStudent.getString("name");
                            student.className = jsonStudent.getString("class");
                            student.classTeacher = jsonStudent.getString("class_teacher");
                            student.contact = jsonStudent.getLong("contact");
                            student.admissionNumber = jsonStudent.optString("admission_number");

                            // Each entry is stored as soon as it is parsed, so a failure midway
                            // keeps the earlier students while the id list is left unchanged.
                            store.putStudent(student.id, student);
                        }
                        store.setStudentIds(options);
                        long curr = System.currentTimeMillis();
                    }
                }
            }
        } catch(JSONException e) {
            e.printStackTrace();
        }
        return;
    }

    /**
     * Deletes a stop; a stopID of 0 or less calls the path without an id. The reply is normalised
     * to response_code OK with the result array, AUTH with a fixed message asking the user to
     * reopen the app, or NOT_OK with error_msg.
     */
    public static JSONObject deleteStop(Context context, int stopID) {
        JSONObject returnObject = new JSONObject();
        try {
            returnObject.put("error", true);
            returnObject.put("error_msg", "Unknown Error");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String path = stopID > 0 ? "/json/stop/delete/"+stopID+"/" : "/json/stop/delete/";

        JSONObject web = KidsSecureApi.sendRequest(context, "https://service.example", path, "GET", null);
        try {
            if(web.getInt("response_code") == 200) {
                if(web.getString("content_type").contains("json")) {
                    JSONObject responseObject = new JSONObject(web.getString("response"));

                    if (!responseObject.getBoolean("error")) {
                        returnObject = new JSONObject();
                        returnObject.put("response_code", "OK");
                        returnObject.put("result", responseObject.getJSONArray("result"));
                    } else {
                        returnObject = new JSONObject();
                        if(responseObject.getString("error_msg").equalsIgnoreCase("AUTH")) {
                            returnObject.put("response_code", "AUTH");
                            returnObject.put("error_msg", "Login Error! Please try closing and re-opening the app");
                        } else {
                            returnObject.put("response_code", "NOT_OK");
                            returnObject.put("error_msg", responseObject.getString("error_msg"));
                        }
                    }
                } else {
                    returnObject = new JSONObject();
                    returnObject.put("response_code", "NOT_OK");
                    returnObject.put("error_msg", "Invalid data received");
                }
            } else {
                returnObject = new JSONObject();
                returnObject.put("response_code", "NOT_OK");
                returnObject.put("error_msg", "Server error: " + web.getString("response"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return returnObject;
    }

    /**
     * Returns the timetable already held by AttendanceStore without any request; otherwise it
     * builds one MapMarker per route_map entry. A server error flag or a parse error returns the
     * plain new Result, and a non-JSON reply or non-200 status also sets its message.
     */
    public static Result getRouteStops(Context context, int routeID) {
        AttendanceStore store = AttendanceStore.getInstance(context);
        if(store.getTimetable(routeID) != null) {
            return new Result(false, store.getTimetable(routeID), null);
        }

        Result result = new Result();
        JSONObject web = KidsSecureApi.sendRequest(context, "https://service.example", "/json/route/"+routeID+"/stops/", "GET", null);
        try {
            if (web.getInt("response_code") == 200) {
                if (web.getString("content_type").contains("json")) {
                    JSONObject jsonResult = new JSONObject(web.getString("response"));
                    if (!jsonResult.getBoolean("error")) {
                        JSONObject dataObject = jsonResult.getJSONObject("data");
                        JSONArray stopsArray = dataObject.getJSONArray("stops");
                        JSONArray routeArray = dataObject.getJSONArray("route_map");
                        // Stops are indexed by fenceId so that route_map, a list of fence ids in
                        // route order, can look each one up.
                        SparseArray<JSONObject> mappedStops = new SparseArray<>();
                        for (int i = 0; i < stopsArray.length(); i++) {
                            JSONObject stopObject = stopsArray.getJSONObject(i);
                            mappedStops.put(stopObject.getInt("fenceId"), stopObject);
                        }
                        // markers keeps the length and order of route_map, and an id with no
                        // matching stop leaves null in its slot. Example: stops with fenceId 7 and
                        // 3 and route_map [3, 9, 7] give [stop 3, null, stop 7].
                        MapMarker[] markers = new MapMarker[routeArray.length()];
                        for (int i = 0; i < routeArray.length(); i++) {
                            int fenceID = routeArray.getInt(i);
                            JSONObject jsonStop = mappedStops.get(fenceID);
                            if (jsonStop != null) {
                                String fenceName = jsonStop.getString("fenceName");
                                JSONObject centerObject = jsonStop.getJSONObject("center");
                                LatLng fenceCenter = new LatLng(centerObject.getDouble("lat"), centerObject.getDouble("lng"));
                                // Every marker gets radius 50, whatever the reply holds.
                                double fenceRadius = 50;
                                markers[i] = new MapMarker(fenceID, fenceName, fenceCenter, fenceRadius);
                            } else {
                                markers[i] = null;
                            }
                        }
                        return new Result(false, markers, null);
                    }
                } else {
                    result.message = "Invalid response type";
                }
            } else {
                result.message = web.getString("response");
            }
        } catch(JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Saves a stop's name, centre and radius; a stopID above 0 adds the id to the path. Sent as
     * GET, so the values travel URL-encoded in the query string, and replies are normalised as in
     * deleteStop.
     */
    public static JSONObject saveStop(Context context, int stopID, String name, double lat, double lng, double radius) {
        JSONObject returnObject = new JSONObject();
        try {
            returnObject.put("error", true);
            returnObject.put("error_msg", "Unknown Error");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        List<Pair> postValues = new ArrayList<>();
        postValues.add(new Pair<>("name", name));
        postValues.add(new Pair<>("lat", lat));
        postValues.add(new Pair<>("lng", lng));
        postValues.add(new Pair<>("radius", radius));
        String path = stopID > 0 ? "/json/stop/save/"+stopID+"/" : "/json/stop/save/";
        JSONObject web = KidsSecureApi.sendRequest(context, "https://service.example", path, "GET", postValues);
        try {
            if(web.getInt("response_code") == 200) {
                if(web.getString("content_type").contains("json")) {
                    JSONObject responseObject = new JSONObject(web.getString("response"));

                    if (!responseObject.getBoolean("error")) {
                        returnObject = new JSONObject();
                        returnObject.put("response_code", "OK");
                        returnObject.put("result", responseObject.getJSONArray("result"));
                    } else {
                        returnObject = new JSONObject();
                        if(responseObject.getString("error_msg").equalsIgnoreCase("AUTH")) {
                            returnObject.put("response_code", "AUTH");
                            returnObject.put("error_msg", "Login Error! Please try closing and re-opening the app");
                        } else {
                            returnObject.put("response_code", "NOT_OK");
                            returnObject.put("error_msg", responseObject.getString("error_msg"));
                        }
                    }
                } else {
                    returnObject = new JSONObject();
                    returnObject.put("response_code", "NOT_OK");
                    returnObject.put("error_msg", "Invalid data received");
                }
            } else {
                returnObject = new JSONObject();
                returnObject.put("response_code", "NOT_OK");
                returnObject.put("error_msg", "Server error: " + web.getString("response"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return returnObject;
    }


    //===
    //^Server Interaction
    //===
    //===
    // Utils
    //===

    public static JSONObject sendRequest(Context context, String base, String path, String method, List<Pair> postValues) {
        // Performs one HTTP request and reports it as JSON. response_code starts at -100 and stays
        // so if the request fails before a status arrives; for 200 the object also holds
        // content_type and the body as response; for other statuses response holds only the text
        // of the error page's first paragraph. Exceptions during the request are logged, not
        // thrown.
        JSONObject jsonResult = new JSONObject();
        HttpURLConnection connection = null;
        URL url;

        try {
            jsonResult.put("response_code", -100);
            // GET and POST replace this URL; for any other method the request goes to base alone.
            url = new URL(base);
            // GET always appends ?, so null values give a URL ending in ?; base plus
            // /json/students/ with null values gives .../json/students/?.
            if (method.equals("GET"))
                url = new URL(base + path + "?" + buildQuery(postValues));
            if (method.equals("POST"))
                url = new URL(base + path);

            connection = (HttpURLConnection) url.openConnection();
            // The Referer is the full request URL, query included.
            connection.setRequestProperty("Referer", url.toString());
            connection.setConnectTimeout(15000);

            // Only a POST with values writes a body; a POST with null values is sent without one.
            if (postValues != null && method.equals("POST")) connection.setDoOutput(true);

            connection.setDoInput(true);
            connection.setRequestMethod(method);
            connection.setUseCaches(false);

            if (postValues != null && method.equals("POST")) {
                // The body uses the same URL-encoded key=value format as a query string, written
                // as UTF-8.
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));
                writer.write(buildQuery(postValues));
                writer.flush();
                writer.close();
            }
            BufferedReader reader;
            StringBuilder sb;

            String line;
            // Reading the status sends the request and waits for the reply.
            int responseCode = connection.getResponseCode();
            jsonResult.put("response_code", responseCode);
            switch (responseCode) {
                case 200:
                    reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    sb = new StringBuilder();
                    // Lines are joined with no separator, unlike reverseGeocode, which keeps
                    // newlines.
                    while ((line = reader.readLine()) != null)
                        sb.append(line);
                    reader.close();
                    jsonResult.put("content_type", connection.getHeaderField("Content-Type"));
                    jsonResult.put("response", sb.toString());
                    break;
                default:
                    reader = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                    sb = new StringBuilder();
                    while ((line = reader.readLine()) != null)
                        sb.append(line);
                    reader.close();
                    // Example: <html><p>Not found</p></html> gives Not found. When </p> is missing
                    // the end index is -1, so substring throws, the catch logs it, and the object
                    // has no response key, which makes callers' getString of response throw
                    // JSONException.
                    String response = sb.toString();
                    // Error pages carry their message in the first <p> element
                    jsonResult.put("response", response.substring(response.indexOf("<p>") + 3, response.indexOf("</p>")));
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // SavedCookies.save runs in finally, so it is called after every request, failed ones
            // included.
            SavedCookies.save(context.getSharedPreferences("RURKidsSecure", Context.MODE_PRIVATE));
            if (connection != null) {
                connection.disconnect();
            }
        }

        return jsonResult;
    }

    /**
     * Turns pairs into key=value joined by &, encoding both sides with URLEncoder in UTF-8, which
     * writes spaces as +. Values go through String.valueOf, so a null value becomes the text null.
     * Example: lat 12.5 and address A B give lat=12.5&address=A+B. A null list gives an empty
     * string.
     */
    public static String buildQuery(List<Pair> params) throws UnsupportedEncodingException {
        if (params == null)
            return "";
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Pair pair : params) {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(String.valueOf(pair.first), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(String.valueOf(pair.second), "UTF-8"));
        }

        return result.toString();
    }

    /**
     * context must be an Activity because of the cast. The result is rounded up: 10 dp at density
     * 1.5 gives 15 px, and 3 dp gives 4.5, so 5 px.
     */
    public static int dpToPx(Context context, int dp) {

        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int px = (int) Math.ceil(dp * displayMetrics.density);
        return px;
    }


    //===
    //^ Utils
    //===

}
