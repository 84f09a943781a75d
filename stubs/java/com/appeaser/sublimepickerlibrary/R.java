package com.appeaser.sublimepickerlibrary;

/**
 * Stand-in for the SublimePicker library's resource class (the library is not served here): its
 * one layout, sublime_picker, is the app's layout of that name, whose root is a SublimePicker.
 */
public final class R {
    public static final class layout {
        public static final int sublime_picker = valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market.R.layout.sublime_picker;
    }
}
