/*
 * Tests the parent's bus-location screen and the polling service behind it under Robolectric,
 * against a local backend whose clock each test sets. A test signs in through DashboardTest, may
 * register a real LocationService with the shadow application so the screen's bind reaches it,
 * opens the screen from the dashboard's button, and then checks the map markers, the bottom
 * sheet's texts, the places kept in AttendanceStore and whether the service's poll task has
 * finished. The store singleton and the JVM's default time zone outlive a single test, so setUp
 * resets the first and swaps the second in, and tearDown puts the zone back.
 */
package com.peltetro.kidssecure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import app.common.model.AttendanceStore;
import app.common.model.GeoPoint;
import app.common.model.KidsSecureApi;
import app.common.model.Student;

import com.google.android.gms.maps.model.Marker;

import com.google.android.gms.maps.model.LatLng;
import com.peltetro.kidssecure.common.services.LocationService;
import com.peltetro.kidssecure.parent.activities.LocationActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import stubs.backend.BackendServer;

/** Bus location screen and its LocationService, from a parent's login (first student: route R-12). */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    /**
     * Expected reverse-geocoded label for the bus's position at open. The sheet, the saved place
     * and the places server's reply are all compared against it.
     */
    static final String TRINITY = "Trinity Circle, Old Madras Road, Bengaluru, Karnataka 560008";
    BackendServer server;
    Application app;
    /**
     * The JVM's default zone before this test, restored in tearDown so other test classes keep
     * their own zone.
     */
    TimeZone zone;
    /**
     * Date part of the server's clock. It builds the expected dd-MM-yyyy prefix of the sheet's
     * date text.
     */
    LocalDate day;

    @Before
    public void setUp() throws Exception {
        // Drops the store singleton so students and saved places from an earlier test cannot carry
        // over into this one.
        AttendanceStore.instance = null;
        app = RuntimeEnvironment.getApplication();
        zone = TimeZone.getDefault();
        // The sheet shows the device's local time: the device is set to the routes' zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        server = BackendServer.start();
        // Pins the server clock at 07:30:00, inside the pickup window. The returned date is kept
        // for the date-text checks.
        day = DashboardTest.at(server, 7, 30, 0);
    }

    @After
    public void tearDown() {
        server.stop();
        // Stops the server first; restoring the zone afterwards leaves no test code running under
        // the changed zone.
        TimeZone.setDefault(zone);
    }

    /** The dashboard's location button, then the screen created (not yet started). */
    ActivityController<LocationActivity> openLocation(AppDriver driver) throws Exception {
        driver.current.findViewById(R.id.location_button).performClick();
        // The click only records the started intent; Robolectric does not launch it. The screen is
        // therefore built by hand from that same intent, so its extras match what the dashboard
        // sent.
        Intent intent = shadowOf(driver.current).getNextStartedActivity();
        // Only create() runs here, so map, markers and sheet can be checked before start() binds
        // the service and polling begins.
        ActivityController<LocationActivity> screen = Robolectric.buildActivity(LocationActivity.class, intent).create();
        // The map field is set asynchronously, so this waits up to 3 s before handing the
        // controller back.
        assertTrue(driver.until(() -> screen.get().map != null, 3000));
        return screen;
    }

    /** The system's part in binding: the real service, bound with the intent the screen sends, hands out its binder. */
    LocationService bindable() {
        // Uses asset_id 101, the student the other tests sign in with.
        Intent bind = new Intent(app, LocationService.class).putExtra("asset_id", 101);
        LocationService service = Robolectric.buildService(LocationService.class, bind).create().get();
        // Registers the service's binder for its component, so a later bindService from the app
        // for that component receives it. It must run before the screen is started.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationService.class), service.onBind(bind));
        return service;
    }

    static String text(LocationActivity a, int id) {
        // Throws ClassCastException if the id is not a TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void assertAt(double lat, double lng, LatLng at) {
        // Uses an absolute tolerance of 1e-9 degrees, so polled coordinates must match to about
        // nine decimal places.
        assertEquals(lat, at.latitude, 1e-9);
        assertEquals(lng, at.longitude, 1e-9);
    }

    @Test
    public void mapSheetAndAddressThenEachPollMovesTheBusUntilTheScreenIsLeft() throws Exception {
        AppDriver driver = DashboardTest.login("parent1");
        // Moves the clock 30 s on after login. The opened screen still shows 07:30:00, and only
        // the service's poll reports the 07:30:30 position.
        DashboardTest.at(server, 7, 30, 30);
        LocationService service = bindable();
        ActivityController<LocationActivity> screen = openLocation(driver);
        LocationActivity location = screen.get();
        // Expects five markers: index 0 is the bus and indexes 1 to 4 are the route's stops, in
        // order.
        assertTrue(driver.until(() -> location.map.markers.size() == 5, 5000));
        // 07:30 on the 07:00-08:00 pickup: 3/8 of the way driven from Trinity Circle to Domlur Flyover.
        Marker bus = location.map.markers.get(0);
        assertEquals("KA-01-AB-1234", bus.title);
        assertAt(12.9685, 77.624875, bus.position);
        // The camera follows the bus at zoom 16.
        assertEquals(bus.position, location.map.cameraTarget);
        assertEquals(16f, location.map.cameraZoom, 0f);
        List<String> stops = new ArrayList<>();
        // The sublist from 1 to 5 skips the bus marker and keeps the four stops.
        for (Marker stop : location.map.markers.subList(1, 5)) stops.add(stop.title);
        assertEquals(Arrays.asList("MG Road Metro", "Trinity Circle", "Domlur Flyover", "School Gate"), stops);
        assertAt(12.97560, 77.60650, location.map.markers.get(1).position);
        String date = day.format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));
        // Sheet rows in order are route, bus, status, time in the device's zone with AM/PM, and
        // the geocoded address.
        assertEquals(Arrays.asList("R-12", "KA-01-AB-1234", "Moving", date + " 07:30:00 AM", TRINITY),
                Arrays.asList(text(location, R.id.route_number), text(location, R.id.bus_number),
                        text(location, R.id.status), text(location, R.id.date_time), text(location, R.id.location)));
        assertEquals(Color.rgb(0, 131, 0), ((TextView) location.findViewById(R.id.route_number)).getCurrentTextColor());
        // The off-hours message stays hidden while the clock is inside a window.
        assertEquals(View.GONE, location.findViewById(R.id.no_route_time_msg).getVisibility());
        // The geocoder's answer is kept as a saved place at the bus's position.
        List<GeoPoint> kept = AttendanceStore.getInstance(app).getLocations();
        assertEquals(1, kept.size());
        assertEquals(TRINITY, kept.get(0).label);

        // Started: the service polls at once; 30 s later the bus is 83 m on, within 100 m of the saved place.
        screen.start().postCreate(null).resume().visible();
        // The same Marker object read before is updated in place, so waiting on its latitude is
        // enough to see the polled position.
        assertTrue(driver.until(() -> Math.abs(bus.position.latitude - 12.968125) < 1e-9, 5000));
        assertAt(12.968125, 77.62553125, bus.position);
        assertEquals(bus.position, location.map.cameraTarget);
        assertEquals(date + " 07:30:30 AM", text(location, R.id.date_time));
        assertEquals(TRINITY, text(location, R.id.location));
        // The address is unchanged and no second place has been saved for the new position.
        assertEquals(1, kept.size());

        // Leaving the screen must both unbind the activity's serviceConnection and stop the
        // service; the shadow application records both.
        screen.pause().stop().destroy();
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(location.serviceConnection));
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The shadow only records the unbinding, so the service's own onUnbind is called by hand.
        // It must then end the poll task within 3 s.
        service.onUnbind(null);
        assertTrue(driver.until(() -> service.pollTask.getStatus() == AsyncTask.Status.FINISHED, 3000));
    }

    @Test
    public void anAuthErrorEndsThePolling() throws Exception {
        LocationService service = bindable(); // no one signed in: the server answers AUTH
        // Sends a message with what set to 2 straight to the service's messenger, with no activity
        // involved.
        service.messenger.send(Message.obtain(null, 2));
        // pollTask may still be null until the message is handled; the null check keeps the wait
        // from throwing.
        assertTrue(new AppDriver().until(() -> service.pollTask != null && service.pollTask.getStatus() == AsyncTask.Status.FINISHED, 3000));
    }

    @Test
    public void aSyncWithTheBusAfterOneWithoutItFillsItIn() throws Exception {
        DashboardTest.login("parent1");
        Student aarav = AttendanceStore.getInstance(app).getStudent(101);
        // Reads back the same Student object fetched before the sync. The sync must therefore fill
        // in that object's details.vehicle.
        aarav.details.vehicle = null; // as a sync whose route had no bus leaves it
        assertEquals("OK", KidsSecureApi.syncStudent(app, 101));
        assertEquals("KA-01-AB-1234", aarav.details.vehicle.name);
    }

    @Test
    public void withNoStudentChosenTheFirstStudentsStopsAreDrawn() throws Exception {
        AppDriver driver = DashboardTest.login("parent1");
        // A current id of 0 counts as no student chosen; the screen must still draw the bus and
        // four stops.
        AttendanceStore.getInstance(app).currentStudentId = 0;
        LocationActivity location = openLocation(driver).get();
        assertTrue(driver.until(() -> location.map.markers.size() == 5, 5000));
    }

    @Test
    public void addressFromTheGoogleStyleGeocoderIsPostedToThePlacesServer() throws Exception {
        AppDriver driver = DashboardTest.login("parent1");
        // A quota note from this day a year ago leaves the Google-style geocoder in use.
        app.getSharedPreferences("RURKidsSecure", Context.MODE_PRIVATE).edit()
                .putLong("google_done", ZonedDateTime.now(ZoneId.of("America/Los_Angeles")).minusYears(1).toInstant().toEpochMilli()).commit();
        LocationActivity location = openLocation(driver).get();
        assertEquals(TRINITY, text(location, R.id.location));
        // The geocoder flag must still be on after the screen has looked up the address.
        assertTrue(KidsSecureApi.useGoogleGeocoder);
        // This is the path the places server answers for the bus's position at open.
        String near = "/reverse.php?lat=12.9685&lon=77.624875";
        // optDouble returns NaN for a missing key, so the comparison stays false until the place
        // has been posted.
        assertTrue(driver.until(() -> place(near).optDouble("lat") == 12.9685, 5000));
        assertEquals(TRINITY, place(near).getString("display_name"));
    }

    JSONObject place(String path) {
        // Issues a GET through DashboardTest.request and parses the whole body as UTF-8 JSON. Any
        // failure is rethrown as an AssertionError.
        try (InputStream in = DashboardTest.request(server, "GET", path, null, null).getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void outsideTheWindowsTheMessageNamesBoth() throws Exception {
        // 10:00 lies after the pickup window and before the drop window named in the message.
        DashboardTest.at(server, 10, 0, 0);
        AppDriver driver = DashboardTest.login("parent1");
        LocationActivity location = openLocation(driver).get();
        assertEquals("This is not pickup or drop time. 'Pickup Time' is from 07:00:00 to 08:00:00 and 'Drop Time' is from 14:00:00 to 15:00:00",
                text(location, R.id.no_route_time_msg));
        // Outside both windows the route details are hidden and no markers are drawn.
        assertEquals(View.GONE, location.findViewById(R.id.route_info_wrapper).getVisibility());
        assertEquals(3, location.bottomSheet.getState());
        assertEquals(0, location.map.markers.size());
    }

    @Test
    public void signedOutPollStopsTheService() throws Exception {
        AppDriver driver = DashboardTest.login("parent1");
        ((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
        LocationService service = bindable();
        ActivityController<LocationActivity> screen = openLocation(driver);
        screen.start().postCreate(null).resume().visible();
        // The service must stop itself on that answer.
        assertTrue(driver.until(() -> shadowOf(service).isStoppedBySelf(), 5000));
        // The bus keeps its position from open, since no poll succeeded.
        assertAt(12.9685, 77.624875, screen.get().map.markers.get(0).position);
        // Ends the poll task so it does not outlive the test.
        service.onUnbind(null);
    }
}
