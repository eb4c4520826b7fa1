/*
 * Shows a tooltip-like popup with a text and a triangle pointer below an anchor view; it is
 * dismissed by a tap on it or outside it. Callers chain setInfoText, setOffset, setTriangleMargin
 * and setDismissListener, then call show or showAtPosition. Both show methods place the popup 16
 * dp above the anchor's bottom. They post the triangle margin change so that it runs after the
 * popup's layout. showAtPosition with position 1 also recomputes the text margins from the anchor
 * width and the screen width.
 */
package com.cydelor.challenge.widget;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cydelor.challenge.R;
import com.cydelor.common.utils.DisplayUtils;

import java.util.Locale;

public class InfoPopup extends PopupWindow {

    private View contentView;
    private TextView infoText;
    private View triangleView;
    private Activity activity;

    int offsetX = 0;
    int offsetY = 0;

    int triangleMarginX = 0;
    int triangleMarginY = 0;

    public InfoPopup(Activity activity) {
        super(activity);

        initView(activity);
    }

    private void initView(Activity activity) {
        this.activity = activity;

        contentView = View.inflate(activity, R.layout.sc_layout_popup_custom, null);
        triangleView = contentView.findViewById(R.id.view_invite_triangle_top);
        infoText = contentView.findViewById(R.id.tv_popup_window_info);
        contentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        setTouchable(true);
        setFocusable(true);
        // Outside touches are accepted and a background drawable is set, so a tap outside
        // dismisses the popup. A tap on the content dismisses it through the click listener set
        // below.
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(0x00000000));
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public InfoPopup setDismissListener(OnDismissListener listener) {
        setOnDismissListener(listener);
        return this;
    }

    public InfoPopup setInfoText(int stringId) {
        infoText.setText(stringId);

        return this;
    }

    public InfoPopup setOffset(int offsetX, int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;

        return this;
    }

    /**
     * The first value becomes the triangle's left margin in pixels. In right-to-left locales it
     * also sets the right margin, with 16 dp added.
     */
    public InfoPopup setTriangleMargin(int marginLeft, int marginRight) {
        triangleMarginX = marginLeft;
        triangleMarginY = marginRight;

        return this;
    }

    public void showAtPosition(final View anchor, int position) {
        // Returns without showing when the activity is finishing, since its window is being torn
        // down.
        if (activity != null && activity.isFinishing()) {
            return;
        }

        // Only position 1 is handled; any other value shows nothing.
        if (position == 1) {
            showAsDropDown(anchor, 0, -DisplayUtils.dp2px(contentView.getContext(), 16));
            // Posted so that the margin is applied after the popup's views are attached and laid
            // out.
            triangleView.post(new Runnable() {
                @Override
                public void run() {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) triangleView.getLayoutParams();
                    params.leftMargin = triangleMarginX;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL) {
                            // In right-to-left locales the margin is mirrored to the right side
                            // with 16 dp extra, while leftMargin keeps triangleMarginX.
                            params.rightMargin = triangleMarginX + DisplayUtils.dp2px(contentView.getContext(), 16);
                        }
                    }
                    triangleView.setLayoutParams(params);
                }
            });

            infoText.post(new Runnable() {
                @Override
                public void run() {
                    int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                    // Measured again without constraints to get the text's natural width, which
                    // can exceed the screen width for long text.
                    infoText.measure(unspecified, unspecified);
                    int infoTextWidth = infoText.getMeasuredWidth();
                    // Half the anchor's measured width, less 8 dp.
                    int triangleOffsetX = anchor.getMeasuredWidth() / 2
                            - DisplayUtils.dp2px(anchor.getContext(), 8);
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) infoText.getLayoutParams();

                    int widthPix = DisplayUtils.getScreenWidth(contentView.getContext());
                    int detaW = triangleOffsetX - infoTextWidth;

                    // Example at 3 px per dp: a 200 px anchor gives triangleOffsetX = 100 - 24 =
                    // 76. A 300 px text on a 1080 px screen takes the first branch, so leftMargin
                    // = |76 - 150| = 74. Text at least as wide as the screen, with detaW not
                    // positive, gets 24 dp on both sides instead.
                    if (detaW > 0 || infoTextWidth < widthPix) {
                        params.leftMargin = Math.abs(triangleOffsetX - infoTextWidth / 2);
                    } else if (infoTextWidth >= widthPix) {
                        params.leftMargin = DisplayUtils.dp2px(contentView.getContext(), 24);
                        params.rightMargin = DisplayUtils.dp2px(contentView.getContext(), 24);
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL) {
                            // Right-to-left layout uses the same value as the right margin; the
                            // leftMargin set above stays in place.
                            if (detaW > 0 || infoTextWidth < widthPix) {
                                params.rightMargin = Math.abs(triangleOffsetX - infoTextWidth / 2);
                            } else if (infoTextWidth >= widthPix) {
                                params.leftMargin = DisplayUtils.dp2px(contentView.getContext(), 24);
                                params.rightMargin = DisplayUtils.dp2px(contentView.getContext(), 24);
                            }
                        }
                    }
                    infoText.setLayoutParams(params);
                }
            });
        }
    }

    /**
     * Same placement and triangle adjustment as showAtPosition, without changing the text margins.
     */
    public void show(final View anchor) {
        if (activity != null && activity.isFinishing()) {
            return;
        }

        showAsDropDown(anchor, 0, -DisplayUtils.dp2px(contentView.getContext(), 16));
        triangleView.post(new Runnable() {
            @Override
            public void run() {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) triangleView.getLayoutParams();
                params.leftMargin = triangleMarginX;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL) {
                        params.rightMargin = triangleMarginX + DisplayUtils.dp2px(contentView.getContext(), 16);
                    }
                }
                triangleView.setLayoutParams(params);
            }
        });
    }
}
