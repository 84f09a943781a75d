/*
 * Shows a map of the user's current and upcoming orders, the store and the device position, built
 * from coordinates kept as strings in the default shared preferences. onCreate reads the store
 * coordinates and asks the map fragment for its map. onMapReady configures that map, sets up
 * location access and calls addOrderMarkers, which places numbered markers and frames the camera
 * through updateCamera. Fused-location fixes are stored in currentLocation, and the camera is
 * reframed only when no position was held before. Between onStart and onStop, a preference
 * listener clears and rebuilds every marker when a geocode-status key changes; the value -999.0
 * marks an unset coordinate throughout.
 */
package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market.R;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.maps.android.ui.IconGenerator;
import com.google.maps.android.ui.SquareTextView;
import com.skydoves.balloon.Balloon;

import java.util.ArrayList;

/**
 * Acts as its own map-ready, camera-move and marker-click listener. The map field stays null until
 * onMapReady runs, and most map work is reached from there or from later callbacks.
 */
public class DispatchMapActivity extends AppCompatActivity implements OnMapReadyCallback,
                                                        GoogleMap.OnCameraMoveStartedListener,
                                                        GoogleMap.OnMarkerClickListener {

    /**
     * Log tag, passed both to Log and to ActivityHelper.logError.
     */
    static final String TAG = DispatchMapActivity.class.getSimpleName();
    
    /**
     * Set once in onMapReady; any later onMapReady call returns early, so the first map instance
     * is kept.
     */
    private GoogleMap map;
    
    /**
     * Holds either the about dialog or the permission rationale dialog. Each new dialog dismisses
     * the one held before, and onStop dismisses whichever is held.
     */
    AlertDialog aboutDialog;
    SharedPreferences preferences;
    
    /**
     * Container of the zoom-out button. onCameraMoveStarted shows it and the end of updateCamera
     * hides it.
     */
    LinearLayout zoomOutLayout;
    Snackbar hintSnackbar;
    
    /**
     * Pixels per dp, read in onCreate before any marker icon is built; createMarkerIcon uses it to
     * turn 9 dp of padding into pixels.
     */
    float displayDensity;

    /**
     * Read in onCreate; -999.0 when no store is saved, which keeps the store out of the camera
     * bounds and skips the store marker.
     */
    double storeLatitude;
    double storeLongitude;

    /**
     * Positions of the order markers now on the map. addOrderMarkers fills it and the preference
     * listener clears it before a rebuild.
     */
    ArrayList<LatLng> orderPoints;
    /**
     * Null until the first location fix arrives.
     */
    Location currentLocation;
    
    /**
     * Replaced on every startLocationUpdates call.
     */
    FusedLocationProviderClient locationClient;
    /**
     * Non-null once updates have been requested; onStart and onStop use this to decide whether to
     * restart or remove updates.
     */
    LocationCallback locationCallback;
    
    /**
     * Last balloon shown by a marker click, dismissed in onStop.
     */
    Balloon infoBalloon;

    /**
     * Null while no store marker is on the map, so updateCamera knows to add one.
     */
    Marker storeMarker;

    /**
     * Any open dialog is dismissed first. The DISMISS button has no listener, so tapping it only
     * closes the dialog.
     */
    private void showAboutDialog () {
        View dialogLayout;

        if (aboutDialog != null) {
            aboutDialog.dismiss();
        }

        dialogLayout = LayoutInflater.from(this).inflate(R.layout.current_trip_map_activity_info_alert_dialog_layout,
                findViewById(R.id.current_trip_map_info_alert_dialog_root_layout));

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        dialogBuilder.setTitle("About dispatch map");

        dialogBuilder.setPositiveButton("DISMISS", null);

        dialogBuilder.setView(dialogLayout);

        aboutDialog = dialogBuilder.create();
        aboutDialog.show();
    }

    /**
     * The snackbar is indefinite, so it stays until GO BACK dismisses it and finishes the
     * activity.
     */
    private void showHintSnackbar () {

        hintSnackbar = Snackbar.make(findViewById(R.id.snackbar_coordinator_layout),
                "Enter addresses for your current and upcoming orders and they will display on this map.",
                Snackbar.LENGTH_INDEFINITE);

        hintSnackbar.setAction("GO BACK", this::onGoBackClick);

        View snackbarLayout = hintSnackbar.getView();

        TextView actionTextView = snackbarLayout.findViewById(R.id.snackbar_action);

        actionTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);

        actionTextView.setTextColor(getResources().getColor(R.color.colorSnackbarImportantText));

        snackbarLayout.setBackgroundColor(getResources().getColor(R.color.colorSnackbarBackground));

        TextView snackbarTextView = snackbarLayout.findViewById(R.id.snackbar_text);

        // Up to five lines, so the long hint is not cut short.
        snackbarTextView.setMaxLines(5);
        
        snackbarTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

        snackbarTextView.setTextColor(getResources().getColor(R.color.colorSnackbarText));
        
        hintSnackbar.addCallback(new Snackbar.Callback() {
            @Override
            public void onShown(Snackbar snackbar) {
                super.onShown(snackbar);

                // Bottom padding of 1.1 times the snackbar height keeps the map's framing and
                // controls above it; a 150 px snackbar gives (int) 165.0 = 165 px.
                map.setPadding(
                        0,
                        0,
                        0,
                        (int) ((hintSnackbar.getView().getMeasuredHeight() * 1.1))
                );
            }
        });

        hintSnackbar.show();
    }

    /**
     * allowShowSettings picks what Enable does: true opens this app's system settings page, false
     * asks for the permission again. enableMyLocation passes false, and a denied permission result
     * passes true.
     */
    private void showLocationRationale (boolean allowShowSettings) {

        AlertDialog.Builder dialogBuilder;

        if (aboutDialog != null) {
            aboutDialog.dismiss();
        }

        dialogBuilder = new AlertDialog.Builder(this);

        dialogBuilder.setPositiveButton("Enable permission", (dialogInterface, i) -> onPermissionDialogEnable(allowShowSettings, dialogInterface, i));

        dialogBuilder.setNegativeButton("Decline permission", this::onPermissionDialogDecline);

        dialogBuilder.setTitle("App needs Location permission");

        dialogBuilder.setMessage("In order to display your current position, this app requires you to enable the Location permission.");

        aboutDialog = dialogBuilder.create();
        aboutDialog.show();
    }

    /**
     * Order matters: the rationale check comes first, then the held permission, then the request.
     * Location display and updates start only when the map is set, which holds when onMapReady
     * calls this.
     */
    @SuppressLint("MissingPermission")
    private void enableMyLocation () {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            showLocationRationale(false);
        } else {
            if (ActivityHelper.hasLocationPermission(this)) {
                if (map != null) {
                    map.setMyLocationEnabled(true);
                    startLocationUpdates();
                }
            } else {
                // Request code 33; onRequestPermissionsResult does not check the code and reads
                // only the first result.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        33);
            }
        }
    }
    
    /**
     * Order slots run from 1 to total - current + 1, and slot index is labelled index + current -
     * 1. With total 3 and current 2, slots 1 and 2 are read and labelled "2" and "3".
     */
    private void addOrderMarkers () {
        
        // With both defaults at 1, exactly one slot is read.
        int ordersTakenAtOnceCurrentValue = preferences.getInt("orders-taken-at-once-current-value", 1);
        int ordersTakenAtOnceTotalValue = preferences.getInt("orders-taken-at-once-total-value", 1);

        double latitude;
        double longitude;

        String address;

        int index;

        MarkerOptions markerOptions;
        
        IconGenerator iconGenerator;

        for (index = 1; index <= ordersTakenAtOnceTotalValue - ordersTakenAtOnceCurrentValue + 1; index++) {

            // A stored value that is not numeric makes parseDouble throw NumberFormatException,
            // which is not caught here.
            latitude = Double.parseDouble(
                    preferences.getString("user-selected-latitude" + index, "-999.0")
            );

            longitude = Double.parseDouble(
                    preferences.getString("user-selected-longitude" + index, "-999.0")
            );

            // The saved address becomes the marker title, which the click balloon later shows;
            // without one, the default string resource is used.
            address = preferences.getString(
                    "user-selected-address" + index,
                    getString(R.string.enter_address_default_text)
            );

            // Slots with an unset coordinate get no marker, but numbering still follows the slot.
            // If slot 1 is unset and slot 2 is set with current 1, the only marker reads "2".
            if (latitude != -999.0
                    && longitude != -999.0) {

                orderPoints.add(new LatLng(latitude, longitude));

                markerOptions = new MarkerOptions();
                
                markerOptions.position(
                        new LatLng(latitude, longitude)
                );
                
                markerOptions.title(address);

                // A fresh generator for each marker, with the bold square text view as its content
                // and the marker drawable as its background.
                iconGenerator = new IconGenerator(this);
                
                iconGenerator.setContentView(createMarkerIcon(this));
                
                iconGenerator.setBackground(ContextCompat.getDrawable(this, R.drawable.ic_current_trip_map_marker_drawable));
                
                markerOptions.icon(
                        BitmapDescriptorFactory.fromBitmap(
                                iconGenerator.makeIcon("" + (index + ordersTakenAtOnceCurrentValue - 1))
                        )
                );
                
                map.addMarker(markerOptions);
            }
        }
        
        // The hint shows only when no order has coordinates; the store and the device position do
        // not count.
        if (orderPoints.size() == 0) {
            showHintSnackbar();
        }

        // Frames the camera without animation on the initial load and on each rebuild.
        updateCamera(false);
    }
    
    /**
     * Counts the points to frame: order points, then the store, then the device position.
     * lastLatLng ends as the last one added, so with a single point it is that point. With none,
     * the method returns before touching the store marker or the zoom-out button. One point
     * centres at zoom 16; more points fit a bounds box.
     */
    private void updateCamera (boolean animated) {
        LatLngBounds.Builder boundsBuilder;
        
        LatLngBounds bounds;
        LatLng lastLatLng;
        LatLng storeLatLng = null;

        BitmapDescriptor markerIcon;
        
        int markersInTheBounds;
        
        boundsBuilder = LatLngBounds.builder();

        markersInTheBounds = 0;

        lastLatLng = null;

        for (int i = 0; i < orderPoints.size(); i++) {
            boundsBuilder.include(orderPoints.get(i));
            markersInTheBounds++;
            lastLatLng = orderPoints.get(i);
        }
        
        if (storeLatitude != -999.0
            && storeLongitude != -999.0) {

            storeLatLng = new LatLng(storeLatitude, storeLongitude);
            
            boundsBuilder.include(storeLatLng);
            
            lastLatLng = new LatLng(storeLatitude, storeLongitude);
                
            markersInTheBounds++;
        }

        if (currentLocation != null) {

            lastLatLng = new LatLng(
                    currentLocation.getLatitude(), currentLocation.getLongitude()
            );

            boundsBuilder.include(lastLatLng);

            markersInTheBounds++;
        }
        
        if (markersInTheBounds == 0) {
            return;
        }
        
        // Reached only with at least one included point, since building empty bounds throws
        // IllegalStateException.
        bounds = boundsBuilder.build();
        
        try {

            if (animated) {

                if (markersInTheBounds == 1 && lastLatLng != null) {

                    map.animateCamera(
                            CameraUpdateFactory.newLatLngZoom(
                                    lastLatLng,
                                    16
                            )
                    );

                } else if (markersInTheBounds == 2
                        && storeLatLng != null
                        && currentLocation != null) {

                    // This branch is the store plus device position with no orders. If a hint
                    // snackbar exists, the box height also loses 1.5 times its height: 2000 px
                    // display, 150 px toolbar and 160 px snackbar give 2000 - 150 - 20 - 240 =
                    // 1590 px.
                    if (hintSnackbar != null) {

                        map.animateCamera(
                                CameraUpdateFactory.newLatLngBounds(
                                        bounds,
                                        getResources().getDisplayMetrics().widthPixels,
                                        getResources().getDisplayMetrics().heightPixels
                                                - findViewById(R.id.top_toolbar).getMeasuredHeight() - 20
                                                - (int) (hintSnackbar.getView().getMeasuredHeight() * 1.5),
                                        getResources().getDisplayMetrics().heightPixels / 10
                                ),
                                450,
                                null
                        );
                    } else {

                        // Same two-point framing when no hint snackbar was created.
                        map.animateCamera(
                                CameraUpdateFactory.newLatLngBounds(
                                        bounds,
                                        getResources().getDisplayMetrics().widthPixels,
                                        getResources().getDisplayMetrics().heightPixels
                                                - findViewById(R.id.top_toolbar).getMeasuredHeight() - 20,
                                        getResources().getDisplayMetrics().heightPixels / 10
                                ),
                                450,
                                null
                        );
                    }
                } else {

                    // Box is the full display width and the display height minus the toolbar and
                    // 20 px, with a tenth of the display height as padding, animated over 450 ms.
                    // At 1080 x 2000 with a 150 px toolbar, that is 1080 x 1830 with 200 px
                    // padding.
                    map.animateCamera(
                            CameraUpdateFactory.newLatLngBounds(
                                    bounds,
                                    getResources().getDisplayMetrics().widthPixels,
                                    getResources().getDisplayMetrics().heightPixels
                                            - findViewById(R.id.top_toolbar).getMeasuredHeight() - 20,
                                    getResources().getDisplayMetrics().heightPixels / 10
                            ),
                            450,
                            null
                    );
                }
                
            } else {

                // Unlike the animated path, the instant path has no snackbar case.
                if (markersInTheBounds == 1 && lastLatLng != null) {
                    
                    map.moveCamera(
                            CameraUpdateFactory.newLatLngZoom(
                                    lastLatLng,
                                    16
                            )
                    );
                    
                } else {
                    
                    map.moveCamera(
                            CameraUpdateFactory.newLatLngBounds(
                                    bounds,
                                    getResources().getDisplayMetrics().widthPixels,
                                    getResources().getDisplayMetrics().heightPixels
                                            - findViewById(R.id.top_toolbar).getMeasuredHeight() - 20,
                                    getResources().getDisplayMetrics().heightPixels / 10
                            )
                    );
                }
            }

        } catch (Exception exception) {
            // Any camera failure is logged, and the store marker and zoom-button steps below still
            // run.
            ActivityHelper.logError(TAG, exception, "");
        }

        // The store marker is added once; later calls, such as a zoom-out click or a location fix
        // that recentres, keep it until the map is cleared.
        if (storeMarker == null
                && storeLatitude != -999.0
                && storeLongitude != -999.0) {

            markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.ic_current_trip_map_store_marker_drawable);

            storeMarker = map.addMarker(
                    new MarkerOptions()
                            .position(new LatLng(storeLatitude, storeLongitude))
                            .icon(markerIcon)
                            .title("Your store")
            );
        }
        
        // Framing is restored, so the zoom-out button is hidden again.
        zoomOutLayout.setVisibility(View.GONE);
    }
    
    private void startLocationUpdates() {

        // A callback left from an earlier start is removed, so repeated starts never stack callbacks.
        if (locationCallback != null) {
            locationClient.removeLocationUpdates(locationCallback);
        }

        // The client is fetched again each time; the removal above used the previous client.
        locationClient = LocationServices.getFusedLocationProviderClient(this);
        
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                
                // Is 1 only when no position was held, so only then is the camera reframed. Later
                // fixes just replace currentLocation, and a zoom-out click frames the newest one.
                int oldMarkersCount = currentLocation == null ? 1 : 0;
                
                currentLocation = locationResult.getLastLocation();

                if (oldMarkersCount != 0) {
                    updateCamera(true);
                }
            }
        };

        // Asks for high-accuracy fixes about every 1500 ms.
        LocationRequest locationRequest = LocationRequest.create();

        locationRequest.setInterval(1500);
        
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        try {
            // Results are delivered on the calling thread's looper; here that is the main thread,
            // via onMapReady, onStart or the permission result.
            locationClient.requestLocationUpdates(locationRequest,
                    locationCallback,
                    Looper.myLooper());

        } catch (SecurityException exception) {
            // A missing permission is logged and not rethrown, so the map keeps working without
            // updates.
            Log.e(TAG, "Lost location permission. Could not request updates. " + exception);
        }
    }

    private void onInfoButtonClick (View view) {
        showAboutDialog();
    }
    
    /**
     * Reframes every current point with animation.
     */
    private void onZoomOutClick (View view) {
        updateCamera(true);
    }

    /**
     * Closes the hint and leaves this screen.
     */
    private void onGoBackClick (View view) {

        hintSnackbar.dismiss();

        finish();
    }

    private void onPermissionDialogEnable (boolean allowShowSettings, DialogInterface dialog, int which) {

        Intent settingsIntent;

        if (allowShowSettings) {
            
            settingsIntent = new Intent();
            
            settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            
            settingsIntent.setData(
                    Uri.fromParts(
                            "package",
                            getPackageName(),
                            null
                    )
            );
            
            // The settings page starts in its own task.
            settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            
            startActivity(settingsIntent);
            
        } else {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    33);
        }
    }

    /**
     * Declining only closes the dialog, so location display and updates stay off.
     */
    private void onPermissionDialogDecline (DialogInterface dialog, int which) {
        aboutDialog.dismiss();
    }

    /**
     * Builds the square, bold, padded text view that IconGenerator draws each marker's number
     * into.
     */
    private SquareTextView createMarkerIcon (Context context) {

        SquareTextView textView = new SquareTextView(context);

        textView.setLayoutParams(
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT)
        );

        // IconGenerator finds the view with this id to write the text passed to makeIcon.
        textView.setId(R.id.amu_text);

        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);

        textView.setTextColor(getResources().getColor(R.color.colorCurrentTripMapIcon));

        // Just a bunch of dp translated into px pretty much
        int paddingNormal = (int) (9 * displayDensity);

        textView.setTypeface(Typeface.DEFAULT_BOLD);

        // Padding of 9 dp on all sides; at density 2.625 that is (int) 23.625 = 23 px.
        textView.setPadding(
                paddingNormal,
                paddingNormal,
                paddingNormal,
                paddingNormal
        );

        return textView;
    }

    /**
     * Builds an arrowless balloon that closes on a click, on a touch outside or when another is
     * shown. It is bound to this activity's lifecycle and returned so the caller can dismiss it
     * later.
     */
    public Balloon showInfoBalloon (String message) {

        Balloon.Builder builder = new Balloon.Builder(this);

        builder.setIsVisibleArrow(false);
        builder.setArrowColor(Color.WHITE);
        builder.setPaddingLeft(16);
        builder.setPaddingRight(16);
        builder.setPaddingBottom(12);
        builder.setPaddingTop(12);
        builder.setTextSize(15.0f);
        builder.setCornerRadius(8.0f);
        builder.setDismissWhenClicked(true);
        builder.setArrowSize(4);
        builder.setDismissWhenShowAgain(true);
        builder.setDismissWhenTouchOutside(true);
        builder.setFocusable(false);
        builder.setText(message);
        builder.setTextColor(ContextCompat.getColor(this, R.color.colorInfoBubbleText));
        builder.setBackgroundColor(ContextCompat.getColor(this, R.color.colorInfoBubble));
        builder.setLifecycleOwner(this);

        Balloon balloon = builder.build();

        // Shown above the bottom anchor view, shifted by 0 horizontally and -100 vertically.
        balloon.showAlignTop(
                findViewById(R.id.bottom_anchor_view),
                0,
                -100
        );

        return balloon;
    }

    /**
     * Every marker click shows its title in a balloon. Markers other than the store also zoom to
     * level 17 on their position. Returning true consumes the click, so the map's default marker
     * handling does not run.
     */
    @Override
    public boolean onMarkerClick (Marker marker) {

        infoBalloon = showInfoBalloon(marker.getTitle());

        if (!marker.getTitle().equals("Your store")) {

            map.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(
                            marker.getPosition(),
                            17
                    )
            );
        }

        return true;
    }

    @Override
    public void onMapReady (GoogleMap googleMap) {

        // Ignores repeat callbacks so markers and listeners are not added twice.
        if (map != null) {
            return;
        }

        map = googleMap;
        
        map.getUiSettings().setMapToolbarEnabled(false);

        map.setOnCameraMoveStartedListener(this);

        map.setOnMarkerClickListener(this);
        
        // The built-in my-location button is hidden; the position dot still shows once location is
        // enabled.
        map.getUiSettings().setMyLocationButtonEnabled(false);

        // Runs after map is assigned, because enableMyLocation only turns on location when map is
        // non-null.
        enableMyLocation();

        // In night mode, the dark style is loaded from a raw resource; a missing resource is
        // logged and the default style is kept.
        if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {

            try {

                map.setMapStyle(
                        MapStyleOptions.loadRawResourceStyle(this, R.raw.map_dark_theme));
            } catch (Resources.NotFoundException e) {

                FirebaseCrashlytics.getInstance().log("dark theme couldn't be applied to map");

                Log.d(TAG, "dark theme couldn't be applied");
            }
        }

        // Assigned before addOrderMarkers, since updateCamera hides this view at its end.
        zoomOutLayout = findViewById(R.id.zoom_out_image_button_linear_layout);

        zoomOutLayout.setOnClickListener(this::onZoomOutClick);

        // Add markers for the current, and upcoming orders
        addOrderMarkers();
    }

    /**
     * Fires for any camera move, including ones started by this code.
     */
    @Override
    public void onCameraMoveStarted (int reason) {
        zoomOutLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The theme preference is applied before super.onCreate and setContentView, ahead of any view
     * creation. The store coordinates are read here, before the map is requested, because
     * updateCamera needs them once the map is ready.
     */
    @Override
    protected void onCreate (Bundle savedInstanceState) {

        
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        ActivityHelper.applyThemePreference(preferences);

        super.onCreate(savedInstanceState);

        ActivityHelper.applyStatusAndNavBarStyle(this);
        
        setContentView(R.layout.activity_dispatch_map);

        setTitle("Dispatch map");

        setSupportActionBar(findViewById(R.id.top_toolbar));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        findViewById(R.id.show_current_trip_map_info_image_button)
                .setOnClickListener(this::onInfoButtonClick);
        
        displayDensity = getResources().getDisplayMetrics().density;

        orderPoints = new ArrayList<>();
        
        // Unset keys give -999.0; a stored value that is not numeric makes parseDouble throw.
        storeLatitude = Double.parseDouble(
                preferences.getString("current-store-latitude", "-999.0")
        );

        storeLongitude = Double.parseDouble(
                preferences.getString("current-store-longitude", "-999.0")
        );

        ((SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map))
                .getMapAsync(this);
    }

    
    /**
     * The toolbar's up arrow acts like the back button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {

            onBackPressed();

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Empty arrays, as when the request is interrupted, change nothing. On a grant, location
     * starts only if the map is ready; on a denial, the rationale offers the settings page.
     */
    @Override
    @SuppressLint("MissingPermission")
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (permissions.length == 0 || grantResults.length == 0) {
            return;
        }

        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (map != null) {
                map.setMyLocationEnabled(true);
                startLocationUpdates();
            }
        } else {
            showLocationRationale(true);
        }
    }

    /**
     * The preference listener is active only while the activity is started.
     */
    @Override
    protected void onStart () {

        super.onStart();

        // Location updates removed in onStop start again once the map has asked for them.
        if (locationCallback != null) {
            startLocationUpdates();
        }

        preferences.registerOnSharedPreferenceChangeListener(preferenceListener);
    }

    /**
     * Location updates stop and any dialog or balloon is closed while the activity is not visible.
     */
    @Override
    protected void onStop () {
        super.onStop();

        preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);

        if (locationCallback != null) {
            locationClient.removeLocationUpdates(locationCallback);
        }

        if(aboutDialog != null) {
            aboutDialog.dismiss();
        }

        if (infoBalloon != null) {
            infoBalloon.dismiss();
        }
    }

    /**
     * Held in a field so the same instance is registered in onStart and unregistered in onStop.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged (SharedPreferences sharedPreferences, String key) {

                    // Any key starting with the geocode-status prefix starts a full rebuild. clear
                    // removes the store marker too, so storeMarker is reset and updateCamera adds
                    // it again.
                    if (key.startsWith("user-selected-geocode-status")) {
                        if (map != null) {
                            map.clear();
                            storeMarker = null;

                            // The markers are rebuilt from scratch, so drop the previously collected points
                            orderPoints.clear();

                            addOrderMarkers();
                        }
                    }
                }
            };
}
