/*
 * Static helpers that build and start entrance, pulse, spin and tip animations for the given
 * views; none keep state between calls. Property animators drive animateViewsIn,
 * createFadeScaleAnimator, playRotateIn and playRewindTips. The infinite pulse and rotations use
 * the older view Animation classes, which change only how a view is drawn. Infinite animations
 * never stop themselves, so callers must clear or cancel them.
 */
package com.cydelor.challenge.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cydelor.challenge.R;
import com.cydelor.common.utils.BuildUtils;
import com.cydelor.common.utils.DisplayUtils;

public class ViewAnimations {
    private static int ANIM_DURATION = 400;


    /**
     * Expects exactly six views in a fixed role order; any other count, or null, skips all
     * animation and reports through BuildUtils.checkCondition(false). All six animators last 300
     * ms and start together.
     */
    public static void animateViewsIn(View... views) {
        if (views != null && views.length == 6) {
            PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("scaleX", 0.0f, 1.0f);
            PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("scaleY", 0.0f, 1.0f);
            ObjectAnimator.ofPropertyValuesHolder(views[0], pvhX, pvhY)
                    .setDuration(300)
                    .start();

            // Starts half a screen width to the left; the width for both side slides comes from
            // views[1]'s context.
            PropertyValuesHolder pvhleftX = PropertyValuesHolder.ofFloat("translationX", -DisplayUtils.getScreenWidth(views[1].getContext()) / 2, 0f);
            ObjectAnimator.ofPropertyValuesHolder(views[1], pvhleftX)
                    .setDuration(300)
                    .start();

            PropertyValuesHolder pvhrightX = PropertyValuesHolder.ofFloat("translationX", DisplayUtils.getScreenWidth(views[1].getContext()) / 2, 0f);
            ObjectAnimator.ofPropertyValuesHolder(views[2], pvhrightX)
                    .setDuration(300)
                    .start();
            PropertyValuesHolder pvhAlpha = PropertyValuesHolder.ofFloat("alpha", 0.0f, 1.0f);
            ObjectAnimator.ofPropertyValuesHolder(views[3], pvhAlpha)
                    .setDuration(300)
                    .start();

            // views[4] and views[5] share this holder, so both rise from 192 dp below their final
            // position.
            PropertyValuesHolder pvhBottomUp = PropertyValuesHolder.ofFloat("translationY", DisplayUtils.dpToPx(views[4].getContext(), 192.0f), 0f);
            ObjectAnimator.ofPropertyValuesHolder(views[4], pvhBottomUp)
                    .setDuration(300)
                    .start();
            ObjectAnimator.ofPropertyValuesHolder(views[5], pvhBottomUp)
                    .setDuration(300)
                    .start();
        } else {
            BuildUtils.checkCondition(false);
        }
    }

    public static void startPulseAnimation(View viewOuter, View viewInner) {
        // Scales from 0 to full size about the view's center while fading from opaque to clear,
        // restarting forever; the outer ring cycles every 1500 ms, the inner every 1000 ms.
        ScaleAnimation scaleAnimOuter = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        AlphaAnimation alphaAnimOuter = new AlphaAnimation(1f, 0f);
        scaleAnimOuter.setDuration(1500);
        alphaAnimOuter.setDuration(1500);
        scaleAnimOuter.setRepeatMode(Animation.RESTART);
        scaleAnimOuter.setRepeatCount(Animation.INFINITE);
        alphaAnimOuter.setRepeatMode(Animation.RESTART);
        alphaAnimOuter.setRepeatCount(Animation.INFINITE);

        ScaleAnimation scaleAnimInner = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        AlphaAnimation alphaAnimInner = new AlphaAnimation(1f, 0f);
        scaleAnimInner.setDuration(1000);
        alphaAnimInner.setDuration(1000);
        // Both inner parts get the same explicit start time, so they stay in step with each other.
        scaleAnimInner.setStartTime(1000);
        alphaAnimInner.setStartTime(1000);
        scaleAnimInner.setRepeatMode(Animation.RESTART);
        scaleAnimInner.setRepeatCount(Animation.INFINITE);
        alphaAnimInner.setRepeatMode(Animation.RESTART);
        alphaAnimInner.setRepeatCount(Animation.INFINITE);

        // false lets each child keep its own interpolator instead of sharing one from the set.
        AnimationSet setOuter = new AnimationSet(false);
        setOuter.addAnimation(scaleAnimOuter);
        setOuter.addAnimation(alphaAnimOuter);
        viewOuter.startAnimation(setOuter);

        AnimationSet setInner = new AnimationSet(false);
        setInner.addAnimation(scaleAnimInner);
        setInner.addAnimation(alphaAnimInner);
        viewInner.startAnimation(setInner);
    }

    public static void startSpin(View view) {
        // One full turn per second about the center; no interpolator is set, so the default
        // accelerate-decelerate easing applies to each turn.
        final RotateAnimation rotateAnim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnim.setDuration(1000L);
        rotateAnim.setRepeatCount(Animation.INFINITE);
        view.startAnimation(rotateAnim);
    }

    public static ObjectAnimator createFadeScaleAnimator(View view) {
        // Returned unstarted: it fades out while growing from half to full size over 1000 ms.
        // Animation.INFINITE and RESTART share their values with ValueAnimator's constants, so
        // they work on this animator.
        ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat("alpha", 1.0f, 0.0f),
                PropertyValuesHolder.ofFloat("scaleX", 0.5f, 1.0f),
                PropertyValuesHolder.ofFloat("scaleY", 0.5f, 1.0f))
                .setDuration(1000);
        objectAnimator.setRepeatCount(Animation.INFINITE);
        objectAnimator.setRepeatMode(Animation.RESTART);
        return objectAnimator;
    }

    public static void playRotateIn(View view) {
        // Rotates from -180° to upright while growing from nothing, over 600 ms.
        PropertyValuesHolder pvhRotation = PropertyValuesHolder.ofFloat("rotation", -180f, 0f);
        PropertyValuesHolder pvhScaleX = PropertyValuesHolder.ofFloat("scaleX", 0f, 1f);
        PropertyValuesHolder pvhScaleY = PropertyValuesHolder.ofFloat("scaleY", 0f, 1f);
        ObjectAnimator.ofPropertyValuesHolder(view, pvhRotation, pvhScaleX, pvhScaleY)
                .setDuration(600)
                .start();
    }

    public static void playRewindTips(Context context, View rootView) {
        final ImageView ivAvatar = rootView.findViewById(R.id.sc_iv_rewind_tips_avatar);
        ImageView ivIcon = rootView.findViewById(R.id.sc_iv_rewind_tips_icon);
        ImageView ivButton = rootView.findViewById(R.id.sc_iv_rewind_tips_btn);

        // Keyframes are spread evenly over the duration: alpha goes from 0 to 0.5, holds, then
        // reaches 1, while the avatar slides from -20 dp to -10 dp, holds, then reaches 0.
        ObjectAnimator animAvatar = ObjectAnimator.ofPropertyValuesHolder(ivAvatar,
                PropertyValuesHolder.ofFloat("alpha", 0.0f, 0.5f, 0.5f, 1.0f),
                PropertyValuesHolder.ofFloat("translationX", -DisplayUtils.dpToPx(context, 20.0f), -DisplayUtils.dpToPx(context, 10.0f), -DisplayUtils.dpToPx(context, 10.0f), 0f)
        ).setDuration(1800);
        animAvatar.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // Made visible only when the animation actually starts, after the set's 200 ms
                // delay.
                ivAvatar.setVisibility(View.VISIBLE);
            }
        });

        ObjectAnimator animIcon = ObjectAnimator.ofPropertyValuesHolder(ivIcon,
                PropertyValuesHolder.ofFloat("rotation",  0.0f, -360f, -360f, -720f)).setDuration(1800);

        ObjectAnimator animBtn = ObjectAnimator.ofPropertyValuesHolder(ivButton,
                PropertyValuesHolder.ofFloat("scaleX", 1.0f, 0.95f, 1.0f, 1.0f, 1.0f, 0.95f, 1.0f),
                PropertyValuesHolder.ofFloat("scaleY", 1.0f, 0.95f, 1.0f, 1.0f, 1.0f, 0.95f, 1.0f)
        ).setDuration(1800);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(animAvatar, animIcon, animBtn);
        // The set's duration overrides each child's 1800 ms, so all three run for 2000 ms, and
        // each third of the avatar and icon tracks lasts about 667 ms.
        set.setDuration(2000);
        set.setStartDelay(200);
        set.start();
    }

    public static long framesToMillis(int frame) {
        // Converts at 60 frames per second: 30 frames give 500 ms, and 1 frame gives 16.67,
        // truncated to 16.
        return (long)(frame / 60f * 1000);
    }

    public static void startRotation(FrameLayout rotationLayout) {
        RotateAnimation rotateAnim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // Unlike startSpin, linear interpolation keeps the speed constant across turns. Fill-after
        // holds the last frame, and setAnimation attaches the animation without calling
        // startAnimation.
        rotateAnim.setInterpolator(new LinearInterpolator());
        rotateAnim.setDuration(1000);
        rotateAnim.setRepeatCount(Animation.INFINITE);
        rotateAnim.setFillAfter(true);
        rotationLayout.setAnimation(rotateAnim);
    }


    /**
     * No-op AnimationListener, so callers override only the callbacks they need.
     */
    public static class EmptyAnimationListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }
}
