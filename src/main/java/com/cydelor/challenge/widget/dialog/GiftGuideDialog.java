/*
 * Builds the whole dialog in its constructor: it inflates the layout, makes the confirm view
 * dismiss it, and sizes the window.
 */
package com.cydelor.challenge.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.cydelor.challenge.R;

/**
 * Tells the user once that gifts can be sent from the chat; "Got it" closes it.
 */
public class GiftGuideDialog extends Dialog {

    public GiftGuideDialog(Context context) {
        super(context, R.style.ScDialogBase);
        setContentView(R.layout.sc_widget_dialog_gift_guide);
        findViewById(R.id.tv_gift_guide_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        Window window = getWindow();
        if (window != null) {
            // Four fifths of the screen width in pixels, e.g. 1080 gives 864; multiplying first
            // keeps the integer division from rounding early.
            int width = context.getResources().getDisplayMetrics().widthPixels * 4 / 5;
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
