/*
 * Shows the user's interest tags as a checkable list under a header row, lets the user toggle them
 * or add new ones, and returns the result to the caller. Tags and their statuses arrive as two
 * parallel intent lists, where status 0 means selected and any other value means not selected.
 * onCreate copies them into the adapter, which owns the editable copy. Tag clicks toggle a status
 * inside the adapter and then call back so the activity can refresh the save button, while a
 * header click opens InterestsTagAddActivity, whose result is put at the top of the list.
 * hasChanges compares the selected names of the intent lists with those in the adapter, and both
 * the save button and back handling depend on it.
 */
package com.cydelor.challenge.userprofile;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cydelor.challenge.R;
import com.cydelor.challenge.base.BaseActivity;
import com.cydelor.challenge.util.DialogUtils;
import com.cydelor.challenge.util.PackageHelper;
import com.cydelor.common.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 标签编辑页面界面
 */

public class InterestsTagEditActivity extends BaseActivity {

    private RecyclerView tagListView;
    /**
     * One adapter instance lives for the whole activity, so onCreate can load data into it before
     * any view exists.
     */
    private final TagAdapter adapter = new TagAdapter();
    /**
     * Checked in onActivityResult so that only results from the add-tag page are accepted.
     */
    private final int addRequestCode=1;

    /**
     * Original tag names from the intent; nothing here changes them after onCreate, so hasChanges
     * and the cancel path compare against them.
     */
    private ArrayList<String> interestList;
    /**
     * Original statuses, parallel to interestList by index and padded in onCreate to at least the
     * same length.
     */
    private ArrayList<Integer> statusList;

    private TextView mSaveButton;

    /**
     * 初始化标签列表内容
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Missing extras become empty lists, so later code needs no null checks on these two
        // fields.
        interestList = getIntent().getStringArrayListExtra("interest_list");
        if (interestList == null) {
            interestList = new ArrayList<String>();
        }
        statusList = getIntent().getIntegerArrayListExtra("interest_status_list");
        if ( statusList == null) {
            statusList = new ArrayList<Integer>();
        }
        // Tags without a status default to 0, i.e. selected. Example: three tags and statuses [1]
        // become [1, 0, 0]. If statuses outnumber tags, the sizes still differ and setData loads
        // nothing.
        while (statusList.size() < interestList.size() ) {
            statusList.add(0);
        }
        // Data is loaded before super.onCreate, so the adapter and both fields are ready for
        // anything that call runs.
        adapter.setData(interestList, statusList);
        super.onCreate(savedInstanceState);
    }

    /**
     * 设置布局文件
     */
    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_interests_tag_edit);
    }

    /**
     * 初始化控件，设置监听器等
     */
    @Override
    protected void initViews() {
        RelativeLayout layout = findViewById(R.id.rl_title_bar);
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) layout.getLayoutParams();

        // The title bar is 50dp tall. On Lollipop and later it also grows by the status bar
        // height, except in the isSelfieContext case.
        if (PackageHelper.isSelfieContext(this) || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            param.height = DisplayUtils.dp2px(this, 50.0f);
        } else {
            param.height = DisplayUtils.dp2px(this, 50.0f) + currentStatusBarHeight();
        }

        layout.setLayoutParams(param);

        mSaveButton = findViewById(R.id.tv_save);
        // Sets the initial dimmed or full opacity before any interaction.
        updateSaveButton();
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button stays clickable when dimmed, so this check is what makes a click
                // without changes do nothing.
                if (hasChanges()) {
                    saveAndFinish();
                }
            }
        });

        tagListView = findViewById(R.id.rv_interests_list);
        LinearLayoutManager manager = new LinearLayoutManager(getApplicationContext());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        tagListView.setLayoutManager(manager);
        tagListView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Leaves a 1dp gap under every row, header included, as a divider.
                outRect.set(0, 0, 0, DisplayUtils.dp2px(getApplicationContext(), 1.0f));
            }
        });

        adapter.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The header row reports position -1, so a negative value means the add entry
                // rather than a toggled tag.
                if (position < 0) {
                    openAddTagPage();
                } else {
                    updateSaveButton();
                }
            }
        });

        tagListView.setAdapter(adapter);
        findViewById(R.id.iv_act_back).setOnClickListener(new View.OnClickListener() {



            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Half opacity while hasChanges is false, full opacity otherwise; called again after every
     * toggle or added tag.
     */
    private void updateSaveButton() {
        if (!hasChanges()) {
            mSaveButton.setAlpha(0.5f);
        } else {
            mSaveButton.setAlpha(1.0f);
        }
    }

    /**
     * 打开添加标签页面
     */
    public void openAddTagPage() {
        startActivityForResult(new Intent(this, InterestsTagAddActivity.class), addRequestCode);
    }

    /**
     * 初始化数据，空函数
     */
    @Override
    protected void initData() {

    }

    /**
     * 覆盖onbackpressed函数
     */
    @Override
    public void onBackPressed() {
        // Without changes the current adapter data is still returned with RESULT_OK, the same as a
        // confirmed save.
        if (hasChanges()) {
            DialogUtils.showConfirmMessageDialog(this, getResources().getString(R.string.profile_interests_save_msg), null, null, new DialogUtils.ConfirmListener() {
                @Override
                public void onConfirmClick() {
                    saveAndFinish();
                }

                @Override
                public void onCancelClick() {
                    // Cancel keeps added tags but discards toggles: the original statuses are
                    // reused and a status 1 is put at the front for each extra tag, matching
                    // addTag, which inserts at index 0. Example: tags [A, B] with statuses [0, 1]
                    // plus an added C give tags [C, A, B] and statuses [1, 0, 1].
                    Intent intent = new Intent();
                    intent.putStringArrayListExtra("interest_list", adapter.tags);
                    ArrayList<Integer> tStatusList = new ArrayList<>();
                    if (statusList != null) {
                        tStatusList.addAll(statusList);
                    }
                    while (tStatusList.size() < adapter.tags.size() ) {
                        tStatusList.add(0, 1);
                    }
                    intent.putIntegerArrayListExtra("interest_status_list", tStatusList);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }).show();
        } else {
            saveAndFinish();
        }
    }

    /**
     * Returns the adapter's current tags and statuses, which stay equal in length because setData
     * and addTag change both together.
     */
    private void saveAndFinish() {
        Intent intent = new Intent();
        intent.putStringArrayListExtra("interest_list", adapter.tags);
        intent.putIntegerArrayListExtra("interest_status_list", adapter.statuses);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Holder for row 0, whose create-new-tag area leads to the add page.
     */
    private static class HeaderViewHolder extends RecyclerView.ViewHolder {

        View createNewTagLayout;

        HeaderViewHolder(View itemView) {
            super(itemView);
            createNewTagLayout = itemView.findViewById(R.id.rl_create_new_tag);
        }
    }

    private static class TagViewHolder extends RecyclerView.ViewHolder {

        View checkIcon;
        TextView nameView;

        TagViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.tv_hobbies);
            checkIcon = itemView.findViewById(R.id.iv_check);
        }
    }

    /**
     * Keeps its own copies of the tag names and statuses, parallel by index, and shows them after
     * a header row, so adapter position equals data index plus 1. It handles row clicks itself,
     * updates the status and forwards the data index to the single ItemClickListener.
     */
    private static class TagAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
            implements View.OnClickListener {

        private ItemClickListener clickListener;
        private final int TYPE_HEADER = 1;
        private final int TYPE_ITEM = 2;

        private final ArrayList<String> tags = new ArrayList<String>();
        private final ArrayList<Integer> statuses = new ArrayList<Integer>();

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_HEADER) {
                return new HeaderViewHolder(View.inflate(parent.getContext(),
                        R.layout.interests_header_item, null));
            } else {
                return new TagViewHolder(View.inflate(parent.getContext(),
                        R.layout.interests_list_item, null));
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            //第0项为头部，数据下标从0开始
            int dataPosition = position - 1;

            // The header's click area is tagged with -1, which onClick passes on without toggling
            // anything.
            if (dataPosition == -1 && holder instanceof HeaderViewHolder) {
                HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
                headerViewHolder.createNewTagLayout.setTag(dataPosition);
                headerViewHolder.createNewTagLayout.setOnClickListener(this);
            }

            if (dataPosition >= 0 && holder instanceof TagViewHolder) {
                TagViewHolder tagViewHolder = (TagViewHolder) holder;

                // Both lists are bounds-checked; a row outside them keeps whatever text and
                // styling its recycled holder last had, but still gets its tag and listener.
                if (dataPosition < tags.size() && dataPosition < statuses.size()) {
                    String name = tags.get(dataPosition);
                    tagViewHolder.nameView.setText(name);
                    // Status 0 shows the check icon and bold text; any other value hides the icon
                    // and uses normal text.
                    if (statuses.get(dataPosition) == 0) {
                        tagViewHolder.checkIcon.setVisibility(View.VISIBLE);
                        tagViewHolder.nameView.setTypeface(null, Typeface.BOLD);
                    } else {
                        tagViewHolder.checkIcon.setVisibility(View.GONE);
                        tagViewHolder.nameView.setTypeface(null, Typeface.NORMAL);
                    }
                }

                // The data index, not the adapter position, is stored on the name view for onClick
                // to read back.
                tagViewHolder.nameView.setTag(dataPosition);
                tagViewHolder.nameView.setOnClickListener(this);
            }
        }

        @Override
        public int getItemCount() {
            // One extra row for the header, so an empty list still shows the add entry.
            return tags.size() + 1;
        }

        void setData(List<String> tagList, List<Integer> statusList) {
            tags.clear();
            statuses.clear();

            // Data is taken only when both lists exist and have equal length; otherwise the
            // adapter is left empty.
            if (tagList != null && statusList !=null && tagList.size() == statusList.size()) {
                tags.addAll(tagList);
                statuses.addAll(statusList);
            }

            notifyDataSetChanged();
        }

        void addTag(String tag) {
            if (!TextUtils.isEmpty(tag)) {
                // New tags go to the front and start selected (status 0); an empty or null tag
                // adds nothing but the list is still refreshed.
                tags.add(0, tag);
                statuses.add(0, 0);
            }

            notifyDataSetChanged();
        }

        @Override
        public void onClick(View v) {
            // Reads the data index stored in onBindViewHolder; -1 comes from the header.
            int position = (int) v.getTag();
            if (position >= 0 && position < statuses.size()) {
                int status = statuses.get(position);
                // Flips 0 to 1 and any other value to 0, then refreshes the row one position lower
                // to skip past the header.
                statuses.set(position, status == 0 ? 1 : 0);
                notifyItemChanged(position + 1);
            }

            if (this.clickListener != null) {
                this.clickListener.onItemClick(position);
            }
        }

        public void setOnItemClickListener(ItemClickListener listener) {
            this.clickListener = listener;
        }

        @Override
        public int getItemViewType(int position) {
            // Only position 0 is the header; every other position is a tag row.
            if (position == 0) {
                return TYPE_HEADER;
            }
            return TYPE_ITEM;
        }
    }

    private interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * 处理addTag的回调
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Accepts only a successful result from the add page carrying a non-empty "interest"
        // string.
        if (requestCode == addRequestCode && resultCode == RESULT_OK && data != null) {
            String tag = data.getStringExtra("interest");
            if (!TextUtils.isEmpty(tag)) {
                adapter.addTag(tag);
                // Scrolls to the top, where addTag placed the new tag.
                tagListView.scrollToPosition(0);

                updateSaveButton();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reports a change when the selected names differ in number, or when some currently selected
     * name is missing from the original selection; order is ignored. Example: originally selected
     * [A, B] and now [B, A] gives false; [A, B] and now [A, C] gives true.
     */
    private boolean hasChanges() {

        List<String> originTagList = new ArrayList<>();
        boolean state = false;
        for (int i = 0; i < statusList.size(); i++) {
            // The index check skips statuses that have no matching tag.
            if (statusList.get(i) == 0 && i < interestList.size()) {
                originTagList.add(interestList.get(i));
            }
        }

        List<String> currentTagList = new ArrayList<>();
        for (int i = 0; i < adapter.statuses.size(); i++) {
            if (adapter.statuses.get(i) == 0 && i < adapter.tags.size()) {
                currentTagList.add(adapter.tags.get(i));
            }
        }

        if (originTagList.size() != currentTagList.size() || !originTagList.containsAll(currentTagList)) {
            state = true;
        }

        return  state;
    }
}
