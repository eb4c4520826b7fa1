/*
 * Help screen that shows the app icon, name and version above a list of help topics. Each topic
 * opens TextActivity with a question, an optional answer and an optional list of InfoItem entries
 * built from string resources. initViews looks up the views and wires clicks, then initData fills
 * the icon, name and version, so initViews must run first or those fields are still null.
 * PackageHelper.isSnapPackage decides which topics are visible and which answer text two shared
 * topics use. A fast tap sequence on the app icon logs and copies the current user id and shows a
 * debug toast.
 */
package com.cydelor.challenge.help;

import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.imsdk.TIMManager;
import com.cydelor.challenge.R;
import com.cydelor.challenge.base.ActivityLauncher;
import com.cydelor.challenge.base.BaseActivity;
import com.cydelor.challenge.base.BaseActivityInfo;
import com.cydelor.challenge.data.ChallengePrefs;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.util.AppUtils;
import com.cydelor.challenge.util.PackageHelper;
import com.cydelor.common.utils.AppInfoUtils;
import com.cydelor.common.utils.DisplayUtils;
import com.cydelor.common.utils.LogUtils;

import java.util.ArrayList;

public class HelpActivity extends BaseActivity<HelpActivity.ActivityBundleInfo> {

    /**
     * Counts taps that followed the previous tap within 300 ms; any slower tap resets it to 0.
     */
    private int tapCount;
    /**
     * Time of the previous icon tap in epoch millis. It starts at 0, so the first tap always
     * counts as slow.
     */
    private long lastTapTime;

    /**
     * These three views are assigned in initViews and filled in initData.
     */
    TextView versionText;
    ImageView appIconView;
    TextView appNameText;

    /**
     * Topic entries whose visibility depends on the package variant; each also gets a click
     * listener in initViews.
     */
    private TextView sweetSnapLiteText;
    private TextView friendsText;
    private TextView howToUseText;
    private TextView getMatchText;
    private TextView getMoreLikesText;
    private TextView superLikeText;
    private TextView undoSwipeText;
    private TextView sendMessageText;
    private TextView searchPreferenceText;
    private TextView winkText;

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_help);
    }

    @Override
    protected void initViews() {
        // The title bar gets applyTopPadding only when isMarshmallowOrLater returns true.
        if (isMarshmallowOrLater()) {
            applyTopPadding(findViewById(R.id.ll_title_bar));
        }
        ((TextView) findViewById(R.id.tv_title_bar_center)).setText(R.string.sc_text_personal_help);
        // The title bar back arrow goes through onBackPressed, the same path as the system back
        // key.
        findViewById(R.id.iv_title_bar_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.iv_title_bar_right).setVisibility(View.GONE);

        appIconView = findViewById(R.id.iv_application_icon);
        appNameText = findViewById(R.id.tv_application_name);
        versionText = findViewById(R.id.tv_version_code);

        sweetSnapLiteText = findViewById(R.id.tv_what_is_sweet_snap_lite);
        friendsText = findViewById(R.id.tv_how_can_i_get_friends);
        howToUseText = findViewById(R.id.tv_how_to_use);
        getMatchText = findViewById(R.id.tv_how_get_match);
        superLikeText = findViewById(R.id.tv_whats_super_like);
        getMoreLikesText = findViewById(R.id.tv_get_more_likes);
        undoSwipeText = findViewById(R.id.tv_undo_swipe);
        sendMessageText = findViewById(R.id.tv_send_message);
        searchPreferenceText = findViewById(R.id.tv_search_preference);
        winkText = findViewById(R.id.tv_what_is_wink);

        // Only one set is shown. The snap package gets the two variant-specific topics; otherwise
        // the eight general topics appear. Each tv_ entry has a matching view_ id toggled the same
        // way. Notifications, edit profile, report and unmatch are not toggled here and keep their
        // layout visibility in both variants.
        if(PackageHelper.isSnapPackage()){
            sweetSnapLiteText.setVisibility(View.VISIBLE);
            friendsText.setVisibility(View.VISIBLE);

            howToUseText.setVisibility(View.GONE);
            getMatchText.setVisibility(View.GONE);
            getMoreLikesText.setVisibility(View.GONE);
            superLikeText.setVisibility(View.GONE);
            undoSwipeText.setVisibility(View.GONE);
            sendMessageText.setVisibility(View.GONE);
            searchPreferenceText.setVisibility(View.GONE);
            winkText.setVisibility(View.GONE);

            findViewById(R.id.view_what_is_sweet_snap_lite).setVisibility(View.VISIBLE);
            findViewById(R.id.view_how_can_i_get_friends).setVisibility(View.VISIBLE);

            findViewById(R.id.view_how_to_use).setVisibility(View.GONE);
            findViewById(R.id.view_how_get_match).setVisibility(View.GONE);
            findViewById(R.id.view_whats_super_like).setVisibility(View.GONE);
            findViewById(R.id.view_get_more_likes).setVisibility(View.GONE);
            findViewById(R.id.view_undo_swipe).setVisibility(View.GONE);
            findViewById(R.id.view_send_message).setVisibility(View.GONE);
            findViewById(R.id.view_search_preference).setVisibility(View.GONE);
            findViewById(R.id.view_what_is_wink).setVisibility(View.GONE);
        }else{
            sweetSnapLiteText.setVisibility(View.GONE);
            friendsText.setVisibility(View.GONE);

            howToUseText.setVisibility(View.VISIBLE);
            getMatchText.setVisibility(View.VISIBLE);
            getMoreLikesText.setVisibility(View.VISIBLE);
            superLikeText.setVisibility(View.VISIBLE);
            undoSwipeText.setVisibility(View.VISIBLE);
            sendMessageText.setVisibility(View.VISIBLE);
            searchPreferenceText.setVisibility(View.VISIBLE);
            winkText.setVisibility(View.VISIBLE);

            findViewById(R.id.view_what_is_sweet_snap_lite).setVisibility(View.GONE);
            findViewById(R.id.view_how_can_i_get_friends).setVisibility(View.GONE);

            findViewById(R.id.view_how_to_use).setVisibility(View.VISIBLE);
            findViewById(R.id.view_how_get_match).setVisibility(View.VISIBLE);
            findViewById(R.id.view_whats_super_like).setVisibility(View.VISIBLE);
            findViewById(R.id.view_get_more_likes).setVisibility(View.VISIBLE);
            findViewById(R.id.view_undo_swipe).setVisibility(View.VISIBLE);
            findViewById(R.id.view_send_message).setVisibility(View.VISIBLE);
            findViewById(R.id.view_search_preference).setVisibility(View.VISIBLE);
            findViewById(R.id.view_what_is_wink).setVisibility(View.VISIBLE);
        }

        // Listeners are attached to every topic regardless of variant; since a GONE view takes no
        // taps, only the visible set can open help.
        sweetSnapLiteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWhatIsHelp();
            }
        });

        friendsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openHowGetFriendsHelp();
            }
        });

        howToUseText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openHowToUseHelp();
            }
        });

        getMatchText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGetMatchHelp();
            }
        });

        getMoreLikesText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGetMoreLikesHelp();
            }
        });

        superLikeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSuperLikeHelp();
            }
        });

        undoSwipeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUndoSwipeHelp();
            }
        });

        sendMessageText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSendMessageHelp();
            }
        });

        searchPreferenceText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSearchPreferenceHelp();
            }
        });


        // These four topics have no field; each is looked up once just to attach its listener.
        findViewById(R.id.tv_notifications).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNotificationsHelp();
            }
        });

        findViewById(R.id.tv_edit_profile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEditProfileHelp();
            }
        });

        findViewById(R.id.tv_report).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openReportHelp();
            }
        });

        findViewById(R.id.tv_unmatch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUnmatchHelp();
            }
        });

        // Uses the same id as winkText, so this listener belongs to the view hidden in the snap
        // variant.
        findViewById(R.id.tv_what_is_wink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWinkHelp();
            }
        });


        // Four quick taps on the app icon reveal debug info about the current user
        appIconView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The first tap after a pause sets tapCount to 0, and each following tap within
                // 300 ms adds one, so the count reaches 4 on the fifth tap of a fast run. Further
                // fast taps push it to 5 and beyond, so the block below runs once per run until a
                // slow tap resets the count.
                long currentTapTime = System.currentTimeMillis();
                if (currentTapTime - lastTapTime < 300) {
                    tapCount++;
                    if (tapCount == 4) {
                        // Nothing happens without a logged-in user.
                        if (UserManager.getInstance().getCurrentUser() != null) {
                            LogUtils.log("Help", "userId = " + UserManager.getInstance().getCurrentUser().uid);
                            // The toast and the log flush follow only if copying the uid to the
                            // clipboard reports success. The toast lists the uid, the stored push
                            // topic and the TIMManager login user on separate lines.
                            if (AppUtils.copyToClipboard(HelpActivity.this, UserManager.getInstance().getCurrentUser().uid)) {
                                showToast("userId: " + UserManager.getInstance().getCurrentUser().uid + "\ntopic : " + ChallengePrefs.getPushTopic(HelpActivity.this) + "\nTIM login user : " + TIMManager.getInstance().getLoginUser());
                                LogUtils.flush();
                            }
                        }
                    }
                } else {
                    tapCount = 0;
                }
                // Updated on every tap, slow or fast, so each gap is measured from the immediately
                // previous tap.
                lastTapTime = currentTapTime;
            }
        });
    }

    /**
     * Question plus three titled items, each pairing a heading string with its _content body
     * string. No answer is assigned.
     */
    private void openHowToUseHelp() {
        TextActivity.ActivityBundleInfo bundleInfo = new TextActivity.ActivityBundleInfo();
        bundleInfo.question = DisplayUtils.getString(this, R.string.sc_text_help_how_to_use);
        bundleInfo.infoList = new ArrayList<>();
        bundleInfo.infoList.add(new TextActivity.ActivityBundleInfo.InfoItem(DisplayUtils.getString(this, R.string.sc_text_help_how_to_use_swipe),
                DisplayUtils.getString(this, R.string.sc_text_help_how_to_use_swipe_content)));
        bundleInfo.infoList.add(new TextActivity.ActivityBundleInfo.InfoItem(DisplayUtils.getString(this, R.string.sc_text_help_how_to_use_match),
                DisplayUtils.getString(this, R.string.sc_text_help_how_to_use_match_content)));
        bundleInfo.infoList.add(new TextActivity.ActivityBundleInfo.InfoItem(DisplayUtils.getString(this, R.string.sc_text_help_how_to_use_chat),
                DisplayUtils.getString(this, R.string.sc_text_help_how_to_use_chat_content)));
        ActivityLauncher.startActivity(this, TextActivity.class, bundleInfo);
    }

    /**
     * Question plus four titled items, heading then body, with no answer assigned.
     */
    private void openGetMatchHelp() {
        TextActivity.ActivityBundleInfo bundleInfo = new TextActivity.ActivityBundleInfo();
        bundleInfo.question = DisplayUtils.getString(this, R.string.sc_text_help_get_match);
        bundleInfo.infoList = new ArrayList<>();
        bundleInfo.infoList.add(new TextActivity.ActivityBundleInfo.InfoItem(DisplayUtils.getString(this, R.string.sc_text_help_get_match_give_more_likes),
                DisplayUtils.getString(this, R.string.sc_text_help_get_match_give_more_likes_content)));
        bundleInfo.infoList.add(new TextActivity.ActivityBundleInfo.InfoItem(DisplayUtils.getString(this, R.string.sc_text_help_get_match_give_superlikes),
                DisplayUtils.getString(this, R.string.sc_text_help_get_match_give_superlikes_content)));
        bundleInfo.infoList.add(new TextActivity.ActivityBundleInfo.InfoItem(DisplayUtils.getString(this, R.string.sc_text_help_get_match_complete_your_profiles),
                DisplayUtils.getString(this, R.string.sc_text_help_get_match_complete_your_profiles_content)));
        bundleInfo.infoList.add(new TextActivity.ActivityBundleInfo.InfoItem(DisplayUtils.getString(this, R.string.sc_text_help_get_match_real_photo),
                DisplayUtils.getString(this, R.string.sc_text_help_get_match_real_photo_content)));
        ActivityLauncher.startActivity(this, TextActivity.class, bundleInfo);
    }

    /**
     * Question plus two titled items, heading then body, with no answer.
     */
    private void openGetMoreLikesHelp() {
        TextActivity.ActivityBundleInfo bundleInfo = new TextActivity.ActivityBundleInfo();
        bundleInfo.question = DisplayUtils.getString(this, R.string.sc_text_help_get_more_likes);
        bundleInfo.infoList = new ArrayList<>();
        bundleInfo.infoList.add(new TextActivity.ActivityBundleInfo.InfoItem(DisplayUtils.getString(this, R.string.sc_text_help_get_more_likes_complete),
                DisplayUtils.getString(this, R.string.sc_text_help_get_more_likes_complete_content)));
        bundleInfo.infoList.add(new TextActivity.ActivityBundleInfo.InfoItem(DisplayUtils.getString(this, R.string.sc_text_help_get_more_likes_real_photo),
                DisplayUtils.getString(this, R.string.sc_text_help_get_more_likes_real_photo_content)));
        ActivityLauncher.startActivity(this, TextActivity.class, bundleInfo);
    }

    /**
     * Question and answer, then one item whose first argument is null, so it carries only its body
     * text.
     */
    private void openSuperLikeHelp() {
        TextActivity.ActivityBundleInfo bundleInfo = new TextActivity.ActivityBundleInfo();
        bundleInfo.question = DisplayUtils.getString(this, R.string.sc_text_help_whats_super_like);
        bundleInfo.answer = DisplayUtils.getString(this, R.string.sc_text_help_whats_super_like_more_matches);
        bundleInfo.infoList = new ArrayList<>();
        bundleInfo.infoList.add(new TextActivity.ActivityBundleInfo.InfoItem(null, DisplayUtils.getString(this, R.string.sc_text_help_whats_super_like_only_1)));
        ActivityLauncher.startActivity(this, TextActivity.class, bundleInfo);
    }

    /**
     * Question and answer only; infoList is not assigned here.
     */
    private void openUndoSwipeHelp() {
        TextActivity.ActivityBundleInfo bundleInfo = new TextActivity.ActivityBundleInfo();
        bundleInfo.question = DisplayUtils.getString(this, R.string.sc_text_help_undo_swipe);
        bundleInfo.answer = DisplayUtils.getString(this, R.string.sc_text_help_undo_swipe_yes);
        ActivityLauncher.startActivity(this, TextActivity.class, bundleInfo);
    }

    /**
     * Question and answer only, with no item list.
     */
    private void openSendMessageHelp() {
        TextActivity.ActivityBundleInfo bundleInfo = new TextActivity.ActivityBundleInfo();
        bundleInfo.question = DisplayUtils.getString(this, R.string.sc_text_help_send_message);
        bundleInfo.answer = DisplayUtils.getString(this, R.string.sc_text_help_send_message_if_someone);
        ActivityLauncher.startActivity(this, TextActivity.class, bundleInfo);
    }

    /**
     * Question and answer, followed by two untitled items in display order.
     */
    private void openSearchPreferenceHelp() {
        TextActivity.ActivityBundleInfo bundleInfo = new TextActivity.ActivityBundleInfo();
        bundleInfo.question = DisplayUtils.getString(this, R.string.sc_text_help_search_preference);
        bundleInfo.answer = DisplayUtils.getString(this, R.string.sc_text_help_search_preference_to_adjust);
        bundleInfo.infoList = new ArrayList<>();
        bundleInfo.infoList.add(new TextActivity.ActivityBundleInfo.InfoItem(null, DisplayUtils.getString(this, R.string.sc_text_help_search_preference_tap)));
        bundleInfo.infoList.add(new TextActivity.ActivityBundleInfo.InfoItem(null, DisplayUtils.getString(this, R.string.sc_text_help_search_preference_filters)));
        ActivityLauncher.startActivity(this, TextActivity.class, bundleInfo);
    }

    /**
     * Question plus one answer, chosen by the same isSnapPackage check that drives topic
     * visibility in initViews.
     */
    private void openNotificationsHelp() {
        TextActivity.ActivityBundleInfo bundleInfo = new TextActivity.ActivityBundleInfo();
        bundleInfo.question = DisplayUtils.getString(this, R.string.sc_text_help_notifications);
        if(PackageHelper.isSnapPackage()){
            bundleInfo.answer = DisplayUtils.getString(this, R.string.snap_chat_personal_center_help_tap_the_profile);
        }else{
            bundleInfo.answer = DisplayUtils.getString(this, R.string.sc_text_help_notifications_tap);
        }
        ActivityLauncher.startActivity(this, TextActivity.class, bundleInfo);
    }

    /**
     * The answer depends on the package variant; the single untitled item after it is the same for
     * both variants.
     */
    private void openEditProfileHelp() {
        TextActivity.ActivityBundleInfo bundleInfo = new TextActivity.ActivityBundleInfo();
        bundleInfo.question = DisplayUtils.getString(this, R.string.sc_text_help_edit_profile);
        if(PackageHelper.isSnapPackage()){
            bundleInfo.answer = DisplayUtils.getString(this, R.string.snap_chat_personal_center_help_sign_in);
        }else{
            bundleInfo.answer = DisplayUtils.getString(this, R.string.sc_text_help_edit_profile_tap);
        }
        bundleInfo.infoList = new ArrayList<>();
        bundleInfo.infoList.add(new TextActivity.ActivityBundleInfo.InfoItem(null,
                DisplayUtils.getString(this, R.string.sc_text_help_edit_profile_complete)));
        ActivityLauncher.startActivity(this, TextActivity.class, bundleInfo);
    }

    /**
     * Question and answer, followed by two untitled items.
     */
    private void openReportHelp() {
        TextActivity.ActivityBundleInfo bundleInfo = new TextActivity.ActivityBundleInfo();
        bundleInfo.question = DisplayUtils.getString(this, R.string.sc_text_help_report);
        bundleInfo.answer = DisplayUtils.getString(this, R.string.sc_text_help_report_you_can);
        bundleInfo.infoList = new ArrayList<>();
        bundleInfo.infoList.add(new TextActivity.ActivityBundleInfo.InfoItem(null, DisplayUtils.getString(this, R.string.sc_text_help_report_to_report)));
        bundleInfo.infoList.add(new TextActivity.ActivityBundleInfo.InfoItem(null, DisplayUtils.getString(this, R.string.sc_text_help_report_safty_of_users)));
        ActivityLauncher.startActivity(this, TextActivity.class, bundleInfo);
    }

    /**
     * Question and answer, followed by one untitled item.
     */
    private void openUnmatchHelp() {
        TextActivity.ActivityBundleInfo bundleInfo = new TextActivity.ActivityBundleInfo();
        bundleInfo.question = DisplayUtils.getString(this, R.string.sc_text_help_unmatch);
        bundleInfo.answer = DisplayUtils.getString(this, R.string.sc_text_help_unmatch_to_unmatch);
        bundleInfo.infoList = new ArrayList<>();
        bundleInfo.infoList.add(new TextActivity.ActivityBundleInfo.InfoItem(null, DisplayUtils.getString(this, R.string.sc_text_help_unmatch_when_you_unmatch)));
        ActivityLauncher.startActivity(this, TextActivity.class, bundleInfo);
    }

    /**
     * Question and answer, followed by one untitled item.
     */
    private void openWinkHelp() {
        TextActivity.ActivityBundleInfo bundleInfo = new TextActivity.ActivityBundleInfo();
        bundleInfo.question = DisplayUtils.getString(this, R.string.sc_text_help_what_is_wink);
        bundleInfo.answer = DisplayUtils.getString(this, R.string.sc_text_help_what_is_wink_random_anonymous_chat);
        bundleInfo.infoList = new ArrayList<>();
        bundleInfo.infoList.add(new TextActivity.ActivityBundleInfo.InfoItem(null, DisplayUtils.getString(this, R.string.sc_text_help_what_is_wink_to_join)));
        ActivityLauncher.startActivity(this, TextActivity.class, bundleInfo);
    }

    /**
     * Topic shown only in the snap variant: question and answer, with no items.
     */
    private void openWhatIsHelp() {
        TextActivity.ActivityBundleInfo bundleInfo = new TextActivity.ActivityBundleInfo();
        bundleInfo.question = DisplayUtils.getString(this, R.string.snap_chat_personal_center_help_what_is);
        bundleInfo.answer = DisplayUtils.getString(this, R.string.snap_chat_personal_center_help_is_an_app);
        ActivityLauncher.startActivity(this, TextActivity.class, bundleInfo);
    }

    /**
     * Topic shown only in the snap variant: question and answer, with no items.
     */
    private void openHowGetFriendsHelp() {
        TextActivity.ActivityBundleInfo bundleInfo = new TextActivity.ActivityBundleInfo();
        bundleInfo.question = DisplayUtils.getString(this, R.string.snap_chat_personal_center_help_how_get_friends);
        bundleInfo.answer = DisplayUtils.getString(this, R.string.snap_chat_personal_center_help_playng_games);
        ActivityLauncher.startActivity(this, TextActivity.class, bundleInfo);
    }

    /**
     * Reads this app's own package info twice, once for the label and once for the icon. If a
     * lookup throws NameNotFoundException, the stack trace is printed and every assignment after
     * the failing call is skipped, leaving those views as the layout set them. The version line is
     * "Version " followed by AppInfoUtils.getVersionName.
     */
    @Override
    protected void initData() {
        try {
            appNameText.setText(getPackageManager().getPackageInfo(getPackageName(), 0).applicationInfo.loadLabel(getPackageManager()));
            versionText.setText("Version " + AppInfoUtils.getVersionName(this));
            appIconView.setImageDrawable(getPackageManager().getPackageInfo(getPackageName(), 0).applicationInfo.loadIcon(getPackageManager()));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Defers straight to the base class; the title bar back arrow also ends up here.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Bundle type used as this activity's BaseActivity parameter. It adds no fields, and the fixed
     * serialVersionUID keeps its serialized identity stable.
     */
    public static class ActivityBundleInfo extends BaseActivityInfo {
        private static final long serialVersionUID = 1L;
    }

}
