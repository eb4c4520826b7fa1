/*
 * Backs one page of a GIF emotion grid. getView maps each of the 8 cells to the index page * 8 +
 * position in the shared emotion list, starts a Glide load of that item's URL, and reports taps
 * with that absolute index through OnGifClickListener. loadGif moves each cell through loading,
 * loaded and failed states by toggling the progress bar, the failed view and the container's
 * clickability. A tap on the failed view runs the load again with the same URL. The image view's
 * sc_glide_tag holds the URL last requested for it, so a recycled cell whose URL has not changed
 * is not reloaded.
 */
package com.cydelor.challenge.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.cydelor.challenge.R;
import com.cydelor.challenge.push.im.server.EmotionImageInfo;
import com.cydelor.common.utils.DisplayUtils;

import java.util.List;

/**
 * Gif表情适配器
 * 每页显示8个
 */
public class EmotionGifAdapter extends BaseAdapter {

    private Context context;
    private List<EmotionImageInfo> emotions;
    /**
     * Page index. With the fixed page size of 8 it gives the offset of this adapter's first item
     * in emotions; for example, page 2 starts at index 16.
     */
    public int page;
    private OnGifClickListener onItemClickListener;

    public EmotionGifAdapter(Context context, int page, List<EmotionImageInfo> emotions) {
        this.context = context;
        this.page = page;
        this.emotions = emotions;
    }

    @Override
    public Object getItem(int position) {
        return getEmotion(position);
    }

    public EmotionImageInfo getEmotion(int position) {
        // There is no range check here, so the caller must pass a position whose absolute index is
        // below emotions.size().
        return emotions.get(position + page * 8);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        GifViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_gif_in_gridview, parent, false);
            holder = new GifViewHolder();
            holder.container = convertView.findViewById(R.id.item_view);
            holder.imageView = convertView.findViewById(R.id.iv_emotion_item_gif);
            holder.progressBar = convertView.findViewById(R.id.pb_loading_tips);
            holder.failedView = convertView.findViewById(R.id.ll_gif_load_failed);
            convertView.setTag(R.id.gif_holder, holder);
        } else {
            holder = (GifViewHolder) convertView.getTag(R.id.gif_holder);
        }

        // The container's tag is the absolute index; for example, page 2, position 3 gives 19. The
        // click listener below passes it on to onGifClick.
        holder.container.setTag(page * 8 + position);

        final GifViewHolder clickHolder = holder;
        final String url;
        // A final page can have fewer than 8 emotions. Cells past the end get an empty URL and stay blank.
        if (page * 8 + position < emotions.size()) {
            url = emotions.get(position + page * 8).url;
        } else {
            url = "";
        }

        // This listener captures this binding's holder and URL, so a tap on the failed view
        // reloads the same image.
        holder.failedView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadGif(clickHolder, url);
            }
        });

        // Skipping the load when the tag already holds this URL keeps a rebind of the same cell
        // from restarting Glide. The tag is written before loadGif, which reads it back.
        if (!url.equals(holder.imageView.getTag(R.id.sc_glide_tag))) {
            holder.imageView.setTag(R.id.sc_glide_tag, url);
            loadGif(holder, url);
        }

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onItemClickListener != null) {
                    onItemClickListener.onGifClick(view, (int) view.getTag());
                }
            }
        });
        return convertView;
    }

    private void loadGif(final GifViewHolder holder, final String url) {
        // Until a load succeeds the cell cannot be tapped, so only GIFs that are shown can be
        // picked. The failed view is hidden while loading.
        holder.container.setClickable(false);
        holder.progressBar.setVisibility(View.VISIBLE);
        holder.failedView.setVisibility(View.GONE);
        if (url.isEmpty()) {
            // An empty URL clears any image Glide put into a recycled view and hides the spinner,
            // leaving the container unclickable.
            Glide.with(context).clear(holder.imageView);
            holder.progressBar.setVisibility(View.GONE);
            return;
        }

        // tagUrl is read when the request starts. The callbacks change the holder's views only
        // while the request's URL equals it.
        final String tagUrl = (String) holder.imageView.getTag(R.id.sc_glide_tag);
        Glide.with(context).load(url).apply(
                RequestOptions.bitmapTransform(new MultiTransformation<Bitmap>(
                        new CenterCrop(),
                        new RoundedCorners(DisplayUtils.dpToPx(context, 8.0F))
                ))
        ).listener(new RequestListener() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                if (url.equals(tagUrl)) {
                    holder.container.setClickable(false);
                    holder.progressBar.setVisibility(View.GONE);
                    holder.failedView.setVisibility(View.VISIBLE);
                }
                // Returning false lets Glide still deliver the failure to the target.
                return false;
            }

            @Override
            public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                return handleResourceReady((Drawable) resource, model, target, dataSource, isFirstResource);
            }

            public boolean handleResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                if (url.equals(tagUrl)) {
                    holder.container.setClickable(true);
                    holder.progressBar.setVisibility(View.GONE);
                    holder.failedView.setVisibility(View.GONE);
                }
                // Returning false lets Glide set the drawable into the image view itself; this
                // method only updates the surrounding state views.
                return false;
            }
        }).into(holder.imageView);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        // The count is always 8, so a short last page still shows a full grid, with blank cells
        // past the end of the list.
        return 8;
    }

    public interface OnGifClickListener {
        void onGifClick(View parent, int position);
    }

    public void setOnGifClickListener(OnGifClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    class GifViewHolder {
        private ViewGroup container;
        private ImageView imageView;
        private View failedView;
        private ProgressBar progressBar;
    }
}
