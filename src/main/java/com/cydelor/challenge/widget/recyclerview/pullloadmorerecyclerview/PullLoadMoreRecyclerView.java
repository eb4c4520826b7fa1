package com.cydelor.challenge.widget.recyclerview.pullloadmorerecyclerview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cydelor.challenge.widget.refreshlayout.MySwipeRefresh;

/**
 * A RecyclerView inside a pull-to-refresh layout that asks its OnPullLoadMoreListener for more
 * items when the list is scrolled to its last item. One load runs at a time: the owner ends it
 * with setPullLoadMoreCompleted(). Pull refresh starts off: the listener has no refresh callback,
 * so a pull would start a spinner that nothing ends.
 */
public class PullLoadMoreRecyclerView extends LinearLayout {

    public interface OnPullLoadMoreListener {
        void onLoadMore();
    }

    private MySwipeRefresh swipeRefresh;
    private RecyclerView recyclerView;
    private OnPullLoadMoreListener listener;
    private boolean pullRefreshEnable = false;
    private boolean pushRefreshEnable = true;
    private boolean loadingMore;

    public PullLoadMoreRecyclerView(Context context) {
        this(context, null);
    }

    public PullLoadMoreRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        swipeRefresh = new MySwipeRefresh(context);
        swipeRefresh.setEnabled(false);
        recyclerView = new RecyclerView(context);
        recyclerView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        swipeRefresh.addView(recyclerView);
        addView(swipeRefresh, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                if (dy <= 0 || !pushRefreshEnable || loadingMore || listener == null) {
                    return;
                }
                RecyclerView.LayoutManager layoutManager = view.getLayoutManager();
                if (layoutManager instanceof LinearLayoutManager
                        && ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition()
                        >= layoutManager.getItemCount() - 1) {
                    loadingMore = true;
                    listener.onLoadMore();
                }
            }
        });
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void setLinearLayout() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        recyclerView.setAdapter(adapter);
    }

    public void setOnPullLoadMoreListener(OnPullLoadMoreListener listener) {
        this.listener = listener;
    }

    /**
     * The pull indicator belongs to pull refresh: it shows only while that is enabled.
     */
    public void setRefreshing(boolean refreshing) {
        swipeRefresh.setRefreshing(refreshing && pullRefreshEnable);
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnable = enable;
        swipeRefresh.setEnabled(enable);
        if (!enable) {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Turns loading more at the end of the list on or off.
     */
    public void setPushRefreshEnable(boolean enable) {
        pushRefreshEnable = enable;
    }

    public void setPullLoadMoreCompleted() {
        loadingMore = false;
        swipeRefresh.setRefreshing(false);
    }
}
