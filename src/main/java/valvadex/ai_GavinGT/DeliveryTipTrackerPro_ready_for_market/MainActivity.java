package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;

import java.util.Arrays;

import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.data.TipTrackerContract;
import valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market.R;

/**
 * The start screen. It lists the current shift's orders, or, when started with the extras
 * timePeriodString and shiftIdsArray (as the statistics' list button forwards them), the orders of
 * those past shifts.
 */
public class MainActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    SharedPreferences preferences;
    String timePeriod;
    String[] shiftIds;
    OrderListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        ActivityHelper.applyThemePreference(preferences);
        super.onCreate(savedInstanceState);
        ActivityHelper.applyStatusAndNavBarStyle(this);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.top_toolbar);
        setSupportActionBar(toolbar);

        timePeriod = getIntent().getStringExtra("timePeriodString");
        shiftIds = getIntent().getStringArrayExtra("shiftIdsArray");
        setTitle(timePeriod == null ? "Current shift" : timePeriod);

        adapter = new OrderListAdapter(this);
        ListView listView = findViewById(R.id.orders_list_view);
        listView.setEmptyView(findViewById(R.id.orders_empty_view));
        listView.setAdapter(adapter);

        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.main_menu_statistics) {
            startActivity(new Intent(this, StatisticsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (timePeriod == null) {
            return new CursorLoader(this, TipTrackerContract.OrdersContract.contentUri, null, null, null, "timestamp DESC");
        }
        String[] ids = shiftIds == null ? new String[0] : shiftIds;
        String[] marks = new String[ids.length];
        Arrays.fill(marks, "?");
        String selection = "shiftID IN (" + TextUtils.join(", ", marks) + ")";
        Uri uri = TipTrackerContract.OrderHistoryContract.contentUri;
        return new CursorLoader(this, uri, null, selection, ids, "timestamp DESC");
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    class OrderListAdapter extends CursorAdapter {
        OrderListAdapter(Context context) {
            super(context, null, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.main_list_item, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // The provider only stores 0 (cash), 1 (credit), 2 (split) or 3 (none).
            String[] paymentTypes = {" cash", " credit", " split", ""};
            int paymentType = cursor.getInt(cursor.getColumnIndexOrThrow("tipPaymentType"));
            double tipAmount = cursor.getDouble(cursor.getColumnIndexOrThrow("tipAmount"));
            ((TextView) view.findViewById(R.id.main_list_item_time_text_view))
                    .setText(cursor.getString(cursor.getColumnIndexOrThrow("formattedTimeAndDate")));
            ((TextView) view.findViewById(R.id.main_list_item_tip_text_view))
                    .setText(ActivityHelper.getCurrencySymbol(preferences) + ActivityHelper.formatTwoDecimals(tipAmount)
                            + paymentTypes[paymentType] + " tip");
            ((TextView) view.findViewById(R.id.main_list_item_address_text_view))
                    .setText(cursor.getString(cursor.getColumnIndexOrThrow("address")));
        }
    }
}
