/*
 * Keeps process-wide state in static fields, with the output folder filled in by
 * MainActivity.onCreate, and wraps the private "settings" SharedPreferences file for the integer
 * counters and flags the screens keep.
 */
package app.media.editor.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The folder that the screens write their output to, and the counters and flags they keep in
 * SharedPreferences.
 */
public class AppSettings {
    /**
     * Null until MainActivity.onCreate has run.
     */
    public static String outputDir;
    public static int screenIndex;

    public static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    // 0 when the key was never set.
    public static int getInt(Context context, String key) {
        return preferences(context).getInt(key, 0);
    }

    public static void putInt(Context context, String key, int value) {
        // apply() writes to disk in the background, but getInt sees the new value at once.
        preferences(context).edit().putInt(key, value).apply();
    }
}
