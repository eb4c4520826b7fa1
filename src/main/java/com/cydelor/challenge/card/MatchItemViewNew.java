/*
 * Shows one swipe card that holds either a user's profile or a question, depending on the bound
 * UserMatchModel. setMatchUser fills the texts, badges, gender and age, the distance/online line
 * and the photo count. Through Glide it loads the images only while the view is attached to a
 * window. It also wires four buttons to the shared OnItemTouchListener, passing codes 1 to 4.
 * During a swipe, updateSwipeAlpha fades the like/dislike overlay icons; afterwards,
 * hideButtonsWithAnimation and resetCardState restore the card. The boundModel field lets late
 * image callbacks discard a result once the card has been bound to another model.
 */
package com.cydelor.challenge.card;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.cydelor.challenge.R;
import com.cydelor.challenge.bean.BitmapInfo;
import com.cydelor.challenge.data.ChallengePrefs;
import com.cydelor.challenge.user.UserMatchModel;
import com.cydelor.challenge.util.AppUtils;
import com.cydelor.challenge.util.ChatTimeUtils;
import com.cydelor.challenge.widget.CoinImageSpan;
import com.cydelor.challenge.widget.GradientColorTextView;
import com.cydelor.common.utils.bitmap.BitmapServerUtil;
import com.cydelor.common.utils.DisplayUtils;
import com.cydelor.common.utils.LogUtils;
import com.cydelor.common.utils.StringUtils;

import io.supercharge.shimmerlayout.ShimmerLayout;

import java.util.Locale;

public class MatchItemViewNew extends FrameLayout {

    /**
     * Written only by the second head-image load, and only while that load's model is still the
     * bound one. It is exposed both directly and through getBitmapInfo.
     */
    public BitmapInfo bitmapInfo;
    /**
     * True only once the current user card's head image has been stored in bitmapInfo. Each new
     * user-card load sets it back to false.
     */
    public boolean imageLoaded;
    ImageView avatar;
    ImageView likeIcon;
    ImageView dislikeIcon;
    ImageView vipTag;
    TextView distanceText;
    LinearLayout superLikeLayout;
    ShimmerLayout userInfoShimmer;
    GradientColorTextView nameText;
    TextView imageCountText;
    LinearLayout imageCountLayout;
    LinearLayout genderAndAgeLayout;
    ImageView genderIcon;
    TextView ageText;
    TextView questionGuideText;
    ImageView questionImage;
    TextView questionDescription;
    TextView vipTagText;
    LinearLayout bottomButtonList;
    ImageView likeButton, dislikeButton, superLikeButton;
    TextView superLikeCircleBg;
    /**
     * 送礼物Lottie动画
     */
    protected LottieAnimationView sendGiftLottie;
    private View userLayout;
    private View questionLayout;
    private MatchViewNew.OnItemTouchListener clickListener;
    /**
     * Kept in sync by onAttachedToWindow and onDetachedFromWindow. setMatchUser skips every Glide
     * load while this is false.
     */
    private boolean attached;
    /**
     * Image callbacks compare against this by reference to tell whether their result still belongs
     * to the card as currently bound.
     */
    private UserMatchModel boundModel;
    /**
     * 32dp in pixels. onMeasure uses it to leave side space around the question image.
     */
    private int horizontalMargin;

    public MatchItemViewNew(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inflates the card layout with this view as its parent, so every findViewById below
        // searches that inflated tree.
        inflate(context, R.layout.layout_match_item_new, this);

        userLayout = findViewById(R.id.layout_match_item_user);
        avatar = findViewById(R.id.iv_avatar);

        likeIcon = findViewById(R.id.iv_like);
        dislikeIcon = findViewById(R.id.iv_dislike);
        vipTag = findViewById(R.id.iv_VIP_tag);


        distanceText = findViewById(R.id.tv_distance);
        superLikeLayout = findViewById(R.id.ll_super_like);
        userInfoShimmer = findViewById(R.id.ll_user_info);

        nameText = findViewById(R.id.tv_name);
        imageCountText = findViewById(R.id.tv_image_count);
        imageCountLayout = findViewById(R.id.ll_image_count);
        genderAndAgeLayout = findViewById(R.id.ll_gender_and_age);
        genderIcon = findViewById(R.id.iv_user_info_gender);
        ageText = findViewById(R.id.iv_user_info_age);

        questionGuideText = findViewById(R.id.tv_match_item_question_guide);
        questionLayout = findViewById(R.id.layout_match_item_question);
        questionImage = findViewById(R.id.iv_match_item_question_image);
        questionDescription = findViewById(R.id.tv_match_item_question_description);

        horizontalMargin = DisplayUtils.dpToPx(context, 32);
        vipTagText = findViewById(R.id.iv_user_card_vip_tag);
        bottomButtonList = findViewById(R.id.ll_bottom_button_list);
        dislikeButton = findViewById(R.id.iv_dislike_button_in_card);
        superLikeButton = findViewById(R.id.iv_super_like_button_in_card);
        likeButton = findViewById(R.id.iv_like_button_in_card);
        superLikeCircleBg = findViewById(R.id.view_super_like_circle_bg);
        sendGiftLottie = findViewById(R.id.view_send_gift_lottie);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        // Writes the measured size back into the layout params, which requires that the view
        // already has params from a parent.
        getLayoutParams().width = width;
        getLayoutParams().height = height;

        // 问题图片 宽高比 1.65
        int questionWidth = width - horizontalMargin - 50;
        if (questionWidth > 0 && questionImage != null) {
            LinearLayout.LayoutParams imageParam = (LinearLayout.LayoutParams) questionImage.getLayoutParams();
            imageParam.width = questionWidth;
            imageParam.height = (int) (questionWidth / 1.65);
            questionImage.setLayoutParams(imageParam);
            // Requests another layout pass so the new image params take effect.
            requestLayout();
        }
    }

    /**
     * 设置用户信息
     *
     * @param model
     */
    public void setMatchUser(final UserMatchModel model, final int index) {

        // A null model leaves the previous binding, listeners included, untouched.
        if (model == null) {
            return;
        }
        boundModel = model;
        LogUtils.log("setMatchUser", model.uid);
        // cardType 1 shows the user panel; any other value shows the question panel.
        if (model.cardType == 1) {
            userLayout.setVisibility(VISIBLE);
            questionLayout.setVisibility(GONE);

            if (isContextAlive() && attached) {
                // The head image is loaded only while attached; name, tags, distance and the click
                // listeners are bound either way.
                // Cleared before the new load so imageLoaded never reports the previous user's
                // image; bitmapInfo keeps its old value until the second load succeeds.
                imageLoaded = false;
                final String headImageUrl = BitmapServerUtil.getServerImageUrl(model.getHeadImageUrl(), getContext());
                final UserMatchModel loadModel = model;

                // The first request shows the head image in the avatar with a placeholder and
                // error image. Its listener returns false, so Glide still sets the resource on the
                // avatar itself.
                Glide.with(getContext())
                        .load(headImageUrl)
                        .apply(new RequestOptions().placeholder(R.drawable.sc_image_default_place_hold_432)
                                .error(R.drawable.sc_image_default_place_hold_432))
                        .listener( new RequestListener() {

                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                                if (isContextAlive()) {
                                    // On success the same URL is loaded a second time into a plain
                                    // target, which captures the Drawable for BitmapInfo without
                                    // touching the avatar.
                                    Glide.with(MatchItemViewNew.this.getContext()).load(headImageUrl).into(new SimpleTarget() {

                                        @Override
                                        public void onResourceReady(Object resource, Transition transition) {
                                            storeBitmapInfo((Drawable) resource, transition);
                                        }

                                        public void storeBitmapInfo(Drawable resource, Transition<? super Drawable> transition) {
                                            // loadModel is captured per call. If setMatchUser has
                                            // since run with another model, this late result is
                                            // dropped so it cannot overwrite the newer card's
                                            // data.
                                            if (boundModel != loadModel) {
                                                return;
                                            }
                                            bitmapInfo = BitmapInfo.create(resource);
                                            imageLoaded = true;
                                        }

                                        @Override
                                        public void onLoadFailed(Drawable errorDrawable) {
                                            super.onLoadFailed(errorDrawable);
                                            // A failure clears imageLoaded only for the model that
                                            // started this load.
                                            if (boundModel == loadModel) {
                                                imageLoaded = false;
                                            }
                                        }

                                    });
                                }
                                return false;
                            }
                        })
                        .into(avatar);
            }

            //用户信息
            if (!StringUtils.isEmpty(model.userName)) {
                nameText.setText(model.userName);
                nameText.setVisibility(VISIBLE);
            } else {
                nameText.setVisibility(GONE);
            }

            // 是否是高级会员
            boolean basic = model.subType == 0;
                if (basic) {
                nameText.setUseGradient(false);
                vipTag.setVisibility(GONE);
                userInfoShimmer.stopShimmerAnimation();
                vipTagText.setVisibility(GONE);
            } else {
                nameText.setUseGradient(true);
                vipTag.setVisibility(View.VISIBLE);
                vipTagText.setVisibility(View.VISIBLE);
                userInfoShimmer.startShimmerAnimation();
            }

            // With likeState 2 the super-like badge is shown. The name's max width is set in a
            // posted runnable because the badge's width is known only after layout. Example: a
            // 1080px card, a 200px badge and a basic member at density 3 give 1080 - 200 - 120 =
            // 760px.
            if (model.likeState == 2) {
                superLikeLayout.setVisibility(VISIBLE);
                superLikeLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        nameText.setMaxWidth(getWidth() - superLikeLayout.getWidth() - DisplayUtils.dpToPx(getContext(), basic ? 40 : 64));
                    }
                });
            } else {
                nameText.setMaxWidth(getWidth() - DisplayUtils.dpToPx(getContext(), basic ? 32 : 56));
                superLikeLayout.setVisibility(GONE);
            }

            // Gender 2 selects the female icon and background, 1 the male ones, and any other
            // value the unknown icon on a gray background.
            switch (model.gender) {
                case 2:
                    genderIcon.setVisibility(VISIBLE);
                    genderIcon.setImageResource(R.drawable.icon_gender_female_translate);
                    genderAndAgeLayout.setBackgroundResource(R.drawable.sc_shape_gradient_with_corner_24);
                    break;
                case 1:
                    genderIcon.setVisibility(VISIBLE);
                    genderIcon.setImageResource(R.drawable.icon_gender_male_translate);
                    genderAndAgeLayout.setBackgroundResource(R.drawable.background_shape_corner_litter_blue);
                    break;
                default:
                    genderIcon.setVisibility(VISIBLE);
                    genderIcon.setImageResource(R.drawable.icon_unkown);
                    genderAndAgeLayout.setBackgroundResource(R.drawable.background_shape_corner_litter_gray);
            }

            // An age of 0 means none could be worked out, and the age text is then hidden.
            final int age = computeAge(model.birthTime, model.mAge);
            if (0 == age) {
                ageText.setVisibility(GONE);
            } else {
                ageText.setVisibility(VISIBLE);
                ageText.setText(String.format("%s", age));
            }

            if (genderIcon.getVisibility() == VISIBLE || ageText.getVisibility() == VISIBLE) {
                genderAndAgeLayout.setVisibility(VISIBLE);
            } else {
                genderAndAgeLayout.setVisibility(GONE);
            }
            // 展示
            if (model.online) {
                // For an online user the line reads distance, then " | ", then the online label
                // and three spaces. Example: 850 m gives "850 m | " followed by the label. With no
                // distance the line starts with the label.
                String distanceString = getDistanceText(model);
                StringBuilder onlineString = new StringBuilder(distanceString);
                if (onlineString.length() > 0) {
                    onlineString.append(" | ");
                }
                onlineString.append(getContext().getString(R.string.sc_text_online) + "   ");
                SpannableString onLine = new SpannableString(onlineString);
                // Both spans run from the first occurrence of the online label to the end of the
                // string, colouring that tail green and sizing it to 10dp.
                onLine.setSpan(new ForegroundColorSpan(Color.parseColor("#7ED321")), onlineString.indexOf(getContext().getString(R.string.sc_text_online)), onlineString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                onLine.setSpan(new AbsoluteSizeSpan(DisplayUtils.dpToPx(getContext(), 10)), onlineString.indexOf(getContext().getString(R.string.sc_text_online)), onlineString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The last character, one of the trailing spaces, is drawn as a green round image
                // in place of the space.
                onLine.setSpan(new CoinImageSpan(getContext().getResources().getDrawable(R.drawable.background_green_round)), onLine.length() - 1, onLine.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                distanceText.setText(onLine);
                distanceText.setVisibility(View.VISIBLE);
            } else {
                String distanceString = getDistanceText(model);
                StringBuilder onlineString = new StringBuilder(distanceString);

                // For offline users a non-negative afterLastActTime adds the formatted active
                // time, joined to any distance by ", ". Example: "2.5 km, " followed by the time
                // text. If both parts are empty, the line is hidden.
                if (model.afterLastActTime >= 0) {
                    String lastActTimeString = ChatTimeUtils.formatActiveTime(getContext(), model.afterLastActTime);
                    if (!StringUtils.isEmpty(lastActTimeString)) {
                        if (TextUtils.isEmpty(onlineString)) {
                            onlineString.append(lastActTimeString);
                        } else {
                            onlineString.append(", ");
                            onlineString.append(lastActTimeString);
                        }
                    }
                }

                if (!TextUtils.isEmpty(onlineString)) {
                    distanceText.setText(onlineString);
                    distanceText.setVisibility(VISIBLE);
                } else {
                    distanceText.setVisibility(GONE);
                }
            }
            // The count is shown only for more than one photo. The text is cleared otherwise
            // because resetCardState uses an empty text to decide whether to show the count again.
            if (model.headImgNum > 1) {
                imageCountText.setText(String.format("%s", model.headImgNum));
                imageCountLayout.setVisibility(VISIBLE);
            } else {
                imageCountText.setText("");
                imageCountLayout.setVisibility(GONE);
            }
        } else {
            userLayout.setVisibility(GONE);
            questionLayout.setVisibility(VISIBLE);

            // Question cards load their image only while attached and, unlike the user branch,
            // without checking the context.
            if (attached) {
                Glide.with(getContext())
                        .load(model.getHeadImageUrl())
                        .apply(new RequestOptions().placeholder(R.drawable.sc_image_default_place_hold_432))
                        .into(questionImage);
            }
            questionDescription.setText(model.description);
        }

        //点击了like
        likeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onItemClick(model, 1);
                }
            }
        });

        //点击了dislike
        dislikeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onItemClick(model, 2);
                }
            }
        });

        //点击了超级喜欢
        superLikeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onItemClick(model, 3);
                }
            }
        });

        //点击了礼物
        sendGiftLottie.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The gift click turns off the shake preference and stops the gift animation
                // before reporting code 4.
                ChallengePrefs.disableGiftShake(getContext());
                resetGiftAnimation();
                if (clickListener != null) {
                    clickListener.onItemClick(model, 4);
                }
            }
        });
    }

    /**
     * Long.MIN_VALUE marks a missing birth time. If it is missing and inAge is not positive, the
     * result is 0 without calling AppUtils. Otherwise the age is computed from inTime and falls
     * back to inAge when the computed age is not positive. Example: computed 0 with inAge 25
     * returns 25.
     */
    private int computeAge(long inTime, int inAge) {
        int age = 0;
        if (inTime == Long.MIN_VALUE && inAge <= 0) {
            return 0;
        }
        age = AppUtils.getAge(inTime);
        if (age <= 0 && inAge > 0) age = inAge;
        return age;
    }

    /**
     * Contexts that are not Activities always count as alive. An Activity counts as alive only
     * while AppUtils reports it as not destroyed.
     */
    private boolean isContextAlive() {
        return !(getContext() instanceof Activity)
                || (getContext() instanceof Activity && !AppUtils.isActivityDestroyed((Activity) getContext()));
    }

    /**
     * Stops the gift animation and rewinds it to its first frame.
     */
    public void resetGiftAnimation() {
        sendGiftLottie.cancelAnimation();
        sendGiftLottie.setProgress(0f);
    }

    /**
     * A distance of -1 means unknown and yields an empty string. Below 1000 the value is shown in
     * metres, otherwise in kilometres with one decimal. Example: 1234 gives "1.2 km". Locale.US
     * keeps the decimal point a dot on every device locale.
     */
    public String getDistanceText(UserMatchModel userMatchModel) {
        StringBuilder sb = new StringBuilder();
        if (userMatchModel.distance != -1) {
            String mDistance;
            if (userMatchModel.distance < 1000) {
                mDistance = String.format(Locale.US, "%d m", userMatchModel.distance);
            } else {
                mDistance = String.format(Locale.US, "%.1f km", userMatchModel.distance / 1000d);
            }
            if (TextUtils.isEmpty(sb)) {
                sb.append(mDistance);
            } else {
                sb.append(", ");
                sb.append(mDistance);
            }
        }
        return sb.toString();
    }

    /**
     * Builds a request for the placeholder image, center-cropped and given 8dp rounded corners.
     */
    private RequestBuilder<Drawable> getThumbnail() {
        return Glide.with(getContext())
                .load(R.drawable.sc_image_default_place_hold_432)
                .apply(RequestOptions.bitmapTransform(
                        new MultiTransformation(
                                new CenterCrop(),
                                new RoundedCorners(DisplayUtils.dpToPx(getContext(), 8)))));
    }

    /**
     * 滑动动画处理
     */
    public void updateSwipeAlpha(float dx, float maxDistance) {

        if (dx < 0) {
            // 负值 显示不喜欢
            if (dx > -0.1) {
                dislikeIcon.setAlpha(0);
            } else {
                dislikeIcon.setAlpha(maxDistance);
            }
        } else if (dx > 0) {
            if (dx < 0.1) {
                likeIcon.setAlpha(0);
            } else {
                likeIcon.setAlpha(maxDistance);
            }
        } else {
            resetCardState();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
    }

    /**
     * Clears both swipe icons and always shows the distance line. It restores the photo count only
     * if setMatchUser left text in it, and plays the gift shake while the preference allows it.
     */
    public void resetCardState() {
        dislikeIcon.setAlpha(0f);
        likeIcon.setAlpha(0f);
        distanceText.setVisibility(View.VISIBLE);

        if (!TextUtils.isEmpty(imageCountText.getText())) {
            imageCountLayout.setVisibility(VISIBLE);
        }

        // 礼物抖动效果
        if (ChallengePrefs.shouldShowGiftShake(getContext())) {
            sendGiftLottie.playAnimation();
        }
    }

    /**
     * 隐藏 喜欢/不喜欢 按钮
     */
    public void hideButtonsWithAnimation() {
        // One listener instance is shared by both fade animators. Android calls onAnimationEnd on
        // cancel too, so a cancelled fade still counts towards the two ends.
        fadeOutViews(new Animator.AnimatorListener() {
            // 计算 隐藏按钮 动画 的时候 不能都要执行完了 再执行 resetCardState
            int size = 2;

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                size--;
                if (size == 0) {
                    resetCardState();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        }, dislikeIcon, likeIcon);
    }

    /**
     * Each view fades from its current alpha to 0 over 200ms. The same listener is attached to
     * every animator, so callers that count ends must count once per view passed.
     */
    private void fadeOutViews(Animator.AnimatorListener listener, View... views) {
        for (View view : views) {
            ObjectAnimator hole = ObjectAnimator.ofPropertyValuesHolder(view,
                    PropertyValuesHolder.ofFloat("alpha", view.getAlpha(), 0f)).setDuration(200);
            hole.addListener(listener);
            hole.start();
        }
    }

    /**
     * 隐藏下边的button
     */
    public void hideBottomButtons() {
        // INVISIBLE keeps the buttons' space in the layout, so the card does not shift when they
        // are hidden.
        bottomButtonList.setVisibility(INVISIBLE);
    }

    /**
     * 展示下边的button
     */
    public void showBottomButtons() {
        bottomButtonList.setVisibility(VISIBLE);
    }

    public void setClickListener(MatchViewNew.OnItemTouchListener listener) {
        clickListener = listener;
    }

    public BitmapInfo getBitmapInfo() {
        return bitmapInfo;
    }

    /**
     * The card itself serves as the shared-element view for transitions.
     */
    public View getTransitionView() {
        return this;
    }
}
