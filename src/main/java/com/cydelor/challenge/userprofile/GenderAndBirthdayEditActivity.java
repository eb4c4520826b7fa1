/*
 * Lets the signed-in user set gender and birthday on a clone of the current user, then sends that
 * clone to the server. Taps on the gender images and changes in the embedded date picker write
 * into the clone. Each change re-runs initData, so the continue button stays enabled only while
 * UserManager judges the clone valid. Continue calls UserService.updateUserInfo behind a progress
 * dialog: success finishes with RESULT_OK and logs a completion event, while a 301 failure opens
 * the login screen.
 */
package com.cydelor.challenge.userprofile;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydelor.challenge.R;
import com.cydelor.challenge.ChallengeSdk;
import com.cydelor.challenge.base.ActivityLauncher;
import com.cydelor.challenge.base.BaseActivity;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.login.BaseLoginActivity;
import com.cydelor.challenge.login.LoginActivity;
import com.cydelor.challenge.server.UserService;
import com.cydelor.challenge.user.UserBaseInfo;
import com.cydelor.challenge.user.UserProfileInfo;
import com.cydelor.challenge.util.AppConfig;
import com.cydelor.challenge.util.AppUtils;
import com.cydelor.challenge.util.ChatTimeUtils;
import com.cydelor.challenge.util.DialogUtils;
import com.cydelor.challenge.widget.picker.builder.PickerBuilder;
import com.cydelor.challenge.widget.picker.listener.CustomLayoutListener;
import com.cydelor.challenge.widget.picker.listener.OnTimeChangeListener;
import com.cydelor.challenge.widget.picker.view.DatePicker;
import com.cydelor.challenge.widget.wheelview.view.WheelView;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class GenderAndBirthdayEditActivity extends BaseActivity {

    /**
     * Working copy of the current user. All edits in this screen go to this clone, never to the
     * object UserManager returns.
     */
    private UserBaseInfo userInfo;

    private ImageView femaleImage;
    private ImageView maleImage;
    private TextView femaleText;
    private TextView maleText;

    private TextView continueButton;
    private FrameLayout pickerContainer;

    private DatePicker timePicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The current user may be null here, in which case userInfo stays null and the picker
        // listener checks for that.
        UserBaseInfo userBaseInfo = UserManager.getInstance().getCurrentUser();
        if (null != userBaseInfo) {
            userInfo = userBaseInfo.clone();
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected boolean isValidIntent() {
        // The screen is usable only while a current user exists.
        return UserManager.getInstance().getCurrentUser() != null;
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_gender_and_birthday_edit);
    }

    @Override
    protected void initViews() {
        if (isMarshmallowOrLater()) {
            applyTopPadding(findViewById(R.id.ll_title_bar));
        }
        findViewById(R.id.iv_title_bar_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ((TextView) findViewById(R.id.tv_title_bar_center)).setText(R.string.sc_text_complete_profile);
        findViewById(R.id.iv_title_bar_right).setVisibility(View.GONE);

        maleImage = findViewById(R.id.iv_male);
        femaleImage = findViewById(R.id.iv_female);
        maleText = findViewById(R.id.tv_profile_gender_male);
        femaleText = findViewById(R.id.tv_profile_gender_female);
        continueButton = findViewById(R.id.tv_continue);
        pickerContainer = findViewById(R.id.fl_birthday_edit_picker);

        // The initial highlight comes from the current user's gender, which matches the clone's at
        // this point.
        UserBaseInfo userInfo = UserManager.getInstance().getCurrentUser();
        if (null != userInfo){
            selectGender(userInfo.gender);
        }

        // The picker must be built before show is called, because setupPicker is what assigns
        // timePicker.
        setupPicker();
        timePicker.show();

        maleImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectMale();
            }
        });
        femaleImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectFemale();
            }
        });
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitProfile();
            }
        });
    }

    // 1 = male, 2 = female
    private void selectGender(int genderType){
        // Any other value, such as 0, leaves both options unselected.
        boolean isMale = (genderType == 1);
        boolean isFemale = (genderType == 2);

        maleImage.setSelected(isMale);
        maleText.setSelected(isMale);
        femaleImage.setSelected(isFemale);
        femaleText.setSelected(isFemale);
    }

    @Override
    protected void initData() {
        // This runs again after every gender or date change, so the button state always follows
        // the latest edit.
        boolean canContinue = UserManager.getInstance().isValidUser(userInfo);
        continueButton.setEnabled(canContinue);
    }

    private void setupPicker() {
        Calendar selectedDate = Calendar.getInstance();
        Calendar startDate = AppConfig.BirthdayConfig.getDefaultBirthday();
        Calendar endDate = AppConfig.BirthdayConfig.getMaxBirthday();

        // Long.MIN_VALUE in birthTime marks a birthday that has not been set. In that case the
        // picker opens three years before maxBirthYear, on the configured default month and day,
        // and Calendar.set reads that month as zero-based.
        if (null != userInfo && userInfo.birthTime != Long.MIN_VALUE) {
            selectedDate.setTime(new Date(userInfo.birthTime));
        } else {
            selectedDate.set(
                    AppConfig.BirthdayConfig.maxBirthYear - 3,
                    AppConfig.BirthdayConfig.defaultMonth,
                    AppConfig.BirthdayConfig.defaultDay
            );
        }

        // The six type flags show only the first three wheels and hide the other three. Labels,
        // divider and background are blanked, and the picker is drawn inside pickerContainer,
        // limited to the configured birthday range.
        timePicker = new PickerBuilder(this, null)
                .setCustomLayout(R.layout.pickerview_custom_time, new CustomLayoutListener() {
                    @Override public void onCustomLayout(View v) {}})
                .setType(new boolean[]{true, true, true, false, false, false})
                .setLabel("", "", "", "", "", "")
                .setDividerColor(0)
                .setDividerType(WheelView.DividerType.NONE)
                .setContentTextSize(18)
                .setTextColorCenter(Color.parseColor("#FF333333"))
                .setCyclic(false)
                .setDate(selectedDate)
                .setRangeDate(startDate, endDate)
                .setDecorView(pickerContainer)
                .setBgColor(0).setOutsideColor(0)
                .setOutsideCancelable(false).setCenterLabel(true)
                .setOnTimeChangeListener(new OnTimeChangeListener() {
                    @Override
                    public void onTimeChanged(Date date) {
                        // Each change on the wheels updates both the birth time and the age
                        // derived from it, then re-checks validity.
                        if (null != userInfo) {
                            userInfo.birthTime = date.getTime();
                            userInfo.age = AppUtils.getAge(date.getTime());
                        }
                        initData();
                    }
                })
                .build();
        // The back key does not dismiss the picker.
        timePicker.setKeyBackCancelable(false);
    }

    private void selectFemale() {
        if (null == userInfo){
            onBackPressed();
        }
        // 2 stands for female, following the mapping in selectGender. The highlight and the
        // continue button are then refreshed from the clone.
        userInfo.gender = 2;
        selectGender(userInfo.gender);
        initData();
    }

    private void selectMale() {
        if (null == userInfo){
            onBackPressed();
        }
        userInfo.gender = 1;
        selectGender(userInfo.gender);
        initData();
    }

    private void submitProfile() {
        // Submission stops when the clone is invalid or when checkNetworkAndToast returns true.
        if (!UserManager.getInstance().isValidUser(userInfo) || ChatTimeUtils.checkNetworkAndToast(this)) {
            return;
        }
        // The button stays disabled while the request runs, which blocks a second submit, and is
        // enabled again only on failure.
        continueButton.setEnabled(false);
        final Dialog dialog = DialogUtils.createBaseDialog(this);
        dialog.show();
        UserService.updateUserInfo(userInfo, new UserService.UserInfoCallback() {
            @Override
            public void onSuccess(UserBaseInfo userBaseInfo, UserProfileInfo profileInfo) {
                // If the activity is already finishing, the callback does nothing, and the dialog
                // is not touched.
                if (isFinishing()) {
                    return;
                }
                DialogUtils.dismissQuietly(dialog);
                showToast(getString(R.string.sc_toast_complete_profile_successfully));
                // The caller receives RESULT_OK, and the completion event is tagged as the gender
                // step.
                setResult(RESULT_OK);
                finishWithoutAnimation();
                Map<String, String> extra = new HashMap<>();
                extra.put("complete_profile_type", "complete_profile_gender");
                ChallengeSdk.trackEventMap("event_id_complete_profile_end", extra);
            }

            @Override
            public void onFailure(int code, String error) {
                DialogUtils.dismissQuietly(dialog);
                showToast(getString(R.string.sc_toast_feedback_submit_failed));
                continueButton.setEnabled(true);

                switch (code) {
                    // invalid token
                    case 301:
                        // For a 301 code the login screen opens with jumpToMatch false and
                        // fromPage set to invalid. This screen itself is not finished.
                        BaseLoginActivity.ActivityBundleInfo info = new BaseLoginActivity.ActivityBundleInfo();
                        info.jumpToMatch = false;
                        info.fromPage = "invalid";
                        ActivityLauncher.startActivity(GenderAndBirthdayEditActivity.this,
                                LoginActivity.class, info);
                        break;
                    default:
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (null != timePicker) {
            // The picker is dismissed when the activity goes away.
            timePicker.dismiss();
        }

        super.onDestroy();
    }
}
