/*
 * Builds the content URIs that address each table of the app's database, plus one joined view.
 * Each nested class pairs one path segment under a shared authority with the _id and _count column
 * names it inherits from BaseColumns.
 */
package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.data;

import android.net.Uri;
import android.provider.BaseColumns;

public class TipTrackerContract {
    /**
     * Every contentUri below is appended to this one authority, so changing it moves all of them
     * together; Uri.parse accepts the string without checking that any provider answers to it.
     */
    private static final Uri baseUri = Uri.parse("content://valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market");

    /**
     * The nested classes are abstract and hold only static fields, so they act as namespaces and
     * are never instantiated; each path segment except address_join equals the name of a table
     * created in TipTrackerDbHelper.onCreate, e.g. orders gives the authority followed by /orders.
     */
    public static abstract class OrdersContract implements BaseColumns{
        public static final Uri contentUri = Uri.withAppendedPath(baseUri, "orders");
    }

    public static abstract class OrderHistoryContract implements BaseColumns{
        public static final Uri contentUri = Uri.withAppendedPath(baseUri, "order_history");
    }

    public static abstract class AdjustmentsContract implements BaseColumns{
        public static final Uri contentUri = Uri.withAppendedPath(baseUri, "adjustments");
    }

    public static abstract class AdjustmentHistoryContract implements BaseColumns {
        public static final Uri contentUri = Uri.withAppendedPath(baseUri, "adjustment_history");
    }

    public static abstract class StoreAddressContract implements BaseColumns{
        public static final Uri contentUri = Uri.withAppendedPath(baseUri, "store_address");
    }

    public static abstract class ShiftMetadataContract implements BaseColumns{
        public static final Uri contentUri = Uri.withAppendedPath(baseUri, "shift_metadata");
    }

    public static abstract class CustomersContract implements BaseColumns {
        public static final Uri contentUri = Uri.withAppendedPath(baseUri, "customers");
    }

    public static abstract class AddressNotesContract implements BaseColumns {
        public static final Uri contentUri = Uri.withAppendedPath(baseUri, "address_notes");
    }

    public static abstract class VoiceCorrectionsContract implements BaseColumns {
        public static final Uri contentUri = Uri.withAppendedPath(baseUri, "voice_corrections");
    }

    // This abstract class doesn't describe a database table (it's a JOIN)
    // But it does provide a contentUri that can be used to query for data from multiple tables
    public static abstract class AddressJoinContract implements BaseColumns {
        /**
         * Unlike the other paths, address_join has no CREATE TABLE of that name in
         * TipTrackerDbHelper.
         */
        public static final Uri contentUri = Uri.withAppendedPath(baseUri, "address_join");
    }


}
