/*
 * Lets the user type one new hobby tag and returns it to the caller. A text watcher keeps the
 * title-bar add button dimmed and unclickable while the input is blank, and shows a warning for
 * text that DialogUtils.isPlainText rejects. Tapping the button sends the text back under the
 * "hobbies" extra with RESULT_OK. Backing out with text typed asks first whether to add it.
 */
package com.cydelor.challenge.userprofile;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cydelor.challenge.R;
import com.cydelor.challenge.base.BaseActivity;
import com.cydelor.challenge.util.DialogUtils;

public class HobbiesTagAddActivity extends BaseActivity {

	private TextView rightButton;
	private EditText inputEditText;
	private TextView invalidTipsView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected boolean isImmersiveEnabled() {
		return false;
	}

	@Override
	protected void initLayout() {
		setContentView(R.layout.activity_hobbies_tag_add);
	}

	@Override
	protected void initViews() {
		findViewById(R.id.iv_title_bar_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		TextView titleTextView = findViewById(R.id.tv_title_bar_center);
		titleTextView.setText(R.string.profile_hobbies_add);

		rightButton = findViewById(R.id.tv_title_bar_right);
		rightButton.setText(R.string.profile_interests_add);
		// Starts disabled because the input is empty; onTextChanged enables it once non-blank text
		// appears.
		rightButton.setAlpha(0.5f);
		rightButton.setClickable(false);
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The text is sent as typed, untrimmed, so " chess" keeps its leading space. An
				// empty field finishes without calling setResult, so the caller gets no OK result.
				String newHobbies = inputEditText.getText().toString();
                if (!TextUtils.isEmpty(newHobbies)) {
                	// The check is repeated here because the watcher only shows a warning and
                	// still enables the button for rejected text; rejected text shows a toast and
                	// keeps the page open.
                	if (!DialogUtils.isPlainText(newHobbies)) {
                		showToast(R.string.snap_chat_toast_personal_center_profile_edit_error);
                		return;
					}
                    Intent intent = new Intent();
                    intent.putExtra("hobbies", newHobbies);
                    setResult(RESULT_OK, intent);
                }
                finish();
			}
		});

		inputEditText = findViewById(R.id.et_hobbies);
        invalidTipsView = findViewById(R.id.tv_invalid_input_tips);
		inputEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Whitespace-only text counts as empty, so "   " keeps the button disabled and
				// hides the warning.
				if (s == null || TextUtils.isEmpty(s.toString().trim())) {
					rightButton.setAlpha(0.5f);
					rightButton.setClickable(false);
                    invalidTipsView.setVisibility(View.GONE);
                    inputEditText.setSelected(false);
				} else {
					rightButton.setAlpha(1f);
					rightButton.setClickable(true);
                    boolean legal = DialogUtils.isPlainText(s.toString());
                    invalidTipsView.setVisibility(legal ? View.GONE : View.VISIBLE);
                    // The field is marked selected only while its text is rejected, and unselected
                    // again once it passes.
                    inputEditText.setSelected(!legal);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	@Override
	protected void initData() {

	}

	@Override
	public void onBackPressed() {
		// Only non-blank text triggers the prompt. Confirming runs the add button's click handler,
		// including its plain-text check, and cancelling discards the text.
		if (inputEditText.getText() != null && !TextUtils.isEmpty(inputEditText.getText().toString().trim())) {
			DialogUtils.showConfirmMessageDialog(HobbiesTagAddActivity.this, getResources().getString(R.string.profile_interests_add_msg), null, null, new DialogUtils.ConfirmListener() {
				@Override
				public void onConfirmClick() {
					rightButton.callOnClick();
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
