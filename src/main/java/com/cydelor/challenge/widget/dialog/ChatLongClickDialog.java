/*
 * Full-screen dialog for the chat long-press layout that fills the screen in both directions and
 * dims what lies behind it at 0.8. Back cancels it, and any touch it receives dismisses it.
 */
package com.cydelor.challenge.widget.dialog;

import android.content.Context;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.cydelor.challenge.R;

public class ChatLongClickDialog extends FullScreenDialog {
    public ChatLongClickDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_chat_body_long_click_and_voice_call);
        if (null != getWindow()) {
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            layoutParams.dimAmount = 0.8f;
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            getWindow().setAttributes(layoutParams);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        setCancelable(true);
        setCanceledOnTouchOutside(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Called for touches that no view in the layout consumed; each one dismisses the dialog
        // before the default handling runs.
        dismiss();
        return super.onTouchEvent(event);
    }
}
