/*
 * Shows one student's route on a map with a bottom sheet of vehicle details, and keeps the vehicle
 * marker moving while the screen is visible. onCreate picks the student from AttendanceStore,
 * fills the sheet through updateRouteInfo and asks the MapView for its map. onMapReady then draws
 * the vehicle and starts RouteLoadTask, which adds the stop markers through addMarkers. onStart
 * binds to and starts LocationService, whose connection registers incomingMessenger.
 * IncomingHandler answers message 0 by repositioning the marker and refreshing the sheet from the
 * shared route object. onStop unbinds and stops the service, and the lifecycle callbacks are
 * forwarded to the MapView.
 */
package com.peltetro.kidssecure.parent.activities;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.AppCompatActivity;

import app.common.model.AttendanceStore;
import app.common.model.GeoPoint;
import app.common.model.KidsSecureApi;
import app.common.model.MapMarker;
import app.common.model.Result;
import app.common.model.Student;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.peltetro.kidssecure.R;
import com.peltetro.kidssecure.common.services.LocationService;

import app.ui.listeners.LocationDialogListener;

import java.util.ArrayList;

public class LocationActivity extends AppCompatActivity
    implements OnMapReadyCallback
{

    /**
     * Set true when the service connection is made and false when it drops.
     */
    public boolean bound;
    public TextView busNumberView;
    public Context context;
    public TextView dateTimeView;
    public BottomSheetBehavior bottomSheet;
    /**
     * Sent to the service as replyTo, so the service's messages are handled by IncomingHandler on
     * the thread that created this activity.
     */
    public final Messenger incomingMessenger = new Messenger(new IncomingHandler());
    public TextView locationView;
    public GoogleMap map;
    public MapView mapView;
    /**
     * Vehicle marker, null until onMapReady adds it; IncomingHandler skips updates while it or map
     * is still null.
     */
    public Marker marker;
    public TextView noRouteMsgView;
    public TextView routeNumberView;
    /**
     * The AttendanceStore instance taken in onCreate; updateRouteInfo and RouteLoadTask read
     * students from it by assetId.
     */
    public AttendanceStore routeRepository;
    public LayoutInflater layoutInflater;
    /**
     * Student data shared by the sheet, the map and the handler; updateRouteInfo replaces it with
     * a fresh copy from the store when assetId is positive.
     */
    public Student route;
    public Intent serviceIntent;
    public Messenger serviceMessenger;
    public ServiceConnection serviceConnection = new ServiceConnection() {

        // Wraps the binder in a Messenger, then sends message 4 carrying the reply messenger and
        // after it message 2; a RemoteException from either send is only printed.
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            serviceMessenger = new Messenger(binder);
            bound = true;
            Message message = Message.obtain(null, 4);
            message.replyTo = incomingMessenger;
            try
            {
                serviceMessenger.send(message);
                serviceMessenger.send(Message.obtain(null, 2));
                return;
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }

        public void onServiceDisconnected(ComponentName name)
        {
            serviceMessenger = null;
            bound = false;
        }

    };
    /**
     * Student id chosen in onCreate, passed to LocationService as the asset_id extra and used by
     * RouteLoadTask to look up the route id.
     */
    public int assetId;
    public TextView statusView;

    /**
     * Adds one red pin per non-null entry, titled and labelled with its name; an empty array adds
     * nothing. It needs map, so it is reached only from RouteLoadTask, which onMapReady starts.
     */
    public void addMarkers(MapMarker markers[])
    {
        if(markers.length <= 0)
        {
            return;
        }
        int count = markers.length;
        for(int i = 0; i < count; i++)
        {
            MapMarker mapMarker = markers[i];
            if(mapMarker == null)
            {
                continue;
            }
            MarkerOptions options = new MarkerOptions();
            options.title(mapMarker.name);
            options.position(mapMarker.location);
            options.icon(KidsSecureApi.createMarkerIcon(context, layoutInflater, mapMarker.name, Color.RED, R.drawable.map_pin));
            map.addMarker(options);
        }

    }

    /**
     * Reloads the student when assetId is positive and returns early if the store no longer has
     * it; with a non-positive id the current route is kept. Then it either shows the vehicle panel
     * or hides it and shows a message.
     */
    public void updateRouteInfo()
    {
        if(assetId > 0)
        {
            route = routeRepository.getStudent(assetId);
            if(route == null)
            {
                return;
            }
        }
        Student.Details details = route.details;
        // The details panel is filled only for an active route with a vehicle. Every other case
        // falls through to the message after this block.
        if(details.routeTime) {
            Student.Details.Vehicle vehicle = details.vehicle;
            if (vehicle != null) {
                noRouteMsgView.setVisibility(View.GONE);
                routeNumberView.setText(details.routeNumber);
                routeNumberView.setTextColor(KidsSecureApi.getStatusColor(vehicle.location.status));
                busNumberView.setText(vehicle.name);
                dateTimeView.setText(KidsSecureApi.formatDateTime(vehicle.location.timestamp));
                String label = vehicle.location.address;
                if (label == null || label.equals("null") || label.equals("")) {
                    // Prefer a saved place within 100 m of the position, otherwise resolve the address
                    ArrayList<GeoPoint> savedPlaces = AttendanceStore.getInstance(context).getLocations();
                    boolean found = false;
                    // Scans from the end of the list, so when several saved places lie within 100
                    // m, the one latest in the list gives the label.
                    for (int i = -1 + savedPlaces.size(); i >= 0; i--) {
                        GeoPoint place = savedPlaces.get(i);
                        double lat = place.latitude;
                        double lng = place.longitude;
                        LatLng position = vehicle.location.latLng;
                        if (KidsSecureApi.distanceMeters(lat, lng, position.latitude, position.longitude) <= 100D) {
                            label = place.label;
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        label = KidsSecureApi.resolveAddress(context, vehicle.location.latLng, label, true);
                    }
                    // Stored back on the location, so later refreshes of this same object reuse it
                    // without searching or resolving again.
                    vehicle.location.address = label;
                }
                locationView.setText(label);
                int statusCode = vehicle.location.status;
                String statusText;
                // Maps status codes 1 to 5 to text, e.g. 4 gives "Moving"; 0, 6 or any other code
                // gives "Unknown".
                switch (statusCode) {
                    default:
                        statusText = "Unknown";
                        break;
                    case 1:
                        statusText = "Stop";
                        break;
                    case 2:
                        statusText = "Ignition On";
                        break;
                    case 3:
                        statusText = "Engine On";
                        break;
                    case 4:
                        statusText = "Moving";
                        break;
                    case 5:
                        statusText = "Not Updated";
                        break;
                }
                statusView.setText(statusText);
                // Shown only here; every other path through this method hides the wrapper.
                findViewById(R.id.route_info_wrapper).setVisibility(View.VISIBLE);
                return;
            }
        }
        // Reached when the route is inactive or has no vehicle.
        findViewById(R.id.route_info_wrapper).setVisibility(View.GONE);
        String message;
        // Without a vehicle a fixed message is shown. Otherwise the route is inactive, and the
        // text lists both time windows, e.g. pickupStart "07:00" and pickupEnd "08:00" give
        // "'Pickup Time' is from 07:00 to 08:00".
        if(details.vehicle == null)
        {
            message = "No vehicle assigned to route";
        } else
        {
            message = "This is not pickup or drop time. 'Pickup Time' is from " + details.pickupStart + " to " + details.pickupEnd + " and 'Drop Time' is from " + details.dropStart + " to " + details.dropEnd;
            // Expands the sheet so the time windows are in view.
            bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
        noRouteMsgView.setText(message);
        noRouteMsgView.setVisibility(View.VISIBLE);
    }

    // method called when the map is assigned by the map view from which this activity should draw the markers
    // this method gets the route from the server and draws it on the map
    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        map = googleMap;
        Student.Details details = route.details;
        // Only an active route with a vehicle gets the stop request and the vehicle marker.
        // Otherwise the map stays empty.
        if(details.routeTime) {
            Student.Details.Vehicle vehicle = details.vehicle;
            if (vehicle != null) {
                (new RouteLoadTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                MarkerOptions options = new MarkerOptions();
                options.position(vehicle.location.latLng);
                options.title(vehicle.name);
                // Turns the vehicle icon to match the reported course.
                options.rotation((float) vehicle.location.course);
                options.icon(BitmapDescriptorFactory.fromResource(KidsSecureApi.getVehicleIconRes(context, vehicle.location.status)));
                marker = map.addMarker(options);
                marker.showInfoWindow();
                // Centres on the vehicle at zoom 16; the handler later moves the camera without
                // changing this zoom.
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(details.vehicle.location.latLng, 16F));
            }
        }
    }

    /**
     * Builds the screen in a fixed order: it picks the student, sets up the sheet and the map, and
     * fills the sheet last, once all text views are found.
     */
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.activity_location);
        setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        context = this;
        getSupportActionBar().setTitle(AttendanceStore.getInstance(context).settings.schoolName);
        layoutInflater = getLayoutInflater();
        context.getSharedPreferences(context.getSharedPreferences("RURKidsSecure", Context.MODE_PRIVATE).getString("username", ""), Context.MODE_PRIVATE);
        routeRepository = AttendanceStore.getInstance(context);
        assetId = routeRepository.currentStudentId;
        // Keeps the stored current id only when it is positive and known, otherwise falls back to
        // the first id, e.g. currentStudentId 0 with ids [12, 15] gives 12. With no ids at all the
        // stored id stays.
        if(assetId <= 0 || !routeRepository.getStudentIds().contains(assetId))
            if(routeRepository.getStudentIds().size() > 0) {
                assetId = routeRepository.getStudentIds().get(0);
            }
        route = routeRepository.getStudent(assetId);
        if(route == null)
            return;
        bottomSheet = BottomSheetBehavior.from(findViewById(R.id.location_bottom_sheet));
        findViewById(R.id.route_number).setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(View view)
            {
                // Toggles between collapsed and expanded. Any other state is left unchanged.
                if(bottomSheet.getState() == BottomSheetBehavior.STATE_COLLAPSED)
                {
                    bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                    return;
                }
                if(bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED)
                {
                    bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    return;
                }
            }

        });
        // The sheet starts expanded; tapping the route number toggles it afterwards.
        bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        mapView = (MapView)findViewById(R.id.map);
        // The saved state reaches the MapView before getMapAsync, since the MapView needs its
        // lifecycle calls from the host.
        mapView.onCreate(bundle);
        mapView.getMapAsync(this);
        MapsInitializer.initialize(context);
        noRouteMsgView = (TextView)findViewById(R.id.no_route_time_msg);
        routeNumberView = (TextView)findViewById(R.id.route_number);
        busNumberView = (TextView)findViewById(R.id.bus_number);
        dateTimeView = (TextView)findViewById(R.id.date_time);
        locationView = (TextView)findViewById(R.id.location);
        statusView = (TextView)findViewById(R.id.status);
        // Fills the sheet before the map is ready. The map itself is drawn later in onMapReady.
        updateRouteInfo();
    }

    /**
     * Loads the route's stops in the background behind a progress dialog, then adds them as
     * markers or shows an error dialog whose OK button is handled by LocationDialogListener.
     */
    public class RouteLoadTask extends AsyncTask<Void, Void, Result>{

        public ProgressDialog progressDialog;

        public Result doInBackground(Void params[])
        {
            // The student onCreate settled on. A negative id yields null, which onPostExecute
            // reports as a generic error.
            return assetId < 0 ? null : KidsSecureApi.getRouteStops(context, routeRepository.getStudent(assetId).details.routeId);
        }

        /**
         * A null result gets a fixed message, an error result shows its own message, and only
         * success adds markers; the progress dialog is cancelled in all three cases.
         */
        public void onPostExecute(Result result)
        {
            super.onPostExecute(result);
            boolean alert = true;
            String msg = "";
            if(result != null)
            {
                if(!result.error)
                {
                    // On success the data field holds the stop markers as a MapMarker array.
                    addMarkers((MapMarker[])result.data);
                    alert = false;
                    msg = "";
                }
                else
                    msg = result.message;
            } else
            {
                msg = "Error getting route data!";
            }
            if(alert)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Error!");
                builder.setMessage(msg);
                LocationDialogListener listener = new LocationDialogListener(this);
                builder.setPositiveButton("Ok", listener);
                builder.create().show();
            }
            progressDialog.cancel();
        }

        public void onPreExecute()
        {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Please wait! showing route");
            progressDialog.show();
        }
        private RouteLoadTask(){}
    }

    /**
     * Acts on message 0 from LocationService only while the route is active, has a vehicle and
     * onMapReady has set both map and marker; any other message code goes to the default Handler
     * handling.
     */
    public class IncomingHandler extends Handler
    {
        public void handleMessage(Message message)
        {
            if(message.what == 0)
            {
                Student.Details details = route.details;
                if(details.routeTime)
                {
                    Student.Details.Vehicle vehicle = route.details.vehicle;
                    if(vehicle != null) {
                        if (marker != null && map != null) {
                            marker.setPosition(route.details.vehicle.location.latLng);
                            marker.setIcon(BitmapDescriptorFactory.fromResource(KidsSecureApi.getVehicleIconRes(context, route.details.vehicle.location.status)));
                            marker.setRotation((float) route.details.vehicle.location.course);
                            // Moves the camera to the new position and keeps the current zoom.
                            map.animateCamera(CameraUpdateFactory.newLatLng(route.details.vehicle.location.latLng));
                            // Refreshes the sheet, which also reloads route from the store.
                            updateRouteInfo();
                        }
                    }
                }
            }
            else {
                super.handleMessage(message);
            }
        }

        public IncomingHandler()
        {
        }
    }

    /**
     * Each lifecycle callback below reaches mapView only if onCreate got far enough to create it.
     */
    public void onDestroy()
    {
        if(mapView != null)
        {
            mapView.onDestroy();
        }
        super.onDestroy();
    }

    public void onLowMemory()
    {
        super.onLowMemory();
        if(mapView != null)
        {
            mapView.onLowMemory();
        }
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            default:
                return super.onOptionsItemSelected(item);
            // The toolbar's up arrow closes this screen.
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    public void onPause()
    {
        super.onPause();
        if(mapView != null)
        {
            mapView.onPause();
        }
    }

    public void onResume()
    {
        super.onResume();
        if(mapView != null)
        {
            mapView.onResume();
        }
    }

    /**
     * Both binds and starts the service, with the chosen student id as asset_id; a started service
     * keeps running apart from the binding until onStop stops it.
     */
    public void onStart()
    {
        super.onStart();
        if(mapView != null)
        {
            mapView.onStart();
        }
        // A new intent is built on each start so it carries the current assetId.
        serviceIntent = new Intent(context, LocationService.class);
        serviceIntent.putExtra("asset_id", assetId);
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        context.startService(serviceIntent);
    }

    /**
     * Unbinds and stops the service whenever the screen leaves view, so location updates arrive
     * only between onStart and onStop.
     */
    public void onStop()
    {
        unbindService(serviceConnection);
        stopService(serviceIntent);
        if(mapView != null)
        {
            mapView.onStop();
        }
        super.onStop();
    }
}
