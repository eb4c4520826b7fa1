/*
 * Wraps several playland server calls. Each one builds a path from the current user's uid, turns
 * it into a URL with UserManager.buildApiUrl and enqueues the request. On success the response
 * data goes to a typed callback, and both a non-success server code and a transport failure go to
 * the same onError(code, message). Every method returns silently, with no callback, when there is
 * no current user. Most public methods only fix constant arguments, such as activity id "101" or
 * "102", an abtest value of 1 or 0, a rank type and a count of "10", before calling a shared
 * private helper.
 */
package com.cydelor.challenge.playland;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.cydelor.challenge.base.ResponseCallback;
import com.cydelor.challenge.data.ChallengePrefs;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.gold.SignInModel;
import com.cydelor.challenge.rank.RankTypeModel;
import com.cydelor.challenge.server.ServerApiFactory;
import com.cydelor.challenge.server.response.BaseResponseModel;
import com.cydelor.challenge.user.UserBaseInfo;
import com.cydelor.challenge.vote.DatingStatusResponse;

import java.util.HashMap;
import java.util.Locale;

public class PlayLandApi {

    /**
     * Activity 101 is sent with abtest 1.
     */
    public void fetchActivity101(Context context, ActivityCallback callback) {
        requestActivity(context, "101", 1, callback);
    }

    /**
     * Differs from fetchActivity101 only in sending abtest 0 instead of 1.
     */
    public void fetchActivity101Alt(Context context, ActivityCallback callback) {
        requestActivity(context, "101", 0, callback);
    }

    public void fetchActivity102(Context context, ActivityCallback callback) {
        requestActivity(context, "102", 1, callback);
    }

    /**
     * Differs from fetchActivity102 only in sending abtest 0 instead of 1.
     */
    public void fetchActivity102Alt(Context context, ActivityCallback callback) {
        requestActivity(context, "102", 0, callback);
    }

    public void fetchDatingStatus101(DatingStatusCallback callback) {
        requestDatingStatus("101", callback);
    }

    public void fetchDatingStatus102(DatingStatusCallback callback) {
        requestDatingStatus("102", callback);
    }

    /**
     * Both activity ids use the same /square/<uid>/activity/info path; the id is passed only as a
     * request argument.
     */
    private void requestDatingStatus(String activityId, final DatingStatusCallback callback) {
        final UserBaseInfo self = UserManager.getInstance().getCurrentUser();
        if (self == null) {
            return;
        }
        // Locale.US keeps the path formatting the same whatever the device language.
        String body = String.format(Locale.US, "/square/%s/activity/info", self.uid);
        String url = UserManager.buildApiUrl(body);
        ServerApiFactory.getApi().getDatingActivityStatus(
                self.uid,
                activityId,
                self.uid,
                url)
                .enqueue(new ResponseCallback<BaseResponseModel<DatingStatusResponse>>() {
                    @Override
                    protected void onSuccess(BaseResponseModel<DatingStatusResponse> response) {
                        if (callback != null) {
                            callback.onSuccess(response.data);
                        }
                    }

                    @Override
                    protected void onOtherCode(BaseResponseModel<DatingStatusResponse> response) {
                        if (callback != null) {
                            callback.onError(response.code, response.message);
                        }
                    }

                    @Override
                    protected void onFail(int code, String message) {
                        if (callback != null) {
                            callback.onError(code, message);
                        }
                    }
                });
    }

    /**
     * The send and receive rankings differ only in the type argument, 4 or 1, and both pass the
     * count as the string "10".
     */
    public void fetchGiftRankSend(RankCallback callback) {
        requestGiftRank(4, String.valueOf(10), callback);
    }

    public void fetchGiftRankReceive(RankCallback callback) {
        requestGiftRank(1, String.valueOf(10), callback);
    }

    /**
     * count is passed as a string, and type is passed unchanged to the request.
     */
    private void requestGiftRank(int type, String count, final RankCallback callback) {
        final UserBaseInfo self = UserManager.getInstance().getCurrentUser();
        if (self == null) {
            return;
        }
        String body = String.format(Locale.ENGLISH, "/user/%s/gift/rank", self.uid);
        String url = UserManager.buildApiUrl(body);
        ServerApiFactory.getApi().getGiftRanking(
                self.uid,
                type,
                count,
                self.uid,
                url)
                .enqueue(new ResponseCallback<BaseResponseModel<RankTypeModel>>() {
                    @Override
                    protected void onSuccess(BaseResponseModel<RankTypeModel> response) {
                        if (callback != null) {
                            callback.onSuccess(response.data);
                        }
                    }

                    @Override
                    protected void onOtherCode(BaseResponseModel<RankTypeModel> response) {
                        if (callback != null) {
                            callback.onError(response.code, response.message);
                        }
                    }

                    @Override
                    protected void onFail(int code, String message) {
                        if (callback != null) {
                            callback.onError(code, message);
                        }
                    }
                });
    }

    /**
     * Sends the gender preference from prefs, the user's own gender, a VIP flag of 1 or 0, the
     * abtest value and the language of the resources configuration locale.
     */
    private void requestActivity(Context context, String activityId, int abtest, final ActivityCallback callback) {
        UserBaseInfo self = UserManager.getInstance().getCurrentUser();
        if (self == null) {
            return;
        }
        int genderDatingWant = ChallengePrefs.getGenderDatingWant(context);
        Resources res = context.getResources();
        Configuration conf = res.getConfiguration();
        Locale locale = conf.locale;
        String body = String.format(Locale.US, "/square/%s/activity/%s", self.uid, activityId);
        String url = UserManager.buildApiUrl(body);
        ServerApiFactory.getApi().getSquareActivity(
                self.uid,
                activityId,
                genderDatingWant,
                self.gender,
                (UserManager.getInstance().getCurrentUser().isVipUser() ? 1 : 0),
                abtest,
                locale.getLanguage(),
                self.uid,
                url)

                .enqueue(new ResponseCallback<BaseResponseModel<String>>() {
                    @Override
                    protected void onSuccess(BaseResponseModel<String> response) {
                        if (callback != null) {
                            callback.onSuccess(response.data);
                        }
                    }

                    @Override
                    protected void onOtherCode(BaseResponseModel<String> response) {
                        if (callback != null) {
                            callback.onError(response.code, response.message);
                        }
                    }

                    @Override
                    protected void onFail(int code, String message) {
                        if (callback != null) {
                            callback.onError(code, message);
                        }
                    }
                });
    }

    /**
     * Sign-in is a separate request with a body map rather than a wrapper around one of the
     * private helpers.
     */
    public void fetchSignIn(final SignInCallback callback) {
        final UserBaseInfo self = UserManager.getInstance().getCurrentUser();
        if (self == null) {
            return;
        }
        String body = String.format(Locale.US, "/user/%s/signin", self.uid);
        String url = UserManager.buildApiUrl(body);
        HashMap<String, Object> map = new HashMap<>();
        // Uses the JVM default locale, lower-cased, for example "en", rather than the resources
        // configuration locale that requestActivity reads.
        map.put("lang", Locale.getDefault().getLanguage().toLowerCase());
        ServerApiFactory.getApi().signIn(
                self.uid,
                map,
                self.uid,
                url)
                .enqueue(new ResponseCallback<BaseResponseModel<SignInModel>>() {
                    @Override
                    protected void onSuccess(BaseResponseModel<SignInModel> response) {
                        if (callback != null) {
                            callback.onSuccess(response.data);
                        }
                    }

                    @Override
                    protected void onOtherCode(BaseResponseModel<SignInModel> response) {
                        if (callback != null) {
                            callback.onError(response.code, response.message);
                        }
                    }

                    @Override
                    protected void onFail(int code, String message) {
                        if (callback != null) {
                            callback.onError(code, message);
                        }
                    }
                });
    }

    /**
     * All four callback interfaces share the shape onSuccess(data) and onError(code, message).
     * code is either the server's response code or the failure code from ResponseCallback.
     */
    public interface ActivityCallback {
        void onSuccess(String data);

        void onError(int code, String message);
    }

    public interface DatingStatusCallback {
        void onSuccess(DatingStatusResponse data);

        void onError(int code, String message);
    }

    public interface RankCallback {
        void onSuccess(RankTypeModel data);

        void onError(int code, String message);
    }

    public interface SignInCallback {
        void onSuccess(SignInModel data);

        void onError(int code, String message);
    }
}
