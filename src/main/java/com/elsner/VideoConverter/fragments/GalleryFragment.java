/*
 * Reads the tag from the launching Intent, lists the output folder once and checks its files
 * against the counters and flags the save methods store, adding matches in order of N to a plain
 * text list.
 */
package com.elsner.VideoConverter.fragments;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.mussetch.motionmaster.R;

import java.io.File;
import java.util.ArrayList;

import app.media.editor.util.AppSettings;

/**
 * Lists the saved outputs of the Intent's "tag" ("video" or "audio"): each N below
 * TotalCount_tag whose save_tagN is 1, by its file in AppSettings.outputDir.
 */
public class GalleryFragment extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        // Any tag other than "video", null included, selects the merged-audio prefix, and the tag
        // also forms the counter keys.
        String tag = getIntent().getStringExtra("tag");
        // The save methods name video outputs myvideoN.mp4 and merged audio myaudio_mergeN.<format>.
        String prefix = "video".equals(tag) ? "myvideo" : "myaudio_merge";
        ArrayList<String> names = new ArrayList<>();
        // listFiles returns null when the folder is missing or unreadable, and the loop condition
        // then adds nothing, so the list shows empty.
        File[] files = new File(AppSettings.outputDir).listFiles();
        // 0 when nothing has been saved under this tag, so the loop does not run.
        int total = AppSettings.getInt(this, "TotalCount_" + tag);
        for (int n = 0; n < total && files != null; n++) {
            if (AppSettings.getInt(this, "save_" + tag + n) != 1) {
                continue;
            }
            for (File file : files) {
                // The dot after N keeps index 1 from also matching myvideo10.mp4, and any
                // extension after it matches, so merged audio in any format is found.
                if (file.getName().startsWith(prefix + n + ".")) {
                    names.add(file.getName());
                }
            }
        }
        ListView list = findViewById(R.id.listGallery);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }
}
