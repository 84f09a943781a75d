/*
 * Tests voice entry on the start screen. A click on the voice button starts the speech recognizer
 * for a result; the test returns recognized text the way Android does, and the activity splits it
 * at commas into addresses, unit numbers, a price and an amount received. What is heard fills
 * numbered address slots in the default preferences. When an amount received is heard, an order
 * row is saved instead. Before each test, the welcome flow is marked done and RECORD_AUDIO is
 * granted before MainActivity is built. The first test revokes that permission to exercise the
 * request path.
 */
package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.speech.RecognizerIntent;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.data.TipTrackerContract.OrdersContract;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.data.TipTrackerContract.VoiceCorrectionsContract;
import valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market.R;

/** Orders entered by voice on the start screen, through the device's speech recognizer. */
@RunWith(RobolectricTestRunner.class)
public class VoiceEntryTest {
    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    MainActivity activity;

    @Before
    public void startScreen() {
        preferences.edit().putBoolean("user-completed-welcome-flow", true).apply();
        // Granted before the activity exists, so in most tests the first click goes straight to
        // the recognizer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Hands the recognizer's text back the way Android does. */
    void recognize(String heard) {
        // Click, take the recognizer intent the activity started, then deliver RESULT_OK with an
        // EXTRA_RESULTS list whose first entry is the heard text.
        activity.findViewById(R.id.voice_entry_button).performClick();
        ShadowActivity.IntentForResult recognizer = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(recognizer.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(heard, "other guess"))));
    }

    @Test
    public void heardAddressesFillTheSlotsWithCorrectionsAndTheCurrentOrdersPrice() {
        // With the permission denied, the click asks for RECORD_AUDIO instead of starting the
        // recognizer; the test then grants it and calls onRequestPermissionsResult itself, after
        // which the recognizer intent is started.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // This stored delay is passed to the recognizer as the silence length extra, read back
        // below as 1500L.
        preferences.edit().putInt("delay-for-speech-recognizer-in-millis", 1500).apply();
        ContentValues correction = new ContentValues();
        correction.put("original", "mane");
        correction.put("replacement", "Main");
        // With "mane" corrected to "Main", the heard "12 mane St" becomes "12 Main St" in slot 1.
        activity.getContentResolver().insert(VoiceCorrectionsContract.contentUri, correction);
        // A past order with coordinates: the heard "40 Oak Ave" is matched to it, so slot 2 takes
        // its full address "40 Oak Ave, Springfield", its latitude as the string "40.5" and
        // geocode status 0, while slot 1 has status 1.
        ContentValues pastOrder = TestData.order(1, 1000, 4.0, 0, "40 Oak Ave, Springfield");
        pastOrder.put("latitude", 40.5);
        pastOrder.put("longitude", -74.25);
        TestData.insertDirectly("order_history", pastOrder);

        activity.findViewById(R.id.voice_entry_button).performClick();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult recognizer = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.intent.getAction());
        assertEquals(1500L, recognizer.intent.getLongExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 0));
        // Trace: "12 mane St unit 4" gives slot 1 the address "12 Main St" and unit "4"; "40 Oak
        // Ave" gives slot 2; "price equals 22.50" is stored for slot 1 as "22.5".
        shadowOf(activity).receiveResult(recognizer.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("12 mane St unit 4, 40 Oak Ave, price equals 22.50"))));

        // Two addresses were heard, so the count of orders taken at once becomes 2.
        assertEquals(2, preferences.getInt("orders-taken-at-once-total-value", 1));
        assertEquals("12 Main St", preferences.getString("user-selected-address1", ""));
        assertEquals("4", preferences.getString("user-selected-unit-number1", ""));
        assertEquals(1, preferences.getInt("user-selected-geocode-status1", 0));
        assertEquals("40 Oak Ave, Springfield", preferences.getString("user-selected-address2", ""));
        assertEquals("40.5", preferences.getString("user-selected-latitude2", ""));
        assertEquals(0, preferences.getInt("user-selected-geocode-status2", 1));
        assertEquals("22.5", preferences.getString("user-selected-order-price-credit1", ""));
    }

    @Test
    public void anAmountReceivedSavesTheCurrentOrderWithTheTipBeyondItsPrice() {
        // Trace: price 20 and amount received 25 give a tip of 25 - 20 = 5, saved with the order
        // in the current orders table.
        recognize("40 Oak Ave, price equals 20, amount received equals 25");

        try (Cursor rows = activity.getContentResolver().query(OrdersContract.contentUri, null, null, null, null)) {
            rows.moveToFirst();
            assertEquals("40 Oak Ave", rows.getString(rows.getColumnIndexOrThrow("address")));
            assertEquals(5.0, rows.getDouble(rows.getColumnIndexOrThrow("tipAmount")), 0.001);
            assertEquals(20.0, rows.getDouble(rows.getColumnIndexOrThrow("orderPriceAmountPaidInCredit")), 0.001);
        }
    }

    @Test
    public void aResultWithNothingUsableChangesNothing() {
        // Every piece is blank or a bare number, so nothing is usable: a toast is shown and no
        // address slot or order count is written.
        recognize(" , 42 , ");

        assertEquals("No address or amount was heard", ShadowToast.getTextOfLatestToast());
        assertFalse(preferences.contains("user-selected-address1"));
        assertFalse(preferences.contains("orders-taken-at-once-total-value"));
    }
}
