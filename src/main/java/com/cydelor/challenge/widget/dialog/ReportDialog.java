/*
 * Report form dialog with three mutually exclusive reasons, the third of which takes free text.
 * Clicking a reason row sets reportType to 1, 2 or 3, moves the selected state among the checkbox
 * images in checkBoxes, and switches the text field's focusability on or off. Confirm hands the
 * chosen type, plus the text for type 3, to the OnReportListener and then dismisses. For type 3,
 * empty text shows a toast and keeps the dialog open. On show, the window spans the full width
 * with 40dp side insets.
 */
package com.cydelor.challenge.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydelor.challenge.R;
import com.cydelor.challenge.util.ToastUtils;
import com.cydelor.common.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class ReportDialog extends Dialog {
    private View illegalPictureOption;
    private View badPictureOption;
    private View otherOption;
    private TextView confirmButton;
    private TextView cancelButton;
    private EditText otherDetailInput;
    private OnReportListener listener;

    /**
     * Starts at 1 to match the first checkbox, which bindViews selects at startup.
     */
    private int reportType = 1;
    /**
     * Order matters: indexes 0, 1 and 2 correspond to reportType 1, 2 and 3 through selectOption.
     */
    private List<ImageView> checkBoxes = new ArrayList<>();

    public ReportDialog(Context context, int themeResId) {
        super(context, themeResId);
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.sc_layout_report_dialog, null);
        // 解决透过Dialog点击向下级view的问题
        dialogView.setClickable(true);
        this.setContentView(dialogView);
        // bindViews must run before setClickListeners, because the listeners are attached to the
        // fields it fills.
        bindViews();
        setClickListeners();
    }

    public ReportDialog(Context context) {
        this(context, R.style.Theme_chat_dialog);
    }

    @Override
    public void show() {
        super.show();
        if (null != getWindow()) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            // The 40dp side inset is converted to pixels for the current display density, on each
            // side of the decor view.
            getWindow().getDecorView().setPadding(DisplayUtils.dp2px(getContext(), 40.0F), 0, DisplayUtils.dp2px(getContext(), 40.0F), 0);
            getWindow().setAttributes(params);
        }

    }

    private void bindViews() {
        illegalPictureOption = findViewById(R.id.tv_report_illegal_picture);
        ImageView illegalPictureCheckbox = findViewById(R.id.cb_report_illegal_picture);

        badPictureOption = findViewById(R.id.tv_report_bad_picture);
        ImageView badPictureCheckbox = findViewById(R.id.cb_report_bad_picture);

        otherOption = findViewById(R.id.tv_report_other);
        ImageView otherCheckbox = findViewById(R.id.cb_report_other);
        otherDetailInput = findViewById(R.id.edt_other_detail);

        confirmButton = findViewById(R.id.sc_dialog_confirm);
        cancelButton = findViewById(R.id.sc_dialog_cancel);

        checkBoxes.add(illegalPictureCheckbox);
        checkBoxes.add(badPictureCheckbox);
        checkBoxes.add(otherCheckbox);
        // The initial selection mirrors the default reportType of 1.
        illegalPictureCheckbox.setSelected(true);
    }

    /**
     * Marks only the checkbox at position as selected and clears the rest; a position outside 0..2
     * clears all of them. For example, position 1 gives false, true, false.
     */
    private void selectOption(int position) {
        int i = 0;
        for (ImageView checkbox : checkBoxes) {
            checkbox.setSelected(i++ == position);
        }
    }

    private void setClickListeners() {
        illegalPictureOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportType = 1;
                otherDetailInput.clearFocus();
                // Making the text field unfocusable stops it from taking keyboard input while
                // another reason is chosen; the third option turns focus back on.
                otherDetailInput.setFocusable(false);
                selectOption(0);
            }
        });

        badPictureOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportType = 2;
                otherDetailInput.clearFocus();
                otherDetailInput.setFocusable(false);
                selectOption(1);
            }
        });

        otherOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportType = 3;
                // Both flags are set again because setFocusable(false) also clears
                // focusable-in-touch-mode, and the field needs touch-mode focus to be typed into.
                otherDetailInput.setFocusable(true);
                otherDetailInput.setFocusableInTouchMode(true);
                otherDetailInput.requestFocus();
                selectOption(2);
            }
        });

        otherDetailInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the text field while it is unfocusable still counts as picking the third
                // reason, which then makes the field editable.
                otherOption.performClick();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String otherDetail = null;

                // Only type 3 reads the text; types 1 and 2 pass null as otherContent.
                if (reportType == 3) {
                    otherDetail = otherDetailInput.getText().toString();

                    // Empty text returns early with a toast and leaves the dialog open, so the
                    // user can type a reason.
                    if (TextUtils.isEmpty(otherDetail)){
                        ToastUtils.showShort(getContext(), R.string.toast_report_fail_msg);
                        return;
                    }
                }

                if (null != listener) {
                    listener.onReport(v, reportType, otherDetail);
                }
                // The dialog is dismissed whether or not a listener is set.
                dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
    }


    public void setOnReportListener(OnReportListener listener) {
        this.listener = listener;
    }

    /**
     * Receives the confirm view, the reason code 1 to 3, and the typed text only for code 3,
     * otherwise null.
     */
    public interface OnReportListener {

        void onReport(View confirmView, int reportType, String otherContent);
    }
}
