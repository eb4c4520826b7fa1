/*
 * Full-width banner popup telling the user how many likes earn coins; the constructor fills the
 * text and starts both animation sets at once, so the timing runs from construction rather than
 * from showing. A fade-and-bounce entrance plays for 600 ms, and after a 2600 ms delay the gold
 * container fades, shrinks and drifts up and left, with the popup dismissing itself when that set
 * ends unless its host activity is gone.
 */
package com.cydelor.challenge.match;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydelor.challenge.R;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.util.AppUtils;
import com.cydelor.challenge.widget.BannerPopupWindow;
import com.cydelor.challenge.widget.ViewWrapper;
import com.cydelor.common.utils.DisplayUtils;

public class MoreLikesToast extends BannerPopupWindow {
    private final View goldContainer;

    public MoreLikesToast(Context ctx, int cardIndex) {
        super(ctx);

        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        View view = View.inflate(ctx, R.layout.layout_toast_more_likes_get_coins, null);
        TextView textView = view.findViewById(R.id.tv_toast_tips);
        // The format string takes the given cardIndex first and the cardIndex held by UserManager
        // second.
        String content = String.format(DisplayUtils.getString(ctx, R.string.sc_text_earn_coins_give_xx_likes), cardIndex, UserManager.getInstance().cardIndex);
        textView.setText(content);

        goldContainer = view.findViewById(R.id.ll_gold_container);
        setContentView(view);
        initPopup();
    }

    private void initPopup() {
        //fade in part
        ObjectAnimator alpha1 = ObjectAnimator.ofFloat(goldContainer, "alpha", 0, 1).setDuration(200);
        // Keyframes 8 dp, 3 dp, -2 dp, 0 give a small overshoot bounce while the container
        // settles.
        ObjectAnimator tran = ObjectAnimator.ofFloat(goldContainer, "translationY", dpToPx(8), dpToPx(3), -dpToPx(2), 0).setDuration(600);
        AnimatorSet showSetPart = new AnimatorSet();
        showSetPart.playTogether(alpha1, tran);
        showSetPart.start();

        //fade out part
        ObjectAnimator alpha2 = ObjectAnimator.ofFloat(goldContainer, "alpha", 1, 0).setDuration(400);
        alpha2.setStartDelay(200);
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(goldContainer, "scaleX", 1.0f, 0f).setDuration(200);
        scaleX.setStartDelay(400);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(goldContainer, "scaleY", 1.0f, 0f).setDuration(200);
        scaleY.setStartDelay(400);
        ObjectAnimator moveY = ObjectAnimator.ofFloat(goldContainer, "translationY", 0f, -dpToPx(30)).setDuration(200);
        moveY.setStartDelay(400);
        ObjectAnimator moveX = ObjectAnimator.ofFloat(goldContainer, "translationX", 0f, -dpToPx(20)).setDuration(400);

        // Width shrinks from the screen width less 40 dp down to 40 dp; on a 1080 px screen at
        // density 3 that is 960 px to 120 px. ObjectAnimator drives this through the wrapper's
        // width setter.
        int fromW = DisplayUtils.getScreenWidth(context) - dpToPx(40), toW = dpToPx(40);
        ObjectAnimator scaleSmallX = ObjectAnimator.ofInt(new ViewWrapper(goldContainer), "width", fromW, toW).setDuration(400);

        AnimatorSet hideSetPart2 = new AnimatorSet();
        hideSetPart2.playTogether(alpha2, scaleSmallX, scaleX, scaleY, moveX, moveY);
        // Child delays add to this one, so alpha ends at 2600+200+400 and the scales and moveY at
        // 2600+400+200, all 3200 ms after construction, while moveX and the width finish at 3000
        // ms.
        hideSetPart2.setStartDelay(2600);
        hideSetPart2.start();
        hideSetPart2.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (isHostGone()) {
                    return;
                }
                dismiss();
            }
        });
    }

    private int dpToPx(float dpValue) {
        return DisplayUtils.dpToPx(context, dpValue);
    }

    /**
     * A null context counts as gone, and any non-Activity context counts as alive, so the popup is
     * then always dismissed.
     */
    private boolean isHostGone() {
        if (context == null) {
            return true;
        }
        if (context instanceof Activity) {
            return AppUtils.isActivityDestroyed((Activity) context);
        }
        return false;
    }
}
