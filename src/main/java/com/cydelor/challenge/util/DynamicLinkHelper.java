package com.cydelor.challenge.util;

import android.content.Context;
import android.net.Uri;

import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.user.UserBaseInfo;
import com.cydelor.login.thirdLogin.UserInfoFromThirdPart;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the link the app shares. This build reaches no dynamic link service (the Firebase Dynamic
 * Links SDK here only reads the link an app start carries), so the link is the app's own store
 * page, with the parameters carried in its referrer.
 */
public class DynamicLinkHelper {

    private static final String STORE_URL = "https://play.google.com/store/apps/details?id=%s";

    /**
     * The query LoginFlowController reads from an invite link: type=invite, the inviter's uid as
     * invitedby and third-party id as inviteUUID. Ids not known yet are left out.
     */
    public static Map<String, String> buildInviteParams(Context context) {
        Map<String, String> params = new HashMap<>();
        params.put("type", "invite");
        UserBaseInfo user = UserManager.getInstance().getCurrentUser();
        if (user != null) {
            params.put("invitedby", user.uid);
        }
        UserInfoFromThirdPart thirdPartInfo = UserManager.getInstance().getThirdPartInfo(context);
        if (thirdPartInfo != null) {
            params.put("inviteUUID", thirdPartInfo.userId);
        }
        return params;
    }

    /**
     * type 0, the only kind the app builds, is the store page of this app. With params the page
     * gets a referrer holding them as a query, e.g. referrer=type%3Dinvite%26invitedby%3D42.
     * The callback runs at once, on the calling thread.
     */
    public static void buildDynamicLink(int type, Map<String, String> params, LinkCallback callback) {
        Uri.Builder link = Uri.parse(PackageHelper.formatWithPackage(STORE_URL)).buildUpon();
        if (params != null && !params.isEmpty()) {
            Uri.Builder referrer = new Uri.Builder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                referrer.appendQueryParameter(entry.getKey(), entry.getValue());
            }
            link.appendQueryParameter("referrer", referrer.build().getEncodedQuery());
        }
        if (callback != null) {
            callback.onLinkReady(link.build());
        }
    }

    public interface LinkCallback {
        void onLinkReady(Uri shortLink);
    }
}
