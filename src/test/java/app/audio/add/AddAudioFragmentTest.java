/*
 * Robolectric tests that open the add-audio screen from MainActivity's button with a generated 3 s
 * clip, then act on the fragment's own views and fields. They check the time labels and that
 * convert writes myvideoN.mp4 with a video and an audio stream. They also check the
 * TotalCount_video and save_video0 counters the gallery reads, the toasts that refuse a
 * conversion, and that the video and the audio never play together. Within a test the order
 * matters: prepare the video and pick audio before pressing convert.
 */
package app.audio.add;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import com.elsner.VideoConverter.MainActivity;
import com.elsner.VideoConverter.Media;
import com.mussetch.motionmaster.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import app.media.editor.util.AppSettings;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Media.CaptureSizes.class)
public class AddAudioFragmentTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    public ActivityController<MainActivity> controller;
    public MainActivity activity;

    /** Picks a 3 s video on the home screen. */
    public AddAudioFragment open() throws Exception {
        // A 3 s, 64x48 clip, which is what the "00:03" label check expects.
        File video = Media.make(dir.getRoot(), "clip.mp4", "-f", "lavfi", "-i", "testsrc=d=3:s=64x48", "-pix_fmt", "yuv420p");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.findViewById(R.id.btnAddAudio).performClick();
        Media.pick(activity, video);
        return (AddAudioFragment) Media.shown(activity);
    }

    /** What the device does once the VideoView has opened the video. */
    public void prepareVideo(AddAudioFragment fragment) throws Exception {
        // The shadowed VideoView never prepares by itself, so the test sets a 3000 ms duration and
        // calls the fragment's registered listener with a player for the same file.
        shadowOf(fragment.videoView).setDuration(3000);
        shadowOf(fragment.videoView).getOnPreparedListener()
                .onPrepared(MediaPlayer.create(activity, Uri.parse(fragment.videoPath)));
        // Waits until the fragment has cleared its videoAtStart flag after preparing.
        Media.await(() -> !fragment.videoAtStart);
    }

    public void selectAudio(AddAudioFragment fragment, int seconds) throws Exception {
        // The preview button leads to the audio picker only once RECORD_AUDIO is granted; the
        // refusal test shows what happens without it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        fragment.previewButton.performClick();
        // The tone's length in seconds is also in its file name, so tones of different lengths
        // don't overwrite each other.
        Media.pick(activity, Media.make(dir.getRoot(), "tone" + seconds + ".m4a", "-f", "lavfi", "-i", "sine=d=" + seconds));
    }

    @Test
    public void convertsTheVideoWithThePickedAudioAndOpensTheGallery() throws Exception {
        AddAudioFragment fragment = open();
        prepareVideo(fragment);
        // 3000 ms is shown as minutes and seconds.
        assertEquals("00:03", fragment.videoTotalTime.getText().toString());
        // Leaving the screen ends the thread that watches for the video's end.
        controller.pause();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(100);
        // If the watching thread were still posting to the main looper after the pause and the
        // sleeps, the looper would not be idle here.
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
        controller.resume();
        selectAudio(fragment, 5);
        assertEquals("00:05", fragment.audioTotalTime.getText().toString());

        // A failed run left a file at the name that each conversion writes first.
        new File(AppSettings.outputDir, "myvideo.mp4").createNewFile();
        // The conversion still has to produce myvideo0.mp4 with the leftover file in its way.
        fragment.convertButton.performClick();
        Intent gallery = Media.gallery(activity);
        assertEquals("video", gallery.getStringExtra("tag"));
        File output = new File(AppSettings.outputDir, "myvideo0.mp4");
        // The probe prints one codec type per line, video first.
        assertEquals("video\naudio", Media.probe(output, "stream=codec_type"));
        assertEquals(1, AppSettings.getInt(activity, "TotalCount_video"));
        assertEquals(1, AppSettings.getInt(activity, "save_video0"));

        // The second conversion takes the next index, 1, which shows the count was stored.
        fragment.convertButton.performClick();
        Media.await(() -> new File(AppSettings.outputDir, "myvideo1.mp4").exists());
    }

    @Test
    public void refusesToConvertWithoutAudioOrPermissionOrEnoughAudio() throws Exception {
        AddAudioFragment fragment = open();
        fragment.convertButton.performClick();
        // With no audio picked, convert is refused before any other check.
        assertEquals("Please select Audio file.", ShadowToast.getTextOfLatestToast());

        fragment.previewButton.performClick();
        // Refusing the permission brings up a dialog, which is dismissed here so the screen stays
        // open.
        Media.refusePermission(activity).dismiss();

        // A picked file that can't be opened leaves no audio selected.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        fragment.previewButton.performClick();
        Media.pick(activity, new File(dir.getRoot(), "gone.mp3"));
        // The file was never created, so opening it fails.
        assertNull(fragment.audioPath);

        selectAudio(fragment, 2);
        fragment.convertButton.performClick();
        // The 2 s tone is shorter than the 3 s video, so the conversion is refused.
        assertEquals("Video lenght is large for Audio lenght", ShadowToast.getTextOfLatestToast());

        // The left thumb dragged past the right one stops on it: a 0 s video selection.
        Media.drag(fragment.videoRangeBar, fragment.videoRangeBar.valueToX(0), 10000, true);
        // Dragging to x = 10000 clamps to the range's end in xToValue, and the min is then capped
        // at the max, so both thumbs meet at the end.
        fragment.convertButton.performClick();
        assertEquals("Please define convert Video size more then 0 sec", ShadowToast.getTextOfLatestToast());
        // None of the refused attempts wrote anything to the output folder.
        assertEquals(0, new File(AppSettings.outputDir).list().length);
    }

    @Test
    public void playsOneAtATimeAndConvertsTheDraggedSelection() throws Exception {
        AddAudioFragment fragment = open();
        selectAudio(fragment, 5);

        fragment.videoPlayButton.performClick();
        assertTrue(fragment.videoView.isPlaying());
        assertEquals(R.drawable.ic_pause, Media.background(fragment.videoPlayButton));
        fragment.audioPlayButton.performClick();
        assertTrue(fragment.audioPlayer.isPlaying());
        // Starting the audio paused the video and put its play icon back.
        assertFalse(fragment.videoView.isPlaying());
        assertEquals(R.drawable.ic_play, Media.background(fragment.videoPlayButton));
        assertEquals(R.drawable.ic_pause, Media.background(fragment.audioPlayButton));
        // Leaving the screen pauses the audio; back on it, it plays again, as on a device.
        shadowOf(fragment.audioPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        // With ASSERT set, any call the shadow player doesn't allow in its current state throws,
        // so this pause and resume cycle must use only allowed calls.
        controller.pause().resume();
        assertFalse(fragment.audioPlayer.isPlaying());
        assertEquals(R.drawable.ic_play, Media.background(fragment.audioPlayButton));
        fragment.audioPlayButton.performClick();
        assertTrue(fragment.audioPlayer.isPlaying());
        // Paused, neither the audio's nor the video's progress is polled any more.
        fragment.audioPlayButton.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // ZERO means no task is queued, so both progress polls stopped when the audio was paused.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());

        // Drags the left thumb from the 0 ms position to the 1200 ms position.
        Media.drag(fragment.videoRangeBar, fragment.videoRangeBar.valueToX(0), fragment.videoRangeBar.valueToX(1200), true);
        // The 50 ms tolerance covers rounding between pixels and values.
        assertEquals(1200, fragment.videoSelStartMs, 50);
        fragment.convertButton.performClick();
        Media.gallery(activity);
        // The fragment keeps whole seconds, so a start near 1200 ms is stored as 1.
        assertEquals(1, fragment.videoStartSec);
        assertEquals(1, fragment.videoDurationSec);
        File output = new File(AppSettings.outputDir, "myvideo0.mp4");
        // The probe prints a duration per stream, and the first one should be about the 1 s
        // length.
        assertEquals(1.0, Double.parseDouble(Media.probe(output, "stream=duration").split("\n")[0]), 0.3);
        controller.pause().stop().destroy();
        // Destroying the activity released the audio player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(fragment.audioPlayer).getState());
    }
}
