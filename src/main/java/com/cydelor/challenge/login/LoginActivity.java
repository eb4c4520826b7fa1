/*
 * Concrete login screen with a looping background video, which shows a still frame until the video
 * starts rendering. It has Facebook and Google buttons that hand off to the base class, a
 * clickable terms and privacy line, and a permission prompt on resume when permissions are
 * missing. initViews wires the views and listeners, starts the video and builds the agreement line
 * from texts the presenter set earlier. onPause, onStop and onStart save, stop and resume the
 * video at the saved position. A successful login goes to loginWithUserInfo for the presenter's
 * navigation.
 */
package com.cydelor.challenge.login;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.cydelor.challenge.ChallengeSdk;
import com.cydelor.challenge.R;
import com.cydelor.challenge.data.ChallengePrefs;
import com.cydelor.challenge.user.UserBaseInfo;
import com.cydelor.challenge.util.AppUtils;
import com.cydelor.challenge.util.DialogUtils;
import com.cydelor.challenge.util.PermissionUtils;
import com.cydelor.common.utils.DisplayUtils;
import com.cydelor.common.utils.StringUtils;

/**
 * 登陆页面
 */
public class LoginActivity extends BaseLoginActivity {

    private static final String TAG = "LoginActivity";

    private VideoView videoView;
    private ImageView staticBgView;
    private TextView bottomTextView;
    private View facebookButton;
    private View googleButton;
    private ImageView appNameView;
    private TextView sloganView;
    private ImageView backButton;

    @Override
    public void setLoginContentView() {
        setContentView(R.layout.activity_login);
    }

    @Override
    public void onLoginSuccess(UserBaseInfo userInfo) {
        loginWithUserInfo(userInfo);
    }

    @Override
    protected void initViews() {
        super.initViews();
        ChallengeSdk.trackEventWithExtras("chat_login_page_pv", "from_page", activityInfo.fromPage);

        View titleBar = findViewById(R.id.layout_title_bar);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) titleBar.getLayoutParams();
        // From KitKat on, the top margin becomes status bar height plus 10dp. For example, a 48px
        // status bar plus 10dp at density 2.0 (20px) gives 68px.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            params.topMargin = DisplayUtils.getStatusBarHeight(this)+ DisplayUtils.dp2px(this, 10.0F);
        }
        titleBar.setLayoutParams(params);

        backButton = findViewById(R.id.iv_title_bar_left);
        videoView = findViewById(R.id.vv_login_bg);
        staticBgView = findViewById(R.id.iv_login_bg_static);

        bottomTextView = findViewById(R.id.tv_bottom);
        facebookButton = findViewById(R.id.fl_login_facebook);
        googleButton = findViewById(R.id.fl_login_google);
        appNameView = findViewById(R.id.iv_login_app_name);
        sloganView = findViewById(R.id.tv_login_app_slogan);

        initListeners();
        // initListeners runs before initBackground, so the prepared listener is in place before
        // the video URI is set and playback starts.
        initBackground();

        presenter.setProfileRequired(true);

        appNameView.setImageResource(R.drawable.sc_icon_login_sweet_chat);
        sloganView.setText(R.string.str_loginpage_meet_up_new_friend);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Without agreement text the bottom line is set INVISIBLE rather than GONE, so it still
        // takes up its space in the layout.
        if (StringUtils.isEmpty(agreementText)) {
            bottomTextView.setVisibility(View.INVISIBLE);
        } else {
            setAgreementSpan(termsText,privacyText, agreementText);
        }
    }

    private void initListeners() {
        googleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            onGoogleLoginClick(v);
            }
        });

        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFaceBookLoginClick(v);
            }
        });

        // Looping is turned on once the media is prepared. The still frame stays until the player
        // reports that the first video frame is rendering, so the background is not blank while
        // the video loads.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(true);

                mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mp, int what, int extra) {
                        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                            staticBgView.setVisibility(View.GONE);
                            return true;
                        }
                        return false;
                    }
                });
            }
        });
    }

    private void initBackground() {
        // Points at the raw resource sc_login_page_bg in this app's package. The same URI is used
        // for the still frame and for playback.
        Uri uri = Uri.parse("android.resource://"
                + getPackageName() + "/" + "raw/" + "sc_login_page_bg");

        // A frame taken from the video fills the static image view until video rendering starts.
        Bitmap bmp = AppUtils.getVideoFrame(this,uri);
        staticBgView.setImageBitmap(bmp);

        videoView.setVideoURI(uri);
        videoView.start();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The tip preference is updated before the dialog is attempted. Any exception from showing
        // the dialog is only printed, so onResume still completes.
        if (shouldShowPermissionRequest()) {
            ChallengePrefs.dismissPermissionRequestTip(this);
            try {
                showPermissionDialog();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressLint("StringFormatInvalid")
    private void setAgreementSpan(String termsText, String privacyPolicyText, String combinedText) {
        String finalCombinedText = combinedText;

        // On screens narrower than 721px, every "and" outside the two labels gets a line break after it.
        if (DisplayUtils.getScreenWidth(this) < 721) {
            finalCombinedText = finalCombinedText.replace("and","and \n");
        }
        // The format string's two placeholders are filled with the terms label and the privacy
        // label, in that order.
        finalCombinedText = String.format(finalCombinedText, termsText, privacyPolicyText);

        SpannableString spannableString = new SpannableString(finalCombinedText);
        // Each label is found by its first occurrence. For example, "Agree to %s and %s" with
        // "Terms" and "Privacy" gives "Agree to Terms and Privacy": plain text 0–9, terms 9–14,
        // plain text 14–19, privacy 19–26.
        int tnsTxtStartIndex = finalCombinedText.indexOf(termsText);
        int ppTxtStartIndex = finalCombinedText.indexOf(privacyPolicyText);

        spannableString.setSpan(new LinkColorSpan(this, R.color.text_color_white), 0, tnsTxtStartIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new PrivacyPolicySpan(PrivacyPolicyType.TERM_OF_USE, this,
                        termsText, termsUrl, privacyPolicyText,privacyUrl),
                tnsTxtStartIndex, tnsTxtStartIndex + termsText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannableString.setSpan(new LinkColorSpan(this, R.color.text_color_white), tnsTxtStartIndex + termsText.length(), ppTxtStartIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The privacy span runs to the end of the string, so any text after the privacy label
        // belongs to the same clickable span.
        spannableString.setSpan(new PrivacyPolicySpan(PrivacyPolicyType.PRIVACY_POLICY, this,
                        termsText, termsUrl, privacyPolicyText,privacyUrl),
                ppTxtStartIndex, finalCombinedText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        bottomTextView.setText(spannableString);
        // LinkMovementMethod makes the clickable spans respond to taps, and the transparent
        // highlight color stops the tapped range from being highlighted.
        bottomTextView.setMovementMethod(LinkMovementMethod.getInstance());
        bottomTextView.setHighlightColor(Color.TRANSPARENT);
    }

    private boolean shouldShowPermissionRequest() {
        // True only on Marshmallow or later, while the preference still allows the tip and at
        // least one permission is missing.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ChallengePrefs.shouldShowPermissionRequestTip(this)
                && PermissionUtils.hasMissingPermissions(this);
    }

    private void showPermissionDialog() {
        DialogUtils.showPermissionListDialog(this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Tapping the dialog button requests all permissions with request code 0.
                PermissionUtils.requestAllPermissions(LoginActivity.this, 0);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Resumes from the position saved in onPause. Before any pause, videoPosition is 0, so
        // playback starts from the beginning.
        if (!videoView.isPlaying()) {
            videoView.seekTo(videoPosition);
            videoView.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The position is saved only while the video is playing. Because onPause runs before
        // onStop, it is captured before onStop stops playback.
        if(videoView.isPlaying()) {
            videoPosition = videoView.getCurrentPosition();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (videoView.isPlaying()) {
            // Playback is stopped here and restarted in onStart at the saved position.
            videoView.stopPlayback();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void initData() {

    }

    /**
     * Click targets wired in initListeners. Both go through the base class's fast-click guard and
     * migrate check.
     */
    public void onFaceBookLoginClick(View v) {
        loginWithFacebook();
    }

    public void onGoogleLoginClick(View v) {
        loginWithGmail();
    }
}
