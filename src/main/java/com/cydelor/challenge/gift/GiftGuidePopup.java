/*
 * Shows a one-time guide bubble: a gradient text panel with a small gradient triangle under it,
 * pointing at the anchor view held by the BannerPopupWindow base. The constructor inflates and
 * styles the views and registers a one-shot layout listener that slides the triangle sideways. It
 * also schedules a dismissal 4 seconds later. Callers set the text through showSendingText. Both
 * dismiss() and the dismiss listener cancel the pending dismissal, so it never fires after the
 * popup has already closed.
 */
package com.cydelor.challenge.gift;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.text.TextUtilsCompat;

import com.cydelor.challenge.R;
import com.cydelor.challenge.util.AppUtils;
import com.cydelor.challenge.widget.BannerPopupWindow;
import com.cydelor.challenge.widget.TriangleView;
import com.cydelor.common.utils.DisplayUtils;

import java.util.Locale;

public class GiftGuidePopup extends BannerPopupWindow {

    private final View contentView;
    private final TextView guideText;
    private TriangleView triangleView;
    private int horizontalOffset;
    private DismissRunnable dismissRunnable;

    GiftGuidePopup(Context context) {
        super(context);
        contentView = View.inflate(context, R.layout.sc_layout_sleeper_guide, null);
        triangleView = contentView.findViewById(R.id.view_triangle);
        guideText = contentView.findViewById(R.id.tv_guide_stranger_gift);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) guideText.getLayoutParams();

        // The panel width is a fixed fraction of the screen, 283/360 of its width; on a 1080 px
        // wide screen that is 1080 * 283 / 360 = 849 px.
        params.width = (int) (DisplayUtils.getScreenWidth(context) * 283d / 360);
        params.leftMargin = DisplayUtils.dp2px(context, 16);
        params.rightMargin = params.leftMargin;
        int padding = DisplayUtils.dp2px(context, 16);
        guideText.setLayoutParams(params);
        guideText.setPadding(padding, padding, padding, padding);

        // The same two colors fill both the panel and the triangle, so the arrow blends into the
        // bubble; the last argument is the corner radius, 8 dp for the panel and 0 for the
        // triangle.
        int[] colors = {ContextCompat.getColor(context, R.color.sc_color_bg_gradient_end),
                ContextCompat.getColor(context, R.color.sc_color_bg_gradient_start)};
        guideText.setBackground(AppUtils.createGradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                colors, DisplayUtils.dp2px(context, 8)));

        LinearLayout.LayoutParams triangleParams =
                (LinearLayout.LayoutParams)triangleView.getLayoutParams();
        // Clearing the gravity lets leftMargin alone decide the triangle's horizontal position, as
        // set later in initPopup.
        triangleParams.gravity = Gravity.NO_GRAVITY;
        triangleView.setLayoutParams(triangleParams);
        triangleView.setTriangleDrawable(
                AppUtils.createGradientDrawable(
                        GradientDrawable.Orientation.LEFT_RIGHT, colors, 0));

        // initPopup must run before the popup is shown, so the layout listener is already in place
        // on the first layout pass.
        initPopup();

        setContentView(contentView);
        setAnimationStyle(R.style.ChatBubbleAnimSlideBottom);

        // Auto-dismiss the guide after 4 seconds.
        dismissRunnable = new DismissRunnable();
        // The delay is posted on contentView, so the same view's removeCallbacks is what cancels
        // it.
        contentView.postDelayed(dismissRunnable, 4000);

        setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                contentView.removeCallbacks(dismissRunnable);
            }
        });
    }

    public void showSendingText(String username) {
        if (guideText != null) {
            String temp = String.format(context.getString(R.string.sc_text_swipe_gift_sending_gifts), username);
            guideText.setText(temp);
        }
    }

    @Override
    public void dismiss() {
        // The runnable is cleared and set to null after the base dismissal, so a repeated
        // dismiss() call skips the removal.
        super.dismiss();
        if (dismissRunnable != null) {
            contentView.removeCallbacks(dismissRunnable);
            dismissRunnable = null;
        }
    }

    /**
     * Runs on the UI thread through postDelayed and only dismisses while isHostGone reports a live
     * host.
     */
    class DismissRunnable implements Runnable {

        @Override
        public void run() {
            if (!isHostGone()) {
                dismiss();
            }
        }
    }

    private void initPopup() {
        // Once laid out, position the triangle under the anchor view's horizontal center.
        triangleView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on the first callback, so the triangle is positioned
                // once per popup; JELLY_BEAN introduced the non-deprecated removal method.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    triangleView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    triangleView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                boolean isRtl = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
                if (anchorView != null) {
                    Rect rect = new Rect();
                    anchorView.getGlobalVisibleRect(rect);
                    if (isRtl) {
                        // RTL: the offset is the anchor's visible right edge minus half its
                        // measured width, i.e. its horizontal center in screen coordinates.
                        horizontalOffset = rect.right - anchorView.getMeasuredWidth() / 2;
                    } else {
                        // LTR: the anchor's center is measured from the screen x at which a
                        // right-aligned popup starts. Example: a 1080 px screen, 900 px content
                        // and an anchor at left 800 with width 100 give 800 + 50 - 180 = 670.
                        horizontalOffset = rect.left + anchorView.getMeasuredWidth() / 2 -
                                (DisplayUtils.getScreenWidth(context) - getContentView().getMeasuredWidth());
                    }
                }

                ViewGroup.MarginLayoutParams params =
                        (ViewGroup.MarginLayoutParams) triangleView.getLayoutParams();
                // Subtracting half the triangle's width centers its tip on the offset; if
                // anchorView is null the offset keeps its last value, 0 at first.
                params.leftMargin = horizontalOffset - triangleView.getMeasuredWidth() / 2;
                triangleView.setLayoutParams(params);
            }
        });
    }

    /** Returns true when there is no usable host activity to dismiss the popup from. */
    private boolean isHostGone() {
        // Without a context or with a destroyed Activity the timed dismissal is skipped; a
        // non-Activity context counts as alive.
        if (context == null) {
            return true;
        }
        if (context instanceof Activity) {
            return AppUtils.isActivityDestroyed((Activity) context);
        }
        return false;
    }
}
