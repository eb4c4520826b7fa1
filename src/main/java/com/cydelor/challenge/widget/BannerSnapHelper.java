/*
 * Picks the laid-out child whose centre is nearest the list's centre and returns the pixel
 * distance from that centre to the list's centre, so SnapHelper scrolls it into the middle. On a
 * fling, the target is that child's position or one step past it in the fling's direction. The
 * target is then wrapped round when a BannerLayoutManager loops, and clamped to 0..count - 1
 * otherwise.
 */
package com.cydelor.challenge.widget;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

/**
 * Snaps the item nearest the centre into the centre, and moves one item per fling.
 */
public class BannerSnapHelper extends SnapHelper {

    @Override
    public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View targetView) {
        int[] out = new int[2];
        if (layoutManager.canScrollHorizontally()) {
            // Positive when the child's centre lies past the list's centre: 600 - 540 = 60 px
            // still to scroll forward.
            out[0] = getChildCentre(layoutManager, targetView, true) - getParentCentre(layoutManager, true);
        }
        if (layoutManager.canScrollVertically()) {
            out[1] = getChildCentre(layoutManager, targetView, false) - getParentCentre(layoutManager, false);
        }
        return out;
    }

    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        boolean horizontal = layoutManager.canScrollHorizontally();
        int parentCentre = getParentCentre(layoutManager, horizontal);
        View closest = null;
        int closestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < layoutManager.getChildCount(); i++) {
            View child = layoutManager.getChildAt(i);
            int distance = Math.abs(getChildCentre(layoutManager, child, horizontal) - parentCentre);
            // Strict < keeps the earlier child on a tie.
            if (distance < closestDistance) {
                closestDistance = distance;
                closest = child;
            }
        }
        return closest;
    }

    @Override
    public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
        View centreView = findSnapView(layoutManager);
        int count = layoutManager.getItemCount();
        if (centreView == null || count == 0) {
            return RecyclerView.NO_POSITION;
        }
        boolean horizontal = layoutManager.canScrollHorizontally();
        // An adapter position, so a one-step target can be -1 or count before it is wrapped or
        // clamped.
        int position = layoutManager.getPosition(centreView);
        int velocity = horizontal ? velocityX : velocityY;
        int[] distance = calculateDistanceToFinalSnap(layoutManager, centreView);
        int ahead = horizontal ? distance[0] : distance[1];
        int target = position;
        // A fling goes to the centre item when it has not passed the centre yet, else one further.
        if (velocity > 0 && ahead <= 0) {
            target = position + 1;
        } else if (velocity < 0 && ahead >= 0) {
            target = position - 1;
        }
        boolean loop = layoutManager instanceof BannerLayoutManager && ((BannerLayoutManager) layoutManager).isLoop();
        if (loop) {
            // Wraps both ways: with 5 items, -1 becomes 4 and 5 becomes 0.
            return (target % count + count) % count;
        }
        // Without loop, a fling past either end stays on the first or last item.
        return Math.max(0, Math.min(count - 1, target));
    }

    private static int getChildCentre(RecyclerView.LayoutManager layoutManager, View child, boolean horizontal) {
        if (horizontal) {
            return layoutManager.getDecoratedLeft(child) + layoutManager.getDecoratedMeasuredWidth(child) / 2;
        }
        return layoutManager.getDecoratedTop(child) + layoutManager.getDecoratedMeasuredHeight(child) / 2;
    }

    private static int getParentCentre(RecyclerView.LayoutManager layoutManager, boolean horizontal) {
        if (horizontal) {
            return layoutManager.getPaddingLeft()
                    + (layoutManager.getWidth() - layoutManager.getPaddingLeft() - layoutManager.getPaddingRight()) / 2;
        }
        return layoutManager.getPaddingTop()
                + (layoutManager.getHeight() - layoutManager.getPaddingTop() - layoutManager.getPaddingBottom()) / 2;
    }
}
