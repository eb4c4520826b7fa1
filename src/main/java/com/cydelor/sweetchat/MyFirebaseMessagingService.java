/*
 * Receives Firebase Cloud Messaging pushes and token changes. onMessageReceived hands a message
 * with data and no notification to PushMessageHandler, records metadata for a message with no
 * data, and shows a notification message through PushNotifier. The last two can both happen for
 * one message. onNewToken sends a new token to the chat server, signed with the stored user's
 * token, but only when a user with uid and token is stored.
 */
package com.cydelor.sweetchat;

import android.os.Handler;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.cydelor.challenge.ChallengeSdk;
import com.cydelor.challenge.base.ResponseCallback;
import com.cydelor.challenge.data.ChallengePrefs;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.push.pushCore.PushMessageHandler;
import com.cydelor.challenge.push.pushCore.PushNotifier;
import com.cydelor.challenge.server.ServerApiFactory;
import com.cydelor.challenge.server.response.BaseResponseModel;
import com.cydelor.challenge.user.UserBaseInfo;
import com.cydelor.common.network.RetrofitFactory;
import com.cydelor.common.utils.DateUtils;
import com.cydelor.common.utils.LogUtils;
import com.cydelor.common.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private final String TAG = "FirebaseMessaging";
    /**
     * Created together with the service on the main thread, so posted work runs there rather than
     * on the thread that delivers messages.
     */
    private Handler handler = new Handler();

    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {

        // A message carrying both data and a notification skips this branch and is handled only by
        // the notification branch below.
        if (remoteMessage.getData().size() > 0 && remoteMessage.getNotification() == null) {
            LogUtils.log(TAG, "onMessageReceived getData = " + remoteMessage.getData());
            try {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        new PushMessageHandler(getApplicationContext(), remoteMessage);
                    }
                });
            } catch (ExceptionInInitializerError e) {
                e.printStackTrace();
            }

            // msgType values 1, 2 and 3 each log their own receive event. Other numbers log
            // nothing, and a non-numeric value is printed and ignored.
            if (remoteMessage.getData() != null && remoteMessage.getData().get("msgType") != null) {
                try {
                    int msgType = Integer.parseInt(remoteMessage.getData().get("msgType"));
                    switch (msgType) {
                        case 1:
                            ChallengeSdk.trackEvent("social_chat_message_receive");
                            break;
                        case 2:
                            ChallengeSdk.trackEvent("social_superlike_message_receive");
                            break;
                        case 3:
                            ChallengeSdk.trackEvent("social_match_message_receive");
                            break;
                        default:
                            break;
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        } else if (remoteMessage.getData().size() == 0) {
            // Only non-null metadata fields are added, so the fcm_data_empty event may carry fewer
            // than four entries.
            LogUtils.log(TAG, "onMessageReceived : data is nul");
            Map map = new HashMap();
            if(remoteMessage.getMessageId() != null) {
                map.put("messageId", remoteMessage.getMessageId());
            }

            if(remoteMessage.getFrom() != null) {
                map.put("from", remoteMessage.getFrom());
            }

            if(remoteMessage.getMessageType() != null) {
                map.put("messageType", remoteMessage.getMessageType());
            }

            if(remoteMessage.getCollapseKey() != null) {
                map.put("collapseKey", remoteMessage.getCollapseKey());
            }
            ChallengeSdk.trackEventMap("fcm_data_empty", map);
        }


        // Runs for any message with a notification, including one already counted as empty-data
        // above.
        if (remoteMessage.getNotification() != null) {
            LogUtils.log(TAG, "onMessageReceived getNotification = " + remoteMessage.getData());
            // When isJapaneseOrSimplifiedChinese is true, the notification is neither shown nor
            // dated.
            if(ChallengePrefs.isJapaneseOrSimplifiedChinese()){
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    new PushNotifier(getApplicationContext(), remoteMessage);
                }
            });
            // Records today's date formatted as yyyyMMdd.
            ChallengeSdk.trackEventData("last_notification_date", DateUtils.formatCurrentDate("yyyyMMdd"));
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        LogUtils.log("FirebaseMessaging", "onMessageReceived getNewToken = "+token);
        // Without a stored user that has both a uid and a token, the new token is not sent, and
        // this method does not keep it for later.
        UserBaseInfo userInfo = UserManager.loadUserFromPrefs(getBaseContext().getApplicationContext());
        if(userInfo == null || StringUtils.isEmpty(userInfo.uid) || StringUtils.isEmpty(userInfo.token)){
            return;
        }
        //注册token
        HashMap<String, Object> uploadData = new HashMap<String, Object>();
        uploadData.put("token", token);
        // tokenVersion is sent as the integer 1 alongside the token.
        uploadData.put("tokenVersion", 1);
        // The signed path embeds the uid, so uid "42" gives "/v1/chatmsg/42/refresh/token". It is
        // signed with the stored user's token.
        String sign = RetrofitFactory.sign(String.format("/%s/chatmsg/%s/refresh/token", "v1", userInfo.uid), userInfo.token);
        // All three callbacks are empty, so success and failure look the same to this service and
        // nothing is retried.
        ServerApiFactory.getApi().refreshChatToken(userInfo.uid, uploadData, userInfo.uid, sign).enqueue(new ResponseCallback<BaseResponseModel<String>>() {
            @Override
            protected void onSuccess(BaseResponseModel<String> result) {

            }

            @Override
            protected void onFail(int ret, String msg) {

            }

            @Override
            protected void onOtherCode(final BaseResponseModel<String> result) {

            }
        });
    }
}
