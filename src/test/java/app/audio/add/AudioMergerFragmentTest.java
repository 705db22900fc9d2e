/*
 * Robolectric tests for the two-track merge screen, opened from MainActivity with a generated 2 s
 * tone and a 3 s tone. They check the labels and the default mp3 format and 256k quality, and that
 * Done writes myaudio_mergeN.<format> with the full or selected length and updates the audio
 * counters. They also cover the zero-second refusal, the permission dialog's leave button,
 * playback of one track at a time, and the waveform fed from a shadowed Visualizer.
 */
package app.audio.add;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVisualizer;

import java.io.File;
import java.time.Duration;

import app.media.editor.util.AppSettings;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Media.CaptureSizes.class)
public class AudioMergerFragmentTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    public ActivityController<MainActivity> controller;
    public MainActivity activity;

    /** Picks a 2 s and a 3 s track on the home screen. */
    public AudioMergerFragment open(boolean permitted) throws Exception {
        File one = Media.make(dir.getRoot(), "one.mp3", "-f", "lavfi", "-i", "sine=d=2");
        // A different frequency, so the two tracks don't sound the same.
        File two = Media.make(dir.getRoot(), "two.mp3", "-f", "lavfi", "-i", "sine=f=880:d=3");
        // Granted before the screen opens, because the refusal test shows the permission request
        // comes as soon as the screen is shown.
        if (permitted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.findViewById(R.id.btnAudioMerge).performClick();
        Media.pick(activity, one, two);
        return (AudioMergerFragment) Media.shown(activity);
    }

    @Test
    public void mergesBothTracksAndOpensTheGallery() throws Exception {
        AudioMergerFragment fragment = open(true);
        assertEquals("00:02", fragment.totalTimeOne.getText().toString());
        assertEquals("00:03", fragment.totalTimeTwo.getText().toString());
        assertEquals("mp3", fragment.formatSpinner.getSelectedItem());
        assertEquals("256k", fragment.qualitySpinner.getSelectedItem());

        fragment.doneButton.performClick();
        assertEquals("audio", Media.gallery(activity).getStringExtra("tag"));
        File output = new File(AppSettings.outputDir, "myaudio_merge0.mp3");
        // The whole 2 s track followed by the whole 3 s track gives 5 s.
        assertEquals(5.0, Double.parseDouble(Media.probe(output, "format=duration")), 0.2);
        assertEquals(1, AppSettings.getInt(activity, "TotalCount_audio"));
        assertEquals(1, AppSettings.getInt(activity, "save_audio0"));
    }

    @Test
    public void mergesOnlyTheSelectedPartsOverAFailedRunsFile() throws Exception {
        AudioMergerFragment fragment = open(true);
        // A leftover file at the unnumbered name, which the merge has to get past.
        new File(AppSettings.outputDir, "myaudio_merge.mp3").createNewFile();
        // 0.5 s to 2 s of the first track and 1.5 s to 3 s of the second give 1 s each.
        Media.drag(fragment.rangeSeekBarOne, fragment.rangeSeekBarOne.valueToX(0), fragment.rangeSeekBarOne.valueToX(500), true);
        Media.drag(fragment.rangeSeekBarTwo, fragment.rangeSeekBarTwo.valueToX(0), fragment.rangeSeekBarTwo.valueToX(1500), true);
        fragment.doneButton.performClick();
        Media.gallery(activity);
        File output = new File(AppSettings.outputDir, "myaudio_merge0.mp3");
        // 1 s from each track gives 2 s.
        assertEquals(2.0, Double.parseDouble(Media.probe(output, "format=duration")), 0.2);
    }

    @Test
    public void refusesAZeroSecondSelection() throws Exception {
        AudioMergerFragment fragment = open(true);
        // Dragging far to the right puts both thumbs at 3 s, so the selection is 0 s.
        Media.drag(fragment.rangeSeekBarTwo, fragment.rangeSeekBarTwo.valueToX(0), 10000, true);
        fragment.doneButton.performClick();
        assertEquals("Please select more the 0-sec audio", ShadowToast.getTextOfLatestToast());
        assertEquals(0, new File(AppSettings.outputDir).list().length);
    }

    @Test
    public void refusedPermissionOffersTheSettingsOrLeaves() throws Exception {
        open(false);
        AlertDialog dialog = Media.refusePermission(activity);
        // The negative button leaves, so the merge screen is no longer shown.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Media.await(() -> true);
        assertNull(Media.shown(activity));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void playsOneTrackAtATimeAndDrawsItsWaveform() throws Exception {
        AudioMergerFragment fragment = open(true);
        fragment.playButtonOne.performClick();
        assertTrue(fragment.playerOne.isPlaying());
        assertEquals(R.drawable.ic_pause, Media.background(fragment.playButtonOne));
        fragment.playButtonTwo.performClick();
        assertTrue(fragment.playerTwo.isPlaying());
        assertFalse(fragment.playerOne.isPlaying());
        assertEquals(R.drawable.ic_play, Media.background(fragment.playButtonOne));
        assertEquals(R.drawable.ic_pause, Media.background(fragment.playButtonTwo));
        // Leaving the screen pauses the track; back on it, it plays again, as on a device.
        shadowOf(fragment.playerTwo).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        // ASSERT was set just before, so this pause and resume has to make only calls the player
        // allows in its state.
        controller.pause().resume();
        assertFalse(fragment.playerTwo.isPlaying());
        fragment.playButtonTwo.performClick();
        assertTrue(fragment.playerTwo.isPlaying());

        ShadowVisualizer visualizer = Shadow.extract(fragment.visualizerTwo);
        // Fills each capture with a sine from 28 to 228 around 128.
        visualizer.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getWaveForm(byte[] waveform) {
                for (int i = 0; i < waveform.length; i++) {
                    waveform[i] = (byte) (128 + 100 * Math.sin(i / 10.0));
                }
                return 0;
            }
        });
        // The capture reaches waveTwo, the view for the track that is playing.
        visualizer.triggerDataCapture();
        // waveTwo keeps all 1024 captured samples.
        assertEquals(1024, fragment.waveTwo.bytes.length);
        Bitmap bitmap = Bitmap.createBitmap(fragment.waveTwo.getWidth(), fragment.waveTwo.getHeight(), Bitmap.Config.ARGB_8888);
        fragment.waveTwo.draw(new Canvas(bitmap));
        // A line near the top shows the peaks were drawn.
        int drawn = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            // Samples from 28 to 228 are drawn from about 0.11 to 0.89 of the height, so the line
            // crosses the row at a quarter of the height.
            drawn += Color.alpha(bitmap.getPixel(x, bitmap.getHeight() / 4));
        }
        assertTrue(drawn > 0);
        // Track one was not playing, so its view never received data.
        assertNull(fragment.waveOne.bytes);

        // Paused, no track's progress is polled any more; leaving frees both players.
        fragment.playButtonTwo.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Nothing is queued, so polling stopped when track two was paused.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        controller.pause().stop().destroy();
        // Destroying the activity released both players.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(fragment.playerOne).getState());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(fragment.playerTwo).getState());
    }
}
