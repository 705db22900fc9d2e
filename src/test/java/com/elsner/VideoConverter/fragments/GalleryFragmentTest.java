/*
 * Checks that GalleryFragment, started as an activity with a tag extra, lists only the outputs
 * recorded as saved for that tag. Files are created in a temporary folder set as
 * AppSettings.outputDir. The counts and save flags are written through AppSettings before the
 * screen is built and set up. The names are then read straight from the list's adapter, in adapter
 * order.
 */
package com.elsner.VideoConverter.fragments;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.mussetch.motionmaster.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.media.editor.util.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class GalleryFragmentTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    public List<String> listed(String tag) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GalleryFragment.class).putExtra("tag", tag);
        // setup runs the activity through create, start and resume, so the adapter is expected to
        // be filled when it is read.
        ListView list = Robolectric.buildActivity(GalleryFragment.class, intent).setup().get().findViewById(R.id.listGallery);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add((String) list.getAdapter().getItem(i));
        }
        return names;
    }

    @Test
    public void listsTheSavedOutputsOfItsTag() throws Exception {
        AppSettings.outputDir = dir.getRoot().getPath();
        Context context = RuntimeEnvironment.getApplication();
        // Two videos and one merged audio saved; a third video whose flag is not set.
        for (String name : new String[] {"myvideo0.mp4", "myvideo1.mp4", "myvideo2.mp4", "myaudio_merge0.mp3"}) {
            new File(dir.getRoot(), name).createNewFile();
        }
        // TotalCount_video is 3 but flags exist only for 0 and 1. So myvideo2.mp4 is left out even
        // though its file exists: a file on disk alone does not get listed.
        AppSettings.putInt(context, "TotalCount_video", 3);
        AppSettings.putInt(context, "save_video0", 1);
        AppSettings.putInt(context, "save_video1", 1);
        AppSettings.putInt(context, "TotalCount_audio", 1);
        AppSettings.putInt(context, "save_audio0", 1);

        assertEquals(List.of("myvideo0.mp4", "myvideo1.mp4"), listed("video"));
        assertEquals(List.of("myaudio_merge0.mp3"), listed("audio"));
    }
}
