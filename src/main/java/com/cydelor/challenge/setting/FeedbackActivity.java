/*
 * Collects a feedback report (a contact email, a problem description of up to 1000 characters and
 * up to three picked images) and sends it to the server. Picked images come back through
 * onActivityResult as file paths in imagePaths, and initData rebuilds one row per path in
 * uploadFileContainer, with each row tagged by its list position so it can be deleted. On submit
 * the inputs are checked, any images are uploaded first through BatchUploader, and the form is
 * sent by uploadFeedback only when every image has produced a URL. Back navigation asks for
 * confirmation whenever anything has been entered.
 */
package com.cydelor.challenge.setting;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.cydelor.challenge.R;
import com.cydelor.challenge.base.BaseActivity;
import com.cydelor.challenge.base.ResponseCallback;
import com.cydelor.challenge.server.ServerApiFactory;
import com.cydelor.challenge.server.upload.BatchUploader;
import com.cydelor.challenge.server.response.BaseResponseModel;
import com.cydelor.challenge.util.AppUtils;
import com.cydelor.challenge.util.ChatTimeUtils;
import com.cydelor.challenge.util.DialogUtils;
import com.cydelor.challenge.util.EmojiUtils;
import com.cydelor.challenge.util.FileUtils;
import com.cydelor.challenge.util.PackageHelper;
import com.cydelor.challenge.widget.ObservableScrollView;
import com.cydelor.common.utils.ClickUtils;
import com.cydelor.common.utils.CollectionUtils;
import com.cydelor.common.utils.DisplayUtils;
import com.cydelor.common.utils.StringUtils;
import com.cydelor.sweetchat.ScSettingWebActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class FeedbackActivity extends BaseActivity {
    /**
     * Local file paths of the picked images, in display order. The attach handler caps the list at
     * three entries, and onActivityResult rejects exact duplicates; row tags in
     * uploadFileContainer index into this list.
     */
    private List<String> imagePaths;

    private ImageView backButton;
    private TextView submitText;
    private TextView attachFileText;
    private EditText emailInput, problemInput;
    private ObservableScrollView scrollView;
    private LinearLayout uploadFileContainer;
    /**
     * Created anew for each submit that has images, and kept so onDestroy can cancel any uploads
     * still running.
     */
    private BatchUploader imageUploader;
    private Dialog loadingDialog;
    /**
     * URLs reported by the uploader for the current submit, in the order the uploads finish. The
     * list is cleared before each batch so that a second attempt does not count results left over
     * from an earlier one.
     */
    private List<String> uploadedUrls;
    /**
     * Last description accepted by the length check, at most 1000 characters. It is put back into
     * the field when an edit would go over the limit.
     */
    private String lastProblemText;
    /**
     * Set half a second after an input field is tapped; the next scroll then hides the keyboard
     * and clears the flag. Scrolling during that first half second leaves the keyboard open.
     */
    private boolean pendingHideKeyboard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imagePaths = new ArrayList<>();
        uploadedUrls = new ArrayList<>();
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.sc_activity_feedback);
    }

    @Override
    protected void initViews() {
        backButton = findViewById(R.id.iv_title_bar_left);
        ((TextView) findViewById(R.id.tv_title_bar_center)).setText(getString(R.string.sc_text_personal_feedback));
        findViewById(R.id.iv_title_bar_right).setVisibility(View.GONE);
        scrollView = findViewById(R.id.sv_feedback_container);
        emailInput = findViewById(R.id.edt_feedback_email);
        problemInput = findViewById(R.id.edt_feedback_problem);
        attachFileText = findViewById(R.id.tv_feedback_attach_file);
        ((TextView) findViewById(R.id.tv_feedback_attach_file_tips))
                .setText(String.format(getString(R.string.sc_text_feedback_upload_up_to_images), 3));
        uploadFileContainer = findViewById(R.id.ll_feedback_upload_file);
        TextView privacyText = findViewById(R.id.tv_feedback_privacy_policy);
        String privacyPolicy = getString(R.string.sc_text_feedback_privacy_policy);
        // The policy name is substituted into the full sentence. The clickable span runs from the
        // first occurrence of that name to the end of the sentence; the "by submitting" text is
        // appended after the span, so it is not clickable.
        String allContent = String.format(getString(R.string.sc_text_feedback_all_information), privacyPolicy);
        String textEmpty = getString(R.string.sc_text_feedback_by_submitting);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(allContent);
        spannableStringBuilder.setSpan(
                new PrivacyPolicySpan(),
                allContent.indexOf(privacyPolicy),
                allContent.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.append(" \n").append(textEmpty);
        privacyText.setText(spannableStringBuilder);
        // LinkMovementMethod is what delivers taps to the ClickableSpan. The transparent highlight
        // stops the span from showing a colored background while it is pressed.
        privacyText.setMovementMethod(LinkMovementMethod.getInstance());
        privacyText.setHighlightColor(Color.TRANSPARENT);
        submitText = findViewById(R.id.tv_feedback_submit);
        uploadFileContainer.setOrientation(LinearLayout.VERTICAL);

        // Made non-cancelable so it stays up while uploads or the request run; only the
        // upload-completion and request callbacks dismiss it.
        loadingDialog = DialogUtils.createBaseDialog(this);
        loadingDialog.setCancelable(false);

        bindListeners();
    }

    @Override
    protected boolean isImmersiveEnabled() {
        return false;
    }

    private void bindListeners() {
        problemInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On tap the field is made focusable and focus is requested, then the delayed
                // runnable arms the keyboard-hiding step in the scroll listener.
                problemInput.setFocusable(true);
                problemInput.setFocusableInTouchMode(true);
                problemInput.requestFocus();
                problemInput.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pendingHideKeyboard = true;
                    }
                }, 500);
            }
        });
        emailInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emailInput.setFocusable(true);
                emailInput.setFocusableInTouchMode(true);
                emailInput.requestFocus();
                emailInput.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pendingHideKeyboard = true;
                    }
                }, 500);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        scrollView.setOnScrollChangedListener(new ObservableScrollView.OnScrollChangedListener() {
            @Override
            public void onScrollChanged(int l, int t, int oldl, int oldt) {
                if (pendingHideKeyboard) {
                    AppUtils.hideSoftInput(FeedbackActivity.this, getCurrentFocus());
                    pendingHideKeyboard = false;
                }
            }
        });

        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Any touch-down on the scroll area hides the keyboard. Returning false lets the
                // scroll view still handle the gesture as a scroll.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    scrollView.performClick();
                    AppUtils.hideSoftInput(FeedbackActivity.this, getCurrentFocus());
                }
                return false;
            }
        });

        attachFileText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The limit of three matches the number shown in the tip text set in initViews.
                if (imagePaths.size() >= 3) {
                    showToast(String.format(
                            FeedbackActivity.this.getString(R.string.sc_text_feedback_upload_up_to_images), 3));
                    return;
                }
                openImagePicker();
            }
        });

        submitText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A repeated fast tap is dropped before any validation.
                if (isFastClick()) {
                    return;
                }
                submitFeedback();
            }
        });

        problemInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Restoring with setText makes this watcher run again, this time with the old
                // text, which is within the limit, so it is just stored again. Example: a paste
                // that brings the length to 1005 shows the toast, restores the previous text and
                // puts the cursor at its end.
                if (s.length() > 1000) {
                    showToast(String.format(getString(R.string.sc_toast_feedback_words_at_most), 1000));
                    problemInput.setText(lastProblemText);
                    problemInput.setSelection(lastProblemText.length());
                } else {
                    lastProblemText = s.toString();
                }
            }
        });
    }

    /**
     * Checks run in a fixed order: a non-empty, valid email, then a non-blank description, then
     * the network. Each failure shows a toast and returns before the loading dialog is shown.
     */
    private void submitFeedback() {
        if (TextUtils.isEmpty(emailInput.getText().toString().trim()) ||
                !EmojiUtils.isValidEmail(emailInput.getText().toString().trim())) {
            showToast(getString(R.string.sc_toast_feedback_your_email_incorrect));
            return;
        }

        if (TextUtils.isEmpty(problemInput.getText().toString().trim())) {
            showToast(getString(R.string.sc_toast_feedback_please_say_something));
            return;
        }

        // A true result from checkNetworkAndToast stops the submit.
        if (ChatTimeUtils.checkNetworkAndToast(this)) {
            return;
        }
        loadingDialog.show();
        // With images, the form is sent only from onAllComplete. Without images, it is sent at
        // once and no image key is added.
        if (imagePaths.size() > 0) {
            uploadedUrls.clear();
            imageUploader = new BatchUploader();
            imageUploader.setCallback(new BatchUploader.UploadCallback() {
                @Override
                public void onFileUploaded(int position, String resultUrl) {
                    Log.d("onSubmit",
                            "onThreadSuccess: position = " + position + ",resultUrl = " + resultUrl);
                    // Only the number of URLs is checked before sending; their order follows
                    // upload completion, not the order of imagePaths.
                    uploadedUrls.add(resultUrl);
                };

                @Override
                public void onAllComplete() {
                    // The isFinishing guard keeps the callback from touching the dialog or
                    // starting a request after the screen has begun closing.
                    if (isFinishing()) {
                        return;
                    }
                    loadingDialog.dismiss();
                    // Example: three paths but only two URLs means one upload did not produce a
                    // URL, so nothing is sent and a failure toast is shown. Submitting again
                    // clears uploadedUrls and uploads all three images again.
                    if (uploadedUrls.size() == imagePaths.size()) {
                        uploadFeedback(uploadedUrls);
                    } else {
                        showToast(getString(R.string.sc_toast_feedback_upload_failed));
                    }
                }
            });
            imageUploader.startUploads(imagePaths);
        } else {
            uploadFeedback((List<String>) null);
        }
    }

    /**
     * Builds the request from the trimmed inputs plus the device brand, model and OS release, the
     * app version, and the locale's country and language. Image URLs are sent as one JSON array
     * string under feedbackImage, and that key is left out when the list is null or empty.
     */
    public void uploadFeedback(List<String> urls) {
        String email = emailInput.getText().toString().trim(),
                description = problemInput.getText().toString().trim();
        HashMap<String, Object> map = new HashMap<>();
        map.put("email", email);
        map.put("description", description);
        map.put("mobileBrand", Build.BRAND);
        map.put("mobileType", Build.MODEL);
        map.put("osVersion", Build.VERSION.RELEASE);
        Locale locale = getResources().getConfiguration().locale;
        map.put("currentAppVersion", com.cydelor.common.utils.AppUtils.getVersionName(this));
        map.put("country", locale.getCountry());
        map.put("lang", locale.getLanguage());

        if (!CollectionUtils.isEmpty(urls)) {
            map.put("feedbackImage", new JSONArray(urls).toString());
        }

        ServerApiFactory.getApi().submitFeedback(map).enqueue(new ResponseCallback<BaseResponseModel<Boolean>>() {
            @Override
            protected void onSuccess(BaseResponseModel<Boolean> respond) {
                if (isFinishing()) {
                    return;
                }
                showToast(getString(R.string.sc_toast_feedback_submit_succeed));
                // RESULT_OK tells the calling screen that the feedback was accepted.
                setResult(RESULT_OK);
                finish();
            }

            @Override
            protected void onOtherCode(BaseResponseModel<Boolean> respond) {
                if (isFinishing()) {
                    return;
                }
                // No generic failure toast is shown here for these two code groups.
                if (isServerException(respond.code) || isParameterException(respond.code)) {
                    return;
                }
                showToast(getString(R.string.sc_toast_feedback_submit_failed));
            }

            @Override
            protected void onFail(int errCode, String errMsg) {
                if (isFinishing()) {
                    return;
                }
                showToast(getString(R.string.sc_toast_feedback_submit_failed));
            }

            @Override
            protected void onAfter() {
                if (isFinishing()) {
                    return;
                }
                // Dismisses the dialog after the request ends, unless the activity is already
                // finishing.
                loadingDialog.dismiss();
            }
        });
    }

    @Override
    protected void initData() {
        // With no images the container is hidden and no rows are built.
        if (CollectionUtils.isEmpty(imagePaths)) {
            uploadFileContainer.setVisibility(View.GONE);
            return;
        }
        uploadFileContainer.setVisibility(View.VISIBLE);
        // When the row count already matches the path count, the rows are left as they are. Adding
        // an image always makes the counts differ by one, so a rebuild follows.
        if (uploadFileContainer.getChildCount() == imagePaths.size()) {
            return;
        }
        uploadFileContainer.removeAllViews();
        for (int i = 0; i < imagePaths.size(); i++) {
            View convertView =
                    LayoutInflater.from(this).inflate(R.layout.sc_item_feedback_upload_file, uploadFileContainer, false);
            TextView descriptionText = convertView.findViewById(R.id.tv_file_description);
            ImageView deleteImg = convertView.findViewById(R.id.iv_img_delete);
            descriptionText.setText(formatFileName(imagePaths.get(i)));
            // The row and its delete icon both carry index i as their tag and open the same delete
            // dialog; the index is read from the tag only when the user confirms.
            deleteImg.setTag(i);
            convertView.setTag(i);
            deleteImg.setOnClickListener(new DeleteImageListener());
            convertView.setOnClickListener(new DeleteImageListener());
            uploadFileContainer.addView(convertView);
        }
    }

    @Override
    public void onBackPressed() {
        // Non-blank email or description text, or any picked image, brings up a leave
        // confirmation. Its "yes" button finishes without submitting, and its "no" button just
        // closes the dialog.
        if (emailInput.getText().toString().trim().length() > 0 ||
                problemInput.getText().toString().trim().length() > 0 ||
                imagePaths.size() > 0) {
            DialogUtils.showAlertDialog(this,
                    null,
                    getString(R.string.sc_dialog_feedback_are_you_sure_leave_without),
                    getString(R.string.sc_dialog_feedback_are_you_sure_leave_without_button_no),
                    getString(R.string.sc_dialog_feedback_are_you_sure_leave_without_button_yes),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending uploads are cancelled when the screen is destroyed so their callbacks have
        // nothing left to act on.
        if (imageUploader != null) {
            imageUploader.cancelUploads();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0x01 matches the 1 passed to pickImage in openImagePicker.
        if (requestCode == 0x01 && resultCode == RESULT_OK) {
            if (data == null) {
                return;
            }
            Uri uri = data.getData();
            if (uri != null) {
                try {
                    String imagePath = FileUtils.getPathFromUri(this, uri);
                    // An empty resolved path or a file of length zero is rejected. Any exception
                    // thrown while resolving the path produces the same toast.
                    if (StringUtils.isEmpty(imagePath) || new File(imagePath).length() <= 0) {
                        showToast(getString(R.string.sc_toast_feedback_pictures_do_not_exist));
                        return;
                    }
                    // Duplicates are detected by exact path string, so the same file reached
                    // through a different path counts as new.
                    if (imagePaths.contains(imagePath)) {
                        showToast(getString(R.string.sc_toast_feedback_duplicate_picture));
                        return;
                    }
                    imagePaths.add(imagePath);
                    initData();
                } catch (Exception e) {
                    e.printStackTrace();
                    showToast(getString(R.string.sc_toast_feedback_pictures_do_not_exist));
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 17 is the request code passed to checkOrRequestPermission. Once the permission is
        // granted the picker opens straight away, without a second tap on attach.
        if (requestCode == 17) {
            boolean permission = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (permission) {
                openImagePicker();
            }
        }
    }

    private void openImagePicker() {
        // On API 23 and later the write-storage permission must be held before the picker opens.
        // If it is missing, a toast is shown and the picker waits for onRequestPermissionsResult.
        if (android.os.Build.VERSION.SDK_INT >= 23) { // 23为Android6.0的版本
            boolean hasPermission = com.cydelor.common.utils.AppUtils.checkOrRequestPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    17);
            if (!hasPermission) {
                showToast(R.string.toast_request_permission);
                return;
            }
        }

        AppUtils.pickImage(this, 1);
    }

    /**
     * Confirms with a dialog before removing the image whose position is stored in the tapped
     * view's tag.
     */
    class DeleteImageListener implements View.OnClickListener {
        @Override
        public void onClick(final View view) {
            DialogUtils.showAlertDialog(FeedbackActivity.this,
                    null,
                    FeedbackActivity.this.getString(R.string.sc_dialog_feedback_delete_picture),
                    FeedbackActivity.this
                            .getString(R.string.sc_dialog_feedback_delete_picture_button_cancel),
                    FeedbackActivity.this
                            .getString(R.string.sc_dialog_feedback_delete_picture_button_delete),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Because index is a primitive int, List.remove(int) removes by
                            // position, not by matching a String. The bounds check skips removal
                            // when the tag no longer fits the list.
                            int index = (int) view.getTag();
                            if (index >= 0 && index < imagePaths.size()) {
                                imagePaths.remove(index);
                            }
                            // rebuild the rows so that the remaining tags match the list positions
                            uploadFileContainer.removeAllViews();
                            initData();
                        }
                    });
        }
    }

    /**
     * Builds a short label from the last path segment: the name without its last extension, the
     * file hash in parentheses, then the extension. The name part is cut so that it plus the hash
     * part stays within 22 characters, with "..." appended after a cut. Example: for
     * "my.photo.jpg" and an 8-character hash, the hash part "(hash).jpg" is 14 characters, leaving
     * 8 for the name; "my.photo" is exactly 8 characters, so it is kept whole.
     */
    private String formatFileName(final String filePath) {
        final String[] names = filePath.split("/");
        final String[] nameHashTypes = names[names.length - 1].split("\\.");
        String preName = nameHashTypes[0];
        for (int i = 1; i < nameHashTypes.length - 1; i++) {
            preName = String.format("%s.%s", preName, nameHashTypes[i]);
        }
        String hashType = "(" + EmojiUtils.getFileHash(filePath) + ")." + nameHashTypes[nameHashTypes.length - 1];
        int expectedPreNameLen = Math.max(0, 22 - hashType.length());
        if (preName.length() > expectedPreNameLen) {
            preName = preName.substring(0, expectedPreNameLen) + "...";
        }
        return preName + hashType;
    }

    /**
     * Draws the policy link in a theme color at 12sp without an underline, and on tap opens the
     * policy page in ScSettingWebActivity.
     */
    class PrivacyPolicySpan extends ClickableSpan {
        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(ContextCompat.getColor(getApplicationContext(), R.color.sc_color_bg_gradient_middle));
            ds.setTextSize(DisplayUtils.spToPx(getApplicationContext(), 12.0F));
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View widget) {
            // Rapid repeat taps are dropped so the web screen is not opened twice.
            if (ClickUtils.isFastClick()) {
                return;
            }
            // The title text comes from a string resource looked up by name at run time in this
            // app's package.
            String mPrivacyPolicyCN =
                    getResources().getString(getResources().getIdentifier("str_login_privacypolicy_privacypolicye",
                            "string", FeedbackActivity.this.getPackageName()));
            String url = "http://res.example/aboutus/src/policy.chat.html";
            // The page address depends on whether PackageHelper reports a selfie context.
            if (PackageHelper.isSelfieContext(FeedbackActivity.this)) {
                url = "http://res.example/aboutus/src/policy.html";
            }
            Bundle params = new Bundle();
            params.putString("text", mPrivacyPolicyCN);
            params.putString("http", url);
            Intent webIntent = new Intent(FeedbackActivity.this, ScSettingWebActivity.class);
            webIntent.putExtras(params);
            startActivityForResult(webIntent, 0);
        }
    }
}
