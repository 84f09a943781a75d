/*
 * Fills in missing data on order rows through four background jobs: it attaches the last cached
 * location fix to new orders, reverse geocodes those coordinates into an address, geocodes typed
 * addresses within a box around the current store, and computes driving distance and earnings per
 * mile for a set of orders taken at once. A handler loop polls shared-preference flags. It starts
 * a job thread when that job's flag is set and its volatile busy flag is clear. Jobs hand work to
 * the next stage by setting that stage's flag and by writing marker values into row columns.
 * Binding takes the service out of the foreground. Unbinding puts it back with a notification
 * while order entries still need work, and the poll loop stops the service once it is in the
 * foreground and either idle or there for over five minutes.
 */
package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.data.TipTrackerContract;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.data.TipTrackerContract.OrderHistoryContract;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.data.TipTrackerContract.OrdersContract;
import valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market.R;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import info.debatty.java.stringsimilarity.RatcliffObershelp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Service that fills in location, address and driving distance data for order entries on background threads.
 */
public class ForegroundService extends Service {
    /**
     * Used as the log tag and as the name of the HandlerThread created in onCreate.
     */
    static final String TAG = ForegroundService.class.getSimpleName();
    /**
     * Assigned in onCreate and read by every job thread and the poll loop. Its boolean flags are
     * the only channel between them, so each job learns of new work only through these keys.
     */
    SharedPreferences prefs;
    /**
     * Backed by the HandlerThread from onCreate. Within this class it is only cleared and its
     * looper quit.
     */
    private Handler handler;
    /**
     * Runs the poll runnable on the looper of whichever thread called scheduleStatusCheck. It is
     * replaced on each call after its pending callbacks are removed, so only one poll chain is
     * active.
     */
    Handler restartHandler;
    /**
     * Refreshed from the "network-access-enabled" preference on every poll. When it is false,
     * geocoding and reverse geocoding clear their flags and stop, and driving distance marks the
     * whole set as skipped instead of retrying.
     */
    boolean networkAccessEnabled = true;
    // Set when the configuration changes while a client is bound.
    private boolean configChanged = false;
    /**
     * The request, client and callback are created in onCreate. startLocationUpdates and
     * stopLocationUpdates dereference them, so they depend on onCreate having run first.
     */
    private LocationRequest locationRequest;
    private FusedLocationProviderClient locationClient;
    private LocationCallback locationCallback;
    /**
     * It is reset to 0 only when a fix is accepted, so inaccurate fixes keep it growing and the
     * next accurate fix is taken at once.
     */
    private int accuracyFixCount = 0; // To wait for the second fix, which should be more accurate
    private boolean fetching = false;
    private boolean idleCheck = false;
    /**
     * Multiplier on the 500 ms poll delay. It is reset to 1 by scheduleStatusCheck and grows by
     * 10% per idle poll, up to 5 in the foreground or 3 otherwise. For example, 1, 1.1, 1.21 give
     * delays of 500, 550 and 605 ms, capped at 2500 ms or 1500 ms.
     */
    private double pollScale = 1;
    /**
     * Each flag is set before its thread starts and cleared when the job returns. A job is started
     * only while its flag is false, and volatile makes a change made on a job thread visible to
     * the poll loop.
     */
    private volatile boolean updatingLocation, reverseGeocoding, geocoding, drivingDistance;
    /**
     * Returned from onBind and onRebind. LocalBinder hands out the service object itself, so only
     * clients in the same process can use it.
     */
    private final IBinder binder = new LocalBinder();

    // Handles any location information updates.
    private void onLocationUpdate(final Location location) {
        // Counts every fix since the last accepted one, including the first fix of a session.
        accuracyFixCount += 1;

        // Accuracy is the fix's radius in meters, with a default threshold of 20. For example, a
        // first fix at 5 m is ignored because the count is 1, while a second fix at 15 m is
        // accepted. A second fix at 30 m leaves updates running and the count moves on to 3.
        if (location.hasAccuracy() && location.getAccuracy() <= prefs.getInt("location-accuracy-threshold", 20) && accuracyFixCount > 1) {
            // Stop updates once an accurate enough fix has arrived.
            if (isServiceInForeground() || prefs.getInt("loc_state", 2) == 0) stopLocationUpdates();
            // Resetting makes the next session wait for a second fix again.
            accuracyFixCount = 0;
            // Saved as "<millis>, <latitude>, <longitude>" in a single string.
            prefs
                    .edit()
                    .putString("location-update-result", System.currentTimeMillis() + ", " + location.getLatitude() + ", " + location.getLongitude())
                    .apply();
        }
    }

    // Broadcasts the average tip recorded for the given address, together with the order number.
    private void broadcastAverageTip(int upcomingOrderNumber, String address) {
        // Matches history rows on three LIKE patterns: the first address part alone, that part
        // followed by a comma and anything, or the full address. SQLite LIKE is case-insensitive
        // for ASCII, and any % or _ inside the address acts as a wildcard. Rows come newest first.
        try (Cursor tipCursor = getContentResolver()
                .query(
                        OrderHistoryContract.contentUri,
                        new String[]{"_id", "address", "tipAmount", "addressIsCustom", "latitude", "longitude"},
                        "address LIKE ? OR address LIKE ? OR address LIKE ?",
                        new String[]{
                                ActivityHelper.firstAddressPart(address),
                                ActivityHelper.firstAddressPart(address) + ",%",
                                address
                        },
                        "_id DESC"
                )
        ) {
            // A null cursor or zero matches goes to the else branch, which sends an empty average.
            if (tipCursor != null && tipCursor.getCount() != 0) {
                double avgTip = 0.0;
                boolean userSelected = false;
                // These defaults are sent when no matched row is custom. -999 is the value the
                // other jobs in this class treat as a missing coordinate.
                String lat = "-999.0";
                String lng = "-999.0";
                while (tipCursor.moveToNext()) {
                    // Every matched row's tip is summed, custom or not.
                    avgTip += tipCursor.getDouble(tipCursor.getColumnIndex("tipAmount"));
                    // Rows are visited newest first, so the first custom row seen, which is the
                    // newest one, supplies the coordinates that are sent.
                    if (!userSelected && tipCursor.getInt(tipCursor.getColumnIndex("addressIsCustom")) == 1) {
                        lat = tipCursor.getString(tipCursor.getColumnIndex("latitude"));
                        lng = tipCursor.getString(tipCursor.getColumnIndex("longitude"));
                        userSelected = true;
                    }
                }
                // Plain mean over all matched rows. For example, tips of 3, 5 and 4 give 4.0,
                // which formatTwoDecimals then formats.
                avgTip = avgTip / tipCursor.getCount();
                // Sent through LocalBroadcastManager, so only receivers registered in this process
                // get it.
                Intent intent = new Intent("average-tip-message");
                intent.putExtra("average-tip-for-address", ActivityHelper.formatTwoDecimals(avgTip));
                intent.putExtra("upcoming-order-number", upcomingOrderNumber);
                intent.putExtra("latitude", lat);
                intent.putExtra("longitude", lng);
                intent.putExtra("address-string", address);
                intent.putExtra("address-is-custom", userSelected);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            } else {
                // The latitude and longitude extras are left out here, so receivers must handle
                // them being absent.
                Intent intent = new Intent("average-tip-message");
                intent.putExtra("average-tip-for-address", "");
                intent.putExtra("upcoming-order-number", upcomingOrderNumber);
                intent.putExtra("address-string", address);
                intent.putExtra("address-is-custom", false);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        }
    }

    /*
     Driving distance calculator
     */

    // Calculates driving distance.
    private void startDrivingDistanceThread(final Uri ordersUri) {
        // Each call starts a new non-daemon thread. Only the drivingDistance flag, set before the
        // thread starts, keeps the status check from starting a second one.
        final Thread drivingDistanceThread = new Thread(() -> computeDrivingDistances(ordersUri));
        drivingDistanceThread.setDaemon(false);
        // The flag is set on the calling thread before start, so a poll that runs before the new
        // thread is scheduled still sees the job as busy.
        drivingDistance = true;
        drivingDistanceThread.start();
    }

    /**
     * Handles one set of orders taken together per call: the rows whose milesDriven holds either
     * of the two queried pending values. It walks the rows one per order number and builds a route
     * from the store through each customer. It asks ActivityHelper.calculateDistanceMiles for the
     * miles, then writes results to every row of the set. Early returns leave the pending
     * preference flag set, so the next poll runs the job again.
     */
    private void computeDrivingDistances(Uri ordersUri) {
        // Set again here so the flag also covers direct calls that skip
        // startDrivingDistanceThread.
        drivingDistance = true;
        try (Cursor orders = getContentResolver()
                .query( // Orders still waiting for their driving distance.
                        ordersUri,
                        new String[]{
                                "_id",
                                "tipAmount",
                                "mileage",
                                "latitude",
                                "longitude",
                                "address",
                                "lastUserEditTimestamp",
                                "ordersTakenAtOnceTotalValue",
                                "ordersTakenAtOnceCurrentValue",
                                "geocodeStatus",
                                "mileageOptionData"
                        },
                        "milesDriven=-5555.0 OR milesDriven=-5556.0",
                        null,
                        null
                )
        ) {
            // mileageOptionData is comma-separated: the first field names the pay structure, and
            // for "pay_per_mile" the second field is the rate. For example, "pay_per_mile,0.5"
            // gives a rate of 0.5. Without a first row, "configure_later" is kept.
            String payStructure = "configure_later";
            String[] payStructureColumnSet = {};

            if (orders != null && orders.moveToFirst()) {
                // The pay structure is shared by one set of orders, so it is read from the first row only.
                if (orders.isFirst()) {
                    // mileageOptionData must not be null here, or split fails.
                    payStructureColumnSet = orders
                            .getString(orders.getColumnIndex("mileageOptionData"))
                            .split(",");

                    payStructure = payStructureColumnSet[0];
                }

                // One ContentValues is reused for every row of the set. Values put for one row
                // stay in place for the rows written after it, which is why the update loop below
                // runs in reverse.
                ContentValues mileageValues = new ContentValues();

                // First location is the current store, followed by each customer location.
                List<Location> routeLocations = new ArrayList<>();
                // Store coordinates default to "0", so an unset store starts the route at latitude
                // 0, longitude 0.
                routeLocations.add(ActivityHelper.makeLocation(
                        Double.parseDouble(prefs.getString("current-store-latitude", "0")),
                        Double.parseDouble(prefs.getString("current-store-longitude", "0"))
                ));

                // Row ids of every order of this set, so all of them can be updated.
                List<Integer> orderIds = new ArrayList<>();

                // Once skipDrivingDistance is true it stays true for the whole set, and every row
                // of the set is then marked as failed. skippedOrders counts orders whose position
                // number did not fit the sequence, or that were seen while network access was off.
                boolean skipDrivingDistance = false;
                int skippedOrders = 0;
                // For pay structures other than per mile, earnings add each row's tip plus its
                // stored mileage. For per mile, tips are summed again further down, together with
                // the computed mileage.
                double earnings = 0.0;

                // The bound is read from the current row on each pass, and the cursor only
                // advances inside the stop test below. The set's rows must therefore appear in
                // order with current numbers 1 to N. For N = 3 and rows numbered 1, 2, 3, the
                // cursor moves after passes 1 and 2, and pass 3 ends the loop.
                for (int totalOrderCount = 1;
                     totalOrderCount <= orders.getInt(orders.getColumnIndex("ordersTakenAtOnceTotalValue"));
                     totalOrderCount++
                ) {
                    int currentOrderNumber = orders.getInt(orders.getColumnIndex("ordersTakenAtOnceCurrentValue"));
                    int ordersTakenAtOnce = orders.getInt(orders.getColumnIndex("ordersTakenAtOnceTotalValue"));

                    // A row numbered 2 met on pass 1, or network access being off, marks the set
                    // as skipped rather than stopping the walk.
                    if (currentOrderNumber != totalOrderCount || !networkAccessEnabled) {
                        skippedOrders++;
                        skipDrivingDistance = true;
                    }

                    if (!payStructure.equals("pay_per_mile")) {
                        earnings += orders.getDouble(orders.getColumnIndex("tipAmount"))
                                + orders.getDouble(orders.getColumnIndex("mileage"));
                    }

                    // Ids are collected in cursor order. The last one collected is the row that
                    // receives the real values.
                    orderIds.add(orders.getInt(orders.getColumnIndex("_id")));

                    Location customerLocation = ActivityHelper.makeLocation(
                            orders.getDouble(orders.getColumnIndex("latitude")),
                            orders.getDouble(orders.getColumnIndex("longitude"))
                    );
                    routeLocations.add(customerLocation);

                    // More than five minutes have passed since the user last edited the row.
                    boolean editedOverFiveMinutesAgo = System.currentTimeMillis() - orders.getLong(orders.getColumnIndex("lastUserEditTimestamp"))
                            > 300000;

                    boolean hasStoreAddresses = prefs.getInt("number-of-store-addresses", 0) > 0;

                    String address = orders.getString(orders.getColumnIndex("address"));

                    // Each of these cases sets the skip flag: the placeholder texts written by the
                    // location and geocoding jobs, geocodeStatus 2 (the failure value written by
                    // geocodeAddresses), no saved store, or a row left at -999 for over five
                    // minutes after its last edit.
                    if (address.equals("Location search timeout")
                            || address.equals("No address entered")
                            || orders.getInt(orders.getColumnIndex("geocodeStatus")) == 2
                            || !hasStoreAddresses
                            || (editedOverFiveMinutesAgo && customerLocation.getLatitude() == -999)
                    ) {
                        // No usable reference point, so no driving distance can be taken.
                        skipDrivingDistance = true;
                    }

                    // The customer location isn't known yet, so try again later.
                    if (orders.getDouble(orders.getColumnIndex("latitude")) == -999 && !skipDrivingDistance) {
                        // The pending preference stays set, so the next poll queries the same rows
                        // again.
                        drivingDistance = false;
                        return;
                    }

                    // Stop when the remaining orders of this set aren't in the table.
                    if (totalOrderCount < ordersTakenAtOnce
                            && skippedOrders + totalOrderCount != ordersTakenAtOnce
                            && currentOrderNumber != ordersTakenAtOnce
                            && !orders.moveToNext()) {
                        // Clearing the flag stops polls from starting this job until some code
                        // sets the flag again.
                        prefs.edit()
                                .putBoolean(ordersUri == OrdersContract.contentUri ? "order-entry-needs-driving-distance" : "order-history-entry-needs-driving-distance", false)
                                .apply();
                        drivingDistance = false;
                        return;
                    }
                }

                // The copy is rotated left by one: [S, A, B] becomes [A, B, S]. Paired index by
                // index with the original, this gives the legs S to A, A to B and B back to S.
                final ArrayList<Location> rotatedLocations = new ArrayList<>(routeLocations);

                // Shift by one so each location is paired with the one following it.
                Collections.rotate(rotatedLocations, -1);

                // Fetch method 2 goes with computed results. It is replaced by 3 when the set is
                // marked as failed.
                mileageValues.put("milesDrivenFetchMethod", 2);

                // The result is either text containing "error: " or a number of miles that
                // Double.parseDouble can read.
                final String result = ActivityHelper.calculateDistanceMiles(
                        routeLocations,
                        rotatedLocations,
                        prefs
                );

                if (result.contains("error: ")) {
                    // Without a connection the rows stay pending and are retried on a later poll.
                    if (result.contains("NO_INTERNET_CONNECTION")) {
                        drivingDistance = false;
                        return;
                    } else if (!result.contains("INVALID_REQUEST")) {
                        // Any other error except an invalid request sets
                        // "using-google-distance-matrix" to false and records when that happened.
                        // The rows stay pending and are retried.
                        prefs.edit()
                                .putBoolean("using-google-distance-matrix", false)
                                .putLong("time-we-switched-to-local-distance-method", System.currentTimeMillis())
                                .apply();
                        drivingDistance = false;
                        return;
                    }

                    // An invalid request won't succeed on a retry, so mark these orders as failed.
                    skipDrivingDistance = true;

                } else {
                    double drivingMiles = Double.parseDouble(result);
                    boolean usingMiles = prefs.getBoolean("using-miles", true);

                    mileageValues.put("milesDriven", drivingMiles);

                    if (payStructure.equals("pay_per_mile")) {

                        // When "using-miles" is false, the miles are first converted to
                        // kilometers. For example, 10 miles at a rate of 0.5 gives 5.0, or 16.09
                        // km × 0.5 = 8.05. The option data must have a second field, or this
                        // throws ArrayIndexOutOfBoundsException.
                        double mileage
                                = (usingMiles ? drivingMiles : (1.60934 * drivingMiles))
                                * Double.parseDouble(payStructureColumnSet[1]);

                        // A negative rate is clamped so the mileage pay is never below zero.
                        if (mileage < 0) {
                            mileage = 0;
                        }

                        mileageValues.put("mileage", mileage);
                        // The loop walks again from the first row and adds up to N tips, then the
                        // mileage. For example, tips of 3 and 4 with a mileage of 5 give earnings
                        // of 12, and 12 over 10 miles is 1.2 per mile.
                        if (orders.moveToFirst()) {
                            int stackedOrderValue = orders.getInt(orders.getColumnIndex("ordersTakenAtOnceTotalValue"));
                            for (int i = 1; i <= stackedOrderValue; i++) {
                                if (!orders.isAfterLast()) {
                                    earnings += orders.getDouble(orders.getColumnIndex("tipAmount"));
                                    orders.moveToNext();
                                }
                            }
                            earnings += mileage;
                        }
                    }

                    // This is double division, so 0 miles gives Infinity, or NaN when earnings are
                    // also 0, rather than an exception.
                    mileageValues.put("earningsPerMilesDriven", earnings / drivingMiles);
                }

                if (mileageValues.size() > 0) {
                    // The loop runs backward so the newest row, the last id, is written first
                    // while mileageValues still holds the computed numbers. The else branch below
                    // then overwrites those keys with -5557 for the older rows.
                    for (int i = orderIds.size() - 1; i >= 0; i--) {
                        int rowsUpdated;
                        // && binds tighter than ||, so this reads as (milesDriven already -5558)
                        // or skip.
                        if (mileageValues.containsKey("milesDriven") && mileageValues.getAsDouble("milesDriven") == -5558.0
                                || skipDrivingDistance) {
                            // Every row of a skipped set gets -5558 in the distance fields and
                            // fetch method 3. Mileage is overwritten only for per-mile pay, where
                            // this job computes it.
                            mileageValues.put("milesDriven", -5558.0);

                            if (payStructure.equals("pay_per_mile")) {
                                mileageValues.put("mileage", -5558.0);
                            }

                            mileageValues.put("earningsPerMilesDriven", -5558.0);
                            mileageValues.put("milesDrivenFetchMethod", 3);

                            rowsUpdated = getContentResolver().update(ContentUris.withAppendedId(ordersUri, orderIds.get(i)), mileageValues, null, null);
                        } else if (i == orderIds.size() - 1) {
                            // The most recent order of the set gets the full values.
                            rowsUpdated = getContentResolver().update(ContentUris.withAppendedId(ordersUri, orderIds.get(i)), mileageValues, null, null);
                        } else {
                            // Older orders of the same set are marked with -5557.
                            mileageValues.put("milesDriven", -5557.0);

                            if (payStructure.equals("pay_per_mile")) {
                                mileageValues.put("mileage", -5557.0);
                            }

                            mileageValues.put("earningsPerMilesDriven", -5557.0);
                            rowsUpdated = getContentResolver().update(ContentUris.withAppendedId(ordersUri, orderIds.get(i)), mileageValues, null, null);
                        }
                        // The job stops at the first failed update. Rows already written keep
                        // their new values, and the rows not yet written stay pending for another
                        // run.
                        if (rowsUpdated == 0) {
                            drivingDistance = false;
                            return;
                        }
                    }
                }
            } else {
                // No rows are left to process.
                prefs.edit()
                        .putBoolean(ordersUri == OrdersContract.contentUri ? "order-entry-needs-driving-distance" : "order-history-entry-needs-driving-distance", false)
                        .apply();
            }
        }

        // Cleared only after a normal finish. Every early return above clears it itself.
        drivingDistance = false;
    }

    /*
     Geocode Addresses
     */
// Geocode latitude and longitude for addresses
    private void startGeocodeThread(final Uri ordersUri) {
        final Thread geocodeThread = new Thread(() -> geocodeAddresses(ordersUri));
        geocodeThread.setDaemon(false);
        // The busy flag is set before the thread exists, so the next poll won't start a second
        // geocoding thread.
        geocoding = true;
        geocodeThread.start();
    }

    /**
     * Returns the geocoder result unchanged unless a custom history row matches. A replacement
     * carries the saved address text in premises and "1" in its URL field.
     */
    private Address findSavedAddress(String address, Address result) {
        // Look for the most recent custom address in the order history that matches, so the
        // latitude/longitude chosen by the user are kept.
        try (Cursor customAddressCursor = getContentResolver().query(
                TipTrackerContract.OrderHistoryContract.contentUri,
                new String[]{"_id", "latitude", "longitude", "address"},
                "addressIsCustom =1 AND (" +
                        "address LIKE ? OR " +
                        "address LIKE ? OR " +
                        "address LIKE ?" +
                        ")",
                new String[]{
                        ActivityHelper.firstAddressPart(address),
                        ActivityHelper.firstAddressPart(address) + ",%",
                        address
                },
                "_id DESC LIMIT 1"
        )) {
            if (customAddressCursor != null && customAddressCursor.moveToFirst()) {
                result = new Address(Locale.getDefault());
                // The URL field carries "1" as a marker. geocodeAddresses turns it into
                // addressIsCustom = 1.
                result.setUrl("1");
                result.setPremises(customAddressCursor.getString(customAddressCursor.getColumnIndex("address")));
                result.setLatitude(customAddressCursor.getDouble(customAddressCursor.getColumnIndex("latitude")));
                result.setLongitude(customAddressCursor.getDouble(customAddressCursor.getColumnIndex("longitude")));
            }
        }

        return result;
    }

    /**
     * Chooses one geocoder result for the typed address. Each scored candidate gets its premises
     * set to "house part, city part", which later serves as the stored address text and as the
     * text for similarity scoring. Returns null when no candidate reaches distance scoring.
     */
    private Address pickBestAddress(String limitedAddress, List<Address> addressList, double referenceLat, double referenceLng) {
        String limitedCompareAddress = limitedAddress;
        // A numeric first word, taken as a house number, switches on the scoring below. Any other
        // first word means the first comma-bearing result is returned.
        String firstWord = limitedAddress.split("\\s+")[0];

        // Three picks are tracked: the nearest candidate that contains the first word, the nearest
        // candidate that contains every token (without more words than the previous pick), and how
        // many candidates equal the typed first part exactly.
        double closestDistance = Double.MAX_VALUE;
        double closestExactMatchVal = Double.MAX_VALUE;
        int fewestWords = Integer.MAX_VALUE;

        int closestIndex = -1;
        int numOfExactMatches = 0;
        int closestExactMatchIndex = -1;
        int exactMatchIndex = -1;

        for (int candidateIndex = 0; candidateIndex < addressList.size(); candidateIndex++) {
            Address candidate = addressList.get(candidateIndex);
            String addressLine = candidate.getAddressLine(0);

            // Results without a comma in their first address line are skipped by every test below.
            if (addressLine != null && addressLine.contains(",")) {

                // A limit of 2 keeps the rest of the line together. For example, "12 Oak Rd, Town,
                // ST 00000" becomes "12 Oak Rd" and "Town, ST 00000".
                String[] addrSegments = addressLine.split(",", 2);

                String housePart = ActivityHelper.normalizeAddressText(addrSegments[0].trim()).toLowerCase();
                String citySegment = addrSegments[1].trim();

                if (!ActivityHelper.isNumeric(firstWord)) {
                    // Without a house number the first result is used.
                    candidate.setPremises(housePart + ", " + citySegment);
                    return candidate;
                }

                // When the first segment is only the feature name, the second segment holds the street.
                if (housePart.equals(candidate.getFeatureName()) && candidate.getAddressLine(0).contains(",")) {
                    // The second comma segment becomes the house part, and the city part is left
                    // empty.
                    housePart = candidate.getAddressLine(0).split(",")[1].trim();
                    citySegment = "";
                }

                addressList.get(candidateIndex).setPremises(housePart + ", " + citySegment);

                // Exact equality with the typed first part. If exactly one candidate matches, it
                // wins regardless of distance.
                if (ActivityHelper.firstAddressPart(limitedCompareAddress).toLowerCase().equals(housePart)) {
                    numOfExactMatches += 1;
                    exactMatchIndex = candidateIndex;
                }

                // Braces are stripped from the compare text. This also changes the text used for
                // the similarity fallback.
                limitedCompareAddress = limitedCompareAddress.replace("{", "").replace("}", "");

                String[] addressTokens = ActivityHelper.firstAddressPart(limitedCompareAddress).toLowerCase().split("\\s+");

                String thoroughFare = candidate.getThoroughfare();
                String subThoroughFare = candidate.getSubThoroughfare();

                // A candidate is skipped only when the thoroughfare and sub-thoroughfare are both
                // present and equal.
                if (thoroughFare == null || !(subThoroughFare != null & candidate.getThoroughfare().equals(candidate.getSubThoroughfare()))) {
                    boolean firstWordFound = false;
                    int tokenNum = 0;

                    // Count the typed tokens that show up in the result, also in abbreviated form.
                    for (String token : addressTokens) {
                        // A token counts if it appears as a whole word anywhere in the house part.
                        // Its table abbreviation counts only when it ends the house part, because
                        // matches() must cover the whole string.
                        String abbr = LookupTables.streetTypeAbbreviations.get(token);
                        boolean abbrMatches = abbr != null && housePart.matches(".*\\b" + abbr);

                        if (housePart.matches(".*\\b" + token + "\\b.*") || abbrMatches) {
                            tokenNum += 1;
                        }

                        // firstWord is numeric at this point, so lower-casing the tokens does not
                        // affect this comparison.
                        if (token.equals(firstWord)) {
                            firstWordFound = true;
                        }
                    }

                    if (firstWordFound) {
                        boolean allTokensMatch = addressTokens.length == tokenNum;
                        float[] locResults = new float[3];
                        // Distance in meters from the candidate to the reference point, which is
                        // the store passed in by geocodeAddresses.
                        Location.distanceBetween(candidate.getLatitude(), candidate.getLongitude(), referenceLat, referenceLng, locResults);
                        double distance = locResults[0];
                        if (distance < closestDistance) {
                            closestDistance = distance;
                            closestIndex = candidateIndex;
                        }
                        // A full-token match replaces the current pick only if it is nearer and
                        // has no more words. Equal word counts are allowed.
                        if (allTokensMatch && distance < closestExactMatchVal) {
                            int wordCount = housePart.split("\\s+").length;
                            if (wordCount <= fewestWords) {
                                closestExactMatchVal = distance;
                                closestExactMatchIndex = candidateIndex;
                                fewestWords = wordCount;
                            }
                        }
                    }
                }
            }
        }

        // No candidate contained the first word, so the caller treats the address as not found.
        if (closestIndex == -1) {
            return null;
        }

        // Two or more exact matches fall through to the distance and similarity picks.
        if (numOfExactMatches == 1) {
            return addressList.get(exactMatchIndex);
        }

        if (closestExactMatchIndex == -1) {
            // No result contains every token, so fall back to the most similar address text.
            RatcliffObershelp similarityAlgorithm = new RatcliffObershelp();

            double bestSimilarity = -1;
            double closestSimilarity = -1;
            int mostSimilarIndex = -1;
            double similarity;
            for (int i = 0; i < addressList.size(); i++) {
                // RatcliffObershelp similarity ranges from 0 to 1, where 1 means identical text.
                similarity = similarityAlgorithm.similarity(addressList.get(i).getPremises(), limitedCompareAddress);
                if (similarity > bestSimilarity) {
                    mostSimilarIndex = i;
                    bestSimilarity = similarity;
                }
                if (i == closestIndex) {
                    closestSimilarity = similarity;
                }
            }

            Address result = null;
            if (bestSimilarity > .5) {
                // Prefer the closest address when its similarity is nearly as good.
                if (bestSimilarity - closestSimilarity < .1) {
                    return addressList.get(closestIndex);
                }
                result = addressList.get(mostSimilarIndex);
            }
            return result;
        }

        // The nearest candidate that matched every token.
        return addressList.get(closestExactMatchIndex);
    }

    /**
     * Geocodes one item per call. That item is the first row with geocodeStatus 1, or, when there
     * is none, the first of twelve user-selected address slots whose status is 1. It searches
     * inside a box around the store, picks one result, and writes it to the row or to the slot's
     * preferences. On success it raises the driving-distance flag.
     */
    private void geocodeAddresses(Uri ordersUri) {
        // Without a store address there is no area to search in.
        if (prefs.getInt("number-of-store-addresses", 0) <= 0) {
            if (ordersUri.equals(OrdersContract.contentUri)) {
                prefs.edit().putBoolean("order-entry-needs-geocoding", false).apply();
            } else {
                prefs.edit().putBoolean("order-history-entry-needs-geocoding", false).apply();
            }
            geocoding = false;
            return;
        }

        // Set again here so the flag also covers direct calls such as geocodeEntries.
        geocoding = true;
        ContentValues geocodeValues;
        List<Address> locations;
        String userSelectedAddress;
        Geocoder geocoder;

        // Store location, used as the center of the search area.
        double latitude;
        double longitude;

        try (Cursor ungeocodedTips = getContentResolver()
                .query( // Orders still waiting to be geocoded.
                        ordersUri,
                        new String[]{
                                "_id",
                                "timestamp",
                                "lastUserEditTimestamp",
                                "address",
                                "addressUnitNumber",
                                "milesDrivenFetchMethod",
                                "customerId",
                                "mileageOptionData"
                        },
                        "geocodeStatus=1",
                        null,
                        null
                )
        ) {
            // Fallback text when a slot has no saved address.
            userSelectedAddress = getString(R.string.enter_address_default_text);

            // When a row is processed, i stays 1. The slot-1 possible-address list is then still
            // read below, but it is used only if its first entry equals the row's address.
            boolean userSelectedFound = false, processRow = ungeocodedTips != null && ungeocodedTips.moveToFirst();
            int i = 1;

            // Without a row to process, look for a user-selected address that still needs geocoding.
            if (!processRow) {
                // If no slot has status 1, userSelectedAddress is left holding slot 12's text and
                // the job exits below.
                for (; i <= 12; i++) {
                    userSelectedAddress = prefs.getString("user-selected-address" + i, getString(R.string.enter_address_default_text));
                    if (prefs.getInt("user-selected-geocode-status" + i, 0) == 1) {
                        userSelectedFound = true;
                        break;
                    }
                }
            }

            // With network access off or nothing to do, the flag is cleared and the job ends.
            if (!networkAccessEnabled
                    || (!processRow && !userSelectedFound)
            ) {
                if (ordersUri.equals(OrdersContract.contentUri)) {
                    prefs.edit().putBoolean("order-entry-needs-geocoding", false).apply();
                } else {
                    prefs.edit().putBoolean("order-history-entry-needs-geocoding", false).apply();
                }
                geocoding = false;
                return;
            }

            geocodeValues = new ContentValues();

            String searchVal;
            if (processRow)
                searchVal = ungeocodedTips.getString(ungeocodedTips.getColumnIndex("address"));
            else
                searchVal = prefs.getString("user-selected-address" + i, getString(R.string.enter_address_default_text));

            geocoder = new Geocoder(this, Locale.getDefault());
            // The store coordinates default to "-999" when unset.
            latitude = Double.parseDouble(prefs.getString("current-store-latitude", "-999"));
            longitude = Double.parseDouble(prefs.getString("current-store-longitude", "-999"));

            // The radius goes to ActivityHelper.destinationPoint together with bearings 225 and
            // 45. This gives the southwest and northeast corners of the box the geocoder is
            // limited to.
            double storeRadius = Double.parseDouble(prefs.getString("store-radius", "26000"));

            // Corners of the search area around the store.
            LatLng southWestDestinationPoint = ActivityHelper.destinationPoint(new LatLng(latitude, longitude), storeRadius, 225.0);
            LatLng northEastDestinationPoint = ActivityHelper.destinationPoint(new LatLng(latitude, longitude), storeRadius, 45.0);

            locations = new ArrayList<>();

            // The saved list of possible addresses is only searched when it belongs to this address.
            String[] addressesToPeek = prefs.getString("user-selected-possible-addresses-list" + i, "").split(Pattern.quote("||"));
            if (!searchVal.equals(addressesToPeek[0])) {
                addressesToPeek = new String[]{
                        searchVal
                };
            }

            // Each text is searched as written. If extractAddressCode returns a value, that value
            // is searched too, and so is that value minus its last character. For example, "xyz5"
            // also adds "xyz".
            ArrayList<String> addressTokens = new ArrayList<>();
            for (String newAddress : addressesToPeek) {
                addressTokens.add(newAddress);
                String filterResult = ActivityHelper.extractAddressCode(newAddress);
                if (filterResult != null) {
                    addressTokens.add(filterResult);
                    addressTokens.add(filterResult.substring(0, filterResult.length() - 1).trim());
                }
            }

            // Search each term only once.
            ArrayList<String> searchTerms = new ArrayList<>();
            // Order is kept, so earlier terms contribute their results first.
            for (String token : addressTokens) {
                if (token != null && !searchTerms.contains(token)) {
                    searchTerms.add(token);
                }
            }

            Address bestAddress;
            boolean geocoderTimedOut = false;
            try {
                for (String token : searchTerms) {
                    // Up to four results per term are collected, so three terms can give up to
                    // twelve candidates.
                    locations.addAll(geocoder.getFromLocationName(
                            token,
                            4, /* number of addresses to fetch */
                            southWestDestinationPoint.latitude, southWestDestinationPoint.longitude,
                            northEastDestinationPoint.latitude, northEastDestinationPoint.longitude
                    ));
                }

                // Strip unit numbers (" #12") from the returned address lines.
                Pattern pattern = Pattern.compile(".+( #\\d+),.+");
                // For example, "12 Oak Rd #4, Town" becomes "12 Oak Rd, Town". Empty lines are
                // skipped.
                for (Address location : locations) {
                    String addressLine = location.getAddressLine(0);
                    if (addressLine != null) {
                        if (addressLine.length() == 0) {
                            continue;
                        }
                        Matcher matcher = pattern.matcher(addressLine);
                        if (matcher.find()) {
                            MatchResult matchResult = matcher.toMatchResult();
                            location.setAddressLine(0, location.getAddressLine(0).replace(matchResult.group(1), "").trim());
                        }
                    }
                }

                if (locations.size() > 0) {
                    bestAddress = pickBestAddress(searchVal, locations, latitude, longitude);
                } else {
                    bestAddress = null;
                }

                // The user changed the selected address in the meantime, so this result is stale.
                if (userSelectedFound
                        && !userSelectedAddress.equals(prefs.getString("user-selected-address" + i, getString(R.string.enter_address_default_text)))) {
                    // The slot keeps status 1 and the preference flag stays set, so a later poll
                    // geocodes the new text.
                    geocoding = false;
                    return;
                }
            } catch (IOException ioException) {
                bestAddress = null;
                geocoderTimedOut = true;
            } catch (IllegalArgumentException iaException) {
                bestAddress = null;
                ActivityHelper.logError(TAG, iaException, "");
            }

            // Rows not edited by the user for more than five minutes are given up on.
            boolean rowTimedOut = processRow
                    && System.currentTimeMillis() - ungeocodedTips.getLong(ungeocodedTips.getColumnIndex("lastUserEditTimestamp")) > 300000;

            if (bestAddress != null && !rowTimedOut) {
                // The normalized premises text becomes the stored address, replacing what was
                // typed.
                searchVal = ActivityHelper.normalizeAddressText(bestAddress.getPremises().trim());

                // A saved custom address takes the place of the geocoder result.
                final Address finalMatch = findSavedAddress(searchVal, bestAddress);

                geocodeValues.put("latitude", finalMatch.getLatitude());
                geocodeValues.put("longitude", finalMatch.getLongitude());
                geocodeValues.put("geocodeStatus", 0);
                // addressIsCustom is 1 only when findSavedAddress supplied the match.
                geocodeValues.put("addressIsCustom", finalMatch.getUrl() != null && finalMatch.getUrl().equals("1") ? 1 : 0);
                geocodeValues.put("needsLocationUpdate", 0);
                geocodeValues.put("address", searchVal);

                // Store the result for the user-selected address if it hasn't changed in the meantime.
                if (userSelectedFound &&
                        userSelectedAddress.equals(prefs.getString("user-selected-address" + i, getString(R.string.enter_address_default_text)))) {
                    prefs
                            .edit()
                            .putString("user-selected-latitude" + i, finalMatch.getLatitude() + "")
                            .putString("user-selected-longitude" + i, finalMatch.getLongitude() + "")
                            .putString("user-selected-address" + i, searchVal)
                            .putBoolean("is-custom" + i, false)
                            .putInt("user-selected-geocode-status" + i, 0)
                            .apply();
                    // Receivers learn the slot number and the new average tip for the normalized
                    // address.
                    broadcastAverageTip(i, searchVal);
                }
            } else if (geocoderTimedOut && !rowTimedOut) {
                // Leave the row as it is so it is tried again.
                searchVal = null;
            } else {
                Log.d(TAG, "No address found using Geocoder. Either the user-selected address returned zero results, a geocode attempt on a SQLite cursor row timed out, or there was an iaException (unlikely).");
                // The row gets geocodeStatus 2, which computeDrivingDistances treats as unusable.
                // It also gets the same -5558 distance marks and fetch method 3 that job writes
                // for skipped sets.
                if (processRow) {
                    geocodeValues.put("milesDriven", -5558.0);
                    geocodeValues.put("earningsPerMilesDriven", -5558.0);
                    geocodeValues.put("addressIsCustom", false);
                    geocodeValues.put("milesDrivenFetchMethod", 3);
                    geocodeValues.put("geocodeStatus", 2);

                    if (ungeocodedTips.getString(ungeocodedTips.getColumnIndex("mileageOptionData")).split(",")[0].equals("pay_per_mile")) {
                        geocodeValues.put("mileage", -5558.0);
                    }
                } else {
                    // The slot keeps its text and gets status 2, so it is no longer picked up.
                    prefs.edit()
                            .putString("user-selected-address" + i, searchVal)
                            .putBoolean("is-custom" + i, false)
                            .putInt("user-selected-geocode-status" + i, 2)
                            .apply();
                }
            }

            // Only the row path writes to the table. A retry after a timeout leaves searchVal
            // null, so the row keeps geocodeStatus 1.
            if (searchVal != null && processRow) {
                int rowsUpdated = getContentResolver()
                        .update(
                                ContentUris.withAppendedId(ordersUri, ungeocodedTips.getInt(ungeocodedTips.getColumnIndex("_id"))),
                                geocodeValues, null, null
                        );

                long customerId = ungeocodedTips.getLong(ungeocodedTips.getColumnIndex("customerId"));
                // Rows whose customerId is -3333 do not update a customer's most recent address.
                if (customerId != -3333L) {
                    ActivityHelper.updateMostRecentAddress(
                            this,
                            ungeocodedTips.getLong(ungeocodedTips.getColumnIndex("timestamp")),
                            customerId,
                            searchVal,
                            ungeocodedTips.getString(ungeocodedTips.getColumnIndex("addressUnitNumber"))
                    );
                }

                if (rowsUpdated == 0) {
                    Log.d("GeocodeThread", "Failed to update tip");
                } else {
                    // A successful write raises the driving-distance flag, so the next poll starts
                    // that job.
                    prefs.edit()
                            .putBoolean(ordersUri.equals(OrdersContract.contentUri) ? "order-entry-needs-driving-distance" : "order-history-entry-needs-driving-distance", true)
                            .apply();
                }
            }
        }
        geocoding = false;
    }

// Updates tip latitude/longitude
    private void startLocationUpdateThread(final Uri ordersUri) {
        Thread updateTipLocationsThread = new Thread(() -> updateTipLocations(ordersUri));
        updateTipLocationsThread.setDaemon(false);
        updatingLocation = true;
        // The flag is set before start, so overlapping polls don't start a second location thread.
        updateTipLocationsThread.start();
    }

    /**
     * Gives the last cached fix to rows with needsLocationUpdate = 1 when their timestamps fall
     * inside one of two windows, and times rows out after five minutes. Rows that fit neither case
     * keep their flag and are retried on later polls.
     */
    private void updateTipLocations(Uri ordersUri) {
        updatingLocation = true;
        try (Cursor ungeocodedOrders = getContentResolver()
                .query(// Orders still waiting for a location.
                        ordersUri,
                        new String[]{"_id", "timestamp"},
                        "needsLocationUpdate = 1",
                        null,
                        null
                )
        ) {
            // Without a cached fix nothing changes, and the pending flags stay set for the next
            // poll.
            Location cachedLocation = ActivityHelper.getLastLocation(prefs);
            if (ungeocodedOrders != null && cachedLocation != null) {
                int rowCount = 0;
                while (ungeocodedOrders.moveToNext()) {
                    rowCount += 1;
                    ContentValues scheduledLatLngUpdateValues = new ContentValues();
                    // For example, a fix taken at 100000 ms and an order at 105000 ms fall in this
                    // first window. An order at 100000 ms with a fix at 160000 ms falls in the
                    // second window below.
                    if (ungeocodedOrders.getLong(ungeocodedOrders.getColumnIndex("timestamp")) - cachedLocation.getTime() < 10000
                            // The order was placed within 10 seconds after the fix.
                            && ungeocodedOrders.getLong(ungeocodedOrders.getColumnIndex("timestamp")) >= cachedLocation.getTime()
                    ) {
                        scheduledLatLngUpdateValues.put("latitude", cachedLocation.getLatitude());
                        scheduledLatLngUpdateValues.put("longitude", cachedLocation.getLongitude());
                        // Reverse geocoding is requested only while network access is enabled.
                        // Otherwise the row keeps only coordinates.
                        if (prefs.getBoolean("network-access-enabled", true)) {
                            scheduledLatLngUpdateValues.put("needsReverseGeocoding", 1);
                        }
                    } else if (cachedLocation.getTime() - ungeocodedOrders.getLong(ungeocodedOrders.getColumnIndex("timestamp")) < 300000
                            // The fix was taken within 5 minutes after the order.
                            && cachedLocation.getTime() >= ungeocodedOrders.getLong(ungeocodedOrders.getColumnIndex("timestamp"))
                    ) {
                        scheduledLatLngUpdateValues.put("latitude", cachedLocation.getLatitude());
                        scheduledLatLngUpdateValues.put("longitude", cachedLocation.getLongitude());
                        if (prefs.getBoolean("network-access-enabled", true)) {
                            scheduledLatLngUpdateValues.put("needsReverseGeocoding", 1);
                        }
                        // No fix within 5 minutes of the order, so the search times out.
                    } else if (System.currentTimeMillis() - ungeocodedOrders.getLong(ungeocodedOrders.getColumnIndex("timestamp")) > 300000) {
                        // computeDrivingDistances treats this text as unusable and skips driving
                        // distance for the set.
                        scheduledLatLngUpdateValues.put("address", "Location search timeout");
                        scheduledLatLngUpdateValues.put("needsReverseGeocoding", 0);
                    }

                    // Rows that got no values keep needsLocationUpdate = 1.
                    if (scheduledLatLngUpdateValues.size() > 0) {
                        scheduledLatLngUpdateValues.put("needsLocationUpdate", 0);
                        getContentResolver().update(
                                ContentUris.withAppendedId(ordersUri, ungeocodedOrders.getInt(ungeocodedOrders.getColumnIndex("_id"))),
                                scheduledLatLngUpdateValues,
                                null,
                                null
                        );
                    }
                }
                // Only a query returning zero rows clears the location flag. It then raises the
                // reverse-geocoding and driving-distance flags for the next stage.
                if (rowCount == 0) {
                    prefs.edit()
                            .putBoolean(ordersUri == OrdersContract.contentUri ? "order-entry-needs-location-update" : "order-history-entry-needs-location-update", false)
                            .putBoolean(ordersUri == OrdersContract.contentUri ? "order-entry-needs-reverse-geocoding" : "order-history-entry-needs-reverse-geocoding", true)
                            .putBoolean(ordersUri == OrdersContract.contentUri ? "order-entry-needs-driving-distance" : "order-history-entry-needs-driving-distance", true)
                            .apply();
                }
            }
        }
        updatingLocation = false;
    }

// Updates address
    private void startReverseGeocodeThread(final Uri ordersUri) {
        final Thread reverseGeocodeThread = new Thread(() -> reverseGeocodeTips(ordersUri));
        reverseGeocodeThread.setDaemon(false);
        // The flag is set before start, so overlapping polls don't start a second
        // reverse-geocoding thread.
        reverseGeocoding = true;
        reverseGeocodeThread.start();
    }

    /**
     * Reverse geocodes only the first row with needsReverseGeocoding = 1 on each call. Later polls
     * take the remaining rows, because the flag is cleared only when none are left.
     */
    private void reverseGeocodeTips(Uri ordersUri) {
        reverseGeocoding = true;
        try (Cursor ungeocodedOrders = getContentResolver()
                .query(
                        ordersUri,
                        new String[]{"_id", "latitude", "longitude", "addressUnitNumber", "customerId", "timestamp", "lastUserEditTimestamp"},
                        "needsReverseGeocoding= 1",
                        null,
                        null
                )
        ) {
            // With no such rows, or with network access off, the flag is cleared and polling stops
            // starting this job.
            if (ungeocodedOrders != null && ungeocodedOrders.moveToFirst() && networkAccessEnabled) {
                ContentValues geocodeValues = new ContentValues();
                String errorMessage = "";
                List<Address> addresses = null;
                String foundAddress = null;
                // Locale.US is used here, while forward geocoding uses the device locale.
                Geocoder geocoder = new Geocoder(this, Locale.US);
                try {
                    double lat = ungeocodedOrders.getDouble(ungeocodedOrders.getColumnIndex("latitude")),
                            lng = ungeocodedOrders.getDouble(ungeocodedOrders.getColumnIndex("longitude"));

                    // -999 marks a missing coordinate. Throwing reuses the
                    // IllegalArgumentException path, which stores "Invalid lat/long".
                    if (lat != -999 && lng != -999) {
                        addresses = geocoder.getFromLocation(
                                lat,
                                lng,
                                1
                        );
                    } else {
                        throw new IllegalArgumentException();
                    }
                } catch (IOException ioException) {
                    errorMessage = "No internet access";
                    // If there is no internet and the last edit is under five minutes old,
                    // foundAddress stays null, so the row is not updated and is retried.
                    if (System.currentTimeMillis() - ungeocodedOrders.getLong(ungeocodedOrders.getColumnIndex("lastUserEditTimestamp")) > 300000) {
                        foundAddress = "Address search timeout";
                    }
                    Log.e(TAG, errorMessage, ioException);
                } catch (IllegalArgumentException iaException) {
                    errorMessage = "Invalid latitude/longitude used";
                    FirebaseCrashlytics.getInstance().log("Lat/lng are bad but we're trying to reverse geocode from them.");
                    Log.e(TAG,errorMessage + ". Latitude = " + ungeocodedOrders.getDouble(ungeocodedOrders.getColumnIndex("latitude"))
                                    + ", Longitude = " + ungeocodedOrders.getDouble(ungeocodedOrders.getColumnIndex("longitude")), iaException
                    );
                    foundAddress = "Invalid lat/long";
                }

                // An empty result without an earlier error stores "No address found", so the row
                // is not retried.
                if (addresses != null && addresses.size() != 0) {
                    foundAddress = addresses.get(0).getAddressLine(0).trim();
                } else if (errorMessage.isEmpty()) {
                    Log.e(TAG, "No address found using reverse geocoder");
                    foundAddress = "No address found";
                }

                geocodeValues.put("address", foundAddress);

                if (foundAddress != null) {

                    // The address is normalized the same way as geocoded addresses before it is
                    // stored.
                    foundAddress = ActivityHelper.normalizeAddressText(foundAddress);
                    geocodeValues.put("address", foundAddress);
                    geocodeValues.put("needsReverseGeocoding", 0);
                    int rowsUpdated = getContentResolver().update(
                            ContentUris.withAppendedId(ordersUri, ungeocodedOrders.getInt(ungeocodedOrders.getColumnIndex("_id"))),
                            geocodeValues,
                            null,
                            null
                    );

                    // Orders with a customer id also update that customer's most recent address.
                    long customerId = ungeocodedOrders.getLong(ungeocodedOrders.getColumnIndex("customerId"));
                    if (customerId != -3333L) {
                        ActivityHelper.updateMostRecentAddress(
                                this,
                                ungeocodedOrders.getLong(ungeocodedOrders.getColumnIndex("timestamp")),
                                customerId,
                                foundAddress,
                                ungeocodedOrders.getString(ungeocodedOrders.getColumnIndex("addressUnitNumber"))
                        );
                    }

                    if (rowsUpdated == 0) {
                        Log.d("ReverseGeocodeThread", "Failed to update tip");
                    }
                }
            } else {
                prefs
                        .edit()
                        .putBoolean(ordersUri == OrdersContract.contentUri ? "order-entry-needs-reverse-geocoding" : "order-history-entry-needs-reverse-geocoding", false)
                        .apply();
            }
        }
        reverseGeocoding = false;
    }

    /*
    Service Code Begins
     */

    public void stopLocationUpdates() {
        // 2 is the value this class writes whenever updates are off, so removal is attempted only
        // when another state is recorded.
        int loc_state = prefs.getInt("loc_state", 2);
        if (loc_state != 2) {
            try {
                locationClient.removeLocationUpdates(locationCallback);
                prefs.edit().putInt("loc_state", 2).apply();
            } catch (SecurityException unlikely) {
                // If removal fails, the previous state is written back.
                prefs.edit().putInt("loc_state", loc_state).apply();
                Log.e(TAG, "Lost location permission. Could not remove updates. " + unlikely);
            }
        }
    }

    /**
     * A loc_state of 0 requests updates even when location awareness is disabled. Updates are
     * delivered on the calling thread's looper, so callers need a thread that has one.
     */
    public void startLocationUpdates(int loc_state) {

        // If not configured to use any location updates, do nothing.
        if (!prefs.getBoolean("location-awareness-enabled", false) && loc_state != 0)
            return;

        // With a 1500 ms interval, a 3000 ms maximum wait lets the provider batch fixes.
        // onLocationUpdate sees only the last fix of each batch.
        locationRequest.setMaxWaitTime(3000);

        // The state is stored before the request and reset to 2 if permission is missing.
        prefs.edit().putInt("loc_state", loc_state).apply();

        try {
            locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
        } catch (SecurityException unlikely) {
            prefs.edit().putInt("loc_state", 2).apply();
            Log.e(TAG, "Lost location permission. Could not request updates. " + unlikely);
        }

    }

    /**
     * Scans the running services for this class's name. Returns false when the ActivityManager is
     * unavailable or the service is not listed as foreground.
     */
    public boolean isServiceInForeground() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo runningServiceInfo : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (getClass().getName().equals(runningServiceInfo.service.getClassName())) {
                    if (runningServiceInfo.foreground) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Starts a geocoding job on order entries right away, without checking whether one is already
     * running.
     */
    public void geocodeEntries() {
        startGeocodeThread(OrdersContract.contentUri);
    }

    /**
     * The first check runs 3 s after the call. Earlier callbacks are cleared, so repeated calls
     * restart a single chain rather than stacking loops.
     */
    void scheduleStatusCheck() {
        pollScale = 1;
        // Poll the pending-work flags, backing off gradually while there is nothing new to do.
        if (restartHandler != null) {
            restartHandler.removeCallbacksAndMessages(null);
        }
        restartHandler = new Handler();
        restartHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Job threads read this field on their next run.
                networkAccessEnabled = prefs.getBoolean("network-access-enabled", true);

                // After a crash the service tears itself down and the chain is not posted again.
                if (prefs.getBoolean("app-has-just-crashed", false)) {
                    stopLocationUpdates();
                    stopForeground(true);
                    stopSelf();
                    handler.removeCallbacksAndMessages(null);
                    return;
                }

                boolean tipEntryNeedsLocationUpdate = prefs.getBoolean("order-entry-needs-location-update", false);
                boolean tipEntryNeedsReverseGeocoding = prefs.getBoolean("order-entry-needs-reverse-geocoding", false);
                boolean tipEntryNeedsGeocoding = prefs.getBoolean("order-entry-needs-geocoding", false);
                boolean tipEntryNeedsDrivingDistance = prefs.getBoolean("order-entry-needs-driving-distance", false);

                // The order history flags are read but don't affect polling.
                prefs.getBoolean("order-history-entry-needs-location-update", false);
                prefs.getBoolean("order-history-entry-needs-reverse-geocoding", false);
                prefs.getBoolean("order-history-entry-needs-geocoding", false);
                prefs.getBoolean("order-history-entry-needs-driving-distance", false);

                // The shift refresh runs synchronously on the poll thread before any job is
                // started.
                if (prefs.getBoolean("shift-metadata-row-needs-refresh", false)) {
                    refreshShiftMetadataRows();
                }

                // Each job starts only when its preference flag is set and its busy flag is clear.
                if (tipEntryNeedsLocationUpdate && !updatingLocation) {
                    startLocationUpdateThread(OrdersContract.contentUri);
                }
                if (tipEntryNeedsReverseGeocoding && !reverseGeocoding) {
                    startReverseGeocodeThread(OrdersContract.contentUri);
                }
                if (tipEntryNeedsGeocoding && !geocoding) {
                    startGeocodeThread(OrdersContract.contentUri);
                }
                if (tipEntryNeedsDrivingDistance && !drivingDistance) {
                    startDrivingDistanceThread(OrdersContract.contentUri);
                }

                // A value that was never stored defaults to 0, which counts as more than five
                // minutes ago.
                boolean serviceMovedMoreThanFiveMinutesAgo = Math.abs(System.currentTimeMillis() - prefs.getLong("time-service-moved-to-foreground", 0)) > 5 * 60 * 1000;

                boolean noWorkPending = !updatingLocation
                        && !reverseGeocoding
                        && !geocoding
                        && !drivingDistance
                        && !fetching
                        && !tipEntryNeedsLocationUpdate
                        && !tipEntryNeedsReverseGeocoding
                        && !tipEntryNeedsGeocoding
                        && !tipEntryNeedsDrivingDistance;

                boolean isServiceInForeground = isServiceInForeground();
                // Stopping happens only in the foreground. While a client is bound, the service is
                // not foreground and keeps polling.
                if (isServiceInForeground && (serviceMovedMoreThanFiveMinutesAgo || noWorkPending)) {
                    stopLocationUpdates();
                    stopForeground(true);
                    stopSelf();
                    handler.removeCallbacksAndMessages(null);
                } else {
                    // The delay grows slowly while the service is alive. The cap is 2500 ms in the
                    // foreground and 1500 ms otherwise.
                    int pollRateScale = isServiceInForeground ? 5 : 3;
                    pollScale = Math.min(pollScale * 1.1,  pollRateScale);

                    if (noWorkPending)
                        idleCheck = false;
                    else if (idleCheck)
                        pollScale = 1;

                    // This runnable reposts itself, which is what keeps the poll chain running.
                    restartHandler.postDelayed(this, (long)(500 * pollScale));
                }
            }
        }, 3000);
    }

    /** Recomputes the summary of each past shift whose row was flagged after an edit. */
    private void refreshShiftMetadataRows() {
        // The flag is cleared before the query, so a flag raised during the refresh causes another
        // pass on a later poll.
        prefs.edit().putBoolean("shift-metadata-row-needs-refresh", false).apply();
        try (Cursor shifts = getContentResolver().query(TipTrackerContract.ShiftMetadataContract.contentUri,
                new String[]{"_id"}, "thisRowNeedsRefresh=?", new String[]{"1"}, null)) {
            while (shifts != null && shifts.moveToNext()) {
                long shiftId = shifts.getLong(0);
                // The past-shift summary clears the row's flag.
                getContentResolver().update(ContentUris.withAppendedId(TipTrackerContract.ShiftMetadataContract.contentUri, shiftId),
                        ActivityHelper.buildShiftSummaryValues(this, prefs, OrderHistoryContract.contentUri, shiftId), null, null);
            }
        }
    }

    // Binding.
    @Override
    public IBinder onBind(Intent intent) {
        // While a client is bound, the service runs without a notification. The poll chain
        // restarts from a fresh 3 s delay.
        stopForeground(true);

        scheduleStatusCheck();

        configChanged = false;
        return binder;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // onUnbind reads this. A change during binding ends polling instead of moving the service
        // to the foreground.
        configChanged = true;
    }

    @Override
    public void onCreate() {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The low-importance channel "channel_01" is created before any notification can use it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Gathering order data";
            NotificationChannel mChannel = new NotificationChannel("channel_01", name, NotificationManager.IMPORTANCE_LOW);
            if (notificationManager != null)
                notificationManager.createNotificationChannel(mChannel);

            try {
                // Starting itself lets the service outlive its clients after they unbind. If a
                // background start is refused, it starts as a foreground service with a
                // notification instead.
                startService(new Intent(getApplicationContext(), ForegroundService.class));
            } catch (IllegalStateException unlikelyCause) {
                startForegroundService(new Intent(getApplicationContext(), ForegroundService.class));
                startForeground(12345678, buildNotification());
            }
        } else {
            startService(new Intent(getApplicationContext(), ForegroundService.class));
        }

        locationClient = LocationServices.getFusedLocationProviderClient(this);
        // Each delivery forwards only the last location of the result.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                onLocationUpdate(locationResult.getLastLocation());
            }
        };

        locationRequest = LocationRequest.create();
        locationRequest.setInterval(1500);
        // Fixes are requested every 1.5 s at high accuracy. Updates begin only through
        // startLocationUpdates.
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        HandlerThread handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        // This handler's looper belongs to a dedicated thread, which onDestroy shuts down.
        handler = new Handler(handlerThread.getLooper());

        // The poll chain starts on the main thread, since onCreate runs there.
        scheduleStatusCheck();
    }

    // Called by the system to notify a Service that it is no longer used and is being removed.
    @Override
    public void onDestroy() {
        // quitSafely lets messages that are already due finish before the thread ends.
        handler.removeCallbacksAndMessages(null);
        handler.getLooper().quitSafely();
    }

    class LocalBinder extends Binder {
        /**
         * Gives bound in-process clients direct access to the service's public methods.
         */
        ForegroundService getService() {
            return ForegroundService.this;
        }
    }

    @Override
    public void onRebind(Intent intent) {
        // Matches onBind: the service leaves the foreground and polling restarts.
        stopForeground(true);
        scheduleStatusCheck();
        configChanged = false;
        super.onRebind(intent);
    }
    @Override public boolean onUnbind(Intent intent) {

        // Returning true makes later binds go through onRebind.
        if (prefs.getBoolean("app-has-just-crashed", false))
            return true;

        // Only the order-entry location flag decides whether location updates keep running.
        boolean needsLocatorEnabled = prefs.getBoolean("order-entry-needs-location-update", false);
        if (!needsLocatorEnabled) {
            prefs.getBoolean("order-history-entry-needs-location-update", false);
        }

        if (!needsLocatorEnabled)
            stopLocationUpdates();

        boolean needsTask = prefs.getBoolean("order-entry-needs-reverse-geocoding", false)
                || prefs.getBoolean("order-entry-needs-driving-distance", false)
                || prefs.getBoolean("order-entry-needs-geocoding", false);

        // Keep running in the foreground only while order entries still need work.
        if (configChanged || (!needsLocatorEnabled && !needsTask)) {
            // Removing the callbacks ends the poll chain, so no job is started until the next
            // bind.
            restartHandler.removeCallbacksAndMessages(null);

        } else {
            // The poll loop compares against this time and stops the service after five minutes in
            // the foreground.
            prefs.edit().putLong("time-service-moved-to-foreground", System.currentTimeMillis()).apply();
            startForeground(12345678, buildNotification());
        }
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system will not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    private Notification buildNotification() {

        // The notification uses the custom notification layout.
        final RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notification);

        // Tapping the notification opens MainActivity.
        Intent intent = new Intent(this, MainActivity.class);
        // Android 12 and later require an explicit mutability flag.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        // Android >= 26 must make a notification channel name.
        String channelId = "channel_01";

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "Fetch order data");

        builder.setContent(remoteViews);
        builder.setOngoing(true);
        // Accent color with RGB 44, 74, 134.
        builder.setColor(Color.argb(255, 44, 74, 134));
        builder.setContentIntent(pendingIntent);
        // The priority matters only before channels existed. On newer versions the channel's low
        // importance applies.
        builder.setPriority(Notification.PRIORITY_HIGH);
        builder.setSmallIcon(2131231270);
        builder.setTicker("Working...");
        builder.setWhen(System.currentTimeMillis());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // setChannelId replaces the channel passed to the builder's constructor, so the
            // notification uses the channel created in onCreate.
            builder.setChannelId(channelId);
        }

        return builder.build();
    }
}
