/*
 * Runs the settings screen: it shows summaries of the theme, location awareness, mileage rate,
 * store addresses and the next sunrise or sunset, and routes each row's tap to a sub-screen, a
 * dialog or an outside app (store, email, browser). All state comes from the default
 * SharedPreferences in prefs, and one alertDialog field holds whichever dialog is on screen, so
 * each new dialog dismisses the previous one first. Store address, mileage and advanced settings
 * screens are opened with request code 1436; an OK result from any of them sets settingsChanged,
 * and leaving then restarts MainActivity in a fresh task. Location permission runs in a loop:
 * requestLocationPermission, then onRequestPermissionsResult either saves the setting and restarts
 * this activity, or opens the rationale dialog, whose buttons retry, open the system app settings,
 * or revert the setting and restart.
 */
package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.preference.PreferenceManager;

import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.custom_classes.DebouncedClickListener;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.rates.SunTimeCalculator;
import valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market.R;

import com.luckycatlabs.sunrisesunset.Zenith;
import com.skydoves.balloon.Balloon;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Read from the launching intent in onCreate; when the extra is missing it defaults to true,
     * which locks the store address and mileage rows.
     */
    boolean tipsAddedForCurrentShift;

    SharedPreferences prefs;

    AlertDialog alertDialog;

    Balloon tooltipBalloon;

    /**
     * Set only by an OK result for request code 1436; read by onBackPressed to decide whether
     * MainActivity must be rebuilt.
     */
    boolean settingsChanged = false;

    boolean hasSettingsChanged() {
        return settingsChanged;
    }

    private void refreshHook2() {}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Store address, mileage and advanced settings all share code 1436, so an OK from any of
        // them counts as a change; a cancelled result leaves the flag as it was.
        if (requestCode == 1436 && resultCode == Activity.RESULT_OK) settingsChanged = true;
    }

    private boolean canChangeStoreAndMileage() {
        // Store and mileage may change only when no tips are recorded for the shift and both
        // stored adjustment and cash-drop totals parse to exactly 0; a stored value that is not a
        // number makes parseDouble throw NumberFormatException.
        if (!tipsAddedForCurrentShift && Double.parseDouble(prefs.getString("current-earnings-adjustments-value", "0")) == 0 && Double.parseDouble(prefs.getString("current-cash-drops-value", "0")) == 0) return true;
        else return false;
    }

    @Override
    public void onBackPressed() {
        if (hasSettingsChanged()) {
            Intent i = new Intent(this, MainActivity.class);
            // NEW_TASK together with CLEAR_TASK removes the existing task, so MainActivity is
            // created again and reloads the changed settings instead of resuming the old instance;
            // super.onBackPressed then finishes this screen.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // prefs is assigned inside the call so the theme is applied before super.onCreate and
        // setContentView inflate any views; the field must be set here because every later method
        // reads it.
        ActivityHelper.applyThemePreference(prefs = PreferenceManager.getDefaultSharedPreferences(this));

        super.onCreate(savedInstanceState);

        ActivityHelper.applyStatusAndNavBarStyle(this);

        setContentView(R.layout.activity_settings);

        setTitle("Settings");

        // Find the toolbar view inside the activity layout
        Toolbar toolbar = findViewById(R.id.top_toolbar);
        // Sets the Toolbar to act as the ActionBar for this Activity window.
        setSupportActionBar(toolbar);

        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        NestedScrollView nestedScrollView = findViewById(R.id.settings_activity_nested_scroll_view);
        // The toolbar lies flat while the list is scrolled to the top and gains an elevation of 8
        // pixels as soon as scrollY is non-zero.
        nestedScrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> toolbar.setElevation(scrollY == 0 ? 0 : 8));

        tipsAddedForCurrentShift = getIntent().getBooleanExtra("bTipsAddedForCurrentShift", true);

        {
            findViewById(R.id.settings_pro_feature_app_theme_text_view).setVisibility(View.VISIBLE);

            findViewById(R.id.settings_pro_feature_manage_data_text_view).setVisibility(View.VISIBLE);


        }


        {
            findViewById(R.id.theme_choice_linear_layout).setOnClickListener(v -> showThemeProInfo(v));
        }

        {
            View v = findViewById(R.id.choose_store_addresses_linear_layout);
            // Dims the row to 30% opacity when locked; the alpha is set once here, while the click
            // handler below checks the lock again on each tap.
            v.setAlpha(canChangeStoreAndMileage() ? 1.0f : .3f);

            v.setOnClickListener(new DebouncedClickListener(1000) {
                @Override
                public void onDebouncedClick(View v) {

                    // Checked at tap time, so if the shift values have changed since onCreate the
                    // current state decides whether the screen opens or the balloon tip explains
                    // the lock.
                    if (canChangeStoreAndMileage()) {
                        Intent intent = new Intent(SettingsActivity.this, StoreAddressActivity.class);
                        startActivityForResult(intent, 1436);
                    } else {

                        tooltipBalloon = ActivityHelper.showBalloonTip(SettingsActivity.this, v, "You can't set store addresses while a shift is in progress");
                        ActivityHelper.vibrate(SettingsActivity.this, 100L);
                    }
                }
            });
        }

        {
            View v = findViewById(R.id.change_mileage_rate_linear_layout);
            // Same 30% dimming rule as the store address row, written with the condition negated.
            v.setAlpha(!canChangeStoreAndMileage() ? .3f : 1);

            v.setOnClickListener(new DebouncedClickListener(1000) {
                @Override
                public void onDebouncedClick(View v) {

                    if (canChangeStoreAndMileage()) {
                        Intent intent = new Intent(SettingsActivity.this, MileageActivity.class);
                        startActivityForResult(intent, 1436);
                    } else {

                        tooltipBalloon = ActivityHelper.showBalloonTip(SettingsActivity.this, v, "You can't change the mileage rate while a shift is in progress");
                        ActivityHelper.vibrate(SettingsActivity.this, 100L);
                    }
                }
            });
        }

        {
            // Location awareness, rate, bug report, about and FAQ rows are free in this build,
            // while theme and manage data rows only open the Pro info dialog.
            findViewById(R.id.location_awareness_linear_layout).setOnClickListener(v -> onLocationAwarenessClick(v));
        }

        {
            findViewById(R.id.rate_this_app_linear_layout).setOnClickListener(v -> rateThisApp(v));
        }

        {
            findViewById(R.id.report_a_bug_linear_layout).setOnClickListener(v -> reportBug(v));
        }

        {
            findViewById(R.id.about_this_app_linear_layout).setOnClickListener(v -> openAboutActivity(v));
        }

        {
            findViewById(R.id.manage_data_linear_layout).setOnClickListener(v -> showManageDataProInfo(v));
        }

        {
            findViewById(R.id.pro_app_link_linear_layout).setVisibility(View.VISIBLE);

            findViewById(R.id.pro_app_link_linear_layout).setOnClickListener(v -> openProAppInStore(v));
        }

        {
            findViewById(R.id.faq_linear_layout).setOnClickListener(v -> openFaq(v));
        }

        {
            findViewById(R.id.advanced_settings_linear_layout).setOnClickListener(v -> openAdvancedSettings(v));
        }
    }

    @Override
    // Respond to a press of the Up button in the action bar
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // android.R.id.home is the Up arrow enabled in onCreate; routing it through onBackPressed
        // keeps the MainActivity restart behaviour.
        if (id == android.R.id.home) {
            // onBackPressed restarts MainActivity after a change.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void openAboutActivity(View v) {

        Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);
    }

    private void reportBug(View v) {
        String app_ver = "";
        try {
            // versionName is appended after the app name, giving a subject such as "AppName v2.3
            // bug report"; if the package lookup fails the subject uses the app name alone.
            app_ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            app_ver = getString(R.string.app_name) + " v" + app_ver;
        } catch (PackageManager.NameNotFoundException ignored) {
            app_ver = getString(R.string.app_name);
        }
        // The subject is passed through Uri.encode so spaces and symbols survive inside the mailto
        // query; the cc and body parameters stay empty.
        String mailto = "mailto:sampledev@mail.example?" + "cc=" + "&subject=" + Uri.encode(app_ver + " bug report") + "&body=" + Uri.encode("");

        // ACTION_SENDTO with a mailto URI limits the chooser to email apps; when none is installed
        // the catch shows a balloon tip and a short vibration instead.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse(mailto));

        try {
            startActivity(emailIntent);
        } catch (ActivityNotFoundException e) {

            tooltipBalloon = ActivityHelper.showBalloonTip(SettingsActivity.this, v, "No email app found on this device.");

            ActivityHelper.vibrate(SettingsActivity.this, 100L);
        }
    }

    private void rateThisApp(View v) {
        final String appPackageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }

    }

    private void onLocationAwarenessClick(View v) {

        // When the setting is on but permission has since been revoked, the tap goes straight to
        // the permission request with code 37 rather than to the dialog.
        if (prefs.getBoolean("location-awareness-enabled", false) && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestLocationPermission(37);
        } else
            showLocationAwarenessDialog();



    }

    private void showThemeProInfo(View v) {
        ActivityHelper.showProDialog(SettingsActivity.this, alertDialog, "Pro feature", "Pro users can choose between Light, Dark, and Auto themes. Auto will change automatically depending on the time of the day." + "\n\nPlease note that the Pro version is a separate app. Your data will not carry over to that version.");
    }

    @SuppressLint("SetTextI18n")
    private void showLocationAwarenessDialog() {

        // Dismissing first keeps at most one dialog on screen and lets alertDialog always refer to
        // the one that is currently showing.
        if (alertDialog != null) alertDialog.dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        @SuppressLint("InflateParams") View dialogLayout = LayoutInflater.from(this).inflate(R.layout.settings_location_awareness_alert_dialog, findViewById(R.id.location_awareness_dialog_root_layout));
        final RadioGroup rg = dialogLayout.findViewById(R.id.location_awareness_radio_group);

        //once a store location has been saved, hide the warning and allow enabling this setting
        if (!prefs.getString("current-store-latitude", "").isEmpty() && !prefs.getString("current-store-longitude", "").isEmpty()) {
            final View tv = dialogLayout.findViewById(R.id.no_store_address_added_warning_text_view);
            tv.setVisibility(View.GONE);

            final RadioButton rb = dialogLayout.findViewById(R.id.location_awareness_enabled);
            rb.setEnabled(true);
        }

        if (prefs.getBoolean("location-awareness-enabled", false)) {
            rg.check(R.id.location_awareness_enabled);
        } else rg.check(R.id.location_awareness_disabled);

        builder.setTitle("Fetch addresses using GPS");
        // Looked up in the activity, not in the dialog layout, so the Disabled handler updates the
        // summary row on the settings screen behind the dialog.
        TextView textView = findViewById(R.id.location_awareness_summary_text_view);

        // Tapping Enabled does not write the preference; it requests permission with code 37, and
        // the value becomes true only after onRequestPermissionsResult sees it granted.
        rg.findViewById(R.id.location_awareness_enabled).setOnClickListener(v -> onLocationAwarenessEnabledClick(v));

        rg.findViewById(R.id.location_awareness_disabled).setOnClickListener(v -> onLocationAwarenessDisabledClick(textView, v));
        builder.setView(dialogLayout);
        alertDialog = builder.create();
        alertDialog.show();
    }

    private void onLocationAwarenessEnabledClick(View v) {
        requestLocationPermission(37);
    }

    private void onLocationAwarenessDisabledClick(TextView textView, View v) {
        // Disabling needs no permission, so the preference and summary change at once and the
        // dialog closes.
        prefs.edit().putBoolean("location-awareness-enabled", false).apply();
        textView.setText("Disabled");
        alertDialog.dismiss();
    }

    /**
     * permissionPermanentlyDenied chooses what the positive button does, and the request code is
     * carried through so Decline knows which preference to revert.
     */
    private void showLocationPermissionRationale(final boolean permissionPermanentlyDenied, final int LOCATION_PERMISSION_REQUEST_CODE) {

        if (alertDialog != null) alertDialog.dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        //when showing the rationale, the user either did not grant or tap on "Never ask again" the first time the request appeared, so show the standard alert dialog
        builder.setPositiveButton("Enable permission", (dialog, which) -> handleLocationPermissionEnable(permissionPermanentlyDenied, LOCATION_PERMISSION_REQUEST_CODE, dialog, which));
        builder.setNegativeButton("Decline permission", (dialog, which) -> handleLocationPermissionDecline(LOCATION_PERMISSION_REQUEST_CODE, dialog, which));

        builder.setTitle("App needs Location permission");

        builder.setMessage("In order to select this setting, you must first enable the Location permission.");
        alertDialog = builder.create();
        alertDialog.show();
    }

    private void updateNextSunEvent(TextView textView) {
        Location lastLocation = ActivityHelper.getLastLocation(prefs);

        // 18 hours is 18 × 60 × 60 × 1000 = 64,800,000 ms, the oldest a saved location may be for
        // sun times to be shown.
        final long eighteenHoursInMs = 18 * 60 * 60 * 1000;
        final long rightNowInMs = System.currentTimeMillis();
        Calendar now = Calendar.getInstance();
        
        // The label is hidden when no location is stored, when it is older than 18 hours, or when
        // its timestamp lies ahead of the clock.
        if (lastLocation == null || rightNowInMs - lastLocation.getTime() > eighteenHoursInMs || lastLocation.getTime() > rightNowInMs) {
            
            textView.setVisibility(View.GONE);
            return;
        }
        
        else textView.setVisibility(View.VISIBLE);
        SunTimeCalculator sunTimeCalculator = new SunTimeCalculator(lastLocation, TimeZone.getDefault());
        // Sunrise uses the civil zenith and sunset the official zenith, both computed for today's
        // date in the device time zone.
        long sunrise = sunTimeCalculator.getSunriseCalendar(Zenith.CIVIL, now).getTimeInMillis();
        long sunset = sunTimeCalculator.getSunsetCalendar(Zenith.OFFICIAL, now).getTimeInMillis();

        SimpleDateFormat formatter = new SimpleDateFormat("h:mm aa", Locale.US);

        // Between sunrise and sunset the label shows the sunset time, otherwise the sunrise time.
        // After sunset the sunrise shown is tomorrow's.
        if (rightNowInMs > sunrise && rightNowInMs < sunset) {
            now.setTimeInMillis(sunset);
            textView.setText("Light until " + formatter.format(now.getTime()));
        } else {
            // Example: with sunrise 06:10 and sunset 19:45, at 14:00 the label reads "Light until
            // 7:45 PM"; at 04:00 it reads "Dark until 6:10 AM" for today; at 21:00 the date moves
            // forward one day so tomorrow's sunrise is shown instead.
            if (rightNowInMs >= sunset) {
                now.add(Calendar.DATE, 1);
                sunrise = sunTimeCalculator.getSunriseCalendar(Zenith.CIVIL, now).getTimeInMillis();
            }
            now.setTimeInMillis(sunrise);
            textView.setText("Dark until " + formatter.format(now.getTime()));
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onResume() {
        super.onResume();
        // A true result from applyThemePreference restarts the activity only below Android O (API
        // 26), so the new theme is applied on those versions.
        if (ActivityHelper.applyThemePreference(prefs)) if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) ActivityHelper.restartActivity(this);

        refreshHook2();

        TextView themeChoiceSummaryText = findViewById(R.id.theme_choice_summary_text_view);
        TextView locationAwarenessSummaryText = findViewById(R.id.location_awareness_summary_text_view);
        TextView mileageSummaryText = findViewById(R.id.mileage_summary_text_view);
        TextView storeAddressSummaryText = findViewById(R.id.store_address_summary_text_view);
        TextView nextSunEventText = findViewById(R.id.next_sun_event_text_view);

        // "Light" is used when no theme has ever been saved.
        final String ThemeChoiceSelected = prefs.getString("current-theme-chosen", "Light");

        locationAwarenessSummaryText.setText(prefs.getBoolean("location-awareness-enabled", false) ? "Enabled" : "Disabled");


        // Auto depends on the stored location for sunrise and sunset, so without fine location
        // permission the summary turns red and the sun label is hidden.
        if (ThemeChoiceSelected.equals("Auto")) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                themeChoiceSummaryText.setText("Auto");
                themeChoiceSummaryText.setTextColor(getResources().getColor(R.color.colorSecondaryText));
                updateNextSunEvent(nextSunEventText);
            } else {
                themeChoiceSummaryText.setText("Auto (missing Location permission)");
                themeChoiceSummaryText.setTextColor(Color.parseColor("#FF0000"));
                nextSunEventText.setVisibility(View.GONE); //location permission needed in order to determine sunrise and sunset times
            }
        } else {
            themeChoiceSummaryText.setText(ThemeChoiceSelected);
            themeChoiceSummaryText.setTextColor(getResources().getColor(R.color.colorSecondaryText));
            nextSunEventText.setVisibility(View.GONE);
        }

        // Runs after the plain Enabled or Disabled text set above and replaces it with a red
        // warning when the setting is on but permission is missing.
        if (prefs.getBoolean("location-awareness-enabled", false) && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            locationAwarenessSummaryText.setText("Enabled (missing Location permission)");
            locationAwarenessSummaryText.setTextColor(Color.parseColor("#FF0000"));

        } else locationAwarenessSummaryText.setTextColor(getResources().getColor(R.color.colorSecondaryText));


        // The stored option is a comma-separated list; the default "configure_later," splits into
        // the single element "configure_later" because split drops trailing empty strings.
        mileageSummaryText.setText(ActivityHelper.describeMileageOption(prefs.getString("mileage-option-data", "configure_later,").split(","), ActivityHelper.getCurrencySymbol(prefs), prefs.getBoolean("using-miles", true), false));

        int numberOfStoreAddresses = prefs.getInt("number-of-store-addresses", 0);
        // The not-yet-configured note is visible only when the saved count of store addresses is
        // 0.
        findViewById(R.id.store_address_not_yet_configured_text_view).setVisibility(numberOfStoreAddresses == 0 ? View.VISIBLE : View.GONE);

        //show user the current store address summary
        String currentStoreAddressSummary = ActivityHelper.getStoreAddress(this, prefs);
        // A null address from the helper falls back to the default summary string.
        storeAddressSummaryText.setText(currentStoreAddressSummary == null ? getString(R.string.store_address_summary_default_text) : currentStoreAddressSummary);

    }

    private void requestLocationPermission(final int LOCATION_PERMISSION_REQUEST_CODE) {
        // Only fine location is asked for; the answer arrives in onRequestPermissionsResult with
        // the same request code.
        ActivityCompat.requestPermissions(SettingsActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Both arrays are empty when the request is interrupted before the user answers; nothing
        // is changed in that case.
        if (permissions.length == 0 || grantResults.length == 0) {
            return;
        }

        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            // Only the first result is checked because one permission is requested. Code 36 saves
            // the Auto theme, any other code (37 here) turns location awareness on; the restart
            // rebuilds the screen so the summaries show the new state.
            if (requestCode == 36) prefs.edit().putString("current-theme-chosen", "Auto").apply(); else prefs.edit().putBoolean("location-awareness-enabled", true).apply();
            if (alertDialog != null) alertDialog.dismiss();
            ActivityHelper.restartActivity(this);

        } else {

            // After a denial, shouldShowRequestPermissionRationale returns false when the user
            // chose not to be asked again, so a new request would show no prompt at all.
            final boolean permissionPermanentlyDenied = !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]);
            showLocationPermissionRationale(permissionPermanentlyDenied, requestCode);
        }
    }

    private void openFaq(View v) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("https://sampledev.example/faq.html"));
        try {
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No web browser found on your device.", Toast.LENGTH_LONG).show();
        }
    }

    private void openProAppInStore(final View v) {
        final String appPackageName = "valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market";
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    private void handleLocationPermissionEnable(final boolean permissionPermanentlyDenied, final int LOCATION_PERMISSION_REQUEST_CODE, final DialogInterface dialog, int which) {
        // When permission is permanently denied, only the app details page in system settings can
        // grant it, so that screen is opened for this package.
        if (permissionPermanentlyDenied) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            requestLocationPermission(LOCATION_PERMISSION_REQUEST_CODE);
        }
    }

    private void handleLocationPermissionDecline(final int LOCATION_PERMISSION_REQUEST_CODE, final DialogInterface dialog, int which) {
        // Declining reverts whichever setting asked for permission: code 36 falls back to the
        // Light theme, any other code disables location awareness; the restart refreshes every
        // summary.
        if (LOCATION_PERMISSION_REQUEST_CODE == 36) prefs.edit().putString("current-theme-chosen", "Light").apply(); else prefs.edit().putBoolean("location-awareness-enabled", false).apply();

        alertDialog.dismiss();
        ActivityHelper.restartActivity(this);
    }

    private void openAdvancedSettings(View v) {
        Intent intent = new Intent(this, AdvancedSettingsActivity.class);
        // Uses the shared code 1436, so an OK result from advanced settings also marks settings as
        // changed.
        startActivityForResult(intent, 1436);

    }

    private void showManageDataProInfo(View v) {
        ActivityHelper.showProDialog(SettingsActivity.this, alertDialog, "Pro feature", "Pro users have full backup and restore features available. They can also create spreadsheets for viewing their shift history data on a computer." + "\n\nPlease note that the Pro version is a separate app. Your data will not carry over to that version.");
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Open dialogs and balloon tips are dismissed whenever the screen leaves view, so they do
        // not outlive the activity window they belong to.
        if (alertDialog != null) alertDialog.dismiss();

        if (tooltipBalloon != null) tooltipBalloon.dismiss();
    }

}
