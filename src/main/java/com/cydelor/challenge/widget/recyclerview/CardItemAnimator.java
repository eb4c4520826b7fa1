package com.cydelor.challenge.widget.recyclerview;

import android.view.animation.Interpolator;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

/**
 * DefaultItemAnimator for card lists whose add, remove, move and change animations run with the
 * given interpolator (the default one when none is given).
 */
public class CardItemAnimator extends DefaultItemAnimator {

    private final Interpolator interpolator;

    public CardItemAnimator() {
        this(null);
    }

    public CardItemAnimator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    @Override
    public boolean animateRemove(RecyclerView.ViewHolder holder) {
        boolean queued = super.animateRemove(holder);
        applyInterpolator(holder);
        return queued;
    }

    @Override
    public boolean animateAdd(RecyclerView.ViewHolder holder) {
        boolean queued = super.animateAdd(holder);
        applyInterpolator(holder);
        return queued;
    }

    @Override
    public boolean animateMove(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {
        boolean queued = super.animateMove(holder, fromX, fromY, toX, toY);
        applyInterpolator(holder);
        return queued;
    }

    @Override
    public boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder,
                                 int fromX, int fromY, int toX, int toY) {
        boolean queued = super.animateChange(oldHolder, newHolder, fromX, fromY, toX, toY);
        applyInterpolator(oldHolder);
        applyInterpolator(newHolder);
        return queued;
    }

    /**
     * The super calls reset the view's interpolator to the default before queueing; the queued
     * animation later starts on the same ViewPropertyAnimator, so setting it here takes effect.
     */
    private void applyInterpolator(RecyclerView.ViewHolder holder) {
        if (interpolator != null && holder != null) {
            holder.itemView.animate().setInterpolator(interpolator);
        }
    }
}
