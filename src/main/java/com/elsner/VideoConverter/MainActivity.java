/*
 * Opens the system picker for one of three editors and turns the picked Uris into paths. It then
 * puts the matching fragment into R.id.container with those paths as arguments and adds it to the
 * back stack, so Back returns here. onCreate also sets AppSettings.outputDir, which the editors
 * and the gallery read, so this activity has to be created before any of them.
 */
package com.elsner.VideoConverter;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.mussetch.motionmaster.R;

import java.util.ArrayList;

import app.audio.add.AddAudioFragment;
import app.audio.add.AudioMergerFragment;
import app.audio.add.SlideshowFragment;
import app.media.editor.util.AppSettings;
import app.media.editor.util.FileUtils;

/** The home screen: each entry picks its input, then shows its screen in the container. */
public class MainActivity extends AppCompatActivity {
    /**
     * The request codes tell onActivityResult which editor the returned picks are for.
     */
    public static final int PICK_VIDEO = 1;
    public static final int PICK_AUDIOS = 2;
    public static final int PICK_IMAGES = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        AppSettings.outputDir = getExternalFilesDir(Environment.DIRECTORY_MOVIES).getAbsolutePath();
        findViewById(R.id.btnAddAudio).setOnClickListener(v -> pick("video/*", false, PICK_VIDEO));
        findViewById(R.id.btnAudioMerge).setOnClickListener(v -> pick("audio/*", true, PICK_AUDIOS));
        findViewById(R.id.btnSlideshow).setOnClickListener(v -> pick("image/*", true, PICK_IMAGES));
    }

    public void pick(String type, boolean multiple, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(type);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
        startActivityForResult(Intent.createChooser(intent, null), requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        ArrayList<String> paths = new ArrayList<>();
        // A multiple pick returns its items in ClipData and a single pick returns them in getData,
        // so ClipData is checked first.
        if (data.getClipData() != null) {
            for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                // An entry is null when the Uri can't be resolved to a path, and it stays in the
                // list.
                paths.add(FileUtils.getPathFromUri(this, data.getClipData().getItemAt(i).getUri()));
            }
        } else if (data.getData() != null) {
            paths.add(FileUtils.getPathFromUri(this, data.getData()));
        }
        Bundle args = new Bundle();
        Fragment fragment;
        // Each editor has its own minimum count: one video, two audio files, or one image. For
        // example, picking three audio files passes only the first two. Picking one audio file
        // shows the toast below and opens nothing.
        if (requestCode == PICK_VIDEO && paths.size() > 0) {
            args.putString("video", paths.get(0));
            fragment = new AddAudioFragment();
        } else if (requestCode == PICK_AUDIOS && paths.size() > 1) {
            args.putString("audio1", paths.get(0));
            args.putString("audio2", paths.get(1));
            fragment = new AudioMergerFragment();
        } else if (requestCode == PICK_IMAGES && paths.size() > 0) {
            args.putStringArrayList("images", paths);
            fragment = new SlideshowFragment();
        } else {
            // Only a short audio pick shows a message. A short video or image pick, or an unknown
            // request code, returns without one.
            if (requestCode == PICK_AUDIOS) {
                Toast.makeText(this, "Please select two audio files", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        fragment.setArguments(args);
        // replace, not add, so only one editor is shown at a time, and addToBackStack so Back
        // returns to the home screen.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .addToBackStack(null)
                .commit();
    }

    public void setBackButtonVisible(boolean visible) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(visible);
    }
}
