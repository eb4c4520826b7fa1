/*
 * Shows a rounded white popup menu built in code from a list of GoldCoinMenu rows, each an icon
 * with an optional price. setMenuItems rebuilds the rows, and each row's click reports its index
 * to the listener. The listener is read at click time, so setMenuItems and
 * setOnMenuItemClickListener can be called in either order. showAbove and showBelow measure the
 * menu and place it centred on an anchor view.
 */
package com.cydelor.challenge.widget.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.cydelor.challenge.R;
import com.cydelor.challenge.server.model.GoldCoinMenu;

import java.util.List;

/**
 * A small menu of ways to pay for an action, one row per {@link GoldCoinMenu}: its icon and, when
 * it costs coins, the price. Tapping a row reports its index in the list.
 */
public class GoldCoinPopup extends PopupWindow {

    private final Context context;
    private final LinearLayout menuLayout;
    /**
     * May be null; a row tap then does nothing.
     */
    private MenuItemClickListener listener;

    public GoldCoinPopup(Context context) {
        super(context);
        this.context = context;
        menuLayout = new LinearLayout(context);
        menuLayout.setOrientation(LinearLayout.VERTICAL);
        int padding = dp(8);
        menuLayout.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(dp(24));
        menuLayout.setBackground(background);
        setContentView(menuLayout);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background drawable together with outside-touchable and focusable lets taps outside
        // the popup and the back key dismiss it.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);
        setFocusable(true);
    }

    public GoldCoinPopup setMenuItems(List<GoldCoinMenu> items) {
        // Old rows are removed, so each call replaces the menu; an empty list leaves only the
        // padded card.
        menuLayout.removeAllViews();
        for (int i = 0; i < items.size(); i++) {
            // Captured per row so each click reports that row's position in items.
            final int index = i;
            GoldCoinMenu item = items.get(i);
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(4), dp(4), dp(4), dp(4));

            ImageView icon = new ImageView(context);
            icon.setImageResource(item.mIcon);
            row.addView(icon, new LinearLayout.LayoutParams(dp(32), dp(32)));
            // A price of zero or less shows the icon alone.
            if (item.mPrice > 0) {
                TextView price = new TextView(context);
                price.setText(String.valueOf(item.mPrice));
                price.setTextColor(ContextCompat.getColor(context, R.color.sc_gift_end_color));
                price.setTextSize(14);
                LinearLayout.LayoutParams priceParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                priceParams.leftMargin = dp(6);
                row.addView(price, priceParams);
            }
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onMenuItemClick(index);
                    }
                }
            });
            menuLayout.addView(row);
        }
        return this;
    }

    public GoldCoinPopup setOnMenuItemClickListener(MenuItemClickListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Shows the menu above the anchor, centred on it.
     */
    public void showAbove(View anchor) {
        // The popup has not been laid out yet, so the menu is measured unconstrained to get its
        // natural size for the offsets.
        menuLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // showAsDropDown starts at the anchor's bottom-left; e.g. an anchor of 200 by 48 px and a
        // menu of 120 by 100 px give x 40 and y -148, which puts the menu's bottom on the anchor's
        // top.
        showAsDropDown(anchor, (anchor.getWidth() - menuLayout.getMeasuredWidth()) / 2,
                -(anchor.getHeight() + menuLayout.getMeasuredHeight()));
    }

    /**
     * Shows the menu below the anchor, centred on it.
     */
    public void showBelow(View anchor) {
        menuLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Same centring with no vertical shift, so the menu's top meets the anchor's bottom.
        showAsDropDown(anchor, (anchor.getWidth() - menuLayout.getMeasuredWidth()) / 2, 0);
    }

    private int dp(float value) {
        // Rounds to the nearest pixel: at density 2.625, dp(6) is 15.75 + 0.5, truncated to 16.
        return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public interface MenuItemClickListener {
        void onMenuItemClick(int index);
    }
}
