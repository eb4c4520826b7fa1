/*
 * Shows a guide popup. The constructor inflates the guide layout, sizes its text view to a fixed
 * share of the screen width, gives it a rounded left-to-right gradient background, then sets the
 * content view and the animation style.
 */
package com.cydelor.challenge.chat;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.cydelor.challenge.R;
import com.cydelor.challenge.widget.BannerPopupWindow;
import com.cydelor.common.utils.DisplayUtils;

class SleeperGuideDialog extends BannerPopupWindow {
    SleeperGuideDialog(Context context) {
        super(context);

        View v = View.inflate(context, R.layout.sc_layout_sleeper_guide, null);
        TextView guideStrangerGiftTv = v.findViewById(R.id.tv_guide_stranger_gift);

        ViewGroup.LayoutParams lp = guideStrangerGiftTv.getLayoutParams();
        // The width keeps a 283:360 ratio to the screen width; for example, a screen 1080 px wide
        // gives 849 px.
        lp.width = (int) (DisplayUtils.getScreenWidth(context) * 283.0 / 360.0);
        guideStrangerGiftTv.setLayoutParams(lp);

        guideStrangerGiftTv.setBackgroundDrawable(createBackground(context));

        setContentView(v);

        setAnimationStyle(R.style.ChatAnimScaleBottomCenter);
    }

    private GradientDrawable createBackground(Context context) {
        // The start and end colors come from resources, and the corners are 8dp converted to
        // pixels.
        int[] gradientColors = {ContextCompat.getColor(context, R.color.sc_gift_start_color), ContextCompat.getColor(context, R.color.sc_gift_end_color)};
        GradientDrawable acceptBg = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, gradientColors);
        acceptBg.setShape(GradientDrawable.RECTANGLE);
        acceptBg.setCornerRadius(DisplayUtils.dpToPx(context, 8.0F));
        return acceptBg;
    }
}
