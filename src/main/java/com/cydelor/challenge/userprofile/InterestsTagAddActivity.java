/*
 * Lets the user type one new interest tag and returns it to the caller under the "interest" extra
 * with RESULT_OK. The add button stays dimmed and unclickable until the input holds non-blank
 * text. Unlike the hobby screen, the text is not checked for plain characters. Backing out with
 * text typed asks first whether to add it.
 */
package com.cydelor.challenge.userprofile;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydelor.challenge.R;
import com.cydelor.challenge.base.BaseActivity;
import com.cydelor.challenge.util.DialogUtils;
import com.cydelor.challenge.util.PackageHelper;
import com.cydelor.common.utils.DisplayUtils;

public class InterestsTagAddActivity extends BaseActivity {

    private TextView addButton;
    private EditText inputEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_interests_tag_add);
    }

    @Override
    protected void initViews() {
        RelativeLayout titleBar = findViewById(R.id.rl_title_bar);
        // The cast assumes the title bar sits directly inside a LinearLayout.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) titleBar.getLayoutParams();
        // The title bar is 50dp tall. On Lollipop and later it grows by the status bar height,
        // except when isSelfieContext is true.
        if (!PackageHelper.isSelfieContext(this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // For example, at density 2 with a status bar height of 48px this gives 100 + 48 =
            // 148px.
            layoutParams.height = DisplayUtils.dp2px(this, 50f) + currentStatusBarHeight();
        } else {
            layoutParams.height = DisplayUtils.dp2px(this, 50f);
        }
        titleBar.setLayoutParams(layoutParams);
        addButton = findViewById(R.id.tv_add);
        // Disabled at start since the input is empty; the watcher below enables it.
        addButton.setAlpha(0.5f);
        addButton.setClickable(false);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Text is sent untrimmed; an empty field finishes without calling setResult, so
                // the caller gets no OK result.
                String newHobbies = inputEditText.getText().toString();
                if (!TextUtils.isEmpty(newHobbies)) {
                    Intent intent = new Intent();
                    intent.putExtra("interest", newHobbies);
                    setResult(RESULT_OK, intent);
                }
                finish();
            }
        });

        inputEditText = findViewById(R.id.et_hobbies);
        inputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Whitespace-only input counts as empty, so "   " keeps the button disabled.
                if (s == null || TextUtils.isEmpty(s.toString().trim())) {
                    addButton.setAlpha(0.5f);
                    addButton.setClickable(false);
                } else {
                    addButton.setAlpha(1f);
                    addButton.setClickable(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        findViewById(R.id.iv_act_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void initData() {
    }

    @Override
    public void onBackPressed() {
        // Only non-blank text prompts. Confirming goes through the add button's click handler, and
        // cancelling discards the text.
        if (inputEditText.getText() != null && !TextUtils.isEmpty(inputEditText.getText().toString().trim())) {
            DialogUtils.showConfirmMessageDialog(InterestsTagAddActivity.this, getResources().getString(R.string.profile_interests_add_msg), null, null, new DialogUtils.ConfirmListener() {
                @Override
                public void onConfirmClick() {
                    addButton.callOnClick();
                }

                @Override
                public void onCancelClick() {
                    finish();
                }
            }).show();
        } else {
            finish();
        }
    }
}
