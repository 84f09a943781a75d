/*
 * Robolectric tests that walk the first-run welcome flow through its buttons and check what it
 * leaves in the store-address content provider and the default shared preferences. Each test
 * starts from firstStart, which lets MainActivity finish and builds WelcomeFlowActivity from the
 * intent MainActivity started, so every test begins on the flow's first page. The tests then press
 * the right and left buttons, deliver a picker result or press back. Each test ends either with
 * assertMainOpened or with checks that the flow stayed open. A second right-button press within
 * one test goes through clickRightAgain, because the button drops quick repeats.
 */
package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.welcome_flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.MainActivity;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.data.TipTrackerContract.StoreAddressContract;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.place_pickers.CustomAutoCompleteActivity;
import valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market.R;

@RunWith(RobolectricTestRunner.class)
public class WelcomeFlowActivityTest {
    /**
     * These are the default preferences the flow is expected to write, so the assertions read its
     * keys straight from here.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /** Starts the app as on its first start and opens the screen that the start screen hands on to. */
    static WelcomeFlowActivity firstStart() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // On a first start MainActivity is expected to hand off to the flow and finish at once
        // rather than show itself.
        assertTrue(main.isFinishing());
        // Building the flow from the intent MainActivity started gives it that intent's extras, as
        // a real launch would.
        return Robolectric.buildActivity(WelcomeFlowActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** The right button ignores a second click within half a second of the last. */
    static void clickRightAgain(WelcomeFlowActivity flow) throws InterruptedException {
        // Sleeping 510 ms, a little over the half-second window, keeps the click from landing on
        // the window's edge. This is real wall-clock time, so each call adds that much to a test.
        Thread.sleep(510);
        flow.findViewById(R.id.right_button).performClick();
    }

    /** Checks that the flow opened the start screen, which now stays. */
    static void assertMainOpened(WelcomeFlowActivity flow) {
        Intent main = shadowOf(flow).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Together these two flags make MainActivity the root of a fresh task, so pressing back
        // from it cannot return to the finished flow.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags());
        // Unlike in firstStart, a MainActivity built from this intent must not finish, which shows
        // the welcome flow now counts as done.
        assertFalse(Robolectric.buildActivity(MainActivity.class, main).setup().get().isFinishing());
    }

    static int storeRows() {
        // A null projection and selection count every row of the store table. Try-with-resources
        // closes the cursor even if getCount throws.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(StoreAddressContract.contentUri, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void firstStartShowsTheWelcomeFlow() {
        WelcomeFlowActivity flow = firstStart();

        // The first page has nothing to go back to, so only the right button, labelled Next, is
        // shown.
        assertEquals("Next", ((Button) flow.findViewById(R.id.right_button)).getText().toString());
        assertEquals(View.INVISIBLE, flow.findViewById(R.id.left_button).getVisibility());
    }

    @Test
    public void choosingAStoreAndAMileageOptionSavesThemAndOpensMain() throws Exception {
        WelcomeFlowActivity flow = firstStart();
        // The first click moves from the welcome page to the store page, where the right button
        // opens the place picker.
        flow.findViewById(R.id.right_button).performClick();
        assertEquals("Choose\nstore address", ((Button) flow.findViewById(R.id.right_button)).getText().toString());
        // Without the wait, this second click would fall inside the guard window and be dropped,
        // so no picker would start.
        clickRightAgain(flow);
        ShadowActivity.IntentForResult picker = shadowOf(flow).getNextStartedActivityForResult();
        assertEquals(CustomAutoCompleteActivity.class.getName(), picker.intent.getComponent().getClassName());
        // receiveResult answers the started intent with that intent's own request code, so the
        // flow handles this as the picker's reply. The flow reads the address and coordinates from
        // these extras.
        shadowOf(flow).receiveResult(picker.intent, Activity.RESULT_OK, new Intent()
                .putExtra("addressString", "12 Main St, Springfield").putExtra("latitude", 39.78).putExtra("longitude", -89.65));

        flow.findViewById(R.id.pay_per_delivery_front_layout).performClick();
        ((EditText) flow.findViewById(R.id.pay_per_delivery_edit_text)).setText("1.50");
        // On the mileage page the right button acts as Done, so this click saves both choices and
        // ends the flow.
        clickRightAgain(flow);

        try (Cursor store = RuntimeEnvironment.getApplication().getContentResolver()
                .query(StoreAddressContract.contentUri, null, null, null, null)) {
            assertTrue(store.moveToFirst());
            assertEquals("12 Main St, Springfield", store.getString(store.getColumnIndexOrThrow("storeAddressText")));
            // The saved row id must match the inserted row's _id, so later reads can find the
            // current store.
            assertEquals(store.getLong(store.getColumnIndexOrThrow("_id")), prefs.getLong("current-store-row-id", -1));
        }
        assertEquals(1, prefs.getInt("number-of-store-addresses", 0));
        assertEquals("12 Main St, Springfield", prefs.getString("store-address", ""));
        // The doubles 39.78 and -89.65 are kept as strings, since getString would fail on a stored
        // float.
        assertEquals("39.78", prefs.getString("current-store-latitude", ""));
        assertEquals("-89.65", prefs.getString("current-store-longitude", ""));
        // The option name and the typed amount are joined by a comma: pay_per_delivery and 1.50
        // give pay_per_delivery,1.50.
        assertEquals("pay_per_delivery,1.50", prefs.getString("mileage-option-data", ""));
        assertTrue(prefs.getBoolean("user-completed-welcome-flow", false));
        assertMainOpened(flow);
    }

    @Test
    public void skippingLeavesNoStoreAndSetsTheDefaultOption() {
        WelcomeFlowActivity flow = firstStart();
        flow.findViewById(R.id.right_button).performClick();
        // On the store page the left button skips the store and moves to the mileage page, whose
        // right button then reads Done.
        flow.findViewById(R.id.left_button).performClick();
        assertEquals("Done", ((Button) flow.findViewById(R.id.right_button)).getText().toString());
        flow.findViewById(R.id.left_button).performClick();

        assertEquals(0, storeRows());
        assertFalse(prefs.contains("number-of-store-addresses"));
        // With no option chosen, the flow falls back to pay per delivery at 0.00.
        assertEquals("pay_per_delivery,0.00", prefs.getString("mileage-option-data", ""));
        assertMainOpened(flow);
    }

    @Test
    public void backFromTheMileagePageForgetsTheChosenStore() {
        WelcomeFlowActivity flow = firstStart();
        flow.findViewById(R.id.right_button).performClick();
        // This calls onActivityResult directly with request code 1442 and only an address,
        // standing in as the picker's reply. It is expected to move the flow on to the mileage
        // page with a store chosen.
        flow.onActivityResult(1442, Activity.RESULT_OK, new Intent().putExtra("addressString", "12 Main St"));

        // Back returns to the store page, and the two left clicks skip the store and the option.
        // No rows afterwards shows that the store picked before back was dropped.
        flow.onBackPressed();
        flow.findViewById(R.id.left_button).performClick();
        flow.findViewById(R.id.left_button).performClick();

        assertEquals(0, storeRows());
        assertMainOpened(flow);
    }

    @Test
    public void doneWithAnIncompleteOptionShowsTheBalloonAndStays() throws Exception {
        WelcomeFlowActivity flow = firstStart();
        flow.findViewById(R.id.right_button).performClick();
        flow.findViewById(R.id.left_button).performClick();
        // Dual rates gets only its short rate, which leaves the option incomplete.
        flow.findViewById(R.id.dual_rates_front_layout).performClick();
        ((EditText) flow.findViewById(R.id.dual_rates_short_edit_text)).setText("1");

        clickRightAgain(flow);
        // This runs what the click posted to the main looper, so the balloon's state can be
        // checked.
        ShadowLooper.idleMainLooper();

        // Together the checks below show that Done was refused: the activity is not finishing,
        // nothing was started and the completion flag is unset.
        assertTrue(flow.balloon.isShowing());
        assertFalse(flow.isFinishing());
        assertNull(shadowOf(flow).getNextStartedActivity());
        assertFalse(prefs.getBoolean("user-completed-welcome-flow", false));
    }
}
