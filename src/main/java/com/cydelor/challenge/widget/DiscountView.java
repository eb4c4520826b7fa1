/*
 * A FrameLayout holding an inflated discount badge. Its text is read and written through one
 * TextView inside the badge, and every constructor inflates the badge.
 */
package com.cydelor.challenge.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cydelor.challenge.R;

public class DiscountView extends FrameLayout {

    private TextView priceView;

    public DiscountView(Context context) {
        super(context);
        initView(context);
    }

    public DiscountView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public DiscountView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }


    private void initView(Context context) {
        // attachToRoot true adds the inflated views to this frame and returns the frame, so the
        // lookup searches its new children.
        View view = LayoutInflater.from(context).inflate(R.layout.sc_layout_discount_badge_v, this, true);
        priceView = view.findViewById(R.id.tv_item_price_save);
    }

    public void setText(CharSequence text) {
        priceView.setText(text);
    }

    public CharSequence getText() {
        return priceView.getText();
    }
}
