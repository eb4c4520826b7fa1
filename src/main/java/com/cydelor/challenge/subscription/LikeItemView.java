/*
 * A card view showing one matched user: a rounded avatar loaded with Glide, the name, a gender/age
 * badge and a VIP tag. Every constructor inflates the same layout into this frame and caches the
 * child views and the corner radius. setMatchUser then fills those cached views from a
 * UserMatchModel and can be called again to rebind the card to another user, as in a recycled
 * list.
 */
package com.cydelor.challenge.subscription;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;
import com.cydelor.challenge.R;
import com.cydelor.challenge.user.UserMatchModel;
import com.cydelor.challenge.util.AppUtils;
import com.cydelor.challenge.widget.transformations.RoundedCornersTransformation;
import com.cydelor.common.utils.DisplayUtils;
import com.cydelor.common.utils.StringUtils;

public class LikeItemView extends FrameLayout {

    ImageView avatarView;
    ImageView likeIcon;
    TextView nameView;
    ImageView genderIcon;
    TextView ageView;

    LinearLayout genderAgeLayout;
    ImageView vipTagView;

    /**
     * Corner radius in pixels, 4 dp converted at init, shared by the avatar and its placeholder so
     * both have the same rounded shape.
     */
    private int cornerRadius;

    public LikeItemView(Context context) {
        super(context);
        initViews(context);
    }

    public LikeItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public LikeItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        // Attaches the layout to this view, so the findViewById lookups below search its children.
        LayoutInflater.from(context).inflate(R.layout.layout_like_user_view, this, true);
        avatarView = findViewById(R.id.iv_user_image);
        likeIcon = findViewById(R.id.iv_like);
        nameView = findViewById(R.id.tv_user_name);
        genderAgeLayout = findViewById(R.id.ll_gender_and_age);
        genderIcon = findViewById(R.id.iv_user_info_gender);
        ageView = findViewById(R.id.iv_user_info_age);
        vipTagView = findViewById(R.id.iv_vip_tag_in_like_list);
        cornerRadius = DisplayUtils.dpToPx(context, 4.0F);
    }

    private RequestBuilder<Drawable> getThumbnail() {
        // A request for the bundled placeholder drawable, cropped and rounded the same way as the
        // real avatar, shown while the network image loads.
        RequestOptions options = RequestOptions
                .bitmapTransform(new MultiTransformation<>(new CenterCrop(), new RoundedCornersTransformation(cornerRadius,
                        0, RoundedCornersTransformation.CornerType.ALL)));
        return Glide.with(getContext()).load(R.drawable.sc_image_default_place_hold_432)
                .apply(options);
    }

    public void setMatchUser(UserMatchModel user) {
        // A null user returns without touching the views, so the card keeps whatever it showed
        // before.
        if (user == null) {
            return;
        }

        // Center-crop runs before rounding so the corners are cut from an image that already fills
        // the view.
        Glide.with(getContext()).load(user.getHeadImageUrl())
                .apply(new RequestOptions().transform(new MultiTransformation<>(new CenterCrop(), new RoundedCornersTransformation(cornerRadius,
                        0, RoundedCornersTransformation.CornerType.ALL))))
                .thumbnail(getThumbnail())
                .into(avatarView);
        // Each branch sets visibility explicitly so a recycled card does not keep the previous
        // user's name.
        if (!StringUtils.isEmpty(user.userName)) {
            nameView.setText(user.userName);
            nameView.setVisibility(View.VISIBLE);
        } else {
            nameView.setVisibility(View.GONE);
        }

        // Gender code 1 selects the male icon and blue badge, 2 the female icon and red badge. Any
        // other value shows the unknown icon on a gray badge.
        switch (user.gender) {
            case 1:
                genderIcon.setVisibility(VISIBLE);
                genderIcon.setImageResource(R.drawable.icon_gender_male_translate);
                genderAgeLayout.setBackgroundResource(R.drawable.background_shape_corner_litter_blue);
                break;
            case 2:
                genderIcon.setVisibility(VISIBLE);
                genderIcon.setImageResource(R.drawable.icon_gender_female_translate);
                genderAgeLayout.setBackgroundResource(R.drawable.background_shape_corner_litter_red);
                break;
            default:
                genderIcon.setVisibility(VISIBLE);
                genderIcon.setImageResource(R.drawable.icon_unkown);
                genderAgeLayout.setBackgroundResource(R.drawable.background_shape_corner_litter_gray);
                break;
        }

        // Long.MIN_VALUE marks a missing birth time. The age is computed from the birth time when
        // either source might give a value, and the stored mAge is used when that computation
        // gives 0 or less.
        if (user.birthTime != Long.MIN_VALUE || user.mAge > 0) {
            int age = AppUtils.getAge(user.birthTime);
            if (age <= 0 && user.mAge > 0) {
                age = user.mAge;
            }
            if (age <= 0) {
                ageView.setVisibility(View.GONE);
            } else {
                ageView.setVisibility(View.VISIBLE);
                // Formats the integer as plain decimal text, for example 27 becomes "27".
                ageView.setText(String.format("%s", age));
            }
        } else {
            ageView.setVisibility(View.GONE);
        }

        //--性别和年龄都不存在，隐藏整个布局,性别和年龄有一个存在，显示出来
        if (genderIcon.getVisibility() == VISIBLE || ageView.getVisibility() == VISIBLE) {
            genderAgeLayout.setVisibility(VISIBLE);
        } else {
            genderAgeLayout.setVisibility(GONE);
        }

        //--VIP用户选中名字并显示VIP标签
        if (user.subType == 0) {
            nameView.setSelected(false);
            vipTagView.setVisibility(GONE);
        } else {
            nameView.setSelected(true);
            vipTagView.setVisibility(VISIBLE);
        }
    }

    public interface OnItemClickListener {
        /**
         * Callback for a tap on an item, given its list position, a type code and the tapped view.
         */
        public void onItemClick(int position, int type, View v);
    }
}
