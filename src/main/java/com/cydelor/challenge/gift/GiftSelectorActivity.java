/*
 * Shows a bottom gift panel where the user picks a gift for the friend passed in the launch
 * intent, sends it, and returns a result to the caller. The intent's source value sets several
 * things: the layout variant, the analytics "from" tag, the gift-list type and the send path.
 * Source 2 sends through the chat-gift endpoint and then as a chat message; other sources post the
 * gift together with the greeting text as a comment. Gifts are kept in one shared list that starts
 * with six placeholders, is replaced by the server list sorted by price, and is cut into pages of
 * six shown as three-column grids in a ViewPager. Activity gifts use their own endpoint and chance
 * counters on the challenge-init object, may require a rewarded ad first, and end with an effect
 * and a coupon dialog. finish() is overridden so that every exit runs a fade-and-slide animation.
 */
package com.cydelor.challenge.gift;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.cydelor.challenge.ChallengeSdk;
import com.cydelor.challenge.R;
import com.cydelor.challenge.ad.RewardAdController;
import com.cydelor.challenge.base.ActivityLauncher;
import com.cydelor.challenge.base.BaseActivity;
import com.cydelor.challenge.base.ResponseCallback;
import com.cydelor.challenge.chat.ChatActivity;
import com.cydelor.challenge.data.ChallengePrefs;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.database.UserEventTable;
import com.cydelor.challenge.party.lottery.LotteryGiftDialog;
import com.cydelor.challenge.push.im.emoji.EmojiPagerAdapter;
import com.cydelor.challenge.push.im.server.ChatMessageModel;
import com.cydelor.challenge.push.im.server.ChatMessageSender;
import com.cydelor.challenge.push.im.server.SendCallbacks;
import com.cydelor.challenge.push.pushCore.PushMessageHandler;
import com.cydelor.challenge.server.ServerApiFactory;
import com.cydelor.challenge.server.model.MatchUser;
import com.cydelor.challenge.server.model.SendGift;
import com.cydelor.challenge.server.response.BaseResponseModel;
import com.cydelor.challenge.user.UserBaseInfo;
import com.cydelor.challenge.util.AppUtils;
import com.cydelor.challenge.util.ChatTimeUtils;
import com.cydelor.challenge.util.DialogUtils;
import com.cydelor.challenge.util.EmojiUtils;
import com.cydelor.challenge.util.GoldTaskManager;
import com.cydelor.challenge.util.PackageHelper;
import com.cydelor.challenge.util.ToastUtils;
import com.cydelor.challenge.widget.GiftEventBus;
import com.cydelor.challenge.widget.GiftProfileCard;
import com.cydelor.challenge.widget.TabIndicator;
import com.cydelor.challenge.widget.dialog.LoadingDialog;
import com.cydelor.challenge.widget.recyclerview.GridSpacingDecoration;
import com.cydelor.challenge.widget.recyclerview.ItemClickListener;
import com.cydelor.common.utils.CollectionUtils;
import com.cydelor.common.utils.DisplayUtils;
import com.cydelor.common.utils.JsonUtils;
import com.cydelor.common.utils.NetworkUtils;
import com.cydelor.common.utils.StringUtils;
import com.cydelor.im.client.chat.message.TimMessageConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A single click handler serves the backdrop, the close icon, the greeting field, the send button
 * and the retry text; onClick dispatches on the view id.
 */
public class GiftSelectorActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Dimmed backdrop behind the panel. Its background alpha is animated by the enter and exit
     * fades, and tapping it closes the screen the same way the back key does.
     */
    private View panelRoot;
    private ImageView closeButton;
    private EditText greetingInput;
    /**
     * The guidance overlay is inflated from this stub at most once, and only after a real gift
     * list has loaded. Until then guidanceView stays null, which onBackPressed checks for.
     */
    private ViewStub guidanceStub;
    private View guidanceView;
    private View giftPanel;
    private ViewPager giftPager;
    /**
     * The same list instance is handed to pagerAdapter, so rebuildGiftPages can clear and refill
     * it in place and then notify the adapter.
     */
    private List<View> pageViews = new ArrayList<>();
    private EmojiPagerAdapter pagerAdapter;
    private TabIndicator panelIndicator;
    private View itemContainer;
    private View placeholderLayout;
    private View retryLayout;
    private ProgressBar loadingBar;
    private TextView retryText;
    /**
     * Greeting shown before the user types anything. It decides the gray text colour, and it is
     * swapped for an empty string when the editor is opened.
     */
    private String defaultGreeting;
    private TextView sendButton;
    private UserBaseInfo currentUser;
    private Dialog waitingDialog;
    /**
     * Read from the "friend" extra. The send paths build their URLs and messages from its uid,
     * userName and friendState.
     */
    private MatchUser friend;
    /**
     * Built by sendGiftMessage and returned to the caller in the "chat_model" extra. It is set
     * back to null when the chat send fails.
     */
    private ChatMessageModel chatMessage;
    private LotteryGiftDialog giftSendingDialog;
    /**
     * Holds the first gift after each load and then the last grid item the user tapped. The send
     * paths, the result extras and the exit animation all read it.
     */
    private GiftBean selectedGift;
    /**
     * Falls back to 2 when the extra is missing. Values 0, 1 and 2 are tracked as profile, swipe
     * and chat, and 4 turns on the profile-card layout.
     */
    private int source;
    /**
     * One map reused for every analytics event on this screen. "from" is set once at creation, and
     * "type" is overwritten on each gift click and close action.
     */
    private HashMap<String, String> trackParams = new HashMap<>();

    private RewardAdController rewardAdManager;
    /**
     * Keyed by page index, in the same order as pageViews. It is rebuilt with the pages and used
     * to clear the highlight on every page except the one that was tapped.
     */
    private SparseArray<GiftPanelAdapter> gridAdapters = new SparseArray<>();
    /**
     * Created on first use and shown while the rewarded ad is opening. Either ad listener callback
     * dismisses it.
     */
    Dialog adLoadingDialog;
    private GiftGuidePopup floatingTip;
    /**
     * Set from AppUtils.hasNavigationBar. When true, the top bar and indicator margins shrink by
     * 10 dp and the grid spacing drops from 14 dp to 4 dp.
     */
    private boolean hasNotch;
    /**
     * Holds only the enter fade, so onDestroy can cancel it. The exit fade uses its own local
     * animator.
     */
    private ValueAnimator fadeAnimator;
    /**
     * Set once an activity gift has been sent. From then on the exit animation keeps the panel
     * off-screen and leaves finishing to the coupon dialog or the effect callback.
     */
    private boolean activityGiftSent = false;
    /**
     * Makes sure the exit animation runs only once while an activity gift is selected.
     */
    private boolean exitStarted = false;

    @Override
    public void onBackPressed() {
        // The first back press only hides the guidance overlay when it is showing; the next one
        // runs the normal back handling.
        if (guidanceView != null && guidanceView.isShown()) {
            guidanceView.setVisibility(View.GONE);
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected boolean isImmersiveEnabled() {
        // Tells the base class not to use immersive mode for this screen; isStatusBarPadded
        // likewise turns off its status-bar padding.
        return false;
    }

    @Override
    protected boolean isStatusBarPadded() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Extras are read and the placeholder gifts added before super.onCreate, so source, friend
        // and gifts are already set for any init hooks the base class runs.
        readExtrasAndTrackPageView();
        super.onCreate(savedInstanceState);
        // Turns off the window transition, because the panel plays its own slide and fade in
        // playEnterAnimation.
        overridePendingTransition(0, 0);
    }

    /**
     * Copy-on-write list because it is cleared and refilled from the network callback while click
     * handlers index into it. Each page's adapter gets a separate copy of its slice.
     */
    private CopyOnWriteArrayList<GiftBean> gifts = new CopyOnWriteArrayList<>();

    /**
     * Creates the coupon dialog on first use. When it is dismissed, the code waits 500 ms, sets
     * the result and ends the activity without the exit animation. Source 2 returns the chat model
     * with its body replaced by the selected gift as JSON; other sources return the gift price
     * under "receiveRewards".
     */
    private void showGiftDialog(String code) {
        if (giftSendingDialog == null) {
            giftSendingDialog = new LotteryGiftDialog(this);
            giftSendingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    DisplayUtils.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (source == 2) {
                                Intent intent = new Intent();
                                if (chatMessage != null) {
                                    chatMessage.body = JsonUtils.toJson(selectedGift);
                                    intent.putExtra("chat_model", chatMessage);
                                }
                                setResult(RESULT_OK, intent);
                            } else {
                                Intent intent = new Intent();
                                intent.putExtra("receiveRewards", selectedGift.mPrice);
                                setResult(Activity.RESULT_OK, intent);
                            }
                            finishWithoutAnimation();
                            overridePendingTransition(0, 0);
                        }
                    }, 500L);
                }
            });
        }
        // The dialog is not shown once the activity is finishing, because the delayed callbacks
        // that lead here can arrive late.
        if (!isFinishing()) {
            giftSendingDialog.showCoupon(code);
        }
    }

    private void readExtrasAndTrackPageView() {
        friend = (MatchUser) getIntent().getSerializableExtra("friend");
        // A missing extra gives source 2, the chat flow.
        source = getIntent().getIntExtra("source", 2);
        // Placeholder items shown until the gift list is loaded
        for (int i = 0; i < 6; i++) {
            gifts.add(new GiftBean());
        }
        // Source 4 gets no "from" tag, so its page-view event is sent with an empty map.
        if (source == 2) {
            trackParams.put("from", "chat");
        } else if (source == 1) {
            trackParams.put("from", "swipe");
        } else if (source == 0) {
            trackParams.put("from", "profile");
        }
        ChallengeSdk.trackEventMap("social_homepage_gift_send_pv", trackParams);
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.sc_activity_give_gift);
        AppUtils.setTranslucentStatusBar(this, false);
    }

    @Override
    protected void initData() {

    }

    /**
     * The item area starts hidden, with the placeholder and spinner showing, until requestGiftList
     * succeeds. Source 2 hides the greeting field and gives the send button a fixed width of 136
     * dp with weight 0, so it no longer stretches. Source 4 limits the scroll height and shows the
     * friend's profile card.
     */
    @Override
    protected void initViews() {
        guidanceStub = findViewById(R.id.vs_layout_guidance);
        panelRoot = findViewById(R.id.rl_gift_panel_root);
        View topBar = findViewById(R.id.ll_top_bar);
        ScrollView contentScroll = findViewById(R.id.sv_gift_content);
        GiftProfileCard profileCard = findViewById(R.id.gift_profile_card);
        giftPanel = findViewById(R.id.ll_gift_panel);
        itemContainer = findViewById(R.id.ll_gift_item_container);
        giftPager = findViewById(R.id.vp_gift_panel_container);
        panelIndicator = findViewById(R.id.ll_gift_panel_indicator);
        placeholderLayout = findViewById(R.id.layout_gift_placeholder);
        retryLayout = findViewById(R.id.ll_retry_refresh);
        retryText = findViewById(R.id.tv_item_retry);
        loadingBar = findViewById(R.id.pb_item_loading);
        itemContainer.setVisibility(View.INVISIBLE);
        placeholderLayout.setVisibility(View.VISIBLE);
        retryLayout.setVisibility(View.GONE);
        loadingBar.setVisibility(View.VISIBLE);
        closeButton = findViewById(R.id.iv_gift_panel_close);
        TextView coinAmountText = findViewById(R.id.tv_gold_coin_amount);
        waitingDialog = new LoadingDialog(this);
        greetingInput = findViewById(R.id.edt_greeting_input);
        defaultGreeting = getString(R.string.sc_dialog_swipe_gift_you_melt);
        // The field cannot take focus, so a tap reaches onClick instead of the keyboard, and the
        // text is edited in GiftSendActivity.
        greetingInput.setFocusable(false);
        greetingInput.setInputType(InputType.TYPE_CLASS_TEXT);
        setGreeting(defaultGreeting);
        sendButton = findViewById(R.id.tv_gift_send);
        if (source == 2) {
            greetingInput.setVisibility(View.GONE);
            LinearLayout.LayoutParams sendParams = (LinearLayout.LayoutParams) sendButton.getLayoutParams();
            sendParams.width = DisplayUtils.dp2px(this, 136.0F);
            sendParams.weight = 0;
            sendButton.setLayoutParams(sendParams);
        } else if (source == 4) {
            ViewGroup.LayoutParams scrollParams = contentScroll.getLayoutParams();
            scrollParams.height = getResources().getDimensionPixelSize(R.dimen.sc_gift_container);
            contentScroll.setLayoutParams(scrollParams);
            profileCard.setVisibility(View.VISIBLE);
            profileCard.setUserInfo(friend);
            profileCard.setOnItemClickListener(new GiftProfileCard.ItemClickListener() {

                @Override
                public void onItemClick(View view, int position) {
                    // The profile card's item click opens the report dialog for the friend's uid.
                    DialogUtils.showReportDialog(GiftSelectorActivity.this, friend.uid, 1);
                }
            });
        }
        floatingTip = new GiftGuidePopup(this);
        if (friend != null) {
            floatingTip.showSendingText(friend.userName);
        }
        hasNotch = AppUtils.hasNavigationBar(this);
        if (hasNotch) {
            ViewGroup.MarginLayoutParams topBarParams = (ViewGroup.MarginLayoutParams) topBar.getLayoutParams();
            // Each of these margins loses 10 dp to make room when a navigation bar is present.
            topBarParams.topMargin = topBarParams.topMargin - DisplayUtils.dp2px(this, 10.0F);
            topBar.setLayoutParams(topBarParams);
            ViewGroup.MarginLayoutParams indicatorParams = (ViewGroup.MarginLayoutParams) panelIndicator.getLayoutParams();
            indicatorParams.topMargin = indicatorParams.topMargin - DisplayUtils.dp2px(this, 10.0F);
            indicatorParams.bottomMargin = indicatorParams.bottomMargin - DisplayUtils.dp2px(this, 10.0F);
            panelIndicator.setLayoutParams(indicatorParams);
        }
        rewardAdManager = new RewardAdController();
        // Both outcomes close the ad loading dialog and rebuild the pages, so the grids are
        // redrawn after the ad flow. A failure also shows the send-failed toast.
        rewardAdManager.setListener(new RewardAdController.Listener() {
            @Override
            public void onFailed() {
                dismissAdLoadingDialog();
                ToastUtils.showShort(GiftSelectorActivity.this, R.string.sc_dialog_swipe_gift_send_fail);
                rebuildGiftPages();
            }

            @Override
            public void onResult(boolean userEarnedReward) {
                dismissAdLoadingDialog();
                rebuildGiftPages();
            }
        });
        // The ad is preloaded only when no activity chances are left but tasks remain.
        // sendActivityGift uses the same state to show the watch-ad dialog.
        if (UserManager.getInstance().getChallengeInit().activity2019Times <= 0 && UserManager.getInstance().getChallengeInit().activity2019TaskRemain > 0) {
            rewardAdManager.load(this);
        }
        pagerAdapter = new EmojiPagerAdapter(pageViews);
        giftPager.setAdapter(pagerAdapter);
        // UserManager.sessionStartTime is used here as the coin balance. It is shown here,
        // compared with the gift price in sendGift, and lowered by the price after a send.
        coinAmountText.setText(EmojiUtils.formatNumber(UserManager.getInstance().sessionStartTime));
        // The first build uses the six placeholders, which give exactly one page. loadGiftList
        // then replaces them once the server answers.
        rebuildGiftPages();
        playEnterAnimation();
        bindListeners();
        loadGiftList();
    }

    private void playEnterAnimation() {
        // The fade runs from 0 to 1 over 500 ms and becomes a background alpha from 0 to 255.
        // mutate() keeps this alpha change from reaching other views that share the same drawable.
        fadeAnimator = ValueAnimator.ofFloat(0, 1);
        fadeAnimator.setDuration(500);
        fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = (float) animation.getAnimatedValue();
                panelRoot.getBackground().mutate().setAlpha((int) (255 * fraction));
            }
        });
        fadeAnimator.start();
        // Slides the panel up from one full panel height below its place to its final position.
        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
        translateAnimation.setDuration(500);
        giftPanel.startAnimation(translateAnimation);
        // Show the send guide once the enter animation has finished
        giftPanel.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The delayed runnable can fire after the activity is gone, so it checks that the
                // activity still exists before showing the guide.
                if (!AppUtils.isActivityDestroyed(GiftSelectorActivity.this)) {
                    showSendGuide();
                }
            }
        }, 500);
    }

    private void showSendGuide() {
        // The send-button tip appears only for source 4 and only while the preference allows it;
        // the preference is cleared right after showing it.
        if (source == 4) {
            if (ChallengePrefs.shouldShowSnapGiftGuide(this)) {
                floatingTip.setOffset(-DisplayUtils.dp2px(this, 16.0F));
                floatingTip.showAtAnchor(sendButton);
                ChallengePrefs.dismissSnapGiftGuide(this);
            }
        }
    }

    /**
     * Splits gifts into pages of six. For example, 14 gifts give 14 % 6 = 2 and 14 / 6 = 2, so
     * there are three pages: [0,6), [6,12) and [12,14). Twelve gifts give two full pages, and an
     * empty list gives no pages at all.
     */
    private void rebuildGiftPages() {
        pageViews.clear();
        int containerSize = gifts.size() % 6;
        int pageCount = gifts.size() / 6;
        if (containerSize != 0) {
            pageCount += 1;
        }
        panelIndicator.setSize(pageCount);
        gridAdapters.clear();
        for (int index = 0; index < pageCount; ++index) {
            int start = index * 6;
            // Only the last page can be short, and only when there is a remainder; every other
            // page ends at start + 6.
            int end = (index == pageCount - 1 && containerSize != 0) ? start + containerSize : start + 6;
            // The slice is copied, so later changes to gifts do not change the items an adapter
            // already shows.
            CopyOnWriteArrayList<GiftBean> currentGifts = new CopyOnWriteArrayList<>(gifts.subList(start, end));
            // The local itemContainer is the new grid for this page and hides the itemContainer
            // field of the same name.
            RecyclerView itemContainer = new RecyclerView(this);
            itemContainer.setFocusable(false);
            itemContainer.setFocusableInTouchMode(false);
            final GiftPanelAdapter adapter = new GiftPanelAdapter(this, currentGifts);
            gridAdapters.append(index, adapter);
            adapter.setItemClickListener(new ItemClickListener() {

                @Override
                public void onItemClick(View view, int position) {
                    // Turns the page-relative position into an index in gifts; for example,
                    // position 1 on page 2 gives 1 + 6 = 7. The bounds check covers a gifts list
                    // that was replaced after this page was built.
                    final int currentIndex = position + start;
                    if (currentIndex >= 0 && currentIndex < gifts.size()) {
                        selectedGift = gifts.get(currentIndex);
                        trackParams.put("type", selectedGift.mGoodsId);
                        ChallengeSdk.trackEventMap("social_chat_gift_click", trackParams);
                        // Adapters are appended with keys 0..n-1, so indexOfValue returns the page
                        // index of the tapped grid.
                        int adapterIndex = gridAdapters.indexOfValue(adapter);
                        clearOtherSelections(adapterIndex);
                    }
                }
            });
            adapter.setActionListener(new GiftPanelAdapter.GiftActionListener() {

                @Override
                public void onPlayVideoClick() {
                    if (!isFinishing()) {
                        // Tapping the play-video action on a gift item asks whether to watch an
                        // ad, unless the activity is already finishing.
                        showWatchAdDialog();
                    }
                }
            });
            itemContainer.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            itemContainer.setPadding(DisplayUtils.dp2px(this, 16.0F), 0, DisplayUtils.dp2px(this, 16.0F), 0);
            itemContainer.setOverScrollMode(View.OVER_SCROLL_NEVER);
            itemContainer.setNestedScrollingEnabled(false);
            itemContainer.setLayoutManager(new GridLayoutManager(this, 3));
            // Spacing between the three columns is 4 dp with a navigation bar and 14 dp without
            // one.
            int padding = DisplayUtils.dp2px(this, hasNotch ? 4.0F : 14.0F);
            itemContainer.addItemDecoration(new GridSpacingDecoration(3, padding, false, false));
            itemContainer.setAdapter(adapter);
            // Only the first item of the first page starts highlighted. This matches
            // requestGiftList setting selectedGift to gifts.get(0).
            if (index == 0) {
                adapter.setSelectedPosition(0);
            }
            pageViews.add(itemContainer);
        }
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Removes the highlight on every page except selectedIndex. It stops at the first page index
     * that has no adapter.
     */
    private void clearOtherSelections(int selectedIndex) {
        for (int index = 0; index < gridAdapters.size(); ++index) {
            GiftPanelAdapter adapter = gridAdapters.get(index);
            if (adapter == null) {
                return;
            }
            if (index != selectedIndex) {
                adapter.setSelectedPosition(-1);
            }
        }
    }

    /**
     * Fetches the user once and caches it. Its first call comes from loadGiftList during
     * initViews, and the send methods later read the currentUser field directly.
     */
    private UserBaseInfo getCurrentUser() {
        if (currentUser == null) {
            currentUser = UserManager.getInstance().getCurrentUser();
        }
        return currentUser;
    }

    private void bindListeners() {
        panelRoot.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        greetingInput.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        retryText.setOnClickListener(this);
        // Keeps the dot indicator in step with the page being shown.
        giftPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                super.onPageSelected(i);
                panelIndicator.setIndex(i);
            }
        });
    }

    private void openRechargePage() {
        DialogUtils.showNotEnoughCoinsDialog(this, "chat_gift");
    }

    public void loadGiftList() {
        // Without a uid nothing is requested, and the placeholder and spinner stay on screen.
        if (StringUtils.isEmpty(getCurrentUser().uid)) {
            return;
        }
        // When offline, the spinner is swapped for the retry row, and tapping retry calls
        // requestGiftList again.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            itemContainer.setVisibility(View.INVISIBLE);
            placeholderLayout.setVisibility(View.VISIBLE);
            retryLayout.setVisibility(View.VISIBLE);
            loadingBar.setVisibility(View.GONE);
        } else {
            requestGiftList();
        }
    }

    /**
     * The chat flow (source 2) asks for gift type 2; every other source asks for type 1.
     */
    private int getGiftType() {
        if (source == 2) {
            return 2;
        }
        return 1;
    }

    private void requestGiftList() {
        String version = "2019";
        int distribution = 4;
        // The uid goes into the path and is also passed twice as a parameter, together with the
        // device language.
        String url = UserManager.buildApiUrl(String.format(Locale.US, "/user/%s/giftlist", getCurrentUser().uid));
        ServerApiFactory.getApi().getUserGiftList(getCurrentUser().uid, distribution, version, Locale.getDefault().getLanguage(), getGiftType(), getCurrentUser().uid, url)
                .enqueue(new ResponseCallback<BaseResponseModel<List<GiftBean>>>() {
                    @Override
                    protected void onSuccess(BaseResponseModel<List<GiftBean>> model) {
                        // An empty list keeps the placeholders and spinner, and no retry row is
                        // shown.
                        if (CollectionUtils.isEmpty(model.data)) {
                            // 礼物索引为空！！！
                            return;
                        }
                        // Ascending by price. Collections.sort is stable, so gifts with the same
                        // price keep the server's order.
                        Collections.sort(model.data, new Comparator<GiftBean>() {
                            @Override
                            public int compare(GiftBean s1, GiftBean s2) {
                                if (s1.mPrice > s2.mPrice) {
                                    return 1;
                                } else if (s1.mPrice < s2.mPrice) {
                                    return -1;
                                } else {
                                    return 0;
                                }
                            }
                        });
                        gifts.clear();
                        gifts.addAll(model.data);
                        // After each load the selection resets to the cheapest gift, which is the
                        // preselected first item of page 0.
                        selectedGift = gifts.get(0);
                        rebuildGiftPages();
                        showSendGuideIfNeeded();
                        itemContainer.setVisibility(View.VISIBLE);
                        placeholderLayout.setVisibility(View.GONE);
                    }

                    @Override
                    protected void onOtherCode(BaseResponseModel<List<GiftBean>> model) {
                        itemContainer.setVisibility(View.INVISIBLE);
                        placeholderLayout.setVisibility(View.VISIBLE);
                        retryLayout.setVisibility(View.VISIBLE);
                        loadingBar.setVisibility(View.GONE);
                    }

                    @Override
                    protected void onFail(int errCode, String message) {
                        itemContainer.setVisibility(View.INVISIBLE);
                        placeholderLayout.setVisibility(View.VISIBLE);
                        retryLayout.setVisibility(View.VISIBLE);
                        loadingBar.setVisibility(View.GONE);
                    }
                });
    }

    private void showSendGuideIfNeeded() {
        // The preference is marked right after inflating, so later loads skip the overlay.
        // PackageHelper.isSnapPackage builds never show it.
        if (ChallengePrefs.isGiftSelectorGuidanceShown(this)) {
            return;
        }
        if (PackageHelper.isSnapPackage()) {
            return;
        }
        guidanceView = guidanceStub.inflate();
        if (friend != null) {
            TextView guidanceText = guidanceView.findViewById(R.id.tv_gift_guide_tips);
            // The overlay text is filled with the friend's name when a friend is known.
            guidanceText.setText(String.format(getString(R.string.sc_text_swipe_gift_sending_gifts), friend.userName));
        }
        ChallengePrefs.markGiftSelectorGuidanceShown(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The backdrop and the close icon both go through onBackPressed. A visible guidance
        // overlay therefore closes first, and the tracking event still fires.
        if (id == R.id.rl_gift_panel_root) {
            trackParams.put("type", "mask_close");
            ChallengeSdk.trackEventMap("social_chat_gift_click", trackParams);
            onBackPressed();
        } else if (id == R.id.iv_gift_panel_close) {
            trackParams.put("type", "icon_close");
            ChallengeSdk.trackEventMap("social_chat_gift_click", trackParams);
            onBackPressed();
        } else if (id == R.id.edt_greeting_input) {
            // The default greeting is sent to the editor as an empty string, so the user starts
            // from a blank field. Request code 16 is matched in onActivityResult.
            if (defaultGreeting.equals(greetingInput.getText().toString())) {
                GiftSendActivity.start(this, "", 16);
            } else {
                GiftSendActivity.start(this, greetingInput.getText().toString(), 16);
            }
        } else if (id == R.id.tv_gift_send) {
            ChallengeSdk.trackEvent("social_homepage_gift_send_click");
            sendGift();
        } else if (id == R.id.tv_item_retry) {
            // The retry tap does nothing when checkNetworkAndToast returns true. Otherwise the UI
            // goes back to the loading state before the request runs again.
            if (ChatTimeUtils.checkNetworkAndToast(this)) {
                return;
            }
            itemContainer.setVisibility(View.INVISIBLE);
            placeholderLayout.setVisibility(View.VISIBLE);
            retryLayout.setVisibility(View.GONE);
            loadingBar.setVisibility(View.VISIBLE);
            requestGiftList();
        }
    }

    /**
     * Returns the chat model, with the sent gift as its body, to the caller. finish() here goes
     * through the overridden exit animation.
     */
    private void finishWithGift(GiftBean gift) {
        Intent intent = new Intent();
        if (chatMessage != null) {
            chatMessage.body = JsonUtils.toJson(gift);
            intent.putExtra("chat_model", chatMessage);
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The editor returns the new text under "gift_input" and, under "gift_send", whether to
        // send right away.
        if (requestCode == 16 && resultCode == RESULT_OK && data != null) {
            String greeting = data.getStringExtra("gift_input");
            boolean sendNow = data.getBooleanExtra("gift_send", false);
            setGreeting(greeting);
            if (sendNow) {
                sendGift();
            }
        }
    }

    /**
     * Sets the greeting text, grays it out when it equals the default and uses a darker colour for
     * custom text; empty or null input clears the field.
     */
    private void setGreeting(String content) {
        if (!TextUtils.isEmpty(content)) {
            greetingInput.setText(content);
            if (defaultGreeting.equals(content)) {
                greetingInput.setTextColor(ContextCompat.getColor(this, R.color.text_color_gray));
            } else {
                greetingInput.setTextColor(ContextCompat.getColor(this, R.color.background_deep_gray));
            }
        } else {
            greetingInput.setText("");
        }
    }

    /**
     * Shows the watch-ad tips dialog and tracks which button is pressed. Confirming starts the
     * rewarded ad and the loading dialog; the RewardAdController listener set up in initViews
     * closes the loading dialog when the ad fails or ends.
     */
    public void showWatchAdDialog() {
        ChallengeSdk.trackEvent("rv_dialog_show");
        DialogUtils.showNormalTips(
                this,
                DisplayUtils.getString(this, R.string.sc_dialog_see_ad_get_more_title),
                DisplayUtils.getString(this, R.string.sc_dialog_see_ad_get_more_content),
                R.drawable.sc_image_look_ad_video,
                DisplayUtils.getString(this, R.string.text_dialog_cancel),
                DisplayUtils.getString(this, R.string.text_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ChallengeSdk.trackEventWithExtras("rv_dialog_click", "click", "close");
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ChallengeSdk.trackEventWithExtras("rv_dialog_click", "click", "play");
                        rewardAdManager.show(GiftSelectorActivity.this);
                        showAdLoadingDialog();
                    }
                }
        );
    }

    private void showAdLoadingDialog() {
        // Created on first use and not shown twice.
        if(adLoadingDialog == null){
            adLoadingDialog = new LoadingDialog(this);
        }
        if (adLoadingDialog.isShowing()) {
            return;
        }
        adLoadingDialog.show();
    }

    private void dismissAdLoadingDialog() {
        if (adLoadingDialog == null) {
            return;
        }
        if (adLoadingDialog.isShowing()) {
            adLoadingDialog.dismiss();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The ad controller is released only when the activity is really finishing, not on every
        // pause.
        if (isFinishing() && rewardAdManager != null) {
            rewardAdManager.destroy();
        }
    }

    @Override
    protected void onDestroy() {
        // The waiting dialog is closed before super.onDestroy so it is not left attached to the
        // window being destroyed.
        dismissWaitingDialog();
        super.onDestroy();
        waitingDialog = null;
        if (floatingTip != null && floatingTip.isShowing()) {
            floatingTip.dismiss();
            floatingTip = null;
        }
        // Stops the enter fade, which updates panelRoot's background.
        if (fadeAnimator != null) {
            fadeAnimator.cancel();
        }
    }

    private void dismissWaitingDialog() {
        if (waitingDialog == null) {
            return;
        }
        if (waitingDialog.isShowing()) {
            waitingDialog.dismiss();
        }
    }

    /**
     * Every finish request runs the exit animation instead of closing at once. The activity
     * actually ends through finishWithoutAnimation, either in the fade's end listener or in a send
     * callback.
     */
    @Override
    public void finish() {
        playExitAnimation();
    }

    private void playExitAnimation() {
        // An activity gift plays its exit animation only once
        if (selectedGift != null && selectedGift.isActivityGift()) {
            if (exitStarted) {
                return;
            }
            exitStarted = true;
        }
        // The fade runs from 1 to 0 over 500 ms, taking the backdrop alpha from 255 to 0, while
        // the panel slides down by its own height.
        ValueAnimator fadeAnimator = ValueAnimator.ofFloat(1, 0);
        fadeAnimator.setDuration(500);
        fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = (float) animation.getAnimatedValue();
                panelRoot.getBackground().mutate().setAlpha((int) (255 * fraction));
            }
        });
        fadeAnimator.start();
        final TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 1);
        translateAnimation.setDuration(500);
        // Once an activity gift has been sent, the panel stays off-screen after the slide while
        // the effect and the coupon dialog play.
        if (selectedGift != null && selectedGift.isActivityGift() && activityGiftSent) {
            translateAnimation.setFillAfter(true);
        }
        giftPanel.startAnimation(translateAnimation);
        fadeAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Ends the activity unless an activity gift was sent. For example, with no
                // selection the first test is false but !activityGiftSent is true, so the activity
                // finishes. After an activity gift was sent both tests are false, and the coupon
                // dialog or the effect callback finishes it instead.
                if ((selectedGift != null && !selectedGift.isActivityGift()) || !activityGiftSent) {
                    finishWithoutAnimation();
                    overridePendingTransition(0, 0);
                }
            }
        });
    }

    /**
     * The checks run in this order: a selection with a goods id, the network, activity chances,
     * the coin balance. Only then is a send path chosen. Routing depends on the goods id
     * "story_activity_2019", while the chance check uses isActivityGift.
     */
    private void sendGift() {
        if (selectedGift == null || TextUtils.isEmpty(selectedGift.mGoodsId)) {
            return;
        }
        if (ChatTimeUtils.checkNetworkAndToast(this)) {
            return;
        }
        // No chances left for the activity gift
        if (selectedGift.isActivityGift() && UserManager.getInstance().getChallengeInit().activity2019Times == 0 && UserManager.getInstance().getChallengeInit().activity2019TaskRemain == 0) {
            return;
        }
        if (UserManager.getInstance().sessionStartTime < selectedGift.mPrice && !selectedGift.isActivityGift()) {
            openRechargePage();
            return;
        }
        if (source == 2) {
            if (selectedGift.mGoodsId != null && "story_activity_2019".equals(selectedGift.mGoodsId)) {
                sendActivityGift();
            } else {
                requestSendGift(selectedGift);
            }
        } else {
            // The field holds the default greeting from the start, so it is empty only after the
            // editor returned an empty greeting.
            Editable inputText = greetingInput.getText();
            if (inputText.length() == 0) {
                showToast(getString(R.string.sc_dialog_swipe_gift_input));
                return;
            }
            if (selectedGift.mGoodsId != null && "story_activity_2019".equals(selectedGift.mGoodsId)) {
                sendActivityGiftWithComment(inputText.toString());
            } else {
                sendGiftWithComment(inputText.toString());
            }
        }
    }

    /**
     * Wraps the gift, whose body includes the order id, in a custom chat message (type 905 for
     * source 2, 906 otherwise) and sends it to the friend. On success, an activity gift plays its
     * effect and later shows the coupon, while a normal gift returns the message through
     * finishWithGift. On failure, the error code chooses the reaction.
     */
    private void sendGiftMessage(GiftBean bean, final String orderId, final String code) {
        int msgType = (source == 2) ? 905 : 906;
        chatMessage = TimMessageConverter.buildCustomMessage(bean.getBody(orderId), msgType, friend.uid);
        if (waitingDialog != null && !waitingDialog.isShowing() && !isFinishing()) {
            waitingDialog.show();
        }
        final GiftBean lastSelected = bean;
        // The friend's friendState is passed along with the message, so a friend built by the
        // launch helpers only carries uid, name and head image.
        ChatMessageSender.sendMessage(chatMessage, friend.friendState, new SendCallbacks.SendCallback() {
            @Override
            public void onResult(boolean success, String errorMsg, int errorCode) {
                // The callback can arrive after the user has closed the screen; in that case it
                // does nothing.
                if (isFinishing()) {
                    return;
                }
                dismissWaitingDialog();
                if (success) {
                    // This branch tests selectedGift, not the bean that was sent. It marks the
                    // gift as sent, deducts its price from the balance and notifies the gold-task
                    // callbacks.
                    if (selectedGift.isActivityGift()) {
                        activityGiftSent = true;
                        UserManager.getInstance().sessionStartTime = UserManager.getInstance().sessionStartTime - selectedGift.mPrice;
                        GoldTaskManager.notifyCallbacks(true);
                        ChallengeSdk.trackEvent("send_lottery_gift");
                        ChallengeSdk.trackEventWithExtras("lottery_code_show", "from", "chat_send_gift");
                        // When the effect finishes, the coupon dialog opens 500 ms later with the
                        // code from the server. Closing that dialog is what finally ends the
                        // activity.
                        GiftEventBus.getInstance().setListener(new GiftEventBus.GiftEventListener() {
                            @Override
                            public void onFinished() {
                                if (!selectedGift.isActivityGift()) {
                                    return;
                                }
                                DisplayUtils.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        showGiftDialog(code);
                                    }
                                }, 500L);
                            }
                        });
                        GiftHelper.showGift(GiftSelectorActivity.this, selectedGift, new GiftHelper.EffectLoadCallback() {
                            @Override
                            public void onEffectResult(boolean success) {
                                // If the effect cannot load, the price is returned and the
                                // activity closes at once, because no coupon will follow.
                                if (!success) {
                                    Intent intent = new Intent();
                                    intent.putExtra("receiveRewards", selectedGift.mPrice);
                                    setResult(Activity.RESULT_OK, intent);
                                    finishWithoutAnimation();
                                    overridePendingTransition(0, 0);
                                }
                            }
                        });
                        // activityGiftSent is already true here, so the exit slide keeps the panel
                        // hidden and does not finish the activity.
                        playExitAnimation();
                    } else {
                        GiftHelper.showGift(GiftSelectorActivity.this, lastSelected, null);
                        finishWithGift(lastSelected);
                    }
                } else {
                    // Code 8005 opens the recharge dialog and codes 8006 and 8007 show the retry
                    // toast. For 401 or 403, the message is marked type 3 and a copy is passed to
                    // any push listeners.
                    if (errorCode == 8005) {
                        openRechargePage();
                    } else if (errorCode == 8006) {
                        showToast(R.string.toast_network_error_and_retry);
                    } else if (errorCode == 8007) {
                        showToast(R.string.toast_network_error_and_retry);
                    } else if (errorCode == 401 || errorCode == 403) {
                        chatMessage.type = 3;
                        if (PushMessageHandler.hasListeners()) {
                            PushMessageHandler.notifyError(errorCode, chatMessage.copy());
                        }
                    }
                    // The failed message is cleared so it cannot be returned later as a result.
                    chatMessage = null;
                }
            }
        });
    }

    private void requestSendGift(final GiftBean gift) {
        // currentUser is filled by getCurrentUser in loadGiftList during initViews, before any
        // send can start.
        if (!waitingDialog.isShowing()) {
            waitingDialog.show();
        }
        // The gift is recorded on the server first, and the chat message is sent only after that
        // succeeds.
        String url = UserManager.buildApiUrl(String.format(Locale.ENGLISH, "/chatmsg/%s/gift/%s", currentUser.uid, friend.uid));
        // The locally made id is sent as the order id and reused as the message's order id in
        // sendGiftMessage.
        final String lastOrderId = ChatMessageSender.generateMessageId();
        ServerApiFactory.getApi().sendChatGift(currentUser.uid, friend.uid, gift.mGoodsId, lastOrderId, Locale.getDefault().getLanguage(), currentUser.uid, url)
                .enqueue(new ResponseCallback<BaseResponseModel<GiftBean>>() {
                    @Override
                    protected void onSuccess(BaseResponseModel<GiftBean> model) {
                        if (isFinishing()) {
                            return;
                        }
                        // The server's copy of the gift, with its coupon, is what goes into the
                        // chat message.
                        sendGiftMessage(model.data, lastOrderId, model.data.coupon);
                    }

                    @Override
                    protected void onFail(int errCode, String message) {
                        if (isFinishing()) {
                            return;
                        }
                        dismissWaitingDialog();
                        showToast(message + ":" + errCode);
                    }

                    @Override
                    protected void onOtherCode(BaseResponseModel<GiftBean> model) {
                        if (isFinishing()) {
                            return;
                        }
                        dismissWaitingDialog();
                        if (model != null) {
                            // Server and parameter error codes close the dialog without a toast
                            // here; any other code shows the server message followed by its code.
                            if (isServerException(model.code)) {
                                return;
                            }
                            if (isParameterException(model.code)) {
                                return;
                            }
                            showToast(model.message + ":" + model.code);
                        }
                    }
                });
    }

    private void sendActivityGift() {
        // When no chances remain but tasks do, the ad dialog opens instead of sending. The
        // rewarded ad then rebuilds the pages once it closes.
        if (UserManager.getInstance().getChallengeInit().activity2019Times == 0 && UserManager.getInstance().getChallengeInit().activity2019TaskRemain > 0) {
            showWatchAdDialog();
            return;
        }
        if (!waitingDialog.isShowing()) {
            waitingDialog.show();
        }
        final String lastOrderId = ChatMessageSender.generateMessageId();
        HashMap<String, Object> queryMap = new HashMap<>();
        queryMap.put("goodsNo", selectedGift.mGoodsId);
        queryMap.put("orderId", lastOrderId);
        queryMap.put("lang", Locale.getDefault().getLanguage());
        String url = UserManager.buildApiUrl(String.format(
                Locale.ENGLISH, "/activity/%s/send/gift/%s", currentUser.uid, friend.uid));
        // The send is recorded in the local event table before the request goes out.
        UserEventTable.saveEvent(UserManager.getInstance().getCurrentUser().uid, "send_gift");
        ServerApiFactory.getApi().sendActivityGift(currentUser.uid, friend.uid, queryMap, currentUser.uid, url).enqueue(new ResponseCallback<BaseResponseModel<SendGift>>() {
            @Override
            protected void onSuccess(BaseResponseModel<SendGift> model) {
                // 成功发送礼物后，刷新该次次数，次数为1得预加载激励广告
                SendGift sendGift = model.data;
                selectedGift.coupon = model.data.mCoupon;
                if (sendGift.mTimes == 1) {
                    rewardAdManager.load(GiftSelectorActivity.this);
                }
                // The server's counts overwrite the local chance and task counters, so the next
                // sendGift or ad check sees the new state.
                UserManager.getInstance().getChallengeInit().activity2019Times = sendGift.mTimes;
                UserManager.getInstance().getChallengeInit().activity2019TaskRemain = sendGift.mTask;
                // The server returns its own gift message, giftMsg, which goes on to the chat send
                // with the same order id and coupon.
                sendGiftMessage(model.data.giftMsg, lastOrderId, model.data.mCoupon);
            }

            @Override
            protected void onFail(int errCode, String message) {
                if (isFinishing()) {
                    return;
                }
                dismissWaitingDialog();
                showToast(message + ":" + errCode);
            }

            @Override
            protected void onOtherCode(BaseResponseModel<SendGift> model) {
                if (isFinishing()) {
                    return;
                }
                dismissWaitingDialog();
                if (model != null) {
                    if (isServerException(model.code)) {
                        return;
                    }
                    // Code 8020 shows the once-per-24-hours toast. Code 8021 sets the chance count
                    // to zero and redraws the pages. Code 10003 shows the game-over toast.
                    if (model.code == 8020) {
                        showToast(getString(R.string.sc_gifts_sent_once_within_24_hours));
                    } else if (model.code == 8021) {
                        UserManager.getInstance().getChallengeInit().activity2019Times = 0;
                        rebuildGiftPages();
                    } else if (model.code == 10003) {
                        showToast(getString(R.string.sc_party_toast_game_over));
                    } else {
                        showToast(model.message + ":" + model.code);
                    }
                }
            }
        });
    }

    /**
     * Posts the gift with the greeting as a comment while a modal dialog blocks the screen;
     * onAfter closes that dialog once the call returns, unless the activity is finishing. On
     * success it can open the chat, deducts the price, plays the effect and returns the price.
     */
    private void sendGiftWithComment(String message) {
        final Dialog dialog = DialogUtils.createBaseDialog(this);
        dialog.show();
        HashMap<String, String> queryMap = new HashMap<>();
        queryMap.put("goodsNo", selectedGift.mGoodsId);
        queryMap.put("orderId", ChatMessageSender.generateMessageId());
        queryMap.put("lang", Locale.getDefault().getLanguage());
        queryMap.put("comment", message);
        String url = UserManager.buildApiUrl(String.format(Locale.ENGLISH, "/user/%s/send/gift/%s", currentUser.uid, friend.uid));
        UserEventTable.saveEvent(UserManager.getInstance().getCurrentUser().uid, "send_gift");
        ServerApiFactory.getApi().sendGift(currentUser.uid, friend.uid, queryMap, currentUser.uid, url).enqueue(new ResponseCallback<BaseResponseModel<SendGift>>() {
            @Override
            protected void onSuccess(BaseResponseModel<SendGift> model) {
                UserEventTable.saveEvent(UserManager.getInstance().getCurrentUser().uid, "send_gift");
                // When the server reports a match, the chat with the friend opens, except from the
                // profile-card flow (source 4).
                if (model.data.mMatched && source != 4) {
                    openChatAfterMatch();
                }
                UserManager.getInstance().sessionStartTime = UserManager.getInstance().sessionStartTime - selectedGift.mPrice;
                GoldTaskManager.notifyCallbacks(true);
                GiftHelper.showGift(GiftSelectorActivity.this, selectedGift, null);
                Intent intent = new Intent();
                intent.putExtra("receiveRewards", selectedGift.mPrice);
                setResult(Activity.RESULT_OK, intent);
                // Ends through the exit animation. activityGiftSent is false, so the fade's end
                // listener closes the activity.
                finish();
            }

            @Override
            protected void onFail(int errCode, String message) {
                showToast(message + ":" + errCode);
            }

            @Override
            protected void onOtherCode(BaseResponseModel<SendGift> model) {
                if (model != null) {
                    if (isServerException(model.code)) {
                        return;
                    }
                    if (isParameterException(model.code)) {
                        return;
                    }
                    showToast(model.message + ":" + model.code);
                }
            }

            @Override
            protected void onAfter() {
                super.onAfter();
                if (!isFinishing()) {
                    DialogUtils.dismissQuietly(dialog);
                }
            }
        });
    }

    /**
     * The comment version of the activity-gift send. It applies the same chance and ad rule as
     * sendActivityGift, but it finishes through the effect and the coupon dialog instead of a chat
     * message.
     */
    private void sendActivityGiftWithComment(String message) {
        if (UserManager.getInstance().getChallengeInit().activity2019Times == 0 && UserManager.getInstance().getChallengeInit().activity2019TaskRemain > 0) {
            showWatchAdDialog();
            return;
        }
        final Dialog dialog = DialogUtils.createBaseDialog(this);
        dialog.show();
        HashMap<String, Object> queryMap = new HashMap<>();
        queryMap.put("goodsNo", selectedGift.mGoodsId);
        queryMap.put("orderId", ChatMessageSender.generateMessageId());
        queryMap.put("lang", Locale.getDefault().getLanguage());
        queryMap.put("comment", message);
        String url = UserManager.buildApiUrl(String.format(
                Locale.ENGLISH, "/activity/%s/send/gift/%s", currentUser.uid, friend.uid));
        UserEventTable.saveEvent(UserManager.getInstance().getCurrentUser().uid, "send_gift");
        ServerApiFactory.getApi().sendActivityGift(currentUser.uid, friend.uid, queryMap, currentUser.uid, url).enqueue(new ResponseCallback<BaseResponseModel<SendGift>>() {
            @Override
            protected void onSuccess(BaseResponseModel<SendGift> model) {
                if (isFinishing()) {
                    return;
                }
                // Set before playExitAnimation runs below, so the panel stays hidden and the
                // coupon dialog can close the activity.
                activityGiftSent = true;
                UserEventTable.saveEvent(UserManager.getInstance().getCurrentUser().uid, "send_gift");
                SendGift sendGift = model.data;
                selectedGift.coupon = model.data.mCoupon;
                // The server's counters replace the local ones, just as in sendActivityGift.
                UserManager.getInstance().getChallengeInit().activity2019Times = sendGift.mTimes;
                UserManager.getInstance().getChallengeInit().activity2019TaskRemain = sendGift.mTask;
                if (model.data.mMatched && source != 4) {
                    openChatAfterMatch();
                }
                UserManager.getInstance().sessionStartTime = UserManager.getInstance().sessionStartTime - selectedGift.mPrice;
                GoldTaskManager.notifyCallbacks(true);
                if (selectedGift.isActivityGift()) {
                   ChallengeSdk.trackEvent("send_lottery_gift");
                   ChallengeSdk.trackEventWithExtras("lottery_code_show", "from", "swipe_send_gift");
                }
                GiftEventBus.getInstance().setListener(new GiftEventBus.GiftEventListener() {
                    @Override
                    public void onFinished() {
                        if (!selectedGift.isActivityGift()) {
                            return;
                        }
                        DisplayUtils.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The coupon comes straight from this response, not from the
                                // coupon field on selectedGift.
                                showGiftDialog(model.data.mCoupon);
                            }
                        }, 500L);
                    }
                });
                GiftHelper.showGift(GiftSelectorActivity.this, selectedGift, new GiftHelper.EffectLoadCallback() {
                    @Override
                    public void onEffectResult(boolean success) {
                        if (!success) {
                            Intent intent = new Intent();
                            intent.putExtra("receiveRewards", selectedGift.mPrice);
                            setResult(Activity.RESULT_OK, intent);
                            finishWithoutAnimation();
                            overridePendingTransition(0, 0);
                        }
                    }
                });
                // Starts the hiding slide while the effect plays; the activity stays open for the
                // coupon dialog.
                playExitAnimation();
            }

            @Override
            protected void onFail(int errCode, String message) {
                showToast(message + ":" + errCode);
            }

            @Override
            protected void onOtherCode(BaseResponseModel<SendGift> model) {
                if (model != null) {
                    if (isServerException(model.code)) {
                        return;
                    }
                    // Handles the same activity error codes as sendActivityGift: the 24-hour
                    // toast, zeroed chances with redrawn pages, or the game-over toast.
                    if (model.code == 8020) {
                        showToast(getString(R.string.sc_gifts_sent_once_within_24_hours));
                    } else if (model.code == 8021) {
                        UserManager.getInstance().getChallengeInit().activity2019Times = 0;
                        rebuildGiftPages();
                    } else if (model.code == 10003) {
                        showToast(getString(R.string.sc_party_toast_game_over));
                    } else {
                        showToast(model.message + ":" + model.code);
                    }
                }
            }

            @Override
            protected void onAfter() {
                super.onAfter();
                if (!isFinishing()) {
                    DialogUtils.dismissQuietly(dialog);
                }
            }
        });
    }

    private void openChatAfterMatch() {
        // Fills the chat bundle from the friend's fields, and "gift_send" is recorded as the event
        // that opened the chat.
        ChatActivity.ActivityBundleInfo bundleInfo = new ChatActivity.ActivityBundleInfo();
        bundleInfo.uid = friend.uid;
        bundleInfo.userName = friend.userName;
        bundleInfo.headImage = friend.headImg;
        bundleInfo.fromEvent = "gift_send";
        ActivityLauncher.startActivity(this, ChatActivity.class, bundleInfo);
    }

    /**
     * Builds a MatchUser that carries only uid, name and head image, and starts this screen for a
     * result under the caller's request code.
     */
    public static void launchFromActivity(Activity activity, String friendId, String friendName, String friendHead, int source, int code) {
        MatchUser friend = new MatchUser();
        friend.uid = friendId;
        friend.userName = friendName;
        friend.headImg = friendHead;
        Intent intent = new Intent(activity, GiftSelectorActivity.class);
        intent.putExtra("friend", friend);
        intent.putExtra("source", source);
        activity.startActivityForResult(intent, code);
    }

    /**
     * Same as launchFromActivity, except that the fragment starts the activity, so the result is
     * delivered to that fragment.
     */
    public static void launchFromFragment(Fragment fragment, String friendId, String friendName, String friendHead, int source, int code) {
        MatchUser friend = new MatchUser();
        friend.uid = friendId;
        friend.userName = friendName;
        friend.headImg = friendHead;
        Intent intent = new Intent(fragment.getActivity(), GiftSelectorActivity.class);
        intent.putExtra("friend", friend);
        intent.putExtra("source", source);
        fragment.startActivityForResult(intent, code);
    }

    /**
     * Passes the caller's full MatchUser, so fields such as friendState reach the chat send
     * unchanged.
     */
    public static void launchWithUser(Activity activity, MatchUser friend, int source, int code) {
        Intent intent = new Intent(activity, GiftSelectorActivity.class);
        intent.putExtra("friend", friend);
        intent.putExtra("source", source);
        activity.startActivityForResult(intent, code);
    }
}
