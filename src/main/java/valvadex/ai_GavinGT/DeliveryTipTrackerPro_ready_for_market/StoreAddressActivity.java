/*
 * Lists the saved store addresses from the content provider through a cursor loader and a
 * CursorAdapter, and lets the user add or edit one by launching an address picker. The picker's
 * result is written back to the provider and mirrored in shared preferences as the current store
 * (row id, coordinates, address text). The field editingRowId carries the mode between the click
 * and the result: -1 inserts a new row, any other value updates that row. Deleting a row recounts
 * the rows and makes the remaining row with the lowest _id the current store. On leaving,
 * RESULT_OK is set when the list's row count differs from the count saved in preferences when the
 * screen opened.
 */
package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;

import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.custom_classes.DebouncedClickListener;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.data.TipTrackerContract;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.data.TipTrackerDbHelper;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.place_pickers.CustomAutoCompleteActivity;
import valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market.R;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class StoreAddressActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>{

    /**
     * Created in onCreate before the loader starts; it receives its cursor from onLoadFinished.
     */
    private StoreAddressAdapter adapter;
    /**
     * Set just before the picker is launched and read in onActivityResult: -1 means insert a new
     * store, otherwise it is the _id of the row being edited.
     */
    long editingRowId = -1;
    SharedPreferences preferences;
    /**
     * Store count saved in preferences when the screen opened; compared with the adapter's count
     * on leaving to decide whether a result is returned.
     */
    int initialStoreCount;
    /**
     * Passed to the Pro dialog helper and dismissed in onStop when it is non-null.
     */
    androidx.appcompat.app.AlertDialog progressDialog;

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The list shows only the address text; _id is needed by CursorAdapter and by the edit and
        // delete buttons.
        String[] projection = {"_id",
                "storeAddressText"};
        // No selection, arguments or sort order, so every row comes back in the provider's default
        // order.
        return new CursorLoader(this,
                TipTrackerContract.StoreAddressContract.contentUri,
                projection,
                null,
                null,
                null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // New query results replace the adapter's cursor; swapCursor does not close the old one,
        // which stays managed by the CursorLoader that delivered it.
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) { }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both the add button and each row's edit button launch the picker with this request code.
        if (requestCode == 1442) {
            if (resultCode == RESULT_OK) {
                String addressString = data.getStringExtra("addressString");
                // -999 is stored as the coordinate when the picker's result carries no latitude or
                // longitude.
                double latitude = data.getDoubleExtra("latitude", -999D);
                double longitude = data.getDoubleExtra("longitude", -999D);
                ContentValues contentValues = new ContentValues();
                contentValues.put("storeAddressText", addressString);
                contentValues.put("storeAddressLatitude", latitude);
                contentValues.put("storeAddressLongitude", longitude);
                // This branch inserts a new store and updates the prefs with the new store address info
                if (editingRowId == -1) {
                    // The returned Uri ends in the new row's id, which parseId extracts so the new
                    // store becomes the current one.
                    Uri uri = getContentResolver().insert(TipTrackerContract.StoreAddressContract.contentUri, contentValues);
                    long rowId = ContentUris.parseId(uri);
                    preferences.edit().putLong("current-store-row-id", rowId).apply();

                    TipTrackerDbHelper dbHelper = new TipTrackerDbHelper(this);
                    final SQLiteDatabase db = dbHelper.getWritableDatabase();
                    // The count is read straight from the database rather than through the
                    // provider, and the helper is closed right after.
                    long count = DatabaseUtils.queryNumEntries(db, "store_address");
                    dbHelper.close();
                    preferences.edit().putInt("number-of-store-addresses", (int) count).apply();
                }
                // This branch edits an existing store and updates the prefs with the edited store address info
                else {
                    // Appending the id targets a single row, so no selection clause is needed.
                    Uri uri = ContentUris.withAppendedId(TipTrackerContract.StoreAddressContract.contentUri, editingRowId);
                    getContentResolver().update(uri, contentValues, null, null);
                    preferences.edit().putLong("current-store-row-id", editingRowId).apply();
                }
                // Place the edited or new address in the saved prefs
                preferences.edit().putString("current-store-latitude", latitude + "").putString("current-store-longitude", longitude + "")
                    .putString("store-address", addressString).apply();
            }
        }
        else super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Example: opened with 0 stores and one added, the adapter has 1 row, 1 differs from 0, so
        // the caller gets RESULT_OK. An edit leaves the count unchanged and sets no result.
        if (adapter.getCount() != initialStoreCount) {
            setResult(Activity.RESULT_OK, new Intent());
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Preferences are loaded and the theme applied before super.onCreate, so the chosen theme
        // is in effect when the activity builds its views.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        ActivityHelper.applyThemePreference(preferences);
        super.onCreate(savedInstanceState);

        ActivityHelper.applyStatusAndNavBarStyle(this);

        setContentView(R.layout.activity_store_address);
        setTitle("Store addresses");

        Toolbar toolbar = findViewById(R.id.top_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Defaults to 0 when the count has never been saved.
        initialStoreCount = preferences.getInt("number-of-store-addresses", 0);

        FloatingActionButton storeAddressFab = findViewById(R.id.store_address_fab);
        // The 3000 ms debounce keeps repeated taps from opening the picker more than once.
        storeAddressFab.setOnClickListener(new DebouncedClickListener(3000) {
            @Override
            public void onDebouncedClick(View v) {
                // A new address can be added only while the list is empty; otherwise the
                // Free-version dialog is shown.
                if (adapter.getCount() == 0) {
                    // Reset so the picker's result inserts a row instead of updating the last
                    // edited one.
                    editingRowId = -1;
                    Intent intent = new Intent(StoreAddressActivity.this, CustomAutoCompleteActivity.class);
                    startActivityForResult(intent, 1442);
                }
                else {
                    ActivityHelper.showProDialog(StoreAddressActivity.this,
                            progressDialog,
                            "Free version limit",
                            "In the Free version, only one store address can be entered at a time. " +
                                    "However, you're free to change the address between shifts by clicking the Pencil icon to the right of " +
                                    "the address (top-right of the screen).\n\nPro users can enter unlimited store addresses.\n\nPlease note that the Pro version is a " +
                                    "separate app. Your data will not carry over to that version.");
                }
            }
        });

        // Starts with no cursor until the loader delivers one.
        adapter = new StoreAddressAdapter(this, null, 1);
        ListView listView = findViewById(R.id.store_address_list_view);
        listView.setAdapter(adapter);
        // The empty view is shown while the adapter has no rows.
        listView.setEmptyView(findViewById(R.id.store_address_activity_empty_view));
        LoaderManager.getInstance(this).initLoader(8014,null, this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The Up arrow takes the same path as Back, which checks the count and sets the result
            // again.
            if (adapter.getCount() != initialStoreCount) {
                setResult(Activity.RESULT_OK, new Intent());
            }
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    class StoreAddressAdapter extends CursorAdapter {

        StoreAddressAdapter(Context context, Cursor cursor, int flags) {
            super(context, cursor, flags);
        }

        @Override
        public void bindView(View view, final Context context, Cursor cursor) {
            // The row id is captured per bound row so each button's listener acts on its own row.
            final long rowId = cursor.getLong(cursor.getColumnIndex("_id"));
            TextView addressTextView = view.findViewById(R.id.store_address_text_view);
            String addressString = cursor.getString(cursor.getColumnIndex("storeAddressText"));
            // Only the first ", " becomes a line break, e.g. "12 Main St, Springfield, IL" shows
            // as "12 Main St" over "Springfield, IL".
            addressString = addressString.replaceFirst(", ", "\n");
            addressTextView.setText(addressString);
            ImageButton editImageButton = view.findViewById(R.id.edit_store_address_image_button);
            editImageButton.setOnClickListener(new DebouncedClickListener(600) {
                @Override
                public void onDebouncedClick(View v) {
                    // Recorded so the picker's result updates this row instead of inserting.
                    editingRowId = rowId;
                    Intent intent = new Intent(StoreAddressActivity.this, CustomAutoCompleteActivity.class);
                    startActivityForResult(intent, 1442);
                }
            });
            ImageButton deleteImageButton = view.findViewById(R.id.delete_store_address_image_button);
            // Delete is hidden when at most one row is listed, so the last store cannot be removed
            // from here; visibility is set in both branches because list views are reused.
            if (adapter.getCount() <= 1) {
                deleteImageButton.setVisibility(View.GONE);
            }
            else {
                deleteImageButton.setVisibility(View.VISIBLE);
                deleteImageButton.setOnClickListener(new DebouncedClickListener(600) {
                    @Override
                    public void onDebouncedClick(View v) {
                        // The clause is built from the numeric row id, so no selection arguments
                        // are passed.
                        String whereClause = "_id=" + rowId;
                        getContentResolver().delete(TipTrackerContract.StoreAddressContract.contentUri, whereClause, null);
                        // Update prefs with new address count
                        TipTrackerDbHelper dbHelper = new TipTrackerDbHelper(StoreAddressActivity.this);
                        final SQLiteDatabase db = dbHelper.getWritableDatabase();
                        // The count is taken after the delete, so it reflects the remaining rows.
                        long count = DatabaseUtils.queryNumEntries(db, "store_address");
                        dbHelper.close();
                        preferences.edit().putInt("number-of-store-addresses", (int) count).apply();
                        // Then update prefs with info about the remaining address with the lowest id
                        String[] projection = {"_id",
                                "storeAddressLatitude",
                                "storeAddressLongitude",
                                "storeAddressText"};
                        // Selects the remaining row with the lowest _id; try-with-resources closes
                        // the cursor, which shadows bindView's cursor parameter.
                        try (Cursor cursor = getContentResolver().query(
                                TipTrackerContract.StoreAddressContract.contentUri,
                                projection,
                                "_id = (SELECT MIN(_id) FROM store_address)",
                                null, null)) {
                            // When no rows remain the query is empty and the current-store
                            // preferences are left as they were.
                            if (cursor != null && cursor.moveToFirst()) {
                                long rowId = cursor.getLong(cursor.getColumnIndex("_id"));
                                double latitude = cursor.getDouble(cursor.getColumnIndex("storeAddressLatitude"));
                                double longitude = cursor.getDouble(cursor.getColumnIndex("storeAddressLongitude"));
                                String addressText = cursor.getString(cursor.getColumnIndex("storeAddressText"));
                                preferences.edit().putLong("current-store-row-id", rowId)
                                        .putString("current-store-latitude", latitude + "")
                                        .putString("current-store-longitude", longitude + "")
                                        .putString("store-address", addressText).apply();
                            }

                        }
                    }
                });
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflated without attaching to the parent; the ListView attaches it.
            View view = LayoutInflater.from(context).inflate(R.layout.store_address_list_item_layout,
                    parent, false);
            bindView(view, context, cursor);
            return view;
        }
    }

    @Override
    protected void onStop() {
        // Closes the dialog when the activity stops so it does not outlive the visible screen.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onStop();
    }
}
