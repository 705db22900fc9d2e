/*
 * Builds a slideshow video from pictures passed in the "images" argument list. onCreateView copies
 * each source picture into the app's external pictures directory as IMG000.jpeg, IMG001.jpeg and
 * so on, keeping those copies in selectedImages, which the thumbnail adapter shows. removeImage
 * deletes one copy, renumbers the rest to close the gap and rebuilds the list from the directory.
 * The done button needs at least two images before it runs convertToVideo, which has mobile-ffmpeg
 * encode that numbered sequence in the background. On success, saveVideo renames the output under
 * a persisted counter and opens the video list.
 */
package app.audio.add;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.arthenica.mobileffmpeg.FFmpeg;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.elsner.VideoConverter.MainActivity;
import com.elsner.VideoConverter.fragments.GalleryFragment;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mussetch.motionmaster.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import app.audio.add.adapter.ThumbnailAdapter;
import app.media.editor.util.AppSettings;

public class SlideshowFragment extends Fragment {
    public Activity activity;
    /**
     * Source paths from the fragment arguments; only read while copying in onCreateView.
     */
    public ArrayList<String> imagePaths = new ArrayList<>();
    /**
     * Working copies in the pictures directory; entry i should be the file named IMG%03d with
     * number i, which the ffmpeg pattern and the renumbering both rely on.
     */
    public ArrayList<String> selectedImages = new ArrayList<>();
    public ImageView mainImageView, previewImageView;
    public RecyclerView recyclerView;
    public FloatingActionButton fabDone;
    public ProgressDialog progressDialog;
    /**
     * Written by FFmpeg.execute on the background thread and read in onPostExecute on the main
     * thread.
     */
    public int returnCode;
    public ThumbnailAdapter adapter;


    /**
     * Copies in 1 KB chunks; try-with-resources closes both streams even on failure. Errors are
     * only logged, so the caller goes on with a missing or partial copy.
     */
    public static void copyFile(String inputPath, String outputPath) {
        try (InputStream in = new FileInputStream(inputPath);
             OutputStream out = new FileOutputStream(outputPath)) {

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            // write the output file
            out.flush();
            out.close();
            Log.d("Copied file to ", outputPath);
        } catch (FileNotFoundException e) {
            Log.d("Error", e.getMessage());
        } catch (Exception e) {
            Log.d("tag", e.getMessage());
        }
    }

    public static void startConversion(SlideshowFragment frag) {
        frag.convertToVideo();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_slidershow, container, false);
        activity = getActivity();
        // Without arguments imagePaths stays the empty list from its initializer, so no copies are
        // made.
        if (getArguments() != null) {
            imagePaths = getArguments().getStringArrayList("images");
        }
        bindViews(view);

        // Cleared so the createImageFile calls below rebuild the list in index order, one entry
        // per copied image. Pictures left by an earlier slideshow are deleted, as the video's
        // pattern and removeImage would take them in.
        selectedImages.clear();
        for (File old : activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles()) {
            old.delete();
        }
        for (int i = 0; i < imagePaths.size(); i++) {
            String outPath;
            try {
                // Index i maps source picture i to slot IMG%03d with number i and appends that
                // path to selectedImages.
                outPath = createImageFile(i);
            } catch (IOException e) {
                e.printStackTrace();
                outPath = "";
            }
            copyFile(imagePaths.get(i), outPath);
        }

        // Needs at least one entry in selectedImages, since loadPreview reads the given index.
        loadPreview(0);
        adapter = new ThumbnailAdapter(this, selectedImages);
        recyclerView.setAdapter(adapter);
        return view;
    }

    public void saveVideo(String output) {
        String inputPath;
        String outputPath;
        int count;

        // Persisted counter that gives each saved video a distinct name; with count 3, myvideo.mp4
        // becomes myvideo3.mp4, save_video3 is set to 1 and the counter becomes 4.
        count = AppSettings.getInt(activity, "TotalCount_video");

        inputPath = AppSettings.outputDir + String.format("/%s.%s", "myvideo", output);
        outputPath = AppSettings.outputDir + String.format("/%s%d.%s", "myvideo", count, output);
        File file = new File(inputPath);
        // convertToVideo always writes the fixed name myvideo.mp4, so the rename here keeps the
        // next encode from replacing this one.
        if (file.exists()) file.renameTo(new File(outputPath));


        AppSettings.putInt(activity, "save_video" + count, 1);
        AppSettings.putInt(activity, "TotalCount_video", count + 1);
        getActivity().supportFinishAfterTransition();
        AppSettings.screenIndex = 6;
        Intent intent = new Intent(getActivity(), GalleryFragment.class);
        intent.putExtra("tag", "video");
        startActivity(intent);
        getActivity().finish();
    }

    public final void bindViews(View view) {
        fabDone = view.findViewById(R.id.fabDone);
        recyclerView = view.findViewById(R.id.rclImages);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        mainImageView = view.findViewById(R.id.ivImage);
        previewImageView = view.findViewById(R.id.ivPreview);
        previewImageView.setVisibility(View.GONE);
        fabDone.setOnClickListener(v -> {
            // The same check guards the encode, so one picture alone never reaches ffmpeg.
            if (selectedImages.size() >= 2) {
                startConversion(SlideshowFragment.this);
            } else {
                Toast.makeText(activity, "Please add at Least 2 image ", Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * pos must be a valid index into selectedImages. Both caches are turned off because the same
     * IMG names are reused for other pictures after a removal or a new slideshow, so Glide has to
     * read the file each time.
     */
    public void loadPreview(int pos) {

        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true);

        RequestBuilder<Drawable> req = Glide.with(this)
                .load(new File(selectedImages.get(pos)));
        req.apply(options);
        req.into(mainImageView);
    }

    public final void convertToVideo() {
        String outputFile;
        // "-y" in the command lets ffmpeg overwrite a myvideo.mp4 left behind by an earlier run
        // that was never renamed.
        outputFile = AppSettings.outputDir + String.format("/%s.%s", "myvideo", "mp4");
        try {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setCancelable(false);
            progressDialog.setTitle("Processing Video");
            progressDialog.setMessage(getString(R.string.please_wait));
            File path = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            // numbered image sequence pattern read by ffmpeg
            String inputPattern = new File(path, "IMG%03d.jpeg").getPath();
            // A framerate of 1/3 shows each picture for three seconds, then the video is written
            // at 30 frames per second and scaled to 800x600. With four images that gives about
            // twelve seconds of video.
            String[] command = {
                    "-y",
                    "-noautorotate",
                    "-framerate",
                    "1/3",
                    "-i",
                    inputPattern,
                    "-c:v",
                    "libx264",
                    "-c:a",
                    "aac",
                    "-pix_fmt",
                    "yuv420p",
                    "-crf",
                    "20",
                    "-r",
                    "30",
                    "-s",
                    "800x600",
                    outputFile

            };
            // FFmpeg.execute blocks until the encode ends, so it runs in doInBackground; the
            // dialog is shown before it starts and closed in onPostExecute.
            new AsyncTask<String, String, String>() {

                @Override
                public String doInBackground(String... strings) {

                    returnCode = FFmpeg.execute(command);
                    return null;
                }

                @Override
                public void onPreExecute() {
                    super.onPreExecute();
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setCancelable(false);
                    progressDialog.setTitle("Processing Video");
                    progressDialog.setMessage(getString(R.string.please_wait));
                    progressDialog.show();
                }

                @Override
                public void onPostExecute(String s) {
                    super.onPostExecute(s);
                    // Only return code 0 leads to saveVideo; 255 shows a toast and any other code
                    // is only logged.
                    if (returnCode == 0) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        saveVideo("mp4");

                        Log.i("mobile-ffmpeg", "Command execution completed successfully.");
                    } else if (returnCode == 255) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        Toast.makeText(getActivity(), "Failed", Toast.LENGTH_SHORT).show();


                        Log.i("mobile-ffmpeg", "Command execution cancelled by user.");
                    } else {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        Log.i("mobile-ffmpeg", String.format("Command execution failed with rc=%d and the output below.", returnCode));
                    }
                }
            }.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * pos and path must name the same entry.
     */
    public void removeImage(int pos, String path) {
        selectedImages.remove(pos);

        File file = new File(path);
        if (file.exists()) file.delete();

        adapter.notifyDataSetChanged();
        // renumber the remaining images so the sequence has no gap
        // After the list removal, index j holds the file once at j+1. For example, removing pos 1
        // of 4 renames IMG002 to IMG001 and IMG003 to IMG002.
        for (int j = pos; j < selectedImages.size(); j++) {
            // Renames entry j to number j. Going upward from pos keeps each target name free,
            // since the file that held it was removed or already moved down.
            File image = new File(selectedImages.get(j));
            final File fdir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            final File renamed = new File(fdir, String.format(Locale.US, "IMG%03d.jpeg", j));
            if (image.exists()) image.renameTo(renamed);
            adapter.notifyDataSetChanged();
        }
        selectedImages.clear();
        // The list is rebuilt from every file in the pictures directory, not from the in-memory
        // list, sorted by name, as listFiles gives no order.
        file = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "");
        if (file.exists()) {
            File[] files = file.listFiles();
            // File sorting compares path names, and the zero padding keeps numeric order: IMG009
            // comes before IMG010.
            Arrays.sort(files);
            for (int j = 0; j < files.length; j++) {
                selectedImages.add(files[j].getAbsolutePath());
            }
        }

        // A new adapter is set because selectedImages was cleared and refilled.
        adapter = new ThumbnailAdapter(SlideshowFragment.this, selectedImages);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // With every picture removed the main image is hidden, since no preview is left.
        if (selectedImages.size() == 0) {
            mainImageView.setVisibility(View.INVISIBLE);
        } else {
            mainImageView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast requires the host activity to be MainActivity; any other host throws
        // ClassCastException here.
        activity.setTitle(R.string.Slideshow);
        ((MainActivity) activity).setBackButtonVisible(false);
    }

    /**
     * With i = 7 this makes IMG007.jpeg. %03d is only a minimum width, so i = 1000 gives
     * IMG1000.jpeg. An existing file is replaced by an empty one, and copyFile fills it
     * afterwards.
     */
    public final String createImageFile(int i) throws IOException {
        File image;
        String imageFileName = String.format(Locale.US, "IMG%03d.jpeg", i);
        image = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + imageFileName);
        if (image.exists()) {
            if (image.delete()) {
                image.createNewFile();
            }
        } else {
            image.createNewFile();
        }
        String path = image.getAbsolutePath();
        // Adds to the list in call order, so onCreateView must call this with rising indexes for
        // list position and file number to match.
        selectedImages.add(path);
        return path;
    }
}
