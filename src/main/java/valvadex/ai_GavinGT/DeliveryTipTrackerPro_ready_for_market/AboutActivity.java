/*
 * Shows the About screen. It applies the saved theme, builds a version label from the installed
 * package and wires five clickable rows. The rows open a website, compose a support email, open a
 * privacy page in WebViewActivity, show update notes through ActivityHelper, or show a credits
 * dialog. versionLabel is set in onCreate before any row is wired, so sendEmail can always use it
 * in the subject. Dialogs built here are tracked in aboutDialog, which is dismissed before a new
 * one is built and again in onStop.
 */
package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market.R;

public class AboutActivity extends AppCompatActivity {
    /**
     * Default shared preferences, loaded first in onCreate for the theme helper and later handed
     * to the update-notes helper.
     */
    SharedPreferences prefs;
    /**
     * Built once in onCreate; for example versionName "2.0" with versionCode 15 gives "v2.0 (15)".
     * It falls back to the app name when the package lookup fails.
     */
    String versionLabel;

    /**
     * Latest dialog built by showLicensesDialog; it is also passed to the update-notes helper and
     * closed in onStop.
     */
    AlertDialog aboutDialog;

    /**
     * The View parameter is unused; it only lets this method serve as an OnClickListener method
     * reference.
     */
    private void openWebsite(View view) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://developer.example/"));
        try {
            // With no app able to handle ACTION_VIEW, startActivity throws; the catch turns that
            // into a toast instead of a crash.
            startActivity(browserIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No web browser found on your device.", Toast.LENGTH_LONG).show();
        }
    }

    private void sendEmail(View view) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@developer.example", null));
        // The subject is the app name plus versionLabel, so support mail identifies the installed
        // build.
        intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name) + " " + versionLabel);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@developer.example"});
        // ACTION_SENDTO with a mailto URI restricts candidates to email apps, and the chooser lets
        // the user pick one.
        startActivity(Intent.createChooser(intent, "Send email"));
    }

    private void openPrivacyPolicy(View view) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("url", "https://developer.example/privacy-policy.html");
        startActivity(intent);
    }

    private void showUpdateDialog(View view) {
        ActivityHelper.showUpdateNotesDialog(prefs, this, aboutDialog, false);
    }

    private void onThanksClicked(View view) {
        showLicensesDialog();
    }

    private void showLicensesDialog() {
        // Any earlier dialog is closed first, so repeated taps do not stack dialogs.
        if (aboutDialog != null)
            aboutDialog.dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage("This app uses the following third-party libraries. I'd like to thank these creators for their generous open-source contributions:"
                + "\n"
                + "\nMPAndroidChart by Sam Porter"
                + "\n"
                + "\nSwitchButton by rivertide"
                + "\n"
                + "\nCustomActivityOnCrash by Pablo Serrano Gil"
                + "\n"
                + "\nsunrisesunsetlib-java by Tom Hadley"
                + "\n"
                + "\njoda-time-android by Chris Walton"
                + "\n"
                + "\nSublimePicker by Ravi Menon"
                + "\n"
                + "\nlibphonenumber-android by Ivan Petrov"
                + "\n"
                + "\nSpeechRecognitionView by Oleg Sidorov"
                + "\n"
                + "\nCountryCodePicker by Anil K. Shah"
                + "\n"
                + "\nMaterialDateRangePicker by Arjun"
                + "\n"
                + "\nBalloon by Minho Park");

        builder.setTitle("Special thanks");

        builder.setPositiveButton(
                "Dismiss",
                (dialog, which) -> dialog.dismiss()
        );

        // The field keeps the new dialog so onStop and the next call can dismiss it.
        aboutDialog = builder.create();
        aboutDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // prefs is read ahead of super.onCreate because the theme helper on the next line needs
        // it.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Apply theme before super.onCreate
        ActivityHelper.applyThemePreference(prefs);
        super.onCreate(savedInstanceState);
        ActivityHelper.applyStatusAndNavBarStyle(this);

        setContentView(R.layout.activity_about);

        setTitle("About");
        Toolbar toolbar = findViewById(R.id.top_toolbar);
        setSupportActionBar(toolbar);
        // Enables the Up arrow on the toolbar that was just installed as the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Populate version number
        try {
            // Flag 0 requests no extra package details; only versionName and versionCode are read.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionLabel = "v" + packageInfo.versionName + " (" + packageInfo.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            versionLabel = getString(R.string.app_name);
        }

        ((TextView) findViewById(R.id.version_number_text_view)).setText(versionLabel);

        // Each row gets a method reference matching OnClickListener; every row ID must exist in
        // activity_about, or findViewById returns null and the call throws.
        findViewById(R.id.developer_about_linear_layout).setOnClickListener(this::openWebsite);
        findViewById(R.id.email_about_linear_layout).setOnClickListener(this::sendEmail);
        findViewById(R.id.privacy_about_linear_layout).setOnClickListener(this::openPrivacyPolicy);
        findViewById(R.id.update_about_linear_layout).setOnClickListener(this::showUpdateDialog);
        findViewById(R.id.thanks_about_linear_layout).setOnClickListener(this::onThanksClicked);
    }

    @Override
    protected void onStop() {
        // Closing the dialog here keeps its window from staying attached after the activity stops.
        if (aboutDialog != null)
            aboutDialog.dismiss();
        super.onStop();
    }
}
