package com.google.android.libraries.places.compat;

/**
 * Stand-in for the Places compat library's prediction filter (see Places): no filter is built here,
 * so it has no members.
 */
public final class AutocompleteFilter {
    private AutocompleteFilter() {
    }
}
