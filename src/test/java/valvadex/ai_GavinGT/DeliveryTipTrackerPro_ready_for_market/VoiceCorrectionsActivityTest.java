/*
 * Tests the screen that keeps voice corrections, each an original phrase and its replacement
 * stored through the content provider. A correction is added, edited and deleted through the
 * dialog the activity keeps in its dialog field, and a second correction for the same word in
 * other letter case is refused with a toast. storedCorrections reads what the provider holds as
 * "original -> replacement" strings in _id order. shownList waits for the list to load before rows
 * are clicked.
 */
package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;

import androidx.cursoradapter.widget.CursorAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.data.TipTrackerContract.VoiceCorrectionsContract;
import valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market.R;

@RunWith(RobolectricTestRunner.class)
public class VoiceCorrectionsActivityTest {
    /**
     * Reads columns 1 and 2 by position with a null projection, so it depends on those positions
     * holding the original and the replacement.
     */
    static List<String> storedCorrections() {
        List<String> corrections = new ArrayList<>();
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(VoiceCorrectionsContract.contentUri, null, null, null, "_id")) {
            while (cursor.moveToNext()) corrections.add(cursor.getString(1) + " -> " + cursor.getString(2));
        }
        return corrections;
    }

    static ListView shownList(VoiceCorrectionsActivity activity, int rows) {
        ListView list = activity.findViewById(R.id.voice_corrections_list_view);
        // The cursor check matters: before the adapter has a cursor its count is already 0, so
        // waiting for 0 rows alone could pass before anything is loaded.
        TestData.idleUntil(() -> ((CursorAdapter) list.getAdapter()).getCursor() != null && list.getAdapter().getCount() == rows);
        return list;
    }

    /**
     * Fills both fields of the activity's current dialog, presses the given DialogInterface
     * button, then idles the main looper so the write and any toast are done before the test
     * checks them.
     */
    static void fillAndPress(VoiceCorrectionsActivity activity, String original, String replacement, int button) {
        ((EditText) activity.dialog.findViewById(R.id.voice_correction_original_edit_text)).setText(original);
        ((EditText) activity.dialog.findViewById(R.id.voice_correction_replacement_edit_text)).setText(replacement);
        activity.dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void correctionIsAddedEditedAndDeleted() {
        VoiceCorrectionsActivity activity = Robolectric.buildActivity(VoiceCorrectionsActivity.class).setup().get();
        shownList(activity, 0);

        activity.findViewById(R.id.add_voice_correction_button).performClick();
        fillAndPress(activity, "main straight", "Main Street", DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("main straight -> Main Street"), storedCorrections());

        ListView list = shownList(activity, 1);
        // Clicking a row passes the adapter's item id, which opens the dialog pre-filled with that
        // correction.
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        assertEquals("main straight", ((EditText) activity.dialog.findViewById(R.id.voice_correction_original_edit_text)).getText().toString());
        // Keeping the same original and changing only the replacement must update the one row, not
        // add a second.
        fillAndPress(activity, "main straight", "Main St", DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("main straight -> Main St"), storedCorrections());

        shownList(activity, 1).performItemClick(null, 0, list.getAdapter().getItemId(0));
        // The neutral button of the edit dialog deletes the correction.
        activity.dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(), storedCorrections());
        shownList(activity, 0);
    }

    @Test
    public void secondCorrectionForTheSameWordIsRefused() {
        ContentValues values = new ContentValues();
        values.put("original", "oak");
        values.put("replacement", "Oak Ave");
        // Inserted straight through the provider before the activity is built, so the list starts
        // with this row.
        RuntimeEnvironment.getApplication().getContentResolver().insert(VoiceCorrectionsContract.contentUri, values);
        VoiceCorrectionsActivity activity = Robolectric.buildActivity(VoiceCorrectionsActivity.class).setup().get();

        activity.findViewById(R.id.add_voice_correction_button).performClick();
        // "OAK" differs from the stored "oak" only in case; the toast quotes the text as typed,
        // and the stored row is left unchanged.
        fillAndPress(activity, "OAK", "Oak Street", DialogInterface.BUTTON_POSITIVE);

        assertEquals("There is already a correction for \"OAK\"", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("oak -> Oak Ave"), storedCorrections());
    }
}
