/*
 * Shows one thumbnail row for each path in the list it is given and sends taps back to the owning
 * SlideshowFragment: a tap on the image calls loadPreview, and a tap on the remove view calls
 * removeImage with the position and its path. The constructor keeps the caller's list itself, so
 * any change the fragment makes to it is what getItemCount and later binds see. Rows only reflect
 * such a change once the adapter has been notified of it.
 */
package app.audio.add.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.mussetch.motionmaster.R;

import java.io.File;
import java.util.ArrayList;

import app.audio.add.SlideshowFragment;

/** The strip of slideshow images: a tap shows one large, its remove control deletes it. */
public class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailAdapter.ViewHolder> {
    public final SlideshowFragment fragment;
    /**
     * The same list object the fragment passed in, so it is shared with the fragment rather than
     * owned here.
     */
    public final ArrayList<String> paths;

    public ThumbnailAdapter(SlideshowFragment fragment, ArrayList<String> paths) {
        this.fragment = fragment;
        this.paths = paths;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_thumbnail, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The files are renamed when one is removed, so nothing is cached under their names.
        Glide.with(fragment)
                .load(new File(paths.get(position)))
                .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true))
                .into(holder.image);
        // The position is read when the tap happens, not when the row was bound, so the tap still
        // points at the right item after earlier rows are removed and this row moves without being
        // rebound.
        holder.image.setOnClickListener(v -> fragment.loadPreview(holder.getAdapterPosition()));
        holder.remove.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            // The path is read from the shared list before the fragment changes it, so removeImage
            // gets the path that was at that position when the tap happened.
            fragment.removeImage(pos, paths.get(pos));
        });
    }

    @Override
    public int getItemCount() {
        // Follows the shared list, so an empty list gives an empty strip.
        return paths.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final ImageView image;
        public final View remove;

        public ViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.ivThumb);
            remove = view.findViewById(R.id.btnRemove);
        }
    }
}
