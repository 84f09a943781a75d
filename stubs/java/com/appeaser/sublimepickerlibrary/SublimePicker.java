package com.appeaser.sublimepickerlibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.appeaser.sublimepickerlibrary.datepicker.SelectedDate;
import com.appeaser.sublimepickerlibrary.helpers.SublimeListenerAdapter;
import com.appeaser.sublimepickerlibrary.helpers.SublimeOptions;
import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker;

import java.util.Calendar;

/**
 * Stand-in for the SublimePicker date and time picker (the library is not served here), built on
 * the framework's DatePicker and TimePicker: it shows the picker the options ask for first, a
 * button to switch to the other one when both are active, and Cancel and OK, which report to the
 * listener.
 */
public class SublimePicker extends LinearLayout {

    public SublimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void initializePicker(SublimeOptions options, SublimeListenerAdapter listener) {
        if (options == null)
            options = new SublimeOptions();
        removeAllViews();
        Calendar date = options.getDate();
        DatePicker datePicker = new DatePicker(getContext());
        datePicker.init(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH), null);
        TimePicker timePicker = new TimePicker(getContext());
        timePicker.setIs24HourView(options.is24HourView());
        timePicker.setCurrentHour(options.getHour());
        timePicker.setCurrentMinute(options.getMinute());
        boolean showDate = options.isDatePickerActive()
                && (options.getPickerToShow() == SublimeOptions.Picker.DATE_PICKER || !options.isTimePickerActive());
        datePicker.setVisibility(showDate ? VISIBLE : GONE);
        timePicker.setVisibility(showDate ? GONE : VISIBLE);
        addView(datePicker);
        addView(timePicker);

        LinearLayout buttons = new LinearLayout(getContext());
        if (options.isDatePickerActive() && options.isTimePickerActive()) {
            Button switcher = addButton(buttons, showDate ? "Time" : "Date");
            switcher.setOnClickListener(v -> {
                boolean dateShown = datePicker.getVisibility() == VISIBLE;
                datePicker.setVisibility(dateShown ? GONE : VISIBLE);
                timePicker.setVisibility(dateShown ? VISIBLE : GONE);
                switcher.setText(dateShown ? "Date" : "Time");
            });
        }
        addButton(buttons, "Cancel").setOnClickListener(v -> listener.onCancelled());
        addButton(buttons, "OK").setOnClickListener(v -> {
            Calendar picked = Calendar.getInstance();
            picked.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
            // Having no recurrence picker, this stub always reports DOES_NOT_REPEAT with a null
            // rule, unlike SublimePicker, whose recurrence picker can report a repeating option
            // and its rule.
            listener.onDateTimeRecurrenceSet(this, new SelectedDate(picked), timePicker.getCurrentHour(),
                    timePicker.getCurrentMinute(), SublimeRecurrencePicker.RecurrenceOption.DOES_NOT_REPEAT, null);
        });
        addView(buttons);
    }

    private Button addButton(LinearLayout row, String text) {
        Button button = new Button(getContext());
        button.setText(text);
        row.addView(button);
        return button;
    }
}
