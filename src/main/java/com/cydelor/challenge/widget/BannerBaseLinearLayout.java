package com.cydelor.challenge.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * A paging banner: a horizontal RecyclerView that snaps page by page, with a row of indicator
 * dots below it. Subclasses give the layout manager and the adapter and follow the scroll to keep
 * {@link #currentPosition} and the indicator up to date.
 * <p>
 * Adapters report an endless item count, so {@link #currentPosition} is an adapter position and the
 * shown model is {@code currentPosition % itemCount}.
 */
public abstract class BannerBaseLinearLayout extends LinearLayout {

    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    /**
     * Number of models given to {@link #setData(List)}.
     */
    protected int itemCount;
    /**
     * Adapter position of the page shown.
     */
    protected int currentPosition;

    private BannerAdapter adapter;
    private BannerItemListener listener;
    private LinearLayout indicatorLayout;
    private Drawable indicatorSelect;
    private Drawable indicatorUnSelect;

    public BannerBaseLinearLayout(Context context) {
        this(context, null);
    }

    public BannerBaseLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BannerBaseLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        recyclerView = new RecyclerView(context);
        layoutManager = createLayoutManager(context, RecyclerView.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        new PagerSnapHelper().attachToRecyclerView(recyclerView);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                BannerBaseLinearLayout.this.onScrolled(rv, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView rv, int newState) {
                BannerBaseLinearLayout.this.onScrollStateChanged(rv, newState);
            }
        });
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        indicatorLayout = new LinearLayout(context);
        indicatorLayout.setOrientation(HORIZONTAL);
        indicatorLayout.setGravity(Gravity.CENTER);
        LayoutParams indicatorParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        indicatorParams.topMargin = dp(8);
        addView(indicatorLayout, indicatorParams);

        indicatorSelect = createDot(Color.WHITE);
        indicatorUnSelect = createDot(0x80FFFFFF);
    }

    protected abstract RecyclerView.LayoutManager createLayoutManager(Context context, int orientation);

    protected abstract BannerAdapter createAdapter(Context context, List list);

    protected abstract void onScrolled(RecyclerView recyclerView, int dx, int dy);

    protected abstract void onScrollStateChanged(RecyclerView recyclerView, int newState);

    /**
     * Shows the models, starting on the first one. With two or more models the start lies in the
     * middle of the endless range, so the banner can be swiped both ways.
     */
    public void setData(List list) {
        itemCount = list == null ? 0 : list.size();
        adapter = createAdapter(getContext(), list);
        adapter.listener = listener;
        recyclerView.setAdapter(adapter);
        currentPosition = itemCount < 2 ? 0 : Integer.MAX_VALUE / 2 - (Integer.MAX_VALUE / 2) % itemCount;
        recyclerView.scrollToPosition(currentPosition);

        indicatorLayout.removeAllViews();
        // A single page needs no indicator.
        if (itemCount > 1) {
            for (int i = 0; i < itemCount; i++) {
                View dot = new View(getContext());
                LayoutParams params = new LayoutParams(dp(6), dp(6));
                params.leftMargin = dp(3);
                params.rightMargin = dp(3);
                indicatorLayout.addView(dot, params);
            }
        }
        updateIndicator();
    }

    public void setOnBannerItemClickListener(BannerItemListener listener) {
        this.listener = listener;
        if (adapter != null) {
            adapter.listener = listener;
        }
    }

    public void setIndicatorSelect(Drawable drawable) {
        indicatorSelect = drawable;
        updateIndicator();
    }

    public void setIndicatorUnSelect(Drawable drawable) {
        indicatorUnSelect = drawable;
        updateIndicator();
    }

    protected int getCurrentIndex() {
        return currentPosition;
    }

    protected void setCurrentIndex(int index) {
        currentPosition = index;
    }

    /**
     * Marks the dot of the model shown.
     */
    protected void updateIndicator() {
        int count = indicatorLayout.getChildCount();
        if (count == 0) {
            return;
        }
        int selected = currentPosition % count;
        for (int i = 0; i < count; i++) {
            Drawable drawable = i == selected ? indicatorSelect : indicatorUnSelect;
            // One drawable object is shared by all dots, so each dot gets its own copy.
            indicatorLayout.getChildAt(i).setBackground(drawable == null || drawable.getConstantState() == null
                    ? drawable : drawable.getConstantState().newDrawable().mutate());
        }
    }

    private Drawable createDot(int color) {
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(color);
        return dot;
    }

    private int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    public interface BannerItemListener {
        void onItemClick(int index);
    }
}
