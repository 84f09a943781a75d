/*
 * Robolectric tests that reach the transactions screen through the start screen's menu and drive
 * it: adding, editing and deleting an earnings adjustment and a cash drop, refusing an amount that
 * is not a number, and editing a past shift's history. The helpers are meant to be used in order:
 * open, then the add button or pickFromPopup, then fillDialog and submit, then shown before
 * reading rows. They share two stores with the activity. Running totals are read from the default
 * SharedPreferences held in prefs, and rows are read back through the content resolver with
 * adjustment.
 */
package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.data.TipTrackerContract;
import valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market.R;

@RunWith(RobolectricTestRunner.class)
public class TransactionActivityTest {
    /**
     * The same default preferences the activity writes its running totals to, read back by key in
     * addEditAndDelete.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /** Opens the transactions through the start screen's menu, as started with the given extras. */
    private static TransactionActivity open(Intent mainIntent) {
        // Written before MainActivity is built, so the start screen's setup already sees a
        // completed welcome flow.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("user-completed-welcome-flow", true).apply();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        // The transactions screen is built from the intent the menu click started, so extras on
        // mainIntent reach it only through MainActivity; pastShiftsShowAndEditTheirHistory relies
        // on this for its title and shift ids.
        shadowOf(main).clickMenuItem(R.id.transactions_menu_item);
        TransactionActivity transactions = Robolectric.buildActivity(TransactionActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // Returns only once the activity's loaded field is true, so callers never read a list that
        // is still filling.
        TestData.idleUntil(() -> transactions.loaded);
        return transactions;
    }

    private static AlertDialog fillDialog(String amount, String notes) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.transaction_amount_edit_text)).setText(amount);
        ((EditText) dialog.findViewById(R.id.transaction_notes_edit_text)).setText(notes);
        return dialog;
    }

    private static void submit(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Waits for the list to hold the given number of rows and lays it out. */
    private static RecyclerView shown(RecyclerView list, int rows) {
        // RecyclerView creates no child views until it is measured and laid out, so without the
        // fixed 1080x1920 pass getChildAt(0) in the callers would return null.
        TestData.idleUntil(() -> list.getAdapter().getItemCount() == rows);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static void pickFromPopup(RecyclerView list, int popupItemId) {
        // Always long-clicks the first row; each caller has exactly one row on screen at that
        // point.
        list.getChildAt(0).performLongClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(popupItemId).performClick();
    }

    /**
     * The caller owns the cursor; when no row matches, moveToFirst fails and getCount is 0, which
     * is what the delete checks rely on.
     */
    private static Cursor adjustment(long id) {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                TipTrackerContract.AdjustmentsContract.contentUri, null, "_id=?", new String[]{String.valueOf(id)}, null);
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * Adds, edits and deletes one transaction on the given tab, checking the row, the tab's total and
     * that the emptied tab shows its empty view again.
     */
    private void addEditAndDelete(TransactionActivity transactions, int tab, RecyclerView list, String totalKey, int emptyViewId) {
        // The tab index also sets the category the new row gets (checked at the category
        // assertion) and selects which list the add button fills.
        transactions.pager.setCurrentItem(tab);
        transactions.findViewById(R.id.transaction_activity_fab).performClick();
        // Traces the formatting: the amount -12.5 is shown as "$-12.50", and the stored total
        // parses back to -12.5.
        submit(fillDialog("-12.5", "tolls"));
        assertEquals("$-12.50", ((TextView) shown(list, 1).getChildAt(0).findViewById(R.id.amount_text_view)).getText().toString());
        assertEquals(-12.5, Double.parseDouble(prefs.getString(totalKey, "0")), 0);

        pickFromPopup(list, R.id.edit_transaction_popup_window_text_view);
        submit(fillDialog("20", "bonus"));
        // Expects the row made on tab t to have _id 1+t: 1 for the adjustment and 2 for the cash
        // drop made afterwards in the same test.
        try (Cursor row = adjustment(1 + tab)) {
            assertEquals(20.0, row.getDouble(row.getColumnIndexOrThrow("adjustmentAmount")), 0);
            assertEquals("bonus", row.getString(row.getColumnIndexOrThrow("adjustmentNotes")));
            assertEquals(tab, row.getInt(row.getColumnIndexOrThrow("category")));
        }
        // The edit replaces the old amount rather than adding to it: the total goes from -12.5 to
        // "20.00", not 7.50.
        assertEquals("20.00", prefs.getString(totalKey, null));

        // The list is laid out again because the edit reloads its rows, and the row view laid out
        // before may no longer be the current child.
        pickFromPopup(shown(list, 1), R.id.delete_transaction_popup_window_text_view);
        // The latest dialog is now the delete confirmation; its positive button confirms the
        // delete.
        submit((AlertDialog) ShadowDialog.getLatestDialog());
        shown(list, 0);
        assertEquals(0, adjustment(1 + tab).getCount());
        assertEquals("0.00", prefs.getString(totalKey, null));
        assertEquals(View.VISIBLE, transactions.findViewById(emptyViewId).getVisibility());
    }

    @Test
    public void addsEditsAndDeletesAnAdjustmentAndACashDrop() {
        // Both tabs run in one activity one after the other, so the cash-drop pass starts after
        // the adjustment pass has emptied its own tab.
        TransactionActivity transactions = open(new Intent());

        addEditAndDelete(transactions, 0, transactions.earningsRecycler, "current-earnings-adjustments-value",
                R.id.transaction_log_activity_earnings_adjustments_empty_view);
        addEditAndDelete(transactions, 1, transactions.cashDropsRecycler, "current-cash-drops-value",
                R.id.transaction_log_activity_cash_drops_empty_view);
    }

    @Test
    public void anAmountThatIsNotANumberIsRefused() {
        TransactionActivity transactions = open(new Intent());
        transactions.findViewById(R.id.transaction_activity_fab).performClick();
        // "-" alone parses as no number, so nothing valid has been entered.
        AlertDialog dialog = fillDialog("-", "");

        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // performClick still runs the click listener of a disabled button, so this also exercises
        // the activity's own refusal: a snackbar message and no row written.
        submit(dialog);
        assertEquals("No transaction amount entered",
                ((TextView) transactions.findViewById(R.id.snackbar_text)).getText().toString());
        assertEquals(0, adjustment(1).getCount());
    }

    @Test
    public void pastShiftsShowAndEditTheirHistory() {
        // Two history rows, for shifts 2 and 5, each with an amount equal to its shift id (2 and
        // 5) and a timestamp of 1000 times that id.
        for (long shift : new long[]{2, 5}) {
            ContentValues row = new ContentValues();
            row.put("shiftID", shift);
            row.put("timestamp", 1000 * shift);
            row.put("adjustmentAmount", shift);
            row.put("category", 0);
            TestData.insertDirectly("adjustment_history", row);
        }
        // Only shift 5 is selected, so the earnings list below is expected to hold exactly one
        // row, the one with amount 5.
        TransactionActivity transactions = open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("timePeriodString", "Jan 5").putExtra("shiftIdsArray", new String[]{"5"}));

        assertEquals("Jan 5", transactions.getTitle().toString());
        // For a past period the add button is not shown; rows can only be edited.
        assertFalse(transactions.findViewById(R.id.transaction_activity_fab).isShown());
        pickFromPopup(shown(transactions.earningsRecycler, 1), R.id.edit_transaction_popup_window_text_view);
        submit(fillDialog("7", "corrected"));
        // A past shift's edit is written to the adjustment history table, so it is read back
        // through that contract's URI filtered to shift 5.
        try (Cursor edited = RuntimeEnvironment.getApplication().getContentResolver().query(
                TipTrackerContract.AdjustmentHistoryContract.contentUri, null, "shiftID=5", null, null)) {
            edited.moveToFirst();
            assertEquals(7.0, edited.getDouble(edited.getColumnIndexOrThrow("adjustmentAmount")), 0);
        }
    }
}
