/*
 * Tests the app's content provider directly through the ContentResolver, with no screen involved.
 * Orders are inserted, read, updated and deleted through row URIs; values out of range are refused
 * with IllegalArgumentException on insert and update. History rows are read from their own tables,
 * and placeholder text is refused for a customer's phone number and a note's address. A voice
 * correction whose original differs from an existing one only in case is refused with
 * SQLException.
 */
package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.TestData;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.data.TipTrackerContract.AddressNotesContract;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.data.TipTrackerContract.AdjustmentHistoryContract;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.data.TipTrackerContract.CustomersContract;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.data.TipTrackerContract.OrderHistoryContract;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.data.TipTrackerContract.OrdersContract;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.data.TipTrackerContract.ShiftMetadataContract;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.data.TipTrackerContract.VoiceCorrectionsContract;

@RunWith(RobolectricTestRunner.class)
public class TipProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Reads the tip of the single row at a row URI, requesting only that column so it sits at
     * index 0.
     */
    private double tipOf(Uri uri) {
        try (Cursor cursor = resolver.query(uri, new String[]{"tipAmount"}, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getDouble(0);
        }
    }

    @Test
    public void ordersInsertQueryUpdateDelete() {
        // The returned row URI is what the update and delete below act on.
        Uri first = resolver.insert(OrdersContract.contentUri, TestData.order(1, 1000, 3.5, 0, "12 Main St"));
        resolver.insert(OrdersContract.contentUri, TestData.order(1, 2000, 5.0, 1, "40 Oak Ave"));
        assertNotNull(first);
        assertEquals(3.5, tipOf(first), 0.001);

        ContentValues change = new ContentValues();
        change.put("tipAmount", 7.25);
        // Updating through the row URI with no selection changes exactly that one row.
        assertEquals(1, resolver.update(first, change, null, null));
        assertEquals(7.25, tipOf(first), 0.001);

        assertEquals(1, resolver.delete(first, null, null));
        try (Cursor cursor = resolver.query(OrdersContract.contentUri, null, null, null, null)) {
            // Of the two orders inserted, only the second remains.
            assertEquals(1, cursor.getCount());
        }
    }

    @Test
    public void orderValuesAreValidatedOnInsertAndUpdate() {
        // Each of these inserts is refused: shift 0, payment value 4 and 13 orders taken at once.
        ContentValues noShift = TestData.order(0, 1000, 3, 0, "12 Main St");
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(OrdersContract.contentUri, noShift));
        ContentValues badPayment = TestData.order(1, 1000, 3, 4, "12 Main St");
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(OrdersContract.contentUri, badPayment));
        ContentValues tooManyOrders = TestData.order(1, 1000, 3, 0, "12 Main St");
        tooManyOrders.put("ordersTakenAtOnceTotalValue", 13);
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(OrdersContract.contentUri, tooManyOrders));

        Uri uri = resolver.insert(OrdersContract.contentUri, TestData.order(1, 1000, 3, 0, "12 Main St"));
        ContentValues badGeocode = new ContentValues();
        badGeocode.put("geocodeStatus", 5);
        // Validation also runs on update: geocode status 5 is refused for an existing row.
        assertThrows(IllegalArgumentException.class, () -> resolver.update(uri, badGeocode, null, null));

        ContentValues metadata = new ContentValues();
        metadata.put("startTime", -1L);
        // A negative start time is refused for shift metadata as well.
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(ShiftMetadataContract.contentUri, metadata));
    }

    @Test
    public void historyRowsAreReadFromTheirOwnTables() {
        // Written straight into the current orders table, so the history query below can only pass
        // if it reads order_history.
        TestData.insertDirectly("orders", TestData.order(2, 1000, 1.0, 0, "1 Current St"));
        long historyId = TestData.insertDirectly("order_history", TestData.order(1, 500, 9.0, 0, "9 Past St"));
        assertEquals(9.0, tipOf(ContentUris.withAppendedId(OrderHistoryContract.contentUri, historyId)), 0.001);

        ContentValues adjustment = new ContentValues();
        adjustment.put("shiftID", 1);
        adjustment.put("timestamp", 500);
        adjustment.put("adjustmentAmount", -20.0);
        adjustment.put("category", "Cash drop");
        // Written straight into adjustment_history; the row is then read through the history
        // contract's own URI.
        long adjustmentId = TestData.insertDirectly("adjustment_history", adjustment);
        try (Cursor cursor = resolver.query(ContentUris.withAppendedId(AdjustmentHistoryContract.contentUri, adjustmentId),
                null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals(-20.0, cursor.getDouble(cursor.getColumnIndexOrThrow("adjustmentAmount")), 0.001);
        }
        // Inserting these adjustment values through the order-history URI is refused.
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(OrderHistoryContract.contentUri, adjustment));
    }

    @Test
    public void placeholdersAndDuplicatesAreRefused() {
        // The phone number placeholder from the string resources is refused as a customer's phone
        // number.
        String phonePlaceholder = RuntimeEnvironment.getApplication().getString(
                valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market.R.string.enter_phone_number_default_text);
        ContentValues customer = new ContentValues();
        customer.put("phoneNumber", phonePlaceholder);
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(CustomersContract.contentUri, customer));

        // The address placeholder is refused as the address of an address note.
        String addressPlaceholder = RuntimeEnvironment.getApplication().getString(
                valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market.R.string.enter_address_default_text);
        ContentValues note = new ContentValues();
        note.put("address", addressPlaceholder);
        note.put("notes", "gate code 12");
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(AddressNotesContract.contentUri, note));

        ContentValues correction = new ContentValues();
        correction.put("original", "Oak Street");
        correction.put("replacement", "Oak St");
        // The first correction is accepted; the same ContentValues is then reused with only the
        // original's letter case changed.
        resolver.insert(VoiceCorrectionsContract.contentUri, correction);
        correction.put("original", "oak street");
        // The second insert fails in the database with SQLException, not in validation, so
        // originals are unique regardless of letter case.
        assertThrows(SQLException.class, () -> resolver.insert(VoiceCorrectionsContract.contentUri, correction));
    }
}
