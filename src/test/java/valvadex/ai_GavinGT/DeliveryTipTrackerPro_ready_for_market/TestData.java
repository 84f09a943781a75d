package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.data.TipTrackerDbHelper;

/** Rows as the app's tables hold them, for the tests to insert. */
public final class TestData {
    private TestData() {
    }

    /** An order with every column that the orders and order_history tables require. */
    public static ContentValues order(long shiftId, long timestamp, double tip, int paymentType, String address) {
        ContentValues values = new ContentValues();
        values.put("shiftID", shiftId);
        values.put("timestamp", timestamp);
        values.put("formattedTimeAndDate", "12:00 PM\nJan 1");
        values.put("tipAmount", tip);
        values.put("mileage", 1.5);
        values.put("address", address);
        values.put("addressUnitNumber", "#"); // the app's marker of no unit number
        values.put("milesDriven", -5555);
        values.put("tipPaymentType", paymentType);
        values.put("ordersTakenAtOnceCurrentValue", 1);
        values.put("ordersTakenAtOnceTotalValue", 1);
        values.put("milesDrivenFetchMethod", 0);
        values.put("earningsPerMilesDriven", 0);
        values.put("customerId", -3333);
        values.put("customerPhoneNumber", "(987)654-3210"); // and of no phone number
        values.put("orderPriceAmountPaidInCash", 0);
        values.put("orderPriceAmountPaidInCredit", 20.0);
        values.put("latitude", -999.0);
        values.put("longitude", -999.0);
        values.put("needsLocationUpdate", 0);
        values.put("geocodeStatus", 0);
        values.put("needsReverseGeocoding", 0);
        values.put("lastUserEditTimestamp", timestamp);
        values.put("mileageOptionData", "pay_per_delivery,1.50");
        // Payment type 0 puts the tip in the cash column and 1 puts it in credit. Any other type
        // leaves both columns at 0.
        values.put("tipAmountPaidInCash", paymentType == 0 ? tip : 0);
        values.put("tipAmountPaidInCredit", paymentType == 1 ? tip : 0);
        return values;
    }

    /** Runs the main looper until the condition holds: loaders read on background threads. */
    public static void idleUntil(BooleanSupplier condition) {
        // Gives up 5 s after the call and throws an AssertionError rather than returning.
        long end = System.currentTimeMillis() + 5000;
        do {
            ShadowLooper.idleMainLooper();
            // The condition is checked only after the looper has been idled, so it always sees the
            // results delivered so far.
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("condition not reached in 5 s");
    }

    /** Writes a row straight into a table that the provider does not insert into. */
    public static long insertDirectly(String table, ContentValues values) {
        SQLiteDatabase db = new TipTrackerDbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // insertOrThrow throws on a constraint failure instead of returning -1. The returned value
        // is the new row id.
        return db.insertOrThrow(table, null, values);
    }
}
