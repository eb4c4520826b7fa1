package com.cydelor.challenge.widget;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A banner adapter that keeps its models itself, so only the view holder type is given.
 *
 * @param <VH> view holder type
 */
public abstract class BaseBannerAdapter<VH extends RecyclerView.ViewHolder> extends BannerAdapter<Object, VH> {
}
