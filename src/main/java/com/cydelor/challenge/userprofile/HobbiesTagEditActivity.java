/*
 * Edits which tags of one hobby category are selected and returns the modified Hobbies object to
 * the caller. onCreate reads the Hobbies extra, records its initial state, and builds
 * selectedTags, the subset of tags the list shows. The adapter toggles the selected flag on those
 * Tags objects, which are shared with hobbies.mTagsList, so the changes travel with hobbies. The
 * header row opens HobbiesTagAddActivity, and its result reselects a listed tag, shows a hidden
 * one again or adds a new one. Save and back compare the current state with the recorded one to
 * decide whether to return it or to ask first.
 */
package com.cydelor.challenge.userprofile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cydelor.challenge.R;
import com.cydelor.challenge.base.BaseActivity;
import com.cydelor.challenge.user.Hobbies;
import com.cydelor.challenge.util.DialogUtils;
import com.cydelor.challenge.util.HobbyTagHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HobbiesTagEditActivity extends BaseActivity {

    private Hobbies hobbies;
    private TextView saveButton;
    private TextView titleView;

    private RecyclerView hobbiesList;

    /**
     * Full tag list of the category, the same list object as hobbies.mTagsList, so tags appended
     * here are returned on save.
     */
    private List<Hobbies.Tags> tags;
	/**
	 * Captured once in onCreate; hasChanges compares it with a fresh getOriginState call.
	 */
	private List<Boolean> originState;
	private HashMap<String, String> tagNames;
	/**
	 * Tags actually shown; the adapter holds this list, and its elements are the same objects as
	 * in tags.
	 */
	private List<Hobbies.Tags> selectedTags;

	private TagListAdapter adapter;

    /**
     * Request code for HobbiesTagAddActivity; onActivityResult reads it as this.requestCode
     * because its parameter has the same name.
     */
    private final int requestCode = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        hobbies = (Hobbies) getIntent().getSerializableExtra("hobbies");
        tags = hobbies.mTagsList;
        // Taken before the null check below and indexed in step with tags, so it must hold at
        // least tags.size() entries.
        originState = hobbies.getOriginState();
        if (tags == null) {
            ArrayList<Hobbies.Tags> emptyTags = new ArrayList<>();
            hobbies.mTagsList = emptyTags;
            tags = emptyTags;
        }

		selectedTags = new ArrayList<>();
        // The category index is hobbies.id minus one, for example id 1 gives index 0. The returned
        // map turns raw tag values into display names.
        tagNames = HobbyTagHelper.getInstance().getTagMap(this, hobbies.id - 1);
        for (int i = 0; i < tags.size(); ++i) {
            Hobbies.Tags tag = tags.get(i);
            String name = tagNames.containsKey(tag.tag) ? tagNames.get(tag.tag) : "";
            boolean origin = originState.get(i);
            // A tag is hidden only when its origin state is false and it has no display name; an
            // unnamed tag whose origin state is true still appears.
            if (!origin && TextUtils.isEmpty(name)) continue;
            selectedTags.add(tag);
        }

		String categoryName = HobbyTagHelper.getInstance().getCategoryHint(this, hobbies.id - 1);
		// initViews attaches this adapter, so it is built here from the filtered list.
		adapter = new TagListAdapter(this, hobbies.id - 1, categoryName, selectedTags);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_hobbies_tag_edit);
    }

    @Override
    protected void initViews() {
        if (isMarshmallowOrLater()) {
            applyTopPadding(findViewById(R.id.ll_title_bar));
        }

        ImageView backImageView = findViewById(R.id.iv_title_bar_left);
        backImageView.setImageResource(R.drawable.sc_selector_title_bar_icon_close);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        titleView = findViewById(R.id.tv_title_bar_center);
        if (!TextUtils.isEmpty(hobbies.category)) titleView.setText(hobbies.category);
		String[] hobbiesCategory = getResources().getStringArray(R.array.sc_hobbies_category);
		// The resource array name replaces hobbies.category only when the index is in range; id 0
		// gives -1 and keeps the category text.
		if (hobbies.id - 1 >= 0 && hobbies.id - 1 < hobbiesCategory.length) {
			titleView.setText(hobbiesCategory[hobbies.id - 1]);
		}

		saveButton = findViewById(R.id.tv_title_bar_right);
		saveButton.setText(R.string.profile_edit_save);
		// Only the alpha shows whether saving is possible; the click handler rechecks hasChanges,
		// so a tap with no changes does nothing.
		updateSaveButton();
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!hasChanges()) return;
				saveAndFinish();
			}
		});

        hobbiesList = findViewById(R.id.rv_hobbies_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        hobbiesList.setLayoutManager(layoutManager);

		adapter.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(int position) {
				// a negative position means the header was clicked
				if (position < 0) {
					openAddTagPage();
				} else {
					// A tag toggle may change the state, so the save button's look is refreshed
					// after each one.
					updateSaveButton();
				}
			}
		});
        hobbiesList.setAdapter(adapter);
    }

    private void updateSaveButton() {
		if (!hasChanges()) {
			saveButton.setAlpha(0.5f);
		} else {
			saveButton.setAlpha(1f);
		}
	}

    public void openAddTagPage() {
		Intent intent = new Intent(this, HobbiesTagAddActivity.class);
		startActivityForResult(intent, requestCode);
    }


    @Override
    public void onBackPressed() {
    	if (hasChanges()) {
			// With changes pending, confirming saves and returns them; cancelling finishes without
			// a result, so the caller does not receive the edits.
			DialogUtils.showConfirmMessageDialog(HobbiesTagEditActivity.this, getResources().getString(R.string.profile_interests_save_msg), null, null, new DialogUtils.ConfirmListener() {
				@Override
				public void onConfirmClick() {
					saveAndFinish();
				}

				@Override
				public void onCancelClick() {
					finish();
				}
			}).show();
		} else {
    		finish();
		}
    }
    private void saveAndFinish() {
		Intent intent = new Intent();
		// The whole Hobbies object goes back, including toggled selected flags and any tags
		// appended in onActivityResult.
		intent.putExtra("hobbies", hobbies);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK
				&& data != null) {
            String newHobbies = data.getStringExtra("hobbies");
            if (!TextUtils.isEmpty(newHobbies)) {
            	// Looks only in the shown list; a tag present in tags but filtered out in onCreate
            	// still counts as new here until the loop below finds it.
            	boolean isNewTag = adapter.indexOfTag(newHobbies) == -1;
            	if (isNewTag) {
            		for (Hobbies.Tags hidden : tags) {
            			if (newHobbies.equals(hidden.tag)) {
            				// a tag left out of the shown list is shown again instead of duplicated
            				selectedTags.add(0, hidden);
            				isNewTag = false;
            				break;
            			}
            		}
            	}
            	// If the tag was found above, addTag now finds it and just marks it selected.
            	// Otherwise it creates a selected tag at index 0 of selectedTags, which the lines
            	// below then append to tags so that it is saved.
            	adapter.addTag(newHobbies);
            	// New and re-shown tags sit at list index 0, which is adapter position 1 just
            	// below the header; scrolling to position 0 shows the header and that row.
            	hobbiesList.scrollToPosition(0);
				// only a newly created tag is inserted at the top of the list
				if (isNewTag) tags.add(selectedTags.get(0));
				updateSaveButton();
			}
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void initData() {

    }

    private boolean hasChanges() {
		// Uses List.equals, so a difference in size, order or any element counts as a change.
		List<Boolean> newState = hobbies.getOriginState();
		if (originState.equals(newState)) return false;
		return true;
	}

	/**
	 * Inside the adapter, tags is selectedTags, not the outer full list. Positions passed to the
	 * listener are list indexes, with -1 meaning the header.
	 */
	private class TagListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
		private final int headerViewType = 1;
		private final int tagViewType = 2;
		private Context context;
		private int categoryIndex;
		private String categoryName;
		private List<Hobbies.Tags> tags;
		private OnItemClickListener itemClickListener;

		private TagListAdapter(Context context, int categoryIndex, String categoryName, List<Hobbies.Tags> tags) {
			this.context = context;
			this.categoryIndex = categoryIndex;
			this.categoryName = categoryName;
			this.tags = tags;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			if (viewType == headerViewType) {
				View view = View.inflate(parent.getContext(), R.layout.hobbies_header_item, null);
				return new CategoryHeaderViewHolder(view);
			} else {
				View cell = View.inflate(parent.getContext(), R.layout.hobbies_list_item, null);
				return new TagViewHolder(cell);
			}
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int index) {
			// item 0 is the header, so tag positions are shifted by one
			int position = index - 1;
			if (holder instanceof CategoryHeaderViewHolder) {
				CategoryHeaderViewHolder categoryHolder = (CategoryHeaderViewHolder) holder;
				categoryHolder.categoryText.setText(categoryName);
				// The header stores -1 as its tag, which onClick passes unchanged to the listener
				// to open the add page.
				categoryHolder.itemView.setTag(position);
				categoryHolder.itemView.setOnClickListener(this);
			} else if (holder instanceof TagViewHolder) {
				TagViewHolder tagHolder = (TagViewHolder) holder;
				// Guards against an index outside the list; for example adapter index 3 shows
				// selectedTags element 2.
				if (position >= 0 && position < tags.size()) {
					Hobbies.Tags tag = tags.get(position);
					String hintText = tagNames.containsKey(tag.tag) ? tagNames.get(tag.tag) : "";
					// Shows the display name from tagNames, or the raw tag value when there is
					// none, as for tags the user typed.
					tagHolder.tagText.setText(TextUtils.isEmpty(hintText) ? tag.tag : hintText);
					if (tag.selected) {
						tagHolder.checkIcon.setVisibility(View.VISIBLE);
						tagHolder.tagText.setTypeface(null, Typeface.BOLD);
					} else {
						tagHolder.checkIcon.setVisibility(View.GONE);
						tagHolder.tagText.setTypeface(null, Typeface.NORMAL);
					}
				}
				tagHolder.itemView.setTag(position);
				tagHolder.itemView.setOnClickListener(this);
			}
		}

		@Override
		public int getItemViewType(int position) {
			if (position == 0) return headerViewType;
			else return tagViewType;
		}

		@Override
		public int getItemCount() {
			// Adds one row for the header, so an empty list still shows it.
			return tags != null ? tags.size() + 1 : 1;
		}

		void addTag(String tag) {
			if (TextUtils.isEmpty(tag)) return;
			int index = indexOfTag(tag);
			if (index == -1) {
				Hobbies.Tags newTag = new Hobbies.Tags();
				newTag.selected = true;
				newTag.tag = tag;
				// Inserting at 0 keeps new tags at the top; notifyDataSetChanged then rebinds
				// every row because all positions shift.
				tags.add(0, newTag);
			} else {
				Hobbies.Tags selectedTag = tags.get(index);
				selectedTag.selected = true;
			}
			notifyDataSetChanged();
		}

		int indexOfTag(String tag) {
			for (int i = 0; i < tags.size(); i++) {
				// Exact, case-sensitive match on the raw tag value.
				if (tag.equals(tags.get(i).tag)) return i;
			}
			return -1;
		}

		@Override
		public void onClick(View v) {
			// The tag was set in onBindViewHolder to the list index; the header's -1 fails the
			// range check, so nothing is toggled.
			int position = (int) v.getTag();
			if (position >= 0 && position < tags.size()) {
				tags.get(position).selected = !tags.get(position).selected;
				// Adds one back to turn the list index into the adapter position.
				notifyItemChanged(position + 1);
			}
			if (itemClickListener != null) itemClickListener.onItemClick(position);
		}

		public void setOnItemClickListener(OnItemClickListener listener) {
			this.itemClickListener = listener;
		}
	}

	private static class CategoryHeaderViewHolder extends RecyclerView.ViewHolder {
		TextView categoryText;
		View createNewTagView;

		CategoryHeaderViewHolder(View itemView) {
			super(itemView);
			categoryText = itemView.findViewById(R.id.tv_hobbies_category);
			createNewTagView = itemView.findViewById(R.id.rl_create_new_tag);
		}
	}

	private static class TagViewHolder extends RecyclerView.ViewHolder {
    	TextView tagText;
    	View checkIcon;

    	TagViewHolder(View itemView) {
			super(itemView);
			tagText = itemView.findViewById(R.id.tv_hobbies);
			checkIcon = itemView.findViewById(R.id.iv_check);
		}
	}

	private interface OnItemClickListener {
		void onItemClick(int position);
	}
}
