/*
 * Robolectric tests of the start screen. It lists the current shift's orders, or, when it is
 * launched with shift ids and a period string, the orders of those past shifts. Each test seeds
 * rows and then calls shownList, which marks the welcome flow done, runs the activity through
 * setup and waits for the list's cursor. rowText lays the list out so that its row views exist
 * before their texts are read. The menu checks idle the main looper first. The shift test restarts
 * the activity so that the menu reflects a shift saved from the setup screen.
 */
package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.data.TipTrackerContract.OrdersContract;
import valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Measuring and laying out at 1080 by 1920 is what makes the ListView create its row views;
     * without it getChildAt returns null. The position counts visible children, so it matches the
     * adapter position only while the list sits at its top.
     */
    static String rowText(ListView list, int position, int textViewId) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return ((TextView) list.getChildAt(position).findViewById(textViewId)).getText().toString();
    }

    /**
     * The preference is written before setup() so the activity sees it from creation. The wait
     * ends once the cursor adapter holds a cursor.
     */
    static ListView shownList(ActivityController<MainActivity> controller) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("user-completed-welcome-flow", true).apply();
        controller.setup();
        ListView list = controller.get().findViewById(R.id.orders_list_view);
        TestData.idleUntil(() -> ((CursorAdapter) list.getAdapter()).getCursor() != null);
        return list;
    }

    @Test
    public void listsTheCurrentShiftsOrders() {
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(OrdersContract.contentUri, TestData.order(1, 1000, 4.5, 0, "12 Main St"));
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(OrdersContract.contentUri, TestData.order(1, 2000, 6.0, 1, "40 Oak Ave"));

        ListView list = shownList(Robolectric.buildActivity(MainActivity.class));

        // Both orders are in shift 1, and the one inserted second is bound to row 0: its 6.0 tip
        // with payment value 1 reads as a credit tip, while the first order's address is on row 1.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("$6.00 credit tip", rowText(list, 0, R.id.main_list_item_tip_text_view));
        assertEquals("12 Main St", rowText(list, 1, R.id.main_list_item_address_text_view));
    }

    @Test
    public void listsTheOrdersOfTheGivenShifts() {
        TestData.insertDirectly("order_history", TestData.order(1, 1000, 2.0, 0, "1 First St"));
        TestData.insertDirectly("order_history", TestData.order(2, 2000, 3.0, 0, "2 Second St"));
        TestData.insertDirectly("order_history", TestData.order(3, 3000, 4.0, 2, "3 Third St"));
        // The extras limit the list to shifts 1 and 3, so shift 2's row is left out and the count
        // is 2. The period string also becomes the title.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("timePeriodString", "Jan 1 - Jan 3")
                .putExtra("shiftIdsArray", new String[]{"1", "3"});

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent);
        ListView list = shownList(controller);

        assertEquals(2, list.getAdapter().getCount());
        assertEquals("3 Third St", rowText(list, 0, R.id.main_list_item_address_text_view));
        assertEquals("$4.00 split tip", rowText(list, 0, R.id.main_list_item_tip_text_view));
        assertEquals("Jan 1 - Jan 3", controller.get().getTitle().toString());
    }

    static Menu shownMenu(MainActivity main) {
        ShadowLooper.idleMainLooper();
        return ((Toolbar) main.findViewById(R.id.top_toolbar)).getMenu();
    }

    @Test
    public void theMenuOffersStartOrEndShiftAsTheShiftStands() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        shownList(controller);
        MainActivity main = controller.get();
        assertTrue(shownMenu(main).findItem(R.id.start_shift_menu_item).isVisible());
        assertFalse(shownMenu(main).findItem(R.id.end_shift_menu_item).isVisible());

        shadowOf(main).clickMenuItem(R.id.start_shift_menu_item);
        ShiftSetupActivity setup = Robolectric.buildActivity(ShiftSetupActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        setup.findViewById(R.id.save_shift_details_button).performClick();
        // After the setup screen saves a shift, cycling the activity through pause to resume makes
        // it rebuild its state. The menu then swaps start for end, and edit stays hidden.
        controller.pause().stop().restart().start().resume();

        assertFalse(shownMenu(main).findItem(R.id.start_shift_menu_item).isVisible());
        assertTrue(shownMenu(main).findItem(R.id.end_shift_menu_item).isVisible());
        assertFalse(shownMenu(main).findItem(R.id.edit_shift_menu_item).isVisible());
    }

    @Test
    public void thePastShiftsListShowsNoDispatchControls() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("timePeriodString", "Jan 1 - Jan 3").putExtra("shiftIdsArray", new String[]{"1"});

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent);
        shownList(controller);

        // No orders are inserted, so the past-shift extras alone are what hide the add-tip button
        // and the current-order text.
        assertFalse(controller.get().findViewById(R.id.add_tip_button).isShown());
        assertFalse(controller.get().findViewById(R.id.current_order_text_view).isShown());
    }
}
