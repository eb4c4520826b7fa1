package com.cydelor.challenge.playland;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.cydelor.challenge.R;

/**
 * The one-time guide to the playland's Wink and Ring banners; the button closes it.
 */
public class TipDialog extends Dialog {

    public TipDialog(Context context) {
        super(context, R.style.ScDialogBase);
        setContentView(R.layout.sc_dialog_playland_tip);
        findViewById(R.id.tv_playland_tip_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
