/*
 * Robolectric tests for the slideshow screen, run with native graphics so pictures loaded by Glide
 * can be checked by their pixel colour. They check that the picks are copied into the app's
 * pictures folder as IMG000.jpeg, IMG001.jpeg and so on, and that the large view and the
 * thumbnails show them. They also check that a removal renumbers the copies, and that Done makes
 * an 800x600 video of about 9 s from three images but refuses fewer than two.
 */
package app.audio.add;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import app.audio.add.adapter.ThumbnailAdapter;
import app.media.editor.util.AppSettings;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SlideshowFragmentTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    public MainActivity activity;
    public File[] images = new File[3];

    /** Picks a red, a green and a blue image on the home screen. */
    public SlideshowFragment open() throws Exception {
        String[] colours = {"red", "lime", "blue"};
        for (int i = 0; i < 3; i++) {
            // Each image is a single 160x120 frame of one colour, so any pixel in the middle
            // identifies it.
            images[i] = Media.make(dir.getRoot(), colours[i] + ".jpeg", "-f", "lavfi", "-i",
                    "color=" + colours[i] + ":s=160x120", "-frames:v", "1");
        }
        activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.btnSlideshow).performClick();
        Media.pick(activity, images);
        return (SlideshowFragment) Media.shown(activity);
    }

    public File picture(String name) {
        // The folder where the fragment keeps its numbered copies.
        return new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), name);
    }

    public ThumbnailAdapter.ViewHolder thumbnail(SlideshowFragment fragment, int position) throws Exception {
        // A row's holder exists only after the RecyclerView has laid it out, so the test waits for
        // it.
        Media.await(() -> fragment.recyclerView.findViewHolderForAdapterPosition(position) != null);
        return (ThumbnailAdapter.ViewHolder) fragment.recyclerView.findViewHolderForAdapterPosition(position);
    }

    /** Waits until Glide shows an image of this colour in the view. */
    public void awaitShown(ImageView view, int colour) throws Exception {
        Media.await(() -> {
            if (view.getDrawable() == null) {
                return false;
            }
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            // Only the centre pixel is read, and each channel may differ by up to 19 to allow for
            // JPEG's changes to the colour.
            int shown = bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
            return Math.abs(Color.red(shown) - Color.red(colour)) < 20
                    && Math.abs(Color.green(shown) - Color.green(colour)) < 20
                    && Math.abs(Color.blue(shown) - Color.blue(colour)) < 20;
        });
    }

    @Test
    public void copiesThePicturesShowsThemAndMakesTheVideo() throws Exception {
        // A fourth picture left from an earlier slideshow is not part of this one.
        Media.make(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                "IMG003.jpeg", "-f", "lavfi", "-i", "color=white:s=160x120", "-frames:v", "1");
        // The leftover IMG003.jpeg is already in the folder when the screen opens.
        SlideshowFragment fragment = open();
        assertEquals(Arrays.asList(picture("IMG000.jpeg").getPath(), picture("IMG001.jpeg").getPath(),
                picture("IMG002.jpeg").getPath()), fragment.selectedImages);
        // The third pick is copied byte for byte to IMG002.jpeg.
        assertArrayEquals(Files.readAllBytes(images[2].toPath()), Files.readAllBytes(picture("IMG002.jpeg").toPath()));
        // The first image is shown large when the screen opens.
        awaitShown(fragment.mainImageView, Color.RED);
        assertEquals(3, fragment.recyclerView.getAdapter().getItemCount());

        fragment.fabDone.performClick();
        assertEquals("video", Media.gallery(activity).getStringExtra("tag"));
        File output = new File(AppSettings.outputDir, "myvideo0.mp4");
        // The 800x600 output size doesn't depend on the 160x120 input.
        assertEquals("800,600", Media.probe(output, "stream=width,height"));
        // Three images give about 9 s, which is about 3 s each.
        assertEquals(9.0, Double.parseDouble(Media.probe(output, "format=duration")), 0.5);
        assertEquals(1, AppSettings.getInt(activity, "TotalCount_video"));
    }

    @Test
    public void showsATappedThumbnailAndRenumbersAfterARemoval() throws Exception {
        SlideshowFragment fragment = open();
        // Tapping the third thumbnail shows blue in the large view.
        thumbnail(fragment, 2).image.performClick();
        awaitShown(fragment.mainImageView, Color.BLUE);

        // Removing the middle picture renumbers the rest, so blue moves from IMG002.jpeg to
        // IMG001.jpeg.
        thumbnail(fragment, 1).remove.performClick();
        assertEquals(Arrays.asList(picture("IMG000.jpeg").getPath(), picture("IMG001.jpeg").getPath()),
                fragment.selectedImages);
        assertArrayEquals(Files.readAllBytes(images[2].toPath()), Files.readAllBytes(picture("IMG001.jpeg").toPath()));
        assertEquals(2, fragment.recyclerView.getAdapter().getItemCount());

        // With one picture left, Done is refused and nothing is written.
        thumbnail(fragment, 0).remove.performClick();
        fragment.fabDone.performClick();
        assertEquals("Please add at Least 2 image ", ShadowToast.getTextOfLatestToast());
        assertEquals(0, new File(AppSettings.outputDir).list().length);
        thumbnail(fragment, 0).remove.performClick();
        // Removing the last picture hides the large view.
        assertEquals(View.INVISIBLE, fragment.mainImageView.getVisibility());
        assertTrue(fragment.selectedImages.isEmpty());
    }
}
