/*
 * Drives MainActivity's three entry buttons end to end. Each click must start an Intent for result
 * whose EXTRA_INTENT is an ACTION_GET_CONTENT picker for the right MIME type. Answering that
 * picker with real files made by ffmpeg must put the matching fragment in the container, with the
 * files' paths in its arguments. All three openings run in one activity, and each transaction adds
 * to the back stack, so it ends at three.
 */
package com.elsner.VideoConverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.mussetch.motionmaster.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

import app.audio.add.AddAudioFragment;
import app.audio.add.AudioMergerFragment;
import app.audio.add.SlideshowFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * peek leaves the started Intent queued, because Media.pick then takes it with
     * getNextStartedActivityForResult to answer that same request.
     */
    public Fragment open(MainActivity activity, int entry, String type, File... files) {
        activity.findViewById(entry).performClick();
        Intent picker = shadowOf(activity).peekNextStartedActivityForResult().intent
                .getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals(type, picker.getType());
        Media.pick(activity, files);
        return Media.shown(activity);
    }

    @Test
    public void eachEntryPicksItsInputAndShowsItsScreenWithIt() throws Exception {
        // ffmpeg's lavfi sources make a one-second 64x48 test video, one-second sine tones and a
        // single red frame, so the screens get decodable media. ffmpeg must be on the PATH.
        File video = Media.make(dir.getRoot(), "clip.mp4", "-f", "lavfi", "-i", "testsrc=d=1:s=64x48");
        File one = Media.make(dir.getRoot(), "one.mp3", "-f", "lavfi", "-i", "sine=d=1");
        File two = Media.make(dir.getRoot(), "two.mp3", "-f", "lavfi", "-i", "sine=d=1");
        File image = Media.make(dir.getRoot(), "red.jpeg", "-f", "lavfi", "-i", "color=red:s=32x32", "-frames:v", "1");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        Fragment addAudio = open(activity, R.id.btnAddAudio, "video/*", video);
        assertTrue(addAudio instanceof AddAudioFragment);
        assertEquals(video.getPath(), addAudio.getArguments().getString("video"));

        Fragment merge = open(activity, R.id.btnAudioMerge, "audio/*", one, two);
        assertTrue(merge instanceof AudioMergerFragment);
        assertEquals(one.getPath(), merge.getArguments().getString("audio1"));
        assertEquals(two.getPath(), merge.getArguments().getString("audio2"));

        // Picking the same image twice checks that a duplicate is kept as two entries, in order.
        Fragment slideshow = open(activity, R.id.btnSlideshow, "image/*", image, image);
        assertTrue(slideshow instanceof SlideshowFragment);
        assertEquals(Arrays.asList(image.getPath(), image.getPath()),
                slideshow.getArguments().getStringArrayList("images"));
        assertEquals(3, activity.getSupportFragmentManager().getBackStackEntryCount());
    }
}
