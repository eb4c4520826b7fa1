package com.cydelor.challenge.widget;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Adapter of a {@link BannerBaseLinearLayout}. The banner hands its item listener to the adapter,
 * which reports taps on its items through {@link #listener}.
 *
 * @param <T>  type of the banner models
 * @param <VH> view holder type
 */
public abstract class BannerAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /**
     * Set by the banner; null until a listener is given.
     */
    protected BannerBaseLinearLayout.BannerItemListener listener;
}
