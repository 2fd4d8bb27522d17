/*
 * Helps a picked image reach the server. getFilePathFromUri resolves a file path where the uri has
 * one. compressImage then decodes the image, from that path or else from the uri stream, and
 * rewrites it as a JPEG at quality 90 in the cache directory. Both methods return null instead of
 * throwing when the image can't be resolved or read.
 */
package com.draviza.sdk.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageUtils {

    /**
     * @return the file path behind a picked image's uri, or null when it has none
     */
    public static String getFilePathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // A file: uri already holds the path.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = null;
        try {
            // Asks the content provider for the DATA column; a provider without it may throw, and
            // that lands in the catch below.
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // The column value itself may be null, which is returned as is.
                return cursor.getString(0);
            }
        } catch (RuntimeException e) {
            // no such column
        } finally {
            // Runs on every path, including the early return above, so the cursor is always
            // closed.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Re-encodes the picked image as a JPEG in the cache dir, reading it from the path when there
     * is one, else from the uri.
     *
     * @return the JPEG file, or null when the image can't be read
     */
    public static File compressImage(Uri uri, Context context, String path) {
        Bitmap bitmap;
        try {
            // The path is used only when that file exists; otherwise the uri is opened instead.
            if (path != null && new File(path).exists()) {
                bitmap = BitmapFactory.decodeFile(path);
            } else {
                // A null stream makes close throw, and the catch below turns that into a null
                // result.
                InputStream in = context.getContentResolver().openInputStream(uri);
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            }
            if (bitmap == null) {
                return null;
            }
            // The name is unique per millisecond; two calls in the same millisecond write the same
            // file.
            File file = new File(context.getCacheDir(), "question_" + System.currentTimeMillis() + ".jpg");
            OutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            return file;
        } catch (Exception e) {
            // Any read, decode or write failure gives null.
            return null;
        }
    }
}
