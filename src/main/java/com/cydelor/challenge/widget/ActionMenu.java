/*
 * Shows a list of strings in a popup placed at screen coordinates and reports which row was
 * tapped. The popup inflates a layout holding a RecyclerView whose adapter holds the same list
 * object as the popup, so setItems refills that list in place and notifies the adapter. Each row's
 * click listener reads the outer listener field at tap time, so the listener can be set before or
 * after the items. Callers chain setItems and setActionMenuListener, then call showAt.
 */
package com.cydelor.challenge.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cydelor.challenge.R;

import java.util.ArrayList;
import java.util.List;

public class ActionMenu extends PopupWindow {
    /**
     * The adapter holds this same instance; it is only changed in place and never reassigned, so
     * the adapter always sees the current items.
     */
    private List<String> items;
    private ActionAdapter adapter;
    private ActionMenuListener listener;

    public ActionMenu(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        setTouchable(true);
        setFocusable(true);
        setOutsideTouchable(false);

        setAnimationStyle(R.style.ChatAnimTopBarMenu);
        setBackgroundDrawable(new ColorDrawable(0x00000000));

        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        View view = View.inflate(context, R.layout.sc_layout_popup_chat_action, null);
        RecyclerView recyclerView = view.findViewById(R.id.rcv_popup);
        items = new ArrayList<>();
        adapter = new ActionAdapter(context, items);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));

        setContentView(view);
    }

    /**
     * Copies the given items into the shared list instead of keeping the caller's list, so later
     * changes to the argument do not reach the menu. An empty list leaves the menu with no rows.
     * Returns this for chaining.
     */
    public ActionMenu setItems(ArrayList<String> items) {
        this.items.clear();
        this.items.addAll(items);
        adapter.notifyDataSetChanged();
        return this;
    }

    public ActionMenu setActionMenuListener(ActionMenuListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * The offsets are applied with TOP|START gravity, so they count from the top and start edges
     * of the window that anchor belongs to. The anchor only identifies that window.
     */
    public void showAt(View anchor, int x, int y) {
        showAtLocation(anchor, Gravity.TOP | Gravity.START, x, y);
    }

    class ActionAdapter extends RecyclerView.Adapter {
        private Context context;
        private List<String> items;
        private LayoutInflater inflater;

        ActionAdapter(Context context, List<String> items) {
            this.context = context;
            this.items = items;
            this.inflater = LayoutInflater.from(this.context);
        }

        /**
         * The position argument is not used. The click listener asks the holder for its adapter
         * position when the tap happens, because a holder is reused for different rows as the list
         * scrolls. The text passed on is read from the row's TextView, so it matches what was
         * shown.
         */
        public ItemViewHolder createItemViewHolder(ViewGroup group, int position) {
            final ItemViewHolder holder = new ItemViewHolder(inflater.inflate(R.layout.sc_item_popup_chat_action, group, false));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(holder.getAdapterPosition(), holder.textView.getText().toString());
                    }
                }
            });
            return holder;
        }

        public void bindItem(ItemViewHolder holder, int position) {
            holder.textView.setText(items.get(position));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder v, int i) {
            bindItem((ItemViewHolder) v, i);
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return createItemViewHolder(viewGroup, i);
        }
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView textView;

        ItemViewHolder(View itemView) {
            super(itemView);

            textView = itemView.findViewById(R.id.tv_item);
        }
    }

    public interface ActionMenuListener {
        void onItemClick(int pos, String text);
    }
}
