/*
 * Runs the signed-in user's account operations against the app server: pushing edits to base info
 * and profile, loading base info and profiles, uploading a picture and saving it as a feed photo,
 * and fetching like counts. Each public method checks its inputs first, reporting local failures
 * to its callback before any request. Otherwise it builds a signed API URL through UserManager,
 * enqueues a Retrofit call and reports the result through a callback interface. Updates send only
 * the fields that differ from the user and profile stored in UserManager, copy them to the IM
 * SDK's self profile, and on server success write the new values back into UserManager. Uploads
 * chain two requests, a file upload and then a feed save, and keep uploaded paths in a static
 * cache.
 */
package com.cydelor.challenge.server;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMFriendshipManager;
import com.tencent.imsdk.TIMManager;
import com.cydelor.chat.ChatManager;
import com.cydelor.challenge.base.ResponseCallback;
import com.cydelor.challenge.bean.PhotoList;
import com.cydelor.challenge.bean.UserPicture;
import com.cydelor.challenge.data.ChallengePrefs;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.server.model.GenderCounts;
import com.cydelor.challenge.server.response.BaseResponseModel;
import com.cydelor.challenge.server.response.UserInfoResponse;
import com.cydelor.challenge.server.progress.TransferManager;
import com.cydelor.challenge.user.Hobbies;
import com.cydelor.challenge.user.UserBaseInfo;
import com.cydelor.challenge.user.UserProfileInfo;
import com.cydelor.challenge.util.AppUtils;
import com.cydelor.challenge.utils.NumberUtils;
import com.cydelor.common.utils.JsonUtils;
import com.cydelor.common.utils.LogUtils;
import com.cydelor.common.utils.StringUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;

public class UserService {

    /**
     * Maps a local file path to the picture its upload returned. It is static and nothing here
     * clears it, so for the life of the process a second upload of the same path skips the network
     * and reuses the stored URL and size.
     */
    private static HashMap<String, UserPicture> pictureCache = new HashMap<>();


    /**
     * Depending on which part was loaded or updated, either argument of onSuccess may be null.
     */
    public interface UserInfoCallback {
        void onSuccess(UserBaseInfo userBaseInfo, UserProfileInfo userProfileInfo);

        /**
         * Local precondition failures report -1; otherwise the code and message come from the
         * server response or the transport failure.
         */
        void onFailure(int errCode, String errMessage);
    }

    /**
     * Base-info-only update, the same as passing a null profile, so the callback's profile
     * argument is null.
     */
    public static Call<BaseResponseModel<UserInfoResponse>> updateUserInfo(
            UserBaseInfo userInfo, UserInfoCallback callback) {
        return updateUserInfo(userInfo, null, callback);
    }

    /**
     * Sends only the fields that differ from the user and profile stored in UserManager; at least
     * one of info and profileInfo must be non-null, or -1 is reported. If the given objects equal
     * the stored ones, onSuccess fires at once with them and null is returned, so a null return
     * means no request is in flight, not that something failed. Otherwise the enqueued call is
     * returned so the caller can cancel it.
     */
    public static Call<BaseResponseModel<UserInfoResponse>> updateUserInfo(
            final UserBaseInfo info, final UserProfileInfo profileInfo, final UserInfoCallback callback) {

        if (info == null && profileInfo == null) {
            if (callback != null) {
                callback.onFailure(-1, "null object");
            }

            return null;
        }


        // Read once before comparing; curUser.uid is used below for the request path, so a
        // signed-in user is expected.
        final UserBaseInfo curUser = UserManager.getInstance().getCurrentUser();
        final UserProfileInfo curProfile = UserManager.getInstance().getUserProfile();

        final HashMap<String, Object> paramMap = new HashMap<>();

        // Base info modify
        if (info != null && profileInfo != null) {
            // Check whether user info has changed
            if (info.equals(curUser) && profileInfo.equals(curProfile)) {
                if (callback != null) {
                    callback.onSuccess(info, profileInfo);
                }

                return null;
            }

            // Both helpers add to the same map, so base and profile changes travel in one request
            // body.
            collectBaseChanges(info, curUser, paramMap);
            collectProfileChanges(profileInfo, curProfile, paramMap);
        } else if (info != null) {
            // Check whether user info has changed
            if (info.equals(curUser)) {
                if (callback != null) {
                    callback.onSuccess(info, null);
                }

                return null;
            }

            collectBaseChanges(info, curUser, paramMap);
        } else {
            // Check whether user info has changed
            if (profileInfo.equals(curProfile)) {
                if (callback != null) {
                    callback.onSuccess(null, profileInfo);
                }

                return null;
            }

            collectProfileChanges(profileInfo, curProfile, paramMap);
        }

        // im user info scyn
        syncImProfile(paramMap);

        // syncImProfile has already pushed the changes to the IM side before this request, so IM
        // gets the new values even if the server rejects them. If neither helper found a differing
        // field, paramMap is empty; the request is still sent and the IM sync did nothing.
        String path = String.format(Locale.ENGLISH, "/user/%s", curUser.uid);
        String apiUrl = UserManager.buildApiUrl(path);
        Call<BaseResponseModel<UserInfoResponse>> modifyCall = ServerApiFactory.getApi()
                .updateUserInfo(curUser.uid, paramMap, curUser.uid, apiUrl);

        modifyCall.enqueue(new ResponseCallback<BaseResponseModel<UserInfoResponse>>() {
            @Override
            protected void onSuccess(BaseResponseModel<UserInfoResponse> response) {
                // Fills a blank name and avatar from the server reply. It then copies uid,
                // description and hometown from the base info onto the profile, the same three
                // fields loadUserProfile copies from the stored user, so the saved profile stays
                // in line with the base info.
                if (info != null) {
                    if (TextUtils.isEmpty(info.userName)) {
                        info.userName = response.data.mUserName;
                    }

                    if (TextUtils.isEmpty(info.headImg)) {
                        info.headImg = response.data.mAvatar;
                    }

                    if (profileInfo != null) {
                        profileInfo.uid = info.uid;
                        profileInfo.description = info.description;
                        profileInfo.hometown = info.hometown;
                    }
                }

                //存储个人信息更新
                UserManager.getInstance().setCurrentUser(info);
                // Stored only after the server confirms, so the next comparison runs against the
                // new values; with a one-sided update the other object passed to UserManager here
                // is null.
                UserManager.getInstance().saveUserProfile(profileInfo);
                if (callback != null) {
                    callback.onSuccess(info, profileInfo);
                }
            }

            @Override
            protected void onOtherCode(BaseResponseModel<UserInfoResponse> response) {

                if (callback != null) {
                    callback.onFailure(response.code, response.message);
                }

            }

            @Override
            protected void onFail(int errCode, String errMessage) {
                if (callback != null) {
                    callback.onFailure(errCode, errMessage);
                }
            }
        });

        return modifyCall;
    }

    /**
     * Turns the changed-field map into IM SDK profile keys and pushes them as the self profile,
     * doing nothing when no IM user is logged in or the map is empty. Only userName, headImg,
     * gender, birthTime and description are mapped, so keys such as age or education never reach
     * IM. The location key is set to the fixed string on every call. The result is only logged,
     * and a failure is reported as an event rather than passed back to updateUserInfo's caller.
     */
    private static void syncImProfile(HashMap<String, Object> paramMap) {
        if (TIMManager.getInstance().getLoginUser() == null || paramMap.isEmpty()) {
            return;
        }

        HashMap<String, Object> imProfileMap = new HashMap<>();
        if (paramMap.containsKey("userName")) {
            if (paramMap.get("userName") != null) {
                imProfileMap.put("Tag_Profile_IM_Nick", paramMap.get("userName"));
            }
        }

        if (paramMap.containsKey("headImg")) {
            if (paramMap.get("headImg") != null) {
                imProfileMap.put("Tag_Profile_IM_Image", paramMap.get("headImg"));
            }
        }

        if (paramMap.containsKey("gender")) {
            if (paramMap.get("gender") != null) {
                // The cast needs an Integer value in the map; 1 and 2 pass through unchanged and
                // any other value becomes 0.
                int gender = (int) paramMap.get("gender");
                if (gender == 1) {
                    imProfileMap.put("Tag_Profile_IM_Gender", 1);
                } else if (gender == 2) {
                    imProfileMap.put("Tag_Profile_IM_Gender", 2);
                } else {
                    imProfileMap.put("Tag_Profile_IM_Gender", 0);
                }
            }
        }

        if (paramMap.containsKey("birthTime")) {
            if (paramMap.get("birthTime") != null) {
                // birthTime is read as epoch milliseconds, formatted in the device's default time
                // zone as yyyyMMdd and parsed to an int, giving an eight-digit number with year,
                // month and day in that order.
                long birthTime = (long) paramMap.get("birthTime");
                imProfileMap.put("Tag_Profile_IM_BirthDay", NumberUtils.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.US)
                        .format(new Date(birthTime))));
            }
        }

        imProfileMap.put("Tag_Profile_IM_Location", "mars");
        if (paramMap.containsKey("description")) {
            if (paramMap.get("description") != null) {
                imProfileMap.put("Tag_Profile_IM_SelfSignature", paramMap.get("description"));
            }
        }

        TIMFriendshipManager.getInstance().modifySelfProfile(imProfileMap, new TIMCallBack() {
            @Override
            public void onError(int code, String desc) {
                // 错误码 code 和错误描述 desc，可用于定位请求失败原因

                LogUtils.d("TIMFriendshipManager", "modifySelfProfile failed, Error code = " + code +
                        ", desc = " + desc);

                // Recorded only as an event; the updateUserInfo callback depends on the server
                // call alone.
                ChatManager.reportEvent("modify_self_profile_fail", "errorCode:" + code + " errMsg:" + desc);

            }

            @Override
            public void onSuccess() {
                // 成功

                LogUtils.d("TIMFriendshipManager", "modifySelfProfile success");

            }
        });
    }

    /**
     * Loads base info for the uid returned by UserManager.resolveUid. Login and a non-empty
     * resolved uid are required, and a missing one fails at once with -1. The callback receives
     * the base info with a null profile.
     */
    public static void loadUserBaseInfo(String uid, final UserInfoCallback callback) {
        if (!UserManager.isLoggedIn()) {
            if (callback != null) {
                callback.onFailure(-1, "not login");
            }
            return;
        }

        final String uidVal = UserManager.resolveUid(uid);
        if (TextUtils.isEmpty(uidVal)) {
            if (callback != null) {
                callback.onFailure(-1, "uid null");
            }
            return;
        }

        final String myUid = UserManager.getInstance().getCurrentUser().uid;
        String path = String.format(Locale.US, "/user/%s/base/%s", myUid, uidVal);
        String apiUrl = UserManager.buildApiUrl(path);

        ServerApiFactory.getApi().getUserBaseInfo(myUid, uidVal, myUid, apiUrl)
                .enqueue(new ResponseCallback<BaseResponseModel<UserBaseInfo>>() {
                    @Override
                    protected void onSuccess(BaseResponseModel<UserBaseInfo> response) {
                        // When the loaded uid is the signed-in user's, the response replaces the
                        // stored current user. token, ifNewUser and thirdPartType are first copied
                        // from the stored user so the replacement keeps them.
                        if (myUid.equals(uidVal) && UserManager.getInstance().getCurrentUser() != null) {
                            UserBaseInfo curUser = UserManager.getInstance().getCurrentUser();
                            if (response.data != null) {
                                response.data.token = curUser.token;
                                response.data.ifNewUser = curUser.ifNewUser;
                                response.data.thirdPartType = curUser.thirdPartType;
                            }
                            UserManager.getInstance().setCurrentUser(response.data);
                        }

                        if (callback != null) {
                            callback.onSuccess(response.data, null);
                        }
                    }

                    @Override
                    protected void onOtherCode(BaseResponseModel<UserBaseInfo> response) {

                        if (callback != null) {
                            callback.onFailure(response.code, response.message);
                        }

                    }

                    @Override
                    protected void onFail(int errCode, String errMessage) {
                        if (callback != null) {
                            callback.onFailure(errCode, errMessage);
                        }
                    }
                });
    }


    /**
     * Profile counterpart of loadUserBaseInfo, with the same checks and a path that uses profile
     * in place of base; the callback gets a null base info.
     */
    public static void loadUserProfile(String uid, final UserInfoCallback callback) {
        if (!UserManager.isLoggedIn()) {
            if (callback != null) {
                callback.onFailure(-1, "not login");
            }
            return;
        }

        final String uidVal = UserManager.resolveUid(uid);
        if (TextUtils.isEmpty(uidVal)) {
            if (callback != null) {
                callback.onFailure(-1, "uid null");
            }
            return;
        }

        final String myUid = UserManager.getInstance().getCurrentUser().uid;
        String path = String.format(Locale.US, "/user/%s/profile/%s", myUid, uidVal);
        String apiUrl = UserManager.buildApiUrl(path);

        ServerApiFactory.getApi().getUserProfile(myUid, uidVal, myUid, apiUrl)
                .enqueue(new ResponseCallback<BaseResponseModel<UserProfileInfo>>() {
                    @Override
                    protected void onSuccess(BaseResponseModel<UserProfileInfo> response) {
                        // For the user's own profile, uid, description and hometown are taken from
                        // the stored base user before saving, matching what updateUserInfo copies
                        // onto the profile.
                        if (myUid.equals(uidVal) && UserManager.getInstance().getCurrentUser() != null) {
                            if (response.data != null) {
                                UserBaseInfo user = UserManager.getInstance().getCurrentUser();
                                response.data.uid = user.uid;
                                response.data.description = user.description;
                                response.data.hometown = user.hometown;
                            }
                            UserManager.getInstance().saveUserProfile(response.data);
                        }

                        if (callback != null) {
                            callback.onSuccess(null, response.data);
                        }
                    }

                    @Override
                    protected void onOtherCode(BaseResponseModel<UserProfileInfo> response) {

                        if (callback != null) {
                            callback.onFailure(response.code, response.message);
                        }

                    }

                    @Override
                    protected void onFail(int errCode, String errMessage) {
                        if (callback != null) {
                            callback.onFailure(errCode, errMessage);
                        }
                    }
                });
    }

    /**
     * Adds to result only the fields that are set in info and differ from curUser. Unset means
     * null for strings, Long.MIN_VALUE for birthTime, 0 for age, and any gender other than 1 or 2.
     * For example, info with gender 2 and age 0, compared with a stored user of gender 1 and age
     * 25, adds only gender=2, so these sentinel values never reach the server.
     */
    private static void collectBaseChanges(UserBaseInfo info, UserBaseInfo curUser,
                                           HashMap<String, Object> result) {
        if (info.userName != null && !info.userName.equals(curUser.userName)) {
            result.put("userName", info.userName);
        }


        if (info.headImg != null && !info.headImg.equals(curUser.headImg)) {
            result.put("headImg", info.headImg);
        }

        if (info.birthTime != Long.MIN_VALUE && info.birthTime != curUser.birthTime) {
            result.put("birthTime", info.birthTime);
        }

        if (info.age != 0 && info.age != curUser.age) {
            result.put("age", info.age);
        }

        if ((info.gender == 1
                || info.gender == 2)
                && info.gender != curUser.gender) {
            result.put("gender", info.gender);
        }


        if (info.description != null && !info.description.equals(curUser.description)) {
            result.put("description", info.description);
        }

    }


    /**
     * Compares each list by its JSON text rather than by equals, and sends education and work
     * lists whole when they differ. Hobbies are cut down to their selected tags: each category
     * with at least one selected tag is cloned holding only those tags, and categories with none
     * are dropped. For example, a first category with one of three tags selected and a second with
     * none selected give a list of one clone holding one tag. If no tag is selected at all, an
     * empty categoryTags list is still sent.
     */
    private static void collectProfileChanges(UserProfileInfo profile, UserProfileInfo curProfile,
                                              HashMap<String, Object> result) {
        String educations = JsonUtils.toJson(profile.educations);
        String estr = JsonUtils.toJson(curProfile.educations);
        if (!StringUtils.isEmpty(educations) && !educations.equals(estr)) {
            result.put("education", profile.educations);
        }

        String works = JsonUtils.toJson(profile.works);
        String wstr = JsonUtils.toJson(curProfile.works);
        if (!StringUtils.isEmpty(works) && !works.equals(wstr)) {
            result.put("work", profile.works);
        }

        String domains = JsonUtils.toJson(profile.mHobbies);
        String dstr = JsonUtils.toJson(curProfile.mHobbies);
        if (!StringUtils.isEmpty(domains) && !domains.equals(dstr) && profile.mHobbies != null && profile.mHobbies.size() > 0) {
            // Only the selected tags of each hobby category are sent
            List<Hobbies> hobbies = new ArrayList<>();
            List<Hobbies.Tags> tags;
            for (Hobbies item : profile.mHobbies) {
                tags = new ArrayList<>();
                for (Hobbies.Tags tagsEntry : item.mTagsList) {
                    if (tagsEntry.selected) {
                        tags.add(tagsEntry);
                    }
                }

                if (tags.size() > 0) {
                    // The clone's mTagsList is replaced, not the caller's, so the Hobbies passed
                    // in keep their full tag lists.
                    Hobbies newItem = item.clone();
                    newItem.mTagsList = tags;
                    hobbies.add(newItem);
                }
            }

            result.put("categoryTags", hobbies);
        }
    }

    /**
     * Runs the same equality checks as updateUserInfo's early return without sending anything;
     * true means updateUserInfo would go on to collect changes and send a request.
     */
    public static boolean hasUserInfoChanged(UserBaseInfo info, UserProfileInfo profile) {
        UserBaseInfo curUser = UserManager.getInstance().getCurrentUser();
        UserProfileInfo curProfile = UserManager.getInstance().getUserProfile();

        // Check whether user info has changed
        if (info != null && profile != null) {
            if (info.equals(curUser) && profile.equals(curProfile)) {
                return false;
            }
        } else if (info != null) {
            if (info.equals(curUser)) {
                return false;
            }
        } else {
            if (profile.equals(curProfile)) {
                return false;
            }
        }
        return true;
    }


    /**
     * On success onUploaded comes first, then the feed save ends in onFeedSaved or onFailure.
     * Codes set locally are 101 for a missing or empty file, 102 for an empty URL in the reply,
     * 103 for a failed feed save, and 104 for no signed-in user or a network failure.
     */
    public interface FeedUploadCallback {
        void onUploaded(UserPicture picture);

        void onFailure(int errCode, String errMsg);

        void onFeedSaved(PhotoList.Photo photo);
    }


    /**
     * Uses mainPage 1, which is sent as the feed photo's isVisible value.
     */
    public static Call<BaseResponseModel<String>> uploadPicture(String filePath, int type, String videoId,
                                                                int feedType,
                                                                final FeedUploadCallback callback) {
        return uploadPicture(filePath, type, videoId, 1, feedType, callback);
    }

    /**
     * Uploads the file and then saves it as a feed photo. Returns null when no upload request is
     * made: a bad file, no user, or a cache hit. A cached path calls onUploaded at once and still
     * sends a new feed-save request, so the same picture can be saved to the feed again.
     */
    public static Call<BaseResponseModel<String>> uploadPicture(final String filePath, final int type, final String videoId,
                                                                final int mainPage, final int feedType,
                                                                final FeedUploadCallback callback) {
        File file = new File(filePath);
        // Files does not exist or size is 0 bytes
        if (!file.exists() || file.length() <= 0) {
            if (callback != null) {
                callback.onFailure(101, "Upload fail");
            }
            return null;
        }

        if (UserManager.getInstance().getCurrentUser() == null) {
            if (callback != null) {
                callback.onFailure(104, "account null");
            }
            return null;
        }

        if (pictureCache.containsKey(filePath)) {
            if (callback != null) {
                callback.onUploaded(pictureCache.get(filePath));
            }
            saveFeedPicture(pictureCache.get(filePath), mainPage, feedType, callback);
            return null;
        }

        String uid = UserManager.getInstance().getCurrentUser().uid;
        // Unlike the other requests, this path is not passed through buildApiUrl; it is signed
        // with UserManager.signUrl.
        String path = String.format("/v-upload/%s/%s/file", "v1", uid);
        RequestBody body = TransferManager.createUploadBody(filePath);

        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
        multipartBuilder.setType(MultipartBody.FORM);
        multipartBuilder.addFormDataPart("file", file.getName(), body);

        Call<BaseResponseModel<String>> uploadCall = ServerApiFactory.getApi()
                .uploadFile(uid, type, videoId, multipartBuilder.build().parts(), uid, UserManager.signUrl(path));

        uploadCall.enqueue(new ResponseCallback<BaseResponseModel<String>>() {
            @Override
            protected void onSuccess(BaseResponseModel<String> response) {
                if (StringUtils.isEmpty(response.data)) {
                    if (callback != null) {
                        callback.onFailure(102, "Upload fail");
                    }
                } else {
                    // Success
                    UserPicture item = new UserPicture();
                    item.setUrl(response.data);
                    BitmapFactory.Options op = new BitmapFactory.Options();
                    // Decoding the local file fills outWidth and outHeight; if the file can't be
                    // decoded both are -1, and those values are stored and sent.
                    BitmapFactory.decodeFile(filePath, op);
                    item.setHeight(op.outHeight);
                    item.setWidth(op.outWidth);
                    // Cached only after a non-empty URL comes back, so a failed upload of the same
                    // path is tried again next time.
                    pictureCache.put(filePath, item);

                    if (callback != null) {
                        callback.onUploaded(item);
                    }
                    saveFeedPicture(item, mainPage, feedType, callback);
                }
            }

            @Override
            protected void onOtherCode(BaseResponseModel<String> response) {

                if (callback != null) {
                    callback.onFailure(response.code, "Upload fail");
                    // For code 301 the callback gets two failures: first the generic one with code
                    // 301, then one with the message need login.
                    if (response.code == 301) {
                        callback.onFailure(301, "need login");
                    }
                }

            }

            @Override
            protected void onFail(int errCode, String errMessage) {
                if (callback != null) {
                    // Any transport failure is reported as 104, and the original code and message
                    // are not passed on.
                    callback.onFailure(104, "network unvaild");
                }
            }
        });

        return uploadCall;
    }

    /**
     * @param picture picture info
     */
    private static void saveFeedPicture(final UserPicture picture, int mainPage,
                                        int feedType,
                                        final FeedUploadCallback callback) {

        // Sends a one-element list describing the picture, with mainPage as isVisible and feedType
        // as type. It relies on a signed-in user, which uploadPicture checks before reaching here.
        final String uid = UserManager.getInstance().getCurrentUser().uid;
        String path = String.format(Locale.US, "/user/%s/feed/save", uid);
        String apiUrl = UserManager.buildApiUrl(path);

        HashMap<String, Object> param = new HashMap<>();
        param.put("url", picture.getUrl());
        param.put("height", picture.getHeight());
        param.put("width", picture.getWidth());
        param.put("uid", uid);
        param.put("type", feedType);
        param.put("isVisible", mainPage);

        ArrayList<HashMap<String, Object>> list = new ArrayList<>();
        list.add(param);

        ServerApiFactory.getApi().saveFeedPhotos(uid, list, uid, apiUrl).
                enqueue(new ResponseCallback<BaseResponseModel<List<PhotoList.Photo>>>() {
                    @Override
                    protected void onSuccess(BaseResponseModel<List<PhotoList.Photo>> response) {
                        // The feed has been updated
                        if (response.code == 200) {
                            // Only on code 200 does the uploaded URL become the stored user's
                            // firstImage; setCurrentUser is then called with that same object so
                            // the change is stored through UserManager. onFeedSaved receives the
                            // first photo of the reply, matching the single entry sent.
                            UserManager.getInstance().getCurrentUser().firstImage = picture.getUrl();
                            UserManager.getInstance().setCurrentUser(
                                    UserManager.getInstance().getCurrentUser());

                            if (callback != null) {
                                callback.onFeedSaved(response.data.get(0));
                            }
                        } else {
                            if (callback != null) {
                                // A success callback carrying any other code still counts as a
                                // failed save and reports 103.
                                callback.onFailure(103, "update feed fail");
                            }
                        }
                    }

                    @Override
                    protected void onOtherCode(BaseResponseModel<List<PhotoList.Photo>> response) {

                        if (callback != null) {
                            callback.onFailure(response.code, "update feed fail");
                        }

                    }

                    @Override
                    protected void onFail(int errCode, String errMessage) {
                        if (callback != null) {
                            callback.onFailure(103, "update feed fail");
                        }
                    }
                });
    }

    /**
     * Loads the total number of likes received.
     *
     * @param uid uid
     */
    public static void loadTotalLikedNum(String uid, final LikeCountCallback callback) {
        // uid goes into the parameter map only when it is non-empty, while the path always
        // includes it. The server's string is parsed to an int and stored as the received-like
        // count, and the callback gets the value read back from UserManager.
        HashMap<String, Object> map = new HashMap<>();
        if (!TextUtils.isEmpty(uid)) {
            map.put("uid", uid);
        }
        String path = String.format(Locale.ENGLISH, "/sns/%s/total/likednum", uid);
        String apiUrl = UserManager.buildApiUrl(path);
        ServerApiFactory.getApi().getTotalLikedCount(uid, map, uid, apiUrl).enqueue(new ResponseCallback<BaseResponseModel<String>>() {
            @Override
            protected void onSuccess(BaseResponseModel<String> response) {
                int count = NumberUtils.parseInt(response.data);
                UserManager.getInstance().setReceiveLikeCount(count);
                if (callback != null) {
                    callback.onSuccess(UserManager.getInstance().getReceiveLikeCount());
                }
            }

            @Override
            protected void onOtherCode(BaseResponseModel<String> response) {

                if (callback != null) {
                    // Codes that isAccountException flags go to onAccountException instead of
                    // onFailure, for server codes and transport errors alike.
                    if (isAccountException(response.code)) {
                        callback.onAccountException();
                    } else {
                        callback.onFailure(response.code);
                    }
                }

            }

            @Override
            protected void onFail(int errCode, String errMessage) {
                if (callback != null) {
                    if (isAccountException(errCode)) {
                        callback.onAccountException();
                    } else {
                        callback.onFailure(errCode);
                    }
                }
            }
        });
    }

    /**
     * Shared by both like-count loaders; at most one method is called per finished request, and
     * loadLikedCount calls none when its context is destroyed.
     */
    public interface LikeCountCallback {

        void onSuccess(int likeCount);

        void onFailure(int errCode);

        void onAccountException();
    }

    /**
     * Loads the unread liked count for the gender chosen in the user settings.
     */
    public static void loadLikedCount(final Context context, String uid, final LikeCountCallback callback) {
        // Asks only for unread likes and then picks the count that matches the user's showMeGender
        // setting.
        HashMap<String, Object> map = new HashMap<>();
        if (!TextUtils.isEmpty(uid)) {
            map.put("uid", uid);
        }
        map.put("unread", true);

        String path = String.format(Locale.ENGLISH, "/sns/%s/likednum", uid);
        String apiUrl = UserManager.buildApiUrl(path);
        ServerApiFactory.getApi().getLikedCount(uid, map, uid, apiUrl).
                enqueue(new ResponseCallback<BaseResponseModel<GenderCounts>>() {
                    @Override
                    protected void onSuccess(BaseResponseModel<GenderCounts> response) {
                        // A destroyed context ends the handler before preferences are read, so no
                        // count is stored and no callback is made.
                        if (AppUtils.isContextDestroyed(context)) {
                            return;
                        }

                        int showMeGender = ChallengePrefs.getUserSettingConfig(context).showMeGender;
                        int count;
                        // 1 selects the male count, 2 the female count, and any other value the
                        // sum of all three; for example, male 3, female 5 and other 1 with setting
                        // 0 give 9.
                        switch (showMeGender) {
                            case 1:
                                count = response.data.maleCount;
                                break;
                            case 2:
                                count = response.data.femaleCount;
                                break;
                            default:
                                count = response.data.maleCount + response.data.femaleCount + response.data.otherCount;
                                break;
                        }
                        // This unread count is stored as the super-like count, not the
                        // received-like count that loadTotalLikedNum sets.
                        UserManager.getInstance().setSuperLikeCount(count);
                        if (callback != null) {
                            callback.onSuccess(count);
                        }
                    }

                    @Override
                    protected void onOtherCode(BaseResponseModel<GenderCounts> response) {

                        if (callback != null) {
                            if (isAccountException(response.code)) {
                                callback.onAccountException();
                            } else {
                                callback.onFailure(response.code);
                            }
                        }

                    }

                    @Override
                    protected void onFail(int errCode, String errMessage) {
                        if (callback != null) {
                            if (isAccountException(errCode)) {
                                callback.onAccountException();
                            } else {
                                callback.onFailure(errCode);
                            }
                        }
                    }
                });
    }
}
