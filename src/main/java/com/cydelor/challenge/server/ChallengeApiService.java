/*
 * Declares the Retrofit contract for the app's backend, where each method maps to one HTTP
 * request. @Path values are substituted into the relative URL, @Query and @QueryMap entries go
 * into the query string, @Body objects are serialized by the converter registered on the Retrofit
 * instance, and @Header values are set on each request. Every method returns a Call wrapping
 * BaseResponseModel<T>, so nothing is sent until the caller runs execute() or enqueue(), and a
 * Call runs once; clone it to retry. Most endpoints take the acting user's id in the path and
 * again as a "uid" header, along with a "sign" header. Callers compute both values; this interface
 * only forwards them.
 */
package com.cydelor.challenge.server;

import com.cydelor.challenge.base.LikeResult;
import com.cydelor.challenge.bean.Letter;
import com.cydelor.challenge.bean.PhotoList;
import com.cydelor.challenge.bean.TheLotteryResult;
import com.cydelor.challenge.gift.GiftBean;
import com.cydelor.challenge.gold.SignInModel;
import com.cydelor.challenge.party.PartyModelResult;
import com.cydelor.challenge.party.TicketModelResult;
import com.cydelor.challenge.push.pushCore.FireBaseMessage;
import com.cydelor.challenge.push.systemPush.PushConfigModel;
import com.cydelor.challenge.rank.RankModel;
import com.cydelor.challenge.rank.RankTypeModel;
import com.cydelor.challenge.server.model.ChallengeInitResult;
import com.cydelor.challenge.server.model.ChatSwitchResponse;
import com.cydelor.challenge.server.model.ConsumeResult;
import com.cydelor.challenge.server.model.FriendListResult;
import com.cydelor.challenge.server.model.GoldAmount;
import com.cydelor.challenge.server.model.GoldGoods;
import com.cydelor.challenge.server.model.GoldTask;
import com.cydelor.challenge.server.model.GoldTaskInfo;
import com.cydelor.challenge.server.model.SendGift;
import com.cydelor.challenge.server.model.StrangerUser;
import com.cydelor.challenge.server.model.SwitchPairResult;
import com.cydelor.challenge.server.model.UserIdentityResult;
import com.cydelor.challenge.server.model.UserSettingRespond;
import com.cydelor.challenge.server.model.VIPSalesBean;
import com.cydelor.challenge.server.model.GenderCounts;
import com.cydelor.challenge.server.model.StatusInfo;
import com.cydelor.challenge.server.response.BaseResponseModel;
import com.cydelor.challenge.server.response.SubGoodsResponse;
import com.cydelor.challenge.server.response.UserInfoResponse;
import com.cydelor.challenge.user.FriendStatusResult;
import com.cydelor.challenge.user.Hobbies;
import com.cydelor.challenge.user.UserBaseInfo;
import com.cydelor.challenge.user.UserInListModel;
import com.cydelor.challenge.user.UserMatchModel;
import com.cydelor.challenge.user.UserProfileInfo;
import com.cydelor.challenge.vote.DatingActionResponse;
import com.cydelor.challenge.vote.DatingStatusResponse;
import com.cydelor.challenge.vote.GameStatusResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public interface ChallengeApiService {

    @GET("v1/sns/recommend")
    Call<BaseResponseModel<List<UserMatchModel>>> getRecommendedUsers(@Query("page") int page, @Query("pageSize") int pageSize, @Query("longitude") String longitude, @Query("latitude") String latitude, @Query("countryCode") String countryCode, @Query("language") String language, @Header("api-version") String apiVersion);

    /**
     * This call sends no headers at all. The country code is the only input, and the result is a
     * bare list of integers.
     */
    @GET("v1/user/nau/areaIds")
    Call<BaseResponseModel<List<Integer>>> getAreaIds(@Query("countryCode") String countryCode);

    /**
     * The user id appears twice, once as the {uid} path segment and once as the uid header. The
     * two annotations are independent, so the caller must pass the same value to both.
     */
    @GET("v1/activity/{uid}/{activityId}/coupon")
    Call<BaseResponseModel<TicketModelResult>> getActivityCoupons(@Path("uid") String uid, @Path("activityId") int activityId, @Query("page") int page, @Query("size") int size, @Header("uid") String header, @Header("sign") String sig);

    /**
     * userId fills the path and userId2 fills the header, and each is sent exactly as given. The
     * three primitive query values are always present in the URL.
     */
    @GET("v1/friends/{UID}/group")
    Call<BaseResponseModel<FriendListResult>> getFriendGroups(
        @Path("UID") String userId,
        @Query("listType") int listType,
        @Query("groupType") int groupType,
        @Query("startTime") long startTime,
        @Header("uid") String userId2,
        @Header("sign") String sign
    );

    /**
     * Pages through results with page and pageSize. It returns the same UserMatchModel list type
     * as the recommend calls, so callers can share rendering code.
     */
    @GET("v1/sns/{UID}/liked/users")
    Call<BaseResponseModel<List<UserMatchModel>>> getLikedUsers(
        @Path("UID") String userId,
        @Query("page") int page,
        @Query("pageSize") int pageSize,
        @Header("uid") String header,
        @Header("sign") String sig
    );

    /**
     * The filtered form of getRecommendedUsers adds age range, gender, distance and dc. These are
     * all ints and cannot be null, so each one is always sent. To leave a filter unset, the caller
     * needs a value the server accepts for it. The call also carries uid/sign as well as
     * api-version.
     */
    @GET("v1/sns/{UID}/recommend")
    Call<BaseResponseModel<List<UserMatchModel>>> getRecommendUsersByFilter(
        @Path("UID") String userId,
        @Query("page") int page,
        @Query("pageSize") int pageSize,
        @Query("longitude") String longitude,
        @Query("latitude") String latitude,
        @Query("startAge") int startAge,
        @Query("endAge") int endAge,
        @Query("gender") int gender,
        @Query("countryCode") String countryCode,
        @Query("language") String language,
        @Query("distance") int distance,
        @Query("dc") int dc,
        @Header("uid") String userId3,
        @Header("sign") String sign,
        @Header("api-version") String apiVersion
    );

    /**
     * Reads the same path that updateUserSettings posts to. The int settingFlag is always sent in
     * the query.
     */
    @GET("v1/user/{UID}/settings")
    Call<BaseResponseModel<UserSettingRespond>> getUserSettings(
        @Path("UID") String userId,
        @Query("settingFlag") int flag,
        @Header("uid") String uid,
        @Header("sign") String sign
    );


    /**
     * storyAct and lang are Strings and are dropped from the URL when null. goodsType and page are
     * ints and always appear.
     */
    @GET("v1/user/{UID}/giftlist")
    Call<BaseResponseModel<List<GiftBean>>> getUserGiftList(@Path("UID") String uid, @Query("goodsType") int goodsType, @Query("storyAct") String storyAct, @Query("lang") String lang, @Query("page") int page, @Header("uid") String header, @Header("sign") String sign);

    /**
     * limit is declared as a String rather than an int, so passing null leaves it out of the query
     * entirely.
     */
    @GET("v1/user/{UID}/gift/rank")
    Call<BaseResponseModel<RankTypeModel>> getGiftRanking(
        @Path("UID") String userId,
        @Query("rankType") int rankType,
        @Query("limit") String limit,
        @Header("uid") String header,
        @Header("sign") String sign
    );


    @Multipart
    @POST("v-upload/v1/{UID}/file")
    Call<BaseResponseModel<String>> uploadFile(@Path("UID") String userId, @Query("uploadType") int uploadType, @Query("mid") String mid, @Part List<MultipartBody.Part> file, @Header("uid") String uid2, @Header("sign") String sign);

    /**
     * Takes no path or query values; the user is identified only through the uid header.
     */
    @GET("v1/user/feed/local/head/img")
    Call<BaseResponseModel<List<String>>> getLocalHeadImages(@Header("uid") String userId, @Header("sign") String sign);

    /**
     * Shares its parameter list with getSquareGame but targets the activity path. The data is a
     * raw String that the caller must parse itself.
     */
    @GET("v1/square/{UID}/activity/{activityID}")
    Call<BaseResponseModel<String>> getSquareActivity(@Path("UID") String userId, @Path("activityID") String activityId, @Query("likeGender") int likeGender, @Query("gender") int gender, @Query("vip") int isVip, @Query("flag") int flag, @Query("lang") String lang, @Header("uid") String uid3, @Header("sign") String sign);


    /**
     * roomId and gameFlag are omitted when null. msgType and actionType are ints and always sent.
     * The response data is a plain String.
     */
    @GET("v1/chatmsg/{UID}/game/invite/{FUID}")
    Call<BaseResponseModel<String>> inviteToGame(
        @Path("UID") String userId,
        @Path("FUID") String toUid,
        @Query("msgType") int msgType,
        @Query("actionType") int actionType,
        @Query("roomId") String roomId,
        @Query("gameFlag") String gameFlag,
        @Header("uid") String header,
        @Header("sign") String sign
    );

    /**
     * A POST with no body: all input travels in the path, the type query value and the headers.
     */
    @POST("v1/friends/{UID}/topper/{FUID}")
    Call<BaseResponseModel<String>> setFriendTopper(@Path("UID") String uid, @Path("FUID") String friendId, @Query("type") int type, @Header("uid") String header, @Header("sign") String sig);

    /**
     * startTime and endTime are primitive longs, so both bounds are always sent and the caller
     * must supply explicit values for each.
     */
    @GET("v1/chatmsg/{UID}/detail/{FUID}")
    Call<BaseResponseModel<List<FireBaseMessage>>> getChatMessages(@Path("UID") String userId, @Path("FUID") String chatId, @Query("startTime") long startTime, @Query("endTime") long endTime, @Header("uid") String header, @Header("sign") String sign);

    @GET("v1/sns/{UID}/status/statistics")
    Call<BaseResponseModel<ChallengeInitResult>> getChallengeStatistics(@Path("UID") String userId, @Header("uid") String header, @Header("sign") String sign);

    /**
     * The user id goes out twice, as the uid query parameter and as the uid header.
     */
    @GET("v1/user/subscription/goods")
    Call<BaseResponseModel<List<SubGoodsResponse>>> getSubscriptionGoods(
        @Query("app") String app,
        @Query("uid") String userId,
        @Query("subscriptionType") String subscriptionType,
        @Query("platform") int platform,
        @Header("uid") String header,
        @Header("sign") String sign
    );

    /**
     * gameFlag is a String query value and is dropped when null.
     */
    @GET("v1/square/{UID}/activity/info")
    Call<BaseResponseModel<DatingStatusResponse>> getDatingActivityStatus(
        @Path("UID") String userId,
        @Query("gameFlag") String gameFlag,
        @Header("uid") String header,
        @Header("sign") String sign
    );

    @GET("v2/friends/{UID}/status/{FUID}/{groupType}")
    Call<BaseResponseModel<UserInListModel>> getFriendStatus(@Path("UID") String userId, @Path("FUID") String chatId, @Path("groupType") String groupType, @Header("uid") String header, @Header("sign") String sign);


    /**
     * A purchase call sent as GET, so packageName, productId and token are URL-encoded into the
     * request line. buyRewind has the same shape under buy/rewind.
     */
    @GET("v1/user/{uid}/buy/superLike")
    Call<BaseResponseModel<Boolean>> buySuperLike(
        @Path("uid") String uid,
        @Query("packageName") String packageName,
        @Query("productId") String productId,
        @Query("token") String token,
        @Header("uid") String header,
        @Header("sign") String sign
    );

    /**
     * The letter text travels as the msg query parameter, not in a body. It is URL-encoded and
     * subject to URL length limits; sendLetter does the same.
     */
    @POST("v1/letter/{fuid}/reply/{tuid}")
    Call<BaseResponseModel<Boolean>> replyToLetter(@Path("fuid") String fuid, @Path("tuid") String tuid, @Query("lang") String lang, @Query("msg") String msg, @Query("msgId") String id, @Header("uid") String header, @Header("sign") String sign);

    /**
     * The HashMap body is turned into a JSON object by the converter. unmatchSquareUser takes a
     * Map instead, and any Map implementation serializes the same way.
     */
    @Headers({"Content-Type: application/json"})
    @POST("v1/friends/{UID}/unmatch/{FUID}")
    Call<BaseResponseModel<String>> unmatchFriend(@Path("UID") String userId, @Path("FUID") String chatId, @Body HashMap<String, Object> body, @Header("uid") String header, @Header("sign") String sign);

    @Headers({"Content-Type: application/json"})
    @POST("v1/square/{UID}/unmatch/{FUID}")
    Call<BaseResponseModel<Boolean>> unmatchSquareUser(@Path("UID") String userId, @Path("FUID") String chatId, @Body Map<String, Object> params, @Header("uid") String header, @Header("sign") String sign);

    /**
     * The body is a JSON array holding one map per photo. deleteFeedPhotos and setFeedVisibility
     * post the same array shape but return only a Boolean.
     */
    @Headers({"Content-Type: application/json"})
    @POST("v1/user/{uid}/feed/save")
    Call<BaseResponseModel<List<PhotoList.Photo>>> saveFeedPhotos(@Path("uid") String userId, @Body ArrayList<HashMap<String, Object>> photos, @Header("uid") String header, @Header("sign") String sign);

    /**
     * The response data is a String-to-String map rather than a model class, so callers read
     * values by key.
     */
    @Headers({"Content-Type: application/json"})
    @POST("v2/chatmsg/{UID}/translate")
    Call<BaseResponseModel<HashMap<String, String>>> translateChatMessage(@Path("UID") String userId, @Body HashMap<String, Object> body, @Header("uid") String header, @Header("sign") String sign);

    /**
     * The user id is sent three ways: the path segment, the uid query value and the uid header.
     */
    @Multipart
    @POST("v-upload/v1/{UID}/logFile/upload")
    Call<BaseResponseModel<String>> uploadLogFile(@Path("UID") String userId, @Part List<MultipartBody.Part> parts, @Query("uid") String uid2, @Header("uid") String header, @Header("sign") String sig);

    @Headers({"Content-Type: application/json"})
    @POST("v2/user/{UID}/appeal/headimg")
    Call<BaseResponseModel<String>> appealHeadImage(@Path("UID") String uid, @Body Map<String, Object> body, @Header("uid") String header, @Header("sign") String sig);

    /**
     * An OkHttp RequestBody skips the converter, so the caller must supply bytes that are already
     * encoded. The static JSON header describes that content.
     */
    @Headers({"Content-Type: application/json"})
    @POST("v1/user/{UID}/buy/coinbag")
    Call<BaseResponseModel<Boolean>> purchaseCoinBag(@Path("UID") String userId, @Body RequestBody body, @Header("uid") String header, @Header("sign") String sign);

    /**
     * Like getAreaIds, this sends no uid or sign header; the body map is the whole payload.
     */
    @Headers({"Content-Type: application/json"})
    @POST("v1/nau/user/feedback")
    Call<BaseResponseModel<Boolean>> submitFeedback(@Body Map<String, Object> body);

    /**
     * A DELETE whose only filter is the int friendState query value.
     */
    @DELETE("v1/friends/{UID}/old")
    Call<BaseResponseModel<String>> deleteLegacyFriends(@Path("UID") String userId, @Query("friendState") int friendState, @Header("uid") String header, @Header("sign") String sign);

    /**
     * activityId is an int here but a String in inspireActivity, getLotteryResult and
     * uploadActivityProof. Both become the same path text.
     */
    @GET("v1/activity/{uid}/{activityId}")
    Call<BaseResponseModel<PartyModelResult>> getActivityDetail(
            @Path("uid") String uid,
            @Path("activityId") int activityId,
            @Query("lang") String lang,
            @Header("uid") String header,
            @Header("sign") String sig
    );

    /**
     * Sibling of getSquareActivity with the same query set, returning a raw String.
     */
    @GET("v1/square/{UID}/game/{GAMEID}")
    Call<BaseResponseModel<String>> getSquareGame(@Path("UID") String userId, @Path("GAMEID") String gameId, @Query("likeGender") int likeGender, @Query("gender") int gender, @Query("vip") int isVip, @Query("flag") int flag, @Query("lang") String lang, @Header("uid") String header, @Header("sign") String sign);

    /**
     * Returns LikeResult, as do likeUser, superLikeUser and rewindSnsUser, so one result handler
     * can serve all four.
     */
    @POST("v1/sns/{UID}/dislike/{FUID}")
    Call<BaseResponseModel<LikeResult>> dislikeUser(
        @Path("UID") String userId,
        @Path("FUID") String fUid,
        @Query("userType") int userType,
        @Header("uid") String header,
        @Header("sign") String sign
    );

    @GET("v1/user/{UID}/interest/tags")
    Call<BaseResponseModel<List<Hobbies>>> getUserInterestTags(@Path("UID") String userId, @Header("uid") String header, @Header("sign") String sig);

    /**
     * No recipient id appears in the path or query; only the sender's uid, the text, the language
     * and the int type are sent.
     */
    @POST("v2/letter/{uid}/send")
    Call<BaseResponseModel<String>> sendLetter(
        @Path("uid") String uid,
        @Query("msg") String msg,
        @Query("lang") String lang,
        @Query("type") int type,
        @Header("uid") String header,
        @Header("sign") String sign
    );

    @GET("v1/square/{UID}/activity/{FUID}/status")
    Call<BaseResponseModel<GameStatusResponse>> getSquareActivityStatus(@Path("UID") String userId, @Path("FUID") String fUid, @Header("uid") String header, @Header("sign") String sign);

    /**
     * The user id is sent both as the uid query value and as the uid header. belong and version
     * are dropped when null.
     */
    @GET("v1/sns/switches")
    Call<BaseResponseModel<List<SwitchPairResult>>> getSwitchPairs(
        @Query("uid") String userId,
        @Query("belong") String belong,
        @Query("version") String version,
        @Header("uid") String header,
        @Header("sign") String sign
    );

    @GET("v1/user/{uid}/buy/rewind")
    Call<BaseResponseModel<Boolean>> buyRewind(
        @Path("uid") String uid,
        @Query("packageName") String packageName,
        @Query("productId") String productId,
        @Query("token") String token,
        @Header("uid") String header,
        @Header("sign") String sign
    );

    /**
     * Sending a chat gift is a GET. giftNo and orderId are String query values, omitted when null.
     */
    @GET("v1/chatmsg/{UID}/gift/{FUID}")
    Call<BaseResponseModel<GiftBean>> sendChatGift(
        @Path("UID") String userId,
        @Path("FUID") String fUid,
        @Query("giftNo") String giftNo,
        @Query("orderId") String orderId,
        @Query("lang") String lang,
        @Header("uid") String header,
        @Header("sign") String sign
    );

    /**
     * Report details go in a JSON body map, while the two user ids are path segments.
     */
    @Headers({"Content-Type: application/json"})
    @POST("v1/user/{uid}/report/{reportUid}")
    Call<BaseResponseModel<String>> reportUser(
        @Path("uid") String uid,
        @Path("reportUid") String reportUid,
        @Body HashMap<String, Object> body,
        @Header("uid") String header,
        @Header("sign") String sign
    );


    /**
     * Each QueryMap entry becomes a query parameter built from its value's toString(). A null key
     * or value makes Retrofit throw IllegalArgumentException, so callers must drop empty entries
     * first.
     */
    @GET("v1/chatmsg/{UID}/voice/invite/{FUID}")
    Call<BaseResponseModel<String>> inviteToVoiceCall(@Path("UID") String userId, @Path("FUID") String fUid, @QueryMap Map<String, Object> params, @Header("uid") String header, @Header("sign") String sig);

    /**
     * Posts the same per-photo array shape as saveFeedPhotos.
     */
    @Headers({"Content-Type: application/json"})
    @POST("v1/user/{uid}/feed/delete")
    Call<BaseResponseModel<Boolean>> deleteFeedPhotos(@Path("uid") String userId, @Body ArrayList<HashMap<String, Object>> photos, @Header("uid") String header, @Header("sign") String sign);

    @Headers({"Content-Type: application/json"})
    @POST("v1/chatmsg/{UID}/refresh/token")
    Call<BaseResponseModel<String>> refreshChatToken(@Path("UID") String userId, @Body Map<String, Object> body, @Header("uid") String header, @Header("sign") String sign);

    /**
     * A DELETE with both user ids in the path and an int friendType that is always sent.
     */
    @DELETE("v1/chatmsg/{UID}/{FUID}")
    Call<BaseResponseModel<String>> deleteChatHistory(@Path("UID") String userId, @Path("FUID") String fUid, @Query("friendType") int friendType, @Header("uid") String header, @Header("sign") String sig);

    /**
     * Identified only by the room id segment; the acting user appears solely in the uid header.
     */
    @GET("v1/chatmsg/game/{ROOMID}")
    Call<BaseResponseModel<String>> getGameRoomInfo(@Path("ROOMID") String roomId, @Header("uid") String header, @Header("sign") String sign);

    /**
     * Takes no query or body. Returns DatingActionResponse, the same type as dislikeSquareUser.
     */
    @POST("v1/square/{UID}/like/{FUID}")
    Call<BaseResponseModel<DatingActionResponse>> likeSquareUser(@Path("UID") String userId, @Path("FUID") String fUid, @Header("uid") String header, @Header("sign") String sign);

    /**
     * The target user is a query value here, not a path segment as in most two-user calls.
     */
    @POST("v1/user/{UID}/coin/consume/wholikeme")
    Call<BaseResponseModel<ConsumeResult>> consumeWhoLikedMe(@Path("UID") String userId, @Query("targetUid") String targetUid, @Query("lang") String lang, @Header("uid") String header, @Header("sign") String sign);

    /**
     * The caller's HashMap supplies every query parameter, under the same null rule as other
     * QueryMap calls.
     */
    @POST("v1/sns/{UID}/like/{FUID}")
    Call<BaseResponseModel<LikeResult>> likeUser(
            @Path("UID") String userId,
            @Path("FUID") String fUid,
            @QueryMap HashMap<String, Object> params,
            @Header("uid") String header,
            @Header("sign") String sign
    );

    /**
     * A read done as a POST, so the filter map travels as a JSON body and not in the URL.
     */
    @Headers({"Content-Type: application/json"})
    @POST("v1/user/{uid}/feed/{targetUid}/list")
    Call<BaseResponseModel<PhotoList>> getUserFeedList(@Path("uid") String userId, @Path("targetUid") String targetUid, @Body Map<String, Object> params, @Header("uid") String header, @Header("sign") String sign);

    @Headers({"Content-Type: application/json"})
    @POST("v1/user/{uid}/feed/visible")
    Call<BaseResponseModel<Boolean>> setFeedVisibility(@Path("uid") String userId, @Body ArrayList<HashMap<String, Object>> body, @Header("uid") String header, @Header("sign") String sig);

    /**
     * The map's keys become fields of the JSON object that is posted. The reply is a
     * UserInfoResponse.
     */
    @Headers({"Content-Type: application/json"})
    @POST("v1/user/{UID}")
    Call<BaseResponseModel<UserInfoResponse>> updateUserInfo(@Path("UID") String userId, @Body Map<String, Object> body, @Header("uid") String header, @Header("sign") String sign);

    /**
     * Same shape as getGameRoomInfo, under the voice path.
     */
    @GET("v1/chatmsg/voice/{ROOMID}")
    Call<BaseResponseModel<String>> getVoiceRoomInfo(@Path("ROOMID") String roomId, @Header("uid") String header, @Header("sign") String sign);

    @POST("v1/square/{UID}/dislike/{FUID}")
    Call<BaseResponseModel<DatingActionResponse>> dislikeSquareUser(@Path("UID") String userId, @Path("FUID") String fUid, @Header("uid") String header, @Header("sign") String sign);

    /**
     * Returns ConsumeResult, shared with consumeWhoLikedMe. goodsNo is dropped when null.
     */
    @POST("v1/user/{UID}/coin/consume")
    Call<BaseResponseModel<ConsumeResult>> consumeCoins(@Path("UID") String userId, @Query("goodsNo") String goodsNo, @Query("lang") String lang, @Header("uid") String header, @Header("sign") String sign);


    /**
     * The blank line before the closing parenthesis has no effect on the declaration.
     */
    @POST("v1/sns/{UID}/superlike/{FUID}")
    Call<BaseResponseModel<LikeResult>> superLikeUser(
            @Path("UID") String userId,
            @Path("FUID") String fuid,
            @QueryMap HashMap<String, Object> map,
            @Header("uid") String uid,
            @Header("sign") String sign

    );

    /**
     * getTotalLikedCount takes the same arguments against total/likednum but returns a String
     * instead of GenderCounts.
     */
    @GET("v1/sns/{UID}/likednum")
    Call<BaseResponseModel<GenderCounts>> getLikedCount(@Path("UID") String userId, @QueryMap Map<String, Object> params, @Header("uid") String header, @Header("sign") String sig);

    /**
     * Returns UserIdentityResult, the same type handleSubscriptionCallback returns, so both can
     * update one state holder.
     */
    @GET("v1/user/{UID}/subscription/status")
    Call<BaseResponseModel<UserIdentityResult>> getSubscriptionStatus(@Path("UID") String userId, @Header("uid") String header, @Header("sign") String sign);

    /**
     * countryCode is omitted from the URL when null.
     */
    @GET("v1/msgPush/{uid}/config")
    Call<BaseResponseModel<PushConfigModel>> getPushConfig(@Path("uid") String uid, @Query("countryCode") String countryCode, @Header("uid") String header, @Header("sign") String sig);

    /**
     * lang and cp are String query values, omitted when null.
     */
    @GET("v1/user/{UID}/goods")
    Call<BaseResponseModel<List<GoldGoods>>> getGoldGoods(@Path("UID") String userId, @Query("lang") String lang, @Query("cp") String cp, @Header("uid") String header, @Header("sign") String sign);

    /**
     * Follows the QueryMap pattern of likeUser and superLikeUser on the rewind path.
     */
    @POST("v1/sns/{UID}/rewind/{FUID}")
    Call<BaseResponseModel<LikeResult>> rewindSnsUser(
            @Path("UID") String userId,
            @Path("FUID") String fUid,
            @QueryMap HashMap<String, Object> map,
            @Header("uid") String header,
            @Header("sign") String sign);

    /**
     * The write side of getUserSettings: it posts a JSON map to the same path.
     */
    @Headers({"Content-Type: application/json"})
    @POST("v1/user/{UID}/settings")
    Call<BaseResponseModel<Boolean>> updateUserSettings(@Path("UID") String userId, @Body Map<String, Object> params, @Header("uid") String header, @Header("sign") String sig);

    /**
     * The user id is sent as both a query value and a header. The data maps String keys to Integer
     * counts.
     */
    @GET("v1/square/game/online/num")
    Call<BaseResponseModel<Map<String, Integer>>> getOnlineGameCount(@Query("uid") String userId, @Header("uid") String header, @Header("sign") String sign);

    /**
     * getAdditionalTasks uses the tasks/additional path and returns a single GoldTaskInfo instead
     * of a list.
     */
    @GET("v1/user/{UID}/tasks")
    Call<BaseResponseModel<List<GoldTask>>> getGoldTasks(@Path("UID") String userId, @Query("lang") String lang, @Header("uid") String header, @Header("sign") String sign);

    @GET("v1/user/{UID}/gifts/{targetUid}")
    Call<BaseResponseModel<List<GiftBean>>> getTargetUserGifts(@Path("UID") String userId, @Path("targetUid") String targetUid, @Query("lang") String lang, @Header("uid") String header, @Header("sign") String sign);

    /**
     * Query parameters come only from the caller's map, so a null key or value fails in the same
     * way as in other QueryMap calls.
     */
    @GET("v1/user/{UID}/invite/{FUID}")
    Call<BaseResponseModel<StatusInfo>> getInviteInfo(@Path("UID") String userId, @Path("FUID") String fUid, @QueryMap HashMap<String, Object> params, @Header("uid") String header, @Header("sign") String sig);

    /**
     * A DELETE whose extra options come from a QueryMap. A null map, key or value makes Retrofit
     * throw before any request is sent.
     */
    @DELETE("v1/user/{UID}")
    Call<BaseResponseModel<Boolean>> deleteUser(@Path("UID") String userId, @QueryMap Map<String, Object> params, @Header("uid") String header, @Header("sign") String sign);

    /**
     * Takes no query values; the count is returned wrapped in GoldAmount.
     */
    @GET("v1/user/{UID}/coin/num")
    Call<BaseResponseModel<GoldAmount>> getGoldAmount(@Path("UID") String userId, @Header("uid") String header, @Header("sign") String sign);

    @GET("v1/user/{UID}/tasks/additional")
    Call<BaseResponseModel<GoldTaskInfo>> getAdditionalTasks(@Path("UID") String userId, @Query("lang") String lang, @Header("uid") String header, @Header("sign") String sign);

    /**
     * The body is a HashMap<String, String>, while sendActivityGift takes HashMap<String, Object>.
     * Both become JSON objects and return SendGift.
     */
    @Headers({"Content-Type: application/json"})
    @POST("v1/user/{UID}/send/gift/{TOUID}")
    Call<BaseResponseModel<SendGift>> sendGift(@Path("UID") String userId, @Path("TOUID") String toUid, @Body HashMap<String, String> body, @Header("uid") String header, @Header("sign") String sig);

    /**
     * The JSON body map is the only input besides the user id and headers.
     */
    @Headers({"Content-Type: application/json"})
    @POST("v1/user/{UID}/subscription/callback")
    Call<BaseResponseModel<UserIdentityResult>> handleSubscriptionCallback(@Path("UID") String userId, @Body Map<String, Object> body, @Header("uid") String header, @Header("sign") String sign);

    @GET("v1/user/{UID}/subscription/discount")
    Call<BaseResponseModel<VIPSalesBean>> getVipDiscounts(@Path("UID") String userId, @Header("uid") String header, @Header("sign") String sig);

    /**
     * lang is omitted when null; the list type matches getUserGiftList.
     */
    @GET("v1/user/{UID}/hot/giftlist")
    Call<BaseResponseModel<List<GiftBean>>> getHotGifts(@Path("UID") String userId, @Query("lang") String lang, @Header("uid") String header, @Header("sign") String sign);

    @Headers({"Content-Type: application/json"})
    @POST("v1/activity/{UID}/send/gift/{TOUID}")
    Call<BaseResponseModel<SendGift>> sendActivityGift(@Path("UID") String userId, @Path("TOUID") String toUid, @Body HashMap<String, Object> params, @Header("uid") String uid, @Header("sign") String sign);

    /**
     * The JSON body map is the only input besides the user id and headers. The reply is a
     * SignInModel.
     */
    @Headers({"Content-Type: application/json"})
    @POST("v1/user/{UID}/signin")
    Call<BaseResponseModel<SignInModel>> signIn(@Path("UID") String userId, @Body Map<String, Object> body, @Header("uid") String header, @Header("sign") String sig);

    @GET("v1/user/{UID}/online")
    Call<BaseResponseModel<String>> getOnlineStatus(@Path("UID") String userId, @Header("uid") String header, @Header("sign") String sig);

    @GET("v1/friends/{UID}/match/{fUID}")
    Call<BaseResponseModel<Boolean>> checkMatch(@Path("UID") String userId, @Path("fUID") String friendId, @Header("uid") String header, @Header("sign") String sign);

    /**
     * A PUT without the static JSON Content-Type annotation, so the body's media type comes from
     * the converter alone.
     */
    @PUT("v1/activity/{uid}/upload/{activityId}/proof")
    Call<BaseResponseModel<Boolean>> uploadActivityProof(@Path("uid") String userId, @Path("activityId") String activityId, @Body HashMap<String, Object> params, @Header("uid") String header, @Header("sign") String sign);

    @GET("v1/sns/{UID}/total/likednum")
    Call<BaseResponseModel<String>> getTotalLikedCount(@Path("UID") String userId, @QueryMap Map<String, Object> params, @Header("uid") String header, @Header("sign") String sign);

    /**
     * No acting user id appears in the path; that user appears only in the uid header.
     */
    @GET("v1/user/func/show/{targetUid}")
    Call<BaseResponseModel<ChatSwitchResponse>> getChatSwitches(@Path("targetUid") String targetId, @Header("uid") String header, @Header("sign") String sig);

    /**
     * checkGiftDislike uses the same signature against gift/dislike.
     */
    @GET("v1/sns/{UID}/gift/like/{TOUID}")
    Call<BaseResponseModel<Boolean>> checkGiftLike(@Path("UID") String userId, @Path("TOUID") String toUid, @Header("uid") String header, @Header("sign") String sign);

    @GET("v1/letter/{uid}/count")
    Call<BaseResponseModel<String>> getLetterCount(@Path("uid") String userId, @Header("uid") String header, @Header("sign") String sig);

    @GET("v1/sns/{UID}/gift/dislike/{TOUID}")
    Call<BaseResponseModel<Boolean>> checkGiftDislike(@Path("UID") String userId, @Path("TOUID") String toUid, @Header("uid") String header, @Header("sign") String sign);

    /**
     * getWeeklyStars uses the same path prefix but returns a list of RankModel.
     */
    @GET("v1/ctree/{uid}/weekly/rank")
    Call<BaseResponseModel<RankTypeModel>> getWeeklyRank(@Path("uid") String userId, @Header("uid") String header, @Header("sign") String sig);

    @GET("v1/user/{UID}/source/gifts")
    Call<BaseResponseModel<List<StrangerUser>>> getSourceGifts(@Path("UID") String userId, @Query("lang") String lang, @Header("uid") String header, @Header("sign") String sign);

    @GET("v1/ctree/{uid}/weekly/star")
    Call<BaseResponseModel<List<RankModel>>> getWeeklyStars(@Path("uid") String userId, @Header("uid") String header, @Header("sign") String sign);

    /**
     * lang is omitted when null; the data is a single Letter.
     */
    @GET("v1/letter/{uid}/receive")
    Call<BaseResponseModel<Letter>> getReceivedLetter(@Path("uid") String userId, @Query("lang") String lang, @Header("uid") String header, @Header("sign") String sign);

    @GET("v1/user/{uid}/getSig")
    Call<BaseResponseModel<String>> getSignature(@Path("uid") String userId, @Header("uid") String header, @Header("sign") String sign);

    /**
     * lang is a path segment here, not a query value, so it must not be null.
     */
    @GET("v1/user/{uid}/sys/{lang}")
    Call<BaseResponseModel<UserInListModel>> getSysUsersByLang(@Path("uid") String uid, @Path("lang") String lang, @Header("uid") String header, @Header("sign") String sign);

    /**
     * The list elements are typed only as Object, so callers must cast or re-map each one.
     */
    @GET("v1/square/{uid}/entrance/list")
    Call<BaseResponseModel<List<Object>>> getEntranceList(@Path("uid") String userId, @Header("uid") String header, @Header("sign") String sig);

    /**
     * getUserProfile takes the same arguments but returns UserProfileInfo.
     */
    @GET("v1/user/{uid}/base/{targetUid}")
    Call<BaseResponseModel<UserBaseInfo>> getUserBaseInfo(@Path("uid") String userId, @Path("targetUid") String targetUid, @Header("uid") String header, @Header("sign") String sign);

    @GET("v1/user/{uid}/profile/{targetUid}")
    Call<BaseResponseModel<UserProfileInfo>> getUserProfile(@Path("uid") String userId, @Path("targetUid") String targetUid, @Header("uid") String header, @Header("sign") String sign);

    /**
     * A POST with no body or query values; both ids are String path segments.
     */
    @POST("v1/activity/{uid}/inspire/{activityId}")
    Call<BaseResponseModel<Boolean>> inspireActivity(@Path("uid") String uid, @Path("activityId") String activityId, @Header("uid") String header, @Header("sign") String sign);

    /**
     * The activity id is a String path segment; the reply is TheLotteryResult.
     */
    @GET("v1/activity/{uid}/{activityId}/result")
    Call<BaseResponseModel<TheLotteryResult>> getLotteryResult(@Path("uid") String uid, @Path("activityId") String activityId, @Header("uid") String header, @Header("sign") String sign);

    /**
     * Both user ids are path segments; the data is a FriendStatusResult.
     */
    @GET("v1/friends/{UID}/sync/{FUID}")
    Call<BaseResponseModel<FriendStatusResult>> syncFriendStatus(
        @Path("UID") String userId,
        @Path("FUID") String fUid,
        @Header("uid") String header,
        @Header("sign") String sign
    );
}
