/*
 * Builds a guide popup whose gradient text bubble is sized from the screen width and whose pointer
 * triangle is moved under an anchor view after layout. The constructor inflates the layout, sizes
 * the text, sets the background and registers a one-shot layout listener through initPopup; only
 * then does it set the content view and animation style. When the triangle is first laid out, the
 * listener reads the anchor's on-screen rect. It then sets a left or right margin on the triangle,
 * depending on whether the default locale is right-to-left.
 */
package com.cydelor.challenge.gift;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.text.TextUtilsCompat;
import androidx.core.view.ViewCompat;

import com.cydelor.challenge.R;
import com.cydelor.challenge.widget.BannerPopupWindow;
import com.cydelor.common.utils.DisplayUtils;

import java.util.Locale;

public class GiftGuidePopup2 extends BannerPopupWindow {

    private View triangleView;
    /**
     * Horizontal screen position of the triangle's centre; it keeps 0, or its last value, when
     * anchorView is null at layout time.
     */
    private int triangleCenterX;

    public GiftGuidePopup2(Context context) {
        super(context);
        View view = View.inflate(context, R.layout.sc_layout_stranger_gift_guide, null);
        triangleView = view.findViewById(R.id.view_triangle);
        TextView guideText = view.findViewById(R.id.tv_guide_stranger_gift);
        ViewGroup.LayoutParams guideParams = guideText.getLayoutParams();
        // Keeps a 224:360 share of the screen width and a 224:48 aspect: on a 1080 px wide screen
        // the text is 672 px wide and 672 * 48 / 224 = 144 px tall.
        guideParams.width = (int) (DisplayUtils.getScreenWidth(context) * 224D / 360D);
        guideParams.height = (int) (guideParams.width * 48D / 224D);
        guideText.setLayoutParams(guideParams);
        guideText.setBackgroundDrawable(createBackground(context));
        // Only registers the listener; margins are computed later, once the triangle has been
        // measured and its measured width is known.
        initPopup();

        setContentView(view);
        setAnimationStyle(R.style.ChatAnimScaleTopCenter);
    }

    private void initPopup() {
        triangleView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // The listener removes itself first so the margin is computed once; setting
                    // layout params below requests another layout pass that would otherwise call
                    // it again.
                    triangleView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    triangleView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                int direction;
                // Direction comes from the default locale, not from the view; before API 17 it is
                // always taken as left-to-right.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    direction = TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault());
                } else {
                    direction = ViewCompat.LAYOUT_DIRECTION_LTR;
                }
                boolean isRTL = direction == ViewCompat.LAYOUT_DIRECTION_RTL;
                if (anchorView != null) {
                    Rect rect = new Rect();
                    anchorView.getGlobalVisibleRect(rect);
                    if (isRTL) {
                        // In RTL the centre is measured from the anchor's visible right edge, in
                        // LTR from its left edge: an anchor with left 100 and width 80 gives 140.
                        triangleCenterX = rect.right - anchorView.getMeasuredWidth() / 2;
                    } else {
                        triangleCenterX = rect.left + anchorView.getMeasuredWidth() / 2;
                    }
                }
                ViewGroup.MarginLayoutParams triangleParams = (ViewGroup.MarginLayoutParams) triangleView.getLayoutParams();
                if (isRTL) {
                    // RTL positions by right margin: with a 1080 px screen, centre 940 and a 20 px
                    // triangle, the margin is 1080 - 940 - 10 = 130.
                    triangleParams.rightMargin = DisplayUtils.getScreenWidth(getContentView().getContext())
                            - triangleCenterX - triangleView.getMeasuredWidth() / 2;
                } else {
                    // Centre 140 and a 20 px triangle give a left margin of 130, so the triangle's
                    // middle sits under the anchor's middle.
                    triangleParams.leftMargin = triangleCenterX - triangleView.getMeasuredWidth() / 2;
                }
                triangleView.setLayoutParams(triangleParams);
            }
        });
    }

    /**
     * Left-to-right two-colour gradient rectangle with 8 dp corners, used as the guide text's
     * background.
     */
    private GradientDrawable createBackground(Context context) {
        int[] colors = {ContextCompat.getColor(context, R.color.sc_gift_start_color),
                ContextCompat.getColor(context, R.color.sc_gift_end_color)};
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        background.setShape(GradientDrawable.RECTANGLE);
        background.setCornerRadius(DisplayUtils.dpToPx(context, 8f));
        return background;
    }
}
