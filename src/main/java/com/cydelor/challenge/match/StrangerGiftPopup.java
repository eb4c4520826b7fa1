/*
 * Guide bubble popup whose tip view is sized from the screen width and painted with a diagonal
 * two-color gradient; a short vertical float animation runs once from the constructor and again on
 * each showAsDropDown.
 */
package com.cydelor.challenge.match;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.cydelor.challenge.R;
import com.cydelor.challenge.util.AppUtils;
import com.cydelor.challenge.widget.BannerPopupWindow;
import com.cydelor.common.utils.DisplayUtils;

public class StrangerGiftPopup extends BannerPopupWindow {
    private final View guideView;

    public StrangerGiftPopup(Context ctx) {
        super(ctx);
        setAnimationStyle(R.style.ChatAnimGamePopup);
        guideView = View.inflate(ctx, R.layout.sc_layout_square_bubble_guide, null);
        guideView.setClickable(true);
        TextView tvTips = guideView.findViewById(R.id.tv_guide_stranger_gift);

        ViewGroup.LayoutParams params = tvTips.getLayoutParams();
        int maxWidth = DisplayUtils.getScreenWidth(ctx);
        // Keeps a 136:48 box scaled to a 360-unit-wide screen; at 1080 px wide that is 408 by 144
        // px.
        params.width = (int) (maxWidth * 136.0 / 360.0);
        params.height = (int) (params.width * 48.0 / 136.0);
        tvTips.setLayoutParams(params);
        tvTips.setBackgroundDrawable(createGradientBackground(ctx));

        setContentView(guideView);
        startFloatAnimation(context, guideView);
    }

    private void startFloatAnimation(Context ctx, View target) {
        // Bobs the view -4 dp, 0, -3 dp, 0 over 800 ms after a 2 s delay, ending at its rest
        // position.
        ObjectAnimator translateY = ObjectAnimator.ofFloat(target, "translationY", DisplayUtils.dpToPx(ctx, -4), DisplayUtils.dpToPx(ctx, 0),
            DisplayUtils.dpToPx(ctx, -3), DisplayUtils.dpToPx(ctx, 0));
        translateY.setDuration(800);
        translateY.setStartDelay(2000);
        translateY.start();
    }

    private GradientDrawable createGradientBackground(Context ctx) {
        int[] colors = new int[] {ContextCompat.getColor(ctx, R.color.sc_square_start_color),
            ContextCompat.getColor(ctx, R.color.sc_square_end_color)};
        int radius = DisplayUtils.dpToPx(ctx, 8);
        // Top-left to bottom-right gradient between the two theme colors with 8 dp corners.
        return AppUtils.createGradientDrawable(GradientDrawable.Orientation.TL_BR, colors, radius);
    }

    @Override
    public void showAsDropDown(View anchor, int xOff, int yOff) {
        super.showAsDropDown(anchor, xOff, yOff);
        // Restarts the float on each show, since the run started in the constructor may have
        // finished before the popup appeared.
        if (guideView != null) {
            startFloatAnimation(context, guideView);
        }
    }
}
