/*
 * Subscription banner built on BannerBaseLinearLayout: it supplies a LinearLayoutManager and a
 * MenuSubscriptionAdapter, and keeps the inherited currentPosition in step with scrolling so that
 * updateIndicator can redraw the indicator. During a scroll, the share of the banner's width still
 * covered by the first visible item decides which item counts as current; when scrolling changes
 * state and only one item is visible, that item becomes current.
 */
package com.cydelor.challenge.vote;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cydelor.challenge.widget.BannerAdapter;
import com.cydelor.challenge.widget.BannerBaseLinearLayout;

import java.util.List;

public class MenuSubscriptionBanner extends BannerBaseLinearLayout {

    public MenuSubscriptionBanner(Context context) {
        this(context, null);
    }

    public MenuSubscriptionBanner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MenuSubscriptionBanner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // With fewer than two items there is nothing to switch between, so the indicator is left
        // alone.
        if (itemCount < 2) {
            return;
        }
        int firstVisibleItemPosition = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
        View itemView = ((LinearLayoutManager) layoutManager).findViewByPosition(firstVisibleItemPosition);

        float recyclerWidth = getWidth();
        if (recyclerWidth != 0 && itemView != null) {
            double percent;
            // The ratio is the right edge of the first visible item divided by this layout's
            // width. With a width of 1000, a right edge of 900 (0.9) keeps the first item current,
            // 150 (0.15) moves to the next item, and anything from 0.2 to 0.8 changes nothing.
            percent = itemView.getRight() / recyclerWidth;

            if (percent > 0.8) {
                if (currentPosition != firstVisibleItemPosition) {
                    currentPosition = firstVisibleItemPosition;
                    updateIndicator();
                }

            } else if (percent < 0.2) {
                ++firstVisibleItemPosition;
                if (currentPosition != firstVisibleItemPosition) {
                    currentPosition = firstVisibleItemPosition;
                    updateIndicator();
                }
            }

        }
    }

    @Override
    protected void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        // On any scroll-state change, if exactly one item is fully visible (first equals last) and
        // it differs from currentPosition, that item becomes current and the indicator is updated.
        int firstVisibleItemPosition = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
        int lastVisibleItemPosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();

        if (currentPosition != firstVisibleItemPosition) {
            if (firstVisibleItemPosition == lastVisibleItemPosition) {
                currentPosition = firstVisibleItemPosition;
                updateIndicator();
            }
        }
    }

    protected LinearLayoutManager createLinearLayoutManager(Context context, int orientation) {
        return new LinearLayoutManager(context, orientation, false);
    }

    @Override
    protected BannerAdapter createAdapter(Context context, List models) {
        return new MenuSubscriptionAdapter(context, models);
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager(Context context, int direction) {
        return createLinearLayoutManager(context, direction);
    }
}
