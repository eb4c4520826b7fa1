/*
 * Base Retrofit callback that turns each response into onSuccess, onError or onBusinessError and
 * then calls onComplete. It first passes the server's Date header to TimeUtils. It then branches
 * on the model's code, falling back to a fixed Chinese text when the message is empty.
 */
package com.cydelor.common.network;

import com.cydelor.common.utils.StringUtils;

import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 接口请求基类
 */
public abstract class ApiCallback<T extends BaseModel> implements Callback<T> {

    @Override
    public void onResponse(Call call, Response response) {
        T model = (T) response.body();

        // The header sync runs before the body check, so even an empty or failed response still
        // feeds its Date to TimeUtils.syncServerTime.
        if (response != null && response.headers() != null) {
            Date date = response.headers().getDate("Date");
            if (date != null){
                TimeUtils.syncServerTime(date.getTime());
            }
        }

        if (model == null) {
            onError("服务器异常");
            onComplete();
            return;
        }
        int code = model.code;
        String error;
        // A null message already becomes " 未知错误", so the per-code fallbacks below only apply when
        // StringUtils.isEmpty rejects the server's message. For example, code 401 with a null
        // message reports " 未知错误", not "请求参数非法".
        if (model.message != null) {
            error = model.message;
        }else {
            error = " 未知错误";
        }
        switch (code) {
            // Codes 1000, 200 and 0 are treated alike; model.isSuccess() then chooses between
            // onSuccess and onError.
            case 1000:
            case 200:
            case 0:
                if (model.isSuccess()) {
                    onSuccess(model);
                } else {
                    if (StringUtils.isEmpty(error)){
                        error = " 未知错误";
                    }
                    onError(error);
                }
                break;
            // 401, 403 and 402 go to onBusinessError, which does nothing unless a subclass
            // overrides it; these codes never reach onError.
            case 401:
                if (StringUtils.isEmpty(error)){
                    error = "请求参数非法";
                }
                onBusinessError(error);
                break;
            case 403:
                if (StringUtils.isEmpty(error)){
                    error = "拒绝请求";
                }
                onBusinessError(error);
                break;
            case 402:
                if (StringUtils.isEmpty(error)){
                    error = "无此接口";
                }
                onBusinessError(error);
                break;
            case 405:
                if (StringUtils.isEmpty(error)){
                    error = "服务器不可用";
                }
                onError(error);
                break;
            case 500:
                if (StringUtils.isEmpty(error)){
                    error = "服务器异常";
                }
                onError(error);
                break;
            // Unlisted codes ignore the server message and report " 未知错误".
            default:
                onError(" 未知错误");
                break;
        }
        onComplete();
    }

    @Override
    public void onFailure(Call call, Throwable t) {
        onError(t.getMessage());
        onComplete();
    }

    /**
     * 请求接口成功
     */
    protected abstract void onSuccess(T model);

    /**
     * 请求接口失败
     */
    protected abstract void onError(String error);

    /**
     * 在回调之后调用，用于统一处理接口返回成功与失败两种情况
     */
    protected void onComplete() {

    }

    /**
     * 业务错误统一处理
     */
    protected void onBusinessError(String error) {

    }

}
