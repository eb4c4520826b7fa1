/*
 * Shows a two-column grid of the users who liked the current user, fetched from the server one
 * page at a time as the list nears its end. Each card can be liked or disliked by swipe, by
 * button, or from the profile screen it opens. Dislikes are pushed onto a rewind stack so the last
 * one can be undone. Mutual matches wait in a queue and are shown one dialog at a time. Members
 * without VIP see a subscribe button, and masked cards are unlocked by spending coins. Every
 * network call shows the shared loading dialog, and each of its callbacks dismisses it.
 */
package com.cydelor.challenge.subscription;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.cydelor.challenge.ChallengeRouter;
import com.cydelor.challenge.ChallengeSdk;
import com.cydelor.challenge.R;
import com.cydelor.challenge.base.BaseActivity;
import com.cydelor.challenge.base.BaseActivityInfo;
import com.cydelor.challenge.base.LikeResult;
import com.cydelor.challenge.base.ResponseCallback;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.server.ServerApiFactory;
import com.cydelor.challenge.server.model.ConsumeResult;
import com.cydelor.challenge.server.model.MatchUser;
import com.cydelor.challenge.server.response.BaseResponseModel;
import com.cydelor.challenge.user.UserBaseInfo;
import com.cydelor.challenge.user.UserMatchModel;
import com.cydelor.challenge.userprofile.GenderAndBirthdayEditActivity;
import com.cydelor.challenge.userprofile.HeadImageEditActivity;
import com.cydelor.challenge.util.AvatarBitmapUtils;
import com.cydelor.challenge.util.ChatTimeUtils;
import com.cydelor.challenge.util.DialogUtils;
import com.cydelor.challenge.util.GoldTaskManager;
import com.cydelor.challenge.util.PackageHelper;
import com.cydelor.challenge.widget.GiftEventBus;
import com.cydelor.challenge.widget.recyclerview.GridSpacingDecoration;
import com.cydelor.challenge.widget.recyclerview.ScrollableGridLayoutManager;
import com.cydelor.challenge.widget.recyclerview.SwipeListener;
import com.cydelor.challenge.widget.recyclerview.SwipeListener2;
import com.cydelor.challenge.widget.recyclerview.SwipeTouchCallback;
import com.cydelor.challenge.widget.recyclerview.CardItemAnimator;
import com.cydelor.common.network.TimeUtils;
import com.cydelor.common.utils.CollectionUtils;
import com.cydelor.common.utils.DisplayUtils;
import com.cydelor.common.utils.LogUtils;
import com.cydelor.common.utils.StringUtils;
import com.cydelor.common.utils.glide.GlideBitmapLoader;
import com.cydelor.login.LoginManager2;
import com.cydelor.login.server.LoginResultModel;
import com.cydelor.login.thirdLogin.LoginCallback;
import com.cydelor.login.thirdLogin.UserInfoFromThirdPart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;

public class LikesListActivity extends BaseActivity<LikesListActivity.ActivityBundleInfo> {

    private static final String LOG_TAG = "LikesListActivity";

    /**
     * Request codes for screens opened from here; onActivityResult also checks a literal 102 for
     * the subscription screen, and REQ_USER_PROFILE results carry a click_type that turns into a
     * like or dislike.
     */
    private static final int REQ_LOGIN = 1;
    private static final int REQ_PROFILE = 2;
    private static final int REQ_USER_PROFILE = 4387;

    /**
     * Page size sent to the server; a page shorter than this marks the end of the list.
     */
    private static final int LIMIT = 20;
    private static final int TYPE_CARD_FROM_RECOMMEND_LIST = 2;
    private static final int RECOMMEND_TYPE_DISLIKE_USER = 2;

    private View titleBar;
    private TextView titleView;
    private RecyclerView likeRecyclerView;
    private ViewStub guidanceStub;
    private View maskView;
    private TextView subscribeButton;

    private Dialog loadingDialog;

    private UserBaseInfo currentUser;

    private UserLikeAdapter likeAdapter;
    private ScrollableGridLayoutManager gridLayoutManager;
    private UserMatchModel selectedUser;

    private String languageCode;

    /**
     * Queue of matched users waiting for their dialog, with the head shown first; restoreRewound
     * also uses its emptiness to decide where a rewound user is put back.
     */
    private List<UserMatchModel> newMatches = new ArrayList<>();
    /**
     * Stack of users disliked on this screen; rewindLastDislike works on the last entry and
     * restoreRewound takes it out.
     */
    private List<UserMatchModel> rewindList = new ArrayList<>();

    /**
     * Set while a match dialog is loading or up, so new matches wait in the queue.
     */
    private boolean isMatchDialogShowing = false;
    /**
     * Next page to request, starting at 1; page 1 replaces the adapter contents and later pages
     * are appended.
     */
    private int pageIndex = 1;
    /**
     * Also works as a request lock: loadLikedUsers sets it true before each request, so scroll
     * events can't start a second load until a callback decides.
     */
    private boolean hasNoMoreData = false;

    /**
     * Set by computeMaskRect to give the screen point where the coin-spend animation starts after
     * an unlock.
     */
    private Rect clickRect;
    /**
     * Reused on every scroll event so that locating the views allocates no new arrays.
     */
    private int[] recyclerLocation = new int[2];
    private int[] itemLocation = new int[2];

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_likes_list);
    }

    @Override
    protected void initViews() {
        titleBar = findViewById(R.id.ll_title_bar);

        if (isMarshmallowOrLater()) {
            applyTopPadding(titleBar);
        }
        // The title bar starts flat, and the scroll listener raises it as the list moves up.
        setTitleBarElevation(0f);

        ImageView goBackButton = findViewById(R.id.iv_title_bar_left);
        titleView = findViewById(R.id.tv_title_bar_center);
        titleView.setText(R.string.sc_dialog_subscription_see_who_like);
        findViewById(R.id.iv_title_bar_right).setVisibility(View.GONE);

        likeRecyclerView = findViewById(R.id.rcv_like_list);
        guidanceStub = findViewById(R.id.layout_guidance);
        subscribeButton = findViewById(R.id.tv_like_user_subscribe);

        currentUser = UserManager.getInstance().getCurrentUser();

        likeRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);

                if (gridLayoutManager.findFirstVisibleItemPosition() > 0) {
                    titleView.setAlpha(1f);
                    setTitleBarElevation(4f);
                } else {
                    View firstItem = gridLayoutManager.findViewByPosition(0);
                    if (firstItem != null) {
                        likeRecyclerView.getLocationOnScreen(recyclerLocation);
                        firstItem.getLocationOnScreen(itemLocation);

                        // Ratio of the first card's screen top to the list's screen top, e.g. list
                        // top 200px and card top 150px gives 0.75, so the title alpha becomes 0.25
                        // and the elevation 1dp; with the card level with the list top the title
                        // stays hidden.
                        float titleAlpha = (float) itemLocation[1] / recyclerLocation[1];
                        titleView.setAlpha(1f - titleAlpha);
                        setTitleBarElevation((1f - titleAlpha) * 4f);
                    }
                }

                // Load the next page when the end of the list is near.
                if (!hasNoMoreData && gridLayoutManager.findLastVisibleItemPosition() > likeAdapter.getItemCount() - 2) {
                    // Fires when the last visible position is the final item, e.g. with 20 items
                    // once position 19 shows; the hasNoMoreData lock keeps later scroll events
                    // from repeating the request.
                    loadLikedUsers();
                }
            }
        });

        // Hidden at first; the scroll listener fades it in as the first card leaves the top.
        titleView.setAlpha(0f);
        goBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChallengeSdk.trackEventWithExtras("like_page_click_action_notvip", "from", "purchase_vip");
                openSubscriptionVip();
            }
        });

        // Kept for the coin-consume request made by unlockCard.
        languageCode = Locale.getDefault().getLanguage().toLowerCase();
        clickRect = new Rect();
        loadingDialog = DialogUtils.createBaseDialog(this);

        // Must run before loadLikedUsers, since the response callbacks and the scroll listener
        // both use likeAdapter and gridLayoutManager.
        initRecyclerView();
        loadLikedUsers();
    }

    private void openSubscriptionVip() {
        // Opened for a result with code 102; onActivityResult reloads from the first page when the
        // returned extras_subs_result flag is true.
        Intent intent = new Intent(this, SubscriptionVipActivity.class);
        intent.putExtra("extras_from", 7);
        startActivityForResult(intent, 102);
    }

    private void setTitleBarElevation(float elevation) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Elevation is given in dp and converted to pixels, and is only set on API levels that
            // support view elevation.
            titleBar.setElevation(DisplayUtils.dpToPx(this, elevation));
        }
    }

    /**
     * Requests page pageIndex with LIMIT entries; with no current user or uid, uid and token stay
     * null and the request is still sent.
     */
    public void loadLikedUsers() {
        String uid = null;
        String token = null;
        if (currentUser != null && !StringUtils.isEmpty(currentUser.uid)) {
            uid = currentUser.uid;

            String url = String.format(Locale.ENGLISH, "/sns/%s/liked/users", currentUser.uid);
            // The token is whatever UserManager.buildApiUrl derives from this request path.
            token = UserManager.buildApiUrl(url);
        }

        // Lock set before sending so the scroll listener can't enqueue a duplicate request for the
        // same page.
        hasNoMoreData = true;
        loadingDialog.show();
        ServerApiFactory.getApi().getLikedUsers(
                uid, pageIndex, LIMIT, uid, token).enqueue(new ResponseCallback<BaseResponseModel<List<UserMatchModel>>>() {
            @Override
            protected void onSuccess(BaseResponseModel<List<UserMatchModel>> result) {
                if (isFinishing()) return;

                dismissLoading();
                // An empty page leaves the lock set, so scrolling never asks for more.
                if (CollectionUtils.isEmpty(result.data)) {
                    hasNoMoreData = true;
                } else {
                    // The subscribe button only appears once some likes arrive and the user is not
                    // VIP.
                    if (UserManager.getInstance().getCurrentUser().isVipUser()) {
                        setSubscribeVisible(false);
                    } else {
                        setSubscribeVisible(true);
                    }

                    // For example a full page of 20 clears the lock for the next load, while 7
                    // items ends paging.
                    hasNoMoreData = result.data.size() < LIMIT;

                    if (pageIndex == 1) {
                        likeAdapter.setUsers(result.data);
                    } else {
                        likeAdapter.addUsers(result.data);
                    }
                }

                // Advanced after every successful response, including an empty one.
                pageIndex++;
            }

            @Override
            protected void onFail(int errCode, String errMsg) {
                if (isFinishing()) return;

                dismissLoading();
                // Errors clear the lock but keep pageIndex, so the next scroll to the end retries
                // the same page.
                hasNoMoreData = false;
                showToast(DisplayUtils.getString(LikesListActivity.this, R.string.text_token_invalid));
            }

            @Override
            protected void onOtherCode(BaseResponseModel<List<UserMatchModel>> result) {
                if (isFinishing()) return;

                dismissLoading();
                hasNoMoreData = false;
                if (isAccountException(result.code)) {
                    handleInvalidToken();
                } else {
                    showToast(DisplayUtils.getString(LikesListActivity.this, R.string.toast_network_error_and_retry));
                }
            }
        });
    }

    /**
     * With the button visible, 100dp of bottom padding keeps the last row from sitting under it.
     */
    private void setSubscribeVisible(boolean visible) {
        if (visible == true) {
            subscribeButton.setVisibility(View.VISIBLE);
            likeRecyclerView.setPadding(0, 0, 0, DisplayUtils.dpToPx(this, 100));
        } else {
            subscribeButton.setVisibility(View.GONE);
            likeRecyclerView.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Only dismisses when showing, so callbacks and onDestroy can call it however many requests
     * ran.
     */
    private void dismissLoading() {
        if (loadingDialog.isShowing()) {
            DialogUtils.dismissQuietly(loadingDialog);
        }
    }

    private void initRecyclerView() {
        likeAdapter = new UserLikeAdapter(this, new ArrayList<UserMatchModel>());
        // Two columns, matching the span count passed to the 14dp spacing decoration below.
        gridLayoutManager = new ScrollableGridLayoutManager(this, 2);
        likeRecyclerView.setLayoutManager(gridLayoutManager);
        likeRecyclerView.addItemDecoration(new GridSpacingDecoration(2, DisplayUtils.dpToPx(this, 14), true, true));

        CardItemAnimator itemAnimator = new CardItemAnimator(new DecelerateInterpolator());
        likeRecyclerView.setItemAnimator(itemAnimator);

        SwipeListener2 swipeListener2 = new SwipeListener2() {
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int position, int direction) {
                // Direction 1 likes and -1 dislikes; any other direction is ignored.
                UserMatchModel user = likeAdapter.getUser(position - 1);
                if (direction == 1) {
                    ChallengeSdk.trackEventWithExtras("like_page_click_action", "click", "swipe_right");
                    sendLikeAction(user, ACTION_LIKE);
                } else if (direction == -1) {
                    ChallengeSdk.trackEventWithExtras("like_page_click_action", "click", "swipe_left");
                    sendLikeAction(user, ACTION_DISLIKE);
                }
            }
        };

        final SwipeTouchCallback swipeTouchCallback = new SwipeTouchCallback(likeAdapter, swipeListener2);
        final ItemTouchHelper touchHelper = new ItemTouchHelper(swipeTouchCallback);
        // The helper is attached before the adapter is set; the adapter's SwipeListener hands item
        // views to startSwipe so a swipe can be started from inside a card.
        touchHelper.attachToRecyclerView(likeRecyclerView);
        likeRecyclerView.setAdapter(likeAdapter);

        likeAdapter.setSwipeListener(new SwipeListener() {
            @Override
            public void onStartSwipe(RecyclerView.ViewHolder viewHolder) {
                touchHelper.startSwipe(viewHolder);
            }
        });

        likeAdapter.setOnItemClickListener(new LikeItemView.OnItemClickListener() {
            @Override
            public void onItemClick(int position, int flag, View anchor) {
                Map<String, String> extend = new HashMap<>();
                if (flag == 0) {
                    selectedUser = likeAdapter.getUser(position);
                    if (selectedUser != null) {
                        ChallengeRouter.openUserProfile(LikesListActivity.this, selectedUser.uid, selectedUser.userName, selectedUser.headImg, selectedUser.subType, "show_matcher_profile_from_like", REQ_USER_PROFILE);
                        extend.put("click", "image");
                        ChallengeSdk.trackEventMap("like_page_click_action", extend);
                    }
                } else if (flag == 1) {
                    UserMatchModel user = likeAdapter.getUser(position);
                    if (user != null) {
                        sendLikeAction(user, ACTION_LIKE);
                        extend.put("click", "like");
                        ChallengeSdk.trackEventMap("like_page_click_action", extend);
                    }

                } else if (flag == 2) {
                    extend.put("click", "rewind");
                    ChallengeSdk.trackEventMap("like_page_click_action", extend);
                    rewindLastDislike();
                } else if (flag == 4) {
                    ChallengeSdk.trackEventWithExtras("like_page_click_action_notvip", "from", "mask_card");
                    computeMaskRect(anchor);
                    unlockCard(position);
                } else if (flag == 3) {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
    }

    /**
     * Moves the anchor's visible rectangle to a point near its horizontal centre and a fifth of
     * its height down, e.g. left 100, width 400 and 48dp at 144px gives left 156; top 500 with
     * height 600 gives top 620.
     */
    private void computeMaskRect(View parent) {
        parent.getGlobalVisibleRect(clickRect);
        clickRect.left = clickRect.left + parent.getWidth() / 2 - DisplayUtils.dpToPx(this, 48f);
        clickRect.top = clickRect.top + parent.getHeight() / 5;
    }

    /**
     * Spends coins to reveal one liked card: status 1 or 3 marks the user viewable and flips the
     * card with a coin animation from clickRect, and status 2 or code 8005 shows the
     * not-enough-coins dialog.
     */
    private void unlockCard(int position) {
        loadingDialog.show();

        final UserMatchModel user = likeAdapter.getUser(position);
        final String api = UserManager.buildApiUrl(String.format(Locale.ENGLISH, "/user/%s/coin/consume/wholikeme", currentUser.uid));
        ServerApiFactory.getApi().consumeWhoLikedMe(currentUser.uid, user.uid, languageCode, currentUser.uid, api)
                .enqueue(new ResponseCallback<BaseResponseModel<ConsumeResult>>() {
                    @Override
                    protected void onSuccess(BaseResponseModel<ConsumeResult> result) {
                        if (isFinishing()) return;

                        dismissLoading();
                        // The coin balance is refreshed on every success, before the null-data
                        // check.
                        GoldTaskManager.refreshGoldAmount(null);
                        if (result.data == null) return;

                        if (result.data.mStatus == 1 || result.data.mStatus == 3) {
                            GiftEventBus.getInstance().showCoinsSpend(LikesListActivity.this, clickRect.left, clickRect.top);
                            user.mIsCanBeViewed = 1;
                            likeAdapter.setUserFlip(user, true);
                        } else if (result.data.mStatus == 2) {
                            showWhoLikeMeDialog();
                        }
                    }

                    @Override
                    protected void onOtherCode(BaseResponseModel<ConsumeResult> result) {
                        if (isFinishing()) return;

                        dismissLoading();
                        if (isAccountException(result.code)) {
                            handleInvalidToken();
                        } else if (result.code == 8005) {
                            GoldTaskManager.refreshGoldAmount(null);
                            showWhoLikeMeDialog();
                        } else if (isServerException(result.code) || isParameterException(result.code)) {
                            // No toast for server and parameter errors.
                        } else {
                            showToast(DisplayUtils.getString(LikesListActivity.this, R.string.toast_network_error_and_retry));
                        }
                    }

                    @Override
                    protected void onFail(int errCode, String errMsg) {
                        if (isFinishing()) return;
                        dismissLoading();
                    }
                });
    }

    private void showWhoLikeMeDialog() {
        DialogUtils.showNotEnoughCoinsDialog(this, "who_like_me");
    }

    /**
     * Also called after each like, dislike and rewind so the subscribe button follows the list:
     * hidden when the list is empty or the user is VIP.
     */
    @Override
    protected void initData() {
        if (CollectionUtils.isEmpty(likeAdapter.getUsers()) || UserManager.getInstance().getCurrentUser().isVipUser()) {
            setSubscribeVisible(false);
        } else {
            setSubscribeVisible(true);
        }
    }

    //================= Handle Like/Dislike ====================//
    private static final int ACTION_LIKE = 1;
    private static final int ACTION_DISLIKE = 2;

    /**
     * Any flag other than ACTION_LIKE builds a dislike call; a like sends source and cardType in a
     * map, while a dislike passes cardType directly.
     */
    private Call<BaseResponseModel<LikeResult>> buildLikeCall(final UserMatchModel user, int flag) {
        String uid = null;
        String token = null;
        Call<BaseResponseModel<LikeResult>> call;
        if (flag == ACTION_LIKE) {
            if (currentUser != null && !StringUtils.isEmpty(currentUser.uid)) {
                uid = currentUser.uid;
                String api = String.format(Locale.ENGLISH, "/sns/%s/like/%s", uid, user.uid);
                token = UserManager.buildApiUrl(api);
            }

            HashMap<String, Object> params = new HashMap<>();
            params.put("source", TYPE_CARD_FROM_RECOMMEND_LIST);
            params.put("userType", user.cardType);
            call = ServerApiFactory.getApi().likeUser(uid, user.uid, params, uid, token);
        } else {
            if (currentUser != null && !StringUtils.isEmpty(currentUser.uid)) {
                uid = currentUser.uid;
                String url = String.format(Locale.ENGLISH, "/sns/%s/dislike/%s", uid, user.uid);
                token = UserManager.buildApiUrl(url);
            }

            call = ServerApiFactory.getApi().dislikeUser(uid, user.uid, user.cardType, uid, token);
        }
        return call;
    }

    /**
     * A null user returns before the loading dialog is shown, so no dismiss is needed.
     */
    private void sendLikeAction(final UserMatchModel user, final int action) {
        if (user == null) {
            return;
        }

        loadingDialog.show();
        Call<BaseResponseModel<LikeResult>> call = buildLikeCall(user, action);
        call.enqueue(new ResponseCallback<BaseResponseModel<LikeResult>>() {
            @Override
            protected void onSuccess(BaseResponseModel<LikeResult> result) {
                if (isFinishing()) return;

                dismissLoading();
                if (action == ACTION_LIKE) {
                    ChallengeSdk.trackEventWithExtras("social_homepage_like_success", "from", "like");
                } else {
                    ChallengeSdk.trackEventWithExtras("social_homepage_like_success", "from", "dislike");
                    // A disliked user becomes the header entry and the top of the rewind stack,
                    // which rewindLastDislike then undoes.
                    likeAdapter.setHeaderUser(user);
                    rewindList.add(user);
                }

                // On a match, createTime falls back to the current time in seconds when the server
                // gives no timestamp; the user is queued for its dialog and saved as a friend.
                if (result.data.isMatched) {//matched
                    user.hasJustBeenAdd = true;
                    if (result.data.matchTimestamp > 0) {
                        user.createTime = result.data.matchTimestamp;
                    } else {
                        user.createTime = TimeUtils.currentTimeMillis() / 1000;
                    }

                    newMatches.add(user);
                    showNextMatchDialog();
                    saveAsMatch(user);
                }

                // The acted-on card leaves the list on success, whether or not it matched.
                likeAdapter.removeUser(user);
                initData();
            }

            @Override
            protected void onFail(int errCode, String errMsg) {
                if (isFinishing()) return;

                // Redraws the unchanged list after a failed action.
                likeAdapter.notifyDataSetChanged();
                dismissLoading();
                showToast(DisplayUtils.getString(LikesListActivity.this, R.string.toast_network_error_and_retry));
            }

            @Override
            protected void onOtherCode(BaseResponseModel<LikeResult> result) {
                if (isFinishing()) return;

                likeAdapter.notifyDataSetChanged();
                dismissLoading();

                if (isAccountException(result.code)) {
                    handleInvalidToken();
                } else if (result.code == 1001 || result.code == 1002) {
                    if (action == ACTION_LIKE) {
                        likeAdapter.removeUser(user);
                    }
                } else if (result.code == 1003) {
                    // Code 1003 sends the user to fill in the first missing profile field; 1004
                    // opens their own profile.
                    completeProfile();
                } else if (result.code == 1004) {
                    UserBaseInfo event = UserManager.getInstance().getCurrentUser();
                    ChallengeRouter.openUserProfile(LikesListActivity.this, event.uid, event.userName, event.headImg, event.subType, "", REQ_PROFILE);
                }
            }
        });
    }

    /**
     * For the package type that PackageHelper.isSnapPackage checks for, signs in again
     * automatically and reloads at the current pageIndex, and finishes the page on error or
     * cancel; otherwise it opens the login screen, whose result is only logged.
     */
    private void handleInvalidToken() {
        showToast(R.string.text_token_invalid);
        if (PackageHelper.isSnapPackage()) {
            LoginManager2.autoLogin(this, new LoginCallback() {
                        @Override
                        public void onLoginSuccess(LoginResultModel loginResultModel, boolean isNewUser) {
                            UserManager.getInstance().onLogin(loginResultModel);
                            loadLikedUsers();
                        }

                        @Override
                        public void onError(int err, String msg) {
                            finish();
                        }

                        @Override
                        public void onCancel() {
                            finish();
                        }

                        @Override
                        public void onUserInfo(UserInfoFromThirdPart userInfoFromThirdPart) {
                        }
                    },
                    PackageHelper.detectPackageType());
        } else {
            ChallengeSdk.openLoginActivity(this, REQ_LOGIN);
        }
    }

    private void rewindLastDislike() {
        // Stops without a request when checkNetworkAndToast returns true.
        if (ChatTimeUtils.checkNetworkAndToast(this)) {
            return;
        }

        // Dislikes are appended to rewindList. The last entry is the one sent here and later taken
        // out by restoreRewound.
        if (CollectionUtils.isEmpty(rewindList) || rewindList.get(rewindList.size() - 1) == null) {
            return;
        }

        loadingDialog.show();
        final UserMatchModel user = rewindList.get(rewindList.size() - 1);
        String uid = currentUser.uid;
        String api = String.format(Locale.ENGLISH, "/sns/%s/rewind/%s", uid, user.uid);
        String token = UserManager.buildApiUrl(api);

        HashMap<String, Object> params = new HashMap<>();
        params.put("type", RECOMMEND_TYPE_DISLIKE_USER);
        // Sent with useCoin 0; an 8005 reply refreshes the balance and shows the coin dialog.
        params.put("useCoin", 0);
        params.put("source", TYPE_CARD_FROM_RECOMMEND_LIST);
        params.put("lang", Locale.getDefault().getLanguage());

        ServerApiFactory.getApi().rewindSnsUser(uid, user.uid, params, uid, token).enqueue(
                new ResponseCallback<BaseResponseModel<LikeResult>>() {
                    @Override
                    protected void onSuccess(BaseResponseModel<LikeResult> result) {
                        if (isFinishing()) return;

                        dismissLoading();
                        restoreRewound(user);
                    }

                    @Override
                    protected void onFail(int errCode, String errMsg) {
                        if (isFinishing()) return;
                        dismissLoading();
                    }

                    @Override
                    protected void onOtherCode(BaseResponseModel<LikeResult> result) {
                        if (isFinishing()) return;
                        dismissLoading();
                        if (isAccountException(result.code)) {
                            handleInvalidToken();
                        } else if (result.code == 8005) {
                            GoldTaskManager.refreshGoldAmount(null);
                            showWhoLikeMeDialog();
                        } else if (result.code == 1001) {
                            // Code 1001 restores the user locally just as a success does.
                            restoreRewound(user);
                        } else if (isServerException(result.code) || isParameterException(result.code)) {
                            // No toast for server and parameter errors.
                        } else {
                            showToast(DisplayUtils.getString(LikesListActivity.this, R.string.toast_network_error_and_retry));
                        }
                    }
                }
        );
    }

    /**
     * Clears the header and puts the user back: appended at the end when no matches are queued,
     * otherwise inserted at position 0. It then drops the first equal entry from rewindList and
     * updates the subscribe button.
     */
    private void restoreRewound(UserMatchModel user) {
        likeAdapter.setHeaderUser((UserMatchModel) null);
        if (newMatches.isEmpty()) {
            List<UserMatchModel> users = new ArrayList<>();
            users.add(user);
            likeAdapter.addUsers(users);
        } else {
            likeAdapter.addUser(0, user);
        }
        rewindList.remove(user);
        initData();
    }

    /**
     * Takes the head of newMatches and sets the flag before loading both avatars, so a second call
     * while the images load returns at the flag check instead of opening another dialog.
     */
    private void showNextMatchDialog() {
        if (CollectionUtils.isEmpty(newMatches)) {
            return;
        }
        if (isMatchDialogShowing) {
            return;
        }

        final UserMatchModel match = newMatches.get(0);
        newMatches.remove(0);
        isMatchDialogShowing = true;
        GlideBitmapLoader.LoadCallback callback = new GlideBitmapLoader.LoadCallback() {
            Bitmap matchBitmap;
            Bitmap userBitmap;
            // Both avatar loads share this callback; it counts down from 2, and only the second
            // ready image decides whether to show the dialog.
            int pending = 2;

            @Override
            public void onResourceReady(Bitmap bitmap, String tag) {
                pending--;
                // Each image is matched to its side by tag; if both URLs are equal, each load
                // fills both bitmaps.
                if (tag.equals(match.getHeadImageUrl())) {
                    matchBitmap = AvatarBitmapUtils.createAvatarWithBorder(bitmap);
                }

                if (tag.equals(currentUser.headImg)) {
                    userBitmap = AvatarBitmapUtils.createAvatarWithBorder(bitmap);
                }

                // Shown only while the activity is resumed and not finishing; dismissing clears
                // the flag and shows the next queued match.
                if (pending == 0 && resumed && !isFinishing()) {
                    try {
                        Dialog dialog = DialogUtils.showMatchSuccessDialog(
                                LikesListActivity.this, match, matchBitmap, userBitmap, R.string.sc_dialog_subscription_like_me_got_it);
                        dialog.setCancelable(true);
                        dialog.show();
                        LogUtils.print("setOnClickListener");
                        isMatchDialogShowing = true;
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface d) {
                                isMatchDialogShowing = false;
                                ChallengeSdk.trackEvent("social_match_dialog_cancel_click");
                                showNextMatchDialog();
                            }
                        });
                    } catch (Exception e) {
                        // A failure to build or show the dialog clears the flag so the queue is
                        // not left stuck.
                        isMatchDialogShowing = false;
                    }
                } else if (pending == 0) {
                    // Not shown now, so the match goes back to the head of the queue.
                    newMatches.add(0, match);
                    isMatchDialogShowing = false;
                }
            }

            @Override
            public void onLoadFailed() {
                // Frees the slot so later matches can still show.
                isMatchDialogShowing = false;
            }
        };

        // Loads use the application context, so they are not bound to this activity's lifecycle.
        GlideBitmapLoader.of(getApplicationContext())
                .setUrl(match.getHeadImageUrl())
                .setCallback(callback)
                .loadWithSmallScreenWebp();

        GlideBitmapLoader.of(getApplicationContext())
                .setUrl(currentUser.headImg)
                .setCallback(callback)
                .loadWithSmallScreenWebp();
    }

    //================= System Events ====================//
    @Override
    public void onBackPressed() {
        // The back press is logged under a VIP or non-VIP event before being handled.
        if (!UserManager.getInstance().getCurrentUser().isVipUser()) {
            ChallengeSdk.trackEventWithExtras("like_page_click_action_notvip", "from", "on_back");
        } else {
            ChallengeSdk.trackEventWithExtras("like_page_click_action", "from", "on_back");
        }

        // A visible mask is hidden first instead of leaving the page.
        if (maskView != null && maskView.getVisibility() == View.VISIBLE) {
            maskView.setVisibility(View.GONE);
            return;
        }

        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Retries matches that were put back in the queue while the page was not resumed.
        showNextMatchDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes a loading dialog left open by a request still in flight.
        dismissLoading();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 102 is the subscription screen; a confirmed purchase reloads from page 1 so
        // unmasked cards replace the old ones.
        if (requestCode == 102) {
            if (resultCode == RESULT_OK && data != null && data.getBooleanExtra("extras_subs_result", false)) {
                reloadFromStart();
            }
        } else if (requestCode == REQ_LOGIN) {
            if (resultCode == RESULT_OK) {
                LogUtils.log(LOG_TAG, "login success");
            }
        } else if (requestCode == REQ_PROFILE) {
            if (resultCode == RESULT_OK) {
                LogUtils.log(LOG_TAG, "edit success");
            }
        } else if (requestCode == REQ_USER_PROFILE) {
            // The profile screen reports a choice in click_type: 1 likes and 2 dislikes the user
            // stored in selectedUser when the card was tapped.
            if (resultCode == RESULT_OK && data != null) {
                int type = data.getIntExtra("click_type", -1);
                if (type == 1) {
                    sendLikeAction(selectedUser, ACTION_LIKE);

                } else if (type == 2) {
                    sendLikeAction(selectedUser, ACTION_DISLIKE);
                }
            }
        }
    }

    /**
     * Resetting to page 1 makes the next success replace the adapter contents rather than append
     * to them.
     */
    private void reloadFromStart() {
        pageIndex = 1;
        loadLikedUsers();
    }

    /**
     * Checks gender, then birthday, then avatar, and opens the editor for the first that is
     * missing; if none is missing it opens the user's own profile. The case taken is recorded in
     * the tracking event.
     */
    private void completeProfile() {
        Map<String, String> extend = new HashMap<>();
        if (!UserManager.getInstance().hasValidGender()) {
            startActivityForResult(new Intent(this, GenderAndBirthdayEditActivity.class),
                    REQ_PROFILE);
            extend.put("complete_profile_type", "complete_profile_gender");
        } else if (!UserManager.getInstance().hasValidBirthday()) {
            startActivityForResult(new Intent(this, GenderAndBirthdayEditActivity.class),
                    REQ_PROFILE);
            extend.put("complete_profile_type", "complete_profile_birthday");
        } else if (!UserManager.getInstance().hasAvatar()) {
            startActivityForResult(new Intent(this, HeadImageEditActivity.class), REQ_PROFILE);
            extend.put("complete_profile_type", "complete_profile_avatar");
        } else {
            UserBaseInfo event = UserManager.getInstance().getCurrentUser();
            ChallengeRouter.openUserProfile(this, event.uid, event.userName, event.headImg, event.subType, "", REQ_PROFILE);
            extend.put("complete_profile_type", "complete_profile_all");
        }

        ChallengeSdk.trackEventMap("event_id_complete_profile_start", extend);
    }

    /**
     * Bundle type for this activity; it adds nothing to BaseActivityInfo.
     */
    public static class ActivityBundleInfo extends BaseActivityInfo {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Stores a new match as a friend record with isNew and friendState set to 0.
     */
    private void saveAsMatch(UserMatchModel userMatchModel) {
        MatchUser matchedUser = userMatchModel.toMatchUser(userMatchModel);
        matchedUser.isNew = 0;
        matchedUser.friendState = 0;
        UserManager.getInstance().updateFriend(matchedUser);
    }
}
