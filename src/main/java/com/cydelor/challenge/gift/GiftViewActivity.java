/*
 * Dialog-style screen shown when a stranger sends gifts, launched from a fragment for a result
 * with the stranger in the intent. It requires a stranger with at least one gift and plays a
 * Lottie intro before revealing the gift card. The gifts appear in a snapping horizontal banner
 * while the screen asks the server whether the two users already match. The answer, held in
 * mMatched, switches the two buttons between chat and close or like and ignore. Like and ignore
 * post the choice to the server and return the outcome with the stranger. The back key is
 * swallowed, so one of the buttons must be used.
 */
package com.cydelor.challenge.gift;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.cydelor.challenge.ChallengeRouter;
import com.cydelor.challenge.ChallengeSdk;
import com.cydelor.challenge.R;
import com.cydelor.challenge.base.ActivityLauncher;
import com.cydelor.challenge.base.BaseActivity;
import com.cydelor.challenge.base.ResponseCallback;
import com.cydelor.challenge.chat.ChatActivity;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.server.ServerApiFactory;
import com.cydelor.challenge.server.model.StrangerGift;
import com.cydelor.challenge.server.model.StrangerUser;
import com.cydelor.challenge.server.response.BaseResponseModel;
import com.cydelor.challenge.user.UserBaseInfo;
import com.cydelor.challenge.util.AppUtils;
import com.cydelor.challenge.util.ChatTimeUtils;
import com.cydelor.challenge.util.DialogUtils;
import com.cydelor.challenge.widget.BannerLayoutManager;
import com.cydelor.challenge.widget.BannerSnapHelper;
import com.cydelor.common.utils.CollectionUtils;
import com.cydelor.common.utils.DisplayUtils;

import java.util.Locale;

import retrofit2.Call;

public class GiftViewActivity extends BaseActivity implements View.OnClickListener {

    private LottieAnimationView mLottieView;
    private View mGiftCard;
    private ImageView mAvatarView;
    private TextView mNameView;
    private TextView mGiftNumberView;
    private RecyclerView mGiftList;
    private TextView mMatchedTips;
    private TextView mAcceptButton;
    private TextView mRefuseButton;
    private Dialog mLoadingDialog;

    private UserBaseInfo mCurrentUser;
    private StrangerUser mStranger;
    /**
     * False until checkMatch succeeds; it decides both the button labels and what each button
     * does.
     */
    private boolean mMatched;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, so these fields are already set if the base class runs
        // overridden hooks such as isValidIntent from there.
        mStranger = (StrangerUser) getIntent().getSerializableExtra("stranger_user");
        mCurrentUser = UserManager.getInstance().getCurrentUser();

        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.anim_dialog_enter, 0);
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.sc_activity_gift_view);

        AppUtils.getStatusBarHeight(this);
    }

    @Override
    protected boolean isValidIntent() {
        // Rejects a missing stranger or an empty gift list; the code below iterates and counts
        // that list without further checks.
        return mStranger != null && !CollectionUtils.isEmpty(mStranger.mGiftList);
    }

    @Override
    protected void initViews() {
        mLottieView = findViewById(R.id.view_lottie);
        mGiftCard = findViewById(R.id.view_gift_card);
        mAvatarView = findViewById(R.id.iv_user_avatar);
        mNameView = findViewById(R.id.tv_user_name);
        mGiftNumberView = findViewById(R.id.tv_gift_number);
        mGiftList = findViewById(R.id.rcv_gift_list);
        mMatchedTips = findViewById(R.id.tv_matched_tips);
        mAcceptButton = findViewById(R.id.tv_gift_accept);
        mRefuseButton = findViewById(R.id.tv_gift_refuse);

        mLoadingDialog = DialogUtils.createBaseDialog(this);
        setListeners();
        // Starts the match request early; its reply updates the buttons whenever it arrives.
        checkMatch();

        // Because of the break, the event fires at most once per screen, however many activity
        // gifts there are.
        for (StrangerGift gift : mStranger.mGiftList) {
            if (gift.isActivityGift()) {
                ChallengeSdk.trackEventWithExtras("lottery_code_show", "from", "swipe_receive_gift");
                break;
            }
        }

    }

    private void setListeners() {
        mLottieView.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The intro ends by swapping itself for the gift card, unless the screen is
                // already closing.
                if (isFinishing()) {
                    return;
                }
                mLottieView.setVisibility(View.GONE);
                mGiftCard.setVisibility(View.VISIBLE);
            }
        });
        mAcceptButton.setOnClickListener(GiftViewActivity.this);
        mRefuseButton.setOnClickListener(GiftViewActivity.this);
        mAvatarView.setOnClickListener(GiftViewActivity.this);
    }

    @Override
    protected void initData() {
        Glide.with(this).load(mStranger.headImg)
                .apply(new RequestOptions().placeholder(R.drawable.sc_image_default_place_hold_100)
                        .error(R.drawable.sc_image_default_place_hold_100)).into(mAvatarView);
        mNameView.setText(mStranger.userName);
        // Shows the count as text, for example x 3 for three gifts.
        mGiftNumberView.setText(String.format("x %s", mStranger.mGiftList.size()));

        BannerLayoutManager layoutManager = new BannerLayoutManager(this, RecyclerView.HORIZONTAL);
        layoutManager.setItemSpace(DisplayUtils.dpToPx(this, 16.0f));
        // Cards are spaced 16 dp apart with scale factor 1.115, without looping or auto-scrolling,
        // and the snap helper settles scrolling on one card.
        layoutManager.setScaleFactor(1.115f);
        layoutManager.setLoop(false);
        layoutManager.setAutoPlay(false);
        mGiftList.setLayoutManager(layoutManager);
        new BannerSnapHelper().attachToRecyclerView(mGiftList);

        final GiftCardAdapter adapter = new GiftCardAdapter(this, mStranger.mGiftList);
        mGiftList.setAdapter(adapter);

        // With three or more gifts, the banner opens on the second card; for example, 5 gifts
        // selects index 1. With one or two gifts it stays on index 0, the adapter's default.
        if (adapter.getItemCount() >= 3) {
            mGiftList.scrollToPosition(1);
            adapter.setSelectedPosition(1);
        }

        // Shows the unmatched labels unless checkMatch has already answered.
        updateButtons();
        layoutManager.addOnPageSelectedListener(new BannerLayoutManager.OnPageSelectedListener() {
            @Override
            public void onPageSelected(int position) {
                // Moves the pulse to the card the banner settles on.
                adapter.setSelectedPosition(position);
            }

            @Override
            public void onPageUnselected(int position) {

            }
        });
    }

    private void updateButtons() {
        if (mMatched) {
            mAcceptButton.setText(R.string.sc_dialog_gift_receive_chat_now);
            mRefuseButton.setText(R.string.sc_dialog_gift_receive_cancel);
            mMatchedTips.setVisibility(View.VISIBLE);
        } else {
            mMatchedTips.setVisibility(View.GONE);
            mAcceptButton.setText(R.string.sc_dialog_gift_receive_like);
            mRefuseButton.setText(R.string.sc_dialog_gift_receive_ignore);
        }
    }

    private void checkMatch() {
        String url = UserManager.buildApiUrl(String.format(Locale.ENGLISH,
                "/friends/%s/match/%s", mCurrentUser.uid, mStranger.uid));
        ServerApiFactory.getApi().checkMatch(mCurrentUser.uid, mStranger.uid, mCurrentUser.uid, url)
                .enqueue(new ResponseCallback<BaseResponseModel<Boolean>>() {

                    @Override
                    protected void onSuccess(BaseResponseModel<Boolean> response) {
                        // The server's boolean becomes the match state, and the labels and tips
                        // then follow it.
                        mMatched = response.data;
                        updateButtons();
                    }

                    // Neither failure path changes mMatched, so the screen keeps offering like and
                    // ignore.
                    @Override
                    protected void onOtherCode(BaseResponseModel<Boolean> response) {

                    }

                    @Override
                    protected void onFail(int errorCode, String message) {

                    }
                });
    }

    @Override
    protected void onDestroy() {
        // Dismisses a dialog that is still showing, for example when a choice finished the screen
        // during a request.
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            DialogUtils.dismissQuietly(mLoadingDialog);
        }

        if (mLottieView != null) {
            mLottieView.cancelAnimation();
        }
        // Removing the adapter detaches every card, which cancels its pulse.
        if (mGiftList != null) {
            mGiftList.setAdapter(null);
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.anim_dialog_exit);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Swallows the back key so the user must pick a button; calls to onBackPressed made
            // directly in code bypass this and still close the screen.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_gift_accept) {
            // When matched, this opens chat and closes this screen shortly after; when unmatched,
            // it sends a like.
            if (mMatched) {
                ChallengeSdk.trackEventWithExtras("chat_gift_receiver_click", "from", "chat");
                openChat();

                // Closes this screen 200 ms after starting chat, skipped if it is already
                // finishing.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        onBackPressed();
                    }
                }, 200);
            } else {
                ChallengeSdk.trackEventWithExtras("chat_gift_receiver_click", "from", "like");
                // Events are tracked before the network check, so offline taps are counted too; a
                // true return stops the request.
                if (ChatTimeUtils.checkNetworkAndToast(this)) {
                    return;
                }
                submitChoice(1);
            }
        } else if (id == R.id.tv_gift_refuse) {
            // When matched, the refuse button only closes the screen; when unmatched, it sends a
            // dislike.
            if (mMatched) {
                ChallengeSdk.trackEventWithExtras("chat_gift_receiver_click", "from", "cancel");
                onBackPressed();
            } else {
                ChallengeSdk.trackEventWithExtras("chat_gift_receiver_click", "from", "ignore");
                if (ChatTimeUtils.checkNetworkAndToast(this)) {
                    return;
                }
                submitChoice(2);
            }
        } else if (id == R.id.iv_user_avatar) {
            ChallengeRouter
                    .openUserProfile(this, mStranger.uid, mStranger.userName, mStranger.headImg, 0, "");
        }
    }

    private void openChat() {
        ChatActivity.ActivityBundleInfo bundleInfo = new ChatActivity.ActivityBundleInfo();
        bundleInfo.userName = mStranger.userName;
        bundleInfo.uid = mStranger.uid;
        bundleInfo.headImage = mStranger.headImg;
        bundleInfo.fromEvent = "gift_view";
        // Started for a result with request code 0x1009; fromEvent marks the chat as opened from
        // this screen.
        ActivityLauncher.startActivityForResult(this, ChatActivity.class, bundleInfo, 0x1009);
    }

    private void submitChoice(final int choice) {
        // Shown until onAfter dismisses it; if the screen is already finishing by then, onDestroy
        // dismisses it instead.
        mLoadingDialog.show();

        Call<BaseResponseModel<Boolean>> call = buildChoiceCall(choice);
        call.enqueue(new ResponseCallback<BaseResponseModel<Boolean>>() {

            @Override
            protected void onSuccess(BaseResponseModel<Boolean> response) {
                // Only success closes the screen, returning true for a like and false for a
                // dislike.
                if (choice == 1) {
                    returnResult(true);
                } else {
                    returnResult(false);
                }
            }

            @Override
            protected void onAfter() {
                super.onAfter();
                if (isFinishing()) {
                    return;
                }
                DialogUtils.dismissQuietly(mLoadingDialog);
            }

            // Other codes and failures do nothing here, which leaves the screen open for another
            // try.
            @Override
            protected void onOtherCode(BaseResponseModel<Boolean> response) {

            }

            @Override
            protected void onFail(int errorCode, String message) {

            }
        });
    }

    private Call<BaseResponseModel<Boolean>> buildChoiceCall(int choice) {
        Call<BaseResponseModel<Boolean>> call;
        // Choice 1 maps to the like endpoint and any other value to dislike. Both paths pass the
        // current uid, then the stranger uid, then the current uid again.
        if (choice == 1) {
            String url = UserManager.buildApiUrl(String
                    .format(Locale.ENGLISH, "/sns/%s/gift/like/%s", mCurrentUser.uid,
                            mStranger.uid));
            call = ServerApiFactory.getApi()
                    .checkGiftLike(mCurrentUser.uid, mStranger.uid,
                            mCurrentUser.uid, url);
        } else {
            String url = UserManager.buildApiUrl(String
                    .format(Locale.ENGLISH, "/sns/%s/gift/dislike/%s", mCurrentUser.uid,
                            mStranger.uid));
            call = ServerApiFactory.getApi()
                    .checkGiftDislike(mCurrentUser.uid, mStranger.uid,
                            mCurrentUser.uid, url);
        }
        return call;
    }

    private void returnResult(boolean matched) {
        Intent intent = new Intent();
        // Carries the choice passed in: true after a like, false after a dislike. The stranger is
        // returned under the same key that start used.
        intent.putExtra("matched_result", matched);
        intent.putExtra("stranger_user", mStranger);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * The fragment starts the activity, so the result is delivered to the fragment's
     * onActivityResult.
     */
    public static void start(Fragment fragment, StrangerUser stranger, int requestCode) {
        Intent intent = new Intent(fragment.getActivity(), GiftViewActivity.class);
        intent.putExtra("stranger_user", stranger);
        fragment.startActivityForResult(intent, requestCode);
    }
}
