/*
 * Builds, wires and usually shows the app's dialogs: rating, gender pick, report, confirm and tips
 * prompts, match results, menus, permission notices and cancel-match reasons. Each show method
 * inflates a layout into a Dialog (plain Dialog with a theme, BaseDialog, FullScreenDialog or
 * ReportDialog). It hides the text views and buttons whose string is empty, and its click handlers
 * call the caller's listener and then dismiss. A few methods return the dialog without calling
 * show(), so the caller must show it. The only shared state is the static feedbackReasonIds table,
 * which the rate dialog reads. Several handlers also send analytics events through ChallengeSdk or
 * hand work to UserManager, UserReporter, ActivityLauncher and GiftEventBus.
 */
package com.cydelor.challenge.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.cydelor.challenge.ChallengeSdk;
import com.cydelor.challenge.R;
import com.cydelor.challenge.base.ActivityLauncher;
import com.cydelor.challenge.chat.ChatActivity;
import com.cydelor.challenge.data.ChallengePrefs;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.data.UserReporter;
import com.cydelor.challenge.gold.GoldCoinPackageActivity;
import com.cydelor.challenge.push.im.emoji.EmojiUtil;
import com.cydelor.challenge.server.model.MatchUser;
import com.cydelor.challenge.user.UserMatchModel;
import com.cydelor.challenge.widget.CircleImageView;
import com.cydelor.challenge.widget.GiftEventBus;
import com.cydelor.challenge.widget.dialog.BaseDialog;
import com.cydelor.challenge.widget.dialog.FullScreenDialog;
import com.cydelor.challenge.widget.dialog.LoadingDialog;
import com.cydelor.challenge.widget.dialog.ReportDialog;
import com.cydelor.common.network.TimeUtils;
import com.cydelor.common.utils.DisplayUtils;
import com.cydelor.common.utils.StringUtils;
import com.cydelor.common.utils.bitmap.BitmapServerUtil;
import com.cydelor.common.utils.glide.GlideBitmapLoader;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DialogUtils {

    /**
     * Reason strings listed on the rate dialog's second page, one row per entry in this order. A
     * row's position (0 to 7 for these 8 entries) is the option_id sent on submit, so reordering
     * or inserting entries changes what each reported id means.
     */
    private static int[] feedbackReasonIds = {
            R.string.sc_dialog_tips_chat_feedback_how_to_use,
            R.string.sc_dialog_tips_chat_feedback_no_one_swipe,
            R.string.sc_dialog_tips_chat_feedback_not_getting_matches,
            R.string.sc_dialog_tips_chat_feedback_app_crash,
            R.string.sc_dialog_tips_chat_feedback_no_feature,
            R.string.sc_dialog_tips_chat_feedback_message_gone,
            R.string.sc_dialog_tips_chat_rate_page2_line1,
            R.string.sc_dialog_tips_chat_rate_page2_line5
    };

    /**
     * 静默关闭dialog
     */
    public static void dismissQuietly(Dialog dialog) {
        // The window check skips dialogs that have no window. Any exception thrown by dismiss is
        // printed and swallowed, so click handlers and callbacks can call this on a dialog that
        // may already be gone without crashing.
        if (dialog != null && dialog.getWindow() != null) {
            try {
                dialog.dismiss();
            } catch (Exception ignore) {
                ignore.printStackTrace();
            }
        }
    }

    /**
     * 基础dialog
     */
    public static Dialog createBaseDialog(Activity context) {
        // Returns a LoadingDialog without showing it; the caller decides when to call show() and
        // when to close it, for example with dismissQuietly.
        return new LoadingDialog(context);
    }

    /**
     * 显示评价弹窗
     */
    public static void showRateDialog(Activity activity) {
        // The layout holds two pages in one dialog: rl_rate_page first, then rl_123_page with the
        // feedback reasons, reached through the first page's cancel button. Every handler below
        // finds its views through this same dialog instance.
        Dialog dialog = new Dialog(activity, R.style.Theme_chat_dialog);
        dialog.setContentView(R.layout.dialog_like_chat_app);
        TextView rateButton = dialog.findViewById(R.id.tv_rate);
        TextView rateHighText = dialog.findViewById(R.id.tv_context_rate_high);
        ImageView rateImage = dialog.findViewById(R.id.iv_dialog_rate_app);
        // The image's drawable must be an AnimationDrawable in the layout, or this cast throws
        // ClassCastException. The animation is only started after show() at the end of the method.
        AnimationDrawable animationDrawable = (AnimationDrawable) rateImage.getDrawable();

        // The message is the t1 string, a space, then t2 with one emoji code point formatted into
        // it as the argument. The whole result goes through EmojiUtil.applyEmojiSpans before being
        // set on the TextView.
        String text = DisplayUtils.getString(activity, R.string.sc_dialog_tips_chat_rate_t1)
                + " "
                + String.format(
                        DisplayUtils.getString(activity, R.string.sc_dialog_tips_chat_rate_t2),
                        EmojiUtils.fromCodePoint(0x1F493));
        rateHighText.setText(EmojiUtil.applyEmojiSpans(activity, rateHighText, text));

        // One map is created here and reused by every listener below. Each handler clears it
        // before putting its own key, so an option_id never rides along with a value event or the
        // reverse.
        Map<String, String> params = new HashMap<>();
        params.put("value", "");
        // A page-view event with an empty value is sent every time this method builds the dialog,
        // before any user action.
        ChallengeSdk.trackEventMap("rate_dialog_pv", params);

        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only when openGooglePlay reports success is the five_star click tracked, the
                // current app version saved as rated and the dialog closed. On failure the dialog
                // stays open with a toast, so the user can try again or cancel.
                if (AppUtils.openGooglePlay(activity)) {
                    params.clear();
                    params.put("value", "five_star");
                    ChallengeSdk.trackEventMap("rate_dialog_click", params);
                    ChallengePrefs.saveRateAppVersion(activity);
                    dialog.dismiss();
                } else {
                    ToastUtils.showShort(activity, "Please install the latest APP before post!");
                }
            }
        });

        // The first page's cancel does not close the dialog. It tracks below_five_star and
        // switches to the feedback page by showing rl_123_page and hiding rl_rate_page; INVISIBLE
        // keeps the hidden page's space in the layout.
        dialog.findViewById(R.id.tv_tips_dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                params.clear();
                params.put("value", "below_five_star");
                ChallengeSdk.trackEventMap("rate_dialog_click", params);
                dialog.findViewById(R.id.rl_123_page).setVisibility(View.VISIBLE);
                dialog.findViewById(R.id.rl_rate_page).setVisibility(View.INVISIBLE);
            }
        });

        LinearLayout reasonContainer = dialog.findViewById(R.id.ll_dialog_feedback_container);
        LayoutInflater inflater = LayoutInflater.from(activity);
        // One row per reason id, added in array order, so each row's child index in the container
        // equals its index in feedbackReasonIds. The submit handler relies on that match, which
        // holds as long as the container starts empty in the layout.
        for (int index = 0; index < feedbackReasonIds.length; index++) {
            View itemView = inflater.inflate(R.layout.sc_item_dialog_feedback_reason, reasonContainer, false);
            itemView.setTag(index);
            ImageView checkImage = itemView.findViewById(R.id.iv_item_dialog_feedback_check);
            TextView reasonText = itemView.findViewById(R.id.tv_item_dialog_feedback_reason);
            reasonText.setText(activity.getString(feedbackReasonIds[index]));
            // Each row toggles its own check mark between VISIBLE and INVISIBLE. That visibility
            // is the only selection state; submit reads it back, and any number of rows can be
            // checked at once.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (checkImage.getVisibility() == View.VISIBLE) {
                        checkImage.setVisibility(View.INVISIBLE);
                    } else {
                        checkImage.setVisibility(View.VISIBLE);
                    }
                }
            });
            reasonContainer.addView(itemView);
        }

        // Cancel on the feedback page tracks cancel and closes without calling saveRateAppVersion,
        // unlike submit and the successful Play Store path.
        dialog.findViewById(R.id.tv_page2_dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                params.clear();
                params.put("value", "cancel");
                ChallengeSdk.trackEventMap("rate_dialog_click", params);
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.tv_page2_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends one rate_dialog_click_submit event per checked row, with the row index as
                // option_id. For example, checking rows 0 and 3 sends two events, option_id "0"
                // then "3". Checking none sends no event, but the version is still saved and the
                // dialog closed.
                for (int index = 0; index < reasonContainer.getChildCount(); index++) {
                    View itemView = reasonContainer.getChildAt(index);
                    ImageView checkImage = itemView.findViewById(R.id.iv_item_dialog_feedback_check);
                    if (checkImage.getVisibility()  == View.VISIBLE) {
                        params.clear();
                        params.put("option_id", "" + index);
                        ChallengeSdk.trackEventMap("rate_dialog_click_submit", params);
                    }
                }
                ChallengePrefs.saveRateAppVersion(activity);
                dialog.dismiss();
            }
        });
        // Back is tracked as cancel on key up only, so one press is counted once. Returning false
        // leaves the normal back handling in place, and that cancels the dialog because a Dialog
        // is cancelable by default.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    params.clear();
                    params.put("value", "cancel");
                    ChallengeSdk.trackEventMap("rate_dialog_click", params);
                }
                return false;
            }
        });
        dialog.show();
        // The frame animation is started only once the dialog is showing.
        animationDrawable.start();
    }

    /**
     * Two-button callback used by the guidance, dating match-success and confirm-message dialogs.
     * Each of those methods decides whether the callback runs before or after its dismiss.
     */
    public interface ConfirmListener {
        void onCancelClick();

        void onConfirmClick();
    }

    /**
     * Called by the gift match dialog after it has dismissed itself when the next-gift button is
     * tapped.
     */
    public interface GiftListener {
        void onNextGift();
    }

    /**
     * Receives the cancel-match reason: codes 1 to 3 come with a fixed localized string, and code
     * 4 comes with the user's typed text, which may be empty.
     */
    public interface ReasonListener {

        void onReasonSelected(int reason, String content);

        void onCancelClick();

    }

    /**
     * Receives 0, 1 or 2, the same codes showGenderDialog takes as currentGender: 0 for the both
     * row, 1 for male, 2 for female.
     */
    public interface GenderListener {

        void onGenderSelected(int gender);

    }

    /**
     * Builds but does not show the gender picker; the caller must call show(). currentGender 0, 1
     * or 2 bolds that row's label and shows its check mark, and any other value highlights
     * nothing. Each row reports its code to the listener and then closes the dialog through
     * dismissQuietly. Back and outside touches also close it, without a callback.
     */
    public static Dialog showGenderDialog(Activity activity, final GenderListener listener, int currentGender, boolean both) {
        Dialog dialog = new BaseDialog(activity);
        dialog.setContentView(R.layout.dialog_gender_edit);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        if (both) {
            dialog.findViewById(R.id.rl_both).setVisibility(View.VISIBLE);
        } else {
            dialog.findViewById(R.id.rl_both).setVisibility(View.GONE);
            // With the both row gone, the female row's layout background is replaced by the
            // sc_selector_list_item_bottom_corner_8 drawable.
            Drawable bgDrawable = ContextCompat.getDrawable(activity, R.drawable.sc_selector_list_item_bottom_corner_8);
            View view = dialog.findViewById(R.id.rl_female);
            view.setBackground(bgDrawable);
        }

        switch (currentGender) {
            case 0:
                TextView bothText = dialog.findViewById(R.id.tv_both);
                bothText.setTypeface(null, Typeface.BOLD);
                View bothCheck = dialog.findViewById(R.id.iv_both_check);
                bothCheck.setVisibility(View.VISIBLE);
                break;
            case 1:
                TextView maleText = dialog.findViewById(R.id.tv_male);
                maleText.setTypeface(null, Typeface.BOLD);
                View maleCheck = dialog.findViewById(R.id.iv_male_check);
                maleCheck.setVisibility(View.VISIBLE);
                break;
            case 2:
                TextView femaleText = dialog.findViewById(R.id.tv_female);
                femaleText.setTypeface(null, Typeface.BOLD);
                View femaleCheck = dialog.findViewById(R.id.iv_female_check);
                femaleCheck.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }

        // The listener runs before the dialog closes, so it runs while the dialog is still
        // showing; with a null listener the tap only closes the dialog.
        dialog.findViewById(R.id.rl_female).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onGenderSelected(2);
                }
                dismissQuietly(dialog);
            }
        });
        dialog.findViewById(R.id.rl_male).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onGenderSelected(1);
                }
                dismissQuietly(dialog);
            }
        });
        // The both row's handler is set even when the row is GONE, but a GONE view receives no
        // clicks.
        dialog.findViewById(R.id.rl_both).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onGenderSelected(0);
                }
                dismissQuietly(dialog);
            }
        });
        return dialog;
    }

    /**
     * Shows a ReportDialog that closes on back or an outside touch. Its report callback forwards
     * the chosen reason and description, together with the uid and reportSource captured here, to
     * UserReporter. The application context is passed there instead of the activity.
     */
    public static void showReportDialog(Activity activity, final String uid, final int reportSource) {
        ReportDialog dialog = new ReportDialog(activity);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnReportListener(new ReportDialog.OnReportListener() {
            @Override
            public void onReport(View view, int reason, String description) {
                UserReporter.reportUser(activity.getApplicationContext(), uid, reason, description, reportSource);
            }
        });
        dialog.show();
    }

    /**
     * Message-only confirm dialog: the empty title hides the title view, and no dismiss listener
     * is set.
     */
    public static void showConfirmDialog(Context context,
                                         String message,
                                         String cancelText,
                                         String confirmText,
                                         final DialogInterface.OnClickListener cancelListener,
                                         final DialogInterface.OnClickListener confirmListener) {
        showConfirmDialogFull(context, "", message, cancelText, confirmText, cancelListener, confirmListener, null);
    }

    /**
     * Same as showConfirmDialog, plus a dismiss listener that runs however the dialog closes:
     * back, an outside touch or either button.
     */
    public static void showConfirmDialogWithDismiss(Context context,
                                                    String message,
                                                    String cancelText,
                                                    String confirmText,
                                                    final DialogInterface.OnClickListener cancelListener,
                                                    final DialogInterface.OnClickListener confirmListener,
                                                    final DialogInterface.OnDismissListener dismissListener) {
        showConfirmDialogFull(context, "", message, cancelText, confirmText, cancelListener, confirmListener, dismissListener);
    }

    /**
     * The title, message, confirm and cancel views are each hidden (GONE) when their text is
     * empty, so passing "" drops that part of the layout. A button's click handler is attached
     * only when its listener is non-null. The handler calls the listener with this dialog and
     * BUTTON_POSITIVE or BUTTON_NEGATIVE, then dismisses, and the dismiss in turn fires
     * dismissListener.
     */
    public static void showConfirmDialogFull(Context context,
                                         String title,
                                         String message,
                                         String cancelText,
                                         String submitText,
                                         final DialogInterface.OnClickListener cancelListener,
                                         final DialogInterface.OnClickListener confirmListener,
                                         final DialogInterface.OnDismissListener dismissListener) {
        final Dialog dialog = new Dialog(context, R.style.Theme_chat_dialog);
        dialog.setContentView(R.layout.dialog_conform_msg);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        TextView headTitle = dialog.findViewById(R.id.alter_dialog_title);
        TextView titleView = dialog.findViewById(R.id.alter_dialog_main_text);
        TextView submitView = dialog.findViewById(R.id.alter_dialog_confirm);
        TextView cancelView = dialog.findViewById(R.id.alter_dialog_cancel);

        if (StringUtils.isEmpty(title)) {
            headTitle.setVisibility(View.GONE);
        } else {
            headTitle.setVisibility(View.VISIBLE);
            headTitle.setText(title);
        }

        if (StringUtils.isEmpty(message)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            // Only the message is passed through applyEmojiSpans; the title and button labels are
            // set as plain text.
            CharSequence emojiText = EmojiUtil.applyEmojiSpans(context, titleView, message);
            titleView.setText(emojiText);
        }

        if (StringUtils.isEmpty(submitText)) {
            submitView.setVisibility(View.GONE);
        } else {
            submitView.setVisibility(View.VISIBLE);
            submitView.setText(submitText);
            // With submitText set but confirmListener null, the button is visible but this method
            // sets no click handler on it; the cancel button below follows the same rule.
            if (confirmListener != null) {
                submitView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        dialog.dismiss();
                    }
                });
            }
        }
        if (StringUtils.isEmpty(cancelText)) {
            cancelView.setVisibility(View.GONE);
        } else {
            cancelView.setVisibility(View.VISIBLE);
            cancelView.setText(cancelText);
            if (cancelListener != null) {
                cancelView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        dialog.dismiss();
                    }
                });
            }
        }
        // Set before show(), so it fires on every way the dialog can close, after the button
        // listener when a button closed it.
        if (dismissListener != null) {
            dialog.setOnDismissListener(dismissListener);
        }
        dialog.show();
    }

    /**
     * @param useDefaultColors true keeps the layout's button text colors; false sets the
     *                         black cancel color and the channel confirm color
     */
    public static void showConfirmDialogStyled(Context context,
                                               String title,
                                               String message,
                                               String cancelText,
                                               String submitText,
                                               final DialogInterface.OnClickListener cancelListener,
                                               final DialogInterface.OnClickListener confirmListener,
                                               final DialogInterface.OnDismissListener dismissListener,
                                               boolean useDefaultColors) {

        // These are color resource ids that showColoredConfirmDialog resolves with
        // ContextCompat.getColor. It treats -1 as the sentinel meaning keep the layout's color.
        int cancelColor = R.color.sc_selector_btn_text_black;
        int submitColor = R.color.sc_selector_btn_text_channel;

        if (useDefaultColors) {
            showColoredConfirmDialog(context, title, message, cancelText, submitText,
                    -1, -1, cancelListener, confirmListener, dismissListener);
        } else {
            showColoredConfirmDialog(context, title, message, cancelText, submitText,
                    cancelColor, submitColor, cancelListener, confirmListener, dismissListener);
        }
    }

    /**
     * Follows the same show/hide and click rules as showConfirmDialogFull, but on a BaseDialog
     * with the dialog_cancel_msg_in_playland layout. It adds two styling rules: with no title, the
     * message becomes 20dip bold, and each button's text color is replaced unless its color
     * argument is -1.
     */
    private static void showColoredConfirmDialog(Context context,
                                                 String title,
                                                 String message,
                                                 String cancelText,
                                                 String submitText,
                                                 int cancelColor,
                                                 int submitColor,
                                                 final DialogInterface.OnClickListener cancelListener,
                                                 final DialogInterface.OnClickListener confirmListener,
                                                 final DialogInterface.OnDismissListener dismissListener) {

        final Dialog dialog = new BaseDialog(context);
        dialog.setContentView(R.layout.dialog_cancel_msg_in_playland);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        // The view ids match those of showConfirmDialogFull's layout, so both layouts must declare
        // alter_dialog_title, alter_dialog_main_text, alter_dialog_confirm and
        // alter_dialog_cancel.
        TextView headTitle = dialog.findViewById(R.id.alter_dialog_title);
        TextView titleView = dialog.findViewById(R.id.alter_dialog_main_text);
        TextView submitView = dialog.findViewById(R.id.alter_dialog_confirm);
        TextView cancelView = dialog.findViewById(R.id.alter_dialog_cancel);

        if (StringUtils.isEmpty(title)) {
            headTitle.setVisibility(View.GONE);

            // Style: change message TextView when headTitle is gone.
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            headTitle.setVisibility(View.VISIBLE);
            headTitle.setText(title);
        }

        if (StringUtils.isEmpty(message)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            CharSequence emojiText = EmojiUtil.applyEmojiSpans(context, titleView, message);
            titleView.setText(emojiText);
        }

        if (StringUtils.isEmpty(submitText)) {
            submitView.setVisibility(View.GONE);
        } else {
            submitView.setVisibility(View.VISIBLE);
            submitView.setText(submitText);
            if (confirmListener != null) {
                submitView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        dialog.dismiss();
                    }
                });
            }
        }
        if (StringUtils.isEmpty(cancelText)) {
            cancelView.setVisibility(View.GONE);
        } else {
            cancelView.setVisibility(View.VISIBLE);
            cancelView.setText(cancelText);
            if (cancelListener != null) {
                cancelView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        dialog.dismiss();
                    }
                });
            }
        }

        // Style: change color.
        if (cancelColor != -1) {
            cancelView.setTextColor(ContextCompat.getColor(context, cancelColor));
        }
        if (submitColor != -1) {
            submitView.setTextColor(ContextCompat.getColor(context, submitColor));
        }

        if (dismissListener != null) {
            dialog.setOnDismissListener(dismissListener);
        }
        dialog.show();
    }

    /**
     * Delegates to showTipsDialogFull with no dismiss listener. It returns the dialog already
     * shown, so callers such as showNotEnoughCoinsDialog can restyle its views afterwards.
     */
    public static Dialog showTipsDialog(Context context,
                                        String title,
                                        String message,
                                        int icon,
                                        boolean showCross,
                                        String cancelText,
                                        String submitText,
                                        final DialogInterface.OnClickListener cancelListener,
                                        final DialogInterface.OnClickListener confirmListener) {
        return showTipsDialogFull(context, title, message, icon, showCross, cancelText, submitText, cancelListener, confirmListener, null);
    }

    /**
     * Tips dialog on the sc_tips_dialog_new_style layout; outside touches do not close it, but
     * back does. An empty title, message or button text hides that view. A button with a non-null
     * listener calls it with BUTTON_NEGATIVE or BUTTON_POSITIVE and then dismisses. Returns the
     * dialog after show().
     */
    public static Dialog showTipsDialogFull(Context context,
                                             String title,
                                             String message,
                                             int icon,
                                             boolean showCross,
                                             String cancelText,
                                             String submitText,
                                             final DialogInterface.OnClickListener cancelListener,
                                             final DialogInterface.OnClickListener confirmListener,
                                             final DialogInterface.OnDismissListener dismissListener) {
        final Dialog dialog = new Dialog(context, R.style.Theme_chat_dialog);
        dialog.setContentView(R.layout.sc_tips_dialog_new_style);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);

        ImageView iconView = dialog.findViewById(R.id.iv_tips_dialog_icon);
        ImageView closeView = dialog.findViewById(R.id.iv_tips_dialog_close);
        TextView titleView = dialog.findViewById(R.id.tv_tips_dialog_title);
        TextView textView = dialog.findViewById(R.id.tv_tips_dialog_text);
        TextView submitView = dialog.findViewById(R.id.tv_tips_dialog_confirm);
        TextView cancelView = dialog.findViewById(R.id.tv_tips_dialog_cancel);

        if (StringUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        }

        // -1 keeps whatever image the layout defines; any other value is used as a drawable
        // resource id.
        if (icon != -1) {
            iconView.setImageResource(icon);
        }

        if (StringUtils.isEmpty(message)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            CharSequence emojiText = EmojiUtil.applyEmojiSpans(context, textView, message);
            textView.setText(emojiText);
        }

        if (StringUtils.isEmpty(cancelText)) {
            cancelView.setVisibility(View.GONE);
        } else {
            cancelView.setVisibility(View.VISIBLE);
            cancelView.setText(cancelText);
            if (cancelListener != null) {
                cancelView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        dialog.dismiss();
                    }
                });
            }
        }
        // Set before the buttons are wired and before show(), so it also covers closes through the
        // cross, back and the button handlers.
        if (dismissListener != null) {
            dialog.setOnDismissListener(dismissListener);
        }
        if (StringUtils.isEmpty(submitText)) {
            submitView.setVisibility(View.GONE);
        } else {
            submitView.setVisibility(View.VISIBLE);
            submitView.setText(submitText);
            if (confirmListener != null) {
                submitView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        dialog.dismiss();
                    }
                });
            }
        }

        // showCross shows the close image; otherwise it is GONE. The cross dismisses without
        // calling either button listener, so only dismissListener learns of that close.
        if (showCross) {
            closeView.setVisibility(View.VISIBLE);
            closeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        } else {
            closeView.setVisibility(View.GONE);
        }
        dialog.show();
        return dialog;
    }

    /**
     * Bitmap variant of showWinkPhotoTips: a null bitmap leaves the layout's image in place. It
     * has a single confirm button and an optional subtitle; back cancels it, but outside touches
     * do not.
     */
    public static Dialog showWinkPhotoTipsBitmap(Context context,
                                               String title,
                                               String message,
                                               Bitmap iconBitmap,
                                               String subTitle,
                                               String submitText,
                                               final DialogInterface.OnClickListener confirmListener) {
        final Dialog dialog = new Dialog(context, R.style.Theme_chat_dialog);
        dialog.setContentView(R.layout.sc_dialog_wink_photo_tips);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);

        ImageView iconView = dialog.findViewById(R.id.iv_tips_dialog_icon);
        TextView titleView = dialog.findViewById(R.id.tv_tips_dialog_title);
        TextView textView = dialog.findViewById(R.id.tv_tips_dialog_text);
        TextView subTitleView = dialog.findViewById(R.id.tv_tips_dialog_sub_title);
        TextView submitView = dialog.findViewById(R.id.tv_tips_dialog_confirm);
        if (StringUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        }
        if (iconBitmap != null) {
            iconView.setImageBitmap(iconBitmap);
        }

        if (StringUtils.isEmpty(message)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            CharSequence emojiText = EmojiUtil.applyEmojiSpans(context, textView, message);
            textView.setText(emojiText);
        }

        if (StringUtils.isEmpty(subTitle)) {
            subTitleView.setVisibility(View.GONE);
        } else {
            subTitleView.setVisibility(View.VISIBLE);
            subTitleView.setText(subTitle);
        }

        if (StringUtils.isEmpty(submitText)) {
            submitView.setVisibility(View.GONE);
        } else {
            submitView.setVisibility(View.VISIBLE);
            submitView.setText(submitText);
            if (confirmListener != null) {
                submitView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        dialog.dismiss();
                    }
                });
            }
        }

        dialog.show();
        return dialog;
    }

    /**
     * Single-button tips dialog on sc_dialog_wink_photo_tips. The title, message and subtitle are
     * each hidden when empty, and icon -1 keeps the layout image. The confirm button calls the
     * listener with BUTTON_POSITIVE and then dismisses. The dialog is shown and returned.
     */
    public static Dialog showWinkPhotoTips(Context context,
                                        String title,
                                        String message,
                                        int icon,
                                        String subTitle,
                                        String submitText,
                                        final DialogInterface.OnClickListener confirmListener) {
        final Dialog dialog = new Dialog(context, R.style.Theme_chat_dialog);
        dialog.setContentView(R.layout.sc_dialog_wink_photo_tips);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);

        ImageView iconView = dialog.findViewById(R.id.iv_tips_dialog_icon);
        TextView titleView = dialog.findViewById(R.id.tv_tips_dialog_title);
        TextView textView = dialog.findViewById(R.id.tv_tips_dialog_text);
        TextView subTitleView = dialog.findViewById(R.id.tv_tips_dialog_sub_title);
        TextView submitView = dialog.findViewById(R.id.tv_tips_dialog_confirm);
        if (StringUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        }
        if (icon != -1) {
            iconView.setImageResource(icon);
        }

        if (StringUtils.isEmpty(message)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            CharSequence emojiText = EmojiUtil.applyEmojiSpans(context, textView, message);
            textView.setText(emojiText);
        }

        if (StringUtils.isEmpty(subTitle)) {
            subTitleView.setVisibility(View.GONE);
        } else {
            subTitleView.setVisibility(View.VISIBLE);
            subTitleView.setText(subTitle);
        }

        if (StringUtils.isEmpty(submitText)) {
            submitView.setVisibility(View.GONE);
        } else {
            submitView.setVisibility(View.VISIBLE);
            submitView.setText(submitText);
            if (confirmListener != null) {
                submitView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        dialog.dismiss();
                    }
                });
            }
        }

        dialog.show();
        return dialog;
    }

    /**
     * Delegates to showNormalTipsFull with no dismiss listener and returns the dialog it has
     * already shown.
     */
    public static Dialog showNormalTips(Context context,
                                        String title,
                                        String message,
                                        int icon,
                                        String cancelText,
                                        String submitText,
                                        final DialogInterface.OnClickListener cancelListener,
                                        final DialogInterface.OnClickListener confirmListener) {
        return showNormalTipsFull(context, title, message, icon, cancelText, submitText, cancelListener, confirmListener, null);
    }

    /**
     * Same rules as showTipsDialogFull, but on the sc_dialog_tips_normal layout and with no close
     * cross. Outside touches do not close it, back does, and the dismiss listener is set before
     * show().
     */
    public static Dialog showNormalTipsFull(Context context,
                                        String title,
                                        String message,
                                        int icon,
                                        String cancelText,
                                        String submitText,
                                        final DialogInterface.OnClickListener cancelListener,
                                        final DialogInterface.OnClickListener confirmListener,
                                        final DialogInterface.OnDismissListener dismissListener) {
        final Dialog dialog = new Dialog(context, R.style.Theme_chat_dialog);
        dialog.setContentView(R.layout.sc_dialog_tips_normal);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);

        ImageView iconView = dialog.findViewById(R.id.iv_tips_dialog_icon);
        TextView titleView = dialog.findViewById(R.id.tv_tips_dialog_title);
        TextView textView = dialog.findViewById(R.id.tv_tips_dialog_text);
        TextView submitView = dialog.findViewById(R.id.tv_tips_dialog_confirm);
        TextView cancelView = dialog.findViewById(R.id.tv_tips_dialog_cancel);

        if (StringUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        }

        if (icon != -1) {
            iconView.setImageResource(icon);
        }

        if (StringUtils.isEmpty(message)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            CharSequence emojiText = EmojiUtil.applyEmojiSpans(context, textView, message);
            textView.setText(emojiText);
        }

        if (StringUtils.isEmpty(cancelText)) {
            cancelView.setVisibility(View.GONE);
        } else {
            cancelView.setVisibility(View.VISIBLE);
            cancelView.setText(cancelText);
            if (cancelListener != null) {
                cancelView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        dialog.dismiss();
                    }
                });
            }
        }

        if (dismissListener != null) {
            dialog.setOnDismissListener(dismissListener);
        }

        if (StringUtils.isEmpty(submitText)) {
            submitView.setVisibility(View.GONE);
        } else {
            submitView.setVisibility(View.VISIBLE);
            submitView.setText(submitText);
            if (confirmListener != null) {
                submitView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        dialog.dismiss();
                    }
                });
            }
        }

        dialog.show();
        return dialog;
    }

    /**
     * Uses the sc_tips_dialog_new_style layout with a single button. The confirm view is hidden,
     * and the cancel view carries cancelText; its click calls confirmListener with BUTTON_POSITIVE
     * and then dismisses. The close image always dismisses without a callback, and outside touches
     * close it too.
     */
    public static Dialog showNewStyleTips(Context context,
                                          String title,
                                          String message,
                                          int icon,
                                          String cancelText,
                                          final DialogInterface.OnClickListener confirmListener,
                                          final DialogInterface.OnDismissListener dismissListener) {
        final Dialog dialog = new Dialog(context, R.style.Theme_chat_dialog);
        dialog.setContentView(R.layout.sc_tips_dialog_new_style);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        ImageView iconView = dialog.findViewById(R.id.iv_tips_dialog_icon);
        ImageView closeImageView = dialog.findViewById(R.id.iv_tips_dialog_close);
        TextView titleView = dialog.findViewById(R.id.tv_tips_dialog_title);
        TextView textView = dialog.findViewById(R.id.tv_tips_dialog_text);
        TextView submitView = dialog.findViewById(R.id.tv_tips_dialog_confirm);
        TextView cancelView = dialog.findViewById(R.id.tv_tips_dialog_cancel);

        submitView.setVisibility(View.GONE);
        // The cast requires the cancel view's parent to be a LinearLayout; with any other parent
        // it throws ClassCastException. Setting rightMargin to 0 removes the layout's right-hand
        // margin on the one remaining button.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) cancelView.getLayoutParams();
        lp.rightMargin = 0;
        cancelView.setLayoutParams(lp);
        closeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        if (StringUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        }

        if (icon != -1) {
            iconView.setImageResource(icon);
        }

        if (StringUtils.isEmpty(message)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            CharSequence emojiText = EmojiUtil.applyEmojiSpans(context, textView, message);
            textView.setText(emojiText);
        }

        // Hidden first, then shown again below only when cancelText is non-empty. With an empty
        // cancelText the dialog has no button and closes only through the cross, back or an
        // outside touch.
        cancelView.setVisibility(View.GONE);
        if (dismissListener != null) {
            dialog.setOnDismissListener(dismissListener);
        }

        if (StringUtils.isEmpty(cancelText)) {
            cancelView.setVisibility(View.GONE);
        } else {
            cancelView.setVisibility(View.VISIBLE);
            cancelView.setText(cancelText);
            if (confirmListener != null) {
                cancelView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        dialog.dismiss();
                    }
                });
            }
        }

        dialog.show();
        return dialog;
    }

    /**
     * Same layout and rules as showNormalTipsFull, except that ViewAnimations.playRotateIn runs on
     * the icon view once the dialog is showing, and nothing is returned.
     */
    public static void showNormalTipsWithIcon(Context context,
                                        String title,
                                        String message,
                                        int icon,
                                        String cancelText,
                                        String submitText,
                                        final DialogInterface.OnClickListener cancelListener,
                                        final DialogInterface.OnClickListener confirmListener,
                                        final DialogInterface.OnDismissListener dismissListener,
                                              int remainTime) {
        final Dialog dialog = new Dialog(context, R.style.Theme_chat_dialog);
        dialog.setContentView(R.layout.sc_dialog_tips_normal);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);

        ImageView iconView = dialog.findViewById(R.id.iv_tips_dialog_icon);
        TextView titleView = dialog.findViewById(R.id.tv_tips_dialog_title);
        TextView textView = dialog.findViewById(R.id.tv_tips_dialog_text);
        TextView submitView = dialog.findViewById(R.id.tv_tips_dialog_confirm);
        TextView cancelView = dialog.findViewById(R.id.tv_tips_dialog_cancel);

        if (StringUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        }

        if (StringUtils.isEmpty(message)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            CharSequence emojiText = EmojiUtil.applyEmojiSpans(context, textView, message);
            textView.setText(emojiText);
        }

        if (icon != -1) {
            iconView.setImageResource(icon);
        }

        if (StringUtils.isEmpty(cancelText)) {
            cancelView.setVisibility(View.GONE);
        } else {
            cancelView.setVisibility(View.VISIBLE);
            cancelView.setText(cancelText);
            if (cancelListener != null) {
                cancelView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        dialog.dismiss();
                    }
                });
            }
        }

        if (dismissListener != null) {
            dialog.setOnDismissListener(dismissListener);
        }

        if (StringUtils.isEmpty(submitText)) {
            submitView.setVisibility(View.GONE);
        } else {
            submitView.setVisibility(View.VISIBLE);
            submitView.setText(submitText);
            if (confirmListener != null) {
                submitView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        dialog.dismiss();
                    }
                });
            }
        }

        dialog.show();
        ViewAnimations.playRotateIn(iconView);
    }

    /**
     * Fixed-content dialog: the title, the message (with an emoji code point formatted into it)
     * and the cancel and OK labels all come from string resources. The root view is inflated here
     * instead of passing a layout id, so the same view instance can be handed to
     * ViewAnimations.playRewindTips after show().
     */
    public static void showRewindDialog(Context context,
                                        final DialogInterface.OnClickListener cancelListener,
                                        final DialogInterface.OnClickListener confirmListener,
                                        final DialogInterface.OnDismissListener dismissListener
                                        ) {
        final Dialog dialog = new Dialog(context, R.style.Theme_chat_dialog);
        View rootView = LayoutInflater.from(context).inflate(R.layout.sc_dialog_tips_rewind,
                null, false);
        dialog.setContentView(rootView);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);

        TextView titleView = dialog.findViewById(R.id.tv_tips_dialog_title);
        TextView textView = dialog.findViewById(R.id.tv_tips_dialog_text);
        TextView submitView = dialog.findViewById(R.id.tv_tips_dialog_confirm);
        TextView cancelView = dialog.findViewById(R.id.tv_tips_dialog_cancel);

        titleView.setVisibility(View.VISIBLE);
        titleView.setText(DisplayUtils.getString(context,
                R.string.sc_dialog_new_title_try_rewind));
        textView.setVisibility(View.VISIBLE);
        CharSequence emojiText = EmojiUtil.applyEmojiSpans(context, textView,
                String.format(DisplayUtils.getString(context,
                        R.string.sc_dialog_new_content_rewind),
                        EmojiUtils.fromCodePoint(0x1F60E)));
        textView.setText(emojiText);

        cancelView.setVisibility(View.VISIBLE);
        cancelView.setText(DisplayUtils.getString(context,
                R.string.text_dialog_cancel));
        // With a null listener the button still shows its label but gets no click handler here;
        // the same holds for the OK button below.
        if (cancelListener != null) {
            cancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    dialog.dismiss();
                }
            });
        }
        submitView.setVisibility(View.VISIBLE);
        submitView.setText(DisplayUtils.getString(context, R.string.text_ok));
        if (confirmListener != null) {
            submitView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    dialog.dismiss();
                }
            });
        }

        if (dismissListener != null) {
            dialog.setOnDismissListener(dismissListener);
        }
        dialog.show();
        ViewAnimations.playRewindTips(context, rootView);
    }

    /**
     * Alert dialog on sc_dialog_alert_base. An empty button text makes that button INVISIBLE
     * rather than GONE, so it keeps its space and the other button does not move. The message is
     * set as plain text without emoji spans. The dialog is returned after show() so callers can
     * change it, as showPermissionRequestDialog does with setCancelable(false).
     */
    public static Dialog showAlertDialog(Context context,
                                         String title,
                                         String message,
                                         String cancelText,
                                         String confirmText,
                                         final DialogInterface.OnClickListener cancelListener,
                                         final DialogInterface.OnClickListener confirmListener) {
        final Dialog dialog = new Dialog(context, R.style.Theme_chat_dialog);
        dialog.setContentView(R.layout.sc_dialog_alert_base);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        TextView titleView = dialog.findViewById(R.id.alter_dialog_title);
        TextView titleMessage = dialog.findViewById(R.id.alter_dialog_main_text);
        TextView submitView = dialog.findViewById(R.id.alter_dialog_confirm);
        TextView cancelView = dialog.findViewById(R.id.alter_dialog_cancel);

        if (StringUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        }
        if (StringUtils.isEmpty(message)) {
            titleMessage.setVisibility(View.GONE);
        } else {
            titleMessage.setVisibility(View.VISIBLE);
            titleMessage.setText(message);
        }

        if (StringUtils.isEmpty(confirmText)) {
            submitView.setVisibility(View.INVISIBLE);
        } else {
            submitView.setVisibility(View.VISIBLE);
            submitView.setText(confirmText);
            if (confirmListener != null) {
                submitView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        dialog.dismiss();
                    }
                });
            }
        }
        if (StringUtils.isEmpty(cancelText)) {
            cancelView.setVisibility(View.INVISIBLE);
        } else {
            cancelView.setVisibility(View.VISIBLE);
            cancelView.setText(cancelText);
            if (cancelListener != null) {
                cancelView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        dialog.dismiss();
                    }
                });
            }
        }
        dialog.show();
        return dialog;
    }

    /**
     * icon -1 hides the icon and sets the message to 20dip. Any other value is set as the icon
     * view's background, not its image, and the message becomes 18dip. Buttons follow
     * showAlertDialog: INVISIBLE when their text is empty, and a non-null listener runs before the
     * dismiss.
     */
    public static Dialog showDeleteAccountDialog(Context context,
                                                 String message,
                                                 int icon,
                                                 String cancelText,
                                                 String confirmText,
                                                 final DialogInterface.OnClickListener cancelListener,
                                                 final DialogInterface.OnClickListener confirmListener) {
        final Dialog dialog = new Dialog(context, R.style.Theme_chat_dialog);
        dialog.setContentView(R.layout.dialog_delete_account_normal);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        TextView messageView = dialog.findViewById(R.id.alter_dialog_message);
        ImageView iconView = dialog.findViewById(R.id.alter_dialog_delete_icon);
        TextView submitView = dialog.findViewById(R.id.alter_dialog_confirm);
        TextView cancelView = dialog.findViewById(R.id.alter_dialog_cancel);

        if (StringUtils.isEmpty(message)) {
            messageView.setVisibility(View.GONE);
        } else {
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(message);
        }
        if (icon == -1) {
            iconView.setVisibility(View.GONE);
            messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        } else {
            iconView.setVisibility(View.VISIBLE);
            iconView.setBackgroundResource(icon);
            messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        }
        if (StringUtils.isEmpty(confirmText)) {
            submitView.setVisibility(View.INVISIBLE);
        } else {
            submitView.setVisibility(View.VISIBLE);
            submitView.setText(confirmText);
            if (confirmListener != null) {
                submitView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        dialog.dismiss();
                    }
                });
            }
        }
        if (StringUtils.isEmpty(cancelText)) {
            cancelView.setVisibility(View.INVISIBLE);
        } else {
            cancelView.setVisibility(View.VISIBLE);
            cancelView.setText(cancelText);
            if (cancelListener != null) {
                cancelView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        dialog.dismiss();
                    }
                });
            }
        }
        dialog.show();
        return dialog;
    }

    /**
     * Full-screen guidance dialog with a 0.5 background dim. It has three exits: close only
     * dismisses, join dismisses then calls onConfirmClick, and rules dismisses then calls
     * onCancelClick. The listener therefore always runs after the dialog has started closing.
     */
    public static void showDatingGuidanceDialog(Context context,ConfirmListener listener,int countNum) {
        FullScreenDialog dialog = new FullScreenDialog(context);
        dialog.setContentView(R.layout.sc_dialog_dating_guidance);
        dialog.setCancelable(true);
        dialog.setBackgroundDim(0.5f);
        ImageView daClose = dialog.findViewById(R.id.sc_iv_dating_dialog_close);
        TextView daJoin = dialog.findViewById(R.id.sc_iv_dating_dialog_join);
        TextView guide2 =dialog.findViewById(R.id.tv_dialog_dating_guide_2);
        // The guide text is a format string whose single argument is an emoji code point, and the
        // result goes through applyEmojiSpans.
        guide2.setText(EmojiUtil.applyEmojiSpans(context, guide2,
                String.format(context.getString(R.string.sc_dialog_wink_rule_content_exciting),
                        EmojiUtils.fromCodePoint(0x1F61C))));
        TextView daRules = dialog.findViewById(R.id.sc_iv_dating_dialog_rules);
        daClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        daJoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if(listener!=null){
                    listener.onConfirmClick();
                }
            }
        });
        daRules.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener!=null){
                    listener.onCancelClick();
                }
            }
        });

        dialog.show();

    }
    /**
     * Ring variant of the guidance dialog with the same three exits and dim. countNum is formatted
     * into the countdown text, which is then pinned to its measured width.
     */
    public static void showRingGuidanceDialog(Context context,ConfirmListener listener,int countNum) {
        FullScreenDialog dialog = new FullScreenDialog(context);
        dialog.setContentView(R.layout.sc_dialog_ring_guidance);
        dialog.setCancelable(true);
        dialog.setBackgroundDim(0.5f);
        ImageView daClose = dialog.findViewById(R.id.sc_iv_dating_dialog_close);
        TextView daJoin = dialog.findViewById(R.id.sc_iv_dating_dialog_join);
        TextView guide2 =dialog.findViewById(R.id.tv_dialog_dating_guide_2);
        TextView text =dialog.findViewById(R.id.tv_dating_guidance_countdown);
        text.setText(String.format(DisplayUtils.getString(context,
                R.string.sc_dialog_ring_rule_content_one_opportunity),countNum));
        // Runs 10 ms later and pins the view's width to its measured width, with WRAP_CONTENT
        // height. This relies on a measure pass having happened within those 10 ms, since
        // getMeasuredWidth is 0 before one. The new LinearLayout.LayoutParams also replaces any
        // margins or weight the layout had set on this view.
        text.postDelayed(new Runnable() {
            @Override
            public void run() {
                int width = text.getMeasuredWidth();
                ViewGroup.LayoutParams params  = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
                text.setLayoutParams(params);
            }
        },10);
        guide2.setText(EmojiUtil.applyEmojiSpans(context, guide2,
                String.format(context.getString(R.string.sc_dialog_ring_rule_content_exciting),
                        EmojiUtils.fromCodePoint(0x1F618))));
        TextView daRules = dialog.findViewById(R.id.sc_iv_dating_dialog_rules);
        daClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        daJoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if(listener!=null){
                    listener.onConfirmClick();
                }
            }
        });
        daRules.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener!=null){
                    listener.onCancelClick();
                }
            }
        });

        dialog.show();

    }
    /**
     * Tracks the show event before building anything. Both avatars load asynchronously at the
     * C_100_100 scale and are set when ready; an empty URL or a failed load leaves the layout's
     * image. Confirm and cancel call the listener first, then dismiss, then track the click with
     * value chat or cancel. Back cancels the dialog, but outside touches do not.
     */
    public static void showDatingMatchSuccessDialog(Context context,String urlFriend,String urlMy, ConfirmListener listener
            , DialogInterface.OnDismissListener dismissListener) {

        ChallengeSdk.trackEvent("random_match_line_success_tips_show");
        final Dialog dialog = new Dialog(context, R.style.Theme_chat_dialog);
        dialog.setContentView(R.layout.sc_dialog_dating_match_success);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        ImageView friendView = dialog.findViewById(R.id.sc_riv_dating_match_friend);
        ImageView myView = dialog.findViewById(R.id.sc_riv_dating_match_my);
        TextView textView = dialog.findViewById(R.id.tv_tips_dialog_text);
        textView.setText(EmojiUtil.applyEmojiSpans(context, textView,
                String.format(context.getString(R.string.sc_dialog_winked_content_successfully),
                        EmojiUtils.fromCodePoint(0x1f60d))));
        TextView submitView = dialog.findViewById(R.id.tv_tips_dialog_confirm);
        TextView cancelView = dialog.findViewById(R.id.tv_tips_dialog_cancel);

        if(!StringUtils.isEmpty(urlFriend)){
            GlideBitmapLoader.of(context)
                    .setUrl(urlFriend)
                    .setScale(BitmapServerUtil.Scale.C_100_100)
                    .setCallback(new GlideBitmapLoader.LoadCallback() {
                        @Override
                        public void onResourceReady(Bitmap resource, String path) {
                            friendView.setImageBitmap(resource);
                        }

                        @Override
                        public void onLoadFailed() {

                        }
                    })
                    .loadWithSmallScreenWebp();

         }
        if(!StringUtils.isEmpty(urlMy)){
            GlideBitmapLoader.of(context)
                    .setUrl(urlMy)
                    .setScale(BitmapServerUtil.Scale.C_100_100)
                    .setCallback(new GlideBitmapLoader.LoadCallback() {
                        @Override
                        public void onResourceReady(Bitmap resource, String path) {
                            myView.setImageBitmap(resource);
                        }

                        @Override
                        public void onLoadFailed() {

                        }
                    })
                    .loadWithSmallScreenWebp();


        }
        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener!=null){
                    listener.onConfirmClick();
                }
                dialog.dismiss();
                ChallengeSdk.trackEventWithExtras("random_match_line_success_tips_click", "value", "chat");
            }
        });
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener!=null){
                    listener.onCancelClick();
                }
                dialog.dismiss();
                ChallengeSdk.trackEventWithExtras("random_match_line_success_tips_click", "value", "cancel");
            }
        });
        // Set without a null check; passing null simply leaves the dialog with no dismiss
        // listener.
        dialog.setOnDismissListener(dismissListener);
        dialog.show();
    }

    /**
     * Shows a friend's name and an avatar loaded asynchronously at the C_300_300 scale. An empty
     * name hides the name view, and an empty URL keeps the layout's image. The only button tracks
     * a chat now click and dismisses; it opens nothing itself. The dialog is returned after
     * show().
     */
    public static Dialog showDatingToFriendsDialog(Context context, String name, String url) {
        final Dialog dialog = new Dialog(context, R.style.Theme_chat_dialog);
        dialog.setContentView(R.layout.sc_dialog_dating_to_friends);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        TextView textName = dialog.findViewById(R.id.sc_dialog_dating_user_name);
        CircleImageView circleImageView = dialog.findViewById(R.id.sc_riv_dating_match_friend);
        TextView textView = dialog.findViewById(R.id.tv_tips_dialog_text);
        textView.setText(EmojiUtil.applyEmojiSpans(context, textView,
                String.format(context.getString(R.string.sc_dialog_wink_match_content_from_wink),
                        EmojiUtils.fromCodePoint(0x1F61C))));
        TextView submitView = dialog.findViewById(R.id.tv_tips_dialog_confirm);
        if (!StringUtils.isEmpty(name)){
            textName.setText(name);
        }else{
            textName.setVisibility(View.GONE);
        }
        if(!StringUtils.isEmpty(url)){
            GlideBitmapLoader.of(context)
                    .setScale(BitmapServerUtil.Scale.C_300_300)
                    .setUrl(url)
                    .setCallback(new GlideBitmapLoader.LoadCallback() {
                        @Override
                        public void onResourceReady(Bitmap resource, String path) {
                            circleImageView.setImageBitmap(resource);
                        }

                        @Override
                        public void onLoadFailed() {

                        }
                    }).loadWithSmallScreenWebp();
        }
        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChallengeSdk.trackEventWithExtras("random_match_success_tips_click", "value", "chat now");
                dialog.dismiss();
            }
        });
        dialog.show();
        return dialog;
    }
    /**
     * Same as showDatingToFriendsDialog, but with the ring layout and message string. It sends the
     * same random_match_success_tips_click event and value, so the two dialogs produce identical
     * tracking.
     */
    public static Dialog showRingToFriendsDialog(Context context, String name, String url) {
        final Dialog dialog = new Dialog(context, R.style.Theme_chat_dialog);
        dialog.setContentView(R.layout.sc_dialog_ring_to_friends);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        TextView textName = dialog.findViewById(R.id.sc_dialog_dating_user_name);
        CircleImageView circleImageView = dialog.findViewById(R.id.sc_riv_dating_match_friend);
        TextView textView = dialog.findViewById(R.id.tv_tips_dialog_text);
        textView.setText(EmojiUtil.applyEmojiSpans(context, textView,
                String.format(context.getString(R.string.sc_dialog_ring_match_content_from_wink),
                        EmojiUtils.fromCodePoint(0x1F61C))));
        TextView submitView = dialog.findViewById(R.id.tv_tips_dialog_confirm);
        if (!StringUtils.isEmpty(name)){
            textName.setText(name);
        }else{
            textName.setVisibility(View.GONE);
        }
        if(!StringUtils.isEmpty(url)){
            GlideBitmapLoader.of(context)
                    .setScale(BitmapServerUtil.Scale.C_300_300)
                    .setUrl(url)
                    .setCallback(new GlideBitmapLoader.LoadCallback() {
                        @Override
                        public void onResourceReady(Bitmap resource, String path) {
                            circleImageView.setImageBitmap(resource);
                        }

                        @Override
                        public void onLoadFailed() {

                        }
                    }).loadWithSmallScreenWebp();
        }
        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChallengeSdk.trackEventWithExtras("random_match_success_tips_click", "value", "chat now");
                dialog.dismiss();
            }
        });
        dialog.show();
        return dialog;
    }

    /**
     * Returns false for null, empty or whitespace-only text. Otherwise it returns true only when
     * the trimmed text contains none of the listed ASCII and full-width punctuation characters.
     * For example, "hello world" is true because spaces are not in the set, while "hi!" and "a/b"
     * are both false.
     */
    public static boolean isPlainText(String content) {
        if (TextUtils.isEmpty(content) || TextUtils.isEmpty(content.trim())) {
            return false;
        }
        Pattern pattern = Pattern.compile("[`~!@#$%^&*()+=|{}':;',\\[\\]<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]+");
        Matcher matcher = pattern.matcher(content.trim());
        return !matcher.find();
    }

    /**
     * Same as isPlainText except that '/' is left out of the character set, so "a/b" returns true
     * here while isPlainText rejects it.
     */
    public static boolean isPlainTextRelaxed(String content) {
        if (TextUtils.isEmpty(content) || TextUtils.isEmpty(content.trim())) {
            return false;
        }
        Pattern pattern = Pattern.compile("[`~!@#$%^&*()+=|{}':;',\\[\\]<>?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]+");
        Matcher matcher = pattern.matcher(content.trim());
        return !matcher.find();
    }

    /**
     * Builds a full-screen match dialog but does not call show(); the caller shows it. Each bitmap
     * is set only when it is non-null and not recycled, because drawing a recycled bitmap throws.
     * The entry animation for the six views is requested here, before the dialog is shown.
     */
    public static Dialog showMatchSuccessDialog(final Activity activity, final UserMatchModel matchedUser, Bitmap myBitmap, Bitmap otherBitmap, int textResId) {
        final Dialog dialog = new FullScreenDialog(activity);
        dialog.setContentView(R.layout.dialog_match_success);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);

        TextView sendMessageView = dialog.findViewById(R.id.tv_send_message);
        // Before opening the chat, the matched user is stored as a friend through UserManager,
        // with isNew set to the current time in whole seconds (123456 ms becomes 123) and
        // friendState 0. ChatActivity is then started for a result with request code 4105, and the
        // dialog is closed.
        sendMessageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatActivity.ActivityBundleInfo bundle = new ChatActivity.ActivityBundleInfo();
                bundle.userName = matchedUser.userName;
                bundle.headImage = matchedUser.headImg;
                bundle.uid = matchedUser.uid;
                bundle.fromEvent = "swipe";
                MatchUser matchUser = matchedUser.toMatchUser(matchedUser);
                matchUser.isNew = TimeUtils.getNowMillis() / 1000L;
                matchUser.friendState = 0;
                UserManager.getInstance().updateFriend(matchUser);
                ActivityLauncher.startActivityForResult(activity, ChatActivity.class, bundle, 4105);
                ChallengeSdk.trackEventWithExtras("social_homepage_match_dialog_click", "from", "chat");
                dismissQuietly(dialog);
            }
        });
        // textResId is the string resource for the second button's label; that button only tracks
        // a swip click and closes the dialog.
        TextView keepSwipingView = dialog.findViewById(R.id.tv_keep_swiping);
        keepSwipingView.setText(textResId);
        keepSwipingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChallengeSdk.trackEventWithExtras("social_homepage_match_dialog_click", "from", "swip");
                dismissQuietly(dialog);
            }
        });
        ImageView myImageView = dialog.findViewById(R.id.iv_image_left);
        if (myBitmap != null && !myBitmap.isRecycled()) {
            myImageView.setImageBitmap(myBitmap);
        }
        ImageView otherImageView = dialog.findViewById(R.id.iv_image_right);
        if (otherBitmap != null && !otherBitmap.isRecycled()) {
            otherImageView.setImageBitmap(otherBitmap);
        }
        View ivCongratulations = dialog.findViewById(R.id.iv_congratulations);
        View tvMatched = dialog.findViewById(R.id.tv_matched);
        ViewAnimations.animateViewsIn(ivCongratulations, myImageView, otherImageView, tvMatched, sendMessageView, keepSwipingView);
        return dialog;
    }

    /**
     * Full-window transparent dialog, shown by this method. The bitmaps are set with no null or
     * recycle check, unlike in showMatchSuccessDialog. listener is dereferenced without a null
     * check, so callers must pass one.
     */
    public static void showMatchSuccessGiftDialog(final Activity activity, final String uid, final String userName, final String headImg, Bitmap myBitmap, Bitmap otherBitmap, final GiftListener listener) {
        final Dialog dialog = new Dialog(activity, R.style.Theme_dialog_transparent);
        dialog.setContentView(R.layout.dialog_match_success_with_gift);
        // The window is forced to MATCH_PARENT in both directions, so the dialog fills the whole
        // window area.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        LinearLayout closeView = dialog.findViewById(R.id.ll_close);
        ImageView myImageView = dialog.findViewById(R.id.iv_image_left);
        ImageView otherImageView = dialog.findViewById(R.id.iv_image_right);
        TextView sendMessageView = dialog.findViewById(R.id.tv_send_message);
        TextView nextGiftView = dialog.findViewById(R.id.tv_next_gift);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissQuietly(dialog);
            }
        });
        // Opens ChatActivity for a result with request code 4105 and fromEvent gift_view. Unlike
        // the swipe match dialog, it does not update UserManager first.
        sendMessageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatActivity.ActivityBundleInfo bundle = new ChatActivity.ActivityBundleInfo();
                bundle.uid = uid;
                bundle.userName = userName;
                bundle.headImage = headImg;
                bundle.fromEvent = "gift_view";
                ActivityLauncher.startActivityForResult(activity, ChatActivity.class, bundle, 4105);
                dismissQuietly(dialog);
            }
        });
        nextGiftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before onNextGift runs, so the listener can show another
                // dialog without this one still on screen.
                dismissQuietly(dialog);
                listener.onNextGift();
            }
        });
        myImageView.setImageBitmap(myBitmap);
        otherImageView.setImageBitmap(otherBitmap);
        View ivCongratulations = dialog.findViewById(R.id.iv_congratulations);
        View tvMatched = dialog.findViewById(R.id.tv_matched);
        ViewAnimations.animateViewsIn(ivCongratulations, myImageView, otherImageView, tvMatched, sendMessageView, nextGiftView);
        dialog.show();
    }

    /**
     * Returns the dialog without showing it. An empty confirm or cancel text keeps the layout's
     * default label. Cancel calls onCancelClick and then dismisses, while confirm dismisses first
     * and then calls onConfirmClick. The message is set as plain text, and back cancels the dialog
     * with no callback.
     */
    public static Dialog showConfirmMessageDialog(final Activity activity, String message,
                                           String confirmText,
                                           String cancelText,
                                           final ConfirmListener listener) {
        final Dialog dialog = new Dialog(activity, R.style.Theme_chat_dialog);
        dialog.setContentView(R.layout.dialog_conform_msg);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        TextView cancelView = dialog.findViewById(R.id.alter_dialog_cancel);
        if (!TextUtils.isEmpty(cancelText)) {
            cancelView.setText(cancelText);
        }
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onCancelClick();
                }
                dismissQuietly(dialog);
            }
        });
        TextView confirmView = dialog.findViewById(R.id.alter_dialog_confirm);
        if (!TextUtils.isEmpty(confirmText)) {
            confirmView.setText(confirmText);
        }
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissQuietly(dialog);
                if (listener != null) {
                    listener.onConfirmClick();
                }
            }
        });
        TextView messageTextView = dialog.findViewById(R.id.alter_dialog_main_text);
        messageTextView.setText(message);
        return dialog;
    }

    /**
     * Top-bar menu with a single remove-all item; tapping it calls the listener with which 0 and
     * then closes. The window is pinned to the top corner on the end side of the text direction:
     * left for right-to-left locales, right otherwise.
     */
    public static void showMoreMenuDialog(final Activity activity, final DialogInterface.OnClickListener listenerRemoveAll) {
        final Dialog dialog = new Dialog(activity, R.style.Theme_dialog_transparent_bg);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setWindowAnimations(R.style.ChatAnimTopBarMenu);
        }
        dialog.setContentView(R.layout.match_page_more);
        Window window = dialog.getWindow();
        if (null != window) {
            // The direction comes from the default locale, not from the activity's own layout
            // direction.
            if (androidx.core.text.TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL) {
                window.setGravity(Gravity.TOP | Gravity.LEFT);
                // verticalMargin is a fraction of the screen height: 50 dp converted to pixels,
                // divided by the screen height. For example, 150 px over 2400 px gives 0.0625. The
                // 1.0F forces float division so the fraction is not truncated to 0.
                window.getAttributes().verticalMargin = DisplayUtils.dpToPx(activity, 50) * 1.0F / DisplayUtils.getScreenHeight(activity);
            } else {
                window.setGravity(Gravity.TOP | Gravity.RIGHT);
                window.getAttributes().verticalMargin = DisplayUtils.dpToPx(activity, 50) * 1.0F / DisplayUtils.getScreenHeight(activity);
            }
        }

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        TextView removeAllView = dialog.findViewById(R.id.tv_report);
        removeAllView.setText(R.string.sc_text_chat_message_delete_all);
        removeAllView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listenerRemoveAll != null){
                    listenerRemoveAll.onClick(dialog, 0);
                }
                dismissQuietly(dialog);
            }
        });
        dialog.show();
    }
    /**
     * Uses the same window placement as showMoreMenuDialog, with margin dp in place of the fixed
     * 50. Report is always shown; the remove-all row appears only when soundVisibility is true,
     * and the unmatch row only when isUnmatch is true. Each item calls its listener method, if a
     * listener is set, and then closes the menu.
     */
    public static void showMatchPageMoreDialog(final Activity activity, final MoreActionListener listener, boolean isUnmatch,boolean soundVisibility,int margin) {
        final Dialog dialog = new Dialog(activity, R.style.Theme_dialog_transparent_bg);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setWindowAnimations(R.style.ChatAnimTopBarMenu);
        }
        dialog.setContentView(R.layout.chat_match_page_more);

        Window window = dialog.getWindow();
        if (null != window) {
            if (androidx.core.text.TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL) {
                window.setGravity(Gravity.TOP | Gravity.LEFT);
                window.getAttributes().verticalMargin = DisplayUtils.dpToPx(activity, margin) * 1.0F / DisplayUtils.getScreenHeight(activity);
            } else {
                window.setGravity(Gravity.TOP | Gravity.RIGHT);
                window.getAttributes().verticalMargin = DisplayUtils.dpToPx(activity, margin) * 1.0F / DisplayUtils.getScreenHeight(activity);
            }
        }
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        View reportView = dialog.findViewById(R.id.tv_report);
        reportView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null){
                    listener.onReportClick();
                }
                dismissQuietly(dialog);
            }
        });

        TextView removeAllView = dialog.findViewById(R.id.tv_remove_all_message);
        if (soundVisibility){
            removeAllView.setVisibility(View.VISIBLE);
            removeAllView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(listener != null){
                        listener.onRemoveAllClick();
                    }
                    dismissQuietly(dialog);
                }
            });
        }else{
            removeAllView.setVisibility(View.GONE);
        }

        TextView unMatchView = dialog.findViewById(R.id.tv_unmatch);
        if (isUnmatch){
            unMatchView.setVisibility(View.VISIBLE);
            unMatchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(listener != null){
                        listener.onUnmatchClick();
                    }
                    dismissQuietly(dialog);
                }
            });
        }else{
            unMatchView.setVisibility(View.GONE);
        }


        dialog.show();
    }

    /**
     * Returns an unshown, centered dialog; back cancels it, but outside touches do not.
     */
    public static Dialog createRecordingDialog(Activity activity) {
        final Dialog dialog = new Dialog(activity, R.style.Theme_dialog_transparent_bg);
        dialog.setContentView(R.layout.dialog_recorde_ing);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }


    /**
     * The four reason rows act as a single-choice group: tapping a row checks its box, clears the
     * other three and enables confirm. Confirm reports the first checked reason and then
     * dismisses; with nothing checked it does nothing. listener must be non-null by the time
     * confirm is tapped. Cancel only dismisses.
     */
    public static void showCancelMatchDialog(Context context,
                                             final ReasonListener listener) {
        final Dialog dialog = new Dialog(context, R.style.Theme_chat_dialog);
        dialog.setContentView(R.layout.sc_dialog_cancel_match);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        CheckBox cb1 = dialog.findViewById(
                R.id.sc_dialog_cancel_match_checkbox_1);
        CheckBox cb2 = dialog.findViewById(
                R.id.sc_dialog_cancel_match_checkbox_2);
        CheckBox cb3 = dialog.findViewById(
                R.id.sc_dialog_cancel_match_checkbox_3);
        CheckBox cb4 = dialog.findViewById(
                R.id.sc_dialog_cancel_match_checkbox_4);
        LinearLayout ll1 = dialog.findViewById(
                R.id.ll_dialog_cancel_match_reason_1);
        LinearLayout ll2 = dialog.findViewById(
                R.id.ll_dialog_cancel_match_reason_2);
        LinearLayout ll3 = dialog.findViewById(
                R.id.ll_dialog_cancel_match_reason_3);
        LinearLayout ll4 = dialog.findViewById(
                R.id.ll_dialog_cancel_match_reason_4);
        EditText et = dialog.findViewById(R.id.et_dialog_cancel_match);
        TextView cancelButton = dialog.findViewById(R.id.sc_dialog_cancel);
        TextView confirmButton = dialog.findViewById(R.id.sc_dialog_confirm);
        ll1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cb1.setChecked(true);
                cb2.setChecked(false);
                cb3.setChecked(false);
                cb4.setChecked(false);
                confirmButton.setEnabled(true);
            }
        });
        ll2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cb1.setChecked(false);
                cb2.setChecked(true);
                cb3.setChecked(false);
                cb4.setChecked(false);
                confirmButton.setEnabled(true);
            }
        });
        ll3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cb1.setChecked(false);
                cb2.setChecked(false);
                cb3.setChecked(true);
                cb4.setChecked(false);
                confirmButton.setEnabled(true);
            }
        });
        ll4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cb1.setChecked(false);
                cb2.setChecked(false);
                cb3.setChecked(false);
                cb4.setChecked(true);
                confirmButton.setEnabled(true);
            }
        });
        // Touching the edit text selects reason 4 as if its row were tapped. Returning false lets
        // the text field still receive the touch and take focus.
        et.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN changes the selection, so one gesture updates it once.
                if (event.getAction() == MotionEvent.ACTION_DOWN){
                    cb1.setChecked(false);
                    cb2.setChecked(false);
                    cb3.setChecked(false);
                    cb4.setChecked(true);
                    confirmButton.setEnabled(true);
                }
                return false;
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cb1.isChecked()) {
                    listener.onReasonSelected(1, DisplayUtils.getString(context,
                            R.string.dialog_chat_cancel_match_inappropriate_messages));
                    dialog.dismiss();
                } else if (cb2.isChecked()) {
                    listener.onReasonSelected(2, DisplayUtils.getString(context,
                            R.string.dialog_chat_cancel_match_inappropriate_photos));
                    dialog.dismiss();
                } else if (cb3.isChecked()) {
                    listener.onReasonSelected(3, DisplayUtils.getString(context,
                            R.string.dialog_chat_cancel_match_feels_like_spam));
                    dialog.dismiss();
                } else if (cb4.isChecked()) {
                    // The edit text is read only when reason 4 is checked, so text typed before
                    // another row was chosen is ignored; empty text is passed as "".
                    String content = et.getText().toString();
                    listener.onReasonSelected(4, content);
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
        // After show(), the decor view's padding is removed and the window width is set to
        // MATCH_PARENT, so the dialog spans the full screen width.
        Window window = dialog.getWindow();
        if (window != null) {
            View dialogView = dialog.getWindow().getDecorView();
            dialogView.setPadding(0, 0, 0, 0);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(lp);
        }
    }

    /**
     * Callbacks for the match page menu items; each one runs before the menu closes.
     */
    public interface MoreActionListener {
        void onReportClick();

        void onUnmatchClick();

        void onRemoveAllClick();
    }

    /**
     * Forwards to GiftEventBus; this method creates no dialog.
     */
    public static void showLottieMessage(Context context, String text) {
        GiftEventBus.getInstance().showCoinsGet(context, text);
    }

    public static void showLottieMessageRes(Context context, int textRes, int imageRes) {
        // textRes and imageRes are resource ids passed straight through to
        // GiftEventBus.showCoinsSpend.
        GiftEventBus.getInstance().showCoinsSpend(context, textRes, imageRes);
    }


    /**
     * Plays a Lottie animation through GiftEventBus, using the JSON at
     * lottie/strangerLike/data.json and its images folder from assets.
     */
    public static void showStrangerLikeAnimation(Context context) {
        GiftEventBus.getInstance().showLottie(context,
                "lottie/strangerLike/data.json", "lottie/strangerLike/images");
    }

    /**
     * Reuses showTipsDialog, which has already shown the dialog, and then recolors both buttons
     * and replaces their backgrounds. The cancel listener is empty but non-null, so showTipsDialog
     * attaches a handler and the cancel button still closes the dialog. Confirm starts
     * GoldCoinPackageActivity with fromEvent before the dialog closes.
     */
    public static void showNotEnoughCoinsDialog(final Activity activity,final String fromEvent) {
        Dialog dialog =  showTipsDialog(
                activity,
                activity.getString(R.string.sc_dialog_spend_coins_not_enough),
                activity.getString(R.string.sc_dialog_spend_coins_your_coins_are_not_enough),
                R.drawable.sc_icon_short_of_gold_coins,
                false,
                activity.getString(R.string.sc_dialog_spend_coins_not_enough_cancel),
                activity.getString(R.string.sc_dialog_spend_coins_not_enough_more_coins),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        GoldCoinPackageActivity.start(activity,fromEvent);
                    }
                });
        TextView textView1 = dialog.findViewById(R.id.tv_tips_dialog_cancel);
        TextView textView2 = dialog.findViewById(R.id.tv_tips_dialog_confirm);
        textView1.setTextColor(ContextCompat.getColor(activity,(R.color.sc_color_bg_gradient_middle)));
        textView1.setBackgroundResource(R.drawable.sc_shape_like_app_dialog_cancel_btn);
        // The confirm text gets a color state list, so the selector's per-state colors apply; the
        // cancel text gets a single resolved color.
        textView2.setTextColor(ContextCompat.getColorStateList(activity,(R.color.sc_selector_text_color_white)));
        textView2.setBackgroundResource(R.drawable.sc_shape_like_app_dialog_submit_btn);

    }


    /**
     * The deny button carries rationaleClickListener and the allow button carries listener.
     * setCancelable(false) is applied to the returned, already shown dialog, so afterwards neither
     * back nor an outside touch closes it; only the two buttons do.
     */
    public static void showPermissionRequestDialog(final Activity activity,
                                                   DialogInterface.OnClickListener rationaleClickListener, DialogInterface.OnClickListener listener) {
        String title = activity.getString(R.string.sc_dialog_request_permission_title);
        String message = activity.getString(R.string.sc_dialog_request_permission_storage);
        String negativeButton = activity.getString(R.string.sc_dialog_request_permission_button_deny);
        String positiveButton = activity.getString(R.string.sc_dialog_request_permission_button_allow);
        DialogUtils.showAlertDialog(activity, title, message, negativeButton, positiveButton, rationaleClickListener, listener).setCancelable(false);
    }

    /**
     * icons and titles are parallel arrays read by the same index, so they must keep the same
     * length and order; the loop runs over icons.length.
     */
    public static void showPermissionListDialog(Activity activity,
                                                DialogInterface.OnClickListener listener) {
        int[] icons = new int[]{
                R.drawable.sc_icon_permission_folder,
                R.drawable.sc_icon_permission_gps,
                R.drawable.sc_icon_permission_voice
        };
        int[] titles = new int[]{
                R.string.sc_request_permission_photos,
                R.string.sc_request_permission_location,
                R.string.sc_request_permission_voice_message
        };

        // Not cancelable, so the only way out is the confirm button. It calls the listener with
        // which -1, the value of DialogInterface.BUTTON_POSITIVE, and then dismisses.
        final Dialog dialog = new Dialog(activity, R.style.Theme_chat_dialog);
        dialog.setContentView(R.layout.sc_layout_dialog_permission);
        dialog.setCancelable(false);

        LinearLayout permissionList = dialog.findViewById(R.id.ll_alert_dialog_permission);
        LayoutInflater inflater = LayoutInflater.from(activity);
        for (int i = 0; i < icons.length; ++i) {
            View itemView = inflater.inflate(R.layout.sc_item_dialog_permission, permissionList, false);
            ImageView iconImage = itemView.findViewById(R.id.iv_item_dialog_permission_icon);
            TextView titleText = itemView.findViewById(R.id.tv_item_dialog_permission_desc);
            iconImage.setImageResource(icons[i]);
            titleText.setText(titles[i]);
            permissionList.addView(itemView);
        }

        dialog.findViewById(R.id.tv_alter_dialog_confirm)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onClick(dialog, -1);
                        }
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }

    /**
     * Same rules as showConfirmDialogFull, on the dialog_delete_msg layout. Empty strings hide
     * their views (GONE), and the message gets emoji spans. Buttons call their non-null listener
     * with BUTTON_POSITIVE or BUTTON_NEGATIVE and then dismiss, and dismissListener runs on every
     * close.
     */
    public static void showDeleteMsgDialog(Context context,
                                           String title,
                                           String message,
                                           String cancelText,
                                           String confirmText,
                                           final DialogInterface.OnClickListener cancelListener,
                                           final DialogInterface.OnClickListener confirmListener,
                                           final DialogInterface.OnDismissListener dismissListener) {
        final Dialog dialog = new Dialog(context, R.style.Theme_chat_dialog);
        dialog.setContentView(R.layout.dialog_delete_msg);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        TextView headTitle = dialog.findViewById(R.id.alter_dialog_title);
        TextView titleView = dialog.findViewById(R.id.alter_dialog_main_text);
        TextView submitView = dialog.findViewById(R.id.alter_dialog_confirm);
        TextView cancelView = dialog.findViewById(R.id.alter_dialog_cancel);

        if (StringUtils.isEmpty(title)) {
            headTitle.setVisibility(View.GONE);
        } else {
            headTitle.setVisibility(View.VISIBLE);
            headTitle.setText(title);
        }

        if (StringUtils.isEmpty(message)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            CharSequence emojiText = EmojiUtil.applyEmojiSpans(context, titleView, message);
            titleView.setText(emojiText);
        }

        if (StringUtils.isEmpty(confirmText)) {
            submitView.setVisibility(View.GONE);
        } else {
            submitView.setVisibility(View.VISIBLE);
            submitView.setText(confirmText);
            if (confirmListener != null) {
                submitView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        dialog.dismiss();
                    }
                });
            }
        }
        if (StringUtils.isEmpty(cancelText)) {
            cancelView.setVisibility(View.GONE);
        } else {
            cancelView.setVisibility(View.VISIBLE);
            cancelView.setText(cancelText);
            if (cancelListener != null) {
                cancelView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        dialog.dismiss();
                    }
                });
            }
        }
        if (dismissListener != null) {
            dialog.setOnDismissListener(dismissListener);
        }
        dialog.show();
    }
}
