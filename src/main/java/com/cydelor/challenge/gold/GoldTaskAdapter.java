/*
 * Binds GoldTask entries to task-center rows, each showing the task description with its progress
 * and the reward with a leading plus sign. The row's action label changes text and enabled state
 * depending on whether the task is finished. Taps on that label reach the listener stored by
 * setListener, together with the row position.
 */
package com.cydelor.challenge.gold;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cydelor.challenge.R;
import com.cydelor.challenge.server.model.GoldTask;

import java.util.List;

public class GoldTaskAdapter extends BaseAdapter {
    private Context context;
    private List<GoldTask> tasks;
    private OnGoldItemClickListener listener;

    GoldTaskAdapter(Context context, List<GoldTask> tasks) {
        this.context = context;
        this.tasks = tasks;
    }

    public void setListener(OnGoldItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so no row is requested.
        return null == tasks ? 0 : tasks.size();
    }

    @Override
    public Object getItem(int position) {
        return getTask(position);
    }

    public GoldTask getTask(int position) {
        return tasks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = convertView;
        if (itemView == null) {
            itemView = LayoutInflater.from(context).inflate(R.layout.sc_item_task_center, parent, false);
        }

        TextView descText = itemView.findViewById(R.id.tv_item_task_desc);
        TextView rewardText = itemView.findViewById(R.id.tv_item_task_reward);
        TextView todoText = itemView.findViewById(R.id.tv_item_task_todo);

        GoldTask task = getTask(position);
        // Progress is appended in parentheses: mDesc "Share" with mCount 2 and mTotal 5 renders
        // "Share (2/5)", and an mDisplayPrice of 10 renders "+10".
        String desc = String.format("(%s/%s)", task.mCount, task.mTotal);
        descText.setText(String.format("%s %s", task.mDesc, desc));
        rewardText.setText(String.format("+%s", task.mDisplayPrice));
        // A task stays actionable while mCount is below mTotal. Once the count reaches or passes
        // the total, the label switches to the done text and is disabled, and a disabled view does
        // not fire the click listener set below.
        if (task.mCount < task.mTotal) {
            todoText.setEnabled(true);
            todoText.setText(R.string.sc_text_list_coins_earn_get);
        } else {
            todoText.setEnabled(false);
            todoText.setText(R.string.sc_text_list_coins_earn_done);
        }

        // The listener is set again on every bind, so a recycled row reports the position of the
        // task it now shows.
        todoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    listener.onItemClick(v, position);
                }
            }
        });

        return itemView;
    }
}
