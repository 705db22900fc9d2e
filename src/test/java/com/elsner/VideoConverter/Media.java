/*
 * Builds real media with the host's ffmpeg and ffprobe through run, which fails the test on a
 * nonzero exit. Each file's duration is registered with ShadowMediaPlayer, so players opened on
 * that path report a length. The other helpers stand in for the user and the clock: they answer
 * the activity's pending picker, drag, refuse a permission, and poll the main looper until
 * off-thread work such as a save is done. pick consumes the started-for-result Intent, so it must
 * follow the click that started the picker, once per click.
 */
package com.elsner.VideoConverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.elsner.VideoConverter.fragments.GalleryFragment;
import com.mussetch.motionmaster.R;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test media made by ffmpeg, the picker's answer, and waiting for ffmpeg's AsyncTask. */
public class Media {
    /** Visualizer's capture range is native and null under Robolectric. */
    @Implements(Visualizer.class)
    public static class CaptureSizes extends ShadowVisualizer {
        @Implementation
        protected static int[] getCaptureSizeRange() {
            // Index 0 is the smallest capture size and index 1 the largest, the order
            // Visualizer.getCaptureSizeRange uses.
            return new int[] {128, 1024};
        }
    }

    /** Runs ffmpeg with these arguments into dir/name, and tells MediaPlayer its duration. */
    public static File make(File dir, String name, String... args) throws Exception {
        File file = new File(dir, name);
        // -v error limits ffmpeg's log to errors, and -y overwrites an existing output, so a file
        // left by an earlier run never makes ffmpeg stop to ask. The output path goes last, after
        // the caller's options.
        List<String> command = new ArrayList<>(List.of("ffmpeg", "-v", "error", "-y"));
        command.addAll(List.of(args));
        command.add(file.getPath());
        run(command.toArray(new String[0]));
        String duration = probe(file, "format=duration");
        // ffprobe gives seconds, or N/A for a file without a duration, which is then left
        // unregistered. For example, 1.000000 becomes 1000 ms, with a preparation delay of 0.
        if (!duration.equals("N/A")) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                    new ShadowMediaPlayer.MediaInfo((int) (Double.parseDouble(duration) * 1000), 0));
        }
        return file;
    }

    /** ffprobe's show_entries for the file, one line a stream or the format. */
    public static String probe(File file, String entry) throws IOException, InterruptedException {
        // csv=p=0 drops the section name, so format=duration yields just the number, and trim
        // removes the trailing newline.
        return run("ffprobe", "-v", "error", "-show_entries", entry, "-of", "csv=p=0", file.getPath()).trim();
    }

    /** Runs a command and returns what it printed; fails when it fails. */
    public static String run(String... command) throws IOException, InterruptedException {
        // stderr goes straight to the test's own so tool errors show in the log. stdout is read to
        // the end before waitFor, so a large output cannot fill the pipe and block the process.
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(command[0] + " failed", 0, process.waitFor());
        return out;
    }

    /** Answers the last picker that the activity started with these files. */
    public static void pick(Activity activity, File... files) {
        // The first file always goes in the Intent's data, as a single pick arrives. With two or
        // more, every file, the first included, also goes into ClipData in order, as a multiple
        // pick arrives. files must not be empty.
        Intent data = new Intent().setData(Uri.fromFile(files[0]));
        if (files.length > 1) {
            ClipData clip = ClipData.newRawUri(null, Uri.fromFile(files[0]));
            for (int i = 1; i < files.length; i++) {
                clip.addItem(new ClipData.Item(Uri.fromFile(files[i])));
            }
            data.setClipData(clip);
        }
        // getNext removes the picker Intent from the queue, and receiveResult uses that Intent to
        // find the request code the result answers.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, data);
        // Runs whatever the result handler posted, such as the fragment transaction, before the
        // caller reads shown.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Drags on a view from one x to another; the finger is lifted when release is true. */
    public static void drag(View view, float fromX, float toX, boolean release) {
        // Events sit at the view's vertical middle with made-up times of 0, 10 and 20 ms. Only x
        // changes, from fromX on DOWN to toX on MOVE and UP.
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, y, 0));
        // Without UP the touch stays held, which lets tests check what is reported mid-drag.
        if (release) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, y, 0));
        }
    }

    /** Refuses the RECORD_AUDIO request that the activity made last, and returns the dialog shown. */
    public static AlertDialog refusePermission(Activity activity) {
        // The activity's own request code is reused, so its onRequestPermissionsResult takes the
        // denial as the answer to that request.
        int request = shadowOf(activity).getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(request, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Asserting the positive button's text makes sure the latest dialog is the one shown for
        // the refusal.
        assertEquals("Permit Manually", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        return dialog;
    }

    /** The drawable resource that a button's background was made from. */
    public static int background(View button) {
        return shadowOf(button.getBackground()).getCreatedFromResId();
    }

    /** Waits for a save to finish the activity, and returns the gallery Intent that it started. */
    public static Intent gallery(Activity activity) throws InterruptedException {
        // A finished activity marks the end of the save. Other Intents may have been started
        // before it, so they are skipped until one targets GalleryFragment.
        await(activity::isFinishing);
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (!intent.getComponent().getClassName().equals(GalleryFragment.class.getName()));
        return intent;
    }

    /** Idles the main looper until done holds, as ffmpeg runs on AsyncTask's own thread. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // 1200 rounds with a 50 ms sleep allow about a minute before the test fails. Each round
        // first idles the main looper, so results posted back by the background task run before
        // done is checked.
        for (int i = 0; i < 1200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out");
    }
}
