/*
 * Logs in without a provider account, deriving an id from the device. login needs a
 * LoginController with an activity. It takes the ANDROID_ID setting, or a random string, as the
 * token. It then hashes the token with the controller's appFlag into userId and reports the info
 * as a success.
 */
package com.cydelor.login.thirdLogin;

import android.content.ContentResolver;
import android.provider.Settings;

import com.cydelor.common.network.RetrofitFactory;
import com.cydelor.common.utils.LogUtils;
import com.cydelor.common.utils.StringUtils;
import com.cydelor.login.LoginController;

import java.security.SecureRandom;

public class VisitorLogin extends ThirdLoginBase {

    private static final SecureRandom RANDOM = new SecureRandom();

    public void login() {

        // Returns silently when there is no controller, since the device id lookup reads the
        // controller's activity.
        if (LoginController.getInstance() == null) {
            return;
        }
        UserInfoFromThirdPart userInfo = new UserInfoFromThirdPart(UserInfoFromThirdPart.USER_TYPE_VISITOR);
        userInfo.gender = UserInfoFromThirdPart.SEX_TYPE_UNKNOWN;

        // The raw device id goes into thirdPartToken and its hash into userId.
        userInfo.thirdPartToken = generateDeviceId();
        userInfo.userId = hashUuid(userInfo.thirdPartToken);
        LogUtils.d("SocialLogin", "uuid = " + userInfo.userId);

        if (LoginController.getInstance() != null) {
            LoginController.getInstance().onThirdPartLoginSuccess(userInfo);
        }

    }

    /**
     * 生成设备id
     */
    private String generateDeviceId() {//设计一个独特的ID

        ContentResolver cr = LoginController.getInstance().activity.getContentResolver();
        String id = Settings.System.getString(cr, Settings.System.ANDROID_ID);
        //某些系统返回的可能是null
        if (StringUtils.isEmpty(id)) {
            id = randomString(16);
        }
        return id;
    }

    /**
     * 根据设备ID生成新的UUID
     */
    private static String hashUuid(String id) {
        // For example, appFlag x and id abc give md5 of app_3_x_abc; the same device and flag
        // always hash to the same userId.
        String keyString = "app_3_" + LoginController.getInstance().appFlag + "_" + id;
        LogUtils.d("SocialLogin", "MD5（" + keyString + "）");
        return RetrofitFactory.md5(keyString);
    }

    /**
     * 随机生成指定长度的 0-9、a-z、A-Z 字符串
     */
    public static String randomString(int length) {
        char[] keys = new char[length];

        for (int i = 0; i < length; i++) {
            // Chooses a character class with odds of 1/8 uppercase, 1/8 lowercase and 6/8 digit,
            // so the output is mostly digits. For example, type 0 with offset 2 gives C (65 + 2).
            int type = RANDOM.nextInt(8);
            if (type == 0) {
                keys[i] = (char) (65 + RANDOM.nextInt(26));
            } else if (type == 1) {
                keys[i] = (char) (97 + RANDOM.nextInt(26));
            } else {
                keys[i] = (char) (48 + RANDOM.nextInt(10));
            }
        }
        return new String(keys);
    }


}
