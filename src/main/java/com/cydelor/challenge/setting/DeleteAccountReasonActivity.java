/*
 * Collects why the user wants to delete their account, then runs a chain of dialogs before sending
 * the delete request. The reason list and a list of alternative apps are built as model objects in
 * onCreate and drawn as rows that are fully rebuilt after each tap, each list keeping at most one
 * selection. Submitting maps the chosen reason, or typed free text when none is chosen, to one of
 * two dialogs: a helper dialog whose second button opens help, feedback or settings, or a list of
 * alternative apps. Continuing toward deletion passes a risk dialog and a final confirmation
 * before deleteAccount posts the request. Leaving through the risk or final dialog, submitting an
 * alternative app, or returning from help or feedback opens the match screen and finishes this
 * one.
 */
package com.cydelor.challenge.setting;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydelor.challenge.R;
import com.cydelor.challenge.ChallengeSdk;
import com.cydelor.challenge.base.ActivityLauncher;
import com.cydelor.challenge.base.BaseActivity;
import com.cydelor.challenge.base.ResponseCallback;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.help.HelpActivity;
import com.cydelor.challenge.server.ServerApiFactory;
import com.cydelor.challenge.server.response.BaseResponseModel;
import com.cydelor.challenge.user.UserBaseInfo;
import com.cydelor.challenge.util.AppUtils;
import com.cydelor.challenge.util.ChatTimeUtils;
import com.cydelor.challenge.util.DialogUtils;
import com.cydelor.challenge.vote.MatchActivity;
import com.cydelor.challenge.widget.ObservableScrollView;
import com.cydelor.common.network.TimeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The reason and app models, the free-text flag and dialogType are read and written by row
 * listeners, dialog callbacks and the submit button, so each rebuild must leave them in step with
 * the views.
 */
public class DeleteAccountReasonActivity extends BaseActivity {

    private ImageView backButton;
    private ObservableScrollView scrollContainer;

    private TextView submitButton;
    private LinearLayout reasonContainer;
    private List<DeleteAccountReason> reasons;
    private List<PreferOtherAppItem> preferOtherApps;
    private UserBaseInfo userInfo;

    private boolean scrollPending;
    private Dialog loadingDialog;

    /**
     * Array order defines each reason's index, which showSelectedReasonDialog switches on as cases
     * 0 to 10. The last entry, index 11, is the only one built with a free-text field, so adding
     * or reordering entries shifts those case numbers.
     */
    private int[] reasonTextIds = new int[]{
            R.string.sc_text_setting_delete_account_how_to_use,
            R.string.sc_text_setting_delete_account_no_one,
            R.string.sc_text_setting_delete_account_not_getting,
            R.string.sc_text_setting_delete_account_crashes,
            R.string.sc_text_setting_delete_account_no_feature,
            R.string.sc_text_setting_delete_account_matches_gone,
            R.string.sc_text_setting_delete_account_message_gone,
            R.string.sc_text_setting_delete_account_met_lover,
            R.string.sc_text_setting_delete_account_dont_like,
            R.string.sc_text_setting_delete_account_prefer_other,
            R.string.sc_text_setting_delete_account_dont_want_shown,
            R.string.sc_text_setting_delete_account_others
    };
    /**
     * Each app's position here is also its index, which onPreferOtherConfirm uses to look the
     * label up again for the analytics event.
     */
    private int[] preferOtherTextIds = new int[]{
            R.string.sc_text_setting_delete_account_prefer_other_tinder,
            R.string.sc_text_setting_delete_account_prefer_other_hot_or_not,
            R.string.sc_text_setting_delete_account_prefer_other_bumble,
            R.string.sc_text_setting_delete_account_prefer_other_hago,
            R.string.sc_text_setting_delete_account_prefer_other_live_chat,
            R.string.sc_text_setting_delete_account_prefer_other_badoo,
            R.string.sc_text_setting_delete_account_prefer_other_okcupid,
            R.string.sc_text_setting_delete_account_prefer_other_meetme,
            R.string.sc_text_setting_delete_account_prefer_other_jaumo,
            R.string.sc_text_setting_delete_account_prefer_other_zoosk
    };

    /**
     * Sentinel returned by both selection lookups when nothing is selected.
     */
    private final int noSelection = -1;

    private boolean reasonTextEmpty = true; // "other" reason text empty
    // 0 help center, 1 feedback, 2 prefer other app, 3 settings
    private int dialogType = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The models are built from string resources before super.onCreate runs. Each reason's
        // index equals its list position, and with 12 ids only i == 11 gets withInput true.
        reasons = new ArrayList<>();
        for (int i = 0; i < reasonTextIds.length; i++) {
            reasons.add(new DeleteAccountReason(
                    getString(reasonTextIds[i]),
                    i == (reasonTextIds.length - 1),
                    i));
        }

        preferOtherApps = new ArrayList<>();
        for (int i = 0; i < preferOtherTextIds.length; i++) {
            preferOtherApps.add(new PreferOtherAppItem(
                    getString(preferOtherTextIds[i]),
                    i));
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_delete_account_reason);
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initViews() {
        if (isMarshmallowOrLater()) {
            applyTopPadding(findViewById(R.id.ll_title_bar));
        }
        // Created once here and reused for every delete request; deleteAccount refuses to run once
        // onDestroy has set it to null.
        loadingDialog = DialogUtils.createBaseDialog(this);

        //Title bar
        backButton = findViewById(R.id.iv_title_bar_left);
        TextView tvTitle = findViewById(R.id.tv_title_bar_center);
        tvTitle.setText(getString(R.string.sc_text_setting_delete_account));
        findViewById(R.id.iv_title_bar_right).setVisibility(View.GONE);

        scrollContainer = findViewById(R.id.sc_delete_account_container);

        // Read once; deleteAccount uses this snapshot and does nothing if it was null.
        userInfo = UserManager.getInstance().getCurrentUser();

        reasonContainer = findViewById(R.id.ll_delete_reason_item);
        submitButton = findViewById(R.id.tv_delete_reason_submit);

        populateReasonItems();

        bindListeners();
    }

    /**
     * Discards and re-inflates every row from the reason models, so the row views always reflect
     * each reason's selected flag. Child j of the container therefore matches reasons.get(j),
     * which the free-text click handler relies on. Each rebuild also sets reason.reason to the
     * option text when selected and to empty otherwise.
     */
    private void populateReasonItems() {
        reasonContainer.removeAllViews();
        for (int i = 0; i < reasons.size(); i++) {
            final DeleteAccountReason reason = reasons.get(i);
            final View item = LayoutInflater.from(this).inflate(R.layout.sc_item_delete_reason, reasonContainer, false);

            // add click listener
            if (!reason.withInput) {
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (reasonTextEmpty) {
                            toggleReason(reason.index);
                            populateReasonItems();
                        }
                    }
                });
            }

            TextView tvReason = item.findViewById(R.id.tv_item_reason);
            ImageView ivCheck = item.findViewById(R.id.iv_item_check);
            final EditText etOtherReason = item.findViewById(R.id.edt_item_other_reason);

            if (reason.selected) {
                tvReason.setTypeface(null, Typeface.BOLD);
                ivCheck.setVisibility(View.VISIBLE);
                // The selected row's label becomes its submitted text, which showFinalDeleteDialog
                // reads later.
                reason.reason = reason.option;
            } else {
                tvReason.setTypeface(null, Typeface.NORMAL);
                ivCheck.setVisibility(View.GONE);
                reason.reason = "";
            }

            tvReason.setText(reason.option);
            etOtherReason.setVisibility(reason.withInput ? View.VISIBLE : View.GONE);

            etOtherReason.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping an empty free-text field clears every selection so the typed text
                    // becomes the only reason; a non-empty field keeps the current state.
                    String etContent = etOtherReason.getText().toString();
                    if (etContent.isEmpty()) {
                        // deselect all reasons
                        for (int j = 0; j < reasons.size(); j++) {
                            reasons.get(j).selected = false;
                            reasons.get(j).reason = "";

                            // Rows are updated in place instead of rebuilt, because a rebuild
                            // would replace this EditText. Indexing by j works because
                            // populateReasonItems adds one row per reason, in order.
                            View reasonItem = reasonContainer.getChildAt(j);
                            TextView tvItemReason = reasonItem.findViewById(R.id.tv_item_reason);
                            tvItemReason.setTypeface(null, Typeface.NORMAL);

                            ImageView ivItemCheck = reasonItem.findViewById(R.id.iv_item_check);
                            ivItemCheck.setVisibility(View.GONE);
                        }

                        updateSubmitColor();

                        etOtherReason.setFocusable(true);
                        etOtherReason.setFocusableInTouchMode(true);
                        etOtherReason.requestFocus();

                        // set scroll pending flag
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                scrollPending = true;
                            }
                        }, 500);
                    }
                }
            });

            etOtherReason.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // The text is trimmed, so input of only spaces counts as empty: "  " becomes
                    // "", which keeps reasonTextEmpty true and the submit colour inactive.
                    String input = editable.toString().trim();
                    reason.reason = input;
                    reasonTextEmpty = reason.reason.isEmpty();
                    updateSubmitColor();
                }
            });

            reasonContainer.addView(item);
        }
    }

    /**
     * Rebuilds the app rows inside the dialog's container on every tap, like populateReasonItems.
     * A row click toggles the model and redraws, and each checkbox only mirrors item.selected.
     */
    private void renderPreferOtherApps(final LinearLayout container) {
        container.removeAllViews();

        for (int i = 0; i < preferOtherApps.size(); i++) {
            final PreferOtherAppItem item = preferOtherApps.get(i);
            View itemView = LayoutInflater.from(this).inflate(R.layout.sc_item_prefer_other_app, container, false);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    togglePreferOtherApp(item.index);
                    renderPreferOtherApps(container);
                }
            });

            TextView tvAppName = itemView.findViewById(R.id.tv_other_app_name);
            CheckBox tvSelected = itemView.findViewById(R.id.check_other_app);
            tvSelected.setChecked(item.selected);
            tvAppName.setText(item.option);
            container.addView(itemView);
        }
    }

    private void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same condition as updateSubmitColor: with no reason and no free text, the button
                // only shows a toast.
                if (getSelectedReasonIndex() == noSelection && reasonTextEmpty) {
                    showToast(getString(R.string.sc_dialog_setting_delete_account_at_least_one));
                } else {
                    showSelectedReasonDialog();
                }
            }
        });

        scrollContainer.setOnScrollChangedListener(new ObservableScrollView.OnScrollChangedListener() {
            @Override
            public void onScrollChanged(int l, int t, int oldl, int oldt) {
                // Consumes the flag armed by the free-text click, so only one scroll hides the
                // keyboard.
                if (scrollPending) {
                    //hide keyboard
                    AppUtils.hideSoftInput(DeleteAccountReasonActivity.this, DeleteAccountReasonActivity.this.getCurrentFocus());
                    scrollPending = false;
                }
            }
        });

        scrollContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Any touch-down on the scroll area hides the keyboard. Returning false lets the
                // scroll view still handle the gesture.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    scrollContainer.performClick();
                    AppUtils.hideSoftInput(DeleteAccountReasonActivity.this, DeleteAccountReasonActivity.this.getCurrentFocus());
                }
                return false;
            }
        });
    }

    /**
     * Keeps at most one reason selected: the tapped one flips and all others clear. Example: with
     * 3 selected, tapping 3 leaves none selected, and tapping 5 leaves only 5.
     */
    private void toggleReason(int position) {
        for (int i = 0; i < reasons.size(); i++) {
            DeleteAccountReason reason = reasons.get(i);
            if (i == position) {
                reason.selected = !reason.selected;
            } else {
                reason.selected = false;
            }
        }
        updateSubmitColor();
    }

    /**
     * Same single-selection toggle for the apps, without touching the submit colour.
     */
    private void togglePreferOtherApp(int position) {
        for (int i = 0; i < preferOtherApps.size(); i++) {
            PreferOtherAppItem item = preferOtherApps.get(i);
            if (i == position) {
                item.selected = !item.selected;
            } else {
                item.selected = false;
            }
        }
    }

    /**
     * Shares its greying rule with the submit click handler and is called after every selection or
     * text change.
     */
    private void updateSubmitColor() {
        int textColor = (getSelectedReasonIndex() == noSelection && reasonTextEmpty)
                ? getResources().getColor(R.color.text_color_delete_account_submit_unclickable)
                : getResources().getColor(R.color.text_color_delete_account_submit_clickable);
        submitButton.setTextColor(textColor);
    }

    /**
     * Returns the index of the first selected reason, which equals its position, or noSelection.
     */
    private int getSelectedReasonIndex() {
        int selectedIndex = noSelection;
        for (int i = 0; i < reasons.size(); i++) {
            DeleteAccountReason reason = reasons.get(i);
            if (reason.selected) {
                selectedIndex = reason.index;
                break;
            }
        }

        return selectedIndex;
    }

    private int getSelectedPreferOtherIndex() {
        int selectedIndex = noSelection;
        for (int i = 0; i < preferOtherApps.size(); i++) {
            PreferOtherAppItem item = preferOtherApps.get(i);
            if (item.selected) {
                selectedIndex = item.index;
                break;
            }
        }
        return selectedIndex;
    }

    /**
     * Maps the selected reason to the dialog texts and to a dialogType that the secondary button
     * acts on later.
     */
    private void showSelectedReasonDialog() {
        String content = "";
        String primaryText = "";
        String secondaryText = "";

        switch (getSelectedReasonIndex()) {
            case 0: // how to use
            case 1: // no one
            case 2: // not getting
                content = getString(R.string.sc_dialog_setting_delete_account_help);
                primaryText = getString(R.string.sc_dialog_setting_delete_account_help_button_delete_account);
                secondaryText = getString(R.string.sc_dialog_setting_delete_account_help_button_help_center);
                dialogType = 0;
                break;
            case 3: // crashes
                content = getString(R.string.sc_dialog_setting_delete_account_crash);
                primaryText = getString(R.string.sc_dialog_setting_delete_account_crash_button_delete_account);
                secondaryText = getString(R.string.sc_dialog_setting_delete_account_crash_button_feedback);
                dialogType = 1;
                break;
            case 4: // missing feature
                content = getString(R.string.sc_dialog_setting_delete_account_feature);
                primaryText = getString(R.string.sc_dialog_setting_delete_account_feature_button_delete_account);
                secondaryText = getString(R.string.sc_dialog_setting_delete_account_feature_button_feedback);
                dialogType = 1;
                break;
            case 5: // matches gone
            case 6: // messages gone
            case 8: // don't like
                content = getString(R.string.sc_dialog_setting_delete_account_problem);
                primaryText = getString(R.string.sc_dialog_setting_delete_account_problem_button_delete_account);
                secondaryText = getString(R.string.sc_dialog_setting_delete_account_problem_button_feedback);
                dialogType = 1;
                break;
            case 7: // met lover
                content = getString(R.string.sc_dialog_setting_delete_account_love);
                primaryText = getString(R.string.sc_dialog_setting_delete_account_love_button_delete_account);
                secondaryText = getString(R.string.sc_dialog_setting_delete_account_love_button_share_story);
                dialogType = 1;
                break;
            case 9: // prefer other app
                dialogType = 2;
                break;
            case 10: // don't want to be shown
                content = getString(R.string.sc_dialog_setting_delete_account_setting);
                primaryText = getString(R.string.sc_dialog_setting_delete_account_setting_button_delete_account);
                secondaryText = getString(R.string.sc_dialog_setting_delete_account_setting_button_settings);
                dialogType = 3;
                break;
            // Reached with noSelection when only free text was entered, and for any index above
            // 10. Example: typed text with nothing selected gives -1, which opens the help-center
            // dialog.
            default:
                content = getString(R.string.sc_dialog_setting_delete_account_help);
                primaryText = getString(R.string.sc_dialog_setting_delete_account_help_button_delete_account);
                secondaryText = getString(R.string.sc_dialog_setting_delete_account_help_button_help_center);
                dialogType = 0;
                break;
        }

        // Case 9 leaves the texts empty and opens the app list instead. For every other case, an
        // empty string resource means no dialog is shown at all.
        if (dialogType == 2) {
            showPreferOtherDialog();
        } else {
            if (TextUtils.isEmpty(content)
                    || TextUtils.isEmpty(primaryText)
                    || TextUtils.isEmpty(secondaryText)) {
                return;
            }
            showReasonDialog(content, primaryText, secondaryText);
        }
    }

    /**
     * Passes -1 in the image slot, where the risk and final dialogs pass a drawable. The primary
     * button always continues to the risk dialog; the secondary button acts on dialogType.
     */
    private void showReasonDialog(String content, String primaryText, String secondaryText) {
        DialogUtils.showDeleteAccountDialog(
                this,
                content,
                -1,
                primaryText,
                secondaryText,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showRiskDialog();
                        dialog.dismiss();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (dialogType) {
                            case 0:
                                // Request codes 0 and 1 both return through onActivityResult,
                                // which leaves for the match screen whatever the result.
                                ActivityLauncher.startActivityForResult(DeleteAccountReasonActivity.this,
                                        HelpActivity.class, new HelpActivity.ActivityBundleInfo(), 0);
                                break;
                            case 1:
                                ActivityLauncher.startActivityForResult(DeleteAccountReasonActivity.this, FeedbackActivity.class, null, 1);
                                break;
                            case 3:
                                // Settings opens with a plain startActivity and an origin extra,
                                // so no result comes back and this activity is not finished.
                                Intent intent = new Intent(DeleteAccountReasonActivity.this, SettingActivity.class);
                                intent.putExtra("from", "start_setting_from_delete_account");
                                startActivity(intent);
                                break;
                            default:
                                break;
                        }
                        dialog.dismiss();
                    }
                }
        );
    }

    /**
     * Builds the app-list dialog each time it opens. Selections live in preferOtherApps, so an app
     * chosen earlier shows as checked again when the dialog reopens.
     */
    private void showPreferOtherDialog() {
        final Dialog dialog = new Dialog(this, R.style.Theme_chat_dialog);
        dialog.setContentView(R.layout.dialog_prefer_other_app);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        LinearLayout preferContainer = dialog.findViewById(R.id.ll_delete_reason_like_other_app);
        renderPreferOtherApps(preferContainer);

        dialog.findViewById(R.id.sc_dialog_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both buttons share one handler; the boolean chooses between submit and delete.
                onPreferOtherConfirm(false, dialog);
            }
        });

        dialog.findViewById(R.id.sc_dialog_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPreferOtherConfirm(true, dialog);
            }
        });

        dialog.show();
    }

    private void onPreferOtherConfirm(boolean isSubmit, Dialog dialog) {
        // Neither button proceeds without a chosen app: the dialog stays open and a toast is
        // shown.
        if (getSelectedPreferOtherIndex() == noSelection) {
            showToast(getString(R.string.sc_text_setting_delete_account_prefer_other_at_least_one));
            return;
        }

        // The selected index equals the position in preferOtherTextIds, so the label is read again
        // from resources. The event records it under "key_submit" or "key_delete".
        String preferApp = getText(preferOtherTextIds[getSelectedPreferOtherIndex()]) + "";
        if (!TextUtils.isEmpty(preferApp)) {
            ChallengeSdk.trackEventWithExtras("setting_delete_account_prefer_other_app",
                    "key_" + (isSubmit ? "submit" : "delete"),
                    preferApp);
        }

        dialog.dismiss();
        // Submitting ends the flow at the match screen; delete continues to the risk dialog.
        if (isSubmit) {
            showToast(getString(R.string.sc_text_setting_delete_account_prefer_other_submitted));
            goToMatch();
        } else {
            showRiskDialog();
        }
    }

    /**
     * Second-to-last step: confirm leads to the final dialog, and "later" abandons deletion
     * through goToMatch.
     */
    private void showRiskDialog() {
        DialogUtils.showDeleteAccountDialog(
                this,
                getString(R.string.sc_dialog_setting_delete_account_take_risk),
                R.drawable.sc_image_delete_account_dustbin,
                getString(R.string.sc_dialog_setting_delete_account_take_risk_button_delete),
                getString(R.string.sc_dialog_setting_delete_account_take_risk_button_later),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        showFinalDeleteDialog();
                        dialogInterface.dismiss();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        goToMatch();
                    }
                }
        );
    }

    private void showFinalDeleteDialog() {
        DialogUtils.showDeleteAccountDialog(
                this,
                getString(R.string.sc_dialog_setting_delete_account_thanks_for),
                R.drawable.sc_image_delete_account_cry,
                getString(R.string.sc_dialog_setting_delete_account_if_undone_button_delete),
                getString(R.string.sc_dialog_setting_delete_account_if_undone_button_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Sends the text of the first selected reason, or the typed free text,
                        // whichever comes first with non-empty text; "" if none qualifies.
                        String description = "";
                        for (int j = 0; j < reasons.size(); j++) {
                            DeleteAccountReason item = reasons.get(j);
                            if ((item.selected || item.withInput) && !TextUtils.isEmpty(item.reason)) {
                                description = item.reason;
                                break;
                            }
                        }
                        // The request starts before this dialog closes. Success finishes the
                        // activity, while failures only show a toast and leave the screen open.
                        deleteAccount(description);
                        dialogInterface.dismiss();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        goToMatch();
                    }
                }
        );
    }

    /**
     * Exit for each abandoned path and for the submitted alternative app. It opens the match
     * screen with an origin extra and finishes this activity; a successful delete finishes without
     * it.
     */
    private void goToMatch() {
        Intent intent = new Intent(DeleteAccountReasonActivity.this, MatchActivity.class);
        intent.putExtra("start_match_from", "start_match_from_delete_account");
        startActivity(intent);
        finish();
    }

    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data
    ) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores the request and result codes, so coming back from help (request 0) or feedback
        // (request 1) always ends here.
        goToMatch();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the loading dialog keeps it from outliving the activity's window. Clearing
        // the field also makes later deleteAccount calls return early.
        if (loadingDialog != null) {
            loadingDialog.cancel();
            loadingDialog = null;
        }
    }

    /**
     * Posts the delete request with the reason text and device details. It returns without sending
     * when checkNetworkAndToast returns true, when no user was loaded, or after onDestroy has
     * cleared loadingDialog.
     */
    public void deleteAccount(String description) {
        if (ChatTimeUtils.checkNetworkAndToast(this)
                || userInfo == null
                || loadingDialog == null) {
            return;
        }

        // Shown before the request is enqueued and dismissed in onAfter.
        loadingDialog.show();

        HashMap<String, Object> kv = new HashMap<>();
        kv.put("uid", userInfo.uid);
        kv.put("description", description);
        kv.put("mobileBrand", Build.BRAND);
        kv.put("mobileType", Build.MODEL);
        kv.put("osVersion", Build.VERSION.RELEASE);
        kv.put("currentAppVersion", com.cydelor.common.utils.AppUtils.getVersionName(this));
        Locale locale = getResources().getConfiguration().locale;
        kv.put("country", locale.getCountry());
        kv.put("lang", locale.getLanguage());
        // Converts server time from milliseconds to whole seconds: 12345678 becomes 12345.
        kv.put("createTime", TimeUtils.getServerTime() / 1000L);

        // The uid goes into the path, is passed twice as a call argument, and is also in the
        // payload.
        String url = UserManager.buildApiUrl(String.format(Locale.ENGLISH, "/user/%s", userInfo.uid));
        ServerApiFactory.getApi().deleteUser(userInfo.uid, kv, userInfo.uid, url).enqueue(new ResponseCallback<BaseResponseModel<Boolean>>() {
            @Override
            protected void onSuccess(BaseResponseModel<Boolean> data) {
                // Each callback checks isFinishing first, so a response that arrives after the
                // user left changes nothing on screen.
                if (isFinishing()) {
                    return;
                }

                // Only a true data flag counts as deleted: RESULT_OK is set and the activity
                // closes without opening the match screen.
                if (data.data) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    showToast(getString(R.string.sc_dialog_setting_delete_account_delete_failed));
                }
            }

            @Override
            protected void onOtherCode(BaseResponseModel<Boolean> data) {
                if (isFinishing()) {
                    return;
                }
                showToast(getString(R.string.sc_dialog_setting_delete_account_delete_failed));
            }

            @Override
            protected void onFail(int code, String msg) {
                if (isFinishing()) {
                    return;
                }
                showToast(getString(R.string.sc_dialog_setting_delete_account_delete_failed));
            }

            @Override
            protected void onAfter() {
                // Dismisses the loading dialog shown before enqueue, unless the activity is
                // finishing or onDestroy has already cleared it.
                if (!isFinishing() && loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            }
        });
    }
}
