package com.appeaser.sublimepickerlibrary.recurrencepicker;

/** Stand-in for SublimePicker's recurrence picker (the library is not served here): only its option type, never repeating. */
public class SublimeRecurrencePicker {
    public enum RecurrenceOption {
        /**
         * The library has more options; this stub has only this one.
         */
        DOES_NOT_REPEAT
    }
}
