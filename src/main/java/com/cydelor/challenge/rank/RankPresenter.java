/*
 * Requests the rank lists for the rank screen and reports them to a RankCallback. loadRank routes
 * types 1, 2, 4, 5, 7 and 8 to the gift-rank request, 9 to the weekly request and 10 to the star
 * wall; any other type does nothing. Each request shows loading before it is sent, and each reply
 * hides it and reports the data, or null on a non-200 reply or failure, unless the activity is
 * finishing. Successful results are kept in four fields read back through the getters, and every
 * request needs a current user from UserManager.
 */
package com.cydelor.challenge.rank;

import android.app.Activity;

import com.cydelor.challenge.base.ResponseCallback;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.server.ServerApiFactory;
import com.cydelor.challenge.server.response.BaseResponseModel;

import java.util.List;
import java.util.Locale;

public class RankPresenter {
    /**
     * The activity's finishing state decides whether replies still reach the callback.
     */
    private Activity activity;
    private RankCallback callback;

    /**
     * Each cache holds the last successful result for its list and stays null until then; a failed
     * load leaves the previous value in place.
     */
    RankTypeModel richRank = null;
    RankTypeModel weeklyRank = null;
    RankTypeModel charmRank = null;
    RankTypeModel starRank = null;

    public RankPresenter(Activity activity, RankCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public RankTypeModel getRichRank() {
        return richRank;
    }

    public RankTypeModel getWeeklyRank() {
        return weeklyRank;
    }

    public RankTypeModel getCharmRank() {
        return charmRank;
    }

    public RankTypeModel getStarRank() {
        return starRank;
    }

    public void loadWeeklyRank() {
        callback.showLoading();

        // For a current uid of "abc" the path is "/ctree/abc/weekly/rank" before
        // UserManager.buildApiUrl turns it into the request URL.
        String weeklyApiUrl = String.format(Locale.US, "/ctree/%s/weekly/rank", UserManager.getInstance().getCurrentUser().uid);
        weeklyApiUrl = UserManager.buildApiUrl(weeklyApiUrl);
        ServerApiFactory.getApi().getWeeklyRank(
                UserManager.getInstance().getCurrentUser().uid,
                UserManager.getInstance().getCurrentUser().uid, weeklyApiUrl)
                .enqueue(new ResponseCallback<BaseResponseModel<RankTypeModel>>() {
                    @Override
                    protected void onSuccess(BaseResponseModel<RankTypeModel> result) {
                        // While the activity is finishing nothing is called, not even hideLoading,
                        // since the screen is going away.
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }
                        callback.hideLoading();
                        // Any other code still hides the loading dialog but reaches no rank
                        // callback.
                        if (result.code == 200) {
                            weeklyRank = result.data;

                            callback.onRankLoaded(result.data);
                        }
                    }

                    @Override
                    protected void onOtherCode(BaseResponseModel<RankTypeModel> result) {
                        if (activity.isFinishing()) {
                            return;
                        }
                        callback.hideLoading();
                        // null tells the view the weekly rank could not be loaded; weeklyRank
                        // keeps its earlier value.
                        callback.onRankLoaded(null);
                    }

                    @Override
                    protected void onFail(int code, String msg) {
                        if (activity.isFinishing()) {
                            return;
                        }
                        callback.hideLoading();
                        callback.onRankLoaded(null);
                    }
                });
    }

    public void loadStarRank() {
        callback.showLoading();

        String starApiUrl = String.format(Locale.US, "/ctree/%s/weekly/star", UserManager.getInstance().getCurrentUser().uid);
        starApiUrl = UserManager.buildApiUrl(starApiUrl);
        ServerApiFactory.getApi().getWeeklyStars(
                UserManager.getInstance().getCurrentUser().uid,
                UserManager.getInstance().getCurrentUser().uid, starApiUrl)
                .enqueue(new ResponseCallback<BaseResponseModel<List<RankModel>>>() {
                    @Override
                    protected void onSuccess(BaseResponseModel<List<RankModel>> result) {
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }
                        callback.hideLoading();
                        // As in the weekly request, a code other than 200 here only hides the
                        // loading indicator.
                        if (result.code == 200) {
                            // An empty or missing list is reported as null, the same signal as a
                            // failure, and leaves starRank unchanged.
                            if (result.data != null && result.data.size() > 0) {
                                starRank = new RankTypeModel();
                                starRank.rankModel = result.data;

                                //Type: INTEGER 10——starWall
                                for (RankModel rankModel : starRank.rankModel) {
                                    rankModel.rankType = 10;
                                }

                                callback.onStarRankLoaded(starRank);
                            } else {
                                callback.onStarRankLoaded(null);
                            }

                        }
                    }

                    @Override
                    protected void onOtherCode(BaseResponseModel<List<RankModel>> result) {
                        if (activity.isFinishing()) {
                            return;
                        }
                        callback.hideLoading();
                        callback.onStarRankLoaded(null);
                    }

                    @Override
                    protected void onFail(int code, String msg) {
                        if (activity.isFinishing()) {
                            return;
                        }
                        callback.hideLoading();
                        callback.onStarRankLoaded(null);
                    }
                });

    }

    /**
     * The type is sent as a request parameter, so this one request serves all six gift ranking
     * types.
     */
    public void loadGiftRank(int rankType) {
        callback.showLoading();
        ServerApiFactory.getApi()
                .getGiftRanking(
                        UserManager.getInstance().getCurrentUser().uid, rankType, null,
                        UserManager.getInstance().getCurrentUser().uid,
                        UserManager.buildApiUrl(String.format(Locale.ENGLISH, "/user/%s/gift/rank", UserManager.getInstance().getCurrentUser().uid)))
                .enqueue(new ResponseCallback<BaseResponseModel<RankTypeModel>>() {
            @Override
            protected void onSuccess(BaseResponseModel<RankTypeModel> result) {
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                callback.hideLoading();
                if (result.code == 200) {
                    // Types pair up on the cache fields: 1 or 4 go to richRank, 2 or 5 to
                    // weeklyRank, 7 or 8 to charmRank. For loadRank(5) a 200 reply is stored in
                    // weeklyRank, the same field the weekly request fills; any other type is
                    // reported but cached nowhere.
                    if (rankType == 1 || rankType == 4) {
                        richRank = result.data;
                    } else if (rankType == 2 || rankType == 5) {
                        weeklyRank = result.data;
                    } else if (rankType == 7 || rankType == 8) {
                        charmRank = result.data;
                    }
                    // Reported for every 200 reply, including when data is null.
                    callback.onRankLoaded(result.data);
                }
            }

            @Override
            protected void onOtherCode(BaseResponseModel<RankTypeModel> result) {
                if (activity.isFinishing()) {
                    return;
                }
                callback.hideLoading();
                callback.onRankLoaded(null);
            }

            @Override
            protected void onFail(int code, String msg) {
                if (activity.isFinishing()) {
                    return;
                }
                callback.hideLoading();
                callback.onRankLoaded(null);
            }
        });
    }

    /**
     * The six gift types share one request; for an unlisted type the default branch leaves the
     * loading indicator and callback untouched.
     */
    public void loadRank(int rankType) {
        switch (rankType) {
            case 1:
                loadGiftRank(rankType);
                break;
            case 2:
                loadGiftRank(rankType);
                break;
            case 4:
                loadGiftRank(rankType);
                break;
            case 5:
                loadGiftRank(rankType);
                break;
            case 7:
                loadGiftRank(rankType);
                break;
            case 8:
                loadGiftRank(rankType);
                break;
            case 9: // 9——weekly
                loadWeeklyRank();
                break;
            case 10: // 10——starWall
                loadStarRank();
                break;
            default:
                break;
        }

    }

}
