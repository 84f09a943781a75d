package com.borax12.materialdaterangepicker.date;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Calendar;

/**
 * Stand-in for the MaterialDateRangePicker date range dialog (the library is not served here),
 * built on the framework's DatePicker: a "From" and a "To" picker, both starting on the given day,
 * and Cancel and OK; OK reports both days to the listener.
 */
public class DatePickerDialog extends DialogFragment {

    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth,
                       int yearEnd, int monthOfYearEnd, int dayOfMonthEnd);
    }

    private OnDateSetListener listener;
    private int year;
    private int month;
    private int day;
    private boolean themeDark;
    private Calendar maxDate;
    private int firstDayOfWeek = Calendar.SUNDAY;
    private int firstDayOfWeekEnd = Calendar.SUNDAY;
    private boolean vibrate = true;
    private boolean autoHighlight;
    private Integer accentColor;

    public static DatePickerDialog newInstance(OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.listener = listener;
        dialog.year = year;
        dialog.month = monthOfYear;
        dialog.day = dayOfMonth;
        return dialog;
    }

    public void setThemeDark(boolean themeDark) {
        this.themeDark = themeDark;
    }

    public void setMaxDate(Calendar maxDate) {
        this.maxDate = maxDate;
    }

    public void setFirstDayOfWeek(int startOfWeek, int startWeekEnd) {
        firstDayOfWeek = startOfWeek;
        firstDayOfWeekEnd = startWeekEnd;
    }

    public void vibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    /** With auto highlight, picking a start day after the end day moves the end day to it. */
    public void setAutoHighlight(boolean autoHighlight) {
        this.autoHighlight = autoHighlight;
    }

    public void setAccentColor(int accentColor) {
        this.accentColor = accentColor;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DatePicker start = picker(firstDayOfWeek);
        DatePicker end = picker(firstDayOfWeekEnd);
        start.setOnDateChangedListener((view, y, m, d) -> {
            changed(view);
            if (autoHighlight && dayOf(start).after(dayOf(end))) end.updateDate(y, m, d);
        });
        end.setOnDateChangedListener((view, y, m, d) -> changed(view));

        // Here the From and To pickers sit one above the other in a scroll view, while the library
        // shows them on separate From and To tabs.
        LinearLayout content = new LinearLayout(getActivity());
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(label("From"));
        content.addView(start);
        content.addView(label("To"));
        content.addView(end);
        ScrollView scrollView = new ScrollView(getActivity());
        scrollView.addView(content);

        AlertDialog dialog = new AlertDialog.Builder(getActivity(), themeDark
                ? android.R.style.Theme_DeviceDefault_Dialog_Alert : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                .setView(scrollView)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("OK", (d, which) -> {
                    if (listener != null) listener.onDateSet(this, start.getYear(), start.getMonth(), start.getDayOfMonth(),
                            end.getYear(), end.getMonth(), end.getDayOfMonth());
                })
                .create();
        if (accentColor != null) {
            dialog.setOnShowListener(d -> {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(accentColor);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(accentColor);
            });
        }
        return dialog;
    }

    private DatePicker picker(int weekStart) {
        DatePicker picker = new DatePicker(getActivity());
        if (maxDate != null) picker.setMaxDate(maxDate.getTimeInMillis());
        picker.setFirstDayOfWeek(weekStart);
        picker.updateDate(year, month, day);
        return picker;
    }

    private TextView label(String text) {
        TextView label = new TextView(getActivity());
        label.setText(text);
        label.setPadding(32, 24, 32, 0);
        if (accentColor != null) label.setTextColor(accentColor);
        return label;
    }

    private void changed(DatePicker picker) {
        if (vibrate) picker.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
    }

    private static Calendar dayOf(DatePicker picker) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
        return calendar;
    }
}
