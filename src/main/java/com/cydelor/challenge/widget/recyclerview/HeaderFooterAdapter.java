/*
 * Presents header views, then the inner adapter's items, then footer views, as one list to
 * RecyclerView. Positions are split by the header count: getItemViewType, getItemId and
 * onBindViewHolder subtract it before calling the inner adapter. The observer registered in the
 * constructor adds the same count to every change the inner adapter reports. Header and footer
 * views get view types from two reserved ranges, which onCreateViewHolder maps back to the view
 * lists to wrap each view in a holder that is never bound.
 */
package com.cydelor.challenge.widget.recyclerview;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps an adapter and shows header views before its items and footer views after them. Changes
 * the inner adapter notifies are passed on, shifted by the header count.
 */
public class HeaderFooterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Header i gets type MIN_VALUE + i and footer i gets MIN_VALUE / 2 + i; inner types must lie
     * outside both ranges, since onCreateViewHolder checks those ranges first.
     */
    private static final int TYPE_HEADER = Integer.MIN_VALUE;
    private static final int TYPE_FOOTER = Integer.MIN_VALUE / 2;

    private final RecyclerView.Adapter<RecyclerView.ViewHolder> innerAdapter;
    private final List<View> headers = new ArrayList<>();
    private final List<View> footers = new ArrayList<>();

    public HeaderFooterAdapter(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter) {
        this.innerAdapter = adapter;
        // Set in the constructor, while the wrapper has no observers yet, which RecyclerView
        // requires for setHasStableIds.
        setHasStableIds(adapter.hasStableIds());
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                // Inner positions shift by the header count; e.g. with 2 headers, an inner change
                // at 0 is reported at 2.
                notifyItemRangeChanged(positionStart + getHeaderCount(), itemCount);
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                notifyItemRangeChanged(positionStart + getHeaderCount(), itemCount, payload);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyItemRangeInserted(positionStart + getHeaderCount(), itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyItemRangeRemoved(positionStart + getHeaderCount(), itemCount);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                // RecyclerView only moves one item at a time
                notifyItemMoved(fromPosition + getHeaderCount(), toPosition + getHeaderCount());
            }
        });
    }

    public void addHeaderView(View view) {
        headers.add(view);
        // The new header comes last among the headers, just before the first inner item.
        notifyItemInserted(headers.size() - 1);
    }

    public void addFooterView(View view) {
        footers.add(view);
        // getItemCount already includes the new footer, so this is the new last position.
        notifyItemInserted(getItemCount() - 1);
    }

    /**
     * Drops all header views; the caller refreshes the list afterwards.
     */
    public void refreshHeaders() {
        headers.clear();
    }

    public int getHeaderCount() {
        return headers.size();
    }

    @Override
    public int getItemCount() {
        return headers.size() + innerAdapter.getItemCount() + footers.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (position < headers.size()) {
            // Each header has its own type, so its view can be found again from the type alone.
            return TYPE_HEADER + position;
        }
        int innerPosition = position - headers.size();
        if (innerPosition < innerAdapter.getItemCount()) {
            return innerAdapter.getItemViewType(innerPosition);
        }
        // The footer index is what remains after the inner items; e.g. 2 headers and 5 items put
        // position 8 at footer 1.
        return TYPE_FOOTER + innerPosition - innerAdapter.getItemCount();
    }

    @Override
    public long getItemId(int position) {
        int innerPosition = position - headers.size();
        if (innerPosition >= 0 && innerPosition < innerAdapter.getItemCount()) {
            // Inner ids pass through unchanged.
            return innerAdapter.getItemId(innerPosition);
        }
        // headers and footers: negative ids, apart from the inner adapter's
        return -1 - position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Subtracting the range start gives back the header index chosen in getItemViewType.
        if (viewType >= TYPE_HEADER && viewType < TYPE_HEADER + headers.size()) {
            return new FixedViewHolder(headers.get(viewType - TYPE_HEADER));
        }
        if (viewType >= TYPE_FOOTER && viewType < TYPE_FOOTER + footers.size()) {
            return new FixedViewHolder(footers.get(viewType - TYPE_FOOTER));
        }
        // Any other type belongs to the inner adapter.
        return innerAdapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof FixedViewHolder) {
            // Header and footer views are shown as given and never bound.
            return;
        }
        // Example: with 2 headers, position 3 binds inner item 1.
        innerAdapter.onBindViewHolder(holder, position - headers.size());
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Only the inner adapter's own holders are handed back to it.
        if (!(holder instanceof FixedViewHolder)) {
            innerAdapter.onViewRecycled(holder);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Passed on so the inner adapter sees the RecyclerView it is shown in.
        innerAdapter.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        innerAdapter.onDetachedFromRecyclerView(recyclerView);
    }

    /**
     * Holder around one header or footer view supplied by the caller.
     */
    private static class FixedViewHolder extends RecyclerView.ViewHolder {
        FixedViewHolder(View itemView) {
            super(itemView);
            // views inflated without a parent have no params; they take the list's full width
            if (itemView.getLayoutParams() == null) {
                itemView.setLayoutParams(new RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
    }
}
