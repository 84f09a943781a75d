package com.appeaser.sublimepickerlibrary.datepicker;

import java.util.Calendar;

/** Stand-in for SublimePicker's picked date (the library is not served here): one day, so its first and end dates are the same. */
public class SelectedDate {
    private final Calendar date;

    public SelectedDate(Calendar date) {
        this.date = date;
    }

    public Calendar getFirstDate() {
        return date;
    }

    public Calendar getEndDate() {
        return date;
    }
}
