package com.appeaser.sublimepickerlibrary.helpers;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

/**
 * Stand-in for SublimePicker's options (the library is not served here): which pickers are active
 * (display options 1 = date, 2 = time), which shows first, and the date and time they start at.
 */
public class SublimeOptions implements Parcelable {
    public enum Picker {DATE_PICKER, TIME_PICKER}

    private Picker pickerToShow = Picker.DATE_PICKER;
    private int displayOptions = 3;
    private long dateMillis = System.currentTimeMillis();
    private int hour;
    private int minute;
    private boolean is24HourView;

    public SublimeOptions() {
        Calendar now = Calendar.getInstance();
        hour = now.get(Calendar.HOUR_OF_DAY);
        minute = now.get(Calendar.MINUTE);
    }

    public SublimeOptions setPickerToShow(Picker picker) {
        pickerToShow = picker;
        return this;
    }

    /** Only single days are picked here. */
    public SublimeOptions setCanPickDateRange(boolean canPickDateRange) {
        // The argument is ignored in this stub, unlike SublimePicker, where true lets the user
        // select a span of days that SelectedDate reports through its first and end dates.
        return this;
    }

    public SublimeOptions setDisplayOptions(int displayOptions) {
        this.displayOptions = displayOptions;
        return this;
    }

    public SublimeOptions setDateParams(Calendar date) {
        dateMillis = date.getTimeInMillis();
        return this;
    }

    public SublimeOptions setTimeParams(int hourOfDay, int minute, boolean is24HourView) {
        this.hour = hourOfDay;
        this.minute = minute;
        this.is24HourView = is24HourView;
        return this;
    }

    public Picker getPickerToShow() {
        return pickerToShow;
    }

    public boolean isDatePickerActive() {
        return (displayOptions & 1) != 0;
    }

    public boolean isTimePickerActive() {
        return (displayOptions & 2) != 0;
    }

    public Calendar getDate() {
        return calendarAt(dateMillis);
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public boolean is24HourView() {
        return is24HourView;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(pickerToShow.ordinal());
        out.writeInt(displayOptions);
        out.writeLong(dateMillis);
        out.writeInt(hour);
        out.writeInt(minute);
        out.writeInt(is24HourView ? 1 : 0);
    }

    public static final Creator<SublimeOptions> CREATOR = new Creator<SublimeOptions>() {
        @Override
        public SublimeOptions createFromParcel(Parcel in) {
            return new SublimeOptions().setPickerToShow(Picker.values()[in.readInt()])
                    .setDisplayOptions(in.readInt())
                    .setDateParams(calendarAt(in.readLong()))
                    .setTimeParams(in.readInt(), in.readInt(), in.readInt() == 1);
        }

        @Override
        public SublimeOptions[] newArray(int size) {
            return new SublimeOptions[size];
        }
    };

    private static Calendar calendarAt(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar;
    }
}
