/*
 * Lets the user pick a job tag from a list or type one, and returns the chosen tag to the caller.
 * activityInfo supplies the candidate list and the tag selected at start, while pendingItem holds
 * the current choice and is rebuilt from list clicks and from every text change. A list click sets
 * pendingItem and runs initData, which writes the name into the input; the text watcher then
 * rebuilds pendingItem from the text, and syncSelection marks matching list items and refreshes
 * the list. hasChanges compares pendingItem with the starting tag and gates both saving and the
 * back dialog.
 */
package com.cydelor.challenge.userprofile;

import android.content.Intent;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cydelor.challenge.R;
import com.cydelor.challenge.base.BaseActivity;
import com.cydelor.challenge.base.BaseActivityInfo;
import com.cydelor.challenge.util.AppUtils;
import com.cydelor.challenge.util.DialogUtils;
import com.cydelor.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 标签编辑和选择页面
 */

public class JobEditorActivity extends BaseActivity<JobEditorActivity.ActivityBundleInfo> {

    private TextView titleView;
    private TextView saveButton;
    private TextView invalidTipsView;
    private EditText tagInput;
    private RecyclerView listView;
    private JobTagAdapter adapter;
    /**
     * Current choice; null or an empty name means no tag, which counts as a change only when a tag
     * was selected at start.
     */
    private BaseTagItem pendingItem;

    /**
     * 设置当前布局文件
     */
    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_tag_edit_and_selecte);
    }

    /**
     * 初始化已有控件
     */
    @Override
    protected void initViews() {
        ImageView leftButton = findViewById(R.id.iv_title_bar_left);
        leftButton.setImageResource(R.drawable.sc_selector_title_bar_icon_close);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        titleView = findViewById(R.id.tv_title_bar_center);
        titleView.setText(R.string.profile_edit_work);


        // Marks list items equal to the starting tag and makes pendingItem a new item carrying
        // only that tag's name.
        if(activityInfo.selectedTag != null)
        {
            for(BaseTagItem item: activityInfo.dataList)
            {
                if(item.equals(activityInfo.selectedTag))
                {
                    item.isSelected = true;
                }
            }

            pendingItem = new BaseTagItem();
            pendingItem.name = activityInfo.selectedTag.name;
        }

        saveButton = findViewById(R.id.tv_title_bar_right);
        saveButton.setText(R.string.profile_edit_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button is already unclickable without changes; this repeats the check.
                // Non-empty text failing isPlainTextRelaxed shows an error toast and keeps the
                // page open, while empty text goes on to save with no choice.
                if (hasChanges()){
                    String text = tagInput.getText().toString();
                    if (!TextUtils.isEmpty(text) && !DialogUtils.isPlainTextRelaxed(text)) {
                        showToast(R.string.snap_chat_toast_personal_center_profile_edit_error);
                        return;
                    }
                    saveResult();
                }
            }
        });
        tagInput = findViewById(R.id.et_add_tag);
        invalidTipsView = findViewById(R.id.tv_invalid_input_tips);

        listView = findViewById(R.id.rv_select_list);
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Any vertical scroll hides the soft keyboard.
                if (Math.abs(dy) > 0) {
                    AppUtils.hideSoftInput(JobEditorActivity.this, getCurrentFocus());
                }
            }
        });

        LinearLayoutManager manager = new LinearLayoutManager(getApplicationContext());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        listView.setLayoutManager(manager);

        // The adapter keeps a reference to activityInfo.dataList, so isSelected changes made by
        // this activity show after notifyDataSetChanged.
        adapter = new JobTagAdapter(activityInfo.dataList);
        adapter.setClickListener(new JobTagClickListener() {
            @Override
            public void onItemClick(int position) {
                // Out-of-range positions are ignored; otherwise the clicked name becomes the
                // choice and initData puts it into the input.
                if (position < 0 || position >= activityInfo.dataList.size()) {
                    return;
                }
                pendingItem = new BaseTagItem();
                pendingItem.name = activityInfo.dataList.get(position).name;
                initData();
            }
        });
        listView.setAdapter(adapter);

        tagInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String content = editable.toString();

                // Clearing the text clears the choice and the error state; non-empty text becomes
                // the choice, and the tip and the input's selected state show only when
                // isPlainTextRelaxed rejects it.
                if (StringUtils.isEmpty(content)) {
                    pendingItem = null;
                    invalidTipsView.setVisibility(View.GONE);
                    tagInput.setSelected(false);
                } else {
                    pendingItem = new BaseTagItem();
                    pendingItem.name = content;
                    boolean valid = DialogUtils.isPlainTextRelaxed(content);
                    invalidTipsView.setVisibility(valid ? View.GONE : View.VISIBLE);
                    tagInput.setSelected(!valid);
                }
                // Keeps the cursor at the end, including after updateInputFromSelection replaces
                // the whole text.
                tagInput.setSelection(content.length());
                // Re-marks the list so a typed name equal to a list entry shows as selected.
                syncSelection();
            }
        });
    }

    /**
     * 根据当前选中项更新输入框
     */
    private void updateInputFromSelection() {
        // Setting the text fires the text watcher, which rebuilds pendingItem from that text and
        // runs syncSelection; with no choice the input is emptied and the hint shown.
        if (pendingItem != null && !StringUtils.isEmpty(pendingItem.name)) {
            tagInput.setText(pendingItem.name);
        } else {
            tagInput.setText("");
            tagInput.setHint(R.string.hint_add_work);
        }
        updateSaveButton();
    }

    /**
     * 初始化数据，同步选择内容
     */
    @Override
    protected void initData() {
        // Also called from the list click handler, so the input and the list both follow
        // pendingItem.
        updateInputFromSelection();
        syncSelection();
    }

    /**
     * Unmarks every item, then marks each one equal to pendingItem and replaces pendingItem with a
     * new item of that name. This overrides the toggle the adapter made on click, so list marks
     * come from pendingItem rather than from the toggle.
     */
    private void syncSelection() {
        updateSaveButton();
        for (BaseTagItem item : activityInfo.dataList) {
            item.isSelected = false;
            if (item.equals(pendingItem)) {
                item.isSelected = true;
                pendingItem = new BaseTagItem();
                pendingItem.name = item.name;
            }
        }
        adapter.notifyDataSetChanged();
    }

    //更新保存按钮的控件相关的内容
    private void updateSaveButton() {
        // Half opacity and unclickable without changes; full opacity and clickable otherwise.
        if(!hasChanges())
        {
            saveButton.setAlpha(0.5f);
            saveButton.setClickable(false);
        }else{
            saveButton.setAlpha(1.0f);
            saveButton.setClickable(true);
        }
    }

    //有改动时显示保存确认框
    @Override
    public void onBackPressed() {
        // With changes, confirm runs the same text check as the save button and cancel closes
        // without setting a result; without changes the page closes with no result.
        if(hasChanges()){
            DialogUtils.showConfirmMessageDialog(this, getResources().getString(R.string.profile_interests_save_msg), null, null, new DialogUtils.ConfirmListener() {
                @Override
                public void onConfirmClick() {
                    String text = tagInput.getText().toString();
                    if (!TextUtils.isEmpty(text) && !DialogUtils.isPlainTextRelaxed(text)) {
                        showToast(R.string.snap_chat_toast_personal_center_profile_edit_error);
                        return;
                    }
                    saveResult();
                }

                @Override
                public void onCancelClick() {
                    JobEditorActivity.this.finish();
                }
            }).show();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Hides the keyboard before the window goes away.
        AppUtils.hideSoftInput(this, getCurrentFocus());
        super.onDestroy();
    }

    //保存结果并消除当前界面返回到之前的界面
    private void saveResult() {
        Intent intent = new Intent();
        // pendingItem is null here when the input was empty.
        intent.putExtra("RESULT", pendingItem);
        setResult(RESULT_OK, intent);
        finish();
    }

    //当前选择与初始选择是否不同
    private boolean hasChanges() {
        // With a named choice, a change means it is not equal to the starting tag; with no choice,
        // a change means a tag existed at start. Example: no starting tag and empty input gives
        // false; a starting tag and empty input gives true.
        return !(pendingItem == null || StringUtils.isEmpty(pendingItem.name)) ? !pendingItem.equals(activityInfo.selectedTag) : activityInfo.selectedTag != null;
    }

    @Override
    protected boolean isImmersiveEnabled() {
        return false;
    }

    private interface JobTagClickListener {
        void onItemClick(int position);
    }

    private static class JobTagViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        View checkIcon;

        JobTagViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.tv_hobbies);
            checkIcon = itemView.findViewById(R.id.iv_check);
        }
    }

    /**
     * Shows each BaseTagItem as a row with a check icon and bold name when isSelected; a click
     * toggles isSelected on the item and then reports the position to the activity.
     */
    private static class JobTagAdapter extends RecyclerView.Adapter
            implements View.OnClickListener {

        private JobTagClickListener clickListener;
        private List<BaseTagItem> items;

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((JobTagViewHolder)holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        private JobTagAdapter(List<BaseTagItem> items) {
            this.items = items;
        }

        public JobTagViewHolder createHolder(ViewGroup parent, int viewType) {
            return new JobTagViewHolder(View.inflate(parent.getContext(),
                    R.layout.hobbies_list_item, null));
        }

        /**
         * The position is stored on the row itself for onClick; a position outside the list keeps
         * the recycled holder's content.
         */
        public void bindHolder(JobTagViewHolder holder, int position) {
            if (position >= 0 && position < items.size()) {
                BaseTagItem item = items.get(position);
                holder.nameView.setText(item.name);
                if (item.isSelected) {
                    holder.checkIcon.setVisibility(View.VISIBLE);
                    holder.nameView.setTypeface(null, Typeface.BOLD);
                } else {
                    holder.checkIcon.setVisibility(View.GONE);
                    holder.nameView.setTypeface(null, Typeface.NORMAL);
                }
            }

            holder.itemView.setTag(position);
            holder.itemView.setOnClickListener(this);
        }

        @Override
        public int getItemCount() {
            // A null list shows no rows.
            return items == null ? 0 : items.size();
        }

        @Override
        public void onClick(View v) {
            int position = (int) v.getTag();
            if (position >= 0 && position < items.size()) {
                BaseTagItem item = items.get(position);
                item.isSelected = !item.isSelected;
                notifyItemChanged(position);
            }

            if (this.clickListener != null) {
                clickListener.onItemClick(position);
            }
        }

        public void setClickListener(JobTagClickListener listener) {
            this.clickListener = listener;
        }
    }


    /**
     * Type of activityInfo for this page, as given by the BaseActivity type argument.
     */
    public static class ActivityBundleInfo extends BaseActivityInfo {
        private static final long serialVersionUID = 1L;

        public String tagName;

        /**
         * Tag selected when the page opened; null means none, and hasChanges uses it as the
         * baseline.
         */
        public BaseTagItem selectedTag;

        /**
         * Starts empty, so the loops over it do nothing when no list is supplied.
         */
        public List<BaseTagItem> dataList = new ArrayList<>();
    }
}
