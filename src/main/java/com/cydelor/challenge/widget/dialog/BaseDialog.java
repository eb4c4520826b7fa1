/*
 * Base dialog that, on API 19 and above when AppUtils reports a navigation bar, ORs
 * navigation-hiding flags into the decor view's system UI visibility and makes the navigation bar
 * translucent, all from the constructor. On show it stretches the window to full width and content
 * height, then insets the decor view on both sides so the content sits away from the screen edges.
 * The context must be an Activity, because it is cast and kept in a protected field for
 * subclasses.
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
import com.cydelor.common.utils.DisplayUtils;

/**
 * dialog内部区分有导航检和无导航键的case
 */

public class BaseDialog extends Dialog {
    protected Activity activity;
    /**
     * -1 marks the padding as unset; while it holds, getHorizontalPadding returns 40dp converted
     * to pixels for the current density.
     */
    private int paddingPx = -1;

    public BaseDialog(Context context, int themeId) {
        super(context, themeId);
        // Throws ClassCastException if the context is not an Activity, for example an application
        // context.
        activity = (Activity) context;
        applySystemUiIfNeeded();
    }

    public BaseDialog(Context context) {
        this(context, R.style.ScDialogBase);
    }

    private void applySystemUiIfNeeded() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return;
        if (!AppUtils.hasNavigationBar(activity)) return;

        Window window = getWindow();
        if (window != null) {
            View decorView = window.getDecorView();
            int visibility = decorView.getSystemUiVisibility();
            // OR keeps flags already set on the decor view instead of replacing them.
            visibility |= AppUtils.getHideNavigationFlags();
            decorView.setSystemUiVisibility(visibility);
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

    @Override
    public void show() {
        super.show();
        if (null != getWindow()) {
            // This runs after super.show(), so the window already exists; setAttributes below
            // makes the changed width and height take effect.
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getWindow().getDecorView().setPadding(getHorizontalPadding(activity), 0, getHorizontalPadding(activity), 0);
            getWindow().setAttributes(params);
        }
    }

    private int getHorizontalPadding(Context context) {
        if (paddingPx == -1) {
            return DisplayUtils.dp2px(context, 40.0F);
        }
        return paddingPx;
    }
}
