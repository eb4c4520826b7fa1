/*
 * A card that shows a matched user's photo, name, VIP styling, gender, age, location, education,
 * work, hometown and a send-gift prompt. setUserInfo seeds a minimal base info from a MatchUser,
 * clears the profile rows, and renders. If the network is available, it then requests the full
 * base info and the profile. Each callback re-renders through updateViews, but only if the card
 * still shows the same uid. Clicks on the card image are forwarded to the item listener with
 * position 0.
 */
package com.cydelor.challenge.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.cydelor.challenge.R;
import com.cydelor.challenge.util.AppUtils;
import com.cydelor.challenge.server.UserService;
import com.cydelor.challenge.server.model.MatchUser;
import com.cydelor.challenge.user.UserBaseInfo;
import com.cydelor.challenge.user.UserProfileInfo;
import com.cydelor.common.utils.DisplayUtils;
import com.cydelor.common.utils.NetworkUtils;

import io.supercharge.shimmerlayout.ShimmerLayout;

public class GiftProfileCard extends RelativeLayout {
    /**
     * Used for Glide, string lookups and the network check; when it is an Activity,
     * isActivityFinished uses it to skip image loading.
     */
    private Context context = null;
    private UserBaseInfo userBaseInfo;
    /**
     * Stays null until the profile request succeeds; while it is null, updateViews leaves the
     * education and work rows as they are.
     */
    private UserProfileInfo userProfileInfo;
    private ItemClickListener itemClickListener;

    private ImageView photoImage;
    public ImageView cardImage;
    private TextView sendGiftTips;
    private ShimmerLayout nameShimmer;
    private GradientColorTextView nameText;
    private ImageView vipIcon;
    private TextView distanceText;
    private TextView distanceUnitText;
    private View genderSeparator;
    private ImageView genderIcon;
    private TextView ageText;
    private View locationLayout;
    private ImageView locationIcon;
    private TextView locationText;
    private TextView superLikeText;

    private LinearLayout educationLayout;
    private TextView educationText;
    private LinearLayout workLayout;
    private TextView workText;
    private LinearLayout hometownLayout;
    private TextView hometownText;

    public GiftProfileCard(Context context) {
        this(context, null);
    }

    public GiftProfileCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GiftProfileCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        // The layout is attached to this view, so bindViews must run right after inflation; the
        // click listener below depends on cardImage being found.
        LayoutInflater.from(context).inflate(R.layout.sc_layout_gift_profile, this, true);
        bindViews();
        cardImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemClickListener != null) {
                    // The card holds a single item, so the position passed is always 0.
                    itemClickListener.onItemClick(view, 0);
                }
            }
        });
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }

    private void bindViews() {
        photoImage = findViewById(R.id.iv_profile_photo);
        cardImage = findViewById(R.id.iv_profile_card);
        sendGiftTips = findViewById(R.id.tv_send_gift_tips);
        nameShimmer = findViewById(R.id.ll_profile_name);
        nameText = findViewById(R.id.tv_profile_name);
        vipIcon =  findViewById(R.id.iv_profile_vip_icon);
        distanceText = findViewById(R.id.tv_profile_distance);
        distanceUnitText = findViewById(R.id.tv_profile_distance_unit);
        genderSeparator = findViewById(R.id.view_profile_gender_separator_line);
        genderIcon = findViewById(R.id.iv_profile_gender);
        ageText = findViewById(R.id.tv_profile_age);
        locationLayout = findViewById(R.id.ll_profile_location);
        locationIcon = findViewById(R.id.iv_profile_location_icon);
        locationText = findViewById(R.id.tv_profile_location);
        superLikeText = findViewById(R.id.tv_profile_super_like);
        educationLayout = findViewById(R.id.ll_profile_education);
        educationText = findViewById(R.id.tv_profile_education);
        workLayout = findViewById(R.id.ll_profile_work);
        workText = findViewById(R.id.tv_profile_work);
        hometownLayout = findViewById(R.id.ll_profile_hometown);
        hometownText = findViewById(R.id.tv_profile_hometown);
    }

    public void setUserInfo(MatchUser matchUser) {
        // Only uid and userName are copied; every other field keeps the defaults UserBaseInfo
        // gives it until the base-info request replaces the object.
        userBaseInfo = new UserBaseInfo();
        userBaseInfo.uid = matchUser.uid;
        userBaseInfo.userName = matchUser.userName;
        // updateViews only touches the education and work rows when profile info exists, so they
        // must be cleared here or the previous user's values would stay visible.
        userProfileInfo = null;
        educationLayout.setVisibility(GONE);
        educationText.setText("");
        workLayout.setVisibility(GONE);
        workText.setText("");
        updateViews();
        // When offline, the card keeps only the seeded name and defaults; nothing in this class
        // retries later.
        if (NetworkUtils.isNetworkAvailable(context)) {
            loadProfileInfo();
        }
    }

    private void updateViews() {
        if (userBaseInfo == null) {
            return;
        }
        // When the host Activity is destroyed, the photo load is skipped but the text fields are
        // still updated.
        if (!isActivityFinished()) {
            // The photo is center-cropped with 4 dp rounded corners; the placeholder thumbnail
            // uses the same transform so both share one shape.
            Glide.with(context)
                    .load(userBaseInfo.firstImage)
                    .apply(RequestOptions.bitmapTransform(new MultiTransformation<>(new CenterCrop(),new RoundedCorners(DisplayUtils.dp2px(context, 4.0F)))))
                        .thumbnail(getThumbnail())
                    .into(photoImage);
        }
        if (!TextUtils.isEmpty(userBaseInfo.userName)) {
            nameText.setText(userBaseInfo.userName);
        } else {
            nameText.setText("");
        }
        sendGiftTips.setText(String.format(context.getString(R.string.snap_chat_discover_rank_send), userBaseInfo.userName));
        // Any non-zero subType counts as VIP: the icon shows, the name shimmers, and the name text
        // switches to its gradient paint.
        if (userBaseInfo.subType != 0) {
            vipIcon.setVisibility(VISIBLE);
            nameShimmer.startShimmerAnimation();
            nameText.setUseGradient(true);
        } else {
            vipIcon.setVisibility(GONE);
            nameShimmer.stopShimmerAnimation();
            nameText.setUseGradient(false);
        }
        // Gender 1 maps to male and 2 to female; any other value shows the unknown icon, so the
        // icon is visible in every case.
        switch (userBaseInfo.gender) {
            case 1:
                genderIcon.setVisibility(VISIBLE);
                genderIcon.setImageResource(R.drawable.sc_icon_profile_male);
                break;
            case 2:
                genderIcon.setVisibility(VISIBLE);
                genderIcon.setImageResource(R.drawable.sc_icon_profile_female);
                break;
            default:
                genderIcon.setVisibility(VISIBLE);
                genderIcon.setImageResource(R.drawable.icon_unkown);
                break;
        }
        // Long.MIN_VALUE marks an unknown birth time; a computed age of 0 also hides the age text.
        if (userBaseInfo.birthTime != Long.MIN_VALUE) {
            int age = AppUtils.getAge(userBaseInfo.birthTime);
            if (age == 0) {
                ageText.setVisibility(GONE);
            } else {
                ageText.setVisibility(VISIBLE);
                ageText.setText(String.valueOf(age));
            }
        } else {
            ageText.setVisibility(GONE);
        }
        if (!TextUtils.isEmpty(userBaseInfo.location)) {
            locationLayout.setVisibility(VISIBLE);
            locationIcon.setVisibility(VISIBLE);
            locationText.setVisibility(VISIBLE);
            locationText.setText(userBaseInfo.location);
        } else {
            locationLayout.setVisibility(GONE);
            locationIcon.setVisibility(GONE);
            locationText.setVisibility(GONE);
        }

        if (userProfileInfo != null) {
            // Only the first education entry's school is shown; a null list, an empty list or a
            // blank school hides the row.
            if (userProfileInfo.educations != null && userProfileInfo.educations.size() > 0
                    && !TextUtils.isEmpty(userProfileInfo.educations.get(0).school)) {
                educationLayout.setVisibility(VISIBLE);
                educationText.setText(userProfileInfo.educations.get(0).school);
            } else {
                educationLayout.setVisibility(GONE);
                educationText.setText("");
            }

            if (userProfileInfo.works != null && userProfileInfo.works.size() > 0
                    && !TextUtils.isEmpty(userProfileInfo.works.get(0).employer)) {
                workLayout.setVisibility(VISIBLE);
                workText.setText(userProfileInfo.works.get(0).employer);
            } else {
                workLayout.setVisibility(GONE);
                workText.setText("");
            }
        }

        // Hometown comes from the base info, so this row updates whether or not the profile has
        // loaded.
        if (!TextUtils.isEmpty(userBaseInfo.hometown)) {
            hometownLayout.setVisibility(VISIBLE);
            hometownText.setText(userBaseInfo.hometown);
        } else {
            hometownLayout.setVisibility(GONE);
            hometownText.setText("");
        }
    }

    /**
     * Loads the local placeholder drawable with the same crop and corner transform, for display
     * while the real photo loads.
     */
    private RequestBuilder<Drawable> getThumbnail() {
        return Glide.with(getContext())
                .load(R.drawable.sc_image_default_place_hold_432)
                .apply(RequestOptions.bitmapTransform(new MultiTransformation<>(new CenterCrop(), new RoundedCorners(DisplayUtils.dp2px(getContext(), 4.0F)))));
    }

    private void loadProfileInfo() {
        // The uid is captured so the callbacks can tell whether the card has since been given
        // another user.
        final String uid = userBaseInfo.uid;
        // The two requests are independent and may finish in either order; each one re-renders the
        // whole card on success.
        UserService.loadUserBaseInfo(uid, new UserService.UserInfoCallback() {
            @Override
            public void onSuccess(UserBaseInfo baseInfo, UserProfileInfo profileInfo) {
                // This drops stale responses. For example, if the card is set to uid A and then to
                // B, A's late reply finds "A" != "B" and returns without updating.
                if (userBaseInfo == null || !TextUtils.equals(uid, userBaseInfo.uid)) {
                    return;
                }
                // A non-null result replaces the seeded object completely, including the name; a
                // null result keeps the seed.
                if (baseInfo != null) {
                    userBaseInfo = baseInfo;
                }
                updateViews();
            }

            // Failures are ignored, and the card keeps whatever data it already shows.
            @Override
            public void onFailure(int errorCode, String errorMsg) {

            }
        });
        UserService.loadUserProfile(uid, new UserService.UserInfoCallback() {
            @Override
            public void onSuccess(UserBaseInfo baseInfo, UserProfileInfo profileInfo) {
                if (userBaseInfo == null || !TextUtils.equals(uid, userBaseInfo.uid)) {
                    return;
                }
                // This callback uses only the profile argument; the base info returned here is not
                // applied.
                if (profileInfo != null) {
                    userProfileInfo = profileInfo;
                }
                updateViews();
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {

            }
        });
    }

    private boolean isActivityFinished() {
        // A context that is not an Activity always counts as not finished.
        return context instanceof Activity && AppUtils.isActivityDestroyed((Activity) context);
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
