/*
 * Runs the screen where the signed-in user edits their profile: avatar, name, gender, birthday,
 * about-me text, education, work, interests and hobbies. On creation it copies the cached user and
 * profile from UserManager into baseInfo and profileInfo and fills every view from those copies.
 * It then requests fresh copies and the hobby tags from the server. Text watchers, the gender and
 * birthday pickers, and the results of sub-editors started for result all write their edits
 * straight into the two copies. Saving runs a chain of checks and then sends both copies through
 * UserService.updateUserInfo. Leaving asks for confirmation whenever
 * UserService.hasUserInfoChanged reports a difference.
 */
package com.cydelor.challenge.userprofile;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cam001.selfie.route.Activity;
import com.cydelor.challenge.ChallengeSdk;
import com.cydelor.challenge.R;
import com.cydelor.challenge.base.ActivityLauncher;
import com.cydelor.challenge.base.BaseActivity;
import com.cydelor.challenge.base.ResponseCallback;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.profile.AvatarEditActivity;
import com.cydelor.challenge.server.ServerApiFactory;
import com.cydelor.challenge.server.UserService;
import com.cydelor.challenge.server.response.BaseResponseModel;
import com.cydelor.challenge.user.Hobbies;
import com.cydelor.challenge.user.UserBaseInfo;
import com.cydelor.challenge.user.UserProfileInfo;
import com.cydelor.challenge.userprofile.view.HobbiesContainerLayout;
import com.cydelor.challenge.userprofile.view.InterestsLayout;
import com.cydelor.challenge.userprofile.view.ProfileScrollView;
import com.cydelor.challenge.util.AppUtils;
import com.cydelor.challenge.util.DialogUtils;
import com.cydelor.challenge.util.EmojiUtils;
import com.cydelor.challenge.util.HoroscopeManager;
import com.cydelor.challenge.util.SensitiveWordFilter;
import com.cydelor.challenge.util.AppConfig.BirthdayConfig;
import com.cydelor.challenge.widget.GradientColorEditText;
import com.cydelor.challenge.widget.picker.builder.PickerBuilder;
import com.cydelor.challenge.widget.picker.listener.CustomLayoutListener;
import com.cydelor.challenge.widget.picker.listener.DateSelectListener;
import com.cydelor.challenge.widget.picker.view.DatePicker;
import com.cydelor.common.network.TimeUtils;
import com.cydelor.common.utils.CollectionUtils;
import com.cydelor.common.utils.DisplayUtils;
import com.cydelor.common.utils.JsonUtils;
import com.cydelor.common.utils.LogUtils;
import com.cydelor.common.utils.NetworkUtils;
import com.cydelor.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The route annotation maps this screen to the path string shown, so other screens can open it by
 * that path.
 */
@Activity(path = "challenge/profile/edit")
public class ProfileEditActivity extends BaseActivity implements View.OnClickListener,
    DialogUtils.GenderListener {

    private ImageView avatarView;
    private View nameContainer;
    private GradientColorEditText nameInput;
    private TextView nameLengthText;
    private TextView nameErrorText;
    private View genderContainer;
    private ImageView genderArrow;
    private TextView genderText;
    private TextView birthdayText;
    private TextView horoscopeText;
    private EditText aboutMeInput;
    private TextView aboutMeLengthText;
    private View aboutMePromptView;
    private TextView aboutMePromptText;
    private EditText educationInput;
    private TextView educationErrorText;
    private TextView workText;
    private InterestsLayout interestsLayout;
    private TextView hobbiesTipText;
    private HobbiesContainerLayout hobbiesLayout;

    private DatePicker birthdayPicker;

    /**
     * Set by the name watcher whenever the text is non-empty; while true, submitProfile refuses to
     * save.
     */
    private boolean nameInvalid;
    /**
     * Set by the education watcher and cleared when the field is emptied; while true,
     * submitProfile refuses to save.
     */
    private boolean educationInvalid;

    /**
     * Working copies that every edit is written into. onBackPressed compares them against the
     * stored user, and submitProfile sends them to the server.
     */
    private UserBaseInfo baseInfo;
    private UserProfileInfo profileInfo;
    /**
     * Request codes matched in onActivityResult; the avatar editor uses the literal 4121 instead
     * of a field.
     */
    private final int interestRequestCode = 3;
    private final int hobbiesRequestCode = 4;
    private final int workRequestCode = 5;

    /**
     * Keyed by the 0-based Calendar.MONTH value, which is how refreshBirthday looks up the month
     * label.
     */
    private SparseArray<String> monthNames = EmojiUtils.getMonthNames();
    /**
     * Filled once by loadHobbyTags; its positions line up with the rows that hobbiesLayout binds,
     * so a click position indexes straight into it.
     */
    private List<Hobbies> hobbiesList = new ArrayList<>();

    /**
     * Armed 500 ms after an input is tapped; the next scroll move or lift then hides the keyboard
     * once and disarms it.
     */
    private boolean needHideKeyboard;
    /**
     * True from the moment an update request is sent until its callback runs, so a second Save tap
     * cannot send a duplicate request.
     */
    private boolean saving = false;

    @Override
    protected boolean isValidIntent() {
        // copyUserData and several refresh methods dereference both cached objects, so the screen
        // counts as valid only when both exist.
        if (UserManager.getInstance().getCurrentUser() == null
            || UserManager.getInstance().getUserProfile() == null) {
            return false;
        }
        return true;
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_profile_edit);
    }

    @Override
    protected void initData() {
    }

    private void copyUserData() {
        // Edits land on the results of clone() and copy() instead of the objects UserManager
        // returns, so backing out without saving leaves the manager's data as it was.
        baseInfo = UserManager.getInstance().getCurrentUser().clone();
        profileInfo = UserManager.getInstance().getUserProfile().copy();
    }

    @Override
    protected void initViews() {
        // Must run before refreshAll and isGenderUnset, which both read baseInfo.
        copyUserData();
        ImageView backView = findViewById(R.id.iv_title_bar_left);
        TextView title = findViewById(R.id.tv_title_bar_center);
        TextView rightView = findViewById(R.id.tv_title_bar_right);
        ProfileScrollView scrollView = findViewById(R.id.sv_scroll);
        avatarView = findViewById(R.id.iv_user_avatar);
        nameContainer = findViewById(R.id.ll_profile_name_container);
        nameInput = findViewById(R.id.edt_name_input);
        nameLengthText = findViewById(R.id.tv_name_text_length);
        nameErrorText = findViewById(R.id.tv_invalid_input_tips);
        genderContainer = findViewById(R.id.rl_gender_container);
        genderArrow = findViewById(R.id.iv_gender_arrow);
        genderText = findViewById(R.id.tv_gender);
        birthdayText = findViewById(R.id.tv_birthday);
        horoscopeText = findViewById(R.id.tv_profile_edit_horoscope);
        findViewById(R.id.rl_profile_edit_birthday).setOnClickListener(this);
        aboutMeInput = findViewById(R.id.et_about_me);
        aboutMePromptView = findViewById(R.id.view_prompt_about_me);
        aboutMePromptText = findViewById(R.id.tv_prompt_about_me);
        aboutMeLengthText = findViewById(R.id.tv_about_me_text_length);
        workText = findViewById(R.id.tv_work);
        ((View) workText.getParent()).setOnClickListener(this);
        educationInput = findViewById(R.id.et_education);
        educationErrorText = findViewById(R.id.tv_invalid_input_tips_edu);
        interestsLayout = findViewById(R.id.il_interest_layout);
        hobbiesTipText = findViewById(R.id.tv_profile_edit_hobbies_tip);
        hobbiesLayout = findViewById(R.id.view_profile_hobbies_layout);

        backView.setImageResource(R.drawable.sc_selector_title_bar_icon_close);
        title.setText(R.string.user_profile_title);
        rightView.setText(R.string.profile_edit_save);
        // The 150 and 500 caps match the numbers the counters subtract from in the text watchers
        // and refresh methods.
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(150);
        nameInput.setFilters(filters);
        filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(500);
        aboutMeInput.setFilters(filters);

        // Gender can be picked only while it is unset (neither 1 nor 2); once set, the row is
        // disabled and its arrow hidden. This is decided once, from the cached copy.
        if (isGenderUnset()) {
            genderContainer.setEnabled(true);
            genderArrow.setVisibility(View.VISIBLE);
            genderText.setSelected(false);
        } else {
            genderText.setSelected(true);
            genderContainer.setEnabled(false);
            genderArrow.setVisibility(View.GONE);
        }

        // Fills the views from the cached copies right away; loadData later replaces the copies
        // with server data and refreshes again.
        refreshAll();
        loadData();
        loadHobbyTags();

        backView.setOnClickListener(this);
        rightView.setOnClickListener(this);
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAvatarEditor();
            }
        });

        // Returns false, so the scroll view still handles every touch; the listener only watches
        // move and lift events to hide the keyboard.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_MOVE:
                        // Only hides the keyboard when an input was tapped more than 500 ms
                        // earlier, and then disarms itself, so later scrolls leave the keyboard
                        // alone.
                        if (needHideKeyboard) {
                            AppUtils.hideSoftInput(ProfileEditActivity.this,
                                getCurrentFocus());
                            needHideKeyboard = false;
                        }
                        break;
                }
                return false;
            }
        });
        nameLengthText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the remaining-length counter behaves like tapping the name field and
                // then opens the keyboard on whatever view has focus.
                nameInput.performClick();
                AppUtils.showSoftInput(ProfileEditActivity.this,
                    getCurrentFocus());
            }
        });
        nameInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Focusability is turned on at tap time before requestFocus, so focus can be taken
                // even after clearAllFocus has cleared it.
                nameInput.setFocusable(true);
                nameInput.setFocusableInTouchMode(true);
                nameInput.requestFocus();
                // The flag is armed after 500 ms, so scroll events in that window do not close the
                // keyboard that the tap just opened.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        needHideKeyboard = true;
                    }
                }, 500);
            }
        });


        nameInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Also fires when refreshUserName calls setText, so baseInfo.userName is always
                // rewritten from what the field really holds.
                baseInfo.userName = nameInput.getText().toString();
                // An empty name shows the "say something" message and highlights the container;
                // non-empty text is checked with isPlainText to set nameInvalid.
                if (TextUtils.isEmpty(baseInfo.userName)) {
                    nameErrorText.setVisibility(View.VISIBLE);
                    nameErrorText.setText(R.string.snap_chat_personal_center_edit_error_say_something);
                    nameContainer.setSelected(true);
                } else {
                    nameInvalid = !DialogUtils.isPlainText(baseInfo.userName);
                    nameErrorText.setVisibility(nameInvalid ? View.VISIBLE : View.GONE);
                    nameErrorText.setText(R.string.snap_chat_personal_center_edit_error);
                    nameContainer.setSelected(nameInvalid);
                }
                // Remaining-character counter, clamped at 0: for example, a 12-character name
                // shows 138.
                int count2 = 150 - baseInfo.userName.length();
                nameLengthText.setText(String.valueOf(Math.max(count2, 0)));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only VIP users get the gradient, and it is switched off while the field is empty
                // and on again once text appears.
                if (UserManager.getInstance().getCurrentUser().isVipUser()) {
                    if (TextUtils.isEmpty(nameInput.getText())) {
                        nameInput.setUseGradient(false);
                    } else {
                        nameInput.setUseGradient(true);
                    }
                }
            }
        });

        genderContainer.setOnClickListener(this);
        // Same focus-then-arm sequence as the name field, so the keyboard-hiding scroll rule
        // applies here too.
        aboutMeInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                aboutMeInput.setFocusable(true);
                aboutMeInput.setFocusableInTouchMode(true);
                aboutMeInput.requestFocus();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        needHideKeyboard = true;
                    }
                }, 500);
            }
        });
        aboutMeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Mirrors the field into baseInfo.description on every change; the counter works
                // like the name's, e.g. 480 characters leaves 20.
                baseInfo.description = aboutMeInput.getText().toString();
                int count2 = 500 - baseInfo.description.length();
                aboutMeLengthText.setText(String.valueOf(Math.max(count2, 0)));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Same focus-then-arm sequence as the other two inputs.
        educationInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                educationInput.setFocusable(true);
                educationInput.setFocusableInTouchMode(true);
                educationInput.requestFocus();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        needHideKeyboard = true;
                    }
                }, 500);
            }
        });
        educationInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Education is kept as a single entry at index 0 of profileInfo.educations. Each
                // change replaces that entry with a new Education holding only the school text;
                // later entries are left untouched.
                String education = educationInput.getText().toString();
                if (!TextUtils.isEmpty(education)) {
                    UserProfileInfo.Education edu = new UserProfileInfo.Education();
                    edu.school = education;
                    // When the list is null or empty a new list is created, since calling set(0)
                    // on an empty list would throw.
                    if (CollectionUtils.isEmpty(profileInfo.educations)) {
                        profileInfo.educations = new ArrayList<>();
                        profileInfo.educations.add(0, edu);
                    } else {
                        profileInfo.educations.set(0, edu);
                    }
                    educationInvalid = !DialogUtils.isPlainText(education);
                    educationErrorText.setVisibility(educationInvalid ? View.VISIBLE : View.GONE);
                    educationInput.setSelected(educationInvalid);
                } else {
                    // Clearing the field drops the index-0 entry and resets the invalid flag and
                    // highlight, so an empty education never blocks saving.
                    if (!CollectionUtils.isEmpty(profileInfo.educations)) {
                        profileInfo.educations.remove(0);
                    }
                    educationInvalid = false;
                    educationErrorText.setVisibility(View.GONE);
                    educationInput.setSelected(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Rows are clickable, and a click opens the hobby editor for the hobbiesList entry at the
        // same position.
        hobbiesLayout.setItemClickable(true);
        hobbiesLayout.setOnHobbyClickListener(new HobbiesContainerLayout.OnHobbyClickListener() {
            @Override
            public void onHobbyClick(View v, int position) {
                openHobbyEditor(hobbiesList.get(position));
            }
        });
    }

    /**
     * Each half is skipped when its copy is null; fetchUserData can set either one from a server
     * response.
     */
    private void refreshAll() {
        if (baseInfo != null) {
            refreshBaseInfo();
        }
        if (profileInfo != null) {
            refreshProfileInfo();
        }
    }

    private void refreshBaseInfo() {
        // The avatar is loaded from baseInfo.headImg only when AppUtils.isFirstInstall returns
        // false.
        if (!AppUtils.isFirstInstall(ProfileEditActivity.this)) {
            Glide.with(ProfileEditActivity.this).load(baseInfo.headImg)
                .into(avatarView);
        }

        refreshUserName();
        refreshGender();
        refreshBirthday();
        refreshAboutMe();
    }

    private void refreshProfileInfo() {
        refreshWork();
        refreshEducation();
        refreshInterests();
    }

    private void refreshUserName() {
        if (TextUtils.isEmpty(baseInfo.userName)) {
            nameInput.setText(null);
            nameLengthText.setText(String.valueOf(150));
        } else {
            int count = 150 - baseInfo.userName.length();
            nameLengthText.setText(String.valueOf(Math.max(count, 0)));
            // setText fires the name watcher, which writes the text back into baseInfo.userName
            // and recomputes the counter and error state.
            nameInput.setText(String.format("%s", baseInfo.userName));
            if (DialogUtils.isPlainText(baseInfo.userName)) {
                nameContainer.setSelected(false);
                nameErrorText.setVisibility(View.GONE);
            } else {
                nameContainer.setSelected(true);
                nameErrorText.setVisibility(View.VISIBLE);
            }
        }

        // The gradient follows the VIP flag of UserManager's current user, not of the working
        // copy.
        if (UserManager.getInstance().getCurrentUser().isVipUser()) {
            nameInput.setUseGradient(true);
        } else {
            nameInput.setUseGradient(false);
        }
    }

    private void refreshGender() {
        // Gender codes: 1 shows the male label, 2 the female label, and any other value shows the
        // add-gender prompt.
        if (baseInfo.gender == 1) {
            genderText.setText(getString(R.string.sc_text_setting_gender_male));
        } else if (baseInfo.gender == 2) {
            genderText.setText(getString(R.string.sc_text_setting_gender_female));
        } else {
            genderText.setText(getString(R.string.profile_edit_add_gender));
        }
    }

    private void refreshBirthday() {
        // Long.MIN_VALUE marks a birthday that has never been set; the horoscope label is hidden
        // in that case.
        if (baseInfo.birthTime == Long.MIN_VALUE) {
            birthdayText.setText(R.string.profile_edit_add_birthday);
            horoscopeText.setVisibility(View.GONE);
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date(baseInfo.birthTime));
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            // For example, Calendar month 0, day 5, year 1995 produces the month name stored under
            // key 0, then " 05, 1995".
            birthdayText.setText(String.format(Locale.getDefault(),
                "%s %02d, %d",
                monthNames.get(month), day, year));
            birthdayText.setHint("");

            horoscopeText.setVisibility(View.VISIBLE);
            // HoroscopeManager is given a 1-based month, hence month + 1 on the 0-based Calendar
            // value.
            horoscopeText.setText(String.format("(%s)",
                HoroscopeManager.getInstance().getHoroscope(month + 1, day)));
        }
    }

    private void refreshAboutMe() {
        // A description of only whitespace counts as empty; the field is then cleared, and its
        // watcher writes "" back into baseInfo.description.
        if (TextUtils.isEmpty(baseInfo.description)
            || TextUtils.isEmpty(baseInfo.description.trim())) {
            aboutMeInput.setText(null);
            aboutMeLengthText.setText(String.valueOf(500));
        } else {
            aboutMeInput.setText(baseInfo.description);
            int length = 500 - baseInfo.description.length();
            aboutMeLengthText.setText(String.valueOf(Math.max(length, 0)));
        }
    }

    private void refreshInterests() {
        // With no likes, both the interests layout and its title are hidden.
        if (CollectionUtils.isEmpty(profileInfo.likes)) {
            interestsLayout.setVisibility(View.GONE);
            findViewById(R.id.tv_profile_interest_title).setVisibility(View.GONE);
        } else {
            interestsLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.tv_profile_interest_title).setVisibility(View.VISIBLE);
            // Passes the likes together with likeTagStatus; both lists come from the same interest
            // result in onActivityResult.
            interestsLayout.setTextList(profileInfo.likes, profileInfo.likeTagStatus);
        }
    }

    private void refreshEducation() {
        if (CollectionUtils.isEmpty(profileInfo.educations)) {
            educationInput.setText(null);
        } else {
            educationInput.setText(profileInfo.educations.get(0).school);
        }
    }

    private void refreshWork() {
        if (CollectionUtils.isEmpty(profileInfo.works)) {
            workText.setText(null);
        } else {
            workText.setText(profileInfo.works.get(0).employer);
        }
    }

    /**
     * True for any gender code other than 1 or 2, including 0 or negative values.
     */
    private boolean isGenderUnset() {
        return !(baseInfo.gender == 1
            || baseInfo.gender == 2);
    }

    /**
     * The request code 4121 is the one onActivityResult checks before taking the returned
     * imagePath extra.
     */
    private void openAvatarEditor() {
        AvatarEditActivity.Launcher.start(ProfileEditActivity.this, baseInfo.headImg,
            4121);
    }

    /**
     * Builds the job picker's input: the current first employer becomes the selected tag, and
     * every name in the JSON string list R.string.work_list becomes a tag. Each tag is flagged as
     * selected when it equals the current one, and the picker is started under workRequestCode.
     */
    public void openJobEditor() {
        BaseTagItem item = null;
        JobEditorActivity.ActivityBundleInfo bundleInfo
            = new JobEditorActivity.ActivityBundleInfo();
        // A first work entry that is null or has an empty employer counts as no selection, so
        // selectedTag is left null.
        if (!CollectionUtils.isEmpty(profileInfo.works) && profileInfo.works.get(0) != null
            && !StringUtils.isEmpty(profileInfo.works.get(0).employer)) {
            item = new BaseTagItem();
            item.name = profileInfo.works.get(0).employer;
            item.isSelected = true;
            bundleInfo.selectedTag = item;
        } else {
            bundleInfo.selectedTag = null;
        }
        List<String> jobList = JsonUtils
            .parseList(DisplayUtils.getString(this, R.string.work_list), String.class);
        // If the string resource parses to an empty or null list, dataList is never assigned and
        // the picker gets no options.
        if (!CollectionUtils.isEmpty(jobList)) {
            bundleInfo.dataList = new ArrayList<>();
            for (String string : jobList) {
                item = new BaseTagItem();
                item.name = string;
                item.isSelected = item.equals(bundleInfo.selectedTag);
                bundleInfo.dataList.add(item);
            }
        }
        bundleInfo.tagName = DisplayUtils.getString(this, R.string.hint_add_work);
        ActivityLauncher.startActivityForResult(this, JobEditorActivity.class,
            bundleInfo, workRequestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
        Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful avatar edit only stores the returned local path in baseInfo.headImg and
        // shows it; the value goes to the server when the profile is saved.
        if (requestCode == 4121) {
            if (resultCode == RESULT_OK && data != null) {
                String imagePath = data
                    .getStringExtra("imagePath");
                baseInfo.headImg = imagePath;
                Glide.with(ProfileEditActivity.this).load(imagePath)
                    .into(avatarView);
            }
        } else if (requestCode == interestRequestCode) {
            if (resultCode == RESULT_OK && data != null) {
                // A returned interest list replaces both likes and their statuses wholesale before
                // the section is redrawn.
                profileInfo.likes = data
                        .getStringArrayListExtra("interest_list");
                profileInfo.likeTagStatus = data
                        .getIntegerArrayListExtra("interest_status_list");
                refreshInterests();
            }
        } else if (requestCode == hobbiesRequestCode) {
            if (resultCode == RESULT_OK && data != null) {
                // A returned hobby replaces the entry with the same id, and the layout is rebound.
                // A hobby whose id matches nothing is ignored.
                Hobbies newHob = (Hobbies) data.getSerializableExtra("hobbies");
                if (newHob != null) {
                    for (int i = 0; i < hobbiesList.size(); i++) {
                        if (hobbiesList.get(i).id == newHob.id) {
                            hobbiesList.set(i, newHob);
                            hobbiesLayout.bindHobbies(hobbiesList);
                            // profileInfo.mHobbies is pointed at hobbiesList itself, so later
                            // changes to the list are seen through the profile too.
                            profileInfo.mHobbies = hobbiesList;
                        }
                    }
                }
            }
        } else if (requestCode == workRequestCode) {
            // A returned tag with a non-empty name replaces works[0], or creates the list if there
            // is none. A null tag or empty name removes works[0], the same single-entry rule used
            // for education.
            if (resultCode == RESULT_OK) {
                if (data == null) {
                    return;
                }
                BaseTagItem item = (BaseTagItem) data
                    .getSerializableExtra("RESULT");
                if (item != null && !TextUtils.isEmpty(item.name)) {
                    UserProfileInfo.Work work = new UserProfileInfo.Work();
                    work.employer = item.name;
                    if (CollectionUtils.isEmpty(profileInfo.works)) {
                        profileInfo.works = new ArrayList<>();
                        profileInfo.works.add(0, work);
                    } else {
                        profileInfo.works.set(0, work);
                    }
                } else {
                    if (!CollectionUtils.isEmpty(profileInfo.works)) {
                        profileInfo.works.remove(0);
                    }
                }
                refreshWork();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Clearing focus first keeps the name field from holding focus while the confirm dialog is
        // shown.
        nameInput.clearFocus();
        // If the copies differ from the stored user, a confirm dialog is shown whose confirm
        // button leaves without saving; cancel keeps the user on the screen. With no changes the
        // screen closes at once.
        if (UserService.hasUserInfoChanged(baseInfo, profileInfo)) {
            DialogUtils.ConfirmListener listener = new DialogUtils.ConfirmListener() {
                @Override
                public void onCancelClick() {
                }

                @Override
                public void onConfirmClick() {
                    finish();
                }
            };
            DialogUtils
                .showConfirmMessageDialog(this, getString(R.string.dialog_quit_with_save),
                    getString(R.string.sc_dialog_feedback_are_you_sure_leave_without_button_yes),
                    getString(R.string.sc_dialog_feedback_are_you_sure_leave_without_button_no),
                    listener)
                .show();
        } else {
            finish();
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure: the invalid flags or an empty
     * avatar path, then network availability, then an in-flight save, then sensitive words or
     * phone numbers in the description, then the name's plain-text check. Only after all of them
     * pass is saving set and the request sent.
     */
    private void submitProfile() {
        if (nameInvalid || educationInvalid || TextUtils.isEmpty(baseInfo.headImg)) {
            showToast(R.string.snap_chat_toast_personal_center_profile_edit_error);
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(this.getApplicationContext())) {
            // With no network, the dialog's retry button does nothing and the user can tap Save
            // again; its cancel button logs a failed exit and closes the screen without saving.
            DialogUtils.showConfirmMessageDialog(this,
                getResources().getString(R.string.toast_network_error_and_retry),
                getResources().getString(R.string.sc_button_swipe_page_retry), null,
                new DialogUtils.ConfirmListener() {
                    @Override
                    public void onCancelClick() {
                        ChallengeSdk.trackEvent("social_profilepage_back_with_fail");
                        finish();
                    }

                    @Override
                    public void onConfirmClick() {
                    }
                })
                .show();
            return;
        }
        // A tap while a request is in flight is logged as a failed exit and otherwise ignored.
        if (saving) {
            ChallengeSdk.trackEvent("social_profilepage_back_with_fail");
            return;
        }
        // Rejected descriptions make the about-me prompt visible, and a later submit that passes
        // this check hides it again.
        if (SensitiveWordFilter.containsSensitiveWord(baseInfo.description)
            || SensitiveWordFilter.containsPhoneNumber(baseInfo.description)) {
            showToast(R.string.profile_photo_inappropriate_words);
            aboutMePromptView.setVisibility(View.VISIBLE);
            aboutMePromptText.setVisibility(View.VISIBLE);
            return;
        } else {
            aboutMePromptView.setVisibility(View.GONE);
            aboutMePromptText.setVisibility(View.GONE);
        }
        if (!DialogUtils.isPlainText(baseInfo.userName)) {
            // Forces the keyboard to stay visible so the user can correct the name right after the
            // toast.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            showToast(R.string.dialog_edit_name_error);
            return;
        }
        saving = true;
        final Dialog dialog = DialogUtils.createBaseDialog(this);
        dialog.show();
        UserService.updateUserInfo(baseInfo, profileInfo, new UserService.UserInfoCallback() {
            @Override
            public void onSuccess(UserBaseInfo userInfo, UserProfileInfo profileInfo) {
                // Skips all UI work when the screen is already closing, so the dialog and result
                // are not touched after teardown.
                if (isFinishing()) {
                    return;
                }
                ChallengeSdk.trackEvent("social_profilepage_back_with_success");
                saving = false;
                DialogUtils.dismissQuietly(dialog);
                // RESULT_OK tells the caller that the profile was saved before this screen closes.
                setResult(RESULT_OK);
                finish();
                LogUtils.logInfo("UserInfo", "RESULT_OK", new Object[0]);
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                if (isFinishing()) {
                    return;
                }
                // On failure, saving is reset so Save works again and the progress dialog is
                // dismissed; the screen stays open with the edits intact and no message is shown.
                saving = false;

                DialogUtils.dismissQuietly(dialog);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Every click first clears focus from all three inputs, before any dialog or editor opens.
        clearAllFocus();
        if (v.getId() == R.id.iv_title_bar_left) {
            onBackPressed();
        } else if (v.getId() == R.id.tv_title_bar_right) {
            AppUtils.hideSoftInput(ProfileEditActivity.this, getCurrentFocus());
            submitProfile();
        } else if (v.getId() == R.id.rl_gender_container) {
            AppUtils.hideSoftInput(ProfileEditActivity.this, getCurrentFocus());
            // The dialog starts on the current gender code and reports the choice back through
            // onGenderSelected.
            DialogUtils.showGenderDialog(this, this, baseInfo.gender, false).show();
        } else if (v.getId() == R.id.rl_profile_edit_birthday) {
            AppUtils.hideSoftInput(ProfileEditActivity.this, getCurrentFocus());
            showBirthdayPicker(TimeUtils.getCurrentTimeMillis());
        } else if (v.getId() == R.id.rl_work_container) {
            AppUtils.hideSoftInput(ProfileEditActivity.this, getCurrentFocus());
            openJobEditor();
        }
    }

    /**
     * Passes the hobby as the "hobbies" extra; the edited copy comes back under the same key and
     * is matched by id in onActivityResult.
     */
    private void openHobbyEditor(Hobbies hob) {
        Intent intent = new Intent(this, HobbiesTagEditActivity.class);
        intent.putExtra("hobbies", hob);
        startActivityForResult(intent, hobbiesRequestCode);
    }

    private void showBirthdayPicker(long currentTimeMillis) {
        // The picker opens on the saved birthday, or, when none is set, on the configured default
        // month and day of maxBirthYear - 3. Choices are limited to the range from BirthdayConfig.
        Calendar selectedDate = Calendar.getInstance();
        Calendar startDate = BirthdayConfig.getDefaultBirthday();
        Calendar endDate = BirthdayConfig.getMaxBirthday();
        if (baseInfo.birthTime != Long.MIN_VALUE) {
            selectedDate.setTime(new Date(baseInfo.birthTime));
        } else {
            selectedDate.set(BirthdayConfig.maxBirthYear - 3,
                BirthdayConfig.defaultMonth, BirthdayConfig.defaultDay);
        }

        //时间选择器
        birthdayPicker = new PickerBuilder(this,
            new DateSelectListener() {
                // The picked date becomes the new birthTime, the age is recomputed from it, and
                // the label and horoscope are redrawn.
                @Override
                public void onDateSelect(Date date, View v) {//单击选择时间
                    // Dismisses first, so the picker is closed before the labels change.
                    birthdayPicker.dismiss();
                    baseInfo.birthTime = date.getTime();
                    baseInfo.age = AppUtils.getAge(date.getTime());
                    refreshBirthday();
                }
            })
            .setCustomLayout(R.layout.layout_profile_birthday_picker,
                new CustomLayoutListener() {

                    // Wires the custom layout's own buttons, since this layout replaces the
                    // picker's default controls.
                    @Override
                    public void onCustomLayout(final View v) {
                        //取消按钮
                        TextView tvCancel = (TextView) v
                            .findViewById(R.id.tv_birthday_pick_cancel);
                        //确定按钮
                        TextView tvSubmit = v.findViewById(R.id.tv_birthday_pick_ok);

                        //取消按钮
                        tvCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                birthdayPicker.dismiss();
                            }
                        });
                        //确定按钮
                        tvSubmit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // confirm() is what sends the chosen date to onDateSelect above.
                                birthdayPicker.confirm();
                            }
                        });
                    }
                })
            .setType(new boolean[]{true, true, true, false, false, false})
            .setLabel("", "", "", "", "", "")
            .setBgColor(0xFFFFFFFF).setContentTextSize(18)
            .setTextColorCenter(Color.parseColor("#FF333333"))
            .setCyclic(false)
            .setDate(selectedDate)
            .setRangeDate(startDate, endDate)
            .setCenterLabel(true)
            .setDialog(true)
            .build();

        // Lets a tap outside or the back key close the picker without changing the birthday.
        birthdayPicker.setCancelable(true);
        birthdayPicker.show();
    }

    /**
     * Clears focus from all three inputs so no field keeps the cursor while a dialog or another
     * screen opens.
     */
    private void clearAllFocus() {
        nameInput.clearFocus();
        aboutMeInput.clearFocus();
        educationInput.clearFocus();
    }

    private void loadData() {
        fetchUserData();
    }

    /**
     * The uid is passed twice, and the authorization value comes from UserManager.buildApiUrl
     * applied to the tags path for that uid. A success shows the hobby section and binds it; any
     * other code or a failure hides the section.
     */
    private void loadHobbyTags() {
        String uid = UserManager.getInstance().getCurrentUser().uid;
        String authorization = UserManager
            .buildApiUrl(String.format(Locale.ENGLISH, "/user/%s/interest/tags", uid));
        ServerApiFactory.getApi().getUserInterestTags(uid, uid, authorization)
            .enqueue(new ResponseCallback<BaseResponseModel<List<Hobbies>>>() {
                @Override
                protected void onSuccess(BaseResponseModel<List<Hobbies>> response) {
                    if (isFinishing()) {
                        return;
                    }
                    hobbiesTipText.setVisibility(View.VISIBLE);
                    hobbiesLayout.setVisibility(View.VISIBLE);
                    // Appends to hobbiesList rather than replacing it; this method is called once,
                    // from initViews.
                    hobbiesList.addAll(response.data);
                    hobbiesLayout.setDividerHeight(0.5f);
                    hobbiesLayout.setHideInvalidTag(false);
                    hobbiesLayout.setEditable(true);
                    hobbiesLayout.setReverse(false);
                    hobbiesLayout
                        .setLRPadding(DisplayUtils.dpToPx(ProfileEditActivity.this, 16.0f));
                    hobbiesLayout.bindHobbies(hobbiesList);
                }

                @Override
                protected void onOtherCode(BaseResponseModel<List<Hobbies>> response) {
                    if (isFinishing()) {
                        return;
                    }
                    hobbiesTipText.setVisibility(View.GONE);
                    hobbiesLayout.setVisibility(View.GONE);
                }

                @Override
                protected void onFail(int responseCode, String responseMsg) {
                    if (isFinishing()) {
                        return;
                    }
                    hobbiesTipText.setVisibility(View.GONE);
                    hobbiesLayout.setVisibility(View.GONE);
                }
            });
    }

    /**
     * Starts two separate requests, for the base info and for the profile, that share one progress
     * dialog, which is dismissed by whichever callback runs first. Each success replaces its
     * working copy wholesale and calls refreshAll, which rewrites the views from the copies.
     */
    private void fetchUserData() {
        final Dialog dialog = DialogUtils.createBaseDialog(this);
        dialog.show();
        final UserService.UserInfoCallback callback = new UserService.UserInfoCallback() {
            @Override
            public void onSuccess(UserBaseInfo userInfo,
                UserProfileInfo profileInfo) {
                if (isFinishing()) {
                    return;
                }
                dialog.dismiss();
                // Replaces the copy made in copyUserData; the gender row's enabled state decided
                // in initViews is not recomputed here.
                baseInfo = userInfo;
                refreshAll();
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                if (isFinishing()) {
                    return;
                }
                dialog.dismiss();
            }
        };
        String userId = UserManager.getInstance().getCurrentUser().uid;
        UserService.loadUserBaseInfo(userId, callback);

        final UserService.UserInfoCallback profileCallback
            = new UserService.UserInfoCallback() {
            @Override
            public void onSuccess(UserBaseInfo userInfo,
                UserProfileInfo profileInfo) {
                if (isFinishing()) {
                    return;
                }
                dialog.dismiss();
                // Qualified with the activity, because the callback parameter of the same name
                // shadows the field.
                ProfileEditActivity.this.profileInfo = profileInfo;
                refreshAll();
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                if (isFinishing()) {
                    return;
                }
                dialog.dismiss();
            }
        };
        UserService.loadUserProfile(userId, profileCallback);
    }

    /**
     * Called by the gender dialog with the chosen code, which is stored in the working copy and
     * shown right away.
     */
    @Override
    public void onGenderSelected(int gender) {
        baseInfo.gender = gender;
        refreshGender();
    }

    /**
     * Returns false, so BaseActivity's immersive mode stays off for this screen.
     */
    @Override
    protected boolean isImmersiveEnabled() {
        return false;
    }

}
