/*
 * Handles the broadcast sent when a notification is tapped: it takes the activity Intent stored in
 * the "realIntent" extra, records a click, then starts that activity. Clicks whose
 * "messageCreateFrom" is "messageCreateFromFireBase" log "notification_click" with value
 * "firebase". Any other non-empty source reports the push click with the user id, message id and
 * current time in seconds, then maps the inner intent's "messageType" to an event value. An empty
 * source skips all tracking but still launches the activity.
 */
package com.cydelor.challenge.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.cydelor.challenge.ChallengeSdk;
import com.cydelor.challenge.util.EmojiUtils;
import com.cydelor.common.network.TimeUtils;
import com.cydelor.common.utils.LogUtils;

import java.util.HashMap;
import java.util.Map;

public class MessageClickReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        String userUid = intent.getStringExtra("userUid");
        String messageId = intent.getStringExtra("messageId");
        String messageCreateFrom = intent.getStringExtra("messageCreateFrom");
        LogUtils.debug("message","messageId:"+messageId);
        Intent realIntent = intent.getParcelableExtra("realIntent");
        // Without an inner intent there is nothing to open, so the click is neither tracked nor
        // acted on.
        if (realIntent == null) {
            return;
        }

        // NEW_TASK is needed because a receiver's context is not an Activity. CLEAR_TOP reuses an
        // existing instance of the target and drops the activities above it.
        realIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        realIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Map<String, String> eventMap = new HashMap<>(1);

        if (!TextUtils.isEmpty(messageCreateFrom)) {
            if ("messageCreateFromFireBase".equals(messageCreateFrom)) {
                eventMap.put("value","firebase");

                ChallengeSdk.trackEventMap("notification_click",eventMap );
            } else {
                //点击通知栏上报点击数据
                ChallengeSdk.reportPushClick(MessageClickReceiver.class.getSimpleName(), userUid,
                        messageId, (TimeUtils.currentTimeMillis()/1000L));
                String messageType = realIntent.getStringExtra("messageType");
                if (!TextUtils.isEmpty(messageType)) {
                    // Types 1, 2 and 3 map to "chat", "superlike" and "match". Any other value,
                    // e.g. "7", leaves the map empty, so the size check below skips the event.
                    int type = EmojiUtils.parseInt(messageType);
                    switch (type) {
                        case 1:
                            eventMap.put("value","chat");
                            break;

                        case 2:
                            eventMap.put("value","superlike");
                            break;

                        case 3:
                            eventMap.put("value","match");
                            break;

                        default:
                            break;
                    }
                    if(eventMap.size()!=0){
                        ChallengeSdk.trackEventMap("notification_click",eventMap );
                    }
                }

            }

        }
        // A failure to start the activity is caught and printed, so the receiver does not crash
        // the process.
        try {
            context.startActivity(realIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
