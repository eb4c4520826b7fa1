/*
 * Builds the play-land screen: a grid of games, two feature banners, a chooser for which gender to
 * match with, charm and wealth rank avatars and a square banner. Clicks are routed to game
 * invites, rank pages, help pages, profile editing or login. PlaylandPresenter is created in
 * onCreate with this fragment as its view and holds the game list, the rankings, the online counts
 * and the game invite manager. The PlaylandView methods near the end update the views from those
 * results. A game click opens a reused waiting dialog whose radar spins until hideInviteLoading
 * plays the match animation; after that, the matchFound flag lets onPause or onResume close the
 * dialog. The chosen gender is kept in selectedGender and in ChallengePrefs, and it limits game
 * invites for users who are neither VIP nor female.
 */
package com.cydelor.challenge.playland;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.cydelor.challenge.ChallengeRouter;
import com.cydelor.challenge.ChallengeSdk;
import com.cydelor.challenge.R;
import com.cydelor.challenge.base.ActivityLauncher;
import com.cydelor.challenge.base.BaseFragment;
import com.cydelor.challenge.base.IntPairListener;
import com.cydelor.challenge.base.WebViewActivity;
import com.cydelor.challenge.data.ChallengePrefs;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.login.BaseLoginActivity;
import com.cydelor.challenge.login.LoginActivity;
import com.cydelor.challenge.login.LoginInMenuDialog;
import com.cydelor.challenge.rank.RankActivity;
import com.cydelor.challenge.rank.RankTypeModel;
import com.cydelor.challenge.user.UserBaseInfo;
import com.cydelor.challenge.userprofile.GenderAndBirthdayEditActivity;
import com.cydelor.challenge.util.AppConfig;
import com.cydelor.challenge.util.AppUtils;
import com.cydelor.challenge.util.CountdownManager;
import com.cydelor.challenge.util.DialogUtils;
import com.cydelor.challenge.widget.BannerBaseLinearLayout;
import com.cydelor.challenge.widget.CircleImageView;
import com.cydelor.challenge.widget.CustomScrollView;
import com.cydelor.challenge.widget.dialog.LoadingDialog;
import com.cydelor.common.utils.ClickUtils;
import com.cydelor.common.utils.CollectionUtils;
import com.cydelor.common.utils.DisplayUtils;
import com.cydelor.common.utils.NetworkUtils;
import com.cydelor.common.utils.glide.GlideBitmapLoader;

import java.util.HashMap;
import java.util.Map;

/**
 * Acts as the click listener, as the CountdownManager listener (added in initViews, removed in
 * onDestroy) and as the view handed to the presenter.
 */
public class PlaylandFragment extends BaseFragment implements View.OnClickListener, CountdownManager.CountdownListener, PlaylandView {


  /**
   * Created in onCreate, which the fragment lifecycle runs before onCreateView, so initViews can
   * already call it.
   */
  private PlaylandPresenter presenter;
  View rootView;
  CustomScrollView scrollView;
  GridLayoutManager gridLayoutManager;

  /**
   * The radar animator and the match animator set are built by showWaitingDialog and reused on
   * every later show; the view fields below come from the waiting dialog's layout.
   */
  private ObjectAnimator radarAnimator;
  private AnimatorSet matchAnimatorSet;
  private TextView cancelButton;
  private TextView connectTitleView, tipTextView;
  private ImageView matchBingoView, matchRadarView, matchAvatarView;

  /**
   * Built on the first showWaitingDialog call and kept until onDestroy, which dismisses it while
   * showing and drops it.
   */
  Dialog waitingDialog;
  /**
   * Set to false when the waiting dialog is shown and to true when hideInviteLoading starts the
   * match animation; onPause and onResume dismiss the dialog only while it is true.
   */
  boolean matchFound = false;
  /**
   * Makes the first-load gender refresh and loading dialog in onCreateView run once per fragment
   * instance, even if the view is created again.
   */
  boolean profileChecked = false;

  private DatingBannerView datingBannerView;
  private VoiceCallBannerView voiceCallBannerView;

  // gender box
  private TextView maleGenderLabel;
  private TextView femaleGenderLabel;
  private TextView bothGenderLabel;
  private ConstraintLayout maleGenderLayout;
  private ConstraintLayout femaleGenderLayout;
  private ImageView maleGoldIcon;
  private ImageView femaleGoldIcon;
  private TextView maleGoldCount;
  private TextView femaleGoldCount;
  // banner
  private SquareBanner squareBanner;
  /**
   * Shared analytics map, cleared and refilled by showCancelMatchDialog and the waiting dialog's
   * cancel button; the confirm dialog's buttons add "value" to whatever it holds when they are
   * pressed.
   */
  private HashMap<String, String> eventParams = new HashMap<>();
  /**
   * Reused by isViewOnScreen on every scroll callback, so no new array is made per call.
   */
  private int[] locationBuffer = new int[2];
  /**
   * Top edge for visibility checks: it stays 0 on API 23 and above and becomes the status bar
   * height below that, as set in initViews.
   */
  private int topOffset = 0;
  /**
   * Read once from the system display metrics when the fragment is constructed, and used as the
   * bottom edge in isViewOnScreen.
   */
  private int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;

  // gender text
  TextView genderLabel;
  TextView chooseGenderLabel;
  // avatars
  CircleImageView charmFirstAvatar;
  CircleImageView charmSecondAvatar;
  CircleImageView charmThirdAvatar;
  CircleImageView richFirstAvatar;
  CircleImageView richSecondAvatar;
  CircleImageView richThirdAvatar;

  // rank icons
  ImageView charmRankIcon;
  ImageView richRankIcon;
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_playland, container, false);
    // Must run before refreshGenderState, which reads chooseGenderLabel and the gender box views
    // that initViews looks up.
    initViews();
    if (!profileChecked) {
      refreshGenderState();
      profileChecked = true;
      // View.post queues the runnable on the UI thread, so the loading dialog opens only after
      // onCreateView has returned the view.
      rootView.post(new Runnable() {
        @Override
        public void run() {
          showLoadingDialog();
        }
      });
    }
    // Runs after initViews because every listener here is attached to a field that initViews
    // fills.
    bindListeners();
    return rootView;
  }

  private void showLoadingDialog() {
    // Without a host activity there is nothing to attach the dialog to, so nothing is shown.
    if (activity == null) {
      return;
    }
    // Kept final so the delayed runnable dismisses this same instance.
    final LoadingDialog dialog = new LoadingDialog(activity);
    dialog.show();
    // Closes the dialog after 1000 ms unless the activity has finished by then.
    DisplayUtils.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (AppUtils.isActivityDestroyed(activity)) {
          return;
        }
        dialog.dismiss();
      }
    }, 1000);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    presenter = new PlaylandPresenter(activity, this);
    // Unregistered as the last step of onDestroy.
    presenter.registerImListener();
  }

  public void refreshDatingBanner() {
    // Null before initViews has run, so early calls are ignored.
    if(datingBannerView != null) {
      datingBannerView.refreshStatus();
    }
  }

  private void refreshGenderState() {
    // Starts a rankings load, then restores the saved gender choice; updateGenderSelection also
    // writes that same value back to prefs.
    presenter.loadRankings();
    int gender = ChallengePrefs.getGenderDatingWant(activity);
    updateGenderSelection(gender);
    chooseGenderLabel.setVisibility(View.VISIBLE);
    // A user whose gender is 2 gets the plain text; anyone else, including no logged-in user, gets
    // the women text with superLikeLimit formatted in, so a limit of 5 puts "5" into the string.
    if (UserManager.getInstance().getCurrentUser() != null
            && UserManager.getInstance().getCurrentUser().gender == 2) {
      chooseGenderLabel.setText(R.string.sc_text_game_center_choose_a_gender_as_you_want);
    } else {
      chooseGenderLabel.setText(String.format(activity.getString(R.string.sc_text_game_center_choose_a_gender_women),
              String.valueOf(UserManager.getInstance().superLikeLimit)));
    }
  }

  private void initViews() {

    // Dismissing the login menu triggers reloadData, so the screen reflects whatever login
    // happened in it.
    loginDialog = new LoginInMenuDialog(this.getActivity(), new LoginInMenuDialog.DismissListener() {
      @Override
      public void onDismiss() {
        loginDialog.dismiss();
        reloadData();
      }
    });
    loginDialog.setSourceName("discovery");

    TextView title = rootView.findViewById(R.id.tv_title_in_new_ui);
    // On API 23 and above the title gets a 25 dp top margin; below that the margin is 0 and
    // topOffset takes the status bar height, so isViewOnScreen ignores the strip under the status
    // bar.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) title.getLayoutParams();
      margin.topMargin = DisplayUtils.dp2px(activity, 25);
      title.setLayoutParams(margin);
    } else {
      ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) title.getLayoutParams();
      margin.topMargin = 0;
      title.setLayoutParams(margin);
      topOffset = AppUtils.getStatusBarHeight((Context) activity);
    }

    scrollView = rootView.findViewById(R.id.sv_playland);
    maleGenderLabel = rootView.findViewById(R.id.tv_gender_male_in_dating_banner);
    femaleGenderLabel = rootView.findViewById(R.id.tv_gender_female_in_dating_banner);
    bothGenderLabel = rootView.findViewById(R.id.tv_gender_both_in_dating_banner);
    maleGenderLayout = rootView.findViewById(R.id.ll_gender_male_in_dating_banner);
    femaleGenderLayout = rootView.findViewById(R.id.ll_gender_female_in_dating_banner);

    maleGoldIcon = rootView.findViewById(R.id.iv_male_gold_image);
    femaleGoldIcon = rootView.findViewById(R.id.iv_female_gold_image);
    maleGoldCount = rootView.findViewById(R.id.tv_male_gold_count);
    femaleGoldCount = rootView.findViewById(R.id.tv_female_gold_count);

    datingBannerView = rootView.findViewById(R.id.rl_dating_banner);
    voiceCallBannerView = rootView.findViewById(R.id.rl_ring_banner);
    // Two cards fill the screen width minus 48 dp; with a 156 by 156 ratio the height equals the
    // width. For a 1080 px screen where 48 dp is 144 px: (1080 - 144) / 2 = 468 px for both.
    int cardWidth = (DisplayUtils.getScreenWidth(activity) - DisplayUtils.dp2px(activity, 48f)) / 2;
    int cardHeight = (int) (cardWidth * 156f / 156f);
    ViewGroup.LayoutParams layoutParams = datingBannerView.getLayoutParams();
    layoutParams.height = cardHeight;
    datingBannerView.setLayoutParams(layoutParams);
    ViewGroup.LayoutParams layoutParams2 = voiceCallBannerView.getLayoutParams();
    layoutParams2.height = cardHeight;
    voiceCallBannerView.setLayoutParams(layoutParams2);

    chooseGenderLabel = rootView.findViewById(R.id.tv_choose_gender_detail_label);
    charmRankIcon = rootView.findViewById(R.id.iv_charm_rank);
    richRankIcon = rootView.findViewById(R.id.iv_rich_rank);
    charmFirstAvatar = rootView.findViewById(R.id.iv_charm_first_user_image);
    charmSecondAvatar = rootView.findViewById(R.id.iv_charm_second_user_image);
    charmThirdAvatar = rootView.findViewById(R.id.iv_charm_third_user_image);
    richFirstAvatar = rootView.findViewById(R.id.iv_rich_first_user_image);
    richSecondAvatar = rootView.findViewById(R.id.iv_rich_second_user_image);
    richThirdAvatar = rootView.findViewById(R.id.iv_rich_third_user_image);

    squareBanner = rootView.findViewById(R.id.layout_banner);
    gameListView = rootView.findViewById(R.id.rcv_game_list);
    genderLabel = rootView.findViewById(R.id.tv_gender_label);
    title.setVisibility(View.VISIBLE);

    // game
    presenter.setGameList(GameModel.getGameList());
    // The adapter is given the list that was just stored in the presenter, so both refer to the
    // same game list.
    gameAdapter = new GameBannerAdapter(getActivity(), presenter.getGameList());
    gameAdapter.setListener(new GameBannerAdapter.GameItemListener() {
    });
    gameListView.setAdapter(gameAdapter);
    gameListView.setNestedScrollingEnabled(false);
    gridLayoutManager = new GridLayoutManager(activity, 2, RecyclerView.VERTICAL,
            false);
    // Items of view type 0 take both columns and every other type takes one, so a type-0 item
    // fills its row and the others sit two per row.
    gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
      @Override
      public int getSpanSize(int position) {
        if (gameAdapter.getItemViewType(position) == 0) {
          return 2;
        }
        return 1;
      }
    });
    gameListView.setLayoutManager(gridLayoutManager);


    // The first callback argument is used as an adapter position: it is stored in
    // selectedGameIndex and passed to getGameIdAt.
    gameAdapter.setItemClickListener(new IntPairListener() {
      @Override
      public void onRangeChanged(int oldGameId, int action) {
        // Only action 1 starts an invite; any other action is ignored.
        if (action == 1) {
          // Checked before anything is recorded, so an offline tap leaves selectedGameIndex and
          // selectedGameName unchanged and only shows a toast.
          if(!NetworkUtils.isNetworkAvailable(activity)){
            showToast(R.string.sc_dialog_subscription_network);
            return;
          }
          selectedGameIndex = oldGameId;
          selectedGameName = gameAdapter.mapGameName(gameAdapter.getGameIdAt(oldGameId));
          ChallengeSdk.trackEventWithExtras("play_land_game_entry_click", "game", selectedGameName);
          // A user who is neither VIP nor female, has a gender filter other than 0, and has
          // sessionStartTime below superLikeLimit gets the coins dialog instead of an invite.
          // A logged-out user is sent to login first.
          if (UserManager.getInstance().getCurrentUser() == null) {
            onTokenInvalid();
            return;
          }
          if (!UserManager.getInstance().getCurrentUser().isVipOrFemale() && UserManager.getInstance().sessionStartTime < UserManager.getInstance().superLikeLimit && selectedGender != 0) {
            DialogUtils.showNotEnoughCoinsDialog(getActivity(), "gender_filter");
          } else {
            // Without an invite manager nothing happens, not even the waiting dialog. The dialog
            // is shown before the invite is sent, so the invite callbacks below find waitingDialog
            // already built.
            if( presenter.getGameInviteManager() != null) {
              showWaitingDialog();
              presenter.getGameInviteManager().sendGameInvite(gameAdapter.getGameIdAt(oldGameId));
            }
          }
        }
      }
    });
    // Added each time the view is created and removed in onDestroy.
    CountdownManager.getInstance().addListener(this);

    gameListView.setVisibility(View.VISIBLE);

    // A true tag marks the banner as already on screen, so its show event is not tracked until it
    // has scrolled off and come back.
    squareBanner.setTag(true);
    AppUtils.resizeByScreenWidth(activity, squareBanner, 360, 100);
    squareBanner.setData(SquareBanner.Companion.getDefaultIndices());
    squareBanner.setOnBannerItemClickListener(new BannerBaseLinearLayout.BannerItemListener() {
      @Override
      public void onItemClick(int index) {
        // Index 0 opens the party page and index 1 the post office; any other index does nothing.
        if (index == 0) {
          ChallengeSdk.trackEvent("play_land_sweet_lottery_click");
          ChallengeSdk.openPartyPage(activity);
        } else if (index == 1) {
          ChallengeSdk.trackEvent("play_land_post_office_click");
          ChallengeSdk.openPostOffice(activity);
        }
      }
    });
  }

  GameBannerAdapter gameAdapter;
  RecyclerView gameListView;
  LoginInMenuDialog loginDialog;
  /**
   * Name of the last clicked game, used in the cancel tracking events; null until a game is
   * clicked.
   */
  private String selectedGameName;
  /**
   * Adapter position of the last clicked game, or -1 before any click.
   */
  private int selectedGameIndex = -1;
  /**
   * Which banner last reported a jump: 1 for the dating banner, 2 for the voice-call banner, -1
   * before either.
   */
  private int jumpSource = -1;

  public void handleGameEvent(String event) {
    switch (event) {
      case "play_land_ring":
        break;
      case "play_land_wink":
        break;
      case "play_land_party":
        break;
      default:
    }
  }

  @Override
  public void onClick(View v) {
  }

  private void bindListeners() {
    // Both banners get the same listener shape; they differ only in which help page onShowHelp
    // opens and the jumpSource value onJump records.
    voiceCallBannerView.setJumpListener(new BannerJumpListener() {
      @Override
      public void onCompleteProfile() {
        // The profile flow needs an attached fragment, because it starts activities for a result
        // from this fragment.
        if (isDetached()) {
          return;
        }
        handleCompleteProfile();
      }

      @Override
      public void onEditProfile() {
        // Opens the current user's own profile page through onGameRoomFull.
        onGameRoomFull();
      }

      @Override
      public void onShowHelp() {
        openRingHelp();
      }

      @Override
      public boolean isHostInvalid() {
        // Lets the banner check whether the host is gone before using it: no activity, a detached
        // fragment, or an activity that is finishing.
        return activity == null || isDetached() || activity.isFinishing();
      }

      @Override
      public void onGenderFilterLocked() {
        DialogUtils.showNotEnoughCoinsDialog(getActivity(), "gender_filter");
      }

      @Override
      public void onLoginRequired() {
        onTokenInvalid();
      }

      @Override
      public void onJump() {
        jumpSource = 2;
      }
    });

    datingBannerView.setJumpListener(new BannerJumpListener() {
      @Override
      public void onCompleteProfile() {
        if (isDetached()) {
          return;
        }
        handleCompleteProfile();
      }

      @Override
      public void onEditProfile() {
        onGameRoomFull();
      }

      @Override
      public void onShowHelp() {
        openWinkHelp();
      }

      @Override
      public boolean isHostInvalid() {
        return activity == null || isDetached() || activity.isFinishing();
      }

      @Override
      public void onGenderFilterLocked() {
        DialogUtils.showNotEnoughCoinsDialog(getActivity(), "gender_filter");
      }

      @Override
      public void onLoginRequired() {
        onTokenInvalid();
      }

      @Override
      public void onJump() {
        jumpSource = 1;
      }
    });

    // rankType 0 opens the charm ranking and is tracked as "Charm"; the wealth icon below uses
    // rankType 1 and "Wealth".
    charmRankIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        RankActivity.ActivityBundleInfo info = new RankActivity.ActivityBundleInfo();
        info.rankType = 0;
        ActivityLauncher.startActivity(activity, RankActivity.class, info);
        ChallengeSdk.trackEventWithExtras("play_land_game_entry_click", "game", "Charm");
      }
    });

    richRankIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        RankActivity.ActivityBundleInfo info = new RankActivity.ActivityBundleInfo();
        info.rankType = 1;
        ActivityLauncher.startActivity(activity, RankActivity.class, info);
        ChallengeSdk.trackEventWithExtras("play_land_game_entry_click", "game", "Wealth");
      }
    });

    femaleGenderLayout.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // The "from" value comes from the current user's gender, 2 giving "female" and any other
        // value "male"; with no user the event is skipped but chooseGender still runs.
        if (UserManager.getInstance().getCurrentUser() != null) {
          Map<String, String> map = new HashMap<>();
          map.put("from", UserManager.getInstance().getCurrentUser().gender == 2 ? "female" : "male");
          map.put("to", "female");
          map.put("option", "female");
          ChallengeSdk.trackEventMap("play_land_gender_choose", map);
        }
        chooseGender(2);
      }
    });


    maleGenderLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (UserManager.getInstance().getCurrentUser() != null) {
          Map<String, String> map = new HashMap<>();
          map.put("from", UserManager.getInstance().getCurrentUser().gender == 2 ? "female" : "male");
          map.put("to", "male");
          map.put("option", "male");
          ChallengeSdk.trackEventMap("play_land_gender_choose", map);
        }

        chooseGender(1);
      }
    });

    bothGenderLabel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (UserManager.getInstance().getCurrentUser() != null) {
          Map<String, String> map = new HashMap<>();
          map.put("from", UserManager.getInstance().getCurrentUser().gender == 2 ? "female" : "male");
          map.put("to", "both");
          map.put("option", "both");
          ChallengeSdk.trackEventMap("play_land_gender_choose", map);
        }

        // Calls updateGenderSelection directly instead of chooseGender, which would give users who
        // are neither VIP nor female the coins dialog for 0; so "both" can always be chosen.
        updateGenderSelection(0);
      }
    });

    scrollView.setScrollListener(new CustomScrollView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(CustomScrollView scrollView, int scrollState) {
        // Reacts only once scrolling settles, not on every scroll step.
        if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
          // Rankings are reloaded only for a logged-in user.
          if (UserManager.isLoggedIn() && presenter != null) {
            presenter.loadRankings();
          }
          // Online counts are refreshed only when more than 500 ms have passed since the
          // presenter's last refresh; a refresh 300 ms ago means this one is skipped.
          if (System.currentTimeMillis() - presenter.getLastRefreshTime() > 500) {
            presenter.refreshOnlineCounts();
          }
        }
      }

      @Override
      public void onScrollToTop() {
      }

      @Override
      public void onScrollToBottom() {
      }

      @Override
      public void onScrollChanged(CustomScrollView scrollView, int scrollY) {
        // isViewOnScreen is true only when the banner enters the screen, so the show event is
        // logged once per appearance and not on every scroll pixel.
        if (isViewOnScreen(squareBanner)) {
          ChallengeSdk.trackEvent("play_land_post_office_show");
        }
      }
    });
  }

  /**
   * Returns true only on the change from off screen to on screen, using the view's tag as the
   * memory of the last state. The tag is updated on every call, so a view that stays visible
   * returns false after its first true.
   */
  private boolean isViewOnScreen(View targetView) {
    targetView.getLocationOnScreen(locationBuffer);
    int top = locationBuffer[1];
    int bottom = locationBuffer[1] + targetView.getHeight();
    // A view with no tag counts as not yet on screen.
    boolean isAlreadyOnScreen = targetView.getTag() != null && (boolean) targetView.getTag();
    // Overlap test against the visible band. With topOffset 0 and screenHeight 1920, a view at top
    // 1900 and 300 px high has bottom 2200, so 2200 > 0 and 1900 < 1920 count it as on screen.
    if (bottom > topOffset && top < screenHeight) {
      targetView.setTag(true);
      return !isAlreadyOnScreen;
    } else {
      targetView.setTag(false);
      return false;
    }
  }

  /**
   * VIP or female users may pick any gender. Other users may pick a non-zero gender only while
   * sessionStartTime is at least superLikeLimit; otherwise they get the coins dialog, and so does
   * a gender of 0. A missing user counts as neither VIP nor female.
   */
  private void chooseGender(int gender) {
    if (UserManager.getInstance().getCurrentUser() != null
            && UserManager.getInstance().getCurrentUser().isVipOrFemale()) {
      updateGenderSelection(gender);
    } else {
      if (gender != 0
              && UserManager.getInstance().sessionStartTime >= UserManager.getInstance().superLikeLimit) {
        updateGenderSelection(gender);
      } else {
        DialogUtils.showNotEnoughCoinsDialog(getActivity(), "gender_filter");
      }
    }
  }

  /**
   * Defaults to 0, the "both" choice; read by the game click handler and showInviteLoading to
   * decide whether the gender filter applies.
   */
  private int selectedGender = 0;

  /**
   * Persists the choice and restyles the box. 1 highlights male, 2 highlights female, and any
   * other value highlights "both". A missing user gets the gold markers shown.
   */
  private void updateGenderSelection(int genderSelected) {
    selectedGender = genderSelected;
    // Saved on every call, including the restore in refreshGenderState, so prefs always hold the
    // last selection shown.
    ChallengePrefs.saveGenderDatingWant(activity, genderSelected);
    // The selected option gets the gradient background and white text while the others get the
    // plain background and gray text; maleGoldCount follows the male option, femaleGoldCount the
    // female one, and both stay gray for "both".
    switch (genderSelected) {
      case 1:
        femaleGenderLayout.setBackgroundResource(R.drawable.sc_playland_choose_male_or_female_gender_background);
        bothGenderLabel.setBackgroundResource(R.drawable.sc_playland_choose_male_or_female_gender_background);
        maleGenderLayout.setBackgroundResource(R.drawable.sc_shape_gradient_with_corner_18);
        femaleGenderLabel.setTextColor(DisplayUtils.getColor(activity, R.color.text_color_gray));
        maleGenderLabel.setTextColor(DisplayUtils.getColor(activity, R.color.text_color_white));
        bothGenderLabel.setTextColor(DisplayUtils.getColor(activity, R.color.text_color_gray));
        maleGoldCount.setTextColor(DisplayUtils.getColor(activity, R.color.text_color_white));
        femaleGoldCount.setTextColor(DisplayUtils.getColor(activity, R.color.text_color_gray));
        break;
      case 2:
        femaleGenderLayout.setBackgroundResource(R.drawable.sc_shape_gradient_with_corner_18);
        bothGenderLabel.setBackgroundResource(R.drawable.sc_playland_choose_male_or_female_gender_background);
        maleGenderLayout.setBackgroundResource(R.drawable.sc_playland_choose_male_or_female_gender_background);
        femaleGenderLabel.setTextColor(DisplayUtils.getColor(activity, R.color.text_color_white));
        maleGenderLabel.setTextColor(DisplayUtils.getColor(activity, R.color.text_color_gray));
        bothGenderLabel.setTextColor(DisplayUtils.getColor(activity, R.color.text_color_gray));
        maleGoldCount.setTextColor(DisplayUtils.getColor(activity, R.color.text_color_gray));
        femaleGoldCount.setTextColor(DisplayUtils.getColor(activity, R.color.text_color_white));
        break;
      default:
        femaleGenderLayout.setBackgroundResource(R.drawable.sc_playland_choose_male_or_female_gender_background);
        bothGenderLabel.setBackgroundResource(R.drawable.sc_shape_gradient_with_corner_18);
        maleGenderLayout.setBackgroundResource(R.drawable.sc_playland_choose_male_or_female_gender_background);
        femaleGenderLabel.setTextColor(DisplayUtils.getColor(activity, R.color.text_color_gray));
        maleGenderLabel.setTextColor(DisplayUtils.getColor(activity, R.color.text_color_gray));
        bothGenderLabel.setTextColor(DisplayUtils.getColor(activity, R.color.text_color_white));
        maleGoldCount.setTextColor(DisplayUtils.getColor(activity, R.color.text_color_gray));
        femaleGoldCount.setTextColor(DisplayUtils.getColor(activity, R.color.text_color_gray));
        break;
    }
    // Gold icons and counts are hidden only for a VIP-or-female user.
    if (UserManager.getInstance().getCurrentUser() != null
            && UserManager.getInstance().getCurrentUser().isVipOrFemale()) {
      femaleGoldCount.setVisibility(View.GONE);
      maleGoldCount.setVisibility(View.GONE);
      femaleGoldIcon.setVisibility(View.GONE);
      maleGoldIcon.setVisibility(View.GONE);
    } else {
      femaleGoldCount.setVisibility(View.VISIBLE);
      maleGoldCount.setVisibility(View.VISIBLE);
      femaleGoldIcon.setVisibility(View.VISIBLE);
      maleGoldIcon.setVisibility(View.VISIBLE);
    }
  }


  /**
   * The guidance tip shows once. Its flag is cleared right after showing, and nothing is shown
   * while isActivityDestroyed() is true.
   */
  private void showTipDialogIfNeeded() {
    if (isActivityDestroyed()) {
      return;
    }
    if (ChallengePrefs.shouldShowWinkAndRingGuidance(activity)) {
      new TipDialog(activity).show();
      ChallengePrefs.dismissWinkAndRingGuidance(activity);
    }
  }

  private void showCancelMatchDialog() {
    // Cleared first so keys left over from an earlier event, such as "user_action" from the cancel
    // button, are not sent with this one.
    eventParams.clear();
    eventParams.put("type", "game");
    eventParams.put("game", selectedGameName);
    ChallengeSdk.trackEventMap("random_match_cancel_tips_show", eventParams);
    DialogUtils.showConfirmDialogStyled(activity, activity.getString(R.string.sc_dialog_winking_title_cancel),
            activity.getString(R.string.sc_dialog_game_center_connecting_cancel_are_you_sure),
            activity.getString(R.string.sc_dialog_winking_button_no),
            activity.getString(R.string.sc_dialog_winking_button_yes),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // The "no" answer is only tracked; exitSquare is not called.
                eventParams.put("value", "no");
                ChallengeSdk.trackEventMap("random_match_cancel_tips_click", eventParams);
              }
            }, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Adds the answer to the map filled when the dialog opened, so the click event
                // carries type, game and value together.
                eventParams.put("value", "yes");
                ChallengeSdk.trackEventMap("random_match_cancel_tips_click", eventParams);
                if( presenter.getGameInviteManager() != null) {
                  presenter.getGameInviteManager().exitSquare();
                }
              }
            }, null, false);
  }

  @Override
  public void onGameRoomFull() {
    if (isDetached()) {
      return;
    }
    // Clears the user_profile_update flag in prefs before opening the current user's profile page.
    ChallengePrefs.clearFlag(activity, "user_profile_update");
    UserBaseInfo info = UserManager.getInstance().getCurrentUser();
    ChallengeRouter.openUserProfileFromFragmentNoView(this, info.uid, info.userName,
            info.headImg, info.subType,
            "", 13);
  }

  private void handleCompleteProfile() {
    Map<String, String> eventParams = new HashMap<>();
    // The first missing item in the order gender, birthday, avatar decides the action and the
    // tracked type; a user with a valid gender but no birthday opens the edit screen and is
    // tracked as complete_profile_birthday.
    if (!UserManager.getInstance().hasValidGender()) {
      // Request code 2 has no case in onActivityResult, so its result falls to the default branch.
      startActivityForResult(new Intent(activity, GenderAndBirthdayEditActivity.class), 2);
      eventParams.put("complete_profile_type", "complete_profile_gender");
    } else if (!UserManager.getInstance().hasValidBirthday()) {
      startActivityForResult(new Intent(activity, GenderAndBirthdayEditActivity.class), 2);
      eventParams.put("complete_profile_type", "complete_profile_birthday");
    } else if (!UserManager.getInstance().hasAvatar()) {
      eventParams.put("complete_profile_type", "complete_profile_avatar");
      UserBaseInfo info = UserManager.getInstance().getCurrentUser();
      ChallengeRouter.openUserProfileFromFragmentNoView(this, info.uid, info.userName, info.headImg,
              info.subType, "",
              13);
    } else {
      UserBaseInfo info = UserManager.getInstance().getCurrentUser();
      ChallengeRouter.openUserProfileFromFragmentNoView(this, info.uid, info.userName, info.headImg,
              info.subType, "",
              13);
      eventParams.put("complete_profile_type", "complete_profile_all");
    }
    ChallengeSdk.trackEventMap("event_id_complete_profile_start", eventParams);
  }

  private void openWinkHelp() {
    // Ignores fast double taps and a destroyed activity, so one tap opens at most one help page.
    if (ClickUtils.isFastDoubleClick() || AppUtils.isActivityDestroyed(activity)) {
      return;
    }
    // Request code 301 leads onActivityResult to call datingBannerView.triggerJoin when the page
    // returns RESULT_OK.
    WebViewActivity.startForResult(this, getString(R.string.sc_text_help_what_is_wink), AppConfig.UrlConfig.getSweetChatUrl(),
            301);
  }


  private void openRingHelp() {
    if (ClickUtils.isFastDoubleClick() || AppUtils.isActivityDestroyed(activity)) {
      return;
    }
    // Request code 305 leads onActivityResult to call voiceCallBannerView.resumeJoin when the page
    // returns RESULT_OK.
    WebViewActivity.startForResult(this, activity.getString(R.string.sc_discover_whats_ring), AppConfig.UrlConfig.getRingUrl(),
            305);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Returns before calling super when the host is gone, so no result is handled at all.
    if (activity == null || isDetached()) {
      return;
    }
    super.onActivityResult(requestCode, resultCode, data);
    // Each help page resumes its own banner's join only when it returns RESULT_OK; other results
    // and request codes are ignored.
    switch (requestCode) {
      case 305:
        if (resultCode == Activity.RESULT_OK) {
          voiceCallBannerView.resumeJoin();
        }
        break;
      case 301:
        if (resultCode == Activity.RESULT_OK) {
          datingBannerView.triggerJoin();
        }
        break;
      default:
        break;
    }
  }


  private void showWaitingDialog() {
    if (activity == null || activity.isFinishing() || isDetached()) {
      return;
    }
    // Reset on every show so a match from an earlier search cannot make onPause or onResume
    // dismiss this new one.
    matchFound = false;
    // The dialog, its views and its animators are built on the first call only; later calls go
    // straight to restarting the radar and showing it.
    if (waitingDialog == null) {

      waitingDialog = new Dialog(activity, R.style.Theme_chat_dialog);
      waitingDialog.setContentView(R.layout.sc_dialog_game_wait_for_connected);
      waitingDialog.setCancelable(true);
      waitingDialog.setCanceledOnTouchOutside(false);

      matchBingoView = waitingDialog.findViewById(R.id.iv_game_match_bingo);
      matchRadarView = waitingDialog.findViewById(R.id.iv_game_match_radar);
      matchAvatarView = waitingDialog.findViewById(R.id.iv_game_match_avatar);
      connectTitleView = waitingDialog.findViewById(R.id.tv_tips_dialog_title);
      tipTextView = waitingDialog.findViewById(R.id.tv_tips_dialog_text);
      cancelButton = waitingDialog.findViewById(R.id.tv_tips_dialog_cancel);

      // Loads the current user's headImg into the centre avatar, with the same placeholder for
      // loading and for errors.
      Glide.with(activity).load(UserManager.getInstance().getCurrentUser().headImg)
              .apply(new RequestOptions().placeholder(R.drawable.sc_image_default_place_hold_100)
                      .error(R.drawable.sc_image_default_place_hold_100)).into(matchAvatarView);

      // One full turn every 500 ms, restarted forever with a linear interpolator so the spin speed
      // stays even.
      radarAnimator = ObjectAnimator.ofFloat(matchRadarView, "rotation", 0f, 360f).setDuration(500);
      radarAnimator.setRepeatCount(ValueAnimator.INFINITE);
      radarAnimator.setRepeatMode(ValueAnimator.RESTART);
      radarAnimator.setInterpolator(new LinearInterpolator());
      // Runs on every start, so a reused dialog undoes what the last match animation changed:
      // title back to connecting, bingo hidden, radar and avatar opaque, cancel enabled again.
      radarAnimator.addListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationStart(Animator animation) {
          super.onAnimationStart(animation);
          connectTitleView.setText(DisplayUtils.getString(activity, R.string.sc_dialog_game_center_connecting));
          matchBingoView.setVisibility(View.GONE);
          matchRadarView.setAlpha(1f);
          matchAvatarView.setAlpha(1f);
          cancelButton.setEnabled(true);
        }
      });

      // Timeline of the match set: radar and avatar fade out from 0 to 300 ms, the bingo image
      // fades in from 300 to 600 ms, and the title dips to transparent and back over 0 to 600 ms,
      // so the whole set lasts 600 ms.
      if (matchAnimatorSet == null) {
        ObjectAnimator connectBingoAnim = ObjectAnimator.ofFloat(matchBingoView, "alpha", 0f, 1f).setDuration(300);
        connectBingoAnim.addListener(new AnimatorListenerAdapter() {
          @Override
          public void onAnimationStart(Animator animation) {
            super.onAnimationStart(animation);
            matchBingoView.setVisibility(View.VISIBLE);
          }
        });
        // delay starting show bingo animation
        connectBingoAnim.setStartDelay(300);

        ObjectAnimator connectTitleWaveAnim = ObjectAnimator.ofFloat(connectTitleView, "alpha", 1f, 0f, 1f)
                .setDuration(600);
        connectTitleWaveAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
          @Override
          public void onAnimationUpdate(ValueAnimator animation) {
            float fraction = animation.getAnimatedFraction();
            // With the keyframes 1, 0, 1 the title is transparent at fraction 0.5, so from there
            // on the text changes to connected as it fades back in; cancel is disabled at the same
            // point.
            if (fraction > 0.5f) {
              connectTitleView.setText(R.string.sc_dialog_game_center_connected);
              cancelButton.setEnabled(false);
            }
          }
        });

        ObjectAnimator radarFadeOutAnim = ObjectAnimator.ofFloat(matchRadarView, "alpha", 1f, 0f)
                .setDuration(300);
        ObjectAnimator avatarFadeOutAnim = ObjectAnimator
                .ofFloat(matchAvatarView, "alpha", 1f, 0f).setDuration(300);

        matchAnimatorSet = new AnimatorSet();
        matchAnimatorSet.playTogether(radarFadeOutAnim, avatarFadeOutAnim, connectBingoAnim, connectTitleWaveAnim);

        // Back pressed down opens the cancel confirmation and consumes the key, so back never
        // closes the waiting dialog directly; other keys and key-up events fall through.
        waitingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
          @Override
          public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
              showCancelMatchDialog();
              return true;
            }
            return false;
          }
        });
      }

      // Tracks the cancel tap, then asks for confirmation; the search is only left if the user
      // says yes in showCancelMatchDialog.
      cancelButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          eventParams.clear();
          eventParams.put("user_action", "cancel");
          eventParams.put("game", TextUtils.isEmpty(selectedGameName) ? "" : selectedGameName);
          ChallengeSdk.trackEventMap("play_land_game_waiting_dialog_click", eventParams);
          showCancelMatchDialog();
        }
      });

      // Stops both animators whenever the dialog goes away, so the infinite radar spin does not
      // outlive the dialog.
      waitingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
          if (matchAnimatorSet != null && matchAnimatorSet.isStarted()) {
            try {
              matchAnimatorSet.end();
              matchAnimatorSet.cancel();
            } catch (NullPointerException e) {
            }
          }
          if (radarAnimator != null && radarAnimator.isStarted()) {
            try {
              radarAnimator.end();
              radarAnimator.cancel();
            } catch (NullPointerException e) {
            }
          }
        }
      });
    }

    // The radar starts before the dialog is shown, which also runs its start listener that resets
    // the dialog's views.
    radarAnimator.start();
    waitingDialog.show();
  }

  @Override
  public void hideInviteLoading() {
    if (waitingDialog == null) {
      return;
    }
    // The flag is set before the 600 ms match set starts, so a pause during the animation already
    // closes the dialog.
    matchFound = true;
    matchAnimatorSet.start();
  }

  public void reloadData() {
    if (activity == null || isDetached()) {
      return;
    }
    // Online counts, banner status and the invite listener are refreshed only for a logged-in
    // user; the gender box and guidance tip below update either way.
    if (UserManager.getInstance().getCurrentUser() != null) {
      presenter.refreshOnlineCounts();

      if(voiceCallBannerView != null) {
        voiceCallBannerView.refreshStatus();
      }
      refreshDatingBanner();
      if( presenter.getGameInviteManager() != null) {
        presenter.getGameInviteManager().registerListener();
      }
    }

    refreshGenderState();
    showTipDialogIfNeeded();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Skips all refreshing while the fragment is not visible to the user.
    if (activity == null || isDetached() || !getUserVisibleHint()) {
      return;
    }
    if (UserManager.getInstance().getCurrentUser() != null) {
      if(voiceCallBannerView != null) {
        voiceCallBannerView.refreshStatus();
      }
      refreshDatingBanner();
    }
    // Closes the waiting dialog on return only if a match was found; a search still in progress
    // stays open.
    if (waitingDialog != null && matchFound) {
      waitingDialog.dismiss();
    }

  }

  @Override
  public void onPause() {
    super.onPause();
    if (waitingDialog != null && matchFound) {
      waitingDialog.dismiss();
    }
  }

  @Override
  public void onDestroy() {
    // Dismissed and dropped only while showing, so a later showWaitingDialog builds a new dialog.
    if (waitingDialog != null && waitingDialog.isShowing()) {
      waitingDialog.dismiss();
      waitingDialog = null;
    }
    // Balances the addListener call in initViews.
    CountdownManager.getInstance().removeListener(this);
    super.onDestroy();

    // Releases the invite manager's listener and the IM listener registered in onCreate.
    if( presenter.getGameInviteManager() != null) {
      presenter.getGameInviteManager().unregisterListener();
    }
    presenter.unregisterImListener();
  }

  @Override
  public void onStateChanged(int state) {
    // The adapter gets the presenter's list again only when that list is non-empty.
    if (gameAdapter != null && !CollectionUtils.isEmpty(presenter.getGameList())) {
      gameAdapter.setGames( presenter.getGameList());
    }
  }

  @Override
  public void showFirstRank(final RankTypeModel rank) {
    if (isActivityDestroyed()) {
      return;
    }
    // A null or empty ranking leaves all three charm avatars unchanged; each extra avatar is
    // loaded only when the list has that many entries, so 2 entries load the first two.
    if (rank != null && rank.rankModel != null && rank.rankModel.size() > 0) {
      GlideBitmapLoader.of((Context) activity).setUrl(rank.rankModel.get(0).userImage)
              .setCallback(new GlideBitmapLoader.LoadCallback() {
                @Override
                public void onResourceReady(Bitmap resource, String url) {
                  if (isActivityDestroyed()) {
                    return;
                  }
                  // An entry with rankValue 0 keeps the avatar's current image, but the scale
                  // animation still plays, as it does when the load fails.
                  if (rank.rankModel.get(0).rankValue != 0){
                    charmFirstAvatar.setImageBitmap(resource);
                  }
                  Animation anim = AnimationUtils.loadAnimation(activity, R.anim.sc_anim_rank_scale);
                  charmFirstAvatar.startAnimation(anim);
                }

                @Override
                public void onLoadFailed() {
                  if (isActivityDestroyed()) {
                    return;
                  }
                  Animation anim = AnimationUtils.loadAnimation(activity, R.anim.sc_anim_rank_scale);
                  charmFirstAvatar.startAnimation(anim);
                }
              }).loadWithSmallScreenWebp();
      // The second and third avatars animate 100 ms and 200 ms after their image arrives, giving a
      // staggered pop after the first.
      if (rank.rankModel.size() > 1) {
        GlideBitmapLoader.of((Context) activity).setUrl(rank.rankModel.get(1).userImage)
                .setCallback(new GlideBitmapLoader.LoadCallback() {
                  @Override
                  public void onResourceReady(Bitmap resource, String url) {
                    if (isActivityDestroyed()) {
                      return;
                    }
                    if (rank.rankModel.get(1).rankValue != 0) {
                      charmSecondAvatar.setImageBitmap(resource);
                    }
                    // The activity is checked again inside the delayed runnable because it can be
                    // destroyed during the delay.
                    charmSecondAvatar.postDelayed(new Runnable() {
                      @Override
                      public void run() {
                        if (isActivityDestroyed()) {
                          return;
                        }

                        Animation anim = AnimationUtils.loadAnimation(activity, R.anim.sc_anim_rank_scale);
                        charmSecondAvatar.startAnimation(anim);
                      }
                    }, 100);
                  }

                  @Override
                  public void onLoadFailed() {
                    if (isActivityDestroyed()) {
                      return;
                    }
                    charmSecondAvatar.postDelayed(new Runnable() {
                      @Override
                      public void run() {
                        if (isActivityDestroyed()) {
                          return;
                        }
                        Animation anim = AnimationUtils.loadAnimation(activity, R.anim.sc_anim_rank_scale);
                        charmSecondAvatar.startAnimation(anim);
                      }
                    }, 100);
                  }
                }).loadWithSmallScreenWebp();
      }
      if (rank.rankModel.size() > 2) {
        GlideBitmapLoader.of((Context) activity).setUrl(rank.rankModel.get(2).userImage)
                .setCallback(new GlideBitmapLoader.LoadCallback() {
                  @Override
                  public void onResourceReady(Bitmap resource, String url) {
                    if (isActivityDestroyed()) {
                      return;
                    }
                    if (rank.rankModel.get(2).rankValue != 0) {
                      charmThirdAvatar.setImageBitmap(resource);
                    }
                    charmThirdAvatar.postDelayed(new Runnable() {
                      @Override
                      public void run() {
                        if (isActivityDestroyed()) {
                          return;
                        }

                        Animation anim = AnimationUtils.loadAnimation(activity, R.anim.sc_anim_rank_scale);
                        charmThirdAvatar.startAnimation(anim);
                      }
                    }, 200);
                  }

                  @Override
                  public void onLoadFailed() {
                    if (isActivityDestroyed()) {
                      return;
                    }

                    charmThirdAvatar.postDelayed(new Runnable() {
                      @Override
                      public void run() {
                        if (isActivityDestroyed()) {
                          return;
                        }

                        Animation anim = AnimationUtils.loadAnimation(activity, R.anim.sc_anim_rank_scale);
                        charmThirdAvatar.startAnimation(anim);
                      }
                    }, 200);
                  }
                }).loadWithSmallScreenWebp();
      }
    }
  }

  @Override
  public void showSecondRank(final RankTypeModel rank) {
    if (isActivityDestroyed()) {
      return;
    }
    // Same flow as showFirstRank, applied to the three wealth avatars with the same 0, 100 and 200
    // ms stagger.
    if (rank != null && rank.rankModel != null && rank.rankModel.size() > 0) {
      GlideBitmapLoader.of((Context) activity).setUrl(rank.rankModel.get(0).userImage)
              .setCallback(new GlideBitmapLoader.LoadCallback() {
                @Override
                public void onResourceReady(Bitmap resource, String url) {
                  if (isActivityDestroyed()) {
                    return;
                  }
                  if (rank.rankModel.get(0).rankValue != 0) {
                    richFirstAvatar.setImageBitmap(resource);
                  }
                  Animation anim = AnimationUtils.loadAnimation(activity, R.anim.sc_anim_rank_scale);
                  richFirstAvatar.startAnimation(anim);
                }

                @Override
                public void onLoadFailed() {
                  if (isActivityDestroyed()) {
                    return;
                  }
                  Animation anim = AnimationUtils.loadAnimation(activity, R.anim.sc_anim_rank_scale);
                  richFirstAvatar.startAnimation(anim);
                }
              }).loadWithSmallScreenWebp();
      if (rank.rankModel.size() > 1) {
        GlideBitmapLoader.of((Context) activity).setUrl(rank.rankModel.get(1).userImage)
                .setCallback(new GlideBitmapLoader.LoadCallback() {
                  @Override
                  public void onResourceReady(Bitmap resource, String url) {
                    if (isActivityDestroyed()) {
                      return;
                    }
                    if ( rank.rankModel.get(1).rankValue != 0) {
                      richSecondAvatar.setImageBitmap(resource);
                    }
                    richSecondAvatar.postDelayed(new Runnable() {
                      @Override
                      public void run() {
                        if (isActivityDestroyed()) {
                          return;
                        }

                        Animation anim = AnimationUtils
                                .loadAnimation(activity, R.anim.sc_anim_rank_scale);
                        richSecondAvatar.startAnimation(anim);
                      }
                    }, 100);
                  }

                  @Override
                  public void onLoadFailed() {
                    if (isActivityDestroyed()) {
                      return;
                    }
                    richSecondAvatar.postDelayed(new Runnable() {
                      @Override
                      public void run() {
                        if (isActivityDestroyed()) {
                          return;
                        }
                        Animation anim = AnimationUtils
                                .loadAnimation(activity, R.anim.sc_anim_rank_scale);
                        richSecondAvatar.startAnimation(anim);
                      }
                    }, 100);
                  }
                }).loadWithSmallScreenWebp();
      }
      if (rank.rankModel.size() > 2) {
        GlideBitmapLoader.of((Context) activity).setUrl(rank.rankModel.get(2).userImage)
                .setCallback(new GlideBitmapLoader.LoadCallback() {
                  @Override
                  public void onResourceReady(Bitmap resource, String url) {
                    if (isActivityDestroyed()) {
                      return;
                    }
                    if ( rank.rankModel.get(2).rankValue != 0) {
                      richThirdAvatar.setImageBitmap(resource);
                    }
                    richThirdAvatar.postDelayed(new Runnable() {
                      @Override
                      public void run() {
                        if (isActivityDestroyed()) {
                          return;
                        }

                        Animation anim = AnimationUtils
                                .loadAnimation(activity, R.anim.sc_anim_rank_scale);
                        richThirdAvatar.startAnimation(anim);
                      }
                    }, 200);
                  }

                  @Override
                  public void onLoadFailed() {
                    if (isActivityDestroyed()) {
                      return;
                    }

                    richThirdAvatar.postDelayed(new Runnable() {
                      @Override
                      public void run() {
                        if (isActivityDestroyed()) {
                          return;
                        }
                        Animation anim = AnimationUtils
                                .loadAnimation(activity, R.anim.sc_anim_rank_scale);
                        richThirdAvatar.startAnimation(anim);
                      }
                    }, 200);
                  }
                }).loadWithSmallScreenWebp();
      }
    }
  }

  @Override
  public void onTick(long currentTime) {

  }

  @Override
  public void onGameInviteAccepted() {
    if(voiceCallBannerView != null) {
      // Closes the voice-call banner's ring dialog once an invite is accepted.
      voiceCallBannerView.dismissRingDialog();
    }
  }

  @Override
  public void hideLoading() {
    // A plain dismiss that ignores matchFound; the dismiss listener still stops the animators.
    if (waitingDialog != null && waitingDialog.isShowing()) {
      waitingDialog.dismiss();
    }
  }

  @Override
  public void showInviteLoading() {
    // The floating message is shown only to a user who is neither VIP nor female, while the
    // waiting dialog is up and a gender filter other than 0 is set.
    if (!UserManager.getInstance().getCurrentUser().isVipOrFemale() && !isActivityDestroyed() && waitingDialog.isShowing() && selectedGender != 0) {
      int[] location = new int[2];
      tipTextView.getLocationOnScreen(location);
      // Places the message 50 dp left of the tip text's centre and 100 dp plus the text's height
      // above its top. With the text at (100, 800), 400 by 60 px, and 50 dp at 150 px: x = 100 +
      // 200 - 150 = 150 and y = 800 - 60 - 300 = 440.
      int x = location[0] + tipTextView.getMeasuredWidth() / 2 - DisplayUtils.dp2px(activity, 50);
      int y = location[1] - tipTextView.getMeasuredHeight() - DisplayUtils.dp2px(activity, 100);
      DialogUtils.showLottieMessageRes(activity, x, y);
    }
  }

  @Override
  public boolean isActivityInvalid() {
    // Looser than the banners' isHostInvalid check: an activity that is finishing still counts as
    // valid here.
    return activity == null || isDetached();
  }

  /**
   * Hands the adapter the presenter's list, then redraws every item with notifyDataSetChanged.
   */
  @Override
  public void onOnlineCountUpdated() {
    // refresh
    gameAdapter.setGames(presenter.getGameList());
    gameAdapter.notifyDataSetChanged();
  }

  @Override
  public void onChatGameUpdate() {

  }

  @Override
  public void onTokenInvalid() {
    // With no activity, or one that is finishing, no login screen is opened.
    if (activity == null || activity.isFinishing()) {
      return;
    }
    BaseLoginActivity.ActivityBundleInfo info = new BaseLoginActivity.ActivityBundleInfo();
    // Login starts from the host activity with request code 101, so this fragment's
    // onActivityResult does not handle that result.
    ActivityLauncher.startActivityForResult(activity, LoginActivity.class, info, 101);
  }

}
