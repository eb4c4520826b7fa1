/*
 * Lazily creates one shared manager that sets up the GCloud voice engine once for an activity,
 * then exposes the engine and a ready flag. initGvoice runs the steps in order and returns the
 * first nonzero code it gets, ending the sequence there. Callers should check that code or
 * isEngineInit before using getVoiceEngine.
 */
package com.cydelor.challenge.voice.gvoice;

import android.app.Activity;
import android.content.Context;

import com.tencent.gcloud.voice.GCloudVoiceEngine;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.common.utils.LogUtils;

public class GvoiceManager {
    /**
     * Volatile so that other threads see a fully built instance under the double-checked locking
     * in getInstance.
     */
    private static volatile GvoiceManager gvoiceManager;
    private static String appID = "";
    private static String appKey = "";
    private static String openID = Long.toString(System.currentTimeMillis());

    private boolean bEngineInit = false;
    private Context mContext;
    private Activity mActivity;
    private static GCloudVoiceEngine mVoiceEngine;

    private GvoiceManager() {
        bEngineInit = false;
    }

    public static GvoiceManager getInstance() {
        if (gvoiceManager == null) {
            synchronized (GvoiceManager.class) {
                // The second check inside the lock stops two threads that both saw null from
                // creating two managers.
                if (gvoiceManager == null) {
                    gvoiceManager = new GvoiceManager();
                }
            }
        }
        return gvoiceManager;
    }

    public int initGvoice(Activity activity) {
        int result = 0;
        // Once setup has succeeded, repeat calls return 0 without touching the engine; after a
        // failure the flag stays false, so the next call retries every step.
        if (bEngineInit) return 0;
        // A null activity returns -1 before any field is changed.
        if (activity == null) {
            GvoiceUtils.logI("");
            result = -1;
            return result;
        }
        mActivity = activity;
        mContext = activity.getApplicationContext();
        mVoiceEngine = GCloudVoiceEngine.getInstance();
        if (mVoiceEngine == null) {
            GvoiceUtils.logI("GCloudVoiceEngine 获取失败");
            result = 4106;
            return result;
        } else {
            GvoiceUtils.logI("GCloudVoiceEngine 获取成功");
        }

        //获取gcloud voice 实例
        LogUtils.log("", mVoiceEngine.init(mContext, mActivity));

        //开启log
        mVoiceEngine.EnableLog(true);
        //设置app信息， App key 后一个参数为OpenID，这里使用用户的uid。
        result = mVoiceEngine.SetAppInfo(appID, appKey, UserManager.getInstance().getCurrentUser().uid);

        // A current user must exist before this call, since its uid is read as the OpenID.
        if (result != 0) {
            GvoiceUtils.logI("SetAppInfo 遇到错误，Error code: " + result);
            return result;
        } else {
            GvoiceUtils.logI("SetAppInfo 成功");
        }

        mVoiceEngine.SetServerInfo("");
        //引擎初始化
        result = mVoiceEngine.Init();
        if (result != 0) {
            GvoiceUtils.logI("GCloudVoiceEngine 初始化遇到错误，Error code: " + result);
            return result;
        }
        GvoiceUtils.logI("");
        // Set only after every step returned 0, so a partial setup leaves it false.
        bEngineInit = true;
        return result;
    }

    /**
     * Null until initGvoice has obtained the engine, and not yet set up until isEngineInit is
     * true.
     */
    public GCloudVoiceEngine getVoiceEngine() {
        return mVoiceEngine;
    }

    public boolean isEngineInit() {
        return bEngineInit;
    }

}
