/*
 * Shows the gold-coin task center: a coin balance, check-in and invite cards, and one ListView
 * that switches between an earn tab of tasks and a spend tab of goods. initState runs before the
 * base onCreate to fill sizes, user and source; initViews wires views and calls loadData, which
 * logs a page view and fires the task, goods, balance and task-refresh requests in parallel. Item
 * clicks go through TaskItemClickListener to handleJump, which routes by the item's jump action;
 * some routes return through activity results that reload data. A shared KeyedCountdownTimer ticks
 * the refresh countdown shown in the list footer.
 */
package com.cydelor.challenge.gold;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.cam001.selfie.route.Activity;
import com.cam001.selfie.route.Router;
import com.cydelor.challenge.ChallengeRouter;
import com.cydelor.challenge.ChallengeSdk;
import com.cydelor.challenge.R;
import com.cydelor.challenge.base.ActivityLauncher;
import com.cydelor.challenge.base.BaseActivity;
import com.cydelor.challenge.base.ResponseCallback;
import com.cydelor.challenge.base.WebViewActivity;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.playland.PlayLandApi;
import com.cydelor.challenge.server.ServerApiFactory;
import com.cydelor.challenge.server.model.GoldGoods;
import com.cydelor.challenge.server.model.GoldTask;
import com.cydelor.challenge.server.model.VIPGoods;
import com.cydelor.challenge.server.response.BaseResponseModel;
import com.cydelor.challenge.subscription.LikesListActivity;
import com.cydelor.challenge.subscription.SubscriptionActivity;
import com.cydelor.challenge.user.UserBaseInfo;
import com.cydelor.challenge.util.AppConfig;
import com.cydelor.challenge.util.AppUtils;
import com.cydelor.challenge.util.ChatTimeUtils;
import com.cydelor.challenge.util.DialogUtils;
import com.cydelor.challenge.util.EmojiUtils;
import com.cydelor.challenge.util.GoldTaskManager;
import com.cydelor.challenge.util.KeyedCountdownTimer;
import com.cydelor.challenge.util.PackageHelper;
import com.cydelor.common.utils.AppVersionUtils;
import com.cydelor.common.utils.ClickUtils;
import com.cydelor.common.utils.CollectionUtils;
import com.cydelor.common.utils.DisplayUtils;
import com.cydelor.login.LoginManager2;
import com.cydelor.login.server.LoginResultModel;
import com.cydelor.login.thirdLogin.LoginCallback;
import com.cydelor.login.thirdLogin.UserInfoFromThirdPart;

import androidx.core.text.TextUtilsCompat;
import androidx.core.view.ViewCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Registered with the router under the challenge/gold path; it is the click listener for its own
 * header views and the tick listener of the shared countdown timer.
 */
@Activity(path = "challenge/gold")
public class TaskCenterActivity extends BaseActivity implements View.OnClickListener, KeyedCountdownTimer.KeyTickListener {

    private ImageView backView;
    private TextView coinNumberText;
    private TextView checkInRewardText;
    private TextView inviteRewardText;
    private ImageView tabBackground;
    private ListView listView;
    private TextView earnTab;
    private TextView spendTab;

    /**
     * Backing lists for the two adapters; loadData clears and refills these same objects, which
     * were handed to the adapters in initViews.
     */
    private List<GoldTask> taskList = new ArrayList<>();
    private List<GoldGoods> goodsList = new ArrayList<>();

    private GoldTaskAdapter taskAdapter;
    private GoldGoodsAdapter goodsAdapter;

    private UserBaseInfo userInfo;
    private String language;
    /**
     * 0 is the earn tab and 1 the spend tab; it starts at -1 so neither tab's re-select guard in
     * onClick matches before selectEarnTab sets it.
     */
    private int currentTab = - 1;

    /**
     * Pixel size of the check-in and invite cards, computed in initState and applied by
     * bindTabLayout.
     */
    private int itemWidth;
    private int itemHeight;
    /**
     * Milliseconds left on the shared gold_task countdown, read at startup and updated on each
     * tick.
     */
    private long refreshCountdown;
    private TaskItemClickListener itemClickListener;

    /**
     * Stays false below API 17, where initViews does not compute it.
     */
    private boolean isRtl;

    /**
     * Replaced by the result of each successful sign-in and passed to the sign-in dialog.
     */
    private SignInModel signInModel = new SignInModel();
    private PlayLandApi playLandApi = new PlayLandApi();

    private LinearLayout checkInLayout;
    private LinearLayout inviteLayout;

    private View helpView;
    private View footerView;
    private TextView countdownText;
    private TextView retryText;
    private View retryLayout;
    private ProgressBar loadingProgress;

    /**
     * Page source sent with the page-view event; it becomes null when the launching intent has no
     * from extra.
     */
    private String from = "";
    private LottieAnimationView coinLottieView;
    /**
     * Makes the coin animation play only on the first onResume.
     */
    private boolean lottiePlayed;
    private LinearLayout coinNumberLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so userInfo, the card sizes and from are set before the
        // base class's onCreate runs.
        initState();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected boolean isStatusBarPadded() {
        return false;
    }

    private void initState() {
        // Two cards share the screen width minus 44dp; for a 1080 px wide screen at density 3 this
        // is (1080 - 132) / 2 = 474 px.
        itemWidth = (DisplayUtils.getScreenWidth(this) - DisplayUtils.dpToPx(this, 44.0F)) / 2;
        // Height keeps a 158:56 ratio, multiplying first so integer division loses less: 474 * 56
        // / 158 = 168.
        itemHeight = itemWidth * 56 / 158;

        userInfo = UserManager.getInstance().getCurrentUser();
        language = Locale.getDefault().getLanguage().toLowerCase();
        if (getIntent() != null) {
            from = getIntent().getStringExtra("from");
        }
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.sc_activity_task_center);
    }

    @Override
    protected boolean isValidIntent() {
        // Requires a current user, because loadData builds its request URLs from userInfo.uid.
        return userInfo != null;
    }

    @Override
    protected void initViews() {
        AppUtils.setTranslucentStatusBar(this);
        FrameLayout root = findViewById(R.id.fl_task_center_root);
        // The status bar is made translucent above, so from API 19 the root is padded by the
        // status bar height to keep content below it.
        if (Build.VERSION.SDK_INT >= 19) {
            root.setPadding(0, DisplayUtils.getStatusBarHeight(this), 0, 0);
        }

        coinNumberLayout = findViewById(R.id.ll_task_center_gold_coin_number);
        // mutate gives this view its own drawable state, so the alpha of 80 does not change other
        // views that share the same background resource.
        coinNumberLayout.getBackground().mutate().setAlpha(80);
        coinLottieView = findViewById(R.id.lottie_gold_coin_fell);
        coinLottieView.useHardwareAcceleration();
        backView = findViewById(R.id.iv_task_center_back);
        helpView = findViewById(R.id.iv_task_center_help_container);
        coinNumberText = findViewById(R.id.tv_task_center_gold_coin_number);
        checkInLayout = findViewById(R.id.ll_task_center_check_in);
        checkInRewardText = findViewById(R.id.tv_task_center_check_in);
        inviteRewardText = findViewById(R.id.tv_task_center_invite);
        bindTabLayout(checkInLayout);
        inviteLayout = findViewById(R.id.ll_task_center_invite);
        bindTabLayout(inviteLayout);
        tabBackground = findViewById(R.id.iv_task_center_list_bg);
        listView = findViewById(R.id.lv_task_center_list);
        earnTab = findViewById(R.id.tv_task_center_earn);
        spendTab = findViewById(R.id.tv_task_center_spend);

        // The footer holds the refresh countdown and is attached only while the earn tab is shown.
        footerView = View.inflate(this, R.layout.sc_item_task_center_footer, null);
        countdownText = footerView.findViewById(R.id.tv_item_task_center_countdown);

        // The balance text is rebuilt from the same source in loadData's balance-refresh callback.
        coinNumberText.setText(EmojiUtils.formatCoins(UserManager.getInstance().sessionStartTime));

        // A blank 40dp header at full width (-1 is MATCH_PARENT) spaces the first row from the top
        // of the list.
        View headView = new View(this);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(-1, DisplayUtils.dpToPx(this, 40.0F));
        headView.setLayoutParams(params);
        listView.addHeaderView(headView);
        taskAdapter = new GoldTaskAdapter(this, taskList);
        goodsAdapter = new GoldGoodsAdapter(this, goodsList);
        itemClickListener = new TaskItemClickListener();

        // The empty view starts with the spinner showing and retry hidden; the request callbacks
        // in loadData swap them.
        View emptyView = findViewById(R.id.fl_retry_refresh);
        retryLayout = emptyView.findViewById(R.id.ll_retry_refresh);
        loadingProgress = emptyView.findViewById(R.id.pb_item_loading);
        retryText = emptyView.findViewById(R.id.tv_item_retry);
        retryLayout.setVisibility(View.GONE);
        loadingProgress.setVisibility(View.VISIBLE);

        listView.setEmptyView(emptyView);

        // Seeds the countdown from the shared timer so the footer text is right before the first
        // tick.
        refreshCountdown = KeyedCountdownTimer.getInstance().getDuration("gold_task");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            isRtl = TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault())
                    == ViewCompat.LAYOUT_DIRECTION_RTL;
        }

        // Runs before bindListeners and loadData so currentTab and the list adapter are set when
        // clicks and responses arrive.
        selectEarnTab();

        bindListeners();

        loadData();
    }

    /**
     * Applies the computed card size to the view's existing layout params, which must already be
     * present.
     */
    private void bindTabLayout(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = itemWidth;
        params.height = itemHeight;
        view.setLayoutParams(params);
    }

    /**
     * Shows each reward label as +value, or hides it with INVISIBLE (which keeps its space) when
     * the value is empty, then redraws the footer countdown. Called again on each gold_task tick
     * and after the gold tasks refresh in loadData.
     */
    @Override
    protected void initData() {
        if (TextUtils.isEmpty(UserManager.getInstance().lastMatchUid)) {
            checkInRewardText.setVisibility(View.INVISIBLE);
        } else {
            checkInRewardText.setVisibility(View.VISIBLE);
            checkInRewardText.setText(String.format("+%s", UserManager.getInstance().lastMatchUid));
        }
        if (TextUtils.isEmpty(UserManager.getInstance().lastSentUid)) {
            inviteRewardText.setVisibility(View.INVISIBLE);
        } else {
            inviteRewardText.setVisibility(View.VISIBLE);
            inviteRewardText.setText(String.format("+%s", UserManager.getInstance().lastSentUid));
        }
        countdownText.setText(String.format(getString(R.string.sc_text_list_coins_refresh),
                EmojiUtils.formatCountdown(refreshCountdown)));
    }

    private void bindListeners() {
        backView.setOnClickListener(this);
        helpView.setOnClickListener(this);
        coinNumberLayout.setOnClickListener(this);
        earnTab.setOnClickListener(this);
        spendTab.setOnClickListener(this);
        checkInLayout.setOnClickListener(this);
        inviteLayout.setOnClickListener(this);

        taskAdapter.setListener(itemClickListener);
        goodsAdapter.setListener(itemClickListener);

        retryText.setOnClickListener(this);
        // The timer is a shared instance, so the listener is removed again in onDestroy.
        KeyedCountdownTimer.getInstance().addListener(this);
    }

    @Override
    public void onTick(String key, long millisUntilFinished) {
        // Ticks for other keys of the shared timer are ignored.
        if ("gold_task".equals(key)) {
            refreshCountdown = millisUntilFinished;
            initData();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (! lottiePlayed) {
            lottiePlayed = true;
            coinLottieView.playAnimation();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Three request codes: a subscription that reports success reloads data, an OK from the
        // likes list goes to tab 0, and an OK from the login page opened by handleTokenInvalid
        // reloads data.
        if (requestCode == REQ_CODE_SUBS) {
            if (resultCode == RESULT_OK && data != null) {
                boolean success = data.getBooleanExtra("extras_subs_result", false);
                if (success) {
                    loadData();
                }
            }
        } else if ( requestCode == REQ_FOR_LIKES ) {
            if ( resultCode == RESULT_OK ) {
                navigateTo(0);
            }
        } else if (requestCode == REQ_FOR_RESULT) {
            if (resultCode == RESULT_OK) {
                loadData();
            }
        }
    }

    /**
     * Returns true when it has dealt with the click itself, by opening the page for missing user
     * details or by toasting for a minor, so the caller must stop.
     */
    private boolean interceptIfNeeded() {
        if (UserManager.getInstance().needsUserDetails()) {
            openPayPage();
            return true;
        }
        if (UserManager.getInstance().isMinor()) {
            showToast(R.string.sc_toast_complete_profile_age);
            return true;
        }
        return false;
    }

    private void openPayPage() {
        ChallengeRouter.onActivityEvent(this, 11, 4097);
    }

    /**
     * Routes an item's jump action; index is the clicked list position and is used only to look up
     * goods for exchange_vip. A null action does nothing, as do sign_in, invite and unknown
     * actions.
     */
    private void handleJump(String action, int index) {
        if (action == null) {
            return;
        }

        // In the snap package, every action except exchange_vip first passes through
        // interceptIfNeeded and stops if that method handled the click.
        if (PackageHelper.isSnapPackage()
                && !"exchange_vip".equals(action)
                && interceptIfNeeded()) {
            return;
        }

        switch (action) {
            case "main":
                navigateTo(0);
                break;
            case "friend_list":
                navigateTo(2);
                break;
            case "play_land":
                navigateTo(1);
                break;
            case "exchange_vip":
                // Looks up goods by the clicked position; the subscription page opens only when
                // the goods carry a VIP list, and its result comes back under REQ_CODE_SUBS.
                GoldGoods goods = goodsAdapter.getGood(index);
                if (goods.mVIPList != null) {
                    openSubscription(goods.mVIPList);
                }
                break;
            case "like_list":
                // The snap package shows a toast instead of the likes list.
                if ( PackageHelper.isSnapPackage()) {
                    showToast("sorry");
                } else {
                    ActivityLauncher.startActivityForResult(this, LikesListActivity.class,
                            new LikesListActivity.ActivityBundleInfo(), REQ_FOR_LIKES);
                }
                break;

            case "sign_in":
            case "invite":
            default:
                // ignore task of "invite" and "sign_in".
                break;
        }
    }

    /**
     * Tab indexes follow handleJump: 0 main, 1 play land, 2 friend list. In the snap package each
     * index opens a match screen through ChallengeRouter, and any index other than 1, 2 or 3 falls
     * to openMatchForResult. Otherwise the homepage is routed to with the index as tabIndex, and
     * this page finishes.
     */
    private void navigateTo(int targetTab) {
        if (PackageHelper.isSnapPackage()) {
            if (targetTab == 2) {
                ChallengeRouter.openMatchWinkTab(this);
            } else if (targetTab == 1) {
                ChallengeRouter.openMatchLauncher(this);
            } else if (targetTab == 3) {
                ChallengeRouter.openMatchRingTab(this, 5);
            } else {
                ChallengeRouter.openMatchForResult(this);
            }
        } else {
            Router.getInstance().build("challenge/vote/homepage")
                    .putExtra("tabIndex", targetTab)
                    .exec(this);
            finish();
        }
    }

    private void loadData() {

        // 金币页面来源
        Map<String, String> value = new HashMap<>();
        // Logged on every load, including retries and reloads after login or subscription, with
        // the user's vip or coins state and the page source.
        value.put("state",
                UserManager.getInstance().getCurrentUser().isVipUser() ? "vip" : "coins");
        value.put("from", from);
        ChallengeSdk.trackEventMap("social_coins_list_pv", value);

        // When the check returns true, no request is sent and the retry layout replaces the
        // spinner right away.
        if (ChatTimeUtils.checkNetworkAndToast(this)) {
            retryLayout.setVisibility(View.VISIBLE);
            loadingProgress.setVisibility(View.GONE);
            return;
        }

        // Fetch tasks.
        final String taskUrl = UserManager.buildApiUrl(String.format(Locale.ENGLISH, "/user/%s/tasks", userInfo.uid));
        ServerApiFactory.getApi()
                .getGoldTasks(userInfo.uid, language, userInfo.uid, taskUrl)
                .enqueue(new ResponseCallback<BaseResponseModel<List<GoldTask>>>() {

                    @Override
                    protected void onSuccess(BaseResponseModel<List<GoldTask>> response) {
                        // A null payload leaves the current rows untouched.
                        List<GoldTask> tasks = response.data;
                        if (tasks != null) {
                            taskList.clear();
                            taskList.addAll(tasks);
                            taskAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    protected void onFail(int errCode, String errMsg) {
                    }

                    @Override
                    protected void onAfter() {
                        super.onAfter();
                        retryLayout.setVisibility(View.VISIBLE);
                        loadingProgress.setVisibility(View.GONE);
                    }

                    @Override
                    protected void onOtherCode(BaseResponseModel<List<GoldTask>> response) {
                    }
                });

        // Fetch goods.
        final String versionName = AppVersionUtils.getVersionName();
        final String goodsUrl = UserManager.buildApiUrl(String.format(Locale.US, "/user/%s/goods", userInfo.uid));

        ServerApiFactory.getApi()
                .getGoldGoods(userInfo.uid, language, versionName, userInfo.uid, goodsUrl)
                .enqueue(new ResponseCallback<BaseResponseModel<List<GoldGoods>>>() {
                    @Override
                    protected void onSuccess(BaseResponseModel<List<GoldGoods>> response) {
                        if (response.data != null) {
                            goodsList.clear();
                            goodsList.addAll(response.data);
                            goodsAdapter.notifyDataSetChanged();

                            // Goods list is empty, update retry text.
                            if (CollectionUtils.isEmpty(response.data)) {
                                updateRetryText();
                            }
                        }
                    }

                    @Override
                    protected void onFail(int errCode, String errMsg) {
                    }

                    @Override
                    protected void onAfter() {
                        super.onAfter();
                        retryLayout.setVisibility(View.VISIBLE);
                        loadingProgress.setVisibility(View.GONE);
                    }

                    @Override
                    protected void onOtherCode(BaseResponseModel<List<GoldGoods>> response) {
                    }
                });
        // Updates the balance text whether or not the refresh succeeded, unless the page is
        // finishing.
        GoldTaskManager.refreshGoldAmount(new GoldTaskManager.GoldTaskCallback() {
            @Override
            public void onResult(boolean isSuccess) {
                if (isFinishing()) {
                    return;
                }
                coinNumberText.setText(EmojiUtils.formatCoins(UserManager.getInstance().sessionStartTime));
            }
        });

        // Refresh the reward labels and countdown once tasks are refreshed.
        GoldTaskManager.refreshGoldTasks(new GoldTaskManager.GoldTaskCallback() {
            @Override
            public void onResult(boolean isSuccess) {
                initData();
            }
        });
    }

    /**
     * Picks the retry label using the same condition onClick uses for tv_item_retry, so the label
     * matches what the click will do.
     */
    private void updateRetryText() {
        if (CollectionUtils.isEmpty(goodsList)
                && PackageHelper.isSnapPackage()
                && currentTab == 1) {
            retryText.setText(R.string.snap_chat_list_none_button);
        } else {
            retryText.setText(R.string.text_gif_click_to_retry);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops a running coin animation and unregisters from the shared timer before the activity
        // is destroyed.
        if (coinLottieView != null && coinLottieView.isAnimating()) {
            coinLottieView.cancelAnimation();
        }
        KeyedCountdownTimer.getInstance().removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_task_center_back) {
            onBackPressed();
        } else if (v.getId() == R.id.iv_task_center_help_container) {
            // isFastClick drops repeated quick taps on help, check-in and invite.
            if (ClickUtils.isFastClick()) {
                return;
            }
            showHelp();
        } else if (v.getId() == R.id.tv_task_center_earn) {
            // Re-selecting the current tab is ignored; otherwise the adapter and footer change and
            // the retry label is recomputed for the new tab.
            if (currentTab == 0) {
                return;
            }
            selectEarnTab();
            updateRetryText();
        } else if (v.getId() == R.id.tv_task_center_spend) {
            if (currentTab == 1) {
                return;
            }
            selectSpendTab();
            updateRetryText();
        } else if (v.getId() == R.id.ll_task_center_check_in) {
            if (ClickUtils.isFastClick()) {
                return;
            }
            if (ChatTimeUtils.checkNetworkAndToast(this)) {
                return;
            }
            signIn();
        } else if (v.getId() == R.id.ll_task_center_invite) {
            // The share click is tracked before the fast-click and network checks, so taps those
            // checks drop are still counted.
            ChallengeSdk.trackEventWithExtras("chat_share_click", "from", "task");
            if (ClickUtils.isFastClick()) {
                return;
            }

            if (ChatTimeUtils.checkNetworkAndToast(this)) {
                return;
            }
            ChallengeSdk.shareEarnCoins(this, "task");
        } else if (v.getId() == R.id.tv_item_retry) {

            // With an empty goods list on the spend tab, open the match launcher instead of retrying.
            if (CollectionUtils.isEmpty(goodsList)
                    && PackageHelper.isSnapPackage()
                    && currentTab == 1) {
                ChallengeRouter.openMatchLauncher(this);
                finish();
                return;
            }
            loadData();
        } else if (v.getId() == R.id.ll_task_center_gold_coin_number) {
            // Opens the coin package page with task_center as its source.
            GoldCoinPackageActivity.start(this, "task_center");
        }
    }

    /**
     * Request codes matched in onActivityResult.
     */
    static final int REQ_CODE_SUBS = 102;
    private static final int REQ_FOR_RESULT = 1;
    private static final int REQ_FOR_LIKES = 103;

    private void openSubscription(ArrayList<VIPGoods> goods) {
        Intent intent = new Intent(this, SubscriptionActivity.class);
        intent.putExtra("extras_goods", goods);
        startActivityForResult(intent, REQ_CODE_SUBS);
    }

    private void showHelp() {
        WebViewActivity.start(this, getString(R.string.sc_text_list_coins_help), AppConfig.UrlConfig.getHelpUrl());
    }

    /**
     * Shows a base dialog while the sign-in request runs and dismisses it in either callback; both
     * callbacks return early if the page is finishing.
     */
    private void signIn() {
        final Dialog dialog = DialogUtils.createBaseDialog(this);
        dialog.show();
        playLandApi.fetchSignIn(new PlayLandApi.SignInCallback() {
            @Override
            public void onSuccess(SignInModel result) {
                if (isFinishing()) {
                    return;
                }
                if (dialog.isShowing()) {
                    DialogUtils.dismissQuietly(dialog);
                }

                signInModel = result;
                // Show coins filled effect.
                if (signInModel.status == 1 && !signInModel.ifDuplicate) {
                    DialogUtils.showLottieMessage(TaskCenterActivity.this, String.valueOf((long) signInModel.reward));
                    GoldTaskManager.refreshGoldAmount(null);
                }

                showSignInDialog();
            }

            @Override
            public void onError(int errCode, String msg) {
                if (isFinishing()) {
                    return;
                }
                if (dialog.isShowing()) {
                    DialogUtils.dismissQuietly(dialog);
                }
                // Only account errors get further handling, through re-login; other errors just
                // close the progress dialog.
                if (ResponseCallback.accountException(errCode)) {
                    handleTokenInvalid();
                }
            }
        });
    }

    /**
     * In the snap package this logs in automatically, reloading on success and finishing the page
     * on error or cancel. Otherwise the login activity opens under REQ_FOR_RESULT, and
     * onActivityResult reloads on OK.
     */
    private void handleTokenInvalid() {
        showToast(DisplayUtils.getStringById(this, R.string.text_token_invalid));

        if (PackageHelper.isSnapPackage()) {
            LoginManager2.autoLogin(this, new LoginCallback() {
                @Override
                public void onLoginSuccess(LoginResultModel result, boolean isNewUser) {
                    UserManager.getInstance().onLogin(result);
                    loadData();
                }

                @Override
                public void onUserInfo(UserInfoFromThirdPart userInfo) {
                }

                @Override
                public void onError(int code, String errorMsg) {
                    finish();
                }

                @Override
                public void onCancel() {
                    finish();
                }
            }, PackageHelper.detectPackageType());
        } else {
            ChallengeSdk.openLoginActivity(this, REQ_FOR_RESULT);
        }

    }

    private void showSignInDialog() {
       // Opens the sign-in dialog with the latest signInModel and source value 1.
       SignInDialog.startWithSource(this, signInModel, 1);
    }

    /**
     * Shared by both adapters; currentTab decides whether position indexes tasks or goods, and
     * each click is tracked with the item's number before handleJump runs.
     */
    class TaskItemClickListener implements OnGoldItemClickListener {

        @Override
        public void onItemClick(View view, int position) {
            if (currentTab == 0) {
                GoldTask task = taskAdapter.getTask(position);
                Map<String, String> value = new HashMap<>();
                value.put("state",
                        UserManager.getInstance().getCurrentUser().isVipUser() ? "vip" : "coins");
                value.put("user_action", task.mTaskNo);
                ChallengeSdk.trackEventMap("social_coins_list_click", value);
                handleJump(task.mJump, position);
            } else if (currentTab == 1) {
                GoldGoods goods = goodsAdapter.getGood(position);
                Map<String, String> value = new HashMap<>();
                value.put("state",
                        UserManager.getInstance().getCurrentUser().isVipUser() ? "vip" : "coins");
                value.put("user_action", goods.mGoodsNo);
                ChallengeSdk.trackEventMap("social_coins_list_click", value);
                handleJump(goods.mJump, position);
            }
        }
    }

    /**
     * Sets currentTab, swaps in the task adapter, attaches the countdown footer and marks the earn
     * tab selected.
     */
    private void selectEarnTab() {
        currentTab = 0;
        listView.setAdapter(taskAdapter);
        listView.addFooterView(footerView);
        earnTab.setSelected(true);
        spendTab.setSelected(false);

        // In RTL layouts the earn tab sits on the right.
        tabBackground.setBackgroundResource(isRtl ? R.drawable.sc_task_center_tab_right_bg : R.drawable.sc_task_center_tab_left_bg);
    }

    /**
     * Mirror of selectEarnTab for goods; it removes the countdown footer, so the footer shows only
     * under tasks, and mirrors the highlight background the other way.
     */
    private void selectSpendTab() {
        currentTab = 1;
        listView.setAdapter(goodsAdapter);
        listView.removeFooterView(footerView);
        spendTab.setSelected(true);
        earnTab.setSelected(false);
        tabBackground.setBackgroundResource(isRtl ? R.drawable.sc_task_center_tab_left_bg : R.drawable.sc_task_center_tab_right_bg);
    }
}
