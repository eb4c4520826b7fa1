/*
 * Shows one voice call with a chat user and switches a single screen between the requesting,
 * accepting, connected and cancel layouts as the call moves on. onCreate copies the user and
 * invite from the arguments. onCreateView then builds the views, wires the buttons and creates the
 * presenter, and picks the first state from the invite flags; later invite updates arrive through
 * setVoiceChatInfo. Every state change goes through refreshVoiceCallsView, which records mState,
 * drives the presenter's room and music calls, and starts either the one-second duration ticker or
 * the 60-tick expiry runnable. Outcomes such as accept, refuse, cancel, timeout and drop are
 * reported to the host through OnVoiceCallsFragmentListener.
 */
package com.cydelor.challenge.voice;

import android.content.DialogInterface;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cydelor.challenge.ChallengeSdk;
import com.cydelor.challenge.R;
import com.cydelor.challenge.broadcast.NetWorkStateReceiver;
import com.cydelor.challenge.server.model.MatchUser;
import com.cydelor.challenge.server.model.VoiceCallsInviteInfo;
import com.cydelor.challenge.util.AppUtils;
import com.cydelor.challenge.util.DialogUtils;
import com.cydelor.challenge.util.ToastUtils;
import com.cydelor.challenge.util.ViewAnimations;
import com.cydelor.challenge.widget.CircleImageView;
import com.cydelor.common.utils.ClickUtils;
import com.cydelor.common.utils.LogUtils;
import com.cydelor.common.utils.StringUtils;
import com.cydelor.common.utils.bitmap.BitmapServerUtil;
import com.cydelor.common.utils.glide.GlideBitmapLoader;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

public class VoiceChatFragment extends Fragment implements View.OnTouchListener, VoiceChatImpl {
    /**
     * Argument keys. Both values must be present: initView reads mChatUser and onCreateView reads
     * voiceCallsInviteInfo without checking for null.
     */
    public static final String VOICE_CALLS_INVITE_INFO = "VOICE_CALLS_INVITE_INFO";
    public static final String CHAT_USER_KEY = "CHAT_USER_KEY";

    private static final String TAG = "VoiceChatFragment";
    /**
     * View states kept in mState. These are not the server codes handled in setVoiceChatInfo,
     * where server 3 maps to CONNECTED and server 2 and 4 map to CANCEL.
     */
    public static final int VOICE_CALLS_STATE_REQUESTING = 0;
    public static final int VOICE_CALLS_STATE_CONNECTED = 1;
    public static final int VOICE_CALLS_STATE_ACCEPTING = 2;
    public static final int VOICE_CALLS_STATE_CANCEL = 3;
    public static final int VOICE_CALLS_STATE_END = 4;

    /**
     * Number of one-second ticks the expiry runnable counts before it reports a timeout.
     */
    private static final int MAX_SECONDS_VOICE_CALLS_TIME_OUT = 60;


    private View mRootView;

    protected Bundle args;

    private MatchUser mChatUser;
    /**
     * Handler bound to the looper of the thread that creates the fragment; it runs the expiry
     * runnable.
     */
    private Handler mCheckVoiceCallsExpireHandler = new Handler();
    /**
     * Ticks counted by the expiry runnable so far. It goes back to 0 when the timeout fires, in
     * close, and in onDestroy.
     */
    private int maxCountdown = 0;
    /**
     * Makes onCreate copy the arguments into fields only once per instance.
     */
    private boolean mArgumentsIsGeted;
    private TextView tvUserName;
    private ImageView ivBackgroundBig, ivBackgroundSmall;
    private CircleImageView ivUserImage;
    private TextView tvConnectingStatus;
    private TextView tvDurationTime;
    private FrameLayout flAccept;
    private FrameLayout flCancel;
    private FrameLayout flVipIcon;
    private TextView tvConnected;
    private LinearLayout llVoiceCallOperation;
    private FrameLayout flDecline;
    private RelativeLayout rlCancel;

    private VoiceChatPresenter mVoiceChatPresenter;
    private RelativeLayout mRlVoiceCall;
    private OnVoiceCallsFragmentListener mListener;
    /**
     * Current view state, one of the VOICE_CALLS_STATE_ constants. The click handlers, the network
     * listener, the expiry runnable and onDestroy read it to decide what to report.
     */
    private int mState;
    private VoiceCallsInviteInfo voiceCallsInviteInfo;
    /**
     * elapsedRealtime at the first tick of the current call, or 0 until that tick; startTiming
     * resets it.
     */
    private long baseTimer;


    /**
     * Duration ticker. Each message updates tvDurationTime and schedules the next one a second
     * later, so it keeps running until its messages are removed in close or onDestroy.
     */
    Handler timeHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The first tick after startTiming sets the base, so the display starts at 00:00:00
            // about one second after the call connects.
            if (0 == baseTimer) {
                baseTimer = SystemClock.elapsedRealtime();
            }
            // Whole seconds since the base, truncated. For example, 3725 s formats as 01:02:05,
            // because 3725/3600 = 1, 3725%3600/60 = 2 and 3725%60 = 5.
            final int useTime = (int) ((SystemClock.elapsedRealtime() - baseTimer) / 1000);
            // Elapsed seconds as hh:mm:ss
            String hh = new DecimalFormat("00").format(useTime / 3600);
            String mm = new DecimalFormat("00").format(useTime % 3600 / 60);
            String ss = new DecimalFormat("00").format(useTime % 60);
            if (null != tvDurationTime) {
                tvDurationTime.setText(hh + ":" + mm + ":" + ss);

            }
            // Reschedules itself with what 0. Only removeCallbacksAndMessages(null) stops the
            // loop.
            Message message = Message.obtain(this, 0);
            sendMessageDelayed(message, 1000);
        }
    };

    /**
     * Connectivity receiver. onResume creates it once and registers it on every resume, and
     * onPause unregisters it, so registrations stay paired.
     */
    NetWorkStateReceiver netBroadcastReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        args = getArguments();
        if (null != args && !mArgumentsIsGeted) {
            // Both values are cast from Serializable; a missing key leaves the field null.
            mChatUser = (MatchUser) args.getSerializable(CHAT_USER_KEY);
            voiceCallsInviteInfo = (VoiceCallsInviteInfo) args.getSerializable(VOICE_CALLS_INVITE_INFO);
            mArgumentsIsGeted = true;
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Undoes the registration made in onResume.
        getActivity().unregisterReceiver(netBroadcastReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    ) {
        mRootView = inflater.inflate(R.layout.fragment_voice_chat, container, false);
        // The root consumes every touch (see onTouch), so taps do not fall through to views
        // beneath the fragment.
        mRootView.setOnTouchListener(this);
        initView();
        setListeners();
        initPresenter();
        // Random-match calls start already connected, with their own background. Otherwise the
        // inviter sees the requesting layout and the invitee sees the accepting layout.
        if (voiceCallsInviteInfo.isMatchUser) {
            mRlVoiceCall.setBackgroundResource(R.drawable.sc_gradient_ring_dialog);
            refreshVoiceCallsView(VOICE_CALLS_STATE_CONNECTED);
        } else {
            if (voiceCallsInviteInfo.isMyInvite) {
                refreshVoiceCallsView(VOICE_CALLS_STATE_REQUESTING);
            } else {
                refreshVoiceCallsView(VOICE_CALLS_STATE_ACCEPTING);
            }
        }
        return mRootView;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Resumes the voice engine each time the fragment resumes; the presenter must already
        // exist from onCreateView.
        mVoiceChatPresenter.resume();
        if (netBroadcastReceiver == null) {
            netBroadcastReceiver = new NetWorkStateReceiver();
            netBroadcastReceiver.setListener(new NetWorkStateReceiver.NetworkChangeListener() {
                @Override
                public void onChangeListener(int status) {
                    // A status of -1 only shows a toast, and only while connected; it does not end
                    // the call.
                    if (status == -1) {
                        if (mState == VOICE_CALLS_STATE_CONNECTED) {
                            ToastUtils.showLong(getContext(), R.string.toast_network_error_and_retry);
                        }
                    }
                }
            });
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        getActivity().registerReceiver(netBroadcastReceiver, filter);

    }

    /**
     * Applies an updated invite. State 3 connects, 2 and 4 cancel, and 1 shows the requesting or
     * accepting layout depending on who invited. Any other value only replaces the stored invite.
     */
    public void setVoiceChatInfo(VoiceCallsInviteInfo callsInviteInfo) {
        LogUtils.log(TAG, callsInviteInfo.state);
        voiceCallsInviteInfo = callsInviteInfo;

        if (callsInviteInfo.state == 3) {
            refreshVoiceCallsView(VOICE_CALLS_STATE_CONNECTED);
        } else if (callsInviteInfo.state == 2) {
            refreshVoiceCallsView(VOICE_CALLS_STATE_CANCEL);
        } else if (callsInviteInfo.state == 4) {
            refreshVoiceCallsView(VOICE_CALLS_STATE_CANCEL);
        } else if (callsInviteInfo.state == 1) {
            if (callsInviteInfo.isMyInvite) {
                refreshVoiceCallsView(VOICE_CALLS_STATE_REQUESTING);
                // getString needs an attached context, so the status text is set only when the
                // fragment is added.
                if (isAdded()) {
                    tvConnectingStatus.setText(
                            getString(R.string.sc_text_voice_call_awaiting_response));
                }
            } else {
                if (isAdded()) {
                    tvConnectingStatus.setText(getString(R.string.sc_text_voice_call_invitation));
                }
                refreshVoiceCallsView(VOICE_CALLS_STATE_ACCEPTING);
            }
        }
    }

    /**
     * Binds views and fills in user details. mChatUser is used for the VIP badge and the avatar
     * before the later null check, so it must be set by this point.
     */
    private void initView() {
        ivUserImage = mRootView.findViewById(R.id.iv_user_image);
        ivBackgroundBig = mRootView.findViewById(R.id.iv_background_big);
        ivBackgroundSmall = mRootView.findViewById(R.id.iv_background_small);
        tvUserName = mRootView.findViewById(R.id.tv_user_name);
        tvConnectingStatus = mRootView.findViewById(R.id.tv_voice_calls_connecting_status);
        tvConnected = mRootView.findViewById(R.id.tv_voice_calls_connected);
        tvDurationTime = mRootView.findViewById(R.id.tv_voice_calls_duration_time);

        flAccept = mRootView.findViewById(R.id.fl_accept);
        flCancel = mRootView.findViewById(R.id.fl_cancel);
        flDecline = mRootView.findViewById(R.id.fl_decline);
        rlCancel = mRootView.findViewById(R.id.rl_cancel);
        flVipIcon = mRootView.findViewById(R.id.fl_vip_icon);
        flVipIcon.setVisibility(mChatUser.isVip() ? View.VISIBLE : View.GONE);
        llVoiceCallOperation = mRootView.findViewById(R.id.ll_voice_call_operation);
        mRootView.findViewById(R.id.tv_user_name);
        mRlVoiceCall = mRootView.findViewById(R.id.rl_voice_call);

        // Loads the avatar asynchronously at 100x100. The callback applies the bitmap only if the
        // loaded URL still equals the user's headImg.
        GlideBitmapLoader.of(getContext())
                .setUrl(mChatUser.headImg)
                .setScale(BitmapServerUtil.Scale.C_100_100)
                .setCallback(new GlideBitmapLoader.LoadCallback() {
                    @Override
                    public void onResourceReady(Bitmap source, String url) {
                        if (url.equals(mChatUser.headImg)) {
                            ivUserImage.setImageBitmap(source);
                        }
                    }

                    @Override
                    public void onLoadFailed() {
                    }
                }).load();
        if (null != mChatUser && !StringUtils.isEmpty(mChatUser.userName)) {
            tvUserName.setText(mChatUser.userName);
        }
    }

    private void setListeners() {
        // Decline stops the ringing music, but sets the state to END only when a listener is
        // present to receive onRefuse.
        flDecline.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (ClickUtils.isFastClick()) {
                    return;
                }
                mVoiceChatPresenter.stopMusic();
                if (null != mListener) {
                    mListener.onRefuse();
                    mState = VOICE_CALLS_STATE_END;
                }
            }
        });

        // Cancel or hang-up first asks for confirmation. While connected, all four dialog texts
        // are about hanging up; otherwise they are about cancelling the invite.
        flCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (ClickUtils.isFastClick()) {
                    return;
                }
                if (null != mListener) {
                    FragmentActivity activity = getActivity();
                    String titleBtnNo = getString(mState == VOICE_CALLS_STATE_CONNECTED ? R.string.sc_dialog_voice_call_hang_up :
                            R.string.sc_dialog_voice_call_button_cancel);
                    String message = getString(mState == VOICE_CALLS_STATE_CONNECTED ? R.string.sc_dialog_voice_call_if_you_hang_up :
                            R.string.sc_dialog_voice_call_are_you_sure_cancel);
                    String titleBtnCancel = getString(mState == VOICE_CALLS_STATE_CONNECTED ? R.string.sc_dialog_voice_call_button_cancel :
                            R.string.sc_dialog_voice_call_are_you_sure_cancel_button_no);
                    String titleBtnNoHangUp = getString(mState == VOICE_CALLS_STATE_CONNECTED ? R.string.sc_dialog_voice_call_button_hang_up
                            : R.string.sc_dialog_voice_call_are_you_sure_cancel_button_yes);
                    DialogUtils.showConfirmDialogFull(
                            activity,
                            titleBtnNo,
                            message,
                            titleBtnCancel,
                            titleBtnNoHangUp,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //取消挂断
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // On confirmation it stops the music and leaves the room. It
                                    // then reports a drop if the call was connected, or a cancel
                                    // if not, and sets END so onDestroy does not report the call
                                    // again.
                                    mVoiceChatPresenter.stopMusic();
                                    mVoiceChatPresenter.quitRoom(voiceCallsInviteInfo.roomId);

                                    if (mState == VOICE_CALLS_STATE_CONNECTED) {
                                        mListener.onDropped();
                                    } else {
                                        mListener.onCancel();
                                    }
                                    mState = VOICE_CALLS_STATE_END;
                                }
                            }, null);
                }
            }
        });
        // Accept only notifies the listener. The view state does not change here.
        flAccept.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (ClickUtils.isFastClick()) {
                    return;
                }
                if (null != mListener) {
                    mListener.onAccept();
                }
            }
        });
    }

    /**
     * The only place mState takes a live view state. It does nothing before onCreateView has
     * inflated the root. Each call sends one page-view event with a from value, plus a to value
     * for every state except CANCEL.
     */
    private void refreshVoiceCallsView(int state) {
        if (null == mRootView) {
            return;
        }
        mState = state;
        Map<String, String> param = new HashMap<>();
        param.put("from", voiceCallsInviteInfo.isMatchUser ? "voice_chat_random_match" : "normal_chat");
        switch (state) {
            // Connected: hides the ringing visuals and the accept/decline row, shows hang-up and
            // the duration, starts the ticker, joins the invite's room and stops the waiting
            // music.
            case VOICE_CALLS_STATE_CONNECTED:
                param.put("to", "connected");
                ivBackgroundBig.setVisibility(View.GONE);
                ivBackgroundSmall.setVisibility(View.GONE);
                llVoiceCallOperation.setVisibility(View.GONE);
                tvConnectingStatus.setVisibility(View.GONE);
                rlCancel.setVisibility(View.VISIBLE);

                tvConnected.setVisibility(View.VISIBLE);
                tvDurationTime.setVisibility(View.VISIBLE);
                ivBackgroundBig.clearAnimation();
                ivBackgroundSmall.clearAnimation();
                startTiming();

                mVoiceChatPresenter.joinRoom(voiceCallsInviteInfo.roomId);
                ToastUtils.showShort(getContext(), R.string.sc_toast_voice_call_connected);
                mVoiceChatPresenter.stopMusic();
                break;
            case VOICE_CALLS_STATE_REQUESTING:
                param.put("to", "inviting");
                ivBackgroundBig.setVisibility(View.VISIBLE);
                ivBackgroundSmall.setVisibility(View.VISIBLE);
                llVoiceCallOperation.setVisibility(View.GONE);
                tvConnectingStatus.setVisibility(View.VISIBLE);
                rlCancel.setVisibility(View.VISIBLE);
                tvConnected.setVisibility(View.GONE);
                tvDurationTime.setVisibility(View.GONE);
                ViewAnimations.animateViewsIn(ivBackgroundBig, ivBackgroundSmall);
                // Removing before posting keeps only one expiry chain running when the state is
                // set more than once.
                mCheckVoiceCallsExpireHandler.removeCallbacks(runnable);
                mCheckVoiceCallsExpireHandler.post(runnable);
                mVoiceChatPresenter.replayWaitingMusic();
                break;
            case VOICE_CALLS_STATE_ACCEPTING:
                param.put("to", "accepting");
                ivBackgroundBig.setVisibility(View.VISIBLE);
                ivBackgroundSmall.setVisibility(View.VISIBLE);
                llVoiceCallOperation.setVisibility(View.VISIBLE);
                tvConnectingStatus.setVisibility(View.VISIBLE);
                rlCancel.setVisibility(View.GONE);
                tvConnected.setVisibility(View.GONE);
                tvDurationTime.setVisibility(View.GONE);
                ViewAnimations.animateViewsIn(ivBackgroundBig, ivBackgroundSmall);
                mCheckVoiceCallsExpireHandler.removeCallbacks(runnable);
                mCheckVoiceCallsExpireHandler.post(runnable);
                mVoiceChatPresenter.replayWaitingMusic();
                break;
            // Cancel only stops the animations and the music. The views stay as they are, and the
            // expiry chain keeps ticking but will not report a timeout, because mState is no
            // longer REQUESTING or ACCEPTING.
            case VOICE_CALLS_STATE_CANCEL:
                ivBackgroundBig.clearAnimation();
                ivBackgroundSmall.clearAnimation();
                mVoiceChatPresenter.stopMusic();
                break;
        }
        ChallengeSdk.trackEventMap("social_chat_voice_call_pv", param);
    }

    /**
     * Clears the base so the next tick starts counting again; the first tick arrives one second
     * later.
     */
    private void startTiming() {
        baseTimer = 0;
        tvDurationTime.setText("00:00:00");
        timeHandler.sendMessageDelayed(Message.obtain(timeHandler, 0), 1000);
    }


    /**
     * Expiry check. The first run is immediate and each later run comes a second after the
     * previous one. Runs 1 to 60 raise the count from 0 to 60, and run 61, about 60 s in, resets
     * it and reports a timeout only if the call is still requesting or accepting.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (maxCountdown < MAX_SECONDS_VOICE_CALLS_TIME_OUT) {
                maxCountdown++;
                mCheckVoiceCallsExpireHandler.postDelayed(this, 1 * 1000);
            } else {
                maxCountdown = 0;
                mCheckVoiceCallsExpireHandler.removeCallbacks(runnable);
                if (null != mListener &&
                        (mState == VOICE_CALLS_STATE_REQUESTING || mState == VOICE_CALLS_STATE_ACCEPTING)) {
                    mListener.onTimeout();
                }
            }
        }
    };

    /**
     * The presenter is created per view, so onResume, close and the click handlers can use it only
     * after onCreateView.
     */
    private void initPresenter() {
        mVoiceChatPresenter = new VoiceChatPresenter(getActivity(), this);
        mVoiceChatPresenter.init();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public void setListener(OnVoiceCallsFragmentListener listener) {
        this.mListener = listener;
    }


    /**
     * Called by the presenter when the voice engine reports a drop, and passed straight to the
     * host.
     */
    @Override
    public void onDropped() {
        if (null != mListener) {
            mListener.onDropped();
        }
    }

    /**
     * Stops both timers, marks the call ended, asks the presenter to leave the room on the main
     * thread and stops the music. It needs the presenter and the invite to exist.
     */
    public void close() {
        mCheckVoiceCallsExpireHandler.removeCallbacks(runnable);
        timeHandler.removeCallbacksAndMessages(null);
        mState = VOICE_CALLS_STATE_END;
        mVoiceChatPresenter.quitRoom(voiceCallsInviteInfo.roomId);
        maxCountdown = 0;
        mVoiceChatPresenter.stopMusic();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.log(TAG, "onDestroy");
        // Destruction ends the call only while ChatActivity is in the foreground: a connected call
        // is reported as dropped, a pending one as cancelled, and then close runs. Otherwise only
        // the timers stop, and the room and music are left untouched.
        if (AppUtils.isForeground(getContext(), "com.cydelor.challenge.chat.ChatActivity")) {
            if (null != mListener) {
                if (mState == VOICE_CALLS_STATE_CONNECTED) {
                    mListener.onDropped();
                } else if (mState == VOICE_CALLS_STATE_ACCEPTING || mState == VOICE_CALLS_STATE_REQUESTING) {
                    mListener.onCancel();
                }
            }
            close();
        } else {
            mCheckVoiceCallsExpireHandler.removeCallbacks(runnable);
            timeHandler.removeCallbacksAndMessages(null);
            maxCountdown = 0;
        }

    }

    /**
     * Back opens the same confirmation as the cancel button and always returns false.
     */
    public boolean onKeyBackPressed() {
        LogUtils.log(TAG, "onKeyBackPressed");
        flCancel.performClick();
        return false;
    }

    @Override
    public boolean onTouch(View arg0, MotionEvent arg1) {
        // Consume touches so they don't reach the views below
        return true;
    }

    /**
     * Host callbacks. onDropped and onCancel can come from the confirm dialog, from onDestroy,
     * and, for onDropped, from the voice engine.
     */
    public interface OnVoiceCallsFragmentListener {
        void onAccept();

        void onRefuse();

        void onCancel();

        void onTimeout();

        void onDropped();
    }
}
