/*
 * Keeps the chat SDK's process-wide state in static fields and connects the SDK to the app. init
 * stores the context and config, fills in a default ChatConfig and calls setupTim. setupTim
 * configures the SDK and registers listeners that pass SDK events to every registered
 * ChatEventListener. loginIfNeeded queues the caller's callback, then either reuses the cached
 * signature or fetches a new one through ChatApi. loginTim performs the SDK login and then empties
 * the queue. The flags loggingIn and fetchingUserSig stop overlapping attempts. uploadTimLog zips
 * and uploads the day's SDK log, at most once every four hours.
 */
package com.cydelor.chat;

import android.content.Context;
import android.os.Environment;

import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMConnListener;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMElemType;
import com.tencent.imsdk.TIMGroupEventListener;
import com.tencent.imsdk.TIMGroupTipsElem;
import com.tencent.imsdk.TIMImageElem;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMMessageListener;
import com.tencent.imsdk.TIMRefreshListener;
import com.tencent.imsdk.TIMSNSChangeInfo;
import com.tencent.imsdk.TIMSdkConfig;
import com.tencent.imsdk.TIMUploadProgressListener;
import com.tencent.imsdk.TIMUserConfig;
import com.tencent.imsdk.TIMUserStatusListener;
import com.tencent.imsdk.ext.message.TIMMessageReceipt;
import com.tencent.imsdk.ext.message.TIMMessageReceiptListener;
import com.tencent.imsdk.friendship.TIMFriendPendencyInfo;
import com.tencent.imsdk.friendship.TIMFriendshipListener;
import com.cydelor.im.callback.ChatEventListener;
import com.cydelor.im.callback.MessageCallback;
import com.cydelor.im.config.ChatConfig;
import com.cydelor.im.config.ChatConfigProvider;
import com.cydelor.im.conversation.ConversationManager;
import com.cydelor.im.client.chat.message.RevokedMessageNotifier;
import com.cydelor.im.chat.utils.Logger;
import com.cydelor.challenge.ChallengeSdk;
import com.cydelor.challenge.base.ResponseCallback;
import com.cydelor.challenge.data.ChallengePrefs;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.push.pushCore.PushMessageHandler;
import com.cydelor.challenge.server.ServerApiFactory;
import com.cydelor.challenge.server.progress.TransferManager;
import com.cydelor.challenge.server.response.BaseResponseModel;
import com.cydelor.challenge.util.TaskExecutor;
import com.cydelor.challenge.util.ZipUtils;
import com.cydelor.common.utils.DateUtils;
import com.cydelor.common.utils.LogUtils;
import com.cydelor.common.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChatManager {

    /**
     * Written only by the connection listener: true after onConnected, false after onDisconnected.
     */
    public static boolean connected;

    private static Context appContext;
    private static ChatConfigProvider config;
    /**
     * The SDK listeners loop over this list while addListener may be adding to it. Copy-on-write
     * iteration runs over a snapshot, so a listener added mid-dispatch gets the next event, not
     * the current one.
     */
    private static List<ChatEventListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Callbacks wait here until the current login attempt ends. The list is emptied on login
     * success, on final login failure, on signature-fetch failure, or when loginTim finds the SDK
     * already logged in.
     */
    private static List<MessageCallback> loginCallbacks = new ArrayList<>();
    /**
     * True from the ChatApi.login call in loginTim until its result arrives. While true, loginTim
     * neither starts a second login nor answers queued callbacks.
     */
    public static boolean loggingIn;
    /**
     * True while a signature fetch is in flight. A second loginIfNeeded that also needs a fetch
     * only queues its callback and returns, and the running fetch settles it.
     */
    public static boolean fetchingUserSig;

    /**
     * Allows exactly one retry after a failure with a code above 10000. It goes back to 0 only on
     * a successful login, so after a retry that fails, later attempts do not retry until some
     * login succeeds.
     */
    private static int loginRetryCount;

    /**
     * Must run before the login methods, since setupTim registers every SDK listener. The config's
     * ChatConfig is created if missing, and its cache directory is replaced on every call.
     */
    public static void init(Context context, int sdkAppId, ChatConfigProvider config) {
        Logger.i("TUIKit", "init tuikit version: " + "1.0");
        appContext = context;
        ChatManager.config = config;
        //设置Config默认值
        if (ChatManager.config.getChatConfig() == null) {
            ChatConfig config2 = new ChatConfig();
            ChatManager.config.setChatConfig(config2);
        }
        ChatManager.config.getChatConfig().setCacheDir(context.getFilesDir().getPath());

        setupTim(context, sdkAppId);
    }

    /**
     * 登录IM SDK
     */
    public static void login(String usrid, String usersig, final MessageCallback cb) {

        // Passes on the SDK outcome unchanged: onResult(null) on success, or onFailure tagged "TIM
        // LOG" with the SDK code and description.
        TIMManager.getInstance().login(usrid, usersig, new TIMCallBack() {
            @Override
            public void onError(int code, String desc) {
                cb.onFailure("TIM LOG", code, desc);
            }

            @Override
            public void onSuccess() {
                cb.onResult(null);
            }
        });
    }


    public static int initState;

    /**
     * Reuses the SDK config already held by the provider, or creates one for sdkAppId and stores
     * it back. Either way, the log settings come from the current ChatConfig. The SDK is
     * initialised before anything else here, and all user-level listeners are collected on one
     * TIMUserConfig that is applied at the end.
     */
    private static void setupTim(Context context, int sdkAppId) {
        TIMSdkConfig tl = ChatManager.config.getSdkConfig();
        if (tl == null) {
            tl = new TIMSdkConfig(sdkAppId);
            ChatManager.config.setSdkConfig(tl);
        }
        ChatConfig chatCfg = ChatManager.config.getChatConfig();
        tl.setLogLevel(chatCfg.getLogLevel());
        tl.enableLogPrint(chatCfg.isLogPrintEnabled());
        // 初始化SDK基本配置
        TIMManager.getInstance().init(context, tl);

        // 设置用户配置
        TIMUserConfig userConfig = new TIMUserConfig();

        userConfig.setUploadProgressListener(new TIMUploadProgressListener() {
            @Override
            public void onMessagesUpdate(TIMMessage timMessage, int i, int i1, int i2) {
                LogUtils.d("UploadProgress-->", "onMessagesUpdate: "+ " i = " + i + ", i1 = " + i1 + ", i2 = " + i2);
                // Only messages whose first element is an image are reported. The image path
                // identifies the transfer, and the fourth argument is passed as progress out of
                // 100. For example, i2 = 40 becomes onUploadProgress(path, 40, 100).
                if (timMessage != null && timMessage.getElementCount() > 0) {
                    if (timMessage.getElement(0).getType() == TIMElemType.Image) {
                        TIMImageElem timImageElem = (TIMImageElem) timMessage.getElement(0);
                        TransferManager.onUploadProgress(timImageElem.getPath(), i2, 100);
                    }
                }
            }
        });
        userConfig.setReadReceiptEnabled(true);
        userConfig.setMessageReceiptListener(new TIMMessageReceiptListener() {
            @Override
            public void onRecvReceipt(List<TIMMessageReceipt> list) {

            }
        });
        // 设置用户状态变更事件监听器
        userConfig.setUserStatusListener(new TIMUserStatusListener() {
            @Override
            public void onForceOffline() {
                // Listeners are told first, and the conversation cache is cleared after they
                // return.
                for (ChatEventListener listener : listeners) {
                    listener.onForceOffline();
                }
                clearConversationCache();
            }

            @Override
            public void onUserSigExpired() {
                for (ChatEventListener listener : listeners) {
                    listener.onUserSigExpired();
                }
                // A forced login ignores the cached signature and always fetches a new one. The
                // null callback is dropped by addLoginCallback, so this re-login queues nothing
                // and answers no one.
                if (UserManager.getInstance().getCurrentUser() != null) {
                    loginIfNeeded(appContext, true, null);
                }
                clearConversationCache();
            }
        }

        );

        // 设置连接状态事件监听器
        userConfig.setConnectionListener(new TIMConnListener() {
            @Override
            public void onConnected() {
                // The flag is updated before listeners run, so a listener that reads
                // ChatManager.connected sees the new state.
                connected = true;
                for (ChatEventListener listener : listeners) {
                    listener.onConnected();
                }
            }

            @Override
            public void onDisconnected(int code, String desc) {
                connected = false;
                for (ChatEventListener listener : listeners) {
                    listener.onDisconnected(code, desc);
                }
            }

            @Override
            public void onWifiNeedAuth(String name) {
                for (ChatEventListener listener : listeners) {
                    listener.onWifiNeedAuth(name);
                }
            }
        });


        // 设置刷新监听器
        userConfig.setRefreshListener(new TIMRefreshListener() {
            @Override
            public void onRefresh() {
            }

            @Override
            public void onRefreshConversation(final List<TIMConversation> conversations) {

                // The conversation list may be null. The log then shows size 0, and the same null
                // value goes to ConversationManager and to the listeners.
                Logger.d("TIM LOG", "recv onRefreshConversation, size " + (conversations != null ? conversations.size() : 0));
                // The work moves to TaskExecutor. ConversationManager is refreshed before the
                // listeners are called, so they see the updated conversation data.
                TaskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {

                        ConversationManager.Companion.getInstance().refreshConversations(conversations);
                        for (ChatEventListener listener : listeners) {
                            listener.onRefreshConversation(conversations);
                        }
                    }
                });
            }
        });

        userConfig.setGroupEventListener(new TIMGroupEventListener() {
            @Override
            public void onGroupTipsEvent(TIMGroupTipsElem timGroupTipsElem) {
                for (ChatEventListener listener : listeners) {
                    listener.onGroupTipsEvent(timGroupTipsElem);
                }
            }
        });


        // Friendship events are only logged by count and are not passed to ChatEventListener.
        userConfig.setFriendshipListener(new TIMFriendshipListener() {
                                             @Override
                                             public void onAddFriends(List<String> users) {
                                                 Logger.v("TIM LOG", "onAddFriends: " + users.size());
                                             }

                                             @Override
                                             public void onDelFriends(List<String> users) {
                                                 Logger.v("TIM LOG", "onDelFriends: " + users.size());
                                             }

                                             @Override
                                             public void onFriendProfileUpdate(List<TIMSNSChangeInfo> changeInfos) {
                                                 Logger.v("TIM LOG", "onFriendProfileUpdate: " + changeInfos.size());
                                             }

                                             @Override
                                             public void onAddFriendReqs(List<TIMFriendPendencyInfo> reqs) {
                                                 Logger.v("TIM LOG", "onAddFriendReqs: " + reqs.size());
                                             }
                                         }

        );

        // 收到新消息
        TIMManager.getInstance().addMessageListener(new TIMMessageListener() {//消息监听器
            @Override
            public boolean onNewMessages(List<TIMMessage> msgs) {
                // Each incoming message is passed, with the application context, to a new
                // PushMessageHandler. Listeners then get the whole list, even when it is null or
                // empty. This listener is added to TIMManager directly, not through userConfig.
                if (msgs != null && msgs.size() > 0) {
                    for (int i = 0; i < msgs.size(); i++) {
                        new PushMessageHandler(appContext, msgs.get(i));
                    }
                }
                for (ChatEventListener listener : listeners) {
                    listener.onNewMessages(msgs);
                }
                return false;
            }
        });

        // Revoked-message events go to a shared singleton rather than to the listeners list.
        userConfig.setMessageRevokedListener(RevokedMessageNotifier.getInstance());

        //设置用户配置
        TIMManager.getInstance().setUserConfig(userConfig);
    }

    public static Context getContext() {
        return appContext;
    }

    /**
     * Because of this fallback, getConfig never returns null. A default provider stored here is
     * later replaced if init runs.
     */
    public static ChatConfigProvider getConfig() {
        // Falls back to the default provider when init has not run yet.
        if (config == null) {
            config = ChatConfigProvider.getDefault();
        }
        return config;
    }

    public static void addListener(ChatEventListener listener) {
        // Null and already-registered listeners are ignored, so each listener gets each event
        // once.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void addLoginCallback(MessageCallback loginCallback) {
        // Null and duplicate callbacks are ignored, so passing null to loginIfNeeded queues
        // nothing.
        if (loginCallback != null && !loginCallbacks.contains(loginCallback)) {
            loginCallbacks.add(loginCallback);
        }
    }

    public static void removeLoginCallback(MessageCallback loginCallback) {
        if (loginCallback != null) {
            loginCallbacks.remove(loginCallback);
        }
    }

    public static void clearConversationCache() {
        ConversationManager.Companion.getInstance().clearConversations();
    }

    public static void logout() {
        // Logout runs only when the SDK reports a logged-in user. The conversation cache is
        // cleared only on success. Failures are reported and logged, and listeners are not told in
        // either case.
        if (TIMManager.getInstance().getLoginUser() != null) {
            // 登出IM SDK
            TIMManager.getInstance().logout(new TIMCallBack() {
                @Override
                public void onError(int code, String desc) {
                    //错误码code和错误描述desc，可用于定位请求失败原因
                    ChatManager.reportEvent("login_out_error", "errorCode:" + code + " errMsg:" + desc);
                    LogUtils.d("TIM LOG", "logout failed. code: " + code + " errmsg: " + desc);
                }

                @Override
                public void onSuccess() {
                    LogUtils.d("TIM LOG", "logout success.");
                    clearConversationCache();
                }
            });
        }
    }

    public static void reportEvent(String event) {
        reportEvent(event, "");

    }

    /**
     * client_id is the SDK's current login user and may be null before login. A reason is added
     * only for a non-empty errMsg. Every event is sent under the "tim_event" category.
     */
    public static void reportEvent(String event, String errMsg) {
        Map<String, String> params = new HashMap<>();
        params.put("client_id", TIMManager.getInstance().getLoginUser());
        if(!StringUtils.isEmpty(errMsg)){
            params.put("reason", errMsg);
        }
        ChallengeSdk.trackEventWithMap("tim_event", event, params);
        LogUtils.i("TIM_EVENT", "eventName = " + event + ", param = " + errMsg);
    }
    /**
     * With no current user the callback fails at once and nothing is queued. Otherwise the
     * callback is queued, and whichever path runs next settles it.
     */
    public static void loginIfNeeded(final Context ctx, boolean force, final MessageCallback loginCallback) {
        if (UserManager.getInstance().getCurrentUser() == null) {
            if (loginCallback != null) {
                loginCallback.onFailure("account", 0, "chat account null");
            }
            reportEvent("login_error", "chat account null");
            return;
        }
        addLoginCallback(loginCallback);
        //1. 先尝试使用缓存的userSig
        final String userSig = ChallengePrefs.getTimUserSig(ctx);
        long userSigCreateTime = ChallengePrefs.getTimUserSigCreateTime(ctx);
        //6天时间重新请求一次usersig
        if (!force && (System.currentTimeMillis() - userSigCreateTime) <= 6 * 24 * 60 * 60 * 1000) {
            loginTim(userSig);
        } else {//2. 强制登录或userSig过期时，重新请求
            if (fetchingUserSig) {
                // The callback was queued above, so it is settled by the fetch already in flight,
                // through loginTim on success or the failure loop below.
                return;
            }
            fetchingUserSig = true;
            ChatApi.fetchUserSign(ctx, new MessageCallback() {
                @Override
                public void onResult(Object message) {
                    // The flag is cleared before loginTim runs. The result is the signature string
                    // that ChatApi.fetchUserSign also saved.
                    fetchingUserSig = false;
                    LogUtils.d("TIM LOG", "get useSig success ");
                    loginTim(message.toString());
                }

                @Override
                public void onFailure(String userObjectId, int code, String msg) {
                    // Every queued callback is told of the failure and the queue is cleared.
                    List<MessageCallback> pending = new ArrayList<>(loginCallbacks);
                    loginCallbacks.clear();
                    for (MessageCallback callback : pending) {
                        callback.onFailure(userObjectId, code, msg);
                    }
                    fetchingUserSig = false;
                    reportEvent("get_user_sig_fail", "errorCode:" + code + " errMsg:" + msg);
                    LogUtils.d("TIM LOG", "get useSig fail" + "  errorCode:" + code + " errMsg:" + msg);

                }
            });
        }
    }

    /**
     * When the SDK is already logged in, queued callbacks are told at once. Nothing happens when a
     * login is in flight or there is no current user. Queued callbacks then wait for a later login to finish.
     */
    private static void loginTim(final String userSig) {
        LogUtils.d("UserManager", " login userSig");
        // 登录状态 3 表示未登录
        if (TIMManager.getInstance().getLoginStatus() == 3 &&
                !loggingIn && UserManager.getInstance().getCurrentUser() != null) {
            reportEvent("call_login_tim");
            // Set before the SDK call, so a loginTim from another loginIfNeeded falls through both
            // branches and leaves its callback queued for this attempt.
            loggingIn = true;
            ChatApi.login(UserManager.getInstance().getCurrentUser().uid, userSig, new MessageCallback() {
                @Override
                public void onResult(Object message) {
                    reportEvent("login_tim_success");
                    loggingIn = false;
                    loginRetryCount = 0;
                    LogUtils.d("TIM LOG", "imLogin success:" + TIMManager.getInstance().getLoginUser());
                    // Each queued callback receives the SDK result, which is null from
                    // ChatManager.login, and the queue is then emptied.
                    for (MessageCallback callback : loginCallbacks) {
                        callback.onResult(message);
                    }
                    loginCallbacks.clear();
                }

                @Override
                public void onFailure(String userObjectId, int code, String msg) {
                    loggingIn = false;
                    LogUtils.d("TIM LOG", "imLogin fail" + ": errorCode = " + code + ", errorInfo = " + msg);
                    reportEvent("login_error", "errorCode:" + code + " errMsg:" + msg);

                    // Codes above 10000 are retried once with the same signature. For example,
                    // code 20001 with count 0 sets the count to 1 and calls loginTim again, which
                    // can pass the guard because loggingIn is already false. A second 20001, or
                    // any code of 10000 or below, fails every queued callback.
                    if (code > 10000 &&  loginRetryCount < 1) {//错误码大于10000时重试一次
                        loginRetryCount++;
                        loginTim(userSig);
                    } else {
                        for (MessageCallback callback : loginCallbacks) {
                            callback.onFailure(userObjectId, code, msg);
                        }
                        loginCallbacks.clear();
                    }
                }
            });
        } else if (!loggingIn && !StringUtils.isEmpty(TIMManager.getInstance().getLoginUser())) {
            // The SDK already has a login user and no attempt is running, so queued callbacks
            // succeed with null. Copying before clearing works the same way as in the
            // fetch-failure path.
            List<MessageCallback> pending = new ArrayList<>(loginCallbacks);
            loginCallbacks.clear();
            for (MessageCallback callback : pending) {
                callback.onResult(null);
            }
        }
    }
    /**
     * Needs a current user. The upload time is saved before the log file is checked, so a day with
     * no log still uses up the four-hour window of 4*60*60*1000 = 14,400,000 ms.
     */
    public static void uploadTimLog() {
        if (UserManager.getInstance().getCurrentUser() == null) {
            reportEvent("upload_tim_log_fail", "chat account null" );
            return;
        }
        long timUploadLogTime = ChallengePrefs.getTimUploadLogTime(UserManager.getInstance().getContext());
        //每4个小时上传一次
        if((System.currentTimeMillis() -timUploadLogTime) < 4 * 60 * 60 * 1000){
            return;
        }
        ChallengePrefs.saveTimUploadLogTime(UserManager.getInstance().getContext(), System.currentTimeMillis());
        String localFileName = UserManager.getInstance().getCurrentUser().uid + "_" + DateUtils.formatNow("yyyyMMdd") + ".zip";
        String sourceFileName = "imsdk_" + DateUtils.formatNow("yyyyMMdd") + ".log";

        String oldPath = Environment.getExternalStorageDirectory()
                + "/tencent/imsdklogs/sweetchat/localdatingtinder/meet";

        // The source is that day's SDK log, imsdk_yyyyMMdd.log. The zip, named uid_yyyyMMdd.zip,
        // is written to oldPath + localFileName, and the existence check and upload body use that
        // same string.
        if (!(new File(oldPath, sourceFileName)).exists()) {
            return;
        }
        ZipUtils.zipFolder(oldPath + "/" + sourceFileName, oldPath + localFileName);
        File file = new File(oldPath + localFileName);
        if (!file.exists()) {
            return;
        }
        // The zip goes up as one multipart form part named "file", with the uid passed three times
        // beside the full URL. Every outcome is only logged.
        String path = String.format("/v-upload/%s/%s/logFile/upload", "v1", UserManager.getInstance().getCurrentUser().uid);
        final String url = UserManager.buildApiUrl(path);

        okhttp3.RequestBody requestFile = TransferManager.createUploadBody(oldPath + localFileName);

        //file格式
        okhttp3.MultipartBody.Builder builder = new okhttp3.MultipartBody.Builder();
        builder.setType(okhttp3.MultipartBody.FORM);
        builder.addFormDataPart("file", file.getName(), requestFile);
        ServerApiFactory.getApi().uploadLogFile(UserManager.getInstance().getCurrentUser().uid, builder.build().parts(), UserManager.getInstance().getCurrentUser().uid, UserManager.getInstance().getCurrentUser().uid, url).enqueue(new ResponseCallback<BaseResponseModel<String>>() {

            @Override
            protected void onSuccess(BaseResponseModel<String> data) {
                LogUtils.d("uploadTimLog", "onSuccess:"+ data.data);
            }

            @Override
            protected void onOtherCode(BaseResponseModel<String> data) {
                LogUtils.d("uploadTimLog", "onOtherCode:"+ data.code + data.message + data.data);
            }

            @Override
            protected void onFail(int code, String msg) {
                LogUtils.d("uploadTimLog", "onFail:"+ code +msg);

            }
        });

    }
}
