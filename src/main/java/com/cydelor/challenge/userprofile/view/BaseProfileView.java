/*
 * Shows a user's profile summary (the reward count as "charm", a description, the first school,
 * the first employer and the hometown) inside a layout inflated from view_user_profile. The
 * constructor inflates the layout, then calls initViews to look up the child views and
 * bindListeners to attach the charm click handler, so a subclass overriding either hook already
 * sees the inflated hierarchy. Callers must call setUserProfileInfo before refresh or bindData,
 * and before the charm row can be tapped, because both read userProfileInfo without a null check.
 * Subclasses extend bindData to fill the public hobby and interest widgets.
 */
package com.cydelor.challenge.userprofile.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydelor.challenge.ChallengeSdk;
import com.cydelor.challenge.R;
import com.cydelor.challenge.base.ActivityLauncher;
import com.cydelor.challenge.gift.GiftReceivedListActivity;
import com.cydelor.challenge.user.UserProfileInfo;

public abstract class BaseProfileView extends LinearLayout {
    /**
     * Set only through setUserProfileInfo, and read by bindData and the charm click handler.
     */
    protected UserProfileInfo userProfileInfo;

    private TextView descriptionView;
    private View educationsLayout;
    private TextView educationsView;
    private View jobLayout;
    private TextView jobView;
    private View hometownLayout;
    private TextView hometownView;
    /**
     * The public widgets below are reached directly by subclasses such as ProfileDetailView.
     */
    public TextView charmValueView;
    public ImageView charmArrowView;

    public ProfileScrollView scrollView;

    public TextView hobbiesTitleView;
    public TextView interestsTitleView;
    public HobbiesContainerLayout hobbiesLayout;
    public InterestsLayout interestsLayout;

    public View charmLayout;

    public BaseProfileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflates into this LinearLayout itself, so findViewById in initViews finds the children;
        // initViews must run before bindListeners because bindListeners uses charmLayout.
        inflate(context, R.layout.view_user_profile, this);
        initViews();
        bindListeners();
    }

    protected void initViews() {
        scrollView = findViewById(R.id.sv_scroll);
        charmLayout = findViewById(R.id.ll_profile_charm);
        charmValueView = findViewById(R.id.tv_profile_charm_value);
        charmArrowView = findViewById(R.id.iv_charm_arrow);
        descriptionView = findViewById(R.id.tv_profile_description);
        educationsLayout = findViewById(R.id.ll_profile_educations);
        educationsView = findViewById(R.id.tv_profile_educations);
        jobLayout = findViewById(R.id.ll_profile_job);
        jobView = findViewById(R.id.tv_profile_job);
        hometownLayout = findViewById(R.id.ll_profile_hometown);
        hometownView = findViewById(R.id.tv_profile_hometown);

        hobbiesTitleView = findViewById(R.id.tv_profile_hobbies_title);
        hobbiesLayout = findViewById(R.id.view_profile_hobbies_layout);
        interestsTitleView = findViewById(R.id.tv_profile_interest_title);
        interestsLayout = findViewById(R.id.view_profile_interest_layout);
    }

    protected void bindListeners() {
        charmLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The system user's charm row opens nothing, and bindData hides the arrow for the
                // same uid so the row does not look tappable.
                if ("systemUser".equals(userProfileInfo.uid)) {
                    return;
                }
                // The tap is tracked before the gift list screen is launched for this profile's
                // uid.
                ChallengeSdk.trackEventWithExtras("chat_home_menu_user_click", "from", "charm");
                GiftReceivedListActivity.ActivityBundleInfo info = new GiftReceivedListActivity.ActivityBundleInfo();
                info.uid = userProfileInfo.uid;
                ActivityLauncher.startActivity(getContext(), GiftReceivedListActivity.class, info);
            }
        });
    }

    public void setUserProfileInfo(UserProfileInfo userProfileInfo) {
        this.userProfileInfo = userProfileInfo;
    }

    public void refresh() {
        bindData();
    }

    public void bindData() {
        if ("systemUser".equals(userProfileInfo.uid)) {
            charmArrowView.setVisibility(GONE);
        } else {
            charmArrowView.setVisibility(VISIBLE);
        }
        // A reward count of zero hides the whole charm row; any other value shows it, with the
        // count as text, e.g. 12 shows "12".
        charmLayout.setVisibility(userProfileInfo.receiveRewards == 0 ? GONE : VISIBLE);
        charmValueView.setText(String.valueOf(userProfileInfo.receiveRewards));
        // A null, empty or whitespace-only description, e.g. "   " which trims to nothing, falls
        // back to the default description string.
        if (TextUtils.isEmpty(userProfileInfo.description) || TextUtils.isEmpty(userProfileInfo.description.trim())) {
            descriptionView.setText(getContext().getResources().getString(R.string.user_profile_default_description));
        } else {
            descriptionView.setText(userProfileInfo.description);
        }

        // Only the first education entry's school is shown; a null or empty list, or an empty
        // first school, hides the row and clears its text so a value bound earlier does not remain
        // when the view is rebound for another user.
        if (userProfileInfo.educations != null && userProfileInfo.educations.size() > 0 &&
                !TextUtils.isEmpty(userProfileInfo.educations.get(0).school)) {
            educationsLayout.setVisibility(VISIBLE);
            educationsView.setText(userProfileInfo.educations.get(0).school);
        } else {
            educationsLayout.setVisibility(GONE);
            educationsView.setText("");
        }
        // Same rule as education, using the first work entry's employer.
        if (userProfileInfo.works != null && userProfileInfo.works.size() > 0 &&
                !TextUtils.isEmpty(userProfileInfo.works.get(0).employer)) {
            jobLayout.setVisibility(VISIBLE);
            jobView.setText(userProfileInfo.works.get(0).employer);
        } else {
            jobLayout.setVisibility(GONE);
            jobView.setText("");
        }

        // An empty or null hometown hides the row and clears the text.
        if (!TextUtils.isEmpty(userProfileInfo.hometown)) {
            hometownLayout.setVisibility(VISIBLE);
            hometownView.setText(userProfileInfo.hometown);
        } else {
            hometownLayout.setVisibility(GONE);
            hometownView.setText("");
        }
    }
}
