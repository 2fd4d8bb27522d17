/*
 * Captures the application context in a static field when the system creates Provider, so
 * getContext can be called later from code with no Context of its own. Provider answers every
 * query, insert, update, delete and type request with null or 0. Its only effect is the assignment
 * in onCreate.
 */
package com.draviza.sdk;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Keeps the application context for code that has none at hand. Its {@link Provider}, declared in
 * the manifest, is created by the system before the game's code runs.
 */
public class AppContextProvider {

    /**
     * Null until Provider.onCreate runs. Callers that come earlier, or run in a process where the
     * provider is not registered, get null.
     */
    private static Context sContext;

    /**
     * @return the application context
     */
    public static Context getContext() {
        return sContext;
    }

    /**
     * The content provider that hands the application context over; it serves no data.
     */
    public static class Provider extends ContentProvider {

        @Override
        public boolean onCreate() {
            // Keeps the application context rather than the provider's own, so the stored object
            // is tied to the process and not to one component.
            sContext = getContext().getApplicationContext();
            // Returning true tells the system the provider loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
