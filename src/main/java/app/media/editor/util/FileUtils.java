/*
 * Turns a picked Uri into a filesystem path so the screens can open the file directly, querying
 * the one data column when the Uri is a content Uri.
 */
package app.media.editor.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class FileUtils {
    /**
     * A file Uri gives its own path; a content Uri gives the MediaStore data column of its row,
     * or null when the provider has none.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        // Every scheme other than content, including a Uri with no scheme, falls back to the Uri's
        // own path.
        if (!"content".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String[] projection = {MediaStore.MediaColumns.DATA};
        // try-with-resources closes the cursor on every path and skips the close when the query
        // returns null.
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        }
        return null;
    }
}
