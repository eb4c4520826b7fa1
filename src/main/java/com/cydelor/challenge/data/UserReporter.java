/*
 * Sends a report on another user for the signed-in user, carrying a reason, source and free-text
 * detail, then shows a success toast.
 */
package com.cydelor.challenge.data;

import android.content.Context;

import com.cydelor.challenge.R;
import com.cydelor.challenge.base.ResponseCallback;
import com.cydelor.challenge.server.ServerApiFactory;
import com.cydelor.challenge.server.response.BaseResponseModel;
import com.cydelor.challenge.user.UserBaseInfo;
import com.cydelor.challenge.util.ChatTimeUtils;
import com.cydelor.challenge.util.ToastUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;

public class UserReporter {

    public static void reportUser(Context context, String reportedUserId, int reason, String reportText, int source) {
        // Nothing is sent when the network check returns true.
        if (ChatTimeUtils.checkNetworkAndToast(context)) return;

        UserBaseInfo userInfo = UserManager.getInstance().getCurrentUser();
        String uId = userInfo != null ? userInfo.uid : null;

        String server = String.format(Locale.ENGLISH, "/user/%s/report/%s", uId, reportedUserId);
        server = UserManager.buildApiUrl(server);
        // The request body carries the reason as type, the source and the free-text detail.
        HashMap<String, Object> map = new HashMap<>();
        map.put("type", reason);
        map.put("source", source);
        map.put("detail", reportText);

        Call<BaseResponseModel<String>> call = ServerApiFactory.getApi().reportUser(uId, reportedUserId, map, uId, server);
        // All response handlers are empty, so the result never reaches the caller.
        call.enqueue(new ResponseCallback<BaseResponseModel<String>>() {
            @Override
            protected void onSuccess(BaseResponseModel<String> result) {

            }

            @Override
            protected void onFail(int errorCode, String message) {

            }

            @Override
            protected void onOtherCode(BaseResponseModel<String> response) {

            }
        });

        // The success toast appears as soon as the request is queued, whatever the server later
        // answers.
        ToastUtils.showShort(context, context.getResources().getString(R.string.toast_report_success_msg));
    }
}
