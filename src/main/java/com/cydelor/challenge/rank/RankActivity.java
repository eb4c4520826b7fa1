/*
 * Shows a leaderboard screen whose board is picked by rankType in the launch bundle: 0 and 1 offer
 * today, week and month tabs, and 2 offers week and week-star tabs. initViews binds the views,
 * styles them for the board type, then programmatically clicks the default tab. Each tab click
 * maps to a numeric type code and calls loadRankData, which either replays a rank list cached on
 * the RankPresenter or asks the presenter to fetch it. The presenter then calls back into
 * onRankLoaded or onStarRankLoaded. onRankLoaded splits the list into a top-three header, a
 * scrolling list and the current user's own row. Click handlers read the shared model lists at
 * click time, so they always act on the last loaded tab.
 */
package com.cydelor.challenge.rank;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cydelor.challenge.ChallengeRouter;
import com.cydelor.challenge.ChallengeSdk;
import com.cydelor.challenge.R;
import com.cydelor.challenge.base.ActivityLauncher;
import com.cydelor.challenge.base.BaseActivity;
import com.cydelor.challenge.base.BaseActivityInfo;
import com.cydelor.challenge.base.WebViewActivity;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.gift.GiftSelectorActivity;
import com.cydelor.challenge.server.model.MatchUser;
import com.cydelor.challenge.util.AppConfig;
import com.cydelor.challenge.util.AppUtils;
import com.cydelor.challenge.util.PackageHelper;
import com.cydelor.challenge.widget.CircleImageView;
import com.cydelor.challenge.widget.dialog.LoadingDialog;
import com.cydelor.challenge.widget.recyclerview.HeaderFooterAdapter;
import com.cydelor.common.utils.NetworkUtils;
import com.cydelor.common.utils.bitmap.BitmapServerUtil;
import com.cydelor.common.utils.glide.GlideBitmapLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the RankCallback its own RankPresenter reports to, so every load result returns through
 * onRankLoaded or onStarRankLoaded on this instance.
 */
public class RankActivity extends BaseActivity<RankActivity.ActivityBundleInfo> implements RankCallback {

    /**
     * Launch parameters read through activityInfo; rankType drives the title, tab set, colours and
     * which type codes the tabs request.
     */
    public static class ActivityBundleInfo extends BaseActivityInfo {
        private static final long serialVersionUID = 1L;
        /**
         * 0 selects the charm board, 1 the wealth board, 2 the board whose tabs are week and week
         * star; other values get no title, no tab styling and no initial load.
         */
        public int rankType;
    }
    //layout
    RelativeLayout weekStarRankLayout;
    RelativeLayout todayRankLayout, weekRankLayout,monthRankLayout;
    View firstRankLayout, secondRankLayout, thirdRankLayout;
    TextView firstRank, secondRank, thirdRank;
    View todayRankView, weekRankView, monthRankView,weekStarRankView;
    private LinearLayout helpContainer;
    View headerView;

    TextView todayRankTab, weekRankTab, monthRankTab,weekStarRankTab;
    LoadingDialog loadingDialog;
    ImageView backIcon;
    CircleImageView firstRankImage, secondRankImage, thirdRankImage;
    TextView firstUserName, secondUserName, thirdUserName;
    TextView firstRankValue, secondRankValue, thirdRankValue;
    private LinearLayout emptyLayout, userRankLayout;
    private TextView userRank;
    private TextView userName, rankValue;
    private CircleImageView userImage;
    private RecyclerView rankList;
    //data
    private RankPresenter presenter;
    private RankAdapter rankAdapter;
    private HeaderFooterAdapter headerAdapter;
    private LinearLayoutManager layoutManager;
    private int requestedRankType;
    private String fromSource;
    /**
     * Rebuilt by loadRankData before each load; the header click listeners index into it at click
     * time, so its size guards those lookups.
     */
    List<RankModel> topRankModels = new ArrayList<>();
    /**
     * Holds the full list from the last onRankLoaded, padded in place with placeholders when
     * short.
     */
    List<RankModel> rankModels = new ArrayList<>();
    /**
     * The rows after the top three; replaced with a new list per load and handed to the adapter at
     * the end of onRankLoaded.
     */
    List<RankModel> otherRankModels = new ArrayList<>();
    /**
     * The current user's entry in the last loaded list, or null when the user is not on it; the
     * bottom row is shown only when it is set.
     */
    RankModel selfRankModel;
    /**
     * One map reused by every click event; each handler clears it first so keys from an earlier
     * event are not sent again.
     */
    private HashMap<String, String> eventParams = new HashMap<>();
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                if (UserManager.getInstance().isMinor()) {
                    showToast(R.string.sc_toast_complete_profile_age);
                    finish();
                } else {
                    initViews();
                    initData();
                }
            } else {
                finish();
            }
        }
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_rank);
    }

    @Override
    protected boolean isValidIntent() {
        return super.isValidIntent();
    }

    @Override
    protected void initViews() {
        if (isMarshmallowOrLater()) {
            applyTopPadding(findViewById(R.id.ll_title_bar));
        }
        presenter = new RankPresenter(this, this);
        // fromSource labels the tracking events; for rankType 2 or any unmapped value it stays
        // null, and the page-show event and click events carry that null.
        if (activityInfo.rankType == 0){
            fromSource = "charm";
        }else if (activityInfo.rankType == 1){
            fromSource = "wealth";
        }
        ChallengeSdk.trackEventWithExtras("discover_ranking_page_show","from",fromSource);
        userRankLayout = findViewById(R.id.ll_user_rank);
        emptyLayout = findViewById(R.id.ll_rank_empty);
        if (activityInfo.rankType == 0) {
            ((TextView) findViewById(R.id.tv_title_bar_center)).setText(R.string.sc_text_gift_charm_ranking);
        } else if (activityInfo.rankType == 1) {
            ((TextView) findViewById(R.id.tv_title_bar_center)).setText(R.string.sc_text_gift_rich_ranking);
        }else if (activityInfo.rankType == 2){
            ((TextView) findViewById(R.id.tv_title_bar_center)).setText(R.string.snap_chat_shake_money_tree_ranking);
        }
        backIcon = findViewById(R.id.iv_title_bar_left);
        findViewById(R.id.iv_title_bar_right).setVisibility(View.GONE);
        rankList = findViewById(R.id.rcv_rank_list);
        userImage = findViewById(R.id.iv_user_image);
        userName = findViewById(R.id.tv_user_name);
        userRank = findViewById(R.id.tv_user_rank);
        rankValue = findViewById(R.id.tv_rank_value);
        todayRankView = findViewById(R.id.view_today_rank);
        weekRankView = findViewById(R.id.view_week_rank);
        monthRankView = findViewById(R.id.view_month_rank);
        weekStarRankView = findViewById(R.id.view_week_star_rank);
        todayRankTab = findViewById(R.id.tv_today_rank);
        weekRankTab = findViewById(R.id.tv_week_rank);
        monthRankTab = findViewById(R.id.tv_month_rank);
        weekStarRankTab = findViewById(R.id.tv_week_star_rank);
        //top layout
        headerView = LayoutInflater.from(this).inflate(activityInfo.rankType == 2 ? R.layout.item_top_3_rank_in_list_style2 : R.layout.item_top_3_rank_in_list, null, false);
        firstRankImage = headerView.findViewById(R.id.iv_first_rank_user_image);
        secondRankImage = headerView.findViewById(R.id.iv_second_rank_user_image);
        thirdRankImage = headerView.findViewById(R.id.iv_third_rank_user_image);
        firstUserName = headerView.findViewById(R.id.tv_first_user_name);
        secondUserName = headerView.findViewById(R.id.tv_second_user_name);
        thirdUserName = headerView.findViewById(R.id.tv_third_user_name);
        firstRankValue = headerView.findViewById(R.id.tv_first_rank_value);
        secondRankValue = headerView.findViewById(R.id.tv_second_rank_value);
        thirdRankValue = headerView.findViewById(R.id.tv_third_rank_value);
        firstRank = headerView.findViewById(R.id.tv_first_rank);
        secondRank = headerView.findViewById(R.id.tv_second_rank);
        thirdRank = headerView.findViewById(R.id.tv_third_rank);
        firstRankLayout = headerView.findViewById(R.id.rl_first_rank);
        secondRankLayout = headerView.findViewById(R.id.rl_second_rank);
        thirdRankLayout = headerView.findViewById(R.id.rl_third_rank);
        todayRankLayout = findViewById(R.id.rl_today_rank);
        weekRankLayout = findViewById(R.id.rl_week_rank);
        monthRankLayout = findViewById(R.id.rl_month_rank);
        weekStarRankLayout = findViewById(R.id.rl_week_star_rank);
        helpContainer = headerView.findViewById(R.id.ll_task_center_help_container);
        // Types 0 and 1 show the help entry and the today, week and month tabs with pink or yellow
        // styling. Type 2 hides help, today and month, shows week and week star, and relabels both
        // tabs. Type 2 keeps the layout's default backgrounds and cup image.
        if (activityInfo.rankType == 0) {
            helpContainer.setVisibility(View.VISIBLE);
            this.weekStarRankLayout.setVisibility(View.GONE);
            this.todayRankLayout.setVisibility(View.VISIBLE);
            this.weekRankLayout.setVisibility(View.VISIBLE);
            this.monthRankLayout.setVisibility(View.VISIBLE);
            headerView.findViewById(R.id.ll_top_rank).setBackgroundResource(R.drawable.background_pink_rank);
            todayRankView.setBackgroundResource(R.drawable.background_pink_rank);
            weekRankView.setBackgroundResource(R.drawable.background_pink_rank);
            monthRankView.setBackgroundResource(R.drawable.background_pink_rank);
            ((ImageView) headerView.findViewById(R.id.iv_cup)).setImageResource(R.drawable.icon_charm_cup);
        } else if (activityInfo.rankType == 1) {
            helpContainer.setVisibility(View.VISIBLE);
            this.weekStarRankLayout.setVisibility(View.GONE);
            this.todayRankLayout.setVisibility(View.VISIBLE);
            this.weekRankLayout.setVisibility(View.VISIBLE);
            this.monthRankLayout.setVisibility(View.VISIBLE);
            headerView.findViewById(R.id.ll_top_rank).setBackgroundResource(R.drawable.background_yellow_rank);
            ((ImageView) headerView.findViewById(R.id.iv_cup)).setImageResource(R.drawable.icon_yellow_cup);
            todayRankView.setBackgroundResource(R.drawable.background_yellow_rank);
            weekRankView.setBackgroundResource(R.drawable.background_yellow_rank);
            monthRankView.setBackgroundResource(R.drawable.background_yellow_rank);
        } else if (activityInfo.rankType == 2) {
            helpContainer.setVisibility(View.GONE);
            weekRankTab.setText(R.string.snap_chat_shake_money_tree_ranking_this_week);
            weekStarRankTab.setText(R.string.snap_chat_shake_money_tree_ranking_week_star);
            this.weekStarRankLayout.setVisibility(View.VISIBLE);
            this.todayRankLayout.setVisibility(View.GONE);
            this.weekRankLayout.setVisibility(View.VISIBLE);
            this.monthRankLayout.setVisibility(View.GONE);
        }
        // Listeners must be bound first: setupRankList calls performClick on a tab, which triggers
        // a load only if tabClickListener is already attached.
        bindClickListeners();
        setupRankList();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Does nothing for a null model or one without a uid, which covers the user row before any
     * self entry is found. Either branch sends the same click event, with "self" or "other" as the
     * click value.
     */
    private void openRankProfile(RankModel rankModel) {
        if (rankModel == null || TextUtils.isEmpty(rankModel.uid)) {
            return;
        }
        // The self branch opens the profile from the cached current user's own fields, not from
        // the rank entry.
        if (rankModel.uid.equals(UserManager.getInstance().getCurrentUser().uid)) {
            eventParams.clear();
            eventParams.put("from",fromSource);
            eventParams.put("click","self");
            ChallengeSdk.trackEventMap("discover_ranking_page_click",eventParams);
            ChallengeRouter.openUserProfile(this, UserManager.getInstance().getCurrentUser().uid,UserManager.getInstance().getCurrentUser().userName,
                    UserManager.getInstance().getCurrentUser().headImg,UserManager.getInstance().getCurrentUser().subType,"show_matcher_profile_from_rank");
            return;
        } else {
            eventParams.clear();
            eventParams.put("from",fromSource);
            eventParams.put("click","other");
            ChallengeSdk.trackEventMap("discover_ranking_page_click",eventParams);
            // Builds a minimal MatchUser from the rank entry; subType is never set from the entry,
            // so whatever MatchUser defaults to is passed on to the profile route.
            MatchUser user = new MatchUser();
            user.uid = rankModel.uid;
            user.headImg = rankModel.userImage;
            user.userName = rankModel.userName;
            // In the snap package a tap on another user opens the gift selector for that user
            // instead of the profile.
            if (PackageHelper.isSnapPackage())
                GiftSelectorActivity.launchWithUser(this, user, 4, 0);
            else
                ChallengeRouter.openUserProfile(this, user.uid, user.userName,user.headImg,user.subType,"show_matcher_profile_from_rank");
            return;
        }
    }

    @Override
    public void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        if (isFinishing()) {
            return;
        }
        loadingDialog.show();
    }

    @Override
    public void hideLoading() {
        // Dismisses only a dialog that is currently showing and whose context the AppUtils helper
        // reports as not destroyed; a call before any showLoading is a no-op.
        if (loadingDialog != null && loadingDialog.isShowing() && !AppUtils.isDialogContextDestroyed(loadingDialog))
            loadingDialog.dismiss();
    }

    /**
     * Each of the three podium places has two tap targets, the avatar and the whole block, and
     * both open the same profile.
     */
    private void bindClickListeners() {
        todayRankTab.setOnClickListener(tabClickListener);
        weekRankTab.setOnClickListener(tabClickListener);
        monthRankTab.setOnClickListener(tabClickListener);
        weekStarRankTab.setOnClickListener(tabClickListener);
        helpContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventParams.clear();
                eventParams.put("from",fromSource);
                eventParams.put("click","help");
                ChallengeSdk.trackEventMap("discover_ranking_page_click",eventParams);
                openHelpPage();
            }
        });
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventParams.clear();
                eventParams.put("from",fromSource);
                eventParams.put("click","back");
                ChallengeSdk.trackEventMap("discover_ranking_page_click",eventParams);
                finish();
            }
        });
        firstRankImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The size check guards against a board with fewer than three entries, or one
                // still loading after loadRankData emptied the list.
                if (topRankModels.size() > 0){
                    openRankProfile(topRankModels.get(0));
                }
            }
        });
        firstRankLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (topRankModels.size() > 0){
                    openRankProfile(topRankModels.get(0));
                }
            }
        });
        secondRankImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (topRankModels.size() > 1){
                    openRankProfile(topRankModels.get(1));
                }
            }
        });
        secondRankLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (topRankModels.size() > 1){
                    openRankProfile(topRankModels.get(1));
                }
            }
        });
        thirdRankImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (topRankModels.size() > 2){
                    openRankProfile(topRankModels.get(2));
                }
            }
        });
        thirdRankLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (topRankModels.size() > 2){
                    openRankProfile(topRankModels.get(2));
                }
            }
        });
        userRankLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // No size check is needed here: openRankProfile itself returns early when
                    // selfRankModel is null.
                    openRankProfile(selfRankModel);
            }
        });

    }

    /**
     * Shared by all four tabs: shows the chosen tab's underline view, hides the other three,
     * requests the matching type code and then sends one click event.
     */
    View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            eventParams.clear();
            eventParams.put("from",fromSource);

            if (v == todayRankTab) {
                eventParams.put("click","daily");
                todayRankView.setVisibility(View.VISIBLE);
                weekRankView.setVisibility(View.GONE);
                monthRankView.setVisibility(View.GONE);
                weekStarRankView.setVisibility(View.GONE);
                // Type codes by board: wealth uses 1, 2 and 7 for today, week and month; charm
                // uses 4, 5 and 8; board 2 uses 9 for its week tab. Board 2 never shows today or
                // month, so those branches request nothing for it.
                if (activityInfo.rankType == 1) {
                    loadRankData(1);
                } else if (activityInfo.rankType == 0) {
                    loadRankData(4);
                }
            } else if (v == weekRankTab) {
                eventParams.put("click","weekly");
                todayRankView.setVisibility(View.GONE);
                weekRankView.setVisibility(View.VISIBLE);
                monthRankView.setVisibility(View.GONE);
                weekStarRankView.setVisibility(View.GONE);
                if (activityInfo.rankType == 1) {
                    loadRankData(2);
                } else if (activityInfo.rankType == 0) {
                    loadRankData(5);
                }else if (activityInfo.rankType == 2){
                    loadRankData(9);
                }
            } else if (v == monthRankTab) {
                eventParams.put("click","monthly");
                todayRankView.setVisibility(View.GONE);
                weekRankView.setVisibility(View.GONE);
                monthRankView.setVisibility(View.VISIBLE);
                weekStarRankView.setVisibility(View.GONE);
                if (activityInfo.rankType == 1) {
                    loadRankData(7);
                } else if (activityInfo.rankType == 0) {
                    loadRankData(8);
                }
            } else if (v == weekStarRankTab){
                todayRankView.setVisibility(View.GONE);
                weekRankView.setVisibility(View.GONE);
                monthRankView.setVisibility(View.GONE);
                weekStarRankView.setVisibility(View.VISIBLE);
                loadRankData(10);
            }
            // Sent after the load call, so a cached list has already been rendered when the event
            // is tracked.
            ChallengeSdk.trackEventMap("discover_ranking_page_click",eventParams);
        }
    };

    /**
     * Opens the board's help page in the in-app web view and passes the UI language, for example
     * "en", as the lang parameter.
     */
    private void openHelpPage() {
        WebViewActivity.ActivityBundleInfo bundleInfo = new WebViewActivity.ActivityBundleInfo();
        bundleInfo.url = AppConfig.UrlConfig.getRankUrl();
        bundleInfo.title = getString(R.string.sc_text_list_coins_help);
        bundleInfo.paramMap = new HashMap<>();
        Configuration config = this.getResources().getConfiguration();
        final Locale locale = config.locale;
        bundleInfo.paramMap.put("lang", locale.getLanguage());
        ActivityLauncher.startActivity(this, WebViewActivity.class, bundleInfo);
    }

    private void setupRankList() {
        // The adapter starts with the initial otherRankModels list, but loadRankData later
        // replaces that field. Rows therefore reach the adapter only through setRankList in the
        // load callbacks.
        rankAdapter = new RankAdapter(this, otherRankModels);
        rankAdapter.setHasStableIds(true);
        rankAdapter.setOnRankClickListener(new RankAdapter.OnRankClickListener() {
            @Override
            public void onRankClick(RankModel rankModel) {
                openRankProfile(rankModel);
            }
        });
        // The rank adapter is wrapped so the top-three header scrolls with the list; the wrapper,
        // not rankAdapter, is what the RecyclerView holds.
        headerAdapter = new HeaderFooterAdapter(rankAdapter);
        headerAdapter.addHeaderView(headerView);
        layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        rankList.setLayoutManager(layoutManager);
        rankList.setAdapter(headerAdapter);
        applyRankValueColors();
        // The simulated click runs tabClickListener, so the first load, underline state and click
        // event follow exactly the path of a user tap: today for boards 0 and 1, week for board 2.
        if (activityInfo.rankType == 1 || activityInfo.rankType == 0) {
            todayRankTab.performClick();
        }else if (activityInfo.rankType == 2){
            weekRankTab.performClick();
        }
    }

    /**
     * Value text takes the board colour: yellow for wealth, pink for charm. Board 2 keeps the
     * layout default.
     */
    private void applyRankValueColors() {
        if (activityInfo.rankType == 1) {
            firstRankValue.setTextColor(getResources().getColor(R.color.text_color_yellow_vip2));
            secondRankValue.setTextColor(getResources().getColor(R.color.text_color_yellow_vip2));
            thirdRankValue.setTextColor(getResources().getColor(R.color.text_color_yellow_vip2));
            rankValue.setTextColor(getResources().getColor(R.color.text_color_yellow_vip2));
        } else if (activityInfo.rankType == 0) {
            firstRankValue.setTextColor(getResources().getColor(R.color.text_pink_line));
            secondRankValue.setTextColor(getResources().getColor(R.color.text_pink_line));
            thirdRankValue.setTextColor(getResources().getColor(R.color.text_pink_line));
            rankValue.setTextColor(getResources().getColor(R.color.text_pink_line));
        }
    }

    /**
     * Used when the snap package's current user lacks gender or age, in place of showing a
     * ranking.
     */
    private void openMatchScreen() {
        ChallengeRouter.openMatchDefault(this, 2, 2);
    }

    @Override
    protected void initData() {

    }

    /**
     * Resets the shared lists, then either replays a presenter cache or starts a fetch. Either way
     * the lists are filled by the callback that follows.
     */
    private void loadRankData(int type) {
        // In the snap package a user without gender or age sees the empty state and is sent to
        // matching. The lists are not reset here, so the previous board's data stays in the
        // fields.
        if (PackageHelper.isSnapPackage() && UserManager.lacksGenderOrAge(UserManager.getInstance().getCurrentUser())) {
            emptyLayout.setVisibility(View.VISIBLE);
            rankList.setVisibility(View.GONE);
            userRankLayout.setVisibility(View.GONE);
            openMatchScreen();
            return;
        }
        requestedRankType = type;
        // onRankLoaded only appends to these lists, so they must be fresh here or a second tab
        // would stack its rows onto the first tab's rows.
        rankModels = new ArrayList<>();
        topRankModels = new ArrayList<>();
        otherRankModels = new ArrayList<>();
        selfRankModel = null;
        // Cache lookup is by group of codes: 1 and 4 read getRichRank, 2, 5 and 9 read
        // getWeeklyRank, 7 and 8 read getCharmRank, and 10 reads getStarRank. Codes in one group
        // read the same getter, and a null getter falls through to a fetch.
        if ((type == 1 || type == 4) && presenter.getRichRank() != null) {
            onRankLoaded(presenter.getRichRank());
        } else if ((type == 2 || type == 5 || type == 9) && presenter.getWeeklyRank() != null) {
            onRankLoaded(presenter.getWeeklyRank());
        }else if ((type == 7 || type == 8) && presenter.getCharmRank() != null) {
            onRankLoaded(presenter.getCharmRank());
        }else if (type == 10 && presenter.getStarRank() != null){
            onStarRankLoaded(presenter.getStarRank());
        } else {

            // Without a network or a current user nothing is requested and no loader is shown; the
            // lists stay empty and the view keeps its previous visibility.
            if (!NetworkUtils.isNetworkAvailable(this)) {
                return;
            }
            if (UserManager.getInstance().getCurrentUser() == null){
                return;
            }
            // The loader is shown only for real fetches; cached replays above render
            // synchronously.
            showLoading();
            presenter.loadRank(type);
        }
    }

    @Override
    public void onRankLoaded(RankTypeModel rankTypeModel) {
        int rankType = -1;
        int userRankId = -1;
        // Restores the top-three header if the wrapper has none, so the podium reappears on the
        // next load.
        if (headerAdapter.getHeaderCount() == 0) {
            headerAdapter.addHeaderView(headerView);
        }
        if (rankTypeModel == null || rankTypeModel.rankModel == null || rankTypeModel.rankModel.size() <= 0) {
            emptyLayout.setVisibility(View.VISIBLE);
            rankList.setVisibility(View.GONE);
            userRankLayout.setVisibility(View.GONE);
        } else {
            // This local holds the entry count from before padding, because padding below adds to
            // this same list in place; it is compared with the user's position later.
            rankType = rankTypeModel.rankModel.size();
            rankModels = rankTypeModel.rankModel;
            int currentRankType = rankModels.get(0).rankType;

            // Worked example: 10 entries give originalSize 10 and referenceSize 40. The loop runs
            // i from 0 to 40, adding 41 placeholders with rankIds 11 to 51, so the list ends at 51
            // entries.
            if (rankModels.size() <= 50 && rankModels.size() != 1) {
                // pad the list with placeholder entries up to rank 51
                int originalSize = rankModels.size();
                int referenceSize = 50 - originalSize;
                for (int i = 0; i <= referenceSize; i++) {
                    rankModels.add(new RankModel("——", 0, (i + 1) + originalSize,currentRankType));
                }
            } else if (rankModels.size() == 1) {
                emptyLayout.setVisibility(View.VISIBLE);
                rankList.setVisibility(View.GONE);
                userRankLayout.setVisibility(View.GONE);
                return;
            }
            // Indices 0 to 2 fill the podium and the rest fill the list; the loop also finds the
            // current user, keeping the last matching index as userRankId.
            for (int i = 0; i < rankModels.size(); i++) {
                if (UserManager.getInstance().getCurrentUser().uid.equals(rankModels.get(i).uid)) {
                    selfRankModel = rankModels.get(i);
                    userRankId = i + 1;
                }
                if (i < 3) {
                    topRankModels.add(rankModels.get(i));
                } else if (i < rankModels.size() - 1) {
                    // Entries whose value truncates to 0 are replaced with a placeholder carrying
                    // the same rankId, so rows with a value of 0.7 and rows with a padded 0 render
                    // alike.
                    if ((int)rankModels.get(i).rankValue != 0){
                        otherRankModels.add(rankModels.get(i));
                    }else {
                        otherRankModels.add(new RankModel("——",0,rankModels.get(i).rankId,currentRankType));
                    }

                }
            }
            emptyLayout.setVisibility(View.GONE);
            rankList.setVisibility(View.VISIBLE);
            // The self row appears only when the user was found in this list; it is hidden
            // otherwise even when the list has data.
            userRankLayout.setVisibility(selfRankModel != null ? View.VISIBLE : View.GONE);
        }
        // Avatar loads are asynchronous; each callback checks isFinishing so a late result does
        // not touch views of a closing screen.
        if (topRankModels.size() > 0) {
            GlideBitmapLoader.of(getApplicationContext())
                    .setUrl(topRankModels.get(0).userImage)
                    .setScale(BitmapServerUtil.Scale.C_100_100)
                    .setCallback(new GlideBitmapLoader.LoadCallback() {
                        @Override
                        public void onResourceReady(Bitmap bmp, String path) {
                            // On failure the default head image is set, so a missing URL still
                            // replaces the previous tab's avatar.
                            if (!isFinishing()) {
                                firstRankImage.setImageBitmap(bmp);
                            }
                        }

                        @Override
                        public void onLoadFailed() {
                            if (!isFinishing()) {
                                firstRankImage.setImageResource(R.drawable.icon_default_user_head_image);
                            }
                        }
                    })
                    .loadWithSmallScreenWebp();
            // Values are shown truncated to whole numbers, for example 12.9 displays as 12.
            firstRankValue.setText(String.valueOf((int) topRankModels.get(0).rankValue));
            firstUserName.setText(topRankModels.get(0).userName);
        }
        if (topRankModels.size() > 1){
            // The second and third places show the rankId of their entries as their place label.
            secondRank.setText(String.valueOf(topRankModels.get(1).rankId));
            GlideBitmapLoader.of(getApplicationContext())
                    .setUrl(topRankModels.get(1).userImage)
                    .setScale(BitmapServerUtil.Scale.C_100_100)
                    .setCallback(new GlideBitmapLoader.LoadCallback() {
                        @Override
                        public void onResourceReady(Bitmap bmp, String path) {
                            if (!isFinishing()) {
                                secondRankImage.setImageBitmap(bmp);
                            }
                        }

                        @Override
                        public void onLoadFailed() {
                            if (!isFinishing()) {
                                secondRankImage.setImageResource(R.drawable.icon_default_user_head_image);
                            }
                        }
                    })
                    .loadWithSmallScreenWebp();
            secondRankValue.setText(String.valueOf((int) topRankModels.get(1).rankValue));
            secondUserName.setText(topRankModels.get(1).userName);
        }
        if (topRankModels.size() > 2){
            thirdRank.setText(String.valueOf(topRankModels.get(2).rankId));
            GlideBitmapLoader.of(getApplicationContext())
                    .setUrl(topRankModels.get(2).userImage)
                    .setScale(BitmapServerUtil.Scale.C_100_100)
                    .setCallback(new GlideBitmapLoader.LoadCallback() {
                        @Override
                        public void onResourceReady(Bitmap bmp, String path) {
                            if (!isFinishing()) {
                                thirdRankImage.setImageBitmap(bmp);
                            }
                        }

                        @Override
                        public void onLoadFailed() {
                            if (!isFinishing()) {
                                thirdRankImage.setImageResource(R.drawable.icon_default_user_head_image);
                            }
                        }
                    })
                    .loadWithSmallScreenWebp();

            thirdRankValue.setText(String.valueOf((int) topRankModels.get(2).rankValue));
            thirdUserName.setText(topRankModels.get(2).userName);
        }

        if (selfRankModel != null) {
            // The self avatar is loaded with the activity as context, while the podium avatars use
            // the application context.
            GlideBitmapLoader.of((Context) this)
                    .setUrl(selfRankModel.userImage)
                    .setScale(BitmapServerUtil.Scale.C_100_100)
                    .setCallback(new GlideBitmapLoader.LoadCallback() {
                        @Override
                        public void onResourceReady(Bitmap bmp, String path) {
                            if (!isFinishing()) {
                                userImage.setImageBitmap(bmp);
                            }
                        }

                        @Override
                        public void onLoadFailed() {
                            if (!isFinishing()) {
                                userImage.setImageResource(R.drawable.icon_default_user_head_image);
                            }
                        }
                    })
                    .loadWithSmallScreenWebp();
            // The displayed name comes from the current user rather than from the rank entry, so a
            // profile rename shows here at once.
            userName.setText(UserManager.getInstance().getCurrentUser().userName);
            rankValue.setText(String.valueOf((int) selfRankModel.rankValue));
        }
        if (selfRankModel != null) {
            // Shows a dash when the user's position equals the original entry count, that is, when
            // the user is the last real entry. Example: with 20 entries and the user at index 19,
            // userRankId is 20 and the row shows a dash.
            if (rankModels == null || rankType == userRankId) {
                userRank.setText("—");
            } else {
                userRank.setText(selfRankModel.rankId + "");
            }
        }
        // The lower list reaches the adapter whether or not a self entry is set.
        rankAdapter.setRankList(otherRankModels);
        // The wrapper is notified rather than rankAdapter, because the RecyclerView observes the
        // wrapper and header rows shift adapter positions.
        headerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onStarRankLoaded(RankTypeModel rankTypeModel){
        if (rankTypeModel == null || rankTypeModel.rankModel == null || rankTypeModel.rankModel.size() <= 0) {
            emptyLayout.setVisibility(View.VISIBLE);
            rankList.setVisibility(View.GONE);
            userRankLayout.setVisibility(View.GONE);
        } else {
            emptyLayout.setVisibility(View.GONE);
            rankList.setVisibility(View.VISIBLE);
            userRankLayout.setVisibility(View.GONE);
            // The whole list goes to the adapter, so first to third place appear as ordinary rows
            // rather than on the podium.
            rankAdapter.setRankList(rankTypeModel.rankModel);
            headerAdapter.refreshHeaders();
            headerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

}
