/*
 * Runs the personal settings screen: match preferences (gender to show, max distance, age range,
 * hide me, auto-loading images), notification toggles, legal pages, help, rating, login/logout and
 * account deletion. initData uses views that initViews looks up, so it needs initViews to have run
 * first. When a user is logged in, it reads the cached config, or defaults, into savedSetting and
 * a copy into editedSetting, shows it, then replaces it with the server copy. UI listeners write
 * only to editedSetting, and leaving the screen compares the two configs and uploads the edited
 * one when they differ. Notification switches bypass this and write their own preferences straight
 * away.
 */
package com.cydelor.challenge.setting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.cam001.selfie.route.Router;
import com.cydelor.challenge.ChallengeRouter;
import com.cydelor.challenge.ChallengeSdk;
import com.cydelor.challenge.R;
import com.cydelor.challenge.base.ActivityLauncher;
import com.cydelor.challenge.base.BaseActivity;
import com.cydelor.challenge.base.ResponseCallback;
import com.cydelor.challenge.data.ChallengePrefs;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.help.HelpActivity;
import com.cydelor.challenge.login.BaseLoginActivity;
import com.cydelor.challenge.login.LoginActivity;
import com.cydelor.challenge.login.LoginInMenuDialog;
import com.cydelor.challenge.server.ServerApiFactory;
import com.cydelor.challenge.server.model.UserSettingRespond;
import com.cydelor.challenge.server.response.BaseResponseModel;
import com.cydelor.challenge.setting.view.AgeSeekbar;
import com.cydelor.challenge.util.ChatTimeUtils;
import com.cydelor.challenge.util.DialogUtils;
import com.cydelor.challenge.util.GoldTaskManager;
import com.cydelor.challenge.util.PackageHelper;
import com.cydelor.challenge.push.NotifyConfig;
import com.cydelor.common.utils.ClickUtils;
import com.cydelor.common.utils.DisplayUtils;
import com.cydelor.common.utils.LogUtils;
import com.cydelor.common.utils.NetworkUtils;
import com.cydelor.sweetchat.ScSettingWebActivity;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SettingActivity extends BaseActivity {
    /**
     * Request code for the full login page; its result makes onActivityResult run initData again.
     */
    private static final int REQUEST_CODE_JUMP_TO_LOGIN = 257;
    private static final String TAG = "SweetChat-->Setting";
    /**
     * Holds the match-notification switches and is shown only outside the snap context.
     */
    public LinearLayout matchSettingSwitchLayout;
    private Switch notRecommendedSwitch;
    private Switch autoLoadImageSwitch;
    private SeekBar distanceSeekbar;
    private AgeSeekbar ageSeekbar;
    private TextView distanceText;
    private TextView ageRangeText;
    private TextView genderText;
    private Dialog loadingDialog;
    /**
     * Baseline config as last loaded from cache or server; hasSettingsChanged compares
     * editedSetting against it.
     */
    private UserSettingRespond.UserSettingConfig savedSetting;
    /**
     * Working copy changed by the listeners; it stays null until loadSettings runs, which happens
     * only for a logged-in user.
     */
    private UserSettingRespond.UserSettingConfig editedSetting;
    public LinearLayout localSettingLayout;
    private TextView loginButton;
    private TextView helpText;
    private TextView rateUsText;
    private TextView deleteAccountText;
    /**
     * Set only when the in-menu login dialog is opened; onActivityResult forwards unmatched
     * results to it while it is showing.
     */
    private LoginInMenuDialog loginDialog;
    /**
     * True when the screen was opened with the delete-account marker in the "from" extra, which
     * changes where an unchanged back press goes.
     */
    private boolean fromDeleteAccount = false;
    /**
     * Kept as a field so its own change listener can read the switch's current state.
     */
    private Switch newMatchSwitch;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.sc_activity_setting);
    }

    /**
     * In the snap package the base check decides; otherwise the screen opens only when a user is
     * logged in.
     */
    @Override
    protected boolean isValidIntent() {
        if (PackageHelper.isSnapPackage()) return super.isValidIntent();
        return UserManager.getInstance().getCurrentUser() != null;
    }

    @SuppressLint("DefaultLocale")
    @Override
    protected void initViews() {
        // Created here and shown around the fetch and upload calls; uploadSettings creates it
        // again if onDestroy has cleared it.
        loadingDialog = DialogUtils.createBaseDialog(this);
        setupTitleBar();
        matchSettingSwitchLayout = findViewById(R.id.ll_match_setting_switch);

        localSettingLayout = findViewById(R.id.sc_ll_local_setting);
        loginButton = findViewById(R.id.sc_tv_setting_login_btn);

        genderText = findViewById(R.id.tv_gender);

        distanceText = findViewById(R.id.tv_distance);
        distanceSeekbar = findViewById(R.id.sb_distance_seekbar);
        // This listener also fires for the programmatic setProgress in refreshViews, so loaded
        // values pass through it as well.
        distanceSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int distance = progress;
                // a progress below 1 is treated as 1 km
                if (distance < 1) {
                    distance = 1;
                }
                // At the right end the label gets a plus sign: with a max of 100, progress 100
                // shows "100+ km" and progress 40 shows "40 km".
                if (distance == distanceSeekbar.getMax()) {
                    distanceText.setText(String.format("%d+ km", distance));
                } else {
                    distanceText.setText(String.format("%d km", distance));
                }
                // The value is written to prefs on every move, apart from the upload that happens
                // on back press.
                ChallengePrefs.saveIntSetting(getApplicationContext(), "setting_max_distance", distance);
                editedSetting.maxDistance = distance;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        setupAgeSeekbar();

        initMatchSwitches();

        notRecommendedSwitch = findViewById(R.id.sw_setting_not_recommended);
        autoLoadImageSwitch = findViewById(R.id.sc_switch_common_auto_load_image);

        // The switch takes effect only after confirmation, and the confirmed value is recorded in
        // editedSetting.hideMe.
        notRecommendedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                LogUtils.log(TAG, "switch not recommend onCheckedChanged, isChecked = " + b
                        + ", isPressed = " + compoundButton.isPressed());
                // Programmatic setChecked calls, from refreshViews or from the dialog handler
                // below, are not pressed, so they return here without logging analytics or
                // changing editedSetting.
                if (!compoundButton.isPressed()) {
                    return;
                }

                // A user trying to turn it on sees the switch flip back off first, and it is
                // turned on again only from the dialog's OK button.
                if (b) {
                    // on API 16 the switch is reset after a short delay
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
                        DisplayUtils.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                notRecommendedSwitch.setChecked(false);
                            }
                        }, 500L);
                    } else {
                        notRecommendedSwitch.setChecked(false);
                    }
                    // Cancel only dismisses the dialog, so the switch stays off and hideMe keeps
                    // its previous value.
                    DialogUtils.showAlertDialog(SettingActivity.this, getString(R.string.sc_text_setting_dont_show_me), getString(R.string.sc_text_setting_dont_show_me_description),
                            getString(R.string.text_dialog_cancel), getString(R.string.text_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // This setChecked is not a press, so the listener returns
                                    // early, and that is why this handler sets hideMe itself.
                                    notRecommendedSwitch.setChecked(true);
                                    ChallengeSdk.trackEventWithExtras("setting_not_recommended", "checked", String.valueOf(true));
                                    editedSetting.hideMe = true;
                                }
                            });
                } else {
                    // Turning the switch off needs no confirmation and takes effect at once.
                    ChallengeSdk.trackEventWithExtras("setting_not_recommended", "checked", String.valueOf(false));
                    editedSetting.hideMe = false;
                }
            }
        });

        autoLoadImageSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (!compoundButton.isPressed()) {
                    return;
                }
                // Stored as 1 or 0; initData sets the switch from savedSetting.loadImageNonWifi ==
                // 1.
                editedSetting.loadImageNonWifi = b ? 1 : 0;
                ChallengeSdk.trackEventWithExtras("setting_autoplay_gifs_click", "checked", String.valueOf(b));
            }
        });

        final TextView privacyPolicyView = findViewById(R.id.tv_privacy_policy);
        final TextView termsOfServiceView = findViewById(R.id.tv_terms_of_service);
        // These labels are looked up by resource name at runtime through getStringByName.
        privacyPolicyView.setText(getStringByName("str_login_privacypolicy_privacypolicye"));
        termsOfServiceView.setText(getStringByName("str_login_privacypolicy_termsofuse"));

        // Opens the notification settings page, which is not tied to this screen's upload.
        findViewById(R.id.rl_setting_message_entry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SettingActivity.this, NotificationSettingActivity.class);
                startActivity(intent);
            }
        });

        helpText = findViewById(R.id.tv_setting_help);
        rateUsText = findViewById(R.id.tv_setting_rate_us);
        rateUsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openRateUs();
            }
        });


        findViewById(R.id.rl_setting_gender).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showGenderDialog();
            }
        });
        termsOfServiceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTermsOfService();
            }
        });
        privacyPolicyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPrivacyPolicy();
            }
        });
        helpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openHelp();
            }
        });
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onLoginButtonClick();
            }
        });

        deleteAccountText = findViewById(R.id.tv_delete_account);
        // Only asks for confirmation here; the actual pause or delete flow runs on another page
        // and returns through onActivityResult with request code 1.
        deleteAccountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteAccount();
            }
        });
    }

    /**
     * Passes an empty bundle info, so the help page gets no extra parameters.
     */
    private void openHelp() {
        ActivityLauncher.startActivity(this, HelpActivity.class, new HelpActivity.ActivityBundleInfo());
    }

    /**
     * The rate entry is shown only in the snap context, as set in initData.
     */
    private void openRateUs() {
        DialogUtils.showRateDialog(this);
    }

    /**
     * When nothing is cached, the defaults are the opposite gender, not hidden, 100 km and ages 13
     * to 55, which are the same values that fetchSettings and uploadSettings exchange as -1.
     */
    private void loadSettings() {
        savedSetting = ChallengePrefs.getUserSettingConfig(this);
        if (savedSetting == null) {
            savedSetting = new UserSettingRespond.UserSettingConfig();
            savedSetting.showMeGender = ChallengePrefs.getOppositeGender();
            savedSetting.hideMe = false;
            savedSetting.maxDistance = 100;
            savedSetting.minAge = 13;
            savedSetting.maxAge = 55;
        }
        // A separate copy lets edits happen without touching the baseline, so hasSettingsChanged
        // can detect them with equals.
        editedSetting = savedSetting.copy();
        fromDeleteAccount = "start_setting_from_delete_account".equals(getIntent().getStringExtra("from"));
        // Cached or default values are shown at once, and fetchSettings may replace them when its
        // response arrives.
        refreshViews();
        fetchSettings();
    }


    /**
     * These switches write NotifyConfig directly and are not part of the user setting config, so
     * changing them never causes an upload.
     */
    private void initMatchSwitches() {
        newMatchSwitch = findViewById(R.id.sw_new_match);
        newMatchSwitch.setChecked(NotifyConfig.isMatchSwitchOn(getApplicationContext()));
        newMatchSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                //开启 新的匹配 提醒
                NotifyConfig.setMatchSwitchOn(getApplicationContext(), b);
                if (!b && !newMatchSwitch.isChecked()) {
                    newMatchSwitch.setChecked(false);
                }
                HashMap<String, String> hashMap = new HashMap<>(1);
                hashMap.put("checked", String.valueOf(b));
                // Each toggle logs an analytics event with the new checked value as a string.
                ChallengeSdk.trackEventMap("setting_notification_new_matches_click", hashMap);
            }
        });

        Switch vibrationSwitch = findViewById(R.id.sc_switch_notify_vibrate);
        vibrationSwitch.setChecked(NotifyConfig.isVibrateSwitchOn(this));
        vibrationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Vibration preference is saved immediately and tracked in the same way as the
                // new-match switch.
                NotifyConfig.setVibrateSwitchOn(getApplicationContext(), b);
                HashMap<String, String> map = new HashMap<>(1);
                map.put("checked", String.valueOf(b));
                ChallengeSdk.trackEventMap("setting_notification_vibration_click", map);
            }
        });
    }

    /**
     * The back arrow goes through onBackPressed, so it uses the same change check and upload as
     * the system back key.
     */
    private void setupTitleBar() {
        findViewById(R.id.iv_title_bar_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        TextView titleBarText = findViewById(R.id.tv_title_bar_center);
        titleBarText.setText(R.string.sc_text_personal_settings);
        View showCoinImage = findViewById(R.id.iv_title_bar_right);
        showCoinImage.setVisibility(View.GONE);
        // On Marshmallow and later the title bar gets extra top padding.
        if (isMarshmallowOrLater()) applyTopPadding(findViewById(R.id.ll_title_bar));
    }

    /**
     * Age labels: min 20, max 55 shows "20-55+"; min 20, max 40 shows "20-40"; equal ends show one
     * number, so 30 and 30 shows "30" and 55 and 55 shows "55+".
     */
    @SuppressLint("DefaultLocale")
    private void setupAgeSeekbar() {
        ageSeekbar = findViewById(R.id.asb_age_seekbar);
        // The range 13 to 55 matches the limits refreshViews enforces and the defaults
        // uploadSettings sends as -1.
        ageSeekbar.setMinAndMax(13, 55);
        ageSeekbar.setOnProgressChangeListener(new AgeSeekbar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(int min, int max) {
                if (max == ageSeekbar.getMax()) {
                    ageRangeText.setText(String.format("%d-%d+", min, max));
                } else {
                    ageRangeText.setText(String.format("%d-%d", min, max));
                }

                // When both thumbs meet, this overrides the range text set just above.
                if (max == min) {
                    if (max == 55) {
                        ageRangeText.setText(String.format("%d+", min));
                    } else {
                        ageRangeText.setText(String.format("%d", min));
                    }
                }

                // Both ends are saved to prefs at once, like the distance, and are also staged in
                // editedSetting for the upload.
                ChallengePrefs.saveIntSetting(getApplicationContext(), "setting_min_age", min);
                ChallengePrefs.saveIntSetting(getApplicationContext(), "setting_max_age", max);

                editedSetting.minAge = min;
                editedSetting.maxAge = max;
            }
        });
        ageRangeText = findViewById(R.id.tv_age_range);
    }

    /**
     * Visibility depends on both the host context and login state, and this method runs again
     * after a login returns.
     */
    @Override
    protected void initData() {
        // In the snap context, rating replaces help and the match switches, login and delete
        // entries are hidden; otherwise help, the match switches and delete account are shown.
        if (PackageHelper.isSnapContext(this)) {
            matchSettingSwitchLayout.setVisibility(View.GONE);
            rateUsText.setVisibility(View.VISIBLE);
            helpText.setVisibility(View.GONE);
            loginButton.setVisibility(View.GONE);
            findViewById(R.id.view_line_help).setVisibility(View.GONE);
            deleteAccountText.setVisibility(View.GONE);
        } else {
            matchSettingSwitchLayout.setVisibility(View.VISIBLE);
            rateUsText.setVisibility(View.GONE);
            helpText.setVisibility(View.VISIBLE);
            findViewById(R.id.view_line_rate_us).setVisibility(View.GONE);
            deleteAccountText.setVisibility(View.VISIBLE);
        }

        // This package check runs after the context branch, so it decides the login button's final
        // visibility.
        if (PackageHelper.isSnapPackage()) {
            loginButton.setVisibility(View.GONE);
        } else {
            loginButton.setVisibility(View.VISIBLE);
        }

        // Logged-out users see only the general entries and a sign-in button; logged-in users get
        // the match settings and a log-out button.
        if (UserManager.getInstance().getCurrentUser() == null) {
            localSettingLayout.setVisibility(View.GONE);
            loginButton.setText(R.string.snap_signin_button);
        } else {
            localSettingLayout.setVisibility(View.VISIBLE);
            loginButton.setText(R.string.sc_text_setting_button_log_out);
            loadSettings();

            // Runs after loadSettings so savedSetting is set; the switch is not pressed here, so
            // its listener ignores this change.
            autoLoadImageSwitch.setChecked(savedSetting.loadImageNonWifi == 1);
        }
    }

    /**
     * Renders savedSetting and corrects out-of-range values in it: distance below 1 becomes 100,
     * min age below 13 becomes 13, and max age outside 13 to 55 becomes 55. A gender code other
     * than 0 (both), 1 (male) or 2 (female) leaves the label unchanged.
     */
    private void refreshViews() {
        switch (savedSetting.showMeGender) {
            case 0:
                genderText.setText(R.string.sc_text_setting_gender_both);
                break;
            case 1:
                genderText.setText(R.string.sc_text_setting_gender_male);
                break;
            case 2:
                genderText.setText(R.string.sc_text_setting_gender_female);
                break;
        }
        if (savedSetting.maxDistance < 1) {
            savedSetting.maxDistance = 100;
        }
        // When the value changes, this reaches the distance listener, which also writes
        // editedSetting.maxDistance and the pref.
        distanceSeekbar.setProgress(savedSetting.maxDistance);
        if (savedSetting.maxDistance == distanceSeekbar.getMax()) {
            distanceText.setText(String.format(Locale.US, "%d+ km", savedSetting.maxDistance));
        } else {
            distanceText.setText(String.format(Locale.US, "%d km", savedSetting.maxDistance));
        }
        // Not a press, so the hide-me listener returns without opening its confirmation dialog.
        notRecommendedSwitch.setChecked(savedSetting.hideMe);
        if (savedSetting.minAge < 13) {
            savedSetting.minAge = 13;
        }
        if (savedSetting.maxAge < 13 || savedSetting.maxAge > 55) {
            savedSetting.maxAge = 55;
        }
        // The plus sign appears only when the max is at the bar's top, for example 18 and 55 shows
        // "18-55+".
        if (savedSetting.maxAge == ageSeekbar.getMax()) {
            ageRangeText.setText(String.format(Locale.US, "%d-%d+", savedSetting.minAge, savedSetting.maxAge));
        } else {
            ageRangeText.setText(String.format(Locale.US, "%d-%d", savedSetting.minAge, savedSetting.maxAge));
        }
        ageSeekbar.setDefault(savedSetting.minAge, savedSetting.maxAge);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelled so the dialog window does not outlive the activity, and the reference is
        // cleared.
        if (loadingDialog != null) {
            loadingDialog.cancel();
            loadingDialog = null;
        }
    }

    /**
     * Skipped when offline or logged out, in which case the cached or default values stay on
     * screen.
     */
    private void fetchSettings() {
        if (!NetworkUtils.isNetworkAvailable(this) || UserManager.getInstance().getCurrentUser() == null) {
            return;
        }

        loadingDialog.show();
        // The user id goes into the URL path and is also passed as arguments to the API call.
        String url = UserManager.buildApiUrl(String.format(Locale.ENGLISH, "/user/%s/settings", UserManager.getInstance().getCurrentUser().uid));
        ServerApiFactory.getApi().getUserSettings(UserManager.getInstance().getCurrentUser().uid, 1, UserManager.getInstance().getCurrentUser().uid, url)
                .enqueue(new ResponseCallback<BaseResponseModel<UserSettingRespond>>() {
                    @Override
                    protected void onSuccess(BaseResponseModel<UserSettingRespond> model) {
                        // A response that arrives while the screen is closing is ignored, so views
                        // and state are left alone.
                        if (isFinishing()) return;
                        // settingFlag 1 means the server holds a full config, which replaces both
                        // copies and is cached; otherwise only the hide-me flag is taken from the
                        // response.
                        if (model.data.settingFlag == 1) {
                            savedSetting = model.data.userSetting;

                            // The server sends -1 for defaults, so -1 becomes 100 km, 13 or 55
                            // here, matching what uploadSettings sends.
                            if (savedSetting.maxDistance == -1)
                                savedSetting.maxDistance = 100;
                            if (savedSetting.minAge == -1)
                                savedSetting.minAge = 13;
                            if (savedSetting.maxAge == -1)
                                savedSetting.maxAge = 55;

                            // Edits made before the response arrives are dropped, because
                            // editedSetting is copied again from the server values.
                            editedSetting = savedSetting.copy();
                            ChallengePrefs.saveUserSettingConfig(SettingActivity.this, editedSetting);
                        } else {
                            savedSetting.hideMe = model.data.hideMe;
                            editedSetting.hideMe = model.data.hideMe;
                        }
                    }

                    @Override
                    protected void onOtherCode(BaseResponseModel<UserSettingRespond> model) {
                        if (isFinishing()) return;
                        // Code 301 logs the user out and closes the screen.
                        if (model.code == 301) {
                            logout();
                        }
                    }

                    @Override
                    protected void onFail(int code, String msg) {
                    }

                    @Override
                    protected void onAfter() {
                        if (isFinishing()) return;
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.cancel();
                        }
                        // Redraws with whatever savedSetting now holds, which is the server values
                        // after a full response.
                        refreshViews();
                    }
                });
    }

    /**
     * Called from onBackPressed only when settings changed; on success it closes the screen, and
     * on failure it lets the user retry or leave.
     */
    private void uploadSettings() {
        // A true result from the network check ends the upload here.
        if (ChatTimeUtils.checkNetworkAndToast(SettingActivity.this)) {
            return;
        }

        if (UserManager.getInstance().getCurrentUser() == null) {
            return;
        }

        if (loadingDialog == null) {
            loadingDialog = DialogUtils.createBaseDialog(this);
        }
        loadingDialog.show();

        // default values are sent as -1
        int distance = editedSetting.maxDistance;
        // For example, 100 km with ages 18 to 55 is sent as maxDistance -1, minAge 18, maxAge -1.
        if (distance == 100) {
            distance = -1;

        }
        int minAge = editedSetting.minAge;
        if (minAge == 13) {
            minAge = -1;

        }
        int maxAge = editedSetting.maxAge;
        if (maxAge == 55) {
            maxAge = -1;

        }
        Map<String, Object> map = new HashMap<>();
        map.put("uid", UserManager.getInstance().getCurrentUser().uid);
        map.put("settingFlag", 1);
        map.put("pauseAccount", 1);
        map.put("hideMe", editedSetting.hideMe);
        map.put("showMeGender", editedSetting.showMeGender);
        map.put("autoLoading", editedSetting.loadImageNonWifi);
        map.put("maxDistance", distance);
        map.put("minAge", minAge);
        map.put("maxAge", maxAge);
        // pauseAccount ends up matching hideMe: 1 when hidden, 0 otherwise.
        if(editedSetting.hideMe) {
            map.put("pauseAccount", 1);
        } else {
            map.put("pauseAccount", 0);
        }

        String url = UserManager.buildApiUrl(String.format(Locale.ENGLISH, "/user/%s/settings", UserManager.getInstance().getCurrentUser().uid));
        ServerApiFactory.getApi().updateUserSettings(UserManager.getInstance().getCurrentUser().uid, map, UserManager.getInstance().getCurrentUser().uid, url).enqueue(new ResponseCallback<BaseResponseModel<Boolean>>() {
            @Override
            protected void onSuccess(BaseResponseModel<Boolean> model) {
                if (isFinishing()) return;
                // savedSetting is not updated, so the refresh flag in finishWithResult stays true
                // and the caller learns the settings changed.
                editedSetting.mPauseAccount =  editedSetting.hideMe ? 1 : 0;
                ChallengePrefs.saveUserSettingConfig(SettingActivity.this, editedSetting);
                finishWithResult(false);
            }

            @Override
            protected void onOtherCode(BaseResponseModel<Boolean> model) {
                if (isFinishing()) return;
                // Code 301 logs out, as it does for the fetch; any other code offers a retry.
                if (model.code == 301) {
                    logout();
                    return;
                }

                DialogUtils.showConfirmDialog(SettingActivity.this, DisplayUtils.getString(SettingActivity.this, R.string.toast_network_error_and_retry),
                        DisplayUtils.getString(SettingActivity.this, R.string.text_dialog_cancel),
                        DisplayUtils.getString(SettingActivity.this, R.string.text_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Cancel leaves without saving the edits to the cache, while OK
                                // calls uploadSettings again.
                                finishWithResult(false);
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                uploadSettings();
                            }
                        });
            }

            @Override
            protected void onFail(int code, String msg) {
                if (isFinishing()) return;
                DialogUtils.showConfirmDialog(SettingActivity.this, DisplayUtils.getString(SettingActivity.this, R.string.toast_network_error_and_retry),
                        DisplayUtils.getString(SettingActivity.this, R.string.text_dialog_cancel),
                        DisplayUtils.getString(SettingActivity.this, R.string.text_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                finishWithResult(false);
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                uploadSettings();
                            }
                        });
            }

            @Override
            protected void onAfter() {
                if (isFinishing()) return;
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.cancel();
                }
            }
        });
    }

    /**
     * With changes, uploadSettings takes over and closes the screen when it succeeds; without
     * changes, the screen closes straight away.
     */
    @Override
    public void onBackPressed() {
        if (hasSettingsChanged()) {
            uploadSettings();
        } else {
            // When opened from the delete-account flow, the home page is opened with that source
            // marker before this screen closes.
            if (fromDeleteAccount) {
                Router.getInstance().build("challenge/vote/homepage")
                        .putExtra("start_match_from", "start_match_from_delete_account")
                        .exec(this);
                super.onBackPressed();
            } else
                finishWithResult(false);
        }
    }

    /**
     * The dialog starts on the current edited gender, and a choice only changes editedSetting and
     * the label; codes outside 0 to 2 are ignored.
     */
    private void showGenderDialog() {
        DialogUtils.showGenderDialog(this, new DialogUtils.GenderListener() {
            @Override
            public void onGenderSelected(int gender) {
                switch (gender) {
                    case 0:
                        genderText.setText(R.string.sc_text_setting_gender_both);
                        editedSetting.showMeGender = 0;
                        break;
                    case 1:
                        genderText.setText(R.string.sc_text_setting_gender_male);
                        editedSetting.showMeGender = 1;
                        break;
                    case 2:
                        genderText.setText(R.string.sc_text_setting_gender_female);
                        editedSetting.showMeGender = 2;
                        break;
                }
            }
        }, editedSetting.showMeGender, true).show();
    }

    private void openTermsOfService() {
        // Repeated fast taps are dropped so the web page opens only once.
        if (ClickUtils.isFastClick()) return;

        String text = this.getResources().getString(this.getResources().getIdentifier("str_login_privacypolicy_termsofuse", "string", this.getPackageName()));
        String url = "http://res.appmaker.example/aboutus/src/Service.html";
        // The web activity reads its title from "text" and the page address from "http".
        Bundle bundle = new Bundle();
        bundle.putString("text", text);
        bundle.putString("http", url);
        Intent intent = new Intent(this, ScSettingWebActivity.class);
        intent.putExtras(bundle);
        // Request code 0 reaches the last branch of onActivityResult, which only acts if the login
        // dialog is showing.
        startActivityForResult(intent, 0);
    }

    private void openPrivacyPolicy() {
        if (ClickUtils.isFastClick()) return;
        String text = this.getResources().getString(this.getResources().getIdentifier("str_login_privacypolicy_privacypolicye", "string", this.getPackageName()));
        String url;
        // The privacy page chosen depends on whether the app runs in the selfie context.
        if (PackageHelper.isSelfieContext(this)) {
            url = "http://res.appmaker.example/aboutus/src/policy.html";
        } else {
            url = "http://res.appmaker.example/aboutus/src/policy.chat.html";
        }
        Bundle bundle = new Bundle();
        bundle.putString("text", text);
        bundle.putString("http", url);
        Intent intent = new Intent(this, ScSettingWebActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, 0);
    }

    private void onLoginButtonClick() {
        // Logged-out users in the snap package log in through an in-place dialog, and others go to
        // the full login page for a result.
        if (UserManager.getInstance().getCurrentUser() == null) {
            if (PackageHelper.isSnapPackage()) {
                loginDialog = new LoginInMenuDialog(this, new LoginInMenuDialog.DismissListener() {
                    @Override
                    public void onDismiss() {
                        // After the dialog closes, initData runs again so the screen shows the new
                        // login state and loads that user's settings.
                        initData();
                        GoldTaskManager.refreshGoldAmount(null);
                    }
                });
                loginDialog.setSourceName("setting");
                loginDialog.show();
            } else {
                BaseLoginActivity.ActivityBundleInfo bundleInfo = new BaseLoginActivity.ActivityBundleInfo();
                bundleInfo.jumpToMatch = false;
                bundleInfo.fromPage = "logout";
                ActivityLauncher.startActivityForResult(this, LoginActivity.class, bundleInfo, REQUEST_CODE_JUMP_TO_LOGIN);
            }
        } else {
            if (isFinishing()) return;
            // A logged-in user must confirm before logout; cancel does nothing.
            DialogUtils.showConfirmMessageDialog(this,
                    DisplayUtils.getString(this, R.string.sc_dialog_setting_are_you_sure_log_out),
                    null, null,
                    new DialogUtils.ConfirmListener() {
                        @Override
                        public void onConfirmClick() {
                            logout();
                        }

                        @Override
                        public void onCancelClick() {
                        }
                    }).show();
        }
    }

    /**
     * The user session and the stored profile-update state are cleared, then the screen closes
     * with logout=true so the caller can react.
     */
    private void logout() {
        UserManager.getInstance().logout(this);
        ChallengeRouter.clearUserProfileUpdate(getApplicationContext());
        finishWithResult(true);
    }

    private void deleteAccount() {
        ChallengeSdk.trackEvent("setting_delete_account_click");
        DialogUtils.showAlertDialog(this, getString(R.string.sc_text_setting_delete_account), getString(R.string.sc_dialog_setting_delete_account_undone),
                getString(R.string.sc_dialog_setting_delete_account_undone_button_cancel),
                getString(R.string.sc_dialog_setting_delete_account_undone_button_delete_account),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Request code 1 brings the pause-account result back to onActivityResult.
                        Router.getInstance().build("challenge/setting/pause_account").exec(SettingActivity.this, 1);
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // result of the pause account page
        if (requestCode == 1) {
            if (resultCode == 1) {
                // Both copies get the same pause and hide values, so the change is not detected as
                // an edit.
                editedSetting.mPauseAccount = 1;
                editedSetting.hideMe = true;
                savedSetting.mPauseAccount = editedSetting.mPauseAccount;
                savedSetting.hideMe = true;
                refreshViews();
                // Goes to the home page on its first tab and closes this screen without a result
                // intent.
                Router.getInstance().build("challenge/vote/homepage")
                        .putExtra("tabIndex", 0)
                        .exec(this);
                finish();
            } else if (resultCode == 2) {
                // The challenge init state is cleared before logout, which then finishes with
                // logout=true.
                UserManager.getInstance().clearChallengeInit();
                logout();
            }
        } else if (requestCode == REQUEST_CODE_JUMP_TO_LOGIN) {
            initData();
        } else {
            if (loginDialog != null && loginDialog.isShowing()) {
                loginDialog.handleActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * super.onBackPressed skips this class's onBackPressed, so finishing does not trigger the
     * change check and upload again.
     */
    private void finishWithResult(boolean logout) {
        Intent result = new Intent();
        result.putExtra("logout", logout);
        // True when edits were made, including uploaded ones, since a successful upload leaves
        // savedSetting unchanged.
        result.putExtra("refresh", hasSettingsChanged());
        setResult(Activity.RESULT_OK, result);
        super.onBackPressed();
    }

    /**
     * False while logged out or before loadSettings has created both copies; otherwise it compares
     * them with the config's equals.
     */
    private boolean hasSettingsChanged() {
        return UserManager.getInstance().getCurrentUser() != null &&
                editedSetting != null && savedSetting != null && (!editedSetting.equals(savedSetting));
    }

    /**
     * Looks the string up by name at runtime; a name not found gives id 0, and getString then
     * throws Resources.NotFoundException.
     */
    private String getStringByName(String key) {
        return this.getResources().getString(this.getResources().getIdentifier(key, "string", this.getPackageName()));
    }
}
