/*
 * Exposes the app's SQLite tables through a ContentProvider, turning each matched content URI into
 * a table name and either a whole-table or a single-row operation. query, insert, update and
 * delete each switch on the integer match code. For row URIs they replace the caller's selection
 * with "_id=?" and the id from the URI. Writes go through insertRow and updateRows, which validate
 * the values, write through TipTrackerDbHelper and notify observers. Edits and deletes of single
 * order-history or adjustment-history rows also flag the owning shift_metadata row and a shared
 * preference, so that shift's totals are marked for refresh. Customer and address-note writes also
 * copy their changes into numbered SharedPreferences slots, one per selected address.
 */
package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.ActivityHelper;
import valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market.R;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Holds no state besides the database helper and preferences set in onCreate; each operation
 * fetches a readable or writable database from the helper when it runs.
 */
public class TipProvider extends ContentProvider {
    public static final String TAG = TipProvider.class.getSimpleName();
    /**
     * Built with NO_MATCH, so a URI that fits no pattern matches -1 and falls to each method's
     * default branch, which throws.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        // Codes come in pairs: the even code is the table and the next odd code is "table/#",
        // whose trailing number ContentUris.parseId reads as the row _id. For example, orders/42
        // matches 101 and selects _id=42.
        uriMatcher.addURI("valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market", "orders", 100);
        uriMatcher.addURI("valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market", "orders/#", 101);
        uriMatcher.addURI("valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market", "shift_metadata", 102);
        uriMatcher.addURI("valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market", "shift_metadata/#", 103);
        uriMatcher.addURI("valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market", "order_history", 104);
        uriMatcher.addURI("valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market", "order_history/#", 105);
        uriMatcher.addURI("valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market", "adjustments", 106);
        uriMatcher.addURI("valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market", "adjustments/#", 107);
        uriMatcher.addURI("valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market", "adjustment_history", 108);
        uriMatcher.addURI("valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market", "adjustment_history/#", 109);
        uriMatcher.addURI("valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market", "store_address", 110);
        uriMatcher.addURI("valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market", "store_address/#", 111);
        uriMatcher.addURI("valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market", "customers", 112);
        uriMatcher.addURI("valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market", "customers/#", 113);
        uriMatcher.addURI("valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market", "address_notes", 114);
        uriMatcher.addURI("valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market", "address_notes/#", 115);
        uriMatcher.addURI("valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market", "voice_corrections", 116);
        uriMatcher.addURI("valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market", "voice_corrections/#", 117);
        // address_join has only a collection form (118); query serves it from a join rather than a
        // single table, and updateRows notifies it with a row id appended.
        uriMatcher.addURI("valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market", "address_join", 118);
    }
    /**
     * Assigned in onCreate, which the platform calls before any query or write reaches this
     * provider.
     */
    private TipTrackerDbHelper dbHelper;
    /**
     * Shared with the rest of the app and used here as a side channel: a shift-refresh flag, plus
     * numbered per-address slots for customer ids, notes flags, note text and note ids.
     */
    private SharedPreferences preferences;

    @Override
    public boolean onCreate() {
        // Returning true reports a successful start; SQLiteOpenHelper opens or creates the
        // database file only on the first getReadableDatabase or getWritableDatabase call.
        dbHelper = new TipTrackerDbHelper(getContext());
        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs,
                        @Nullable String sortOrder) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor;
        // The match code picks both the table and whether the caller's selection is kept
        // (collection) or overwritten with the URI's id (row).
        int match = uriMatcher.match(uri);
        switch (match) {
            case 100:
                cursor = db.query("orders", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            // For a row URI, whatever selection and arguments the caller passed are discarded;
            // .../orders/7 always queries _id=7.
            case 101:
                selection = "_id=?";
                selectionArgs = new String[] {String.valueOf(ContentUris.parseId(uri))};
                cursor = db.query("orders", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            // Only the collection forms of shift_metadata and store_address are handled by query;
            // their "/#" row URIs reach the default branch.
            case 102:
                cursor = db.query("shift_metadata", projection, selection, selectionArgs, null, null,
                        sortOrder);
                break;
            case 104:
                cursor = db.query("order_history", projection, selection, selectionArgs, null, null,
                        sortOrder);
                break;
            case 105:
                selection = "_id=?";
                selectionArgs = new String[] {String.valueOf(ContentUris.parseId(uri))};
                cursor = db.query("order_history", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case 106:
                cursor = db.query("adjustments", projection, selection, selectionArgs, null, null,
                        sortOrder);
                break;
            case 107:
                selection = "_id=?";
                selectionArgs = new String[] {String.valueOf(ContentUris.parseId(uri))};
                cursor = db.query("adjustments", projection, selection, selectionArgs, null, null,
                        sortOrder);
                break;
            case 108:
                cursor = db.query("adjustment_history", projection, selection, selectionArgs, null,
                        null, sortOrder);
                break;
            case 109:
                selection = "_id=?";
                selectionArgs = new String[] {String.valueOf(ContentUris.parseId(uri))};
                cursor = db.query("adjustment_history", projection, selection, selectionArgs, null, null,
                        sortOrder);
                break;
            case 110:
                cursor = db.query("store_address", projection, selection, selectionArgs, null, null,
                        sortOrder);
                break;
            case 112:
                cursor = db.query("customers", projection, selection, selectionArgs, null, null,
                        sortOrder);
                break;
            case 113:
                selection = "_id=?";
                selectionArgs = new String[] {String.valueOf(ContentUris.parseId(uri))};
                cursor = db.query("customers", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case 114:
                cursor = db.query("address_notes", projection, selection, selectionArgs, null, null,
                        sortOrder);
                break;
            case 115:
                selection = "_id=?";
                selectionArgs = new String[] {String.valueOf(ContentUris.parseId(uri))};
                cursor = db.query("address_notes", projection, selection, selectionArgs, null, null,
                        sortOrder);
                break;
            case 116:
                cursor = db.query("voice_corrections", projection, selection, selectionArgs, null, null,
                        sortOrder);
                break;
            case 117:
                selection = "_id=?";
                selectionArgs = new String[] {String.valueOf(ContentUris.parseId(uri))};
                cursor = db.query("voice_corrections", projection, selection, selectionArgs, null, null,
                        sortOrder);
                break;
            case 118:
                // order history joined with the matching address notes
                cursor = queryOrderHistoryWithNotes(projection, selection, selectionArgs, sortOrder, db);
                break;
            // Unknown URIs, including an unmatched -1, throw here instead of returning a null
            // cursor.
            default:
                throw new IllegalArgumentException("Cannot query unknown URI " + uri);
        }
        // The cursor observes the URI it was queried with, and that observation includes
        // descendants. So a cursor on orders also reloads when a write here notifies orders/5.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        // Only three codes have a MIME type; every other URI, even one that query accepts, throws
        // IllegalStateException here rather than the IllegalArgumentException used elsewhere.
        final int match = uriMatcher.match(uri);
        switch (match) {
            // The "vnd.android.cursor.dir" prefix marks a collection and "vnd.android.cursor.item"
            // a single row, following Android's cursor MIME convention.
            case 100:
                return "vnd.android.cursor.dir/valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market/orders";
            case 101:
                return "vnd.android.cursor.item/valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market/orders";
            case 102:
                return "vnd.android.cursor.dir/valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market/shift_metadata";
            default:
                throw new IllegalStateException("Unknown URI " + uri + " with match " + match);
        }
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues contentValues) {
        // Every accepted code is a collection URI; a row URI such as orders/3 reaches the default
        // branch and throws.
        final int match = uriMatcher.match(uri);
        switch (match) {
            case 100:
                return insertRow(uri, contentValues, "orders");
            case 102:
                return insertRow(uri, contentValues, "shift_metadata");
            case 106:
                return insertRow(uri, contentValues, "adjustments");
            case 110:
                return insertRow(uri, contentValues, "store_address");
            case 112:
                // contentValues must be non-null for this case. A phone number equal to the
                // enter_phone_number_default_text resource is rejected so the prompt text is never
                // stored as data; a missing phone number passes.
                String userEnteredPhoneNumber = contentValues.getAsString("phoneNumber");
                if (userEnteredPhoneNumber != null && userEnteredPhoneNumber.equals(getContext().getString(R.string.enter_phone_number_default_text))) {
                    throw new IllegalArgumentException("Can't insert " + getContext().getString(R.string.enter_phone_number_default_text) +
                            " as phone number for a customer. Uri: " + uri);
                }
                return insertRow(uri, contentValues, "customers");
            case 114:
                // The same guard for address notes: an address equal to the
                // enter_address_default_text resource is refused, while a missing address passes
                // this check.
                String userEnteredAddress = contentValues.getAsString("address");
                if (userEnteredAddress != null && userEnteredAddress.equals(getContext().getString(R.string.enter_address_default_text))) {
                    throw new IllegalArgumentException("Can't insert " + getContext().getString(R.string.enter_address_default_text) +
                            " as address in AddressNoteEntry table. Uri: " + uri);
                }
                return insertRow(uri, contentValues, "address_notes");
            // Voice corrections differ inside insertRow, where they use insertOrThrow.
            case 116:
                return insertRow(uri, contentValues, "voice_corrections");
            default:
                throw new IllegalArgumentException("Insertion is not supported for " + uri);
        }
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues contentValues, @Nullable String selection, @Nullable String[] selectionArgs) {
        final int match = uriMatcher.match(uri);
        switch (match) {
            case 100:
                return updateRows(uri, "orders", contentValues, selection, selectionArgs);
            // A row update ignores the caller's selection; only the id at the end of the URI
            // selects the row.
            case 101:
                selection = "_id=?";
                selectionArgs = new String[] {String.valueOf(ContentUris.parseId(uri))};
                return updateRows(uri, "orders", contentValues, selection, selectionArgs);
            // shift_metadata can be updated only by row id here; its collection URI (102) reaches
            // the default branch.
            case 103:
                selection = "_id=?";
                selectionArgs = new String[] {String.valueOf(ContentUris.parseId(uri))};
                return updateRows(uri, "shift_metadata", contentValues, selection, selectionArgs);
            case 104:
                return updateRows(uri, "order_history", contentValues, selection, selectionArgs);
            case 105:
                selection = "_id=?";
                selectionArgs = new String[] {String.valueOf(ContentUris.parseId(uri))};
                // The update runs before the shiftID lookup. Because the row keeps its _id, the
                // lookup still finds it; if the update changed shiftID, the shift that gets
                // flagged is the new one.
                int numUpdated = updateRows(uri, "order_history", contentValues, selection, selectionArgs);
                // -1 stays in place when no row or shiftID is found, which skips the flagging
                // below.
                long shiftNumberForValueBeingUpdated = -1;
                final String[] columns = {"shiftID"};
                // Reuses the selectionArgs holding the row id from the URI; try-with-resources
                // closes the cursor even if reading it throws.
                try (Cursor cursor = getContext().getContentResolver().query(TipTrackerContract.OrderHistoryContract.contentUri, columns,
                        "_id=?", selectionArgs, null)) {
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            shiftNumberForValueBeingUpdated = cursor.getLong(
                                    cursor.getColumnIndex("shiftID"));
                        }
                    }
                }
                // The flag is written by a resolver update on the shift's row URI. The shared
                // preference is set only when that update changed at least one row, so a shiftID
                // with no matching shift row leaves the preference untouched.
                if (shiftNumberForValueBeingUpdated != -1) {
                    // mark the row as needing an update
                    ContentValues rowNeedsRefreshValue = new ContentValues();
                    rowNeedsRefreshValue.put("thisRowNeedsRefresh", true);
                    int numberOfRowsAffected = getContext().getContentResolver().update(
                            ContentUris.withAppendedId(TipTrackerContract.ShiftMetadataContract.contentUri,
                                    shiftNumberForValueBeingUpdated), rowNeedsRefreshValue, null, null);
                    if (numberOfRowsAffected != 0) {
                        // apply() writes the preference asynchronously. The key is a single
                        // boolean for all shifts, not one per shift.
                        preferences.edit().putBoolean("shift-metadata-row-needs-refresh", true).apply();
                    }
                }
                // The caller gets the order_history count; rows changed by the shift-flag update
                // are not added.
                return numUpdated;
            case 106:
                return updateRows(uri, "adjustments", contentValues, selection, selectionArgs);
            case 107:
                selection = "_id=?";
                selectionArgs = new String[] {String.valueOf(ContentUris.parseId(uri))};
                return updateRows(uri, "adjustments", contentValues, selection, selectionArgs);
            case 108:
                return updateRows(uri, "adjustment_history", contentValues, selection, selectionArgs);
            case 109:
                selection = "_id=?";
                selectionArgs = new String[] {String.valueOf(ContentUris.parseId(uri))};
                // numUpdated and shiftNumberForValueBeingUpdated were declared in the 105 case;
                // all switch cases share one scope, so this case assigns them instead of declaring
                // new ones.
                numUpdated = updateRows(uri, "adjustment_history", contentValues, selection, selectionArgs);
                // The reset is needed because the variable is shared with the 105 case, so -1 must
                // again mean "no shift found" before the lookup.
                shiftNumberForValueBeingUpdated = -1;
                final String[] adjustmentHistoryColumns = {"shiftID"};
                try (Cursor cursor = getContext().getContentResolver().query(TipTrackerContract.AdjustmentHistoryContract.contentUri, adjustmentHistoryColumns,
                        "_id=?", selectionArgs, null)) {
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            shiftNumberForValueBeingUpdated = cursor.getLong(
                                    cursor.getColumnIndex("shiftID"));
                        }
                    }
                }
                if (shiftNumberForValueBeingUpdated != -1) {
                    // mark the row as needing an update
                    ContentValues rowNeedsRefreshValue = new ContentValues();
                    rowNeedsRefreshValue.put("thisRowNeedsRefresh", true);
                    int numberOfRowsAffected = getContext().getContentResolver().update(
                            ContentUris.withAppendedId(TipTrackerContract.ShiftMetadataContract.contentUri,
                                    shiftNumberForValueBeingUpdated), rowNeedsRefreshValue, null, null);
                    if (numberOfRowsAffected != 0) {
                        preferences.edit().putBoolean("shift-metadata-row-needs-refresh", true).apply();
                    }
                }
                return numUpdated;
            // store_address accepts updates only by row id; its collection URI reaches the default
            // branch.
            case 111:
                selection = "_id=?";
                selectionArgs = new String[] {String.valueOf(ContentUris.parseId(uri))};
                return updateRows(uri, "store_address", contentValues, selection, selectionArgs);
            case 113:
                selection = "_id=?";
                selectionArgs = new String[] {String.valueOf(ContentUris.parseId(uri))};
                // As on insert, the placeholder phone text is rejected, and contentValues must be
                // non-null.
                String userEnteredPhoneNumber = contentValues.getAsString("phoneNumber");
                if (userEnteredPhoneNumber != null && userEnteredPhoneNumber.equals(getContext().getString(R.string.enter_phone_number_default_text))) {
                    throw new IllegalArgumentException("Can't update " + getContext().getString(R.string.enter_phone_number_default_text) +
                            " as phone number for a customer. Uri: " + uri);
                }
                // When notes change, the has-notes flag is refreshed for every selected address
                // slot whose stored customer id is this customer.
                if (contentValues.containsKey("notes")) {
                    // Both counts default to 1 when unset, which gives a loop over slot 1 only.
                    int numberOfAddressesSelectedByUser = preferences.getInt("orders-taken-at-once-current-value", 1);
                    int totalNumberOfAddressesSelectedByUser = preferences.getInt("orders-taken-at-once-total-value", 1);
                    // selectionArgs[0] is the id just taken from the URI, so this parse cannot see
                    // a caller-supplied value.
                    long currentCustomerId = Long.parseLong(selectionArgs[0]);
                    // A notes value equal to the enter_customer_notes_default_text resource counts
                    // as "no notes". A notes key that is present must hold a non-null value,
                    // because equals is called on it.
                    boolean notesAdded = !contentValues.getAsString("notes").equals(
                            getContext().getString(R.string.enter_customer_notes_default_text));
                    // The loop covers slots 1 through total - current + 1. With total 3 and
                    // current 1 it visits slots 1, 2 and 3; with total 3 and current 3 it visits
                    // only slot 1.
                    for (int addressNumber = 1; addressNumber <= totalNumberOfAddressesSelectedByUser - numberOfAddressesSelectedByUser + 1;
                         addressNumber++) {
                        // Slot keys are numbered from 1. The -3333L default is returned when a
                        // slot holds no customer id, and it is compared like any other id.
                        long customerIdFromPrefs = preferences.getLong("customer-id-for-user-selected-phone-number" + addressNumber,
                                -3333L);
                        if (currentCustomerId == customerIdFromPrefs) {
                            // need to update the Prefs
                            preferences.edit().putBoolean("has-notes" + addressNumber, notesAdded).apply();
                        }
                    }
                }
                // The preference flags are written before this update and whatever number of rows
                // it changes.
                return updateRows(uri, "customers", contentValues, selection, selectionArgs);
            case 115:
                selection = "_id=?";
                selectionArgs = new String[] {String.valueOf(ContentUris.parseId(uri))};
                return updateRows(uri, "address_notes", contentValues, selection, selectionArgs);
            case 117:
                selection = "_id=?";
                selectionArgs = new String[] {String.valueOf(ContentUris.parseId(uri))};
                return updateRows(uri, "voice_corrections", contentValues, selection, selectionArgs);
            default:
                throw new IllegalArgumentException("Update is not supported for " + uri);
        }
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        // Delete writes through the helper directly instead of updateRows, so each case sends its
        // own notification.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        final int match = uriMatcher.match(uri);
        int rowsDeleted;
        switch (match) {
            // Collection deletes notify even when nothing was removed. The plain row deletes
            // (orders, shift_metadata, adjustments, customers, address_notes, voice_corrections)
            // notify only when a row was removed.
            case 100:
                rowsDeleted = db.delete("orders", selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                return rowsDeleted;
            case 101:
                // Delete a single row given by the ID in the URI
                selection = "_id=?";
                selectionArgs = new String[] {String.valueOf(ContentUris.parseId(uri))};
                rowsDeleted = db.delete("orders", selection, selectionArgs);
                if (rowsDeleted != 0) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                return rowsDeleted;
            case 102:
                rowsDeleted = db.delete("shift_metadata", selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                return rowsDeleted;
            case 103:
                // Delete a single row given by the ID in the URI
                selection = "_id=?";
                selectionArgs = new String[] {String.valueOf(ContentUris.parseId(uri))};
                rowsDeleted = db.delete("shift_metadata", selection, selectionArgs);
                if (rowsDeleted != 0) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                return rowsDeleted;
            case 104:
                rowsDeleted = db.delete("order_history", selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                return rowsDeleted;
            case 105:
                // Delete a single row given by the ID in the URI
                selection = "_id=?";
                selectionArgs = new String[] {String.valueOf(ContentUris.parseId(uri))};
                // need to get the value for the ShiftID column so we can mark the row as needing an update
                long shiftNumberForValueBeingDeleted = -1;
                // The lookup must come before the delete below; once the row is gone the query
                // would find nothing and the shift would not be flagged.
                final String[] columns = {"shiftID"};
                try (Cursor cursor = getContext().getContentResolver().query(TipTrackerContract.OrderHistoryContract.contentUri, columns,
                        "_id=?", selectionArgs, null)) {
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            shiftNumberForValueBeingDeleted = cursor.getLong(
                                    cursor.getColumnIndex("shiftID"));
                        }
                    }
                }
                rowsDeleted = db.delete("order_history", selection, selectionArgs);
                if (shiftNumberForValueBeingDeleted != -1) {
                    // mark the row as needing an update
                    ContentValues rowNeedsRefreshValue = new ContentValues();
                    rowNeedsRefreshValue.put("thisRowNeedsRefresh", true);
                    int numberOfRowsAffected = getContext().getContentResolver().update(
                            ContentUris.withAppendedId(TipTrackerContract.ShiftMetadataContract.contentUri,
                                    shiftNumberForValueBeingDeleted), rowNeedsRefreshValue, null, null);
                    if (numberOfRowsAffected != 0) {
                        preferences.edit().putBoolean("shift-metadata-row-needs-refresh", true).apply();
                    }
                }
                // Unlike the other row deletes, this notification is sent even when no row was
                // removed.
                getContext().getContentResolver().notifyChange(uri, null);
                return rowsDeleted;
            case 106:
                rowsDeleted = db.delete("adjustments", selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                return rowsDeleted;
            case 107:
                // Delete a single row given by the ID in the URI
                selection = "_id=?";
                selectionArgs = new String[] {String.valueOf(ContentUris.parseId(uri))};
                rowsDeleted = db.delete("adjustments", selection, selectionArgs);
                if (rowsDeleted != 0) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                return rowsDeleted;
            case 108:
                rowsDeleted = db.delete("adjustment_history", selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                return rowsDeleted;
            case 109:
                // Delete a single row given by the ID in the URI
                selection = "_id=?";
                selectionArgs = new String[] {String.valueOf(ContentUris.parseId(uri))};
                // need to get the value for the ShiftID column so we can mark the row as needing an update
                shiftNumberForValueBeingDeleted = -1;
                final String[] adjustmentHistoryColumns = {"shiftID"};
                try (Cursor cursor = getContext().getContentResolver().query(TipTrackerContract.AdjustmentHistoryContract.contentUri, adjustmentHistoryColumns,
                        "_id=?", selectionArgs, null)) {
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            shiftNumberForValueBeingDeleted = cursor.getLong(
                                    cursor.getColumnIndex("shiftID"));
                        }
                    }
                }
                // As with order history, the shiftID was read before this delete so the owning
                // shift can still be found.
                rowsDeleted = db.delete("adjustment_history", selection, selectionArgs);
                if (shiftNumberForValueBeingDeleted != -1) {
                    // mark the row as needing an update
                    ContentValues rowNeedsRefreshValue = new ContentValues();
                    rowNeedsRefreshValue.put("thisRowNeedsRefresh", true);
                    int numberOfRowsAffected = getContext().getContentResolver().update(
                            ContentUris.withAppendedId(TipTrackerContract.ShiftMetadataContract.contentUri,
                                    shiftNumberForValueBeingDeleted), rowNeedsRefreshValue, null, null);
                    if (numberOfRowsAffected != 0) {
                        preferences.edit().putBoolean("shift-metadata-row-needs-refresh", true).apply();
                    }
                }
                // Sent even when the row did not exist.
                getContext().getContentResolver().notifyChange(uri, null);
                return rowsDeleted;
            // store_address can be deleted only as a collection, and customers only by row id; the
            // other forms reach the default branch.
            case 110:
                rowsDeleted = db.delete("store_address", selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                return rowsDeleted;
            case 113:
                // Delete a single row given by the ID in the URI
                selection = "_id=?";
                selectionArgs = new String[] {String.valueOf(ContentUris.parseId(uri))};
                rowsDeleted = db.delete("customers", selection, selectionArgs);
                if (rowsDeleted != 0) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                return rowsDeleted;
            case 115:
                // Delete a single row given by the ID in the URI
                selection = "_id=?";
                selectionArgs = new String[] {String.valueOf(ContentUris.parseId(uri))};
                rowsDeleted = db.delete("address_notes", selection, selectionArgs);
                if (rowsDeleted != 0) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                return rowsDeleted;
            case 117:
                // Delete a single row given by the ID in the URI
                selection = "_id=?";
                selectionArgs = new String[] {String.valueOf(ContentUris.parseId(uri))};
                rowsDeleted = db.delete("voice_corrections", selection, selectionArgs);
                if (rowsDeleted != 0) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                return rowsDeleted;
            default:
                throw new IllegalArgumentException("Deletion is not supported for " + uri);
        }
    }

    /**
     * Returns the new row's URI, or null when SQLiteDatabase.insert reports failure. Validation
     * exceptions propagate to the caller before anything is written.
     */
    private Uri insertRow(Uri uri, ContentValues contentValues, String tableNameForDatabase) {
        // Recomputed because only the URI is passed in; the address-notes branch below depends on
        // it.
        final int match = uriMatcher.match(uri);
        // Only orders and shift_metadata values are validated here; customers and address notes
        // were checked by insert before reaching this method.
        if (tableNameForDatabase.equals("orders")) {
            validateOrderValues(contentValues);
        } else if (tableNameForDatabase.equals("shift_metadata")) {
            validateMetadataValues(contentValues);
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long id;
        if (tableNameForDatabase.equals("voice_corrections")) {
            // only voice corrections throw when the row cannot be inserted
            id = db.insertOrThrow(tableNameForDatabase, null, contentValues);
        } else {
            // SQLiteDatabase.insert catches SQL errors and returns -1, while insertOrThrow used
            // above raises an SQLException instead, so for voice corrections a constraint failure
            // never reaches the -1 check.
            id = db.insert(tableNameForDatabase, null, contentValues);
        }
        // On failure the caller receives null instead of an exception, and no change is notified.
        if (id == -1) {
            Log.d(TAG, "Insertion failed on " + tableNameForDatabase);
            return null;
        }
        if (match == 114) {
            // store the new note and its id in the prefs for every selected address that matches the inserted one
            String addressBeingAdded = ActivityHelper.firstAddressPart(contentValues.getAsString("address"));
            if (contentValues.containsKey("address")) {
                // The same slot range as in the customer-notes update: slots 1 through total -
                // current + 1, with both counts defaulting to 1.
                int numberOfAddressesSelectedByUser = preferences.getInt("orders-taken-at-once-current-value", 1);
                int totalNumberOfAddressesSelectedByUser = preferences.getInt("orders-taken-at-once-total-value", 1);
                String selectedNote = contentValues.getAsString("notes");
                for (int addressNumber = 1; addressNumber <= totalNumberOfAddressesSelectedByUser - numberOfAddressesSelectedByUser + 1;
                     addressNumber++) {
                    // A slot with no stored address falls back to the enter_address_default_text
                    // resource, the same text insert refuses as a note address.
                    String userEnteredAddressTrimmedForComma = ActivityHelper.firstAddressPart(preferences.getString("user-selected-address" +
                                    addressNumber, getContext().getString(R.string.enter_address_default_text)));
                    if (addressBeingAdded.equals(userEnteredAddressTrimmedForComma)) {
                        // Each matching slot gets both the note text and the new row id. If the
                        // same address sits in two slots, both are written.
                        preferences.edit().putString("address-notes" + addressNumber, selectedNote)
                                .putLong("address-notes-id" + addressNumber, id).apply();
                    }
                }
            }
        }
        // Observers of the collection URI are notified; the returned URI appends the new id, so id
        // 12 gives .../address_notes/12.
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    private int updateRows(Uri uri, String tableNameForDatabase, ContentValues contentValues, String selection, String[] selectionArgs) {
        // Empty values return 0 at once, with no validation, write or notification;
        // SQLiteDatabase.update would otherwise throw on empty values.
        if (contentValues.size() == 0) {
            return 0;
        }
        // Only orders are validated on update; shift_metadata values pass through unchecked on
        // this path.
        if (tableNameForDatabase.equals("orders")) {
            validateOrderValues(contentValues);
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // A null selection updates every row in the table; row URIs have already replaced it with
        // "_id=?".
        int numUpdated = db.update(tableNameForDatabase, contentValues, selection, selectionArgs);
        if (numUpdated == -1) {
            Log.e(TAG, "Failed to update row for " + uri);
        }
        // Observers hear nothing when no row matched.
        if (numUpdated != 0) {
            try {
                // Sent before parseId, so the table URI is notified even when the step below
                // fails.
                getContext().getContentResolver().notifyChange(uri, null);
                // For a collection URI such as .../orders the last segment is not a number, so
                // parseId throws NumberFormatException and the address-join notification is
                // skipped. For .../order_history/9 the join URI .../address_join/9 is notified,
                // using the same id whatever the table.
                long id = ContentUris.parseId(uri);
                Uri addressJoinUri = ContentUris.withAppendedId(TipTrackerContract.AddressJoinContract.contentUri, id);
                getContext().getContentResolver().notifyChange(addressJoinUri, null);
            } catch (Exception e) {
                // URIs without a row id are not notified on the address join
            }
        }
        return numUpdated;
    }

    /**
     * Checks only keys that are present, so partial ContentValues pass. The first failing key is
     * logged to Crashlytics and then thrown, which aborts the whole insert.
     */
    private void validateMetadataValues(ContentValues contentValues) {
        if (contentValues.containsKey("firstOrderTimestamp")) {
            // getAsLong returns null for a value it cannot convert, such as the string "abc", so
            // non-numeric input is rejected along with negatives.
            Long firstOrderTimeStamp = contentValues.getAsLong("firstOrderTimestamp");
            if (firstOrderTimeStamp == null || firstOrderTimeStamp < 0) {
                IllegalArgumentException ex = new IllegalArgumentException("Error: Metadata first tip timestamp is either null or less than 0. " +
                        "This should never happen, so please let me know about it at developer@mail.example.");
                FirebaseCrashlytics.getInstance().log(ex.getMessage());
                throw ex;
            }
        }
        if (contentValues.containsKey("startTime")) {
            Long startTime = contentValues.getAsLong("startTime");
            if (startTime == null || startTime < 0) {
                IllegalArgumentException ex = new IllegalArgumentException("Error: Metadata start time is either null or less than 0. " +
                        "This should never happen, so please let me know about it at developer@mail.example.");
                FirebaseCrashlytics.getInstance().log(ex.getMessage());
                throw ex;
            }
        }
        if (contentValues.containsKey("endTime")) {
            Long endTime = contentValues.getAsLong("endTime");
            if (endTime == null || endTime < 0) {
                IllegalArgumentException ex = new IllegalArgumentException("Error: Metadata end time is either null or less than 0. " +
                        "This should never happen, so please let me know about it at developer@mail.example.");
                FirebaseCrashlytics.getInstance().log(ex.getMessage());
                throw ex;
            }
        }
        if (contentValues.containsKey("startOdometerReading")) {
            Long startOdometer = contentValues.getAsLong("startOdometerReading");
            if (startOdometer == null || startOdometer < 0) {
                IllegalArgumentException ex = new IllegalArgumentException("Error: Metadata start odometer reading is either null or less than 0. " +
                        "This should never happen, so please let me know about it at developer@mail.example.");
                FirebaseCrashlytics.getInstance().log(ex.getMessage());
                throw ex;
            }
        }
        if (contentValues.containsKey("endOdometerReading")) {
            Long endOdometer = contentValues.getAsLong("endOdometerReading");
            if (endOdometer == null || endOdometer < 0) {
                IllegalArgumentException ex = new IllegalArgumentException("Error: Metadata end odometer reading is either null or less than 0. " +
                        "This should never happen, so please let me know about it at developer@mail.example.");
                FirebaseCrashlytics.getInstance().log(ex.getMessage());
                throw ex;
            }
        }
        // tipsEarned may be negative; only a value that is missing or cannot be converted is
        // rejected.
        if (contentValues.containsKey("tipsEarned")) {
            Double tipsEarned = contentValues.getAsDouble("tipsEarned");
            if (tipsEarned == null) {
                IllegalArgumentException ex = new IllegalArgumentException("Error: You must enter a valid number for the metadata tips earned. " +
                        "This should never happen, so please let me know about it at developer@mail.example.");
                FirebaseCrashlytics.getInstance().log(ex.getMessage());
                throw ex;
            }
        }
        if (contentValues.containsKey("mileageEarned")) {
            Double mileageEarned = contentValues.getAsDouble("mileageEarned");
            if (mileageEarned == null || mileageEarned < 0) {
                IllegalArgumentException ex = new IllegalArgumentException("Error: You must enter a valid number for the metadata mileage earned. " +
                        "This should never happen, so please let me know about it at developer@mail.example.");
                FirebaseCrashlytics.getInstance().log(ex.getMessage());
                throw ex;
            }
        }
        // Zero is allowed; only negatives and non-integers fail.
        if (contentValues.containsKey("orderCount")) {
            Integer orderCount = contentValues.getAsInteger("orderCount");
            if (orderCount == null || orderCount < 0) {
                IllegalArgumentException ex = new IllegalArgumentException("Error: Metadata run count must be an integer greater than or equal to 0. " +
                        "This should never happen, so please let me know about it at developer@mail.example.");
                FirebaseCrashlytics.getInstance().log(ex.getMessage());
                throw ex;
            }
        }
        if (contentValues.containsKey("milesDriven")) {
            Double milesDriven = contentValues.getAsDouble("milesDriven");
            if (milesDriven == null || milesDriven < 0) {
                IllegalArgumentException ex = new IllegalArgumentException("Error: Metadata miles driven must be a number. " +
                        "This should never happen, so please let me know about it at developer@mail.example.");
                FirebaseCrashlytics.getInstance().log(ex.getMessage());
                throw ex;
            }
        }
        if (contentValues.containsKey("orderCountWithValidMilesDriven")) {
            Integer numberOfOrdersWithValidMilesDrivenValue =
                    contentValues.getAsInteger("orderCountWithValidMilesDriven");
            if (numberOfOrdersWithValidMilesDrivenValue == null || numberOfOrdersWithValidMilesDrivenValue < 0) {
                IllegalArgumentException ex =
                        new IllegalArgumentException("Error: You must enter a valid number for the metadata number of tips with valid miles " +
                                "driven. This should never happen, so please let me know about it at developer@mail.example.");
                FirebaseCrashlytics.getInstance().log(ex.getMessage());
                throw ex;
            }
        }
        // Read through getAsInteger, so a decimal value passes as long as it converts; the check
        // does not alter the stored value.
        if (contentValues.containsKey("tipsEarnedOnCredit")) {
            Integer tipsEarnedOnCredit = contentValues.getAsInteger("tipsEarnedOnCredit");
            if (tipsEarnedOnCredit == null) {
                IllegalArgumentException ex = new IllegalArgumentException("Error: You must enter a valid number for the metadata tips earned on " +
                        "credit. This should never happen, so please let me know about it at developer@mail.example.");
                FirebaseCrashlytics.getInstance().log(ex.getMessage());
                throw ex;
            }
        }
        if (contentValues.containsKey("tipsEarnedOnCash")) {
            Integer tipsEarnedOnCash = contentValues.getAsInteger("tipsEarnedOnCash");
            if (tipsEarnedOnCash == null) {
                IllegalArgumentException ex = new IllegalArgumentException("Error: You must enter a valid number for the metadata tips earned on " +
                        "cash. This should never happen, so please let me know about it at developer@mail.example.");
                FirebaseCrashlytics.getInstance().log(ex.getMessage());
                throw ex;
            }
        }
    }

    /**
     * Like the metadata validator, this checks only keys that are present. Most failures are
     * logged to Crashlytics before being thrown, but the three tip-amount null checks throw
     * without logging.
     */
    private void validateOrderValues(ContentValues contentValues) {
        // Shift ids start at 1; a shiftID of 0 or below, or one that cannot be converted, is
        // rejected.
        if (contentValues.containsKey("shiftID")) {
            Integer shiftNumber = contentValues.getAsInteger("shiftID");
            if (shiftNumber == null || shiftNumber <= 0) {
                IllegalArgumentException ex = new IllegalArgumentException("Error: Shift number must be an integer greater than 0. " +
                        "This should never happen, so please let me know about it at developer@mail.example.");
                FirebaseCrashlytics.getInstance().log(ex.getMessage());
                throw ex;
            }
        }
        // Any numeric tip, including a negative one, passes; only a value that is null or cannot
        // be converted fails.
        if (contentValues.containsKey("tipAmount")) {
            Double tipAmount = contentValues.getAsDouble("tipAmount");
            if (tipAmount == null) {
                throw new IllegalArgumentException("The tip amount cannot be null.");
            }
        }
        // The accepted range is 1 to 12 inclusive; 0 or 13 throws.
        if (contentValues.containsKey("ordersTakenAtOnceCurrentValue")) {
            Integer ordersTakenAtOnceCurrentValue = contentValues.getAsInteger("ordersTakenAtOnceCurrentValue");
            if (ordersTakenAtOnceCurrentValue == null || ordersTakenAtOnceCurrentValue < 1 || ordersTakenAtOnceCurrentValue > 12) {
                IllegalArgumentException ex = new IllegalArgumentException("Error: You must enter a valid number for the runs taken at once current value. " +
                        "This should never happen, so please let me know about it at developer@mail.example.");
                FirebaseCrashlytics.getInstance().log(ex.getMessage());
                throw ex;
            }
        }
        if (contentValues.containsKey("ordersTakenAtOnceTotalValue")) {
            Integer ordersTakenAtOnceTotalValue = contentValues.getAsInteger("ordersTakenAtOnceTotalValue");
            if (ordersTakenAtOnceTotalValue == null || ordersTakenAtOnceTotalValue < 1 || ordersTakenAtOnceTotalValue > 12) {
                IllegalArgumentException ex = new IllegalArgumentException("Error: You must enter a valid number for the runs taken at once total " +
                        "value. This should never happen, so please let me know about it at developer@mail.example.");
                FirebaseCrashlytics.getInstance().log(ex.getMessage());
                throw ex;
            }
        }
        // Accepts exactly the integers 0, 1, 2 and 3.
        if (contentValues.containsKey("milesDrivenFetchMethod")) {
            Integer milesDrivenFetchMethod = contentValues.getAsInteger("milesDrivenFetchMethod");
            if (milesDrivenFetchMethod == null ||
                    (milesDrivenFetchMethod != 0 && milesDrivenFetchMethod != 1 && milesDrivenFetchMethod != 2 && milesDrivenFetchMethod != 3)) {
                IllegalArgumentException ex = new IllegalArgumentException("Error: Miles Driven fetch method must be either 0, 1, or 2, " +
                        "corresponding to online, offline, or none. This should never happen, so please let me know about it at developer@mail.example.");
                FirebaseCrashlytics.getInstance().log(ex.getMessage());
                throw ex;
            }
        }
        // Accepts exactly 0, 1, 2 or 3.
        if (contentValues.containsKey("tipPaymentType")) {
            Integer tipPaymentType = contentValues.getAsInteger("tipPaymentType");
            if (tipPaymentType == null ||
                    (tipPaymentType != 0 && tipPaymentType != 1 && tipPaymentType != 2 && tipPaymentType != 3)) {
                IllegalArgumentException ex = new IllegalArgumentException("Error: Payment type must be either 0, 1, 2, or 3, corresponding " +
                        "to cash, credit, split payment, or none. This should never happen, so please let me know about it at developer@mail.example.");
                FirebaseCrashlytics.getInstance().log(ex.getMessage());
                throw ex;
            }
        }
        // A 0/1 flag; any other integer is rejected.
        if (contentValues.containsKey("needsLocationUpdate")) {
            Integer needsLocationUpdate = contentValues.getAsInteger("needsLocationUpdate");
            if (needsLocationUpdate == null || (needsLocationUpdate != 0 && needsLocationUpdate != 1)) {
                IllegalArgumentException ex = new IllegalArgumentException("Error: 'Needs location update' value must be either 0 or 1. " +
                        "This should never happen, so please let me know about it at developer@mail.example.");
                FirebaseCrashlytics.getInstance().log(ex.getMessage());
                throw ex;
            }
        }
        // Accepts exactly 0, 1 or 2.
        if (contentValues.containsKey("geocodeStatus")) {
            Integer geocodeStatus = contentValues.getAsInteger("geocodeStatus");
            if (geocodeStatus == null ||
                    (geocodeStatus != 0 && geocodeStatus != 1 && geocodeStatus != 2)) {
                IllegalArgumentException ex = new IllegalArgumentException("Error: 'geocode status' value must be either 0, 1, or 2. " +
                        "This should never happen, so please let me know about it at developer@mail.example.");
                FirebaseCrashlytics.getInstance().log(ex.getMessage());
                throw ex;
            }
        }
        if (contentValues.containsKey("needsReverseGeocoding")) {
            Integer needsReverseGeocoding = contentValues.getAsInteger("needsReverseGeocoding");
            if (needsReverseGeocoding == null || (needsReverseGeocoding != 0 && needsReverseGeocoding != 1)) {
                IllegalArgumentException ex = new IllegalArgumentException("Error: 'Needs reverse geocoding' value must be either 0 or 1. " +
                        "This should never happen, so please let me know about it at developer@mail.example.");
                FirebaseCrashlytics.getInstance().log(ex.getMessage());
                throw ex;
            }
        }
        // The cash and credit tip parts, like tipAmount, are checked only for null, not for sign
        // or sum.
        if (contentValues.containsKey("tipAmountPaidInCash")) {
            Double cashTipAmount = contentValues.getAsDouble("tipAmountPaidInCash");
            if (cashTipAmount == null) {
                throw new IllegalArgumentException("The cash tip amount cannot be null.");
            }
        }
        if (contentValues.containsKey("tipAmountPaidInCredit")) {
            Double creditTipAmount = contentValues.getAsDouble("tipAmountPaidInCredit");
            if (creditTipAmount == null) {
                throw new IllegalArgumentException("The credit tip amount cannot be null.");
            }
        }
    }

    /**
     * A LEFT JOIN keeps every order-history row and leaves the note columns null when no note
     * matches. A note matches either an identical address or an order address that begins with the
     * note address followed by a comma: the note "12 Oak St" matches "12 Oak St, Springfield"
     * through LIKE '12 Oak St,%'. SQLite LIKE ignores ASCII case, and a % or _ inside a note
     * address acts as a wildcard. An order matching several notes appears once per note. Column
     * names found in both tables, such as _id, must be qualified in the projection or selection,
     * or SQLite reports an ambiguous column.
     */
    private Cursor queryOrderHistoryWithNotes(String[] projection, String selection, String[] selectionArgs, String sortOrder, SQLiteDatabase db) {
        SQLiteQueryBuilder joinTablesQueryBuilder = new SQLiteQueryBuilder();
        joinTablesQueryBuilder.setTables("order_history " +
                "LEFT JOIN address_notes " +
                "ON (address_notes.address" +
                " = order_history.address" +
                " OR order_history.address" +
                " LIKE address_notes.address" +
                " || ',%')"
        );
        // There is no grouping, so duplicate order rows from several matching notes are returned
        // as they are.
        return joinTablesQueryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

}
