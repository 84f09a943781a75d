/*
 * Shows past delivery tips on a Google Map as coloured, numbered circles grouped by distance, plus
 * a separate marker for the saved store when one exists. Two cursor loads run one after the other:
 * loader 8008 totals tip amounts from order history, then loader 8007 reads located orders into
 * tipItems and adds them to the same running totals. The orders come from the orders table, or
 * from history filtered by the shift ids passed in the intent. The totals give an average that
 * computeBuckets turns into seven colour limits, and then the map is requested. onMapReady wires a
 * custom cluster manager, renderer and distance-based algorithm, and each camera idle re-clusters
 * only the items near the visible area.
 */
package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;

import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.data.TipTrackerContract;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.place_pickers.PickAddressFromListActivity;
import valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market.R;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.algo.Algorithm;
import com.google.maps.android.clustering.algo.StaticCluster;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.geometry.Bounds;
import com.google.maps.android.geometry.Point;
import com.google.maps.android.projection.SphericalMercatorProjection;
import com.google.maps.android.quadtree.PointQuadTree;
import com.google.maps.android.ui.IconGenerator;
import com.google.maps.android.ui.SquareTextView;
import com.skydoves.balloon.Balloon;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serves as its own map-ready, cluster-click, camera-move and loader callback, so the fields below
 * are state shared between those callbacks; map and clusterManager stay null until onMapReady
 * runs.
 */
public class TipMapActivity extends AppCompatActivity implements OnMapReadyCallback, ClusterManager.OnClusterClickListener<TipMapActivity.TipItem>,
        GoogleMap.OnCameraMoveStartedListener, LoaderManager.LoaderCallbacks<Cursor> {

    static final String TAG = TipMapActivity.class.getSimpleName();
    /**
     * Caps each query through its sort clause ("_id DESC LIMIT 5000"), so only the newest 5000
     * rows load; it is also the starting capacity of tipItems and the row count that triggers the
     * "Showing your last" toast.
     */
    private static final int ORDER_LIMIT = 5000;

    SupportMapFragment mapFragment;
    private GoogleMap map;
    private TipClusterManager clusterManager;
    AlertDialog legendDialog;
    /**
     * Marker for the last address chosen in the picker; only one is kept at a time.
     */
    Marker searchMarker;
    /**
     * Most recent balloon, held so onStop can dismiss it.
     */
    Balloon infoBalloon;
    /**
     * Zoom-out button container: shown whenever the camera starts moving, hidden again when
     * updateMap refits the full view.
     */
    LinearLayout zoomOutLayout;

    SharedPreferences prefs;
    /**
     * Shift ids from the intent, joined into an SQL IN list by onCreateLoader when filtering.
     */
    String[] shiftIds;
    String currencySymbol;
    /**
     * Every located order read by loader 8007, in ascending _id order; refreshClusters copies the
     * visible subset of it into the cluster manager, so this list stays the full set.
     */
    ArrayList<TipItem> tipItems;
    /**
     * -999 marks "no store saved", both here and for order latitudes; it comes from the preference
     * default and is tested with != -999 throughout.
     */
    double storeLatitude;
    double storeLongitude;

    /**
     * Count and sum of tips from both loaders; computeBuckets divides them to get the average that
     * places the colour bands.
     */
    int tipCount = 0;
    double tipSum = 0;
    /**
     * Seven ascending limits that split tip amounts into eight colour bands; filled by
     * computeBuckets, read by getBucketColor and showLegend, and all zero until computeBuckets
     * runs.
     */
    double[] bucketLimits = new double[7];
    /**
     * True when the intent carries a time period, which switches loader 8007 to order history and
     * the shift filter.
     */
    boolean filterByShifts = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Preferences are read before super.onCreate because the theme preference has to be
        // applied before the activity is created.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        ActivityHelper.applyThemePreference(prefs);
        super.onCreate(savedInstanceState);
        ActivityHelper.applyStatusAndNavBarStyle(this);
        setContentView(R.layout.activity_tip_map);

        currencySymbol = ActivityHelper.getCurrencySymbol(prefs);

        findViewById(R.id.current_trip_map_activity_left_arrow_button).setOnClickListener(view -> closeActivity(view));

        ImageButton legendButton = findViewById(R.id.show_delivery_map_legend_image_button);
        legendButton.setOnClickListener(view -> onLegendClick(view));
        legendButton.setOnLongClickListener(view -> onLegendLongClick(view));

        // Both coordinates are stored as strings; with no store saved each parses to -999.0.
        storeLatitude = Double.parseDouble(prefs.getString("current-store-latitude", "-999.0"));
        storeLongitude = Double.parseDouble(prefs.getString("current-store-longitude", "-999.0"));

        // A time period in the intent marks a shift-filtered view; the title shows the period on a
        // single line.
        if (getIntent().hasExtra("timePeriodString")) {
            filterByShifts = true;
            shiftIds = getIntent().getStringArrayExtra("shiftIdsArray");
            ((TextView) findViewById(R.id.delivery_map_activity_title)).setText(getIntent().getStringExtra("timePeriodString").replace("\n", " "));
        }

        tipItems = new ArrayList<>(ORDER_LIMIT);

        // Only the totals loader starts here; its onLoadFinished starts 8007, so the history
        // totals are in place before located orders add to them.
        LoaderManager.getInstance(this).initLoader(8008, null, this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home button acts like back.
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        // Closes the legend dialog and info balloon when the activity stops, so neither stays
        // attached to a hidden window.
        super.onStop();
        if (legendDialog != null) {
            legendDialog.dismiss();
        }
        if (infoBalloon != null) {
            infoBalloon.dismiss();
        }
    }

    /**
     * Camera-idle handler: rebuilds the cluster manager's items from tipItems, keeping only those
     * inside the visible region enlarged by expandBounds, then re-clusters. The one-element array
     * lets the lambda from onMapReady keep the last position between calls; the check against it
     * compares object references, not camera values.
     */
    private void refreshClusters(CameraPosition[] currentCameraPosition) {
        CameraPosition cameraPosition = map.getCameraPosition();
        if (currentCameraPosition[0] == null || currentCameraPosition[0] != cameraPosition) {
            // Items a little outside the screen are included, so a short pan finds their clusters
            // already drawn.
            LatLngBounds mapBounds = expandBounds(map.getProjection().getVisibleRegion().latLngBounds);

            // Clearing first drops items that have left the enlarged area; the rest are re-added
            // in tipItems order, which getClusters follows when choosing cluster centres.
            clusterManager.clearItems();
            for (int i = 0; i < tipItems.size(); i++) {
                if (mapBounds.contains(tipItems.get(i).getPosition()))
                    clusterManager.addItem(tipItems.get(i));
            }
            currentCameraPosition[0] = map.getCameraPosition();
            // Clustering runs once after the whole item set is in place, so one pass covers
            // everything in range.
            clusterManager.cluster();
        }
    }

    /**
     * Builds the query for each loader id: 8007 loads located orders, and any other id (8008 here)
     * loads only _id and tipAmount from order history. The row limit rides on the sort string
     * because CursorLoader takes no separate limit argument.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == 8007) {
            if (filterByShifts) {
                String[] projection = {
                        "tipAmount",
                        "shiftID",
                        "latitude",
                        "longitude",
                        "address",
                        "addressUnitNumber"
                };
                // "All-time" keeps every history row, so the shift list is not applied.
                if (getIntent().getStringExtra("timePeriodString").equals("All-time"))
                    return new CursorLoader(this, TipTrackerContract.OrderHistoryContract.contentUri, projection,
                            null, null, "_id DESC LIMIT " + ORDER_LIMIT);
                else {
                    // Example: shiftIds {"3", "7"} gives the selection shiftID IN (3, 7).
                    String selection = "shiftID IN (" + TextUtils.join(", ", shiftIds) + ")";
                    return new CursorLoader(this, TipTrackerContract.OrderHistoryContract.contentUri, projection,
                            selection, null, "_id DESC LIMIT " + ORDER_LIMIT);
                }
            } else {
                String[] projection = {
                        "tipAmount",
                        "latitude",
                        "longitude",
                        "address",
                        "addressUnitNumber"
                };
                // Without a shift filter, the OrdersContract table is read instead of history, and
                // no shiftID column is needed.
                return new CursorLoader(this, TipTrackerContract.OrdersContract.contentUri, projection,
                        null, null, "_id DESC LIMIT " + ORDER_LIMIT);
            }
        } else {
            String[] tipAmountProjection = {"_id", "tipAmount"};
            return new CursorLoader(this, TipTrackerContract.OrderHistoryContract.contentUri, tipAmountProjection,
                    null, null, "_id DESC LIMIT " + ORDER_LIMIT);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Handles the two loads in turn: 8008 adds the history totals, is destroyed and starts 8007;
     * 8007 fills tipItems, sets the colour bands and requests the map. Destroying a loader after
     * use stops a later content change from delivering its rows into the same totals again.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == 8007) {
            // With no rows at all, the snackbar offers to leave, yet the map is still opened
            // below.
            if (data == null || data.getCount() == 0) {
                showNoLocationSnackbar();
            } else {
                // Moving past the last row and stepping back reads the newest-first cursor oldest
                // first, so tipItems ends up in ascending _id order.
                data.moveToPosition(data.getCount());
                // A full 5000 rows means the limit was reached, so the toast says only the latest
                // orders are shown.
                if (data.getCount() == ORDER_LIMIT)
                    ActivityHelper.showToast(this, "Showing your last " + ORDER_LIMIT + " orders", Toast.LENGTH_SHORT, 3);
                boolean allFalseLocationTips = true;
                while (data.moveToPrevious()) {
                    // Orders without a location keep -999 as their latitude and are skipped,
                    // including from the totals.
                    if (data.getDouble(data.getColumnIndex("latitude"))
                            != -999) {
                        allFalseLocationTips = false;
                        tipCount++;
                        tipSum += data.getDouble(data.getColumnIndex("tipAmount"));
                        // The title is the address plus " #" and the unit, unless the unit column
                        // is just "#": "12 Oak St" with unit "4B" becomes "12 Oak St #4B".
                        tipItems.add(new TipItem(new LatLng(data.getDouble(data.getColumnIndex("latitude")),
                                data.getDouble(data.getColumnIndex("longitude"))),
                                data.getDouble(data.getColumnIndex("tipAmount")),
                                data.getString(data.getColumnIndex("address")) +
                                        (data.getString(data.getColumnIndex("addressUnitNumber")).equals("#") ?
                                                "" : " #" + data.getString(data.getColumnIndex("addressUnitNumber")))));
                    }
                }

                // If rows existed but none had a location and a store is saved, the snackbar
                // appears and the bands stay at zero; otherwise the bands are computed and the
                // loader is released.
                if (allFalseLocationTips && storeLatitude != -999)
                    showNoLocationSnackbar();
                else {
                    computeBuckets();
                    LoaderManager.getInstance(this).destroyLoader(8007);
                }
            }
            // The map opens in every 8007 outcome, so the store marker or an empty map still shows
            // without tips.
            initMap();
        } else if (loader.getId() == 8008) {
            // Position -1 makes the first moveToNext land on row 0, whatever position the cursor
            // had.
            data.moveToPosition(-1);
            while (data.moveToNext()) {
                tipCount++;
                tipSum += data.getDouble(data.getColumnIndex("tipAmount"));
            }

            LoaderManager.getInstance(this).destroyLoader(8008);
            // Started only now, so located orders add onto finished history totals.
            LoaderManager.getInstance(this).initLoader(8007, null, this);
        }
    }

    /**
     * Looks up the map fragment once and asks for the map; onMapReady continues the setup.
     */
    private void initMap() {
        if (mapFragment == null) {
            mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        }
        mapFragment.getMapAsync(this);
    }

    /**
     * Later onMapReady calls return at the guard, so listeners, clusters and the store marker are
     * set up once per activity.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        if (map != null)
            return;
        this.map = googleMap;

        // In night mode a raw-resource dark style is applied; a missing resource is only logged
        // and the default style stays.
        if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
            try {
                map.setMapStyle(
                        MapStyleOptions.loadRawResourceStyle(this, R.raw.map_dark_theme));
            } catch (Resources.NotFoundException e) {
                FirebaseCrashlytics.getInstance().log("dark theme couldn't be applied to map");
            }
        }

        zoomOutLayout = findViewById(R.id.zoom_out_image_button_linear_layout);
        zoomOutLayout.setOnClickListener(view -> onZoomOutClick(view));

        // The renderer's constructor reads the map and clusterManager fields, so both must be
        // assigned before it is created.
        clusterManager = new TipClusterManager(this, map);
        clusterManager.setRenderer(new TipClusterIconRenderer());
        clusterManager.setAlgorithm(new TipClusterAlgorithm<>());

        // Holds the last clustered camera position for refreshClusters; an array because the
        // lambda needs a mutable holder.
        CameraPosition[] oldPosition = {null};
        map.setOnCameraIdleListener(() -> refreshClusters(oldPosition));
        map.setOnCameraMoveStartedListener(this);
        // Marker taps go to the cluster manager, whose override handles the store marker itself.
        map.setOnMarkerClickListener(clusterManager);
        clusterManager.setOnClusterClickListener(this);

        // All items go in once for the first render; the first camera idle then narrows the set to
        // the visible area.
        clusterManager.addItems(tipItems);
        // The first fit jumps without animation, and this call is also the one that adds the store
        // marker.
        updateMap(false);

        findViewById(R.id.open_place_picker_image_button).setOnClickListener(view -> openAddressPicker(view));
    }

    /**
     * Any camera movement, by gesture or by code, reveals the zoom-out button for returning to the
     * full view.
     */
    @Override
    public void onCameraMoveStarted(int reason) {
        zoomOutLayout.setVisibility(View.VISIBLE);
    }

    private void closeActivity(View view) {
        finish();
    }

    private void onLegendClick(View view) {
        showLegend();
    }

    private void onZoomOutClick(View view) {
        updateMap(true);
    }

    /**
     * Returning true consumes the long press, so no click follows it.
     */
    private boolean onLegendLongClick(View anchorView) {
        infoBalloon = ActivityHelper.showBalloonTip(this, anchorView, "Legend");
        return true;
    }

    private void openAddressPicker(View anchorView) {
        // The address picker opens only when the stored-address count is above zero; otherwise a
        // balloon explains why and the device vibrates for 100 ms.
        boolean storeIsSaved = prefs.getInt("number-of-store-addresses", 0) > 0;
        if (storeIsSaved)
            startActivityForResult(new Intent(this, PickAddressFromListActivity.class), 1444);
        else {
            ActivityHelper.showBalloonTip(this, anchorView,
                    "You haven't entered a store address. Without this, the address search functionality is disabled. To fix this, go to Settings and use the 'Store addresses' option.");
            ActivityHelper.vibrate(this, 100);
        }
    }

    /**
     * Puts a marker at the picked address and moves to it: the camera zooms to 17, or only pans
     * when already at 17 or closer.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1444) {
            if (resultCode == RESULT_OK) {
                String addressName = data.getStringExtra("addressString");
                double latitude = data.getDoubleExtra("latitude", -999.0);
                double longitude = data.getDoubleExtra("longitude", -999.0);
                LatLng latLng = new LatLng(latitude, longitude);

                // Only one search marker is kept; the previous one is removed before the new one
                // is added.
                if (searchMarker != null && searchMarker.isVisible())
                    searchMarker.remove();

                try {
                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.position(latLng);
                    markerOptions.title(addressName);
                    searchMarker = map.addMarker(markerOptions);

                    if (map.getCameraPosition().zoom >= 17.0F)
                        map.animateCamera(CameraUpdateFactory.newLatLng(latLng));
                    else
                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17.0F));
                } catch (Exception ex) {
                    // Any map error here is logged and reported in a balloon, and the activity
                    // carries on.
                    ActivityHelper.logError(TAG, ex, "");
                    createInfoBalloon("Something went wrong while fetching your search result. Try again");
                }
            }
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the legend from the current bucketLimits, one row per colour band; the first row
     * starts at 0.00 and the last is open-ended. An open dialog is dismissed first, so repeated
     * taps do not stack dialogs.
     */
    private void showLegend() {
        if (legendDialog != null) {
            legendDialog.dismiss();
        }

        View view = LayoutInflater.from(this).inflate(R.layout.tip_map_info_alert_dialog_layout, findViewById(R.id.delivery_map_legend_alert_dialog_root_layout));

        TextView textViewBucket0 = view.findViewById(R.id.bucket_0_text_view);
        TextView textViewBucket1 = view.findViewById(R.id.bucket_1_text_view);
        TextView textViewBucket2 = view.findViewById(R.id.bucket_2_text_view);
        TextView textViewBucket3 = view.findViewById(R.id.bucket_3_text_view);
        TextView textViewBucket4 = view.findViewById(R.id.bucket_4_text_view);
        TextView textViewBucket5 = view.findViewById(R.id.bucket_5_text_view);
        TextView textViewBucket6 = view.findViewById(R.id.bucket_6_text_view);
        TextView textViewBucket7 = view.findViewById(R.id.bucket_7_text_view);

        // Example with limits 5.00 and 6.25: rows read "0.00 - 5.00" and "5.00 - 6.25" after the
        // currency symbol, and as in getBucketColor a tip equal to a limit belongs to the higher
        // row.
        textViewBucket0.setText(currencySymbol + "0.00 - " + currencySymbol + ActivityHelper.formatTwoDecimals(bucketLimits[0]));
        textViewBucket1.setText(currencySymbol + ActivityHelper.formatTwoDecimals(bucketLimits[0]) + " - " + currencySymbol + ActivityHelper.formatTwoDecimals(bucketLimits[1]));
        textViewBucket2.setText(currencySymbol + ActivityHelper.formatTwoDecimals(bucketLimits[1]) + " - " + currencySymbol + ActivityHelper.formatTwoDecimals(bucketLimits[2]));
        textViewBucket3.setText(currencySymbol + ActivityHelper.formatTwoDecimals(bucketLimits[2]) + " - " + currencySymbol + ActivityHelper.formatTwoDecimals(bucketLimits[3]));
        textViewBucket4.setText(currencySymbol + ActivityHelper.formatTwoDecimals(bucketLimits[3]) + " - " + currencySymbol + ActivityHelper.formatTwoDecimals(bucketLimits[4]));
        textViewBucket5.setText(currencySymbol + ActivityHelper.formatTwoDecimals(bucketLimits[4]) + " - " + currencySymbol + ActivityHelper.formatTwoDecimals(bucketLimits[5]));
        textViewBucket6.setText(currencySymbol + ActivityHelper.formatTwoDecimals(bucketLimits[5]) + " - " + currencySymbol + ActivityHelper.formatTwoDecimals(bucketLimits[6]));
        textViewBucket7.setText(currencySymbol + ActivityHelper.formatTwoDecimals(bucketLimits[6]) + " +");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Legend");
        builder.setPositiveButton("DISMISS", null);

        builder.setView(view);
        // Kept in a field so the next showLegend or onStop can dismiss it.
        legendDialog = builder.create();
        legendDialog.show();
    }

    /**
     * Indefinite snackbar whose GO BACK action dismisses it and closes the activity; its text is
     * enlarged and may use up to five lines.
     */
    private void showNoLocationSnackbar() {
        Snackbar goBackSnackbar = Snackbar.make(findViewById(R.id.snackbar_coordinator_layout),
                "No tips can be displayed because none of your orders have location data.", Snackbar.LENGTH_INDEFINITE);

        goBackSnackbar.setAction("GO BACK", view -> dismissAndFinish(goBackSnackbar, view));
        View snackbarView = goBackSnackbar.getView();

        TextView snackbarActionTextView = snackbarView.findViewById(R.id.snackbar_action);
        snackbarActionTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        snackbarActionTextView.setTextColor(getResources().getColor(R.color.colorSnackbarImportantText));
        snackbarView.setBackgroundColor(getResources().getColor(R.color.colorSnackbarBackground));

        TextView snackbarTextView = snackbarView.findViewById(R.id.snackbar_text);
        snackbarTextView.setMaxLines(5);
        snackbarTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        snackbarTextView.setTextColor(getResources().getColor(R.color.colorSnackbarText));

        // Once the snackbar is shown, the map's bottom padding becomes 1.1 times its height, so
        // the map's controls and camera fits sit above it; nothing changes if the map is not ready
        // yet.
        goBackSnackbar.addCallback(new Snackbar.Callback() {
            @Override
            public void onShown(Snackbar transientBottomBar) {
                super.onShown(transientBottomBar);
                if (map != null)
                    map.setPadding(0, 0, 0, (int) (goBackSnackbar.getView().getMeasuredHeight() * 1.1));
            }
        });
        goBackSnackbar.show();
    }

    private void dismissAndFinish(Snackbar snackbar, View view) {
        snackbar.dismiss();
        finish();
    }

    /**
     * Rounds to the nearest 0.25: 2.6 × 4 = 10.4 rounds to 10, giving 2.5, and 2.63 × 4 = 10.52
     * rounds to 11, giving 2.75.
     */
    private double roundToQuarter(double value) {
        return (double) Math.round(value * 4) / 4;
    }

    /**
     * Sets seven limits at 50%, 62.5%, 75%, 87.5%, 100%, 112.5% and 125% of the average tip, each
     * rounded to a quarter. An average of 10 gives 5, 6.25, 7.5, 8.75, 10, 11.25 and 12.5. An
     * average of exactly 0 is replaced by 4, so the limits do not all collapse to zero.
     */
    private void computeBuckets() {
        double avg = tipSum / tipCount;
        if (avg == 0)
            avg = 4;
        bucketLimits[0] = roundToQuarter(avg * 0.5);
        bucketLimits[1] = roundToQuarter(avg * 0.625);
        bucketLimits[2] = roundToQuarter(avg * 0.75);
        bucketLimits[3] = roundToQuarter(avg * 0.875);
        bucketLimits[4] = roundToQuarter(avg);
        bucketLimits[5] = roundToQuarter(avg * 1.125);
        bucketLimits[6] = roundToQuarter(avg * 1.25);
        // Rounding can make neighbouring limits equal; fall back to the unrounded limits then
        for (int i = 0; i < bucketLimits.length - 1; i++) {
            // Example: an average of 1 rounds 0.625 up to 0.75 (Math.round(2.5) is 3), which
            // equals the next limit, so all seven become the unrounded 0.5, 0.625, 0.75, 0.875, 1,
            // 1.125 and 1.25.
            if (bucketLimits[i] == bucketLimits[i + 1])
                bucketLimits = new double[]{
                        avg * 0.5,
                        avg * 0.625,
                        avg * 0.75,
                        avg * 0.875,
                        avg,
                        avg * 1.125,
                        avg * 1.25
                };
        }
    }

    /**
     * Maps a tip to one of eight translucent colours, from red below bucketLimits[0] through
     * orange and yellow to green at or above bucketLimits[6]. Each test is a strict <, so a tip
     * equal to a limit takes the next colour. With an average of 10, a 9.00 tip is not under 8.75
     * but is under 10, so it gets the alpha-180 yellow.
     */
    int getBucketColor(double tipAmount) {
        if (tipAmount < bucketLimits[0])
            return Color.argb(160, 200, 0, 0);
        else if (tipAmount < bucketLimits[1])
            return Color.argb(160, 255, 90, 0);
        else if (tipAmount < bucketLimits[2])
            return Color.argb(160, 255, 174, 0);
        else if (tipAmount < bucketLimits[3])
            return Color.argb(160, 255, 207, 0);
        else if (tipAmount < bucketLimits[4])
            return Color.argb(180, 255, 238, 0);
        else if (tipAmount < bucketLimits[5])
            return Color.argb(190, 210, 255, 1);
        else if (tipAmount < bucketLimits[6])
            return Color.argb(175, 160, 249, 4);
        else
            return Color.argb(160, 0, 198, 0);
    }

    /**
     * Grows the bounds outward by half the centre-to-corner distance: the north-east corner moves
     * that far at bearing 45° and the south-west corner at 225°. A 2,000 m centre-to-corner
     * distance pushes each corner 1,000 m further out.
     */
    private LatLngBounds expandBounds(LatLngBounds bounds) {
        Location locCenter = new Location("A");
        locCenter.setLatitude(bounds.getCenter().latitude);
        locCenter.setLongitude(bounds.getCenter().longitude);
        Location locNE = new Location("B");
        locNE.setLatitude(bounds.northeast.latitude);
        locNE.setLongitude(bounds.northeast.longitude);
        double offsetMetres = locCenter.distanceTo(locNE) * 0.5;

        Location locSW = new Location("B");
        locSW.setLatitude(bounds.southwest.latitude);
        locSW.setLongitude(bounds.southwest.longitude);

        LatLngBounds.Builder finalBounds = LatLngBounds.builder();
        finalBounds.include(
                offsetLatLng(new LatLng(locNE.getLatitude(), locNE.getLongitude()), offsetMetres, 45));
        finalBounds.include(
                offsetLatLng(new LatLng(locSW.getLatitude(), locSW.getLongitude()), offsetMetres, 225));

        return finalBounds.build();
    }

    /**
     * Gives the point reached from the start by travelling the given metres along a bearing, on a
     * sphere of radius 6,371,009 m (the mean Earth radius); d is the distance as an angle in
     * radians, e.g. 10 m gives d ≈ 1.57e-6.
     */
    static LatLng offsetLatLng(LatLng from, double distanceMetres, double bearingDegrees) {
        double d = distanceMetres / 6371009;
        double bearing = Math.toRadians(bearingDegrees);
        double oldLatitude = Math.toRadians(from.latitude);
        double oldLongitude = Math.toRadians(from.longitude);
        double newLatitude = Math.asin(Math.sin(oldLatitude) * Math.cos(d) + Math.cos(oldLatitude) * Math.sin(d) * Math.cos(bearing));
        double newLongitude = oldLongitude + Math.atan2(Math.sin(bearing) * Math.sin(d) * Math.cos(oldLatitude),
                Math.cos(d) - Math.sin(oldLatitude) * Math.sin(newLatitude));
        return new LatLng(Math.toDegrees(newLatitude), Math.toDegrees(newLongitude));
    }

    /**
     * Fits the camera to every tip item plus the saved store. With animate false (the first call)
     * it jumps; with animate true (the zoom-out button) it animates over 450 ms. With no points at
     * all the snackbar is shown instead, because bounds cannot be built from no points.
     */
    private void updateMap(boolean animate) {
        LatLngBounds.Builder builder = LatLngBounds.builder();
        int allVisibleLocations = 0;
        for (int i = 0; i < tipItems.size(); i++) {
            builder.include(tipItems.get(i).getPosition());
            allVisibleLocations++;
        }
        LatLng storeLatLng = new LatLng(storeLatitude, storeLongitude);
        if (storeLatitude != -999 && storeLongitude != -999) {
            builder.include(storeLatLng);
            allVisibleLocations++;
        }
        if (allVisibleLocations == 0) {
            showNoLocationSnackbar();
        } else {
            LatLngBounds mapBounds = builder.build();
            try {
                // The bounds are fitted into the screen width and the height below the toolbar
                // less 20 px, with padding of a tenth of the screen height.
                if (animate)
                    map.animateCamera(CameraUpdateFactory.newLatLngBounds(mapBounds,
                            getResources().getDisplayMetrics().widthPixels,
                            getResources().getDisplayMetrics().heightPixels -
                                    findViewById(R.id.top_toolbar).getMeasuredHeight() - 20,
                            getResources().getDisplayMetrics().heightPixels / 10), 450, null);
                else {
                    // With no tips but a saved store, the camera centres on the store at zoom 16
                    // instead of fitting bounds around that single point.
                    if (tipItems.size() == 0 && storeLatitude != -999)
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(storeLatLng, 16.0F));
                    else
                        map.moveCamera(CameraUpdateFactory.newLatLngBounds(mapBounds,
                                getResources().getDisplayMetrics().widthPixels,
                                getResources().getDisplayMetrics().heightPixels -
                                        findViewById(R.id.top_toolbar).getMeasuredHeight() - 20,
                                getResources().getDisplayMetrics().heightPixels / 10));
                }
            } catch (Exception ex) {
                // Camera errors are only logged, and the store marker and button steps below still
                // run.
                ActivityHelper.logError(TAG, ex, "");
            }
            // The store marker is added on the first call only, so zooming out adds no copies.
            if (!animate && storeLatitude != -999 && storeLongitude != -999) {
                BitmapDescriptor storeIcon = BitmapDescriptorFactory.fromResource(R.drawable.teal_marker);
                // The "Your store" title is also what TipClusterManager checks to handle taps on
                // this marker.
                map.addMarker(new MarkerOptions().position(new LatLng(storeLatitude, storeLongitude))
                        .icon(storeIcon).title("Your store"));
            }
            // Back at the full view, the zoom-out button stays hidden until the camera moves
            // again.
            zoomOutLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a balloon for the tapped cluster and moves the camera to it; returning true marks the
     * tap as handled.
     */
    @Override
    public boolean onClusterClick(Cluster<TipItem> cluster) {
        List<TipItem> clusterItemsList = new ArrayList<>(cluster.getItems());
        // If all items share one title they are one address, so the cluster is labelled as a tip
        // rather than an area average.
        boolean allSameTitles = true;

        String testTitle = clusterItemsList.get(0).getTitle();
        for (TipItem item : clusterItemsList) {
            if (!testTitle.equals(item.getTitle())) {
                allSameTitles = false;
                break;
            }
        }

        // Clusters spanning different addresses show the average tip
        if (cluster.getSize() != 1 && !allSameTitles) {
            // Example: tips of 4 and 6 at two addresses read "Average tip: 5.00" after the
            // currency symbol, followed by "near" and the first item's address.
            String valueString = currencySymbol + ActivityHelper.formatTwoDecimals(averageTip(cluster));
            String addressNearby = cluster.getItems().iterator().next().getTitle();
            // Drops " #" and everything after it, so "12 Oak St #4B" becomes "12 Oak St".
            addressNearby = addressNearby.replaceAll(" #.*", "");
            infoBalloon = createInfoBalloon("Average tip: " + valueString + "\nnear " + addressNearby);
        } else {
            // For one item or one address the text says "Tip:" with the average of its items,
            // which for a single item is its own tip.
            String valueString = currencySymbol + ActivityHelper.formatTwoDecimals(averageTip(cluster));
            String addressNearby = cluster.getItems().iterator().next().getTitle();
            // A title of "working..." is shown as "Address not yet found".
            addressNearby = (addressNearby.equals("working...")) ? "Address not yet found" : addressNearby;

            infoBalloon = createInfoBalloon("Tip: " + valueString + "\n" + addressNearby);
        }

        LatLngBounds.Builder builder = LatLngBounds.builder();
        for (TipItem item : cluster.getItems()) {
            builder.include(item.getPosition());
        }
        LatLngBounds itemsBounds = builder.build();

        try {
            // A point 10 m north-east of the south-west corner moves about 7 m on each axis. If it
            // falls outside, the bounds span less than that in latitude or longitude (a single
            // item, for example), and the camera centres on the cluster at zoom 17, or only pans
            // at 17 or more. Wider bounds are fitted with padding equal to the toolbar height plus
            // 35 px.
            if (!itemsBounds.contains(offsetLatLng(itemsBounds.southwest, 10, 45)))
                if (map.getCameraPosition().zoom >= 17.0F)
                    map.animateCamera(CameraUpdateFactory.newLatLng(cluster.getPosition()));
                else
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(cluster.getPosition(), 17.0F));
            else
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(itemsBounds,
                        findViewById(R.id.top_toolbar).getMeasuredHeight() + 35));
        } catch (Exception ex) {
            ActivityHelper.logError(TAG, ex, "");

        }
        return true;
    }

    /**
     * Plain mean of the cluster's tip amounts; getSize is 1 for a lone wrapped item and the item
     * count for a grouped cluster.
     */
    private double averageTip(Cluster<TipItem> cluster) {
        double sumOfTips = 0;
        for (TipItem clusterItem : cluster.getItems()) {
            sumOfTips += clusterItem.getTipAmount();
        }
        return sumOfTips / cluster.getSize();
    }

    /**
     * Builds and shows an arrowless balloon aligned above the bottom anchor view, offset upward by
     * 150, closed by a tap on it or a touch outside and tied to the activity's lifecycle; callers
     * keep the result so it can be dismissed later.
     */
    public Balloon createInfoBalloon(String text) {
        Balloon.Builder balloonBuilder = new Balloon.Builder(this);
        balloonBuilder.setIsVisibleArrow(false);
        balloonBuilder.setArrowColor(Color.WHITE);
        balloonBuilder.setPaddingLeft(16);
        balloonBuilder.setPaddingRight(16);
        balloonBuilder.setPaddingBottom(12);
        balloonBuilder.setPaddingTop(12);
        balloonBuilder.setTextSize(15F);
        balloonBuilder.setCornerRadius(8F);
        balloonBuilder.setDismissWhenClicked(true);
        balloonBuilder.setArrowSize(4);
        balloonBuilder.setDismissWhenShowAgain(true);
        balloonBuilder.setDismissWhenTouchOutside(true);
        balloonBuilder.setFocusable(false);
        balloonBuilder.setText(text);
        balloonBuilder.setTextColor(ContextCompat.getColor(this, R.color.colorInfoBubbleText));
        balloonBuilder.setBackgroundColor(ContextCompat.getColor(this, R.color.colorInfoBubble));
        balloonBuilder.setLifecycleOwner(this);
        Balloon balloon = balloonBuilder.build();

        balloon.showAlignTop(findViewById(R.id.bottom_anchor_view), 0, -150);
        return balloon;
    }

    /**
     * One located order: its position, its tip amount and its address title, the item type the
     * cluster manager and algorithm work on; onClusterClick compares titles to tell one address
     * from several.
     */
    static class TipItem implements ClusterItem {
        private final LatLng position;
        private double tipAmount;
        private String title;
        private String snippet;

        TipItem(LatLng position, double tipAmount, String title) {
            this.position = position;
            this.tipAmount = tipAmount;
            this.title = title;
        }

        @Override
        public LatLng getPosition() {
            return position;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public String getSnippet() {
            return snippet;
        }

        double getTipAmount() {
            return tipAmount;
        }
    }

    /**
     * Draws every cluster, even a lone item, as a circle labelled with its item count and filled
     * with the bucket colour of its average tip.
     */
    private class TipClusterIconRenderer extends DefaultClusterRenderer<TipItem> {
        /**
         * Field initialisers run before the constructor body, so density is set by the time
         * createClusterTextView uses it.
         */
        float density = TipMapActivity.this.getResources().getDisplayMetrics().density;
        private ShapeDrawable dotShape;
        IconGenerator iconGenerator;
        private SparseArray<BitmapDescriptor> iconCache = new SparseArray<>();

        private TipClusterIconRenderer() {
            super(TipMapActivity.this.getApplicationContext(), TipMapActivity.this.map, TipMapActivity.this.clusterManager);
            iconGenerator = new IconGenerator(TipMapActivity.this);
            iconGenerator.setContentView(createClusterTextView(TipMapActivity.this));
            iconGenerator.setBackground(createBackgroundDrawable());
        }

        /**
         * Always true, so single items also get the numbered circle instead of a default marker.
         */
        @Override
        protected boolean shouldRenderAsCluster(Cluster cluster) {
            return true;
        }

        private SquareTextView createClusterTextView(Context context) {
            SquareTextView textView = new SquareTextView(context);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textView.setLayoutParams(params);
            // IconGenerator looks up this id inside its content view to place the text passed to
            // makeIcon.
            textView.setId(R.id.amu_text);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            textView.setTextColor(Color.argb(160, 0, 0, 0));
            textView.setTypeface(Typeface.DEFAULT_BOLD);
            // 8 dp of padding, which is 16 px on each side at density 2.
            int padding = (int) (8 * density);
            textView.setPadding(padding, padding, padding, padding);
            return textView;
        }

        /**
         * Two ovals: a half-transparent white disc behind, and the coloured dot in front, inset 3
         * dp on every side (6 px at density 2); dotShape is kept so each render can recolour it.
         */
        private LayerDrawable createBackgroundDrawable() {
            final int size = (int) (3 * density);
            Drawable[] layers = new Drawable[2];
            dotShape = new ShapeDrawable(new OvalShape());
            layers[1] = dotShape;

            ShapeDrawable translucentShape = new ShapeDrawable(new OvalShape());
            translucentShape.getPaint().setColor(0x80ffffff);
            layers[0] = translucentShape;

            LayerDrawable layerDrawable = new LayerDrawable(layers);
            layerDrawable.setLayerInset(1, size, size, size, size);

            return layerDrawable;
        }

        /**
         * The shared dot is recoloured before makeIcon draws the bitmap, so each icon captures its
         * own cluster's colour; the label is the cluster's item count.
         */
        @Override
        protected void onBeforeClusterRendered(Cluster<TipItem> cluster, MarkerOptions markerOptions) {
            dotShape.getPaint().setColor(getBucketColor(averageTip(cluster)));

            int clusterSize = cluster.getSize();
            BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(String.valueOf(clusterSize)));
            iconCache.put(clusterSize, descriptor);
            markerOptions.icon(descriptor);
        }
    }

    /**
     * Distance-based clustering: each item not yet taken starts a cluster of every item in a
     * square around it, and an item found in several squares stays with the nearest centre. Items
     * sit in a quadtree over the unit square, using a spherical Mercator projection with world
     * width 1.
     */
    static class TipClusterAlgorithm<T extends ClusterItem> implements Algorithm<TipItem> {
        private final Collection<TipStaticCluster<TipItem>> items = new ArrayList<>();
        private final PointQuadTree<TipStaticCluster<TipItem>> quadTree =
                new PointQuadTree<>(0.0D, 1.0D, 0.0D, 1.0D);
        private final SphericalMercatorProjection projector = new SphericalMercatorProjection(1.0D);

        @Override
        public void addItem(TipItem item) {
            TipStaticCluster<TipItem> clusterItem = new TipStaticCluster<>(item);
            // items and quadTree change together under one lock, and every reader takes the same
            // lock, so none sees one updated without the other.
            synchronized (quadTree) {
                items.add(clusterItem);
                quadTree.add(clusterItem);
            }
        }

        @Override
        public void addItems(Collection<TipItem> items) {
            for (TipItem item : items) {
                addItem(item);
            }
        }

        // Part of maps-utils' Algorithm interface; the tip map only adds and clears items.
        @Override
        public void removeItem(TipItem item) {
            synchronized (quadTree) {
                for (TipStaticCluster<TipItem> clusterItem : items) {
                    if (clusterItem.item == item) {
                        // Returning right after the removal means the loop never continues over
                        // the list it has just changed.
                        items.remove(clusterItem);
                        quadTree.remove(clusterItem);
                        return;
                    }
                }
            }
        }

        @Override
        public void clearItems() {
            synchronized (quadTree) {
                items.clear();
                quadTree.clear();
            }
        }

        @Override
        public Set<? extends Cluster<TipItem>> getClusters(double zoom) {
            // Fractional zoom is truncated, so zoom 10.9 clusters the same as zoom 10.
            int discreteZoom = (int) zoom;

            // Side of the search square in projected units: at zoom 10 it is 100 / 1024 / 512 ≈
            // 1.9e-4. The map world is 256·2^zoom dp wide, so the square is 50 dp across at every
            // zoom.
            double zoomSpecificSpan = 100 / Math.pow(2.0D, discreteZoom) / 512.0D;

            Set<TipStaticCluster<TipItem>> visitedCandidates = new HashSet<>();
            Set<Cluster<TipItem>> results = new HashSet<>();
            Map<TipStaticCluster<TipItem>, Double> distanceToCluster = new HashMap<>();
            Map<TipStaticCluster<TipItem>, StaticCluster<TipItem>> itemToCluster = new HashMap<>();

            synchronized (quadTree) {
                // Candidates are taken in insertion order, so the first unvisited item of a group
                // becomes its cluster's position.
                for (TipStaticCluster<TipItem> candidate : items) {
                    if (visitedCandidates.contains(candidate)) {
                        continue;
                    }
                    Bounds searchBounds = boundsAround(candidate.getPoint(), zoomSpecificSpan);
                    Collection<TipStaticCluster<TipItem>> clusterItems = quadTree.search(searchBounds);
                    // If the search finds only the candidate, it is returned as its own one-item
                    // cluster at distance 0, so no later cluster can claim it.
                    if (clusterItems.size() == 1) {
                        results.add(candidate);
                        visitedCandidates.add(candidate);
                        distanceToCluster.put(candidate, Double.valueOf(0.0D));
                        continue;
                    }
                    StaticCluster<TipItem> cluster = new StaticCluster<>(candidate.item.getPosition());
                    results.add(cluster);
                    for (TipStaticCluster<TipItem> clusterItem : clusterItems) {
                        // An item already claimed stays put if its current centre is strictly
                        // closer; on a tie, or with this centre closer, it leaves the old cluster
                        // and joins this one. Squared distances keep the same order as real ones:
                        // an item at 9 from an earlier centre and 4 from this one moves here.
                        Double currentDistance = distanceToCluster.get(clusterItem);
                        double distance = squaredDistance(clusterItem.getPoint(), candidate.getPoint());
                        if (currentDistance != null) {
                            if (currentDistance < distance) {
                                continue;
                            } else {
                                itemToCluster.get(clusterItem).remove(clusterItem.item);
                            }
                        }
                        distanceToCluster.put(clusterItem, distance);
                        cluster.add(clusterItem.item);
                        itemToCluster.put(clusterItem, cluster);
                    }
                    // Every item found is marked visited, including those left with a closer
                    // cluster, so none of them starts a cluster of its own.
                    visitedCandidates.addAll(clusterItems);
                }
            }
            return results;
        }

        @Override
        public Collection<TipItem> getItems() {
            // Returns a new list of the wrapped items rather than the internal collection.
            List<TipItem> items = new ArrayList<>();
            synchronized (quadTree) {
                for (TipStaticCluster<TipItem> tipStaticCluster : this.items) {
                    items.add(tipStaticCluster.item);
                }
            }
            return items;
        }

        /**
         * Squared Euclidean distance in projected units; comparisons need no square root.
         */
        private double squaredDistance(Point a, Point b) {
            double x = a.x;
            double y = a.y;

            double dx = x - b.x;
            double dy = y - b.y;
            return dx * dx + dy * dy;
        }

        /**
         * Square of the given side centred on the point: a side of 0.2 spans x ± 0.1 and y ± 0.1.
         */
        private Bounds boundsAround(Point point, double distance) {
            double delta = distance / 2.0D;
            return new Bounds(point.x - delta, point.x + delta, point.y - delta, point.y + delta);
        }

        /**
         * Wraps one item as both a quadtree point (its projected position, computed once) and a
         * one-item cluster, so getClusters can return a lone item directly.
         */
        private class TipStaticCluster<T extends ClusterItem> implements PointQuadTree.Item, Cluster<TipItem> {
            private final TipItem item;
            private final LatLng position;
            private final Point point;
            private Set<TipItem> items;

            private TipStaticCluster(TipItem item) {
                this.item = item;
                position = item.getPosition();

                point = projector.toPoint(position);
                items = Collections.singleton(item);
            }

            @Override
            public Point getPoint() {
                return point;
            }

            @Override
            public LatLng getPosition() {
                return position;
            }

            @Override
            public int getSize() {
                return 1;
            }

            @Override
            public Set<TipItem> getItems() {
                return items;
            }

            @Override
            public int hashCode() {
                // The hash follows the wrapped item, while equality stays object identity, so each
                // wrapper is its own key in getClusters' sets and maps.
                return item.hashCode();
            }
        }

    }

    /**
     * Cluster manager that treats a tap on the store marker as handled, since that marker belongs
     * to no cluster.
     */
    private static class TipClusterManager extends ClusterManager<TipItem> {
        TipClusterManager(Context context, GoogleMap map) {
            super(context, map);
        }

        @Override
        public boolean onMarkerClick(Marker marker) {
            // A marker titled "Your store" returns true before the base class sees it, which also
            // stops the map's default camera move and info window; every other marker goes to the
            // cluster manager.
            return (marker.getTitle() != null && marker.getTitle().equals("Your store")) || super.onMarkerClick(marker);
        }
    }
}
