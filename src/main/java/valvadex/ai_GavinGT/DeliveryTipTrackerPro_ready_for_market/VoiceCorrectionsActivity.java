/*
 * Shows the saved voice corrections in a list fed by a cursor loader, sorted by the heard word
 * without regard to letter case. The Add button and a tap on a row open one shared dialog. Save
 * inserts or updates through the content resolver, and Delete removes the row there. The dialog
 * code never touches the adapter itself: the list changes only when the loader hands over a new
 * cursor.
 */
package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;

import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.data.TipTrackerContract.VoiceCorrectionsContract;
import valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market.R;

/**
 * Lists the voice input corrections (a heard word and what to write instead). Add opens an empty
 * dialog, a tap on a row opens it filled in, with Delete.
 */
public class VoiceCorrectionsActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Kept as a field so the theme choice can be read from it before super.onCreate runs.
     */
    SharedPreferences preferences;
    SimpleCursorAdapter adapter;
    /**
     * The one dialog open at a time, so a new one can replace it and onStop can close it.
     */
    AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The theme is applied before super.onCreate, ahead of any view being built from the
        // layout.
        ActivityHelper.applyThemePreference(preferences);
        super.onCreate(savedInstanceState);
        ActivityHelper.applyStatusAndNavBarStyle(this);
        setContentView(R.layout.activity_voice_corrections);
        setTitle("Voice corrections");
        Toolbar toolbar = findViewById(R.id.top_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Starts with no cursor; the loader supplies one in onLoadFinished. The column "original"
        // goes to the first text line and "replacement" to the second.
        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
                new String[]{"original", "replacement"}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
        ListView listView = findViewById(R.id.voice_corrections_list_view);
        listView.setAdapter(adapter);
        listView.setEmptyView(findViewById(R.id.voice_corrections_empty_view));
        // The id here comes from the cursor's _id column, so it is the database row that the
        // dialog will update or delete.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Cursor cursor = (Cursor) adapter.getItem(position);
            showCorrectionDialog(id, cursor.getString(cursor.getColumnIndexOrThrow("original")),
                    cursor.getString(cursor.getColumnIndexOrThrow("replacement")));
        });
        // -1 is the marker for a new correction, with both fields empty.
        findViewById(R.id.add_voice_correction_button).setOnClickListener(v -> showCorrectionDialog(-1, "", ""));

        // Within the same activity instance, initLoader reuses an existing loader with this id
        // instead of starting a new query.
        LoaderManager.getInstance(this).initLoader(8015, null, this);
    }

    /** rowId -1 adds a new correction; any other id edits that row. */
    private void showCorrectionDialog(long rowId, String original, String replacement) {
        // Closes any earlier dialog first, so two quick taps leave only one open.
        if (dialog != null) dialog.dismiss();
        View layout = LayoutInflater.from(this).inflate(R.layout.voice_correction_alert_dialog, null);
        EditText originalEditText = layout.findViewById(R.id.voice_correction_original_edit_text);
        EditText replacementEditText = layout.findViewById(R.id.voice_correction_replacement_edit_text);
        originalEditText.setText(original);
        replacementEditText.setText(replacement);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(rowId == -1 ? "Add correction" : "Edit correction");
        builder.setView(layout);
        // The text is read and trimmed only when SAVE is tapped, so it holds whatever was typed
        // last.
        builder.setPositiveButton("SAVE", (d, which) -> saveCorrection(rowId,
                originalEditText.getText().toString().trim(), replacementEditText.getText().toString().trim()));
        builder.setNegativeButton("Cancel", null);
        // Only an existing row offers Delete, because a new correction has no row to remove.
        if (rowId != -1) builder.setNeutralButton("DELETE", (d, which) ->
                getContentResolver().delete(ContentUris.withAppendedId(VoiceCorrectionsContract.contentUri, rowId), null, null));
        dialog = builder.create();
        ActivityHelper.styleDialogWindow(dialog, this);
        dialog.show();
    }

    /**
     * Inserts when rowId is -1 and otherwise updates that row by its id; both go through the same
     * error handling.
     */
    private void saveCorrection(long rowId, String original, String replacement) {
        ContentValues values = new ContentValues();
        values.put("original", original);
        values.put("replacement", replacement);
        // The table refuses a second correction for the same word, whatever its letter case.
        try {
            if (rowId == -1) getContentResolver().insert(VoiceCorrectionsContract.contentUri, values);
            else getContentResolver().update(ContentUris.withAppendedId(VoiceCorrectionsContract.contentUri, rowId), values, null, null);
        } catch (SQLException e) {
            Toast.makeText(this, "There is already a correction for \"" + original + "\"", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // A null projection returns every column, including the _id the list needs.
        return new CursorLoader(this, VoiceCorrectionsContract.contentUri, null, null, null, "original COLLATE NOCASE");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor leaves the old cursor open; the loader owns its cursors and closes them.
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor before the loader closes it, so the list no longer reads from it.
        adapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts like Back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        // Closes an open dialog whenever the screen stops, so a dialog is not left tied to an
        // activity that may be destroyed.
        if (dialog != null) dialog.dismiss();
        super.onStop();
    }
}
