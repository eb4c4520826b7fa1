/*
 * Offers two ways out of the account: pausing it directly with a settings request, or moving on to
 * DeleteAccountReasonActivity to delete it. A successful pause saves the paused and hidden flags
 * in the locally stored setting config and finishes with RESULT_FIRST_USER. When the deletion
 * screen returns RESULT_OK, this screen finishes with result code 2, so the caller can tell the
 * two outcomes apart. The back, pause and delete buttons all route through one onClick that
 * switches on the view id.
 */
package com.cydelor.challenge.setting;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cam001.selfie.route.Activity;
import com.cydelor.challenge.ChallengeSdk;
import com.cydelor.challenge.R;
import com.cydelor.challenge.base.ActivityLauncher;
import com.cydelor.challenge.base.BaseActivity;
import com.cydelor.challenge.base.ResponseCallback;
import com.cydelor.challenge.data.ChallengePrefs;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.server.ServerApiFactory;
import com.cydelor.challenge.server.model.UserSettingRespond;
import com.cydelor.challenge.server.response.BaseResponseModel;
import com.cydelor.challenge.user.UserBaseInfo;
import com.cydelor.challenge.util.ChatTimeUtils;
import com.cydelor.challenge.util.DialogUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@Activity(path = "challenge/setting/pause_account")
public class PauseAccountActivity extends BaseActivity implements View.OnClickListener {

    private ImageView backButton;
    private TextView pauseAccountButton, deleteAccountButton;
    private UserBaseInfo userInfo;
    private Dialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The current user is captured before super.onCreate runs, so it is already set for
        // anything the base onCreate sets off.
        userInfo = UserManager.getInstance().getCurrentUser();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog is closed when the screen is destroyed so it is not left attached to the
        // activity's window.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog.cancel();
        }
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.sc_activity_pause_account);
    }

    @Override
    protected void initViews() {
        if (isMarshmallowOrLater()) {
            applyTopPadding(findViewById(R.id.ll_title_bar));
        }
        backButton = findViewById(R.id.iv_title_bar_left);
        ((TextView) findViewById(R.id.tv_title_bar_center))
                .setText(R.string.sc_text_setting_delete_account);
        findViewById(R.id.iv_title_bar_right).setVisibility(View.GONE);
        pauseAccountButton = findViewById(R.id.tv_pause_account_action_pause);
        deleteAccountButton = findViewById(R.id.tv_pause_account_action_delete);
        loadingDialog = DialogUtils.createBaseDialog(this);
        bindListeners();
    }

    private void bindListeners() {
        backButton.setOnClickListener(this);
        pauseAccountButton.setOnClickListener(this);
        deleteAccountButton.setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 4120 is the request code used to launch the deletion screen in onClick.
        if (requestCode == 4120 && resultCode == RESULT_OK) {
            setResult(2);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_pause_account_action_pause) {
            ChallengeSdk.trackEvent("setting_pause_account_click");
            pauseAccount();
        } else if (v.getId() == R.id.tv_pause_account_action_delete) {
            ActivityLauncher.startActivityForResult(this,
                    DeleteAccountReasonActivity.class,
                    null,
                    4120);
        } else if (v.getId() == R.id.iv_title_bar_left) {
            onBackPressed();
        }
    }

    @Override
    protected void initData() {

    }

    /**
     * Does nothing but show the network toast when offline. Otherwise it shows the loading dialog
     * and sends the pause request.
     */
    private void pauseAccount() {
        if (ChatTimeUtils.checkNetworkAndToast(this)) {
            return;
        }
        loadingDialog.show();
        // All flag values are sent as strings: "1" for settingFlag and pauseAccount, and "true"
        // for hideMe.
        Map<String, Object> hashMap = new HashMap<>();
        hashMap.put("uid", userInfo.uid);
        hashMap.put("settingFlag", String.valueOf(1));
        hashMap.put("pauseAccount", String.valueOf(1));
        hashMap.put("hideMe", String.valueOf(true));

        // The uid is passed both as arguments and inside the URL built by buildApiUrl, as well as
        // in the body map.
        ServerApiFactory.getApi()
                .updateUserSettings(userInfo.uid,
                        hashMap,
                        userInfo.uid,
                        UserManager.buildApiUrl(String.format(Locale.ENGLISH, "/user/%s/settings", userInfo.uid)))
                .enqueue(new ResponseCallback<BaseResponseModel<Boolean>>() {
                    @Override
                    protected void onSuccess(BaseResponseModel<Boolean> respond) {
                        if (isFinishing()) {
                            return;
                        }
                        loadingDialog.dismiss();
                        // The local config is changed only after the server accepts the request,
                        // and it stores the same paused and hidden values that were sent.
                        UserSettingRespond.UserSettingConfig config =
                                ChallengePrefs.getUserSettingConfig(PauseAccountActivity.this);
                        config.mPauseAccount = 1;
                        config.hideMe = true;
                        ChallengePrefs.saveUserSettingConfig(PauseAccountActivity.this, config);

                        setResult(RESULT_FIRST_USER);
                        finish();
                    }

                    @Override
                    protected void onOtherCode(BaseResponseModel<Boolean> respond) {
                        // Server errors and transport failures only close the dialog, with no
                        // toast, so the user stays on this screen and can try again.
                        if (isFinishing()) {
                            return;
                        }
                        loadingDialog.dismiss();
                    }

                    @Override
                    protected void onFail(int errCode, String errMsg) {
                        if (isFinishing()) {
                            return;
                        }
                        loadingDialog.dismiss();
                    }
                });
    }
}
