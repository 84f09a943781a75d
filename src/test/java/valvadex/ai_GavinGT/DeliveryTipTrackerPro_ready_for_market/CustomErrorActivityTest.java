package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import cat.ereza.customactivityoncrash.CustomActivityOnCrash;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.security.Permission;

import valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market.R;

@RunWith(RobolectricTestRunner.class)
public class CustomErrorActivityTest {
    /** The crash handler ends the process with System.exit; here that exit is refused instead. */
    @Before
    @SuppressWarnings("removal")
    public void refuseProcessExit() {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
    }

    @After
    @SuppressWarnings("removal")
    public void allowProcessExit() {
        System.setSecurityManager(null);
    }

    private static void runRefusingExit(Runnable action) {
        try {
            action.run();
        } catch (SecurityException expected) {
            // the handler tried to end the process
        }
    }

    @Test
    public void crashOpensErrorScreenWithRestartAndDetails() {
        Application app = RuntimeEnvironment.getApplication();
        // an earlier test's application keeps the handler installed: install it for this one
        Thread.setDefaultUncaughtExceptionHandler(null);
        CustomActivityOnCrash.install(app);
        runRefusingExit(() -> Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(Thread.currentThread(), new IllegalStateException("boom in test")));

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(CustomErrorActivity.class.getName(), started.getComponent().getClassName());
        CustomErrorActivity activity = Robolectric.buildActivity(CustomErrorActivity.class, started).setup().get();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("app-has-just-crashed", false));

        activity.findViewById(R.id.customactivityoncrash_error_activity_more_info_button).performClick();
        AlertDialog details = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = details.findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("boom in test"));
        details.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("boom in test"));

        Button restart = activity.findViewById(R.id.customactivityoncrash_error_activity_restart_button);
        assertEquals(app.getString(R.string.customactivityoncrash_error_activity_restart_app), restart.getText().toString());
        runRefusingExit(restart::performClick);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
