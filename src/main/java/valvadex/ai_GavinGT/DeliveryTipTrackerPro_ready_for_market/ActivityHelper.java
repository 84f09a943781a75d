/*
 * Gathers helpers shared by the app's activities: currency, locale and screen-size lookups,
 * parsing of typed and spoken address and order text, shift bookkeeping through the content
 * provider and SQLite, navigation intents, and dialog, snackbar, tooltip and vibration UI. Much of
 * the state travels through SharedPreferences: the last location string, the cached store address,
 * per-order keys suffixed with an order position, and the current shift's values. Closing a shift
 * runs in a fixed order: the order count is stored, the summary built from it is inserted, rows
 * are copied to history and deleted, then the shift preferences are reset. Address lookups chain
 * normalizeAddressText into applyAbbreviationReplacement and capitalizeWords, and AddressGeocoder
 * retries with a fuzzy custom-address match when an exact history lookup finds nothing.
 */
package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.location.Address;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.custom_classes.ConfirmAddressDialogFragment;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.custom_classes.UpdateNotesAdapter;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.data.TipTrackerContract;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.data.TipTrackerDbHelper;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.place_pickers.PickLocationFromMapActivity;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.rates.SunTimeCalculator;
import valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market.R;

import com.danimahardhika.cafebar.CafeBar;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.luckycatlabs.sunrisesunset.Zenith;
import com.skydoves.balloon.Balloon;

import info.debatty.java.stringsimilarity.RatcliffObershelp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Methods and classes that may be shared among multiple activities
public class ActivityHelper {
    /**
     * Passed as the Crashlytics "logTag" key by the error paths in getShiftIdForOrder and
     * openNavigation.
     */
    private static final String logTag = "ck";

    // returns the custom currency string if one has been selected, otherwise the symbol of the default Locale
    public static String getCurrencySymbol(SharedPreferences sp) {
        // A stored "currency" choice is returned as it is; only when the key is absent or holds no
        // text does the symbol come from the default locale below.
        String currencySymbol = sp.getString("currency", "");
        if (currencySymbol.isEmpty()) {
            currencySymbol = "$"; // fallback if the default Locale has no currency

            try {
                // Stripping every word character turns a symbol such as "US$" into "$", and a
                // symbol made only of letters ends up with no text at all. Currency.getInstance
                // throws IllegalArgumentException for a locale without a supported country, and
                // the catch then leaves the "$" set above.
                currencySymbol = Currency.getInstance(Locale.getDefault()).getSymbol().replaceAll("\\w", "");
            } catch (IllegalArgumentException e) {
                // just leave the currencySymbol in initialized state
            }
        }

        return currencySymbol;
    }

    public static Locale getLocale(Context context) {
        // API 24 and later expose a locale list whose first entry is the preferred locale; older
        // releases only have the single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return context.getResources().getConfiguration().getLocales().get(0);
        } else{
            return context.getResources().getConfiguration().locale;
        }
    }

    /**
     * Reads the default display's full height in pixels and converts it with pxToDp, so the result
     * follows that method's use of the horizontal dpi.
     */
    public static int getScreenHeightDp(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int yPixels = displayMetrics.heightPixels;

        return pxToDp(yPixels, activity);
    }

    public static int getScreenWidthDp(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int xPixels = displayMetrics.widthPixels;

        return pxToDp(xPixels, activity);
    }

    // keeps only the actual address, no city, state, etc.
    public static String firstAddressPart(String address) {
        // Splitting with a limit of 2 keeps only the text before the first comma, so "12 Oak St,
        // Springfield, IL" gives "12 Oak St"; text with no comma comes back whole, trimmed. A null
        // address throws NullPointerException.
        return address.split(",", 2)[0].trim();
    }

    // returns a short code for the address: the address without its street type, followed by the street type's first letter
    // returns null if the address does not contain both a street number and street name
    static String extractAddressCode(String address) {
        // Only the exact empty string is handled here; a null address would throw at equals.
        if (address.equals("")) {
            return null;
        }

        String lcAddress = address.toLowerCase();

        String parsedAddress = null;
        String streetTypeAbbreviation = null;
        String directionAbbreviation = null;

        // The direction must sit between other text: the pattern needs at least one character
        // before and after the word-bounded abbreviation, so a direction that opens or ends the
        // address is not found. Iteration follows the map's value order and the first hit wins.
        for(String abbreviation : LookupTables.directionAbbreviations.values()) {
            if (lcAddress.matches(".+\\b" + abbreviation + "\\b.+")) {
                directionAbbreviation = abbreviation;
                break;
            }
        }

        // endsWith has no word boundary, so the street type is taken from the final characters of
        // the whole lowercased text, and the first table value that matches in iteration order is
        // used.
        for(String abbreviation : LookupTables.streetTypeAbbreviations.values()) {
            if (lcAddress.endsWith(abbreviation)) {
                streetTypeAbbreviation = abbreviation;
                // Every whole-word copy of that abbreviation is removed, not only the trailing
                // one.
                parsedAddress = lcAddress.replaceAll("\\b" + abbreviation + "\\b", "").trim();
                // Both checks reject an address whose only remains are a number, or a number
                // followed by the found direction, because no street name is left to code. For
                // instance, with "st" as a street type and "n" as a direction, "12 n st" leaves
                // "12 n", which matches "\d+ n" and yields null.
                if (directionAbbreviation == null && isNumeric(parsedAddress)) {
                    parsedAddress = null; // if it's just a number, then a direction and street name are required
                } else if (directionAbbreviation != null && parsedAddress.matches("\\d+ " + directionAbbreviation.trim())) {
                    parsedAddress = null; // same thing here...
                }
                break; // only the first matching street type is considered
            }
        }

        if (parsedAddress != null) {
            // streetTypeAbbreviation cannot be null here, since parsedAddress is only set in the
            // loop branch that also sets it. Tracing "1234 n main st" with the same table values,
            // the remains "1234 n main" get "s" appended and become "1234 N Mains" after
            // capitalizeWords.
            parsedAddress = parsedAddress + streetTypeAbbreviation.substring(0, 1); // include the first letter of the street type abbreviation
            parsedAddress = capitalizeWords(parsedAddress).trim();
        }

        return parsedAddress;
    }

    /**
     * Checks only the fine location permission, so a grant of coarse location alone returns false.
     */
    public static boolean hasLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    static boolean hasAudioPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * getActiveNetworkInfo returns null when no network is active, which reads as disconnected; a
     * network that is still connecting already counts as connected.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    // accepts a unit number string from the user and applies sanitization/formatting rules so they can be compared and used by the app
    static String normalizeUnitNumber(String unitNumber) {
        // Uppercasing comes before the symbol filter, so lowercase letters survive it. The word
        // swaps then run on the joined text: "for b" becomes "FORB" and then "4B", and "Be-7"
        // becomes "BE7" and then "B7".
        return unitNumber.trim()
                    .toUpperCase()
                    .replaceAll("[^A-Z0-9]", "") // disregard symbols
                    .replace("FOR", "4")
                    .replace("TO", "2")
                    .replace("BE", "B")
                    .replace(" ", ""); // remove all spaces
    }

    /**
     * Turns each speech entry into a form later code can parse: a bare number, one of four
     * canonical "... equals X" commands, or the entry's own text. The output has one entry per
     * input entry, in the same order, and the input list is not changed.
     */
    static ArrayList<String> normalizeOrderEntries(ArrayList<String> previousOrderEntries, String pauseChar) {
        ArrayList<String> normalizedOrdersList = new ArrayList<>();

        for(int i = 0; i < previousOrderEntries.size(); i++) {
            // Every copy of pauseChar is removed before trimming, so pauses inside an entry vanish
            // too.
            String currentOrder = previousOrderEntries.get(i).replace(pauseChar, "");
            currentOrder = currentOrder.trim();
            String lcOrder = currentOrder.toLowerCase();
            // These whole-word swaps only feed the numeric test below: "to" gives "2" and "for"
            // gives "4", so an entry "for" is stored as "4". The phrase patterns further down
            // match lcOrder, the lowercased text before these swaps.
            String modifiedOrderString = lcOrder.replaceAll("\\|","").replaceAll("\\btoo\\b", "2").replaceAll("\\bto\\b", "2")
                    .replaceAll("\\bsex\\b", "6").replaceAll("\\bor\\b", "4").replaceAll("\\bsick\\b", "6").replaceAll("\\btext\\b", "6")
                    .replaceAll("\\bfor\\b", "4"); // common misrecognitions of spoken numbers

            // isNumeric goes through Double.parseDouble, so forms such as "2.5" or "1e3" also
            // count, and they are stored as the swapped text without reformatting.
            if(isNumeric(modifiedOrderString)) {
                normalizedOrdersList.add(modifiedOrderString);
                continue;
            }

            // The alternatives list misheard forms of the same phrase. The number group must run
            // to the end of the text after a single space, so "price equals 12.5" matches while
            // "price equals 12 dollars" does not. The pattern is compiled again for each entry.
            Matcher priceEqualsXPattern = Pattern.compile("(?:\\bprice equals\\b|\\btricycle\\b|\\btricycles\\b|\\bbicycle\\b|\\bbicycles\\b|\\bcrazy equals\\b|\\bgrace equals\\b|\\btracy equals\\b|\\bprice equal\\b|\\bprince equal\\b|\\bprince equals\\b|\\bbright sequel\\b|\\brice equal\\b|\\brice equals\\b) (\\d*\\.?\\d*$)").matcher(lcOrder); // user has entered the price by voice
            if(priceEqualsXPattern.find()) {
                // Parsing to a double and back normalizes the number, so "bicycle 7" is stored as
                // "price equals 7.0".
                normalizedOrdersList.add("price equals " + Double.parseDouble(priceEqualsXPattern.toMatchResult().group(1)));
                continue;
            }

            // Unlike the price and amount patterns, this group allows leading minus signs, so "tip
            // equals -2" is stored as "tip amount equals -2.0".
            Matcher tipAmountEqualsXPattern = Pattern.compile("(?:\\btip amount equals\\b|\\btip amount equal\\b|\\btif amount equals\\b|\\btif amount equal\\b|\\bdiplomaticos\\b|\\bdiplomatico\\b|\\bhipaa medical\\b|\\btampa medical\\b|\\btip equals\\b|\\btip equal\\b|\\btampa medical equals\\b|\\btemple medical equals\\b|\\bdiplomatic was\\b|\\btiff amount equals\\b|\\btiff amount equal\\b) (-*\\d*\\.?\\d*$)").matcher(lcOrder); // user has entered the tip amount by voice
            if(tipAmountEqualsXPattern.find()) {
                normalizedOrdersList.add("tip amount equals " + Double.parseDouble(tipAmountEqualsXPattern.toMatchResult().group(1)));
                continue;
            }

            // Same shape as the price pattern: "amount received equals 20" becomes "amount
            // received equals 20.0".
            Matcher amountReceivedPattern = Pattern.compile("(?:\\bamount received equals\\b|\\bamount received equal\\b|\\bi'm out received equals\\b|\\bi'm out received equal\\b|\\bi'm not receiving eagles\\b|\\bi'm out receiving people's\\b|\\bamount receivable\\b|\\bi'm not received evil\\b|\\bi'm not received equals\\b|\\bi'm not received equal\\b) (\\d*\\.?\\d*$)").matcher(lcOrder); // user has entered the amount received by voice
            if(amountReceivedPattern.find()) {
                normalizedOrdersList.add("amount received equals " + Double.parseDouble(amountReceivedPattern.toMatchResult().group(1)));
                continue;
            }

            // The unit text after the phrase is kept as spoken, any characters to the end and
            // without normalizeUnitNumber, so "unit equals b 12" stays "unit equals b 12".
            Matcher unitNumberPattern = Pattern.compile("(?:\\bunit equals\\b|\\bunit equal\\b|bunit number equals\\b|\\bunit number equals\\b) (.+$)").matcher(lcOrder); // user has entered the unit number by voice
            if(unitNumberPattern.find()) {
                normalizedOrdersList.add("unit equals " + unitNumberPattern.toMatchResult().group(1));
                continue;
            }

            // Unmatched entries keep currentOrder, the trimmed text with pauses removed but with
            // its original case and none of the word swaps.
            normalizedOrdersList.add(currentOrder);
        }

        return normalizedOrdersList;
    }

    /**
     * Double.parseDouble ignores surrounding whitespace and accepts forms such as "NaN",
     * "Infinity" and "1e3", so all of these count as numeric. A null string throws
     * NullPointerException, which is not caught here.
     */
    public static boolean isNumeric(String string){
        try {
            Double.parseDouble(string);
        } catch (NumberFormatException e){
            return false;
        }
        return true;
    }

    /**
     * The negated comparison lets zero, negative zero and "NaN" through, since none of them is
     * less than zero, while "-0.01" returns false.
     */
    public static boolean isNonNegativeNumber(String input) {
        double number;
        try {
            number = Double.parseDouble(input);
        } catch (NumberFormatException e){
            return false;
        }
        return !(number < 0);
    }

    /**
     * length is handed to Toast.makeText, so it should be Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
     */
    static public void showToast(Context context, String text, int length, int gravity) {
        Toast.makeText(context, text, length).show();
    }

    /**
     * Builds a driving-directions link whose destination is the last list entry and whose
     * waypoints are the entries before it, then opens it in the maps app, its lite variant, the
     * store listing, or finally a toast. The caller's list is trimmed in place, and it must hold
     * at least one address or get(size - 1) throws.
     */
    static void openGoogleMapsRoute(Activity activity, ArrayList<String> waypointsAtStartOfThisOrder) {
        if (waypointsAtStartOfThisOrder.size() > 9) {
            Toast.makeText(activity, "Google Maps only supports navigation for up to 9 addresses at a time.", Toast.LENGTH_LONG).show();
        }

        // Entries past the ninth are removed from the end, so the first nine stay in order and the
        // ninth becomes the destination.
        while (waypointsAtStartOfThisOrder.size() > 9) {
            waypointsAtStartOfThisOrder.remove(waypointsAtStartOfThisOrder.size() - 1); // drop the last addresses beyond the supported count
        }

        StringBuilder gmIntentUri = new StringBuilder("https://www.google.com/maps/dir/?api=1&destination=");
        // Each address is form-encoded by urlEncode, so spaces become "+".
        gmIntentUri.append(urlEncode(waypointsAtStartOfThisOrder.get(waypointsAtStartOfThisOrder.size() - 1))); // our destination
        gmIntentUri.append("&dir_action=navigate&travelmode=driving&waypoints=");

        // With "A", "B", "C" the loop emits "A", the encoded separator "%7C", then "B", and stops
        // before "C", which is already the destination.
        for (int i = 0; i < waypointsAtStartOfThisOrder.size() - 1; i++) {
            gmIntentUri.append(urlEncode(waypointsAtStartOfThisOrder.get(i)));
            gmIntentUri.append(i == waypointsAtStartOfThisOrder.size() - 2 ? "" : urlEncode("|"));
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setPackage("com.google.android.apps.maps");
        intent.setData(Uri.parse(gmIntentUri.toString()));

        // Each fallback runs only when the previous startActivity throws
        // ActivityNotFoundException; the second try reuses the same intent with only its package
        // changed.
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException Aex) {
            intent.setPackage("com.google.android.apps.mapslite");
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException Aex2) {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.maps")));
                } catch (android.content.ActivityNotFoundException anfe) {
                    Toast.makeText(activity, "Google Maps is not installed on this device.", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Coordinates are attached only when known, so without them the "latitude" and "longitude"
     * extras are absent. The result comes back to the calling activity under request code 1441,
     * which its onActivityResult has to match.
     */
    public static void openPickLocationMap(Activity activity, LatLng initialLatLng, int activeOrderNumber, String newUnitNumberString) {
        Intent intent = new Intent(activity, PickLocationFromMapActivity.class);

        if (initialLatLng != null) {
            intent.putExtra("latitude", initialLatLng.latitude);
            intent.putExtra("longitude", initialLatLng.longitude);
        }

        intent.putExtra("upcomingOrderNumber", activeOrderNumber);
        intent.putExtra("newUnitNumberString", newUnitNumberString);
        activity.startActivityForResult(intent, 1441);
    }

    // get the plain address and a unit number separately from an address that may contain a unit number
    static String[] splitAddressAndUnit(String addrAndOrUnit) {
        // try to normalize the .+unit number.+
        Matcher unitNumberAddressPatternUnit = Pattern.compile("^((?:(?:\\w* ){2,}))(?:(?i)unit number (.+))").matcher(addrAndOrUnit);
        // Group 1 needs two or more runs of word characters each followed by one space, so the
        // address part can hold no commas or periods. The (?i) flag applies only from "unit
        // number" on. For "1234 main st unit number b-5" this returns "1234 main st" and "B5".
        if (unitNumberAddressPatternUnit.find()) {
            return new String[] {unitNumberAddressPatternUnit.group(1).trim(), normalizeUnitNumber(unitNumberAddressPatternUnit.group(2))};
        } else {
            // try to normalize the .+[number|unit].+
            Matcher unitNumberAddressPatternNumber = Pattern.compile("^((?:(?:\\w* ){2,}))(?:(?i)(?:number|unit) (.+))").matcher(addrAndOrUnit);
            // The looser fallback accepts "number" or "unit" alone: "12 elm rd number 4" gives "12
            // elm rd" and "4". Trying the first pattern before this one keeps "12 elm unit number
            // 4" from splitting at "number", which here would give "12 elm unit".
            if (unitNumberAddressPatternNumber.find()) {
                return new String[] {unitNumberAddressPatternNumber.group(1).trim(), normalizeUnitNumber(unitNumberAddressPatternNumber.group(2))};
            } else {
                // user did not enter a unit number
                return new String[] {addrAndOrUnit, null};
            }
        }
    }

    /**
     * The preference holds "time, latitude, longitude" joined by ", ", so "123, 40.5, -75.25"
     * gives time 123 and those coordinates. A missing key returns null; text in another shape
     * throws from the parse calls or the array index.
     */
    public static Location getLastLocation(SharedPreferences sp) {
        String lastLocationTimeAndCoordinatesString = sp.getString("location-update-result", "");

        if (lastLocationTimeAndCoordinatesString.equals("")) {
            return null;
        } else {
            // The provider name is empty because the location is rebuilt from stored text.
            Location lastLocation = new Location("");
            String[] locationString = lastLocationTimeAndCoordinatesString.split(", ");
            lastLocation.setTime(Long.parseLong(locationString[0])); // time is first in stored string
            lastLocation.setLatitude(Double.parseDouble(locationString[1]));
            lastLocation.setLongitude(Double.parseDouble(locationString[2]));
            return lastLocation;
        }
    }

    /**
     * Multiplies by about 1.41421, the ratio of a square's diagonal to its side, so 10 gives about
     * 14.142.
     */
    public static double scaleByRootTwo(long i) {
        return Math.sqrt(2) * i;
    }

    /**
     * Reads only the time field of the same stored string as getLastLocation, returning 0 when
     * nothing is stored.
     */
    public static long getLastLocationTime(SharedPreferences sp) {
        String lastLocationTimeAndCoordinatesString = sp.getString("location-update-result", "");

        if (lastLocationTimeAndCoordinatesString.equals("")) {
            return 0;
        } else {
            return Long.parseLong(lastLocationTimeAndCoordinatesString.split(", ")[0]);
        }
    }

    /**
     * Estimates driving distance as the two legs of a right-angled path between each pair of
     * points, summed over all pairs. The lists are read by index in step, so the second must hold
     * at least as many entries as the first. The result is miles as two-decimal text, never below
     * "0.10".
     */
    static String calculateDistanceMiles(List<Location> locationBeingExamined, List<Location> locationAtNextPickup, SharedPreferences sp) {
        double distanceValueInMeters = 0.00;

        for (int i = 0; i < locationBeingExamined.size(); i++) {
            // This corner shares the start's longitude and the pickup's latitude, so its distance
            // is the north-south leg; the next corner gives the east-west leg at the start's
            // latitude.
            Location cornerPoint1 = makeLocation(locationAtNextPickup.get(i).getLatitude(), locationBeingExamined.get(i).getLongitude()); // first corner point will be created by moving north or south to meet 1 'leg' of the rectangle
            double shortLeg = locationBeingExamined.get(i).distanceTo(cornerPoint1);
            Location cornerPoint2 = makeLocation(locationBeingExamined.get(i).getLatitude(), locationAtNextPickup.get(i).getLongitude()); // second corner point will be created by moving east or west to complete the rectangle
            double longLeg = locationBeingExamined.get(i).distanceTo(cornerPoint2);
            // The "fudge-factor" preference, default 1.09, is parsed again for every pair and
            // scales that pair's legs: legs of 1000 m and 2000 m add 3270 m.
            distanceValueInMeters += (shortLeg + longLeg) * Double.parseDouble(sp.getString("fudge-factor", "1.09")); // sum of the legs, scaled by the fudge factor, approximates the driving distance
        }

        // 1609.34 meters make one mile, so 3270 m becomes about 2.0319 and is returned as "2.03".
        double milesDriven = distanceValueInMeters / 1609.34;

        if (milesDriven < 0.1) { milesDriven = 0.1; } // minimum of 0.1 miles driven

        return formatTwoDecimals(milesDriven).replace(",", "");
    }

    /**
     * getApplicationInfo throws NameNotFoundException when the fixed package id is not installed;
     * flags 0 asks for no extra metadata.
     */
    public static boolean isAppInstalled(Context context) {
        try {
            context.getPackageManager().getApplicationInfo("valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Adds the "adjustmentAmount" column of every row for the shift and category. The amounts are
     * read as text and parsed, so a row holding non-numeric text throws NumberFormatException; no
     * rows give 0.0.
     */
    static double sumAdjustments(Context activityOrAppContext, Uri adjustmentsContentUri, long shiftId, int category) {
        double outStandingAdjustmentsAndDeductionsTotal = 0.00;

        // Both ids are numbers concatenated straight into the clause, so no selection arguments
        // are needed.
        String selectionClause = "shiftID=" + shiftId + " AND category=" + category;
        try (Cursor outstandingAdjustmentsCursor = activityOrAppContext.getContentResolver().query(
                adjustmentsContentUri,
                new String[] {
                        "adjustmentAmount"
                },
                selectionClause,
                null,
                null)) {

            // Positioning before the first row lets the moveToNext loop visit every row, the first
            // included.
            outstandingAdjustmentsCursor.moveToPosition(-1);
            while(outstandingAdjustmentsCursor.moveToNext()) {
                double adjustmentAmount = Double.parseDouble(outstandingAdjustmentsCursor.getString(outstandingAdjustmentsCursor.getColumnIndex("adjustmentAmount")));
                outStandingAdjustmentsAndDeductionsTotal += adjustmentAmount;
            }
        }

        return outStandingAdjustmentsAndDeductionsTotal;
    }

    // convert pixels to density-independent pixels, accounting for this device's screen density
    public static int pxToDp(int px, Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int dp = Math.round(px / (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return dp;
    }

    /**
     * Builds the summary row for one shift, either from the current orders table with shift
     * settings read from preferences, or from the order history with them read from that shift's
     * shift_metadata row and adjustment_history. For the odometer and manual mileage options it
     * first rewrites every order's mileage to an even share, so it writes to the database as well
     * as returning values. The caller inserts or updates the returned ContentValues.
     */
    static ContentValues buildShiftSummaryValues(Context activityOrAppContext, SharedPreferences sp, Uri ordersContentUri, long shiftId) {
        // With no order rows these defaults are kept, so the start is the time of this call and
        // the end stays 0.
        long shiftStart = System.currentTimeMillis(); // overridden by the first order timestamp, if there is one
        long shiftEnd = 0; // overridden by the last order timestamp, if there is one
        double tipsEarnedTotal = 0.00;
        double adjustmentsTotal;
        double wagesEarned;
        double mileageEarned = 0.00;
        double mileageEarnedAtShiftEnd;
        double milesDrivenTotal = 0.00;
        double earningsWithValidMilesDriven = 0.00;
        double tipsEarnedOnCreditTotal = 0.00;
        double tipsEarnedOnCashTotal = 0.00;
        double milesDrivenAtShiftEnd;
        int orderCount = 0;
        int orderCountWithValidMilesDriven = 0;
        int metaDataOrderCount;

        String[] mileageOptionData = {};

        // Uri.equals compares the full text, so any Uri built from the same string takes the
        // current-orders path.
        if (ordersContentUri.equals(TipTrackerContract.OrdersContract.contentUri)) {
            adjustmentsTotal = Double.parseDouble(sp.getString("current-earnings-adjustments-value", "0"));
            wagesEarned = Double.parseDouble(sp.getString("shift-wages-earned", "0"));
            // The default of 1 keeps the per-order division below from dividing by zero when no
            // count was stored; closeShift stores the real count just before calling here.
            metaDataOrderCount = sp.getInt("order-count-at-shift-end", 1);
            mileageEarnedAtShiftEnd = Double.parseDouble(sp.getString("manual-mileage-at-shift-end", "0"));
            double startingOdometerReading = Double.parseDouble(sp.getString("starting-odometer-reading", "0"));
            double endingOdometerReading = Double.parseDouble(sp.getString("ending-odometer-reading", "0"));
            milesDrivenAtShiftEnd = endingOdometerReading - startingOdometerReading;
            // The option name is the first comma-separated field and any rates follow it, as in
            // "use_odometer_readings,0.5".
            mileageOptionData = sp.getString("mileage-option-data", "configure_later").split(",");
        } else {
            adjustmentsTotal = sumAdjustments(activityOrAppContext, TipTrackerContract.AdjustmentHistoryContract.contentUri, shiftId, 0);

            String selectionClause = "_id=" + shiftId;
            try (Cursor shiftMetaDataCursor = activityOrAppContext.getContentResolver().query(
                    TipTrackerContract.ShiftMetadataContract.contentUri,
                    new String[] {
                            "startOdometerReading",
                            "endOdometerReading",
                            "mileageOptionData",
                            "orderCount",
                            "wagesEarned",
                            "mileageEarned"
                    },
                    selectionClause,
                null,
                null)) {
                // A missing metadata row leaves no odometer or manual mileage to spread, and its
                // fallback option skips the rewrite below.
                if (shiftMetaDataCursor == null || !shiftMetaDataCursor.moveToFirst()) {
                    metaDataOrderCount = 1; // prevent divide-by-zero error
                    mileageOptionData = new String[] {"configure_later"};
                    milesDrivenAtShiftEnd = 0.00;
                    mileageEarnedAtShiftEnd = 0.00;
                    wagesEarned = 0.00;
                } else {
                    metaDataOrderCount = shiftMetaDataCursor.getInt(shiftMetaDataCursor.getColumnIndex("orderCount"));
                    milesDrivenAtShiftEnd = shiftMetaDataCursor.getDouble(shiftMetaDataCursor.getColumnIndex("endOdometerReading")) - shiftMetaDataCursor.getDouble(shiftMetaDataCursor.getColumnIndex("startOdometerReading"));
                    mileageEarnedAtShiftEnd = shiftMetaDataCursor.getDouble(shiftMetaDataCursor.getColumnIndex("mileageEarned"));
                    mileageOptionData = shiftMetaDataCursor.getString(shiftMetaDataCursor.getColumnIndex("mileageOptionData")).split(",");
                    wagesEarned = shiftMetaDataCursor.getDouble(shiftMetaDataCursor.getColumnIndex("wagesEarned"));
                }
            }
        }

        // This needs at least one element. Both branches assign an array whose first element comes
        // from split, except the empty-cursor branch, which falls back to "configure_later".
        String mileageOption = mileageOptionData[0];

        if (mileageOption.equals("use_odometer_readings") || mileageOption.equals("enter_manually")) {
            // For "use_odometer_readings,0.5" with readings 100 and 160 over 4 orders, each order
            // gets 60 * 0.5 / 4 = 7.5; for "enter_manually", a total of 20 over 4 orders gives 5
            // each. The odometer option needs its rate at index 1.
            double newMilesDrivenValue = mileageOption.equals("use_odometer_readings") ? milesDrivenAtShiftEnd * Double.parseDouble(mileageOptionData[1]) / metaDataOrderCount : mileageEarnedAtShiftEnd / metaDataOrderCount;
            // spread the mileage known at shift end evenly over the orders
            ContentValues contentValues = new ContentValues();
            contentValues.put("mileage", newMilesDrivenValue);

            // History rows are limited to this shift, while the null selection updates every row
            // of the current orders table. The rewrite has to come before the summing query below,
            // which reads the new mileage back.
            String shiftSelection = ordersContentUri.equals(TipTrackerContract.OrderHistoryContract.contentUri) ? "shiftID=" + String.valueOf(shiftId) : null;
            activityOrAppContext.getContentResolver().update(ordersContentUri, contentValues, shiftSelection, null);
        }

        // sum calculated values
        ContentValues shiftDetailsContentValues = new ContentValues();
        String shiftSummaryDetailsProjection[] = {
                "timestamp",
                "tipAmount",
                "mileage",
                "milesDriven",
                "tipAmountPaidInCash",
                "tipAmountPaidInCredit"
        };
        // Same filter as the rewrite: history queries bind the shift id as an argument, and the
        // current table is read whole.
        String selectionClause = ordersContentUri.equals(TipTrackerContract.OrderHistoryContract.contentUri) ? "shiftID" + "=?" : null;
        String[] selectionArgs = ordersContentUri.equals(TipTrackerContract.OrderHistoryContract.contentUri) ? new String[] { String.valueOf(shiftId) } : null;
        String sortOrder = "timestamp ASC"; // oldest entry first
        try (
			Cursor shiftDetailsCursor = activityOrAppContext.getContentResolver().query(
					ordersContentUri,
					shiftSummaryDetailsProjection,
					selectionClause,
					selectionArgs,
					sortOrder)
		) {

            // With rows sorted oldest first, isFirst and isLast pick the first and last order
            // times; a single row sets both to the same time.
            while (shiftDetailsCursor != null && shiftDetailsCursor.moveToNext()) {
                if (shiftDetailsCursor.isFirst()) {
                    shiftStart = shiftDetailsCursor.getLong(shiftDetailsCursor.getColumnIndex("timestamp"));
                }
                if (shiftDetailsCursor.isLast()) {
                    shiftEnd = shiftDetailsCursor.getLong(shiftDetailsCursor.getColumnIndex("timestamp"));
                }
                tipsEarnedTotal += shiftDetailsCursor.getDouble(shiftDetailsCursor.getColumnIndex("tipAmount"));
                double mileageEarnedThisOrder = shiftDetailsCursor.getDouble(shiftDetailsCursor.getColumnIndex("mileage"));
                // Negative mileage counts as zero in mileageEarned only; the row itself is not
                // changed.
                if (mileageEarnedThisOrder < 0) { mileageEarnedThisOrder = 0; }
                mileageEarned += mileageEarnedThisOrder;
                orderCount++;
                // Rows holding -5555, -5556 or -5558 are left out of the valid-mileage figures
                // entirely. -5557 counts the order as valid but adds only its tip and no miles,
                // and any other value adds tip plus mileage and its miles.
                double milesDrivenThisOrder = shiftDetailsCursor.getDouble(shiftDetailsCursor.getColumnIndex("milesDriven"));
                // negative special values mark orders without valid miles driven data
                if (milesDrivenThisOrder != -5555.0 && milesDrivenThisOrder != -5558.0 && milesDrivenThisOrder != -5556.0) {
                    if (milesDrivenThisOrder == -5557.0) {
                        earningsWithValidMilesDriven += shiftDetailsCursor.getDouble(shiftDetailsCursor.getColumnIndex("tipAmount"));
                    } else {
                        earningsWithValidMilesDriven += shiftDetailsCursor.getDouble(shiftDetailsCursor.getColumnIndex("tipAmount")) + shiftDetailsCursor.getDouble(shiftDetailsCursor.getColumnIndex("mileage"));
                        milesDrivenTotal += milesDrivenThisOrder;
                    }
                    orderCountWithValidMilesDriven++;
                }
                tipsEarnedOnCashTotal += shiftDetailsCursor.getDouble(shiftDetailsCursor.getColumnIndex("tipAmountPaidInCash"));
                tipsEarnedOnCreditTotal += shiftDetailsCursor.getDouble(shiftDetailsCursor.getColumnIndex("tipAmountPaidInCredit"));
            }
        }

        // Tips plus clamped mileage; adjustments and wages are added only when the totals are
        // stored below.
        double earningsTotal = tipsEarnedTotal + mileageEarned;

        // Manually entered times in preferences win, and without them these fall back to the first
        // and last order times found above.
        long localShiftStartTime = sp.getLong("shift-start-timestamp", shiftStart); // for when user manually enters them
        long localShiftEndTime = sp.getLong("shift-end-timestamp", shiftEnd); // for when user manually enters them

        // closeShift passes the OrdersContract constant itself, which this reference comparison
        // matches; history calls return values without these preference-backed columns.
        if (ordersContentUri == TipTrackerContract.OrdersContract.contentUri) {
            shiftDetailsContentValues.put("startTime", !sp.getBoolean("tracking-hours-worked",false) ? shiftStart : localShiftStartTime);
            shiftDetailsContentValues.put("endTime", sp.getBoolean("tracking-hours-worked",false) ? localShiftEndTime : shiftStart);
            shiftDetailsContentValues.put("startOdometerReading", Double.parseDouble(sp.getString("starting-odometer-reading", "0")));
            shiftDetailsContentValues.put("endOdometerReading", Double.parseDouble(sp.getString("ending-odometer-reading", "0")));
            shiftDetailsContentValues.put("storeAddress", sp.getString("store-address", null));
            shiftDetailsContentValues.put("hourlyPayRate", Double.parseDouble(sp.getString("hourly-pay-rate", "0")));
            shiftDetailsContentValues.put("wagesEarned", wagesEarned);
            shiftDetailsContentValues.put("wagesAreEarnedAutomatically", sp.getBoolean("wages-earned-calculated-automatically", true));
        }
        shiftDetailsContentValues.put("adjustmentsTotal", adjustmentsTotal);
        shiftDetailsContentValues.put("thisRowNeedsRefresh", false);
        shiftDetailsContentValues.put("firstOrderTimestamp", shiftStart);
        shiftDetailsContentValues.put("tipsEarned", tipsEarnedTotal);
        shiftDetailsContentValues.put("mileageEarned", mileageEarned);
        // Tips 40, mileage 10, adjustments -5 and wages 30 give an earnings total of 75.
        shiftDetailsContentValues.put("earningsTotal", earningsTotal + adjustmentsTotal + wagesEarned);
        shiftDetailsContentValues.put("orderCount", orderCount);
        shiftDetailsContentValues.put("milesDriven", milesDrivenTotal);
        shiftDetailsContentValues.put("orderCountWithValidMilesDriven", orderCountWithValidMilesDriven);
        // The valid-mileage earnings get the same adjustments and wages added, so both totals
        // share that offset.
        shiftDetailsContentValues.put("earningsWithValidMilesDriven", earningsWithValidMilesDriven + adjustmentsTotal + wagesEarned);
        shiftDetailsContentValues.put("tipsEarnedOnCredit", tipsEarnedOnCreditTotal);
        shiftDetailsContentValues.put("tipsEarnedOnCash", tipsEarnedOnCashTotal);

        return shiftDetailsContentValues;
    }

    /**
     * Closes the current shift once ShiftSetupActivity has stored its end: its summary row goes to
     * shift_metadata under the shift's id, its orders and adjustments move to the history tables,
     * and the next shift gets the next id and preferences of its own.
     */
    static void closeShift(Context context, SharedPreferences sp) {
        // The first shift is id 1 when none is stored yet, and the id also becomes the
        // shift_metadata row id below.
        long shiftId = sp.getLong("current-shift-id", 1);
        SQLiteDatabase db = new TipTrackerDbHelper(context).getWritableDatabase();
        // This count must be stored before buildShiftSummaryValues runs, since its current-orders
        // path reads "order-count-at-shift-end" as the divisor for odometer and manual mileage.
        sp.edit().putInt("order-count-at-shift-end", (int) DatabaseUtils.queryNumEntries(db, "orders")).apply();
        ContentValues summary = buildShiftSummaryValues(context, sp, TipTrackerContract.OrdersContract.contentUri, shiftId);
        // Setting _id to the shift id is what lets the history path of buildShiftSummaryValues
        // find this row later with "_id=" plus the shift id.
        summary.put("_id", shiftId);
        // This default carries a trailing comma, but split drops trailing empty fields, so it
        // still reads as the single option name.
        summary.put("mileageOptionData", sp.getString("mileage-option-data", "configure_later,"));
        context.getContentResolver().insert(TipTrackerContract.ShiftMetadataContract.contentUri, summary);

        // Each row keeps all its columns but _id, which the history table numbers itself.
        for (String table : new String[] {"orders", "adjustments"}) {
            List<String> columns = new ArrayList<>();
            // A limit of "0" returns no rows but still reports the table's columns, so the copy
            // follows the schema as it stands.
            try (Cursor cursor = db.query(table, null, null, null, null, null, null, "0")) {
                for (String column : cursor.getColumnNames()) {
                    if (!column.equals("_id")) columns.add(column);
                }
            }
            String columnList = TextUtils.join(", ", columns);
            // INSERT ... SELECT copies every row in one statement; each non-_id column of the
            // source must also exist in its history table, or execSQL throws.
            db.execSQL("INSERT INTO " + (table.equals("orders") ? "order_history" : "adjustment_history")
                    + " (" + columnList + ") SELECT " + columnList + " FROM " + table);
        }
        // The direct handle is closed before the deletes, which go through the content provider.
        db.close();
        // Rows are deleted only after both copies have run, so when a copy throws the current rows
        // are still in place.
        context.getContentResolver().delete(TipTrackerContract.OrdersContract.contentUri, null, null);
        context.getContentResolver().delete(TipTrackerContract.AdjustmentsContract.contentUri, null, null);

        // The starting bank stays as the next shift's suggestion, and its odometer starts where
        // this one ended.
        sp.edit()
                .putLong("current-shift-id", shiftId + 1)
                .putString("starting-odometer-reading", sp.getString("ending-odometer-reading", "0"))
                .remove("user-started-current-shift")
                .remove("shift-start-timestamp")
                .remove("shift-end-timestamp")
                .remove("timestamp-of-first-tip-of-shift")
                .remove("current-earnings-adjustments-value")
                .remove("current-cash-drops-value")
                .remove("shift-wages-earned")
                .remove("manual-mileage-at-shift-end")
                .apply();
    }

    // Recreate the activity so other activities are also recreated according to the new configuration changes made by the user
    public static void restartActivity(Activity activity) {
        // On API 26 and later the activity is recreated in place; before that it is finished and
        // started again from its own intent, extras included.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.recreate();
        } else {
            Intent intent = activity.getIntent();
            activity.finish();
            activity.startActivity(intent);
        }
    }

    /**
     * Collapses each whitespace run to one space and uppercases each word's first character,
     * leaving the rest of the word as it was; words equal to a direction abbreviation in the table
     * are uppercased whole. "  12   oak dR " becomes "12 Oak DR".
     */
    public static String capitalizeWords(String wordsString) {
        wordsString = wordsString.trim(); // remove leading and trailing spaces
        String[] words = wordsString.split("\\s+"); // split on any run of whitespace

        if(words.length == 0) {
            // nothing to capitalize
            return wordsString;
        } else {
            StringBuilder stringBuilder = new StringBuilder();
            char firstLetterOfWord;

            for (int i = 0; i < words.length; i++) {
                if (words[i].length() == 0) {
                    continue;
                }
                // containsValue is case-sensitive, so only a word written exactly as stored in the
                // table is uppercased whole.
                if(LookupTables.directionAbbreviations.containsValue(words[i])) {
                    // directions are all-caps
                    stringBuilder.append(words[i].toUpperCase());
                } else {
                    firstLetterOfWord = Character.toUpperCase(words[i].charAt(0));
                    stringBuilder.append(firstLetterOfWord);
                    stringBuilder.append(words[i].substring(1));
                }
                if (i < words.length - 1) {
                    stringBuilder.append(' ');
                }
            }

            return stringBuilder.toString();
        }
    }

    /**
     * Branches are tried in order, so an empty field wins over a missing location, and a missing
     * location wins over the item's source. itemToSearchFor null, "0" or "1" pick the three source
     * messages; any other value leaves the text and icon unchanged.
     */
    public static void updateAddressStatus(Context activityContext, EditText addressEditText, TextView statusTextView, String itemToSearchFor, boolean locationIsNull) {
        if (addressEditText.length() == 0) {
            statusTextView.setText(activityContext.getString(R.string.address_alert_dialog_empty_text));
            statusTextView.setCompoundDrawablesWithIntrinsicBounds(0, 2131231209, 0, 0);
        } else if (locationIsNull) {
            statusTextView.setText("Selected address is missing location");
            statusTextView.setCompoundDrawablesWithIntrinsicBounds(0, 2131231352, 0, 0);
        } else if (itemToSearchFor == null) {
            statusTextView.setText("Selected address is from the web");
            statusTextView.setCompoundDrawablesWithIntrinsicBounds(0, 2131230821, 0, 0);
        } else if (itemToSearchFor.equals("0")) {
            statusTextView.setText("Selected address is from local database");
            statusTextView.setCompoundDrawablesWithIntrinsicBounds(0, 2131231179, 0, 0);
        } else if (itemToSearchFor.equals("1")) {
            statusTextView.setText("Selected address is custom-created");
            statusTextView.setCompoundDrawablesWithIntrinsicBounds(0, 2131231241, 0, 0);
        }
    }

    public static void setEnterSubmitsDialog(EditText addressEditText, final AlertDialog alertDialog) {
        // Returning true marks every editor action as handled, so none of them falls through to
        // the default behavior.
        addressEditText.setOnEditorActionListener((v, actionId, event) -> {
            // The positive button is clicked only on IME_ACTION_DONE and only while it is enabled,
            // so the Done key cannot submit while the dialog keeps that button disabled.
            if (alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled() && actionId == EditorInfo.IME_ACTION_DONE) {
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).callOnClick();
            }

            return true;
        });
    }

    /**
     * Asks for the soft keyboard to show with the dialog, and draws the dialog background inset by
     * the same margin on every side.
     */
    public static void styleDialogWindow(AlertDialog dialog, Context context) {
        Window window = dialog.getWindow();
        if (window != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            // InsetDrawable takes pixels, so the dimension is passed in pixels.
            int marginPx = context.getResources().getDimensionPixelSize(R.dimen.alert_dialog_outside_margin);
            window.setBackgroundDrawable(new InsetDrawable(ContextCompat.getDrawable(context, R.drawable.alert_dialog_background), marginPx, marginPx, marginPx, marginPx));
        }
    }

    /**
     * Moves from startPoint along a great circle on a sphere of Earth's mean radius. distance /
     * radius is the angle travelled in radians, so 111195 m north from (0, 0) is about 0.017453
     * rad and lands at about (1.0, 0.0).
     */
    public static LatLng destinationPoint(LatLng startPoint, double distance, double heading) { // distance in meters, heading in degrees
        final int radius = 6371009; // Earth's mean radius in meters

        double normalizedDistance = distance / radius;
        double headingRadians = Math.toRadians(heading);

        double lat1Rad = Math.toRadians(startPoint.latitude);
        double lon1Rad = Math.toRadians(startPoint.longitude);

        double cosNormDist = Math.cos(normalizedDistance);
        double sinNormDist = Math.sin(normalizedDistance);
        double sinLat1 = Math.sin(lat1Rad);
        double cosLat1 = Math.cos(lat1Rad);

        // Spherical law of cosines for the new latitude from the start latitude, the angular
        // distance and the heading.
        double lat2Rad = Math.asin(sinLat1 * cosNormDist + cosLat1 * sinNormDist * Math.cos(headingRadians));

        // atan2 of the east and north components gives the longitude change, which keeps the
        // quadrant right for any heading.
        double lon2Rad = lon1Rad + Math.atan2(sinNormDist * cosLat1 * Math.sin(headingRadians), cosNormDist - sinLat1 * Math.sin(lat2Rad));

        return new LatLng(Math.toDegrees(lat2Rad), Math.toDegrees(lon2Rad));
    }

    /**
     * Returns true only when it changed the night mode, so a caller can restart its activity in
     * just that case; a mode already in place returns false. A stored value outside the four theme
     * names throws RuntimeException.
     */
    public static boolean applyThemePreference(SharedPreferences sp) {
        switch(sp.getString("current-theme-chosen", "Light")) {
            case "System default":
                if (AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                    return true;
                }
                break;
            case "Light":
                if (AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_NO) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    return true;
                }
                break;
            case "Dark":
                if (AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_YES) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    return true;
                }
                break;
            case "Auto": {
                // set theme based on whether it is daytime or nighttime at the user's current location, if available; use 8:00 AM and 9:00 PM if not
                boolean daytime;
                Location lastLocation = getLastLocation(sp);
                long nowTimestamp = System.currentTimeMillis();
                Calendar calendar = Calendar.getInstance();

                long relevantSunriseTimestamp;
                long relevantSunsetTimestamp;
                // is current location from >18 hours ago or in the future?
                if(lastLocation == null || (nowTimestamp - lastLocation.getTime() > (1000 * 60 * 60 * 18)) || lastLocation.getTime() > nowTimestamp) {
                    // The fallback window runs from 8:00 to 21:00 today on the device clock when
                    // the stored location is missing, more than 18 hours (64,800,000 ms) old, or
                    // timed in the future. Only hour and minute are set, so the current seconds
                    // carry over.
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.HOUR_OF_DAY, 8);
                    relevantSunriseTimestamp = calendar.getTimeInMillis();

                    calendar.set(Calendar.HOUR_OF_DAY, 21);
                    relevantSunsetTimestamp = calendar.getTimeInMillis();

                } else {
                    // Sunrise uses the civil zenith and sunset the official one, each for the
                    // calendar's date at the stored location in the default time zone.
                    SunTimeCalculator sunAlgorithm = new SunTimeCalculator(lastLocation, TimeZone.getDefault());
                    relevantSunriseTimestamp = sunAlgorithm.getSunriseCalendar(Zenith.CIVIL, calendar).getTimeInMillis();
                    relevantSunsetTimestamp = sunAlgorithm.getSunsetCalendar(Zenith.OFFICIAL, calendar).getTimeInMillis();
                }

                // Both bounds are strict, so the exact sunrise or sunset millisecond counts as
                // night; at 7:30 with the fallback window this picks dark mode.
                daytime = (nowTimestamp > relevantSunriseTimestamp && nowTimestamp < relevantSunsetTimestamp);

                if (daytime) {
                    if (AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_NO) {
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO); // we're in sunlight, so set light mode
                        return true;
                    }
                } else {
                    if (AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_YES) {
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES); // set dark mode
                        return true;
                    }
                }
                break;
            }
            default:
                throw new RuntimeException("unknown theme selected");
        }

        return false;
    }

    /**
     * Copies src to dst with one channel transfer. Returns false when the transfer throws and true
     * otherwise, and the source is deleted only on the true path with the flag set. Opening either
     * file can throw, and that IOException propagates.
     */
    public static boolean copyFile(File src, File dst, boolean deleteSourceOnSuccess) throws IOException {
        FileInputStream inStream = new FileInputStream(src);
        FileOutputStream outStream;
        try {
            outStream = new FileOutputStream(dst);
        } catch (IOException e) {
            inStream.close(); // the destination couldn't be opened
            throw e;
        }
        FileChannel inChannel = null;
        FileChannel outChannel = null;

        try {
            inChannel = inStream.getChannel();
            outChannel = outStream.getChannel();
            // transferTo is called once, from position 0, for the source's full size.
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } catch(Exception e) {
              return false; // copy was not successful
        } finally {
            // The nested finally makes sure the output channel is closed even when closing the
            // input channel throws.
            try {
                if (inChannel != null){
                    inChannel.close();
                }
            } finally {
                if (outChannel != null) {
                    outChannel.close();
                }
            }
        }

        // The source is deleted only after a successful copy, if the flag is set.
        if (deleteSourceOnSuccess) {
            src.delete(); // delete the tmp file
        }

        return true; // success
    }

    /**
     * SRC_IN keeps each drawable's shape and replaces its colors with the error color; null slots
     * among the four compound positions are skipped.
     */
    public static void tintErrorDrawables(Activity activity, TextView textView) {
        for (Drawable drawable : textView.getCompoundDrawables()) {
            if (drawable != null) {
                drawable.setColorFilter(new PorterDuffColorFilter(activity.getResources().getColor(R.color.colorError), PorterDuff.Mode.SRC_IN));
            }
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns 0 or less, -1 at end of stream. Any exception
     * while copying returns false, and both streams are closed either way, the output even when
     * closing the input throws; a failure while closing propagates as IOException.
     */
    static boolean copyStream(InputStream from, OutputStream to) throws IOException {
        try {
            byte[] buffer = new byte[1024];
            int read;

            while((read = from.read(buffer)) > 0){
                to.write(buffer, 0, read);
            }
        } catch (Exception e) {
            return false; // did not succeed
        } finally {
            try {
                if (from != null) from.close();
            } finally {
                if (to != null) to.close();
            }
        }

        return true;
    }

    /**
     * Runs only on API 27 and later, since O and below return at once. The decision keys on the
     * light status-bar flag alone: in night mode both light flags are cleared when it is set, and
     * in day mode both are added when it is not.
     */
    public static void applyStatusAndNavBarStyle(Activity activity) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
            return;
        }

        View decor = activity.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        int lightFlags = flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        // OR-ing the flag leaves the value unchanged only when the flag is already present, so
        // equality means the light status bar is on.
        boolean lightStatusBarSet = lightFlags == flags;

        // UI_MODE_NIGHT_MASK isolates the night bits of the current configuration, so this follows
        // the theme actually applied.
        boolean isNightMode = (activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        if (isNightMode) {
            // clear the light status and navigation bars
            if (lightStatusBarSet) {
                flags = flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
        } else {
            // set the light status and navigation bars
            if (!lightStatusBarSet) {
                flags = lightFlags | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
        }

        decor.setSystemUiVisibility(flags);
        activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.colorStatusBar));
        activity.getWindow().setNavigationBarColor(ContextCompat.getColor(activity, R.color.colorBackground));
    }

    /**
     * Only the address and coordinates reach the dialog fragment, so latLng must not be null; the
     * fragment is shown under the tag "fragment_alert".
     */
    public static void showConfirmAddressDialog(AppCompatActivity activity, String address, LatLng latLng, int orderNumber, String unitNumber) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        ConfirmAddressDialogFragment.newInstance(address, latLng.latitude, latLng.longitude).show(fragmentManager, "fragment_alert");
    }

    /**
     * Wraps text in bold and font tags for Html.fromHtml; the first three characters of the color
     * resource's string form are dropped to leave the hex digits used as the font color.
     */
    public static String boldColoredText(Activity activity, String text) {
        return "<b><font color='#" + activity.getResources().getString(R.color.colorStrongText).substring(3) + "'>" + text + "</font></b>";
    }

    /**
     * mkdirs also creates missing parent directories, and the File is returned in either case.
     */
    public static File ensureDirectory(String directory) {
        File file = new File(directory);
        if (!file.exists()) {
            file.mkdirs();
        }

        return file;
    }

    // shows the combined cash and credit amount, with an icon and color for how it was paid
    static void showPaymentAmount(Activity activity, String cashAmount, String creditAmount, TextView amountTextView, boolean colorByPaymentMethod) {
        // Text that isNumeric rejects counts as absent, not as zero, and absent amounts add
        // nothing to the total.
        boolean cashIsNumeric = isNumeric(cashAmount);
        boolean cashIsNonZero = false;
        boolean creditIsNumeric = isNumeric(creditAmount);
        boolean creditIsNonZero = false;
        double totalAmount = 0.0;

        if (cashIsNumeric) {
            double cash = Double.parseDouble(cashAmount);
            cashIsNonZero = cash != 0.0;
            totalAmount += cash;
        }

        if (creditIsNumeric) {
            creditIsNonZero = Double.parseDouble(creditAmount) != 0.0;
            totalAmount += Double.parseDouble(creditAmount);
        }

        int defaultColor = R.color.colorPrimaryText;
        // Neither amount numeric shows "None"; otherwise the sum is shown and the icon follows the
        // first match: zero total, then both non-zero as split, then non-zero cash, then credit.
        // Cash "3" with credit "2" gives "5.00" as split, and cash "-2" with credit "2" gives
        // "0.00" with the zero icon.
        if (!cashIsNumeric && !creditIsNumeric) {
            amountTextView.setText("None");
            amountTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            amountTextView.setTextColor(activity.getResources().getColor(R.color.colorPrimaryText));
        } else {
            amountTextView.setText(formatTwoDecimals(totalAmount));
            if (totalAmount == 0.0) {
                amountTextView.setCompoundDrawablesWithIntrinsicBounds(2131231260, 0, 0, 0);
                amountTextView.setTextColor(activity.getResources().getColor(colorByPaymentMethod ? R.color.colorMainActivityZeroPrice : defaultColor));
            } else if (cashIsNumeric && cashIsNonZero) {
                if (creditIsNumeric && creditIsNonZero) {
                    // split between cash and credit
                    amountTextView.setCompoundDrawablesWithIntrinsicBounds(2131231322, 0, 0, 0);
                    amountTextView.setTextColor(activity.getResources().getColor(colorByPaymentMethod ? R.color.colorMainActivitySplitPrice : defaultColor));
                } else {
                    amountTextView.setCompoundDrawablesWithIntrinsicBounds(2131230848, 0, 0, 0);
                    amountTextView.setTextColor(activity.getResources().getColor(colorByPaymentMethod ? R.color.colorNextToIconCashPrice : defaultColor));
                }
            } else {
                amountTextView.setCompoundDrawablesWithIntrinsicBounds(2131230880, 0, 0, 0);
                amountTextView.setTextColor(activity.getResources().getColor(colorByPaymentMethod ? R.color.colorMainActivityCreditPrice : defaultColor));
            }
        }
    }

    static Location makeLocation(double latitude, double longitude) {
        Location location = new Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /**
     * A click swaps the two fields' text when either holds a number, and otherwise shows a tip and
     * vibrates. The button is dimmed to 30% opacity while neither field holds a number, checked
     * now and then on every edit once a field has had focus.
     */
    public static void setupSwapAmountsButton(final Context activityContext, final EditText cashEditText, final EditText cardEditText, final ImageButton swapAmountsButton) {
        swapAmountsButton.setOnClickListener(v -> {
            String textA = cashEditText.getText().toString();
            String textB = cardEditText.getText().toString();

            if(isNumeric(textA) || isNumeric(textB)) {
                cashEditText.setText(textB);
                cardEditText.setText(textA);
            } else {
                showBalloonTip(activityContext, v, "If you enter amounts with the wrong payment method, this button will swap the amounts.");
                vibrate(activityContext, 100);
            }
        });

        // dim the button if neither editText holds an amount
        String textA = cashEditText.getText().toString();
        String textB = cardEditText.getText().toString();
        if (!isNumeric(textA) && !isNumeric(textB)) {
            swapAmountsButton.setAlpha(0.3f);
        } else {
            swapAmountsButton.setAlpha(1);
        }

        // One watcher instance is shared by both fields and recomputes the opacity from both
        // texts, whichever field changed.
        TextWatcher watcher = new TextWatcher() {

            // guard so we don't enter an infinite loop
            boolean callBack = false;

            public void afterTextChanged(Editable s) {
                if(callBack) return;
                callBack = true;

                String textA = cashEditText.getText().toString();
                String textB = cardEditText.getText().toString();

                if (isNumeric(textA) || isNumeric(textB)) {
                    swapAmountsButton.setAlpha(1);
                } else {
                    swapAmountsButton.setAlpha(0.3f);
                }

                callBack = false;
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        };

        // attach the watcher when either editText gains focus
        cashEditText.setOnFocusChangeListener((v, hasFocus) -> {
            if(hasFocus) {
                // Removing before adding keeps the shared watcher from being registered twice when
                // a field gains focus again, since each added watcher is kept and called.
                cashEditText.removeTextChangedListener(watcher);
                cashEditText.addTextChangedListener(watcher);
            }
        });

        cardEditText.setOnFocusChangeListener((v, hasFocus) -> {
            if(hasFocus) {
                cardEditText.removeTextChangedListener(watcher);
                cardEditText.addTextChangedListener(watcher);
            }
        });
    }

    /**
     * applyDimension multiplies by the display density and the cast truncates: 10 dp at density
     * 2.625 is 26.25, giving 26.
     */
    public static int dpToPx(float dp, Context context){
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Lowercases the address, replaces a full direction word and a full street-type word with
     * their table abbreviations, and capitalizes the street part. With a table mapping "north" to
     * "n" and "street" to "st", "1234 North Main Street, Springfield" becomes "1234 N Main St,
     * Springfield".
     */
    public static String normalizeAddressText(String addressText) {
        if (addressText.equals("")) {
            return addressText;
        }

        String standardizedAddress = addressText.toLowerCase();
        String streetTypeFullCode = null;
        String streetTypeAbbrCode = null;
        String directionFullCode = null;
        String directionAbbrCode = null;

        // The map's keys are full words and its values abbreviations. A direction found in either
        // form in the middle of the text records both forms, and only the first full word is
        // swapped, so an abbreviation already there is left as it is.
        for (String abbreviation : LookupTables.directionAbbreviations.keySet()) {
            if (standardizedAddress.matches(".+\\b" + abbreviation + "\\b.+") || standardizedAddress.matches(".+\\b" + LookupTables.directionAbbreviations.get(abbreviation) + "\\b.+")) {
                directionFullCode = abbreviation;
                directionAbbrCode = LookupTables.directionAbbreviations.get(abbreviation);
                standardizedAddress = standardizedAddress.replaceFirst("\\b" + abbreviation + "\\b", LookupTables.directionAbbreviations.get(abbreviation));
                break;
            }
        }

        // The trailing direction is checked on the original lowercased text, split on spaces, not
        // on the partly edited copy.
        String lcAddress = addressText.toLowerCase();
        String[] lcAddressParts = lcAddress.split(" +");
        String lastAddressPart = lcAddressParts[lcAddressParts.length - 1];
        String endDirectionAbbr = null;
        // At least three tokens are needed, so a two-token address such as "12 north" keeps its
        // direction. get returns a value only when the last token is a full word, so an
        // abbreviation already at the end is left as it is.
        if (lcAddressParts.length >= 3 && (LookupTables.directionAbbreviations.containsKey(lastAddressPart) || LookupTables.directionAbbreviations.containsValue(lastAddressPart))) {
            endDirectionAbbr = LookupTables.directionAbbreviations.get(lastAddressPart);
            if (endDirectionAbbr != null) {
                standardizedAddress = standardizedAddress.replaceFirst(lastAddressPart + "$", endDirectionAbbr);
            }
        }

        // Street types are matched on the part before the first comma: at its end, or followed by
        // the trailing direction, a number, or a number and the direction. The first key that
        // matches is used.
        for (String abbreviation : LookupTables.streetTypeAbbreviations.keySet()) {
            String addressWithoutCity = firstAddressPart(standardizedAddress).trim();
            if (addressWithoutCity.matches(".+\\b" + abbreviation + "$") || addressWithoutCity.matches(".+\\b" + abbreviation + " +" + endDirectionAbbr + "$") || addressWithoutCity.matches(".+\\b" + abbreviation + " +\\d+$") || addressWithoutCity.matches(".+\\b" + abbreviation + " +\\d+ +" + endDirectionAbbr + "$")) {
                streetTypeFullCode = abbreviation;
                streetTypeAbbrCode = LookupTables.streetTypeAbbreviations.get(abbreviation);

                String addressWithoutStreetType = standardizedAddress.replaceAll("\\b" + abbreviation + "\\b", "").trim(); // 1234 Main, from 1234 Main St
                int directionAbbrCodeIndex = directionAbbrCode == null ? -1 : standardizedAddress.indexOf(directionAbbrCode);
                int streetTypeIndex = standardizedAddress.indexOf(abbreviation);

                // don't abbreviate the street type when it is the only street name
                boolean onlyNumberRemains = directionAbbrCode == null && isNumeric(addressWithoutStreetType);
                boolean onlyNumberAndDirectionRemain = directionAbbrCode != null && addressWithoutStreetType.matches("\\d+ " + directionAbbrCode.trim()) && directionAbbrCodeIndex > streetTypeIndex;

                if (!onlyNumberRemains && !onlyNumberAndDirectionRemain) {
                    standardizedAddress = standardizedAddress.replaceAll("\\b" + abbreviation + "\\b", streetTypeAbbrCode);
                }
                break;
            }
        }

        // The untouched input is passed too, since the direction-as-name case rebuilds the text
        // from it.
        standardizedAddress = applyAbbreviationReplacement(addressText, standardizedAddress, directionAbbrCode, directionFullCode, streetTypeAbbrCode, streetTypeFullCode);

        // The remainder after the first comma is taken from the original input, so its case and
        // spelling are kept and only the street part is capitalized.
        String[] addressParts = addressText.split(",", 2);
        standardizedAddress = capitalizeWords(firstAddressPart(standardizedAddress).trim()) + (addressParts.length == 2 ? ", " + addressParts[1].trim() : "");

        return standardizedAddress;
    }

    /**
     * When a direction was found and the last token is a street-type abbreviation, it strips both
     * and checks whether only a number is left; if so the direction is the street's name, and the
     * text is rebuilt from the lowercased input with the direction spelled out. Its last step
     * swaps any full street-type word for its abbreviation. With "north"/"n" and "street"/"st",
     * "1234 North Street" arrives as "1234 n st", leaves "1234", and comes back as "1234 north
     * st".
     */
    static private String applyAbbreviationReplacement(String originalAddressText, String standardizedAddress, String directionAbbrCode, String directionFullCode, String streetTypeAbbrCode, String streetTypeFullCode) {
        String lcAddressText = originalAddressText.toLowerCase();
        String[] abbreviationParts = standardizedAddress.split(" +");
        String endAbbreviation = abbreviationParts[abbreviationParts.length - 1];
        if (directionAbbrCode != null && LookupTables.streetTypeAbbreviations.containsValue(endAbbreviation)) {
            String streetNameWithoutNumbers = standardizedAddress.replaceAll("\\b" + directionAbbrCode + "\\b", " "); // remove the direction
            streetNameWithoutNumbers = streetNameWithoutNumbers.replaceAll("\\b" + endAbbreviation + "\\b", "").trim(); // remove the street type
            if(isNumeric(streetNameWithoutNumbers)) { // the direction is the street's name, so keep it spelled out
                standardizedAddress = lcAddressText.replaceAll("\\b" + directionAbbrCode + "\\b", directionFullCode);
            }
        }

        return streetTypeAbbrCode != null ? standardizedAddress.replaceAll("\\b" + streetTypeFullCode + "\\b", streetTypeAbbrCode) : standardizedAddress;
    }

    /**
     * URLEncoder produces form encoding, so "12 Oak St" becomes "12+Oak+St" and "|" becomes "%7C".
     */
    public static String urlEncode(String text) {
        String encodedText = "";
        try {
            encodedText = URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // leave the text empty
        }
        return encodedText;
    }

    public static Balloon showBalloonTip(Context activityContext, View anchorView, String balloonMessage) {
        // The value sets the auto-dismiss time in milliseconds: 60 ms per character with a 4000 ms
        // floor, so a 100-character message stays 6000 ms and a 50-character one 4000 ms.
        int tooltipWidth = balloonMessage.length() * 60;
        if (tooltipWidth < 4000) { // minimum width
            tooltipWidth = 4000;
        }

    	// activityContext must be an Activity that is also a LifecycleOwner; the casts here and
    	// below throw ClassCastException otherwise.
    	final Balloon balloon = new Balloon.Builder(activityContext)
                .setIsVisibleArrow(false)
                .setArrowColor(Color.WHITE)
				.setPaddingLeft(16)
				.setPaddingRight(16)
				.setPaddingBottom(12)
				.setPaddingTop(12)
				.setTextSize(15f)
				.setCornerRadius(8f)
				.setDismissWhenClicked(true)
				.setArrowSize(4)
				.setAutoDismissDuration(tooltipWidth)
				.setDismissWhenShowAgain(true)
				.setDismissWhenTouchOutside(true)
				.setFocusable(false)
                .setText(balloonMessage)
				.setTextColor(ContextCompat.getColor(activityContext, R.color.colorInfoBubbleText))
                .setBackgroundColor(ContextCompat.getColor(activityContext, R.color.colorInfoBubble))
				.setLifecycleOwner((LifecycleOwner) activityContext)
				.build();

    	// make balloon text left aligned
        TextView balloonTextTextView = balloon.getContentView().findViewById(R.id.balloon_text);
        balloonTextTextView.setGravity(Gravity.LEFT);

        // A finishing activity skips the show, but the built balloon is still returned.
        if (!((Activity)activityContext).isFinishing()) {
            balloon.showAlignTop(anchorView);
        }

		return balloon;
    }

    static void fadeIn(View viewToFadeIn, int duration) {
        // Setting alpha to 0 before making the view visible avoids a frame at full opacity.
        // Clearing the listener drops any listener left on the view's animator by an earlier
        // animation.
        viewToFadeIn.setAlpha(0f);
        viewToFadeIn.setVisibility(View.VISIBLE);
        viewToFadeIn.animate().alpha(1f).setDuration(duration).setListener(null);
    }

    /**
     * The custom keys are set before recordException so they go with this report; each call
     * overwrites the previous values of both keys.
     */
    public static void logError(String logTag, final Exception exception, String customErrorData) {
        FirebaseCrashlytics.getInstance().setCustomKey("customErrorData", customErrorData);
        FirebaseCrashlytics.getInstance().setCustomKey("logTag", logTag);
        FirebaseCrashlytics.getInstance().recordException(exception);
    }

    // describes the chosen mileage option, optionally with its rates
    public static String describeMileageOption(String[] mileageOptionData, String spacesAfterNewLine, boolean useMiles, boolean showDetails) {
        // The array layout follows the option: "dual_rates" needs two rates after the name,
        // "depends_on_orders_taken" four, and the odometer, per-delivery and per-mile options one,
        // all read only when showDetails is set. Unknown names get the configure-later text, and
        // spacesAfterNewLine indents each detail line.
        String mileageUnits = useMiles ? "mile" : "km";
        switch (mileageOptionData[0]) {
            case "dual_rates":
                return "My store pays one rate for short deliveries and another rate for long deliveries" + (showDetails ? ":\n" + spacesAfterNewLine + mileageOptionData[1] + " for short deliveries\n" + spacesAfterNewLine + mileageOptionData[2] + " for long deliveries" : "");
            case "enter_manually":
                return "I'll manually enter the total amount at the end of my shift" + (!showDetails ? "" : ".");
            case "depends_on_orders_taken":
                return "My store pays different rates depending on how many orders I take at once" + (showDetails ? ":\n" + spacesAfterNewLine + mileageOptionData[1] + " for first order taken\n" + spacesAfterNewLine + mileageOptionData[2] + " for second order taken\n" + spacesAfterNewLine + mileageOptionData[3] +
                        " for third order taken\n" + spacesAfterNewLine + mileageOptionData[4] + " for fourth order taken" : "");
            case "use_odometer_readings":
                return "My store pays a set rate for each " + mileageUnits + " I drive (calculated by odometer readings)" + (showDetails ? ":\n" + spacesAfterNewLine + mileageOptionData[1] + " per " + mileageUnits + " driven" : "");
            case "pay_per_delivery":
                return "My store pays a set rate for each order I deliver" + (showDetails ? ":\n" + spacesAfterNewLine + mileageOptionData[1] + " per delivery" : "");
            case "pay_per_mile":
                return "My store pays a set rate for each " + mileageUnits + " I drive (calculated by delivery location)" + (showDetails ? ":\n" + spacesAfterNewLine + mileageOptionData[1] + " per " + mileageUnits + " driven" : "");
            default:
                return "I'll configure my mileage settings later" + (!showDetails ? "" : ".");
        }
    }

    /**
     * Vibrates, closes the upcoming-order dialog when one is passed, then shows the message with
     * Dismiss and Get Pro buttons.
     */
    public static void showProDialog(final Activity activity, final AlertDialog upcomingOrderDialog, String alertMessageTitle, String alertMessage) {
        vibrate(activity, 100);
        if (upcomingOrderDialog != null) {
            upcomingOrderDialog.dismiss();
        }

        AlertDialog.Builder messageAlertDialogBuilder = new AlertDialog.Builder(activity);
        View messageAlertDialogView = LayoutInflater.from(activity).inflate(R.layout.text_only_alert_dialog_layout, activity.findViewById(R.id.text_only_alert_dialog_root_layout));
        TextView textOnlyAlertDialogTextView = messageAlertDialogView.findViewById(R.id.message_text_view);

        textOnlyAlertDialogTextView.setText(alertMessage);

        messageAlertDialogBuilder.setTitle(alertMessageTitle);
        messageAlertDialogBuilder.setPositiveButton("Dismiss", (dialog, which) -> {
            dialog.dismiss();
        });

        messageAlertDialogBuilder.setNeutralButton("Get Pro", (dialog, which) -> {
			try {
				// The market: scheme needs an installed store app; when none handles it, the same
				// listing opens as a web link.
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market")));
			} catch (ActivityNotFoundException anfe) {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market")));
			}

            dialog.dismiss();
        });

        messageAlertDialogBuilder.setView(messageAlertDialogView);
        messageAlertDialogBuilder.create().show();
    }

    // returns the cached store address, or loads it from the database and caches it
    public static String getStoreAddress(Context context, SharedPreferences sp) {
        // The cached "store-address" value is returned as long as it exists, without looking at
        // "current-store-row-id", so code that changes the store must also clear or rewrite the
        // cache. On a miss the row is read and cached, and a missing row gives null.
        long storeRowId = sp.getLong("current-store-row-id", 1L);
        String storeAddress = sp.getString("store-address", null);
        if (storeAddress != null) {
            return storeAddress;
        }

        // The row id is a long concatenated into the SQL, so it can only add digits and a sign.
        try (TipTrackerDbHelper dbHelper = new TipTrackerDbHelper(context);
             Cursor storeAddressCursor = dbHelper.getWritableDatabase().rawQuery("SELECT storeAddressText FROM store_address WHERE _id=" + storeRowId, null)) {
            if (storeAddressCursor == null || storeAddressCursor.getCount() == 0) {
                return null;
            }

            storeAddressCursor.moveToFirst();
            storeAddress = storeAddressCursor.getString(storeAddressCursor.getColumnIndex("storeAddressText"));
            sp.edit().putString("store-address", storeAddress).apply();
            return storeAddress;
        }
    }

    /**
     * Builds a snackbar from the app's own layout, attached to the given coordinator layout when
     * there is one. The action button always dismisses it first and then runs the listener if one
     * was given, and vibration, when asked for, follows the show call.
     */
    public static void showSnackbar(final Activity activity, CoordinatorLayout snackbarCoordinatorLayout, int snackbarLength, boolean vibrate, Spanned message, boolean allowHyphens, String actionText, final View.OnClickListener actionOnClickListener) {
        CafeBar.Builder builder = new CafeBar.Builder(activity);
        builder.customView(R.layout.snackbar_layout);
        builder.duration(snackbarLength);
        if (snackbarCoordinatorLayout != null) {
            builder.to(snackbarCoordinatorLayout);
        }

        final CafeBar snackbar = builder.build();

        View snackbarView = snackbar.getCafeBarView();
        TextView textView = snackbarView.findViewById(R.id.snackbar_text);
        // setBreakStrategy exists from API 23, and 0 is Layout.BREAK_STRATEGY_SIMPLE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && allowHyphens) {
            textView.setBreakStrategy(0);
        }
        textView.setText(message);
        // Screens 340 dp wide or less get 15 sp text, wider ones 16 sp.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, getScreenWidthDp(activity) <= 340 ? 15 : 16);
        Button snackbarActionButton = snackbarView.findViewById(R.id.snackbar_action);
        snackbarActionButton.setText(actionText);
        snackbarActionButton.setOnClickListener(v -> {
            snackbar.dismiss();

            if (actionOnClickListener != null) {
                actionOnClickListener.onClick(v);
            }
        });

        snackbar.show();

        if (vibrate) {
            vibrate(activity, 100);
        }
    }

    /**
     * Reads the shift id of one order_history row; the order id is a long concatenated into the
     * SQL.
     */
    static long getShiftIdForOrder(Context context, long orderId) {
        long shiftId = -1;

        TipTrackerDbHelper dbHelper = new TipTrackerDbHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String query = "SELECT shiftID FROM order_history WHERE _id=" + orderId;
        try (Cursor cursor = db.rawQuery(query, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                shiftId = cursor.getLong(cursor.getColumnIndex("shiftID"));
            }
        }
        // The helper is closed once the cursor is done, so the id is the only result kept.
        dbHelper.close();

        // -1 remains when no cursor or no row is returned. In that case the error is logged and
        // the user sees a toast.
        if(shiftId == -1) {
            logError(logTag, new Exception("shiftIdOfTipToEdit == -1"), "");
            ActivityHelper.showToast(context, "An unexpected error occurred while fetching shiftId. Please try again, and if this keeps occurring let me know about it at help@support.example.", Toast.LENGTH_LONG, Gravity.LEFT);
        }

        return shiftId;
    }

    /**
     * Stores the "already updated" flag first, so it is saved whatever happens to the dialog
     * later. showAllNotes adds three more notes at fixed places, and the list order is the display
     * order.
     */
    static void showUpdateNotesDialog(SharedPreferences sp, Activity activity, AlertDialog previousDialog, boolean showAllNotes) {
        sp.edit().putBoolean("user-has-already-updated_1-29-21", true).apply();
        if (previousDialog != null) {
            previousDialog.dismiss();
        }

        AlertDialog.Builder updateNotesDialogBuilder = new AlertDialog.Builder(activity);
        View updateNotesDialogView = LayoutInflater.from(activity).inflate(R.layout.update_notes_alert_dialog_layout, activity.findViewById(R.id.update_notes_dialog_root));

        ArrayList<Spanned> updateNotes = new ArrayList<>();
        if (showAllNotes) {
            updateNotes.add(Html.fromHtml(boldColoredText(activity, "Address notes") + " feature added"));
        }
        updateNotes.add(Html.fromHtml(boldColoredText(activity, "Custom address") + " feature added"));
        updateNotes.add(Html.fromHtml(boldColoredText(activity, "Voice input corrections") + " feature added"));
        updateNotes.add(Html.fromHtml(boldColoredText(activity, "Orders by tip percentage") + " chart added to " + boldColoredText(activity, "Statistics") + " screen"));
        if (showAllNotes) {
            updateNotes.add(Html.fromHtml(boldColoredText(activity, "System default") + " theme option added"));
        }
        updateNotes.add(Html.fromHtml(boldColoredText(activity, "Undo last order") + " now restores previously entered info"));
        updateNotes.add(Html.fromHtml("Voice commands for entering unit numbers added"));
        updateNotes.add(Html.fromHtml("New mileage option added for manually entering total mileage at end of shift"));
        if (showAllNotes) {
            updateNotes.add(Html.fromHtml("Major improvements made to address autocomplete"));
        }
        updateNotes.add(Html.fromHtml("Tweaks, improvements, and bug fixes throughout"));

        RecyclerView updateNotesRecyclerView = updateNotesDialogView.findViewById(R.id.update_notes_recyclerView);
        updateNotesRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        updateNotesRecyclerView.setAdapter(new UpdateNotesAdapter(activity, updateNotes));

        updateNotesDialogBuilder.setTitle("Update notes");
        updateNotesDialogBuilder.setPositiveButton("Dismiss", (dialog, which) -> dialog.dismiss());
        updateNotesDialogBuilder.setView(updateNotesDialogView);

        AlertDialog updateNotesDialog = updateNotesDialogBuilder.create();
        styleDialogWindow(updateNotesDialog, activity);
        updateNotesDialog.show();
    }

    // stores in each address's locality how many of the words its street address contains, then sorts by that count
    public static void sortAddressesByMatchCount(List<Address> addresses, String[] words) {
        // Overwrites each Address's locality with its match count as text, so the real locality is
        // lost to the caller. Matching is by substring on the lowercased part before the first
        // comma, so words should be lowercase, and "12" also matches "1234". Collections.sort is
        // stable, so equal counts keep their earlier order.
        for (int i = 0; i < addresses.size(); i++) {
            String addressStart = firstAddressPart(addresses.get(i).getAddressLine(0).toLowerCase());
            int matchCount = 0;
            for (String word : words) {
                if (addressStart.contains(word)) {
                    matchCount++;
                }
            }
            addresses.get(i).setLocality("" + matchCount);
        }

        Collections.sort(addresses, new AddressLocalityComparator());
    }

    /**
     * Locale.US fixes "," as the grouping separator and "." as the decimal point whatever the
     * device locale. DecimalFormat rounds half-even, so 1234.5 gives "1,234" and 1235.5 gives
     * "1,236".
     */
    public static String formatCommaNoDecimals(double number) {
        DecimalFormat decimalFormat = (DecimalFormat) DecimalFormat.getInstance(Locale.US);
        decimalFormat.applyPattern("#,##0");
        return decimalFormat.format(number);
    }

    /**
     * Reads the order's destination from preferences keyed by currentOrderPosition and opens
     * turn-by-turn navigation to it, or to the store when destinationIsStore is set. Custom
     * addresses go by their stored coordinates, anything else by encoded address text.
     */
    static void openNavigation(Activity activity, SharedPreferences sp, int currentOrderPosition, boolean destinationIsStore) {
        boolean isCustomAddress = sp.getBoolean("is-custom" + currentOrderPosition, false);
        // A missing coordinate reads as -999.0, and the coordinates are used only for a custom
        // address.
        double addressDestinationLatitude = Double.parseDouble(sp.getString("user-selected-latitude" + currentOrderPosition, "-999.0"));
        double addressDestinationLongitude = Double.parseDouble(sp.getString("user-selected-longitude" + currentOrderPosition, "-999.0"));
        String destination;

        if (destinationIsStore) {
            destination = getStoreAddress(activity, sp);
            if (destination == null) {
                ActivityHelper.showToast(activity, "There was a problem retrieving the store address. This should never happen, so let me know about it at help@support.example.", Toast.LENGTH_LONG, Gravity.LEFT);
                return;
            }
        } else {
            destination = sp.getString("user-selected-address" + currentOrderPosition, "not used");
        }

        // On an encoding failure the error is logged and the unencoded text is used.
        try {
            destination = URLEncoder.encode(destination, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            logError(logTag, e, "");
        }

        // The "navigate-using-google-maps" preference defaults to true; false opens Waze instead,
        // with the same choice between address text and coordinates.
        if (sp.getBoolean("navigate-using-google-maps",true)) {
            String intentLink;
            if (destinationIsStore || !isCustomAddress) {
                intentLink = "https://www.google.com/maps/dir/?api=1&dir_action=navigate&destination=" + destination + "&travelmode=driving";
            } else {
                intentLink = "https://www.google.com/maps/dir/?api=1&dir_action=navigate&destination=" + addressDestinationLatitude + "," + addressDestinationLongitude + "&travelmode=driving";
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setPackage("com.google.android.apps.maps");
            intent.setData(Uri.parse(intentLink));

            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException Aex) {
                intent.setPackage("com.google.android.apps.mapslite");
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException Aex2) {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.maps")));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        Toast.makeText(activity, "Google Maps not installed on this device.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        } else {
            try {
                String url;
                if(destinationIsStore || !isCustomAddress){
                    url = "https://www.waze.com/ul?q=" + destination + "&navigate=yes";
                } else {
                    url = "https://www.waze.com/ul?q=" + addressDestinationLatitude + "," + addressDestinationLongitude + "&navigate=yes";
                }

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                intent.setPackage("com.waze");
                activity.startActivity(intent);
            } catch (ActivityNotFoundException Aex2) {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze")));
                } catch (android.content.ActivityNotFoundException anfe) {
                    Toast.makeText(activity, "Waze is the selected navigation app, but it's not installed on this device.", Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    
    /**
     * No grouping and exactly one decimal, rounded half-even: 1234.56 gives "1234.6" and 2.25
     * gives "2.2".
     */
    public static String formatOneDecimal(double number) {
        DecimalFormat decimalFormat = (DecimalFormat) DecimalFormat.getInstance(Locale.US);
        decimalFormat.applyPattern("########0.0");
        return decimalFormat.format(number);
    }

    // updates the customer's most recent address, unless the customer already has a newer order
    static void updateMostRecentAddress(Context context, long timestampInMillis, long customerId, String address, String unitNumber) {
        // Leaves the customer alone when its stored most recent order is newer than this one,
        // while an equal timestamp still updates. With no customer row the update below still runs
        // on the appended id.
        try (Cursor customerCursor = context.getContentResolver().query(
                TipTrackerContract.CustomersContract.contentUri,
                new String[]{"mostRecentOrderTimestamp"},
                "_id=?",
                new String[]{ "" + customerId },
                "_id ASC LIMIT 1"
        )) {

            if(customerCursor != null && customerCursor.moveToFirst()) {
                long mostRecentOrderTimestamp = customerCursor.getLong(customerCursor.getColumnIndex("mostRecentOrderTimestamp"));
                if(mostRecentOrderTimestamp > timestampInMillis) {
                    return; // don't overwrite mostRecentAddress
                }
            }
        }

        ContentValues contentValues = new ContentValues();
        // The placeholder address text is never saved as an address, but the timestamp is still
        // updated.
        if(!address.equals(context.getString(R.string.enter_address_default_text))) {
            contentValues.put("mostRecentAddress", address);
            contentValues.put("mostRecentAddressUnitNumber", unitNumber);
        }

        contentValues.put("mostRecentOrderTimestamp", timestampInMillis);

        context.getContentResolver().update(
                ContentUris.withAppendedId(TipTrackerContract.CustomersContract.contentUri, customerId),
                contentValues,
                null,
                null);
    }

    /**
     * Grouping plus one decimal: 12345.67 gives "12,345.7".
     */
    public static String formatCommaOneDecimal(double number) {
        DecimalFormat decimalFormat = (DecimalFormat) DecimalFormat.getInstance(Locale.US);
        decimalFormat.applyPattern("#,##0.0");
        return decimalFormat.format(number);
    }

    /**
     * Any exception, such as a SecurityException without the vibrate permission, is swallowed, so
     * a vibration never interrupts the caller.
     */
    public static void vibrate(Context context, long milliseconds) {
        try {
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null) {
                // API 26 and later take a VibrationEffect, and older releases use the
                // duration-only call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    VibrationEffect vibrationEffect = VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE);

                    if (vibrationEffect != null) {
                        v.vibrate(vibrationEffect);
                    }
                } else {
                    v.vibrate(milliseconds);
                }
            }
        } catch (Exception e) {
            // do nothing
        }
    }

    /** A tip as the order lists show it, e.g. "$4.50 cash tip" (payment types 0 to 3, as stored). */
    public static String formatTipWithPaymentType(SharedPreferences sp, double tipAmount, int tipPaymentType) {
        // Types 0 to 3 give cash, credit, split and no label, so "$" with 4.5 and type 3 gives
        // "$4.50 tip"; any other type throws ArrayIndexOutOfBoundsException.
        String[] paymentTypes = {" cash", " credit", " split", ""};
        return getCurrencySymbol(sp) + formatTwoDecimals(tipAmount) + paymentTypes[tipPaymentType] + " tip";
    }

    /**
     * No grouping separator and exactly two decimals: 1234.567 gives "1234.57".
     */
    public static String formatTwoDecimals(double number) {
        DecimalFormat decimalFormat = (DecimalFormat) DecimalFormat.getInstance(Locale.US);
        decimalFormat.applyPattern("########0.00");
        return decimalFormat.format(number);
    }

    /**
     * A 9 ms pulse per key while the preference is on, which it is by default.
     */
    static void vibrateOnKeypress(Context activityContext, SharedPreferences sp) {
        if (sp.getBoolean("vibrate-on-keypress-enabled", true)) {
            ActivityHelper.vibrate(activityContext, 9);
        }
    }

    /**
     * DecimalFormat.format(Object) takes any Number and throws IllegalArgumentException for other
     * types.
     */
    public static String formatObjectTwoDecimals(Object number) {
        DecimalFormat decimalFormat = (DecimalFormat) DecimalFormat.getInstance(Locale.US);
        decimalFormat.applyPattern("########0.00");
        return decimalFormat.format(number);
    }

    /**
     * Grouping plus two decimals: 1234.5 gives "1,234.50".
     */
    public static String formatCurrencyTwoDecimals(double number) {
        DecimalFormat decimalFormat = (DecimalFormat) DecimalFormat.getInstance(Locale.US);
        decimalFormat.applyPattern("#,##0.00");
        return decimalFormat.format(number);
    }

    // returns true if the query should find the address, i.e. a query for 1234 A Dr
    // SHOULD find a line like 1234 A Drive
    static public boolean matchesAddressQuery(String address, String query) {
        // Both texts pass through normalizeAddressText, but the token checks on the address use
        // its raw split, and the normalized address is consulted only in the containment test. In
        // order: the address needs three tokens, its first token must start with the query's first
        // token, a one-token query ending in a space must equal it, the address needs a numeric
        // token, and every query token must appear as a substring.
        String normalizedQuery = ActivityHelper.normalizeAddressText(query);
        String[] queryParts = normalizedQuery.toLowerCase().split(" +");
        String normalizedAddress = ActivityHelper.normalizeAddressText(address);
        String[] addressParts = address.split(" +");

        if(addressParts.length < 3) {
            return false;
        }

        if(!addressParts[0].startsWith(queryParts[0])) {
            return false; // handle starting digits
        }

        // A trailing space means the house number is finished: "12 " rejects "1234 A Drive", while
        // "12" without the space accepts it as a prefix.
        if(queryParts.length == 1 && query.endsWith(" ") && !normalizedQuery.split(" +")[0].equals(addressParts[0])) {
            return false; // handle starting digits
        }

        boolean atLeastOneNumber = false;
        for(String token : addressParts) {
            if(isNumeric(token)) {
                atLeastOneNumber = true;
                break;
            }
        }

        // Containment is a plain substring test on the lowercased raw or normalized address, so a
        // short query token is found inside a longer word.
        boolean matchesTokens = true;
        for(String s: queryParts) {
            if (!address.toLowerCase().contains(s) && !normalizedAddress.toLowerCase().contains(s)) {
                matchesTokens = false;
            }
        }

        return matchesTokens && atLeastOneNumber;
    }

    // Saves the address notes to the database and to the upcoming orders with the same address
    public static class AddressNotesSaver implements Callable<Void> {
        /**
         * The fields hold one save request; addressNotesId is replaced by the new row id after an
         * insert, so the preferences below get the real id.
         */
        Activity activity;
        SharedPreferences sp;
        String address;
        String notes;
        String previousNotes;
        long addressNotesId;

        public AddressNotesSaver(Activity activity, SharedPreferences sp, String address, String notes, String previousNotes, long addressNotesId) {
            this.activity = activity;
            this.sp = sp;
            this.address = address;
            this.notes = notes;
            this.previousNotes = previousNotes;
            this.addressNotesId = addressNotesId;
        }

        @Override
        public Void call() {
            // Nothing is written when the notes did not change or the address still shows the
            // "working..." text.
            if (notes.equals(previousNotes) || address.equals("working...")) {
                return null;
            }

            ContentValues addressNotesContentValues = new ContentValues();
            addressNotesContentValues.put("notes", notes);
            addressNotesContentValues.put("address", address);

            // -7777 sends the save down the insert path, and any other id updates that row through
            // the provider.
            if(addressNotesId == -7777L) {
                // insert new address notes item
                TipTrackerDbHelper dbHelper = new TipTrackerDbHelper(activity);

                try (SQLiteDatabase db = dbHelper.getWritableDatabase()) {
                    addressNotesId = db.insert("address_notes", null, addressNotesContentValues);
                } catch (IllegalArgumentException e) {
                    FirebaseCrashlytics.getInstance().log("Unable to correctly insert addressNotes in MainActivity");
                    return null;
                } catch (SQLiteConstraintException e) {
                    FirebaseCrashlytics.getInstance().log("Unable to correctly insert addressNotes in MainActivity: SQLiteConstraintException ");
                    return null;
                }
            } else {
                int rowsUpdated = activity.getContentResolver().update(
                        ContentUris.withAppendedId(TipTrackerContract.AddressNotesContract.contentUri, addressNotesId),
                        addressNotesContentValues,
                        null,
                        null);

                // When no row matched, the method stops before touching the per-order preferences.
                if (rowsUpdated == 0) { // 0 rows were updated
                    FirebaseCrashlytics.getInstance().log("Unable to correctly update addressNotes in MainActivity");
                    return null;
                }
            }

            int ordersTakenAtOnceCurrent = sp.getInt("orders-taken-at-once-current-value", 1);
            int ordersTakenAtOnceTotal = sp.getInt("orders-taken-at-once-total-value", 1);

            // Positions run from 1 to total - current + 1, so with 3 orders taken at once and a
            // current value of 2, positions 1 and 2 are checked. Each position whose stored
            // address, before its first comma, equals this address gets the new notes and id.
            for(int i = 1; i <= ordersTakenAtOnceTotal - ordersTakenAtOnceCurrent + 1; i++) {
                if(address.equals(firstAddressPart(sp.getString("user-selected-address" + i, activity.getString(R.string.enter_address_default_text))))) {
                    sp.edit().putString("address-notes" + i, notes).putLong("address-notes-id" + i, addressNotesId).apply();
                }
            }

            return null;
        }
    }

    /**
     * Finds at most one notes row, the lowest _id, whose address equals the part before the first
     * comma of notesFor, excluding the placeholder address text. call returns the id as text with
     * the notes, or null when nothing matches.
     */
    static class AddressNotesLoader implements Callable<String[]> {
        private final Context mContext;
        private final String notesFor;

        public AddressNotesLoader(Context context, String addressNotesOf) {
            mContext = context;
            notesFor = addressNotesOf;
        }

        @Override
        public String[] call() {
            try (Cursor addressNotesCursor = mContext.getContentResolver().query(
                    TipTrackerContract.AddressNotesContract.contentUri,
                    new String[] {
                            "_id",
                            "notes"
                    },
                    "address=? AND address!=?",
                    new String[] {
                            firstAddressPart(notesFor),
                            mContext.getString(R.string.enter_address_default_text)
                    },
                    "_id ASC LIMIT 1")
            ) {
                if (addressNotesCursor != null && addressNotesCursor.getCount() != 0) {
                    addressNotesCursor.moveToFirst();
                    return new String[] {Long.toString(addressNotesCursor.getLong(addressNotesCursor.getColumnIndex("_id"))), addressNotesCursor.getString(addressNotesCursor.getColumnIndex("notes"))};
                } else {
                    return null;
                }
            }
        }
    }

    // Looks up an entered address in the order history, falling back to a fuzzy search of custom addresses
    static class AddressGeocoder implements Callable<Address> {

        /**
         * Set once the exact search fails and a similar custom address was found; the second query
         * pass then looks only at custom addresses.
         */
        boolean usingCustomSearch = false;
        private final Context mContext;
        private String addressToFind;
        private final boolean originalAddressSearchEnabled;


        public AddressGeocoder(Context context, String addressToFind, boolean originalAddressSearchEnabled) {
            mContext = context;
            this.addressToFind = addressToFind;
            this.originalAddressSearchEnabled = originalAddressSearchEnabled;
        }

        // i.e., has all the numbers in address
        private boolean matchesNumberTokens(String currentAddress, String[] addressToFindParts) {
            // Every numeric token of the query must appear as a whole word in the candidate, so
            // parts "12" and "oak" accept "12 Oak St" but reject "1234 Oak St". A query with no
            // numeric token passes every candidate.
            for(String token : addressToFindParts) {
                if (isNumeric(token)) {
                    String numericToken = "\\b" + token + "\\b"; // find only the whole expression, so 13 does not match 1300

                    if (!currentAddress.matches(".*" + numericToken + ".*")) {
                        return false;
                    }
                }
            }

            return true;
        }

        /**
         * Builds an OR of LIKE tests, one per query token, over custom addresses in the order
         * history, so a row matching any token is a candidate. In the US and Canada locales the
         * first token must start the address, so "12 oak st" gives "12%", "%oak%" and "%st%";
         * elsewhere every token may appear anywhere.
         */
        private String findSimilarCustomAddress() {
            StringBuilder selection = new StringBuilder();
            ArrayList<String> selectionArgs = new ArrayList<>();
            String[] addressesToFindParts = addressToFind.split(" +");
            Locale locale = getLocale(mContext);

            // build custom address query
            selection.append("addressIsCustom = 1 AND (");
            if (locale.equals(Locale.US) || locale.equals(Locale.CANADA)) {
                for(int i = 0; i < addressesToFindParts.length; i++) {
                    selection.append(i == 0 ? "" : " OR ").append("address LIKE ?");
                    selectionArgs.add((i == 0 ? "" : "%") + addressesToFindParts[i].trim() + "%");
                }
            } else {
                for(int i = 0; i < addressesToFindParts.length; i++) {
                    selection.append(i == 0 ? "" : " OR ").append("address LIKE ?");
                    selectionArgs.add("%" + addressesToFindParts[i].trim() + "%");
                }
            }

            selection.append(")");

            String[] columnsToRetrieve = new String[] {"_id", "address", "latitude", "longitude", "addressIsCustom"};
            try (Cursor customAddressesAndLocalitiesCursor = mContext.getContentResolver().query(
                    TipTrackerContract.OrderHistoryContract.contentUri,
                    columnsToRetrieve,
                    selection.toString(),
                    selectionArgs.toArray(new String[0]),
                    "_id DESC"
            )) {

                if (customAddressesAndLocalitiesCursor != null && customAddressesAndLocalitiesCursor.getCount() != 0) {

                    ArrayList<String> addressArrayList = new ArrayList<>();

                    while (customAddressesAndLocalitiesCursor.moveToNext()) {
                        // Each candidate is cut to the part before its first comma before
                        // comparing.
                        addressArrayList.add(firstAddressPart(firstAddressPart(customAddressesAndLocalitiesCursor.getString(customAddressesAndLocalitiesCursor.getColumnIndex("address")))));
                    }

                    // pick the most similar address that contains all the number tokens
                    RatcliffObershelp ro = new RatcliffObershelp();
                    // Ratcliff/Obershelp similarity is twice the matched characters over the total
                    // length. "12 oak st" against "12 oak str" is 18 / 19 = 0.947 and passes,
                    // while against "12 oak street" it is 18 / 22 = 0.818 and falls short of the
                    // threshold.
                    double maxSimilarity = -1;
                    int mostSimilarIndex = -1;
                    for (int i = 0; i < addressArrayList.size(); i++) {
                        // Only a strictly greater score replaces the best, so ties keep the newer
                        // row, as rows arrive in descending _id order.
                        double currentSimilarity = ro.similarity(addressArrayList.get(i), addressToFind);
                        if (currentSimilarity > maxSimilarity && matchesNumberTokens(addressArrayList.get(i), addressesToFindParts)) {
                            maxSimilarity = currentSimilarity;
                            mostSimilarIndex = i;
                        }
                    }

                    // Similarity must exceed 0.82. When no candidate contains all the number
                    // tokens, maxSimilarity stays at -1 and null is returned, so mostSimilarIndex is never
                    // read while it is -1.
                    return maxSimilarity > .82 ? addressArrayList.get(mostSimilarIndex) : null;
                } else {
                    return null;
                }
            }
        }

        @Override
        public Address call() {
            // With the search disabled no lookup runs and null is returned.
            if(!originalAddressSearchEnabled) {
                return null;
            }

            String selection;
            String[] columnsToRetrieve = new String[] {"_id", "address", "latitude", "longitude", "tipAmount", "addressIsCustom"};
            // The loop runs at most twice: an exact pass over all history, then, once a similar
            // custom address has replaced addressToFind, a pass limited to custom rows.
            do {
                addressToFind = addressToFind.trim();
                String enteredAddressCommaFirst = firstAddressPart(addressToFind);
                selection = "address LIKE ? OR address LIKE ? OR address LIKE ?";
                // LIKE without % matches the whole value, case-insensitively for ASCII in SQLite:
                // the part before the first comma, that part followed by a comma and anything, or
                // the full text.
                String[] selectionArgs = new String[] {enteredAddressCommaFirst, enteredAddressCommaFirst + ",%", addressToFind};

                if (usingCustomSearch) {
                    selection = "addressIsCustom = 1 AND (" + selection + ")";
                }

                try (Cursor customAddressesAndLocalitiesCursor = mContext.getContentResolver().query(
                        TipTrackerContract.OrderHistoryContract.contentUri,
                        columnsToRetrieve,
                        selection,
                        selectionArgs,
                        "_id DESC"
                )) {
                    if (customAddressesAndLocalitiesCursor != null && customAddressesAndLocalitiesCursor.getCount() != 0) {
                        double totalTipAmountAllOrdersMatchingThisAddress = 0.00;
                        Address address = new Address(Locale.getDefault());
                        while (customAddressesAndLocalitiesCursor.moveToNext()) {
                            // Address fields come from the newest matching row: premises repeats
                            // the address, the url field carries the addressIsCustom value, and
                            // the phone field carries the average tip as two-decimal text.
                            if (customAddressesAndLocalitiesCursor.getPosition() == 0) { // capture address data from the first row only
                                address.setAddressLine(0, customAddressesAndLocalitiesCursor.getString(customAddressesAndLocalitiesCursor.getColumnIndex("address"))); // actual address
                                address.setPremises(customAddressesAndLocalitiesCursor.getString(customAddressesAndLocalitiesCursor.getColumnIndex("address")));

                                address.setLatitude(customAddressesAndLocalitiesCursor.getDouble(customAddressesAndLocalitiesCursor.getColumnIndex("latitude")));
                                address.setLongitude(customAddressesAndLocalitiesCursor.getDouble(customAddressesAndLocalitiesCursor.getColumnIndex("longitude")));
                                address.setUrl(customAddressesAndLocalitiesCursor.getString(customAddressesAndLocalitiesCursor.getColumnIndex("addressIsCustom")));
                            }

                            totalTipAmountAllOrdersMatchingThisAddress += customAddressesAndLocalitiesCursor.getDouble(customAddressesAndLocalitiesCursor.getColumnIndex("tipAmount"));
                        }

                        // The average covers every matching row, so tips 4, 6 and 8 give "6.00".
                        double averageTip = totalTipAmountAllOrdersMatchingThisAddress / customAddressesAndLocalitiesCursor.getCount();
                        address.setPhone(formatTwoDecimals(averageTip));
                        return address;
                    } else if (!usingCustomSearch && addressToFind != null) {
                        addressToFind = findSimilarCustomAddress(); // switch to using custom addresses
                        if(addressToFind != null) {
                            usingCustomSearch = true;
                        } else {
                            return null; // no matching custom address
                        }
                    } else {
                        break; // no more addresses to search
                    }
                }
            } while (true);

            return null;
        }
    }

    // sorts addresses by the match count stored in their locality, highest first
    static class AddressLocalityComparator implements Comparator<Address> {
        @Override
        public int compare(Address address, Address other) {
            // Localities must hold integer text, as sortAddressesByMatchCount writes them;
            // anything else throws NumberFormatException.
            int address1Int = Integer.parseInt(address.getLocality());
            int address2Int = Integer.parseInt(other.getLocality());
            return Integer.compare(address2Int, address1Int); // swap the order so it's descending order instead of ascending order
        }
    }
}
