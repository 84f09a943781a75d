/*
 * Shows a SublimePicker inside a dialog fragment and reports what the user chose through a
 * callback. onCreateView inflates the picker and configures it with options from the arguments
 * bundle and with the listener below. The listener passes the picked date, time and recurrence, or
 * a cancel, to the callback given to setCallback, then dismisses the dialog. setCallback should be
 * called before the user acts on the picker.
 */
package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.custom_classes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.appeaser.sublimepickerlibrary.R;
import com.appeaser.sublimepickerlibrary.SublimePicker;
import com.appeaser.sublimepickerlibrary.datepicker.SelectedDate;
import com.appeaser.sublimepickerlibrary.helpers.SublimeListenerAdapter;
import com.appeaser.sublimepickerlibrary.helpers.SublimeOptions;
import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker;

import java.text.DateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class SublimePickerDialogFragment extends DialogFragment {
    private SublimePickerCallback callback;

    public SublimePickerDialogFragment() {
        DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).setTimeZone(TimeZone.getTimeZone("GMT+0"));
    }

    /**
     * Each handler checks callback for null first, so with no callback set the dialog still closes
     * on cancel or on a set.
     */
    private SublimeListenerAdapter listener = new SublimeListenerAdapter() {
        @Override
        public void onCancelled() {
            // Called when the user cancels the picker
            if (callback != null)
                callback.onCancelled();
            dismiss();
        }

        @Override
        public void onDateTimeRecurrenceSet(SublimePicker _sublimePicker, SelectedDate _selectedDate, int hourOfDay, int minute, SublimeRecurrencePicker.RecurrenceOption _recurrenceOption, String _recurrenceRule) {
            if (callback != null)
                callback.onDateTimeRecurrenceSet(_selectedDate, hourOfDay, minute, _recurrenceOption, _recurrenceRule);
            dismiss();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        SublimePicker sublimePicker = (SublimePicker) getActivity().getLayoutInflater().inflate(R.layout.sublime_picker, container);

        // When no arguments were set, or they hold no "SUBLIME_OPTIONS" entry, options stays null
        // and initializePicker is given null.
        SublimeOptions options = null;
        Bundle bundle = getArguments();
        if (bundle != null)
            options = bundle.getParcelable("SUBLIME_OPTIONS");

// Finally configure the picker
        sublimePicker.initializePicker(options, listener);
        return sublimePicker;
    }

    public void setCallback(SublimePickerCallback callback) {
        this.callback = callback;
    }

    /**
     * For each picker action exactly one of these is called: onDateTimeRecurrenceSet with the
     * chosen values, or onCancelled; the dialog is dismissed right after either one.
     */
    public interface SublimePickerCallback {
        void onDateTimeRecurrenceSet(SelectedDate _selectedDate, int hourOfDay, int minute, SublimeRecurrencePicker.RecurrenceOption _recurrenceOption, String _recurrenceRule);
        void onCancelled();
    }
}
