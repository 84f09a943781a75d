/*
 * Shows a crash screen for the CustomActivityOnCrash library. onCreate reads the library config
 * from the launching intent and finishes at once if there is none. Otherwise it wires a
 * restart-or-close button, an optional error-details dialog and a send-report button, then records
 * an app-has-just-crashed flag in preferences. Crash text is always taken from the intent through
 * getAllErrorDetailsFromIntent, for the details dialog, the clipboard copy and the emailed report.
 * The report path runs from the email button through showReportDialog, where the user types a
 * description, to sendCrashReport, which builds a mailto URI. reportDialog holds the latest report
 * dialog and is dismissed on stop or before a new one is built.
 */
package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;

import valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market.R;

import cat.ereza.customactivityoncrash.CustomActivityOnCrash;
import cat.ereza.customactivityoncrash.config.CaocConfig;

public class CustomErrorActivity extends AppCompatActivity {
    /**
     * Loaded in onCreate before the config check; sendCrashReport reads mileage-option-data from
     * it, and onCreate writes the crash flag through it.
     */
    SharedPreferences prefs;

    /**
     * Latest report dialog; it is replaced on each showReportDialog call and dismissed in onStop.
     */
    AlertDialog reportDialog;

    /**
     * Copies the full error text under a clipboard label; if the clipboard service is unavailable,
     * nothing is copied and no toast appears.
     */
    private void copyErrorDetails() {
        String errorInformation = CustomActivityOnCrash.getAllErrorDetailsFromIntent(this, getIntent());
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            ClipData clip = ClipData.newPlainText(
                    getString(R.string.customactivityoncrash_error_activity_error_details_clipboard_label),
                    errorInformation
            );
            clipboard.setPrimaryClip(clip);
            Toast.makeText(this, R.string.customactivityoncrash_error_activity_error_details_copied, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The View parameter is unused; the signature only lets this method be used as a
     * click-listener method reference.
     */
    private void onSendReportClicked(View view) {
        showReportDialog();
    }

    /**
     * Builds and launches a prefilled email; dialog and which are ignored. The version lookup
     * turns versionName "3.1" into the app name followed by " v3.1", or just the app name if the
     * package is not found.
     */
    private void sendCrashReport(EditText userDescriptionEditText, DialogInterface dialog, int which) {
        String crashLabel;
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            crashLabel = getString(R.string.app_name)
                    + " v"
                    + version;
        } catch (PackageManager.NameNotFoundException e) {
            crashLabel = getString(R.string.app_name);
        }

        String userDescription = userDescriptionEditText.getText().toString();
        String crashData = CustomActivityOnCrash.getAllErrorDetailsFromIntent(this, getIntent());
        // Read from current preferences rather than from the crash intent, defaulting to
        // configure_later when the key is unset.
        String mileageOptionData = "Mileage option data for current shift (not necessarily the shift that was being edited): "
                + prefs.getString("mileage-option-data", "configure_later");

        String bodyText = "User description:"
                + '\n'
                + userDescription
                + '\n'
                + '\n'
                + "Crash data:"
                + '\n'
                + crashData
                + '\n'
                + '\n'
                + "Mileage option data:"
                + '\n'
                + mileageOptionData;

        // Subject and body are passed through Uri.encode so newlines, spaces and ampersands in the
        // text do not break the query string; cc is left empty.
        String uriText = "mailto:"
                + "support@developer.example"
                + "?cc="
                + "&subject="
                + Uri.encode(crashLabel + " crash report")
                + "&body="
                + Uri.encode(bodyText);

        // ACTION_SENDTO with a mailto URI targets email apps; when none is installed startActivity
        // throws, and the catch shows a toast and triggers a short vibration through
        // ActivityHelper.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse(uriText));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No email app found on this device", Toast.LENGTH_LONG).show();
            ActivityHelper.vibrate(this, 100L);
        }
    }

    /**
     * Ignores its arguments and dismisses whatever dialog the field currently holds.
     */
    private void dismissReportDialog(DialogInterface dialog, int which) {
        reportDialog.dismiss();
    }

    private void showReportDialog() {
        // An existing dialog is dismissed first so repeated taps leave just one report dialog
        // open.
        if (reportDialog != null)
            reportDialog.dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // If the activity layout has no view with this ID, root is null and the layout is inflated
        // unattached, so the call returns the inflated layout itself.
        View sendCrashReportAlertDialogView = LayoutInflater.from(this).inflate(
                R.layout.send_crash_report_alert_dialog,
                findViewById(R.id.send_crash_report_dialog_root_layout)
        );

        EditText userDescriptionEditText = sendCrashReportAlertDialogView.findViewById(R.id.user_description_edit_text);

        // The lambda captures the EditText, so the description is read when Send is pressed, not
        // when the dialog is built.
        builder.setPositiveButton(
                "Send",
                (dialog, which) -> sendCrashReport(userDescriptionEditText, dialog, which)
        );

        builder.setNegativeButton(
                "Cancel",
                (dialog, which) -> dismissReportDialog(dialog, which)
        );

        builder.setTitle("Send crash report");

        builder.setView(sendCrashReportAlertDialogView);

        reportDialog = builder.create();
        // Window styling is applied after create and before show, while the enter-key hook is
        // attached only after show.
        ActivityHelper.styleDialogWindow(reportDialog, this);
        reportDialog.show();
        ActivityHelper.setEnterSubmitsDialog(userDescriptionEditText, reportDialog);
    }

    @Override
    @SuppressLint("PrivateResource")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fall back to an AppCompat theme when the current theme lacks the checked attribute
        TypedArray array = obtainStyledAttributes(R.styleable.AppCompatTheme);
        // If the current theme lacks windowActionBar, an AppCompat theme is set before
        // setContentView so the layout can still inflate.
        if (!array.hasValue(R.styleable.AppCompatTheme_windowActionBar))
            setTheme(R.style.Theme_AppCompat_Light_DarkActionBar);
        array.recycle();

        setContentView(R.layout.activity_custom_on_crash_screen);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        final Button restartButton = findViewById(R.id.customactivityoncrash_error_activity_restart_button);

        // Get the restart app logic from the config
        final CaocConfig config = CustomActivityOnCrash.getConfigFromIntent(getIntent());

        // Without a config, the screen cannot choose between restart and close, so it finishes at
        // once, and the crash flag at the end of onCreate is never written.
        if (config == null) {
            finish();
            return;
        }

        // Restart is offered only when the config enables it and names an activity; for example, a
        // config with the flag on but no restart class falls to the close branch.
        if (config.isShowRestartButton() && config.getRestartActivityClass() != null) {
            // Button restarts the app
            restartButton.setText(R.string.customactivityoncrash_error_activity_restart_app);
            restartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CustomActivityOnCrash.restartApplication(CustomErrorActivity.this, config);
                }
            });
        } else {
            // Otherwise the button just closes the app
            restartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CustomActivityOnCrash.closeApplication(CustomErrorActivity.this, config);
                }
            });
        }

        final Button detailsButton = findViewById(R.id.customactivityoncrash_error_activity_more_info_button);
        // When details are disabled, the button is hidden rather than left on screen without a
        // listener.
        if (config.isShowErrorDetails()) {
            detailsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(CustomErrorActivity.this);
                    dialogBuilder.setTitle(R.string.customactivityoncrash_error_activity_error_details_title);
                    dialogBuilder.setMessage(CustomActivityOnCrash.getAllErrorDetailsFromIntent(CustomErrorActivity.this, getIntent()));
                    // A null listener still closes the dialog, because AlertDialog buttons dismiss
                    // it by default.
                    dialogBuilder.setPositiveButton(R.string.customactivityoncrash_error_activity_error_details_close, null);
                    dialogBuilder.setNeutralButton(R.string.customactivityoncrash_error_activity_error_details_copy, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            copyErrorDetails();
                        }
                    });
                    // The message TextView exists only after the dialog is shown, so it is looked
                    // up after show().
                    AlertDialog dialog = dialogBuilder.show();
                    TextView textView = dialog.findViewById(android.R.id.message);
                    if (textView != null) {
                        // getDimension returns pixels, so the unit is COMPLEX_UNIT_PX to avoid
                        // scaling the size a second time.
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.customactivityoncrash_error_activity_error_details_text_size));
                    }
                }
            });
        } else {
            detailsButton.setVisibility(View.GONE);
        }

        Button emailButton = findViewById(R.id.customactivityoncrash_error_activity_email_button);
        emailButton.setOnClickListener(this::onSendReportClicked);

        // A null drawable ID leaves whatever image the layout already defines.
        Integer defaultErrorActivityDrawableId = config.getErrorDrawable();
        ImageView errorImageView = findViewById(R.id.customactivityoncrash_error_activity_image);

        if (defaultErrorActivityDrawableId != null) {
            errorImageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), defaultErrorActivityDrawableId, getTheme()));
        }

        // Remember that the app has just crashed
        prefs.edit().putBoolean("app-has-just-crashed", true).apply();
    }

    @Override
    protected void onStop() {
        // Closing the report dialog here keeps its window from staying attached after the activity
        // stops.
        if (reportDialog != null)
            reportDialog.dismiss();
        super.onStop();
    }
}
