/*
 * Thin static entry point to the chat layer: init, context, config, listener and login calls pass
 * straight to ChatManager. Only fetchUserSign has logic of its own. It asks the server for the
 * current user's chat signature, stores the signature and the time it was fetched in
 * ChallengePrefs, then hands it to the callback. ChatManager.loginIfNeeded calls it and reuses the
 * stored time to decide when to fetch again.
 */
package com.cydelor.chat;

import android.content.Context;

import com.cydelor.im.callback.ChatEventListener;
import com.cydelor.im.callback.MessageCallback;
import com.cydelor.im.config.ChatConfigProvider;
import com.cydelor.challenge.base.ResponseCallback;
import com.cydelor.challenge.data.ChallengePrefs;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.server.ServerApiFactory;
import com.cydelor.challenge.server.response.BaseResponseModel;

import java.util.Locale;

public class ChatApi {

    public static void init(Context context, int sdkAppId, ChatConfigProvider config) {
        ChatManager.init(context, sdkAppId, config);
    }

    public static Context getContext() {
        return ChatManager.getContext();
    }

    public static ChatConfigProvider getConfig() {
        return ChatManager.getConfig();
    }

    public static void addListener(ChatEventListener listener) {
        ChatManager.addListener(listener);
    }

    /**
     * 登录IM SDK
     */
    public static void login(String usrid, String usersig, MessageCallback cb) {
        ChatManager.login(usrid, usersig, cb);
    }

    /**
     * 从服务端拉取userSig，成功后缓存到本地
     */
    public static void fetchUserSign(Context context, MessageCallback callback) {
        // The current user's uid is read with no null check here, so a current user must exist.
        // ChatManager.loginIfNeeded checks this before calling. The uid goes into the path and is
        // also passed twice as separate request arguments, along with the full URL.
        ChatManager.reportEvent("call_get_user_sign");
        String path = String.format(Locale.US, "/user/%s/getSig", UserManager.getInstance().getCurrentUser().uid);
        String url = UserManager.buildApiUrl(path);
        ServerApiFactory.getApi().getSignature(UserManager.getInstance().getCurrentUser().uid, UserManager.getInstance().getCurrentUser().uid, url).enqueue(new ResponseCallback<BaseResponseModel<String>>() {
            @Override
            protected void onSuccess(BaseResponseModel<String> baseResponseModel) {
                // The creation time saved next is what ChatManager.loginIfNeeded compares against
                // its six-day window before reusing the cached signature.
                ChallengePrefs.saveTimUserSig(context, baseResponseModel.data);
                ChallengePrefs.saveTimUserSigCreateTime(context, System.currentTimeMillis());
                callback.onResult(baseResponseModel.data);
            }

            @Override
            protected void onOtherCode(BaseResponseModel<String> baseResponseModel) {

                // Both failure paths reach the caller's onFailure. The first argument,
                // "onOtherCode" or "onFail", tells the caller which path it came from.
                callback.onFailure("onOtherCode", baseResponseModel.code, baseResponseModel.message);
            }

            @Override
            protected void onFail(int errCode, String errMsg) {
                callback.onFailure("onFail", errCode, errMsg);

            }
        });
    }

}
