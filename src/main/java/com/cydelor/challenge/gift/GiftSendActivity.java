/*
 * Input screen for a gift greeting, opened through start for a result. A draft passed in under
 * gift_input prefills the edit box. Every way out goes through returnResult, which returns
 * RESULT_OK with a send flag and the current text under the same gift_input key, so the caller can
 * keep the draft. Sending needs non-empty text and a passed network check; tapping the outer
 * layout or pressing back returns without sending.
 */
package com.cydelor.challenge.gift;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cydelor.challenge.ChallengeSdk;
import com.cydelor.challenge.R;
import com.cydelor.challenge.base.BaseActivity;
import com.cydelor.challenge.util.AppUtils;
import com.cydelor.challenge.util.ChatTimeUtils;
import com.cydelor.challenge.widget.FrameLayoutWithImmListener;
import com.cydelor.common.utils.LogUtils;

public class GiftSendActivity extends BaseActivity implements View.OnClickListener {

    private FrameLayoutWithImmListener mInputLayout;
    private EditText mInputEdit;
    private TextView mSendButton;
    private String mGiftInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No enter transition here, and finish likewise drops the exit transition, so the screen
        // appears and leaves without animation.
        overridePendingTransition(0, 0);

        // Read before initViews is called below, so the box can be prefilled with it.
        mGiftInput = getIntent().getStringExtra("gift_input");
        initViews();
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.sc_activity_send_gift);
        AppUtils.setTranslucentStatusBar(this, false);
    }

    @Override
    protected void initViews() {
        mInputLayout = findViewById(R.id.fl_gift_input);
        mInputEdit = findViewById(R.id.edt_greeting_input);
        mSendButton = findViewById(R.id.tv_gift_send);
        if (!TextUtils.isEmpty(mGiftInput)) {
            mInputEdit.setText(mGiftInput);
            // Places the cursor after the draft text.
            mInputEdit.setSelection(mInputEdit.length());
        }

        setListeners();
        mInputEdit.requestFocus();
    }

    private void setListeners() {
        mInputLayout.setOnClickListener(this);
        mSendButton.setOnClickListener(this);
        mInputLayout.setOnImmListener(new FrameLayoutWithImmListener.ImmStateListener() {
            @Override
            public void onImmStateChanged(boolean show) {
                if (show) {
                    LogUtils.log("setOnImmListener", "on show");
                } else {
                    LogUtils.log("setOnImmListener", "on hide");
                }
            }
        });
    }

    @Override
    protected void initData() {
        mInputEdit.setText(mGiftInput);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected boolean isImmersiveEnabled() {
        return false;
    }

    @Override
    protected boolean isStatusBarPadded() {
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back never closes silently; it returns a false send flag along with the current text.
        returnResult(false);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    private void returnResult(boolean like) {
        Intent intent = new Intent();
        intent.putExtra("gift_send", like);
        // The text is returned even when nothing is sent, for example after back, so a reopened
        // screen can be started with it.
        intent.putExtra("gift_input", mInputEdit.getText().toString());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_gift_send) {
            // Tracked before validation, so taps with empty text or no network are counted too.
            ChallengeSdk.trackEvent("social_homepage_gift_send_click");

            if (mInputEdit.getText().length() == 0) {
                showToast(getString(R.string.sc_dialog_swipe_gift_input));
                return;
            }

            // A true return abandons the send and keeps the screen open.
            if (ChatTimeUtils.checkNetworkAndToast(this)) {
                return;
            }
            AppUtils.hideSoftInput(GiftSendActivity.this, getCurrentFocus());
            returnResult(true);
        } else if (id == R.id.fl_gift_input) {
            AppUtils.hideSoftInput(GiftSendActivity.this, getCurrentFocus());
            returnResult(false);
        }
    }

    public static void start(Activity activity, String giftInput, int requestCode) {
        Intent intent = new Intent(activity, GiftSendActivity.class);
        // Uses the same gift_input key that onCreate reads and returnResult writes back.
        intent.putExtra("gift_input", giftInput);
        activity.startActivityForResult(intent, requestCode);
    }

}
