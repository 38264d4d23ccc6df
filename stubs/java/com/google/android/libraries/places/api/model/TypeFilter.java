// Stand-in for the Google Places SDK (a Google server service that cannot be reached here): only the
// members the app calls. Autocomplete finds no predictions and fetching a place fails.
package com.google.android.libraries.places.api.model;

public enum TypeFilter {
    ADDRESS
}
