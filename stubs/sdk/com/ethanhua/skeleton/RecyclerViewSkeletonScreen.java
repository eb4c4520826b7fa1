// Stand-in for the skeleton-screen library's RecyclerViewSkeletonScreen: a list shows shimmering placeholder rows until hide() puts its adapter back.
package com.ethanhua.skeleton;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import io.supercharge.shimmerlayout.ShimmerLayout;

public class RecyclerViewSkeletonScreen implements SkeletonScreen {

    private final RecyclerView recyclerView;
    private final RecyclerView.Adapter<?> actualAdapter;
    private final boolean frozen;

    private RecyclerViewSkeletonScreen(Builder builder) {
        recyclerView = builder.recyclerView;
        actualAdapter = builder.adapter;
        frozen = builder.frozen;
        recyclerView.setAdapter(new PlaceholderAdapter(builder));
        if (frozen) {
            recyclerView.suppressLayout(true);
        }
    }

    @Override
    public void hide() {
        if (frozen) {
            recyclerView.suppressLayout(false);
        }
        recyclerView.setAdapter(actualAdapter);
    }

    public static class Builder {
        private final RecyclerView recyclerView;
        private RecyclerView.Adapter<?> adapter;
        /**
         * Options left unset keep Java's defaults: no shimmer, zero rows, no row layout, zero
         * angle and duration, and not frozen. The library instead defaults to shimmer on, ten
         * rows, its own row layout, a 1000 ms sweep at 20 degrees, and frozen.
         */
        private boolean shimmer;
        private int angle;
        private int colorRes;
        private boolean frozen;
        private int duration;
        private int count;
        private int layoutRes;

        Builder(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        /** The list's own adapter, put back by hide(). */
        public Builder adapter(RecyclerView.Adapter<?> adapter) {
            this.adapter = adapter;
            return this;
        }

        public Builder shimmer(boolean shimmer) {
            this.shimmer = shimmer;
            return this;
        }

        public Builder angle(int angle) {
            this.angle = angle;
            return this;
        }

        /** Shimmer colour, a colour resource. */
        public Builder color(int colorRes) {
            this.colorRes = colorRes;
            return this;
        }

        /** Whether the list stays still (no layout passes, no scrolling) while the placeholders show. */
        public Builder frozen(boolean frozen) {
            this.frozen = frozen;
            return this;
        }

        /** Shimmer sweep, in milliseconds. */
        public Builder duration(int duration) {
            this.duration = duration;
            return this;
        }

        /** Number of placeholder rows. */
        public Builder count(int count) {
            this.count = count;
            return this;
        }

        /** Layout of one placeholder row. */
        public Builder load(int layoutRes) {
            this.layoutRes = layoutRes;
            return this;
        }

        public RecyclerViewSkeletonScreen show() {
            return new RecyclerViewSkeletonScreen(this);
        }
    }

    private static class PlaceholderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final Builder settings;

        PlaceholderAdapter(Builder settings) {
            this.settings = settings;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(parent.getContext()).inflate(settings.layoutRes, parent, false);
            if (settings.shimmer) {
                ShimmerLayout shimmerLayout = new ShimmerLayout(parent.getContext());
                ViewGroup.LayoutParams params = row.getLayoutParams();
                shimmerLayout.setLayoutParams(params);
                shimmerLayout.addView(row, new FrameLayout.LayoutParams(params.width, params.height));
                if (settings.colorRes != 0) {
                    shimmerLayout.setShimmerColor(ContextCompat.getColor(parent.getContext(), settings.colorRes));
                }
                shimmerLayout.setShimmerAngle(settings.angle);
                shimmerLayout.setShimmerAnimationDuration(settings.duration);
                row = shimmerLayout;
            }
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return settings.count;
        }

        @Override
        public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
            if (holder.itemView instanceof ShimmerLayout) {
                ((ShimmerLayout) holder.itemView).startShimmerAnimation();
            }
        }

        @Override
        public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
            if (holder.itemView instanceof ShimmerLayout) {
                ((ShimmerLayout) holder.itemView).stopShimmerAnimation();
            }
        }
    }
}
