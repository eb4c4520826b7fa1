/*
 * Shows the outcome of a daily sign-in as a dialog-styled activity. start and startWithSource put
 * a SignInModel under "data" and, optionally, a source int under "from". initLayout reads both,
 * and initViews binds the seven day layouts and three buttons. onResume uses those fields, so both
 * must have run first. On the first resume only, onResume logs events, shows the reward and paints
 * the seven-day strip from the model's count and config. Each button ends with onBackPressed, and
 * finish plays the exit animation.
 */
package com.cydelor.challenge.gold;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydelor.challenge.R;
import com.cydelor.challenge.ChallengeSdk;
import com.cydelor.challenge.base.BaseActivity;
import com.cydelor.challenge.util.DialogUtils;
import com.cydelor.challenge.util.GoldTaskManager;
import com.cydelor.challenge.util.AppUtils;
import com.cydelor.common.network.NetworkHolder;

/****************************
 * 每日签到界面
 ****************************/

public class SignInDialog extends BaseActivity {
    private ViewGroup[] signDayLayouts;
    /**
     * Stays -1 when the intent has no "from" extra; a value of 1 forces the OK-only layout in
     * onResume.
     */
    private int fromSource = -1;
    private TextView moreCoinsButton;
    private TextView laterButton;
    private TextView okButton;
    private TextView signInDaysText;
    private SignInModel signInModel;
    private boolean shown;

    @Override
    protected void initLayout() {
        setContentView(R.layout.dialog_sign_in);
        overridePendingTransition(R.anim.anim_dialog_enter, 0);
        AppUtils.setTranslucentStatusBar(this);
        // onResume reads this without a null check, so launches should go through start or
        // startWithSource, which always put a model under "data".
        signInModel = (SignInModel) getIntent().getSerializableExtra("data");
        fromSource = getIntent().getIntExtra("from", -1);
    }

    @Override
    protected boolean isStatusBarPadded() {
        return false;
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initViews() {
        // Array index i is day i+1. onResume indexes this array with config's indices, so config
        // must not have more than seven entries.
        signDayLayouts = new ViewGroup[] {(ViewGroup) findViewById(R.id.rl_sign_1_day),
                (ViewGroup) findViewById(R.id.rl_sign_2_day), (ViewGroup) findViewById(R.id.rl_sign_3_day),
                (ViewGroup) findViewById(R.id.rl_sign_4_day), (ViewGroup) findViewById(R.id.rl_sign_5_day),
                (ViewGroup) findViewById(R.id.rl_sign_6_day),
                (ViewGroup) findViewById(R.id.rl_sign_7_day) };
        moreCoinsButton = findViewById(R.id.btn_more_coins);
        laterButton = findViewById(R.id.btn_later);
        okButton = findViewById(R.id.btn_ok);
        signInDaysText = findViewById(R.id.tv_sign_in_days);
        setClickListeners();
    }

    private void setClickListeners() {
        moreCoinsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logs the click, opens the gold page with a "sign_in" source, then closes this
                // dialog.
                ChallengeSdk.trackEventWithExtras("social_dialog_coins_first_click", "sign_in_click","more_coins");
                ChallengeSdk.openGoldPage(NetworkHolder.getContext(),"sign_in");
                SignInDialog.this.onBackPressed();
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SignInDialog.this.onBackPressed();
            }
        });
        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same event name as the more-coins button, told apart only by the "cancel" extra.
                ChallengeSdk.trackEventWithExtras("social_dialog_coins_first_click", "sign_in_click","cancel");
                SignInDialog.this.onBackPressed();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // This block runs once per instance, so the event, reward message and gold refresh are
        // not repeated when the activity comes back to the foreground.
        if (shown) {
            return;
        }
        shown = true;
        ChallengeSdk.trackEventWithExtras("social_dialog_coins_pv", "day",String.valueOf(signInModel.count));
        // When ifDuplicate is true the user already signed today, so the reward toast and gold
        // refresh are skipped. The cast drops fractions, so a reward of 30.0 shows as "30".
        if (!signInModel.ifDuplicate) {
            DialogUtils.showLottieMessage(NetworkHolder.getContext(), String.valueOf((long) signInModel.reward));
            GoldTaskManager.refreshGoldAmount(null);
        }
        // The two-button first-sign-in layout needs both mIsFirst and a source other than 1. For
        // example, startWithSource(..., 1) with mIsFirst true still gets the single OK button.
        if (signInModel.mIsFirst&&fromSource!=1) {
            laterButton.setVisibility(View.VISIBLE);
            moreCoinsButton.setVisibility(View.VISIBLE);
            okButton.setVisibility(View.GONE);
            signInDaysText.setText(getString(R.string.sc_dialog_coins_check_in_1_successfully));
            ChallengeSdk.trackEvent("social_dialog_coins_first_pv");
        } else {
            okButton.setVisibility(View.VISIBLE);
            laterButton.setVisibility(View.GONE);
            moreCoinsButton.setVisibility(View.GONE);
            signInDaysText.setText(String.format(getString(R.string.sc_dialog_coins_check_in_xx_successfully), String.valueOf(signInModel.count)));
        }
        // Days below count are painted as signed and the rest as unsigned. With count = 3, indices
        // 0 to 2 get pink lines and the signed icon, index 2 also gets the check mark, and indices
        // 3 to 6 take the unsigned branch.
        for (int i = 0; i < signInModel.config.length; i++) {
            View leftLine = signDayLayouts[i].findViewById(R.id.view_left_line);
            View rightLine = signDayLayouts[i].findViewById(R.id.view_right_line);
            ImageView unsignIcon = (ImageView) signDayLayouts[i].findViewById(R.id.iv_unsign_in);
            ImageView smallIcon = (ImageView) signDayLayouts[i].findViewById(R.id.iv_small_sign_in_icon);
            TextView goldQty = (TextView) signDayLayouts[i].findViewById(R.id.tv_gold_qty);
            ImageView okIcon = (ImageView) signDayLayouts[i].findViewById(R.id.iv_sign_in_ok);
            goldQty.setText(String.valueOf(signInModel.config[i]));
            // The first circle has no left neighbour, so its left line is hidden. Its right line
            // is pink even when count is 0.
            if (i == 0) {
                leftLine.setVisibility(View.INVISIBLE);
                rightLine.setBackgroundColor(NetworkHolder.getContext().getResources()
                        .getColor(R.color.sign_in_pink_line));
            }
            // portion of circles whose signed already.
            if (i < signInModel.count) {
                leftLine.setBackgroundColor(NetworkHolder.getContext().getResources()
                        .getColor(R.color.sign_in_pink_line));
                // The last circle's right line keeps its layout colour.
                if (i < signDayLayouts.length - 1) {
                    rightLine.setBackgroundColor(NetworkHolder.getContext().getResources()
                            .getColor(R.color.sign_in_pink_line));
                }
                smallIcon.setImageResource(R.drawable.icon_gold_signed_in);
                goldQty.setTextColor(NetworkHolder.getContext().getResources().getColor(R.color.sign_in_gray_line));
                // count - 1 is the index of the most recently signed day.
                if (i == signInModel.count - 1) {
                    // notification that now is showing which circle was signed just now.
                    if (!signInModel.ifDuplicate) {//duplicate is true means already signed.
                        //show ok icon with animation for circle which was signed just now.
                        okIcon.setVisibility(View.VISIBLE);
                        // Alpha is on a 0 to 255 scale, so 100 makes the check background partly
                        // see-through. Every signed day gets the same value.
                        okIcon.getBackground().setAlpha(100);
                        // Grows the check mark from nothing to full size over 300 ms, after a 100
                        // ms delay.
                        ObjectAnimator enlargeAnim = ObjectAnimator.ofPropertyValuesHolder(okIcon,
                                PropertyValuesHolder.ofFloat("scaleX", 0.0f, 1f),
                                PropertyValuesHolder.ofFloat("scaleY", 0.0f, 1f));
                        enlargeAnim.setDuration(300).setStartDelay(100);
                        enlargeAnim.start();
                    } else {
                        okIcon.setVisibility(View.VISIBLE);
                        okIcon.getBackground().setAlpha(100);
                    }

                } else {
                    okIcon.setVisibility(View.VISIBLE);
                    okIcon.getBackground().setAlpha(100);
                }
            }
            // portion of gray circles whose isn't signed.
            else {
                // This matches only when i == count, the first unsigned day. Its left line turns
                // pink to join the last signed circle, so with count = 3 only index 3 is pink, and
                // indices 4 to 6 fall to the gray branch.
                if (i - 1 >= 0 && i - 1 < signInModel.count) {
                    signDayLayouts[i].findViewById(R.id.view_left_line).setBackgroundColor(
                            NetworkHolder.getContext().getResources().getColor(R.color.sign_in_pink_line));
                } else if (i + 1 < signDayLayouts.length && i < signInModel.count) {
                    signDayLayouts[i + 1].findViewById(R.id.view_left_line).setBackgroundColor(
                            NetworkHolder.getContext().getResources().getColor(R.color.sign_in_pink_line));
                } else {
                    // With count = 0, index 0 lands here and turns gray, but that line was already
                    // made invisible above.
                    leftLine.setBackgroundColor(NetworkHolder.getContext().getResources()
                            .getColor(R.color.sign_in_gray_line));
                }
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish so the dialog leaves with its own exit animation, not the
        // default one.
        overridePendingTransition(0, R.anim.anim_dialog_exit);
    }

    /**
     * Passes no "from" extra, so fromSource stays -1 and first sign-ins get the two-button layout.
     */
    public static void start(Activity activity, SignInModel model) {
        Intent intent = new Intent(activity, SignInDialog.class);
        intent.putExtra("data", model);
        activity.startActivity(intent);
    }

    /**
     * Passing 1 for from suppresses the first-sign-in layout.
     */
    public static void startWithSource(Activity activity, SignInModel model,int from) {
        Intent intent = new Intent(activity, SignInDialog.class);
        intent.putExtra("data", model);
        intent.putExtra("from", from);
        activity.startActivity(intent);
    }
}
