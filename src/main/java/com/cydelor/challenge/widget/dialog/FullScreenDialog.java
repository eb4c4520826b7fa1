/*
 * Dialog base for full-screen overlays. In the constructor, on API 19 and above with a navigation
 * bar, it merges navigation-hiding flags with the fullscreen and layout-fullscreen flags into the
 * decor view and makes the navigation bar translucent. onStart sets the window type to an
 * application panel each time the dialog starts. Subclasses reach the host Activity through the
 * protected field, and setBackgroundDim lets callers change the dim amount after construction.
 */
package com.cydelor.challenge.widget.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.cydelor.challenge.R;
import com.cydelor.challenge.util.AppUtils;

/**
 * 全屏Dialog
 */

public class FullScreenDialog extends Dialog {
    private static final String TAG = "b";
    protected Activity activity;

    public FullScreenDialog(Context context) {
        this(context, R.style.ScDialogFullscreen);
    }

    public FullScreenDialog(Context context, int themeId) {
        super(context, themeId);
        // The cast requires an Activity context; any other Context throws ClassCastException here.
        activity = (Activity) context;
        applySystemUiIfNeeded();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && getWindow() != null) {
            getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL);
        }
    }

    private void applySystemUiIfNeeded() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return;
        if (!AppUtils.hasNavigationBar(activity)) return;

        Window window = getWindow();
        if (window != null) {
            View decorView = window.getDecorView();
            int visibility = decorView.getSystemUiVisibility();
            visibility |= AppUtils.getHideNavigationFlags();
            // Unlike BaseDialog, this also hides the status bar and lays the content out beneath
            // it.
            visibility |= View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            decorView.setSystemUiVisibility(visibility);
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

    public void setBackgroundDim(float amount) {
        Window window = getWindow();
        if (window != null) {
            window.setDimAmount(amount);
        }
    }
}
