/*
 * Shows a bottom-anchored sign-in dialog with Facebook and Google buttons and a terms and privacy
 * line, and delegates the login itself to a LoginFlowController it creates in its constructor.
 * Because the controller calls this dialog's text setters during start, all texts and URLs are in
 * place when show builds the link spans. The hosting activity must forward its activity results to
 * handleActivityResult so the login manager and the profile steps receive them. Successful logins
 * come back through onLoginSuccess and end in closeDialog, which notifies the DismissListener and
 * dismisses.
 */
package com.cydelor.challenge.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydelor.challenge.ChallengeSdk;
import com.cydelor.challenge.R;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.database.UserEventTable;
import com.cydelor.challenge.user.UserBaseInfo;
import com.cydelor.common.utils.ClickUtils;
import com.cydelor.common.utils.DisplayUtils;
import com.cydelor.common.utils.LogUtils;

import java.util.HashMap;
import java.util.Map;

public class LoginInMenuDialog extends Dialog implements LoginView {
    /**
     * Created and started in the constructor, so it is non-null for the dialog's whole life.
     */
    public LoginFlowController loginFlow;

    private LinearLayout facebookButton;
    private LinearLayout googleButton;
    private TextView privacyTextView;

    /**
     * One map shared by every tracking event here; the button handlers add keys without clearing
     * it, so a click event also carries the status key left from the page view event.
     */
    private Map<String, String> eventParams = new HashMap<>();
    /**
     * Must be set before show, or the page view and click events carry a null source.
     */
    private String sourceName;

    private Activity activity;

    // 三方登录类型
    private String thirdPartType;

    /** *条款文案 */
    public String termsOfUseText;
    /** *条款URL */
    public String termsOfUseUrl;
    /** 隐私政策文案 */
    public String privacyPolicyText;
    /** 隐私政策URL */
    public String privacyPolicyUrl;
    /** *条款&隐私合并文案，保留占位参数 */
    public String combinedText;
    /**
     * May be null; closeDialog checks it before calling.
     */
    private DismissListener dismissListener;

    public LoginInMenuDialog(Activity context, DismissListener listener) {
        super(context, R.style.Theme_chat_dialog);
        activity = context;
        dismissListener = listener;
        setContentView(R.layout.dialog_login_in_menu);
        setCancelable(true);
        setCanceledOnTouchOutside(false);
        getWindow().setWindowAnimations(R.style.LoginDialogStyle);

        loginFlow = new LoginFlowController(activity, this);
        loginFlow.start();
    }

    /**
     * Dialog.onTouchEvent gets only touches that no child view consumed, so such a touch dismisses
     * the dialog even though outside touches are not set to cancel it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dismiss();
        return super.onTouchEvent(event);
    }

    @Override
    public void show() {
        // The window size, dim and bottom gravity are applied after super.show, and views are
        // looked up only here, so clicks and the privacy text are wired on each show.
        super.show();
        WindowManager.LayoutParams windowParam = getWindow().getAttributes();
        windowParam.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowParam.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().getDecorView().setPadding(0, 0, 0, 0);
        windowParam.dimAmount = 0.8f;
        getWindow().setAttributes(windowParam);
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        facebookButton = findViewById(R.id.ll_login_facebook);
        googleButton = findViewById(R.id.ll_login_google);

        privacyTextView = findViewById(R.id.tv_privacy);

        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                thirdPartType = "facebook";
                eventParams.put("source", sourceName);
                eventParams.put("third_part", thirdPartType);
                ChallengeSdk.trackEventMap("activity_chat_login_page_click", eventParams);
                onFacebookClick();
            }
        });

        googleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                thirdPartType = "gmail";
                eventParams.put("source", sourceName);
                eventParams.put("third_part", thirdPartType);
                ChallengeSdk.trackEventMap("activity_chat_login_page_click", eventParams);
                onGoogleClick();
            }
        });

        setupPrivacyText(termsOfUseText, privacyPolicyText, combinedText);

        eventParams.clear();
        eventParams.put("source", sourceName);
        eventParams.put("status", "logout");
        ChallengeSdk.trackEventMap("activity_chat_login_page_pv", eventParams);
    }

    @SuppressLint("StringFormatInvalid")
    private void setupPrivacyText(String terms, String privacy, String str) {
        // The combined text holds two placeholders, filled with terms and then privacy. Both link
        // texts must appear in the result, because every span range below comes from indexOf.
        // The line break goes after "and" before the link texts are filled in, so a link text
        // that holds "and" itself stays as it is and is still found.
        if (DisplayUtils.getScreenWidth(getContext()) < 721) {
            str = str.replace("and", "and \n");
        }
        str = String.format(str, terms, privacy);

        SpannableString ss = new SpannableString(str);

        int ts = str.indexOf(terms);
        int te = ts + terms.length();

        // For example, if the filled text is "A T B P" with terms "T" and privacy "P", then ts is
        // 2 and te is 3, giving gray 0 to 2, the terms link 2 to 3, gray 3 to 6 and the privacy
        // link 6 to 7.
        ss.setSpan(new LinkColorSpan(getContext(), R.color.textview_gray), 0, ts,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // login , term of use
        ss.setSpan(new PrivacyPolicySpan(PrivacyPolicyType.TERM_OF_USE, activity, termsOfUseText, termsOfUseUrl, privacyPolicyText, privacyPolicyUrl), ts, te,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ss.setSpan(new LinkColorSpan(getContext(), R.color.textview_gray), te, str.indexOf(privacy),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // login , privacy policy
        ss.setSpan(new PrivacyPolicySpan(PrivacyPolicyType.PRIVACY_POLICY, activity, termsOfUseText, termsOfUseUrl, privacyPolicyText, privacyPolicyUrl), str.indexOf(privacy), str.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


        privacyTextView.setText(ss);
        privacyTextView.setMovementMethod(LinkMovementMethod.getInstance());
        // A highlight color of 0 is fully transparent, so a tapped link shows no background
        // highlight.
        privacyTextView.setHighlightColor(0);
    }

    public void onFacebookClick() {
        // login with facebook
        loginWithFacebook();
    }

    public void onGoogleClick() {
        // login with gmail
        loginWithGmail();
    }

    /**
     * The type must be set before showMigrateDialog, because the launch, whether direct or from a
     * dialog button, chooses its route from it.
     */
    public void loginWithFacebook() {
        if (ClickUtils.isFastClick()) {
            return;
        }

        loginFlow.setThirdPartType("facebook");
        if (!loginFlow.showMigrateDialog()) {
            loginFlow.launchThirdPartLogin();
        }
    }

    /**
     * Every result reaches the login manager first; request code 18 then continues the profile
     * flow and 19 does the same with delete set, while other codes go only to the manager.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (loginFlow != null && loginFlow.getThirdPartLoginManager() != null) {
            loginFlow.getThirdPartLoginManager().onActivityResult(requestCode, resultCode, data);
            if (requestCode == 18) {
                loginFlow.handleResult(resultCode, false);
            } else if (requestCode == 19) {
                loginFlow.handleResult(resultCode, true);
            }
        } else {
            LogUtils.log("LoginInMenuDialog", "loginManager is null");
        }
    }

    public void loginWithGmail() {
        if (ClickUtils.isFastClick()) {
            return;
        }

        loginFlow.setThirdPartType("gmail");
        if (!loginFlow.showMigrateDialog()) {
            loginFlow.launchThirdPartLogin();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // No cancel event is sent when a user is logged in, so closing the dialog after a
        // successful login is not counted as a cancel.
        if (UserManager.getInstance().getCurrentUser() == null) {
            eventParams.clear();
            eventParams.put("source", sourceName);
            ChallengeSdk.trackEventMap("activity_chat_login_cancel", eventParams);
        }
    }

    @Override
    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    @Override
    public void onLoginSuccess(UserBaseInfo userBaseInfo) {
        eventParams.clear();
        eventParams.put("source", sourceName);
        eventParams.put("from", thirdPartType);
        ChallengeSdk.trackEventMap("activity_login_regist_success_type", eventParams);
        if (userBaseInfo.ifNewUser) {
            UserEventTable.saveEvent(userBaseInfo.uid, "create_account");
        }
        refreshUserInfo(userBaseInfo);
    }

    @Override
    public boolean isDismissOnLogin() {
        return false;
    }

    public void refreshUserInfo(UserBaseInfo userBaseInfo) {
        loginFlow.navigateAfterLogin(userBaseInfo);
    }

    @Override
    public void closeDialog() {
        // The listener is notified before dismiss runs.
        if(dismissListener!=null){
            dismissListener.onDismiss();
        }
        dismiss();
    }

    /**
     * This setter and the four below are called from the controller's start during construction,
     * before show reads the fields.
     */
    @Override
    public void setCombinedText(String text) {
        combinedText = text;
    }

    @Override
    public void setTermsOfUseText(String text) {
        termsOfUseText = text;
    }

    @Override
    public void setPrivacyPolicyText(String text) {
        privacyPolicyText = text;
    }

    @Override
    public void setTermsOfUseUrl(String url) {
        termsOfUseUrl = url;
    }

    @Override
    public void setPrivacyPolicyUrl(String url) {
        privacyPolicyUrl = url;
    }

    public interface DismissListener{
        void onDismiss();
    }

}
