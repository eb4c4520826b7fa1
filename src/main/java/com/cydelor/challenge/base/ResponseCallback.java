/*
 * Retrofit callback that sends each response to exactly one of onSuccess, onOtherCode or onFail,
 * always followed by onAfter. Failures and other codes are reported through
 * ChallengeSdk.trackEventCode, keyed by the request path. A body code of 200 counts as success. A
 * transport failure maps to 10000, a missing response or body to 10001, and a body of the wrong
 * type to 10002. When the server's Date header is present, it is used to sync TimeUtils.
 */
package com.cydelor.challenge.base;

import com.cydelor.challenge.ChallengeSdk;
import com.cydelor.challenge.R;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.server.response.BaseResponseModel;
import com.cydelor.challenge.util.ToastUtils;
import com.cydelor.common.network.TimeUtils;
import com.cydelor.common.utils.LogUtils;

import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class ResponseCallback<T extends BaseResponseModel> implements Callback<T> {
    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        LogUtils.logResponse(response);
        if (response != null && response.headers() != null) {
            // getDate returns null when the header is absent or unparsable, and then no sync
            // happens.
            Date date = response.headers().getDate("Date");
            if (date != null) {
                TimeUtils.syncServerTime(date.getTime());
            }
        }
        if (response != null && response.body() != null) {
            BaseResponseModel body;
            try {
                // 参数不正确，格式对不上，则代表返回错误
                body = response.body();
            } catch (ClassCastException e) {
                // A ClassCastException here is reported as 10002 with onAfter called, and the
                // early return skips the code checks.
                onFail(10002, "response structure is wrong");
                ChallengeSdk.trackEventCode(response.raw().request().url().encodedPath(), 10002, "response structure is wrong");
                onAfter();
                return;
            }
            int code = body.code;
            // Example: code 200 goes only to onSuccess; 302 shows the something-wrong toast, then
            // reaches onOtherCode and is tracked with body.message; 404 shows no toast but still
            // reaches onOtherCode and tracking.
            if (code == 200) {
                // 成功
                onSuccess((T) body);
            } else {
                if (isServerException(code)) {
                    // Toasts need the UserManager context; without it the toast is skipped but
                    // onOtherCode still runs.
                    if (UserManager.getInstance().getContext() != null) {
                        ToastUtils.showShort(UserManager.getInstance().getContext(), R.string.sc_toast_try_again_leave_feedback);
                    }
                } else if (isParameterException(code)) {
                    if (UserManager.getInstance().getContext() != null) {
                        ToastUtils.showShort(UserManager.getInstance().getContext(), R.string.sc_toast_something_wrong_feedback);
                    }
                }
                onOtherCode((T) body);
                ChallengeSdk.trackEventCode(response.raw().request().url().encodedPath(), code,body.message);
            }
            onAfter();
        } else {
            // With a null response the failure reaches onFail but is not tracked, since the
            // request path comes from the raw response.
            onFail(10001, "response is empty");
            if (response != null) {
                ChallengeSdk.trackEventCode(response.raw().request().url().encodedPath(), 10001, "response is empty");
            }
            onAfter();
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        String exp = "";
        // The message defaults to "" when the throwable or its message is null, so onFail never
        // gets a null errMsg.
        if (t != null && t.getMessage() != null) {
            exp = t.getMessage();
        }
        LogUtils.d("netWork", "=====================================");
        LogUtils.d("netWork", exp);
        LogUtils.d("netWork", "=====================================");
        onFail(10000, exp);
        // The path comes from call.request(), which exists even when no response arrived.
        ChallengeSdk.trackEventCode(call.request().url().encodedPath(), 10000, exp);
        onAfter();
    }

    protected abstract void onSuccess(T body);

    protected abstract void onOtherCode(T body);

    protected abstract void onFail(int errCode, String errMsg);

    /**
     * Runs last on every path in this class; subclasses override it for work that must follow any
     * outcome.
     */
    protected void onAfter() {
    }

    ;

    protected boolean isAccountException(int code) {
        return accountException(code);
    }

    /**
     * Static so a code can be checked without a callback instance; isAccountException delegates to
     * it.
     */
    public static boolean accountException(int code) {
        return code == 301 || code == 1005 || code == 702001001;
    }

    protected boolean isParameterException(int code) {
        return code == 302;
    }

    /**
     * The codes in this fixed list trigger the try-again toast in onResponse; every other non-200
     * code except 302 gets no toast.
     */
    protected boolean isServerException(int code) {
        return code == 500
                || code == 701001001
                || code == 701001002
                || code == 701002001
                || code == 701002002
                || code == 701003001
                || code == 701003002;
    }
}
