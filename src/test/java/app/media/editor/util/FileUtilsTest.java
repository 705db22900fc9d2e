/*
 * Checks that FileUtils.getPathFromUri turns a content Uri into the path held in the provider's
 * _data column, and a file Uri into its own path. Store is registered under the authority media
 * before the call, so Robolectric resolves the content Uri against it and not against a media
 * store. Store answers any query with one row, built only from the columns asked for.
 */
package app.media.editor.util;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {
    /** A media store with one row, answering the columns asked for. */
    public static class Store extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The _id echoes the Uri's last segment, so for .../video/media/7 it is "7". A column
            // not in this map gets null from Map.get and goes in as a null cell.
            Map<String, String> row = Map.of("_id", uri.getLastPathSegment(), "_display_name", "clip.mp4",
                    "_data", "/storage/emulated/0/Movies/clip.mp4");
            // The cursor's columns are the caller's projection, so the cells line up with whatever
            // columns getPathFromUri asked for.
            MatrixCursor cursor = new MatrixCursor(projection);
            MatrixCursor.RowBuilder builder = cursor.newRow();
            for (String column : projection) {
                builder.add(row.get(column));
            }
            return cursor;
        }

        public boolean onCreate() {
            return true;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void aContentUriGivesItsDataColumnAndAFileUriItsPath() {
        Robolectric.setupContentProvider(Store.class, "media");
        assertEquals("/storage/emulated/0/Movies/clip.mp4", FileUtils.getPathFromUri(RuntimeEnvironment.getApplication(),
                Uri.parse("content://media/external/video/media/7")));
        // The space becomes %20 inside the Uri, so this asserts that the returned path is decoded.
        assertEquals("/tmp/a b.mp3", FileUtils.getPathFromUri(RuntimeEnvironment.getApplication(),
                Uri.fromFile(new File("/tmp/a b.mp3"))));
    }
}
