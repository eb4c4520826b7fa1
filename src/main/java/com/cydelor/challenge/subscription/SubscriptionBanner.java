/*
 * Horizontal RecyclerView banner that works out which page is current from scroll events and
 * redraws that page on each CountdownTimer tick. Every constructor registers the banner as a tick
 * listener, so its owner must call unregister when done, as SubscriptionActivity does in
 * onDestroy. currentPosition, inherited from the base layout, is shared by the scroll handlers,
 * setIndex and onTick.
 */
package com.cydelor.challenge.subscription;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cydelor.challenge.util.CountdownTimer;
import com.cydelor.challenge.widget.BannerAdapter;
import com.cydelor.challenge.widget.BannerBaseLinearLayout;

import java.util.List;

public class SubscriptionBanner extends BannerBaseLinearLayout implements CountdownTimer.TickListener {

    /**
     * Adapter kept so onTick can refresh one item; it is null until createAdapter runs.
     */
    private BannerAdapter adapter;

    protected RecyclerView.LayoutManager onCreateLayoutManager(Context context, int orientation) {
        return createLayoutManager(context, orientation);
    }

    public SubscriptionBanner(Context context) {
        super(context);
        register();
    }

    public SubscriptionBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        register();
    }

    public SubscriptionBanner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        register();
    }

    public void register() {
        CountdownTimer.getInstance().addTickListener(this);
    }

    public void unregister() {
        CountdownTimer.getInstance().removeTickListener(this);
    }

    @Override
    protected void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // With fewer than two items there is nothing to switch between.
        if (itemCount < 2) {
            return;
        }

        int preIndex = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
        View view = ((LinearLayoutManager) layoutManager).findViewByPosition(preIndex);
        float width = getWidth();
        if (width == 0f || view == null) {
            return;
        }
        // Mostly visible item becomes current; mostly hidden one hands over to the next
        double ratio = view.getRight() / width;
        if (ratio > 0.8) {
            if (currentPosition != preIndex) {
                currentPosition = preIndex;
                updateIndicator();
            }
        } else if (ratio < 0.2) {
            preIndex++;
            if (currentPosition != preIndex) {
                currentPosition = preIndex;
                updateIndicator();
            }
        }
    }

    @Override
    protected void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        int preIndex = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
        int currentIndex = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        // When scrolling settles with one item fully filling the view (first and last visible are
        // the same), that item becomes current.
        if (currentPosition != preIndex && preIndex == currentIndex) {
            currentPosition = preIndex;
            updateIndicator();
        }
    }

    /**
     * The index is an offset added to the current position, not an absolute position.
     */
    public void setIndex(int index) {
        currentPosition += index;
        recyclerView.scrollToPosition(currentPosition);
        updateIndicator();
    }

    /**
     * The second argument is ignored, so the layout is always horizontal and not reversed.
     */
    protected LinearLayoutManager createLayoutManager(Context context, int loop) {
        return new LinearLayoutManager(context, RecyclerView
                .HORIZONTAL, false);
    }

    @Override
    protected BannerAdapter createAdapter(Context context, List images) {
        adapter = new SubscriptionBannerAdapter(context, images);
        return adapter;
    }

    @Override
    public void onTick(long curSecond) {
        // Only the current item is rebound on each tick, and nothing happens before an adapter
        // exists.
        if (adapter != null) {
            adapter.notifyItemChanged(currentPosition);
        }
    }
}
