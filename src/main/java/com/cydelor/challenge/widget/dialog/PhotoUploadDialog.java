package com.cydelor.challenge.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;

import com.cydelor.challenge.R;

/**
 * Shows the progress (0 to 100) of a photo upload. It cannot be cancelled by the user; the
 * uploader dismisses it. The progress may be set from any thread.
 */
public class PhotoUploadDialog extends Dialog {

    private final ProgressBar progressBar;

    public PhotoUploadDialog(Context context) {
        super(context, R.style.ScDialogBase);
        setContentView(R.layout.sc_widget_dialog_photo_upload);
        setCancelable(false);
        progressBar = findViewById(R.id.pb_photo_upload);
        Window window = getWindow();
        if (window != null) {
            int width = context.getResources().getDisplayMetrics().widthPixels * 4 / 5;
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public void setProgress(int progress) {
        progressBar.setProgress(progress);
    }

    public int getProgress() {
        return progressBar.getProgress();
    }
}
