/*
 * Extends the base profile with hobby and interest sections, choosing what to show by whether the
 * profile belongs to the signed-in user. setUserProfileInfo records that comparison, so it must
 * run before bindData. On the user's own profile, interests appear only when at least one passes
 * InterestsLayout's filter, and hobbies only when some category has a valid tag. On another user's
 * profile, hobbies are bound whenever the list is non-empty and the interest widgets are not
 * touched.
 */
package com.cydelor.challenge.userprofile.view;

import android.content.Context;
import android.util.AttributeSet;

import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.user.Hobbies;
import com.cydelor.challenge.user.UserProfileInfo;

public class ProfileDetailView extends BaseProfileView {
    private boolean isSelf;

    public ProfileDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initViews() {
        super.initViews();
    }

    @Override
    public void setUserProfileInfo(UserProfileInfo userProfileInfo) {
        super.setUserProfileInfo(userProfileInfo);
        // Requires a non-null profile uid and an available current user; equal uids mark the
        // profile as the user's own.
        isSelf = userProfileInfo.uid.equals(UserManager.getInstance().getCurrentUser().uid);
    }

    @Override
    public void bindData() {
        super.bindData();
        if (isSelf) {
            // tagCount excludes the hint placeholder, so with no qualifying likes both the title
            // and the section are hidden.
            interestsLayout.setTextList(userProfileInfo.likes, userProfileInfo.likeTagStatus);
            if (interestsLayout.getTagCount() > 0) {
                interestsTitleView.setVisibility(VISIBLE);
                interestsLayout.setVisibility(VISIBLE);
            } else {
                interestsTitleView.setVisibility(GONE);
                interestsLayout.setVisibility(GONE);
            }
            if (userProfileInfo.mHobbies != null && userProfileInfo.mHobbies.size() > 0) {
                boolean hasValidTag = false;
                for (Hobbies item : userProfileInfo.mHobbies) {
                    if (item.hasValidTag()) {
                        hasValidTag = true;
                        break;
                    }
                }
                // Rows are bound only when some category has a valid tag; hideInvalidTag then
                // drops the other categories.
                if (hasValidTag) {
                    hobbiesTitleView.setVisibility(VISIBLE);
                    hobbiesLayout.setVisibility(VISIBLE);
                    // These settings go before bindHobbies, since it reads them while building the
                    // rows.
                    hobbiesLayout.setDividerHeight(0);
                    hobbiesLayout.setHideInvalidTag(true);
                    hobbiesLayout.setEditable(false);
                    hobbiesLayout.setReverse(true);
                    hobbiesLayout.bindHobbies(userProfileInfo.mHobbies);
                } else {
                    hobbiesTitleView.setVisibility(GONE);
                    hobbiesLayout.setVisibility(GONE);
                }
            } else {
                hobbiesTitleView.setVisibility(GONE);
                hobbiesLayout.setVisibility(GONE);
            }
        } else {
            // For other users every non-empty list is bound, without the valid-tag check used for
            // the user's own profile.
            if (userProfileInfo.mHobbies != null && userProfileInfo.mHobbies.size() > 0) {
                hobbiesTitleView.setVisibility(VISIBLE);
                hobbiesLayout.setVisibility(VISIBLE);
                hobbiesLayout.setDividerHeight(0);
                hobbiesLayout.setHideInvalidTag(true);
                hobbiesLayout.setEditable(false);
                hobbiesLayout.setReverse(true);
                hobbiesLayout.bindHobbies(userProfileInfo.mHobbies);
            } else {
                hobbiesTitleView.setVisibility(GONE);
                hobbiesLayout.setVisibility(GONE);
            }
        }

    }
}
