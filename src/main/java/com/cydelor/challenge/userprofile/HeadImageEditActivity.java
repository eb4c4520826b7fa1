/*
 * Shows a head image and lets the user replace it, either from the gallery or, in the snap
 * package, with a camera shot, then uploads the new image. On start the image comes from the
 * imagePath extra or else from the user's firstImage; it is downloaded to a local file and loaded
 * with Glide. Picking a local image sets imageChanged, which stops a late download from
 * overwriting the pick and tells submitProfile to upload. Without a change, continue just finishes
 * with RESULT_OK. Permission prompts, picker request codes and the upload's error codes are all
 * handled in this class.
 */
package com.cydelor.challenge.userprofile;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydelor.challenge.R;
import com.cydelor.challenge.ChallengeSdk;
import com.cydelor.challenge.base.BaseActivity;
import com.cydelor.challenge.bean.PhotoList;
import com.cydelor.challenge.bean.UserPicture;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.server.UserService;
import com.cydelor.challenge.user.UserBaseInfo;
import com.cydelor.challenge.util.AppUtils;
import com.cydelor.challenge.util.DialogUtils;
import com.cydelor.challenge.util.FileUtils;
import com.cydelor.challenge.util.MediaUtils;
import com.cydelor.challenge.util.PackageHelper;
import com.cydelor.challenge.util.PermissionUtils;
import com.cydelor.common.utils.bitmap.BitmapUtils;
import com.cydelor.common.utils.glide.GlideBitmapLoader;
import com.cydelor.login.LoginManager2;
import com.cydelor.login.server.LoginResultModel;
import com.cydelor.login.thirdLogin.LoginCallback;
import com.cydelor.login.thirdLogin.UserInfoFromThirdPart;

import java.util.HashMap;
import java.util.Map;

public class HeadImageEditActivity extends BaseActivity {

    /**
     * Local path of the image to show or upload. It starts as the imagePath extra and is replaced
     * either by the downloaded file or by a newly cached local pick.
     */
    private String imagePath;
    /**
     * Sticker id sent with the upload. It comes from the starting intent and is overwritten by a
     * camera result.
     */
    private String stickerId;
    /**
     * True only after a local image has been picked and cached. It decides whether continue
     * uploads, and it keeps a late download from replacing the pick.
     */
    private boolean imageChanged;

    private UserBaseInfo userInfo;

    private View placeholderView;
    private View coverView;
    private ImageView headImage;

    private TextView continueButton;

    private Dialog loadingDialog;

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_headimage_edit);

        Intent starter = getIntent();
        imagePath = starter.getStringExtra("imagePath");
        stickerId = starter.getStringExtra("sticker_id");
        UserBaseInfo userBaseInfo = UserManager.getInstance().getCurrentUser();
        if (null!= userBaseInfo){
            // Edits such as the new firstImage go to this clone, and isValidIntent depends on it
            // having been set here.
            userInfo = userBaseInfo.clone();
        }
    }

    @Override
    protected boolean isValidIntent() {
        return (userInfo != null);
    }

    @Override
    protected void initViews() {
        if (isMarshmallowOrLater()) {
            applyTopPadding(findViewById(R.id.ll_title_bar));
        }
        findViewById(R.id.iv_title_bar_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ((TextView) findViewById(R.id.tv_title_bar_center)).setText(R.string.sc_text_complete_profile);
        findViewById(R.id.iv_title_bar_right).setVisibility(View.GONE);

        TextView contentTitle = findViewById(R.id.tv_content_title);

        placeholderView = findViewById(R.id.iv_head_image_null);
        coverView = findViewById(R.id.view_head_image_cover_add);
        headImage = findViewById(R.id.iv_head_image);
        ImageView headImageAdd = findViewById(R.id.iv_headimage_add);
        TextView contentDesc = findViewById(R.id.tv_content_description);
        continueButton = findViewById(R.id.tv_continue);

        // One non-cancelable loading dialog is created up front and reused for the upload.
        loadingDialog = DialogUtils.createBaseDialog(this);
        loadingDialog.setCancelable(false);

        if (PackageHelper.isSnapPackage()) {
            contentTitle.setText(R.string.snap_chat_soulmate_connection_upload_photo_so_lucky);
            contentDesc.setText(R.string.snap_chat_soulmate_connection_upload_photo_upload_your_photo);
            continueButton.setText(R.string.snap_chat_soulmate_connection_upload_photo_done);
        } else {
            contentTitle.setText(R.string.sc_text_complete_profile_best_selfie_is);
            contentDesc.setText(R.string.sc_text_complete_profile_best_selfie_is_upload);
            continueButton.setText(R.string.sc_text_complete_profile_done);
        }

        // A non-empty imagePath extra takes precedence over the stored firstImage. With neither,
        // only the placeholder shows and continue stays disabled until a photo is picked.
        String showImagePath =  !TextUtils.isEmpty(imagePath) ? imagePath : userInfo.firstImage;
        if (TextUtils.isEmpty(showImagePath)) {
            placeholderView.setVisibility(View.VISIBLE);
            coverView.setVisibility(View.GONE);
            continueButton.setEnabled(false);
        } else {
            placeholderView.setVisibility(View.GONE);
            coverView.setVisibility(View.VISIBLE);
            // A default bitmap fills the view while the remote image is fetched.
            headImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.sc_image_default_place_hold_432));
            MediaUtils.downloadImageFile(this, showImagePath, new MediaUtils.FileCallback() {
                @Override
                public void onResult(boolean success, final String result) {
                    if (AppUtils.isActivityDestroyed(HeadImageEditActivity.this)) {
                        return;
                    }
                    // A failed download is ignored, and so is one that finishes after the user has
                    // already picked a new image, so the pick is kept.
                    if (success && !imageChanged) {
                        imagePath = result;
                        GlideBitmapLoader.of((Context) HeadImageEditActivity.this).setUrl(imagePath).setCallback(new GlideBitmapLoader.LoadCallback() {
                            @Override
                            public void onResourceReady(Bitmap resource, String url) {
                                // Only the bitmap for the current imagePath is applied. A load
                                // started for an older path is dropped once imagePath has changed.
                                if (imagePath.equals(url)) {
                                    if (resource != null) {
                                        headImage.setImageBitmap(resource);
                                        // Continue is enabled only once the image is on screen,
                                        // and a load failure disables it again.
                                        continueButton.setEnabled(true);
                                    }
                                }
                            }

                            @Override
                            public void onLoadFailed() {
                                continueButton.setEnabled(false);
                            }
                        }).load();
                    }
                }
            });
        }

        placeholderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choosePhoto();
            }
        });
        headImageAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choosePhoto();
            }
        });
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click is logged before the fast-click check, so taps that are dropped are
                // still counted.
                ChallengeSdk.trackEventWithExtras("profile_preview_click", "button", "done");
                // Returns without submitting whenever isFastClick() is true.
                if (isFastClick())
                    return;
                submitProfile();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The show event is logged on every resume, not only on first display.
        ChallengeSdk.trackEvent("profile_preview_show");
    }

    @Override
    protected void initData() {
    }

    private void choosePhoto() {
        // The snap package takes a camera shot and needs the CAMERA permission, under request code
        // 8194. Other packages pick from the gallery and need storage write access, under 8193.
        if (PackageHelper.isSnapPackage()) {
            if (!PermissionUtils.checkPermission(this, Manifest.permission.CAMERA)) {
                showPermissionDialog(getString(R.string.sc_request_permission_photos), Manifest.permission.CAMERA, 8194);
                return;
            }
            openCamera();
        } else {
            if (!PermissionUtils.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.sc_dialog_request_permission_storage), Manifest.permission.WRITE_EXTERNAL_STORAGE, 8193);
                return;
            }
            openGallery();
        }
    }

    /**
     * Explains the permission before the system prompt. Deny closes the dialog without asking,
     * while allow requests the permission under the given code. The dialog cannot be cancelled.
     */
    private void showPermissionDialog(String message, final String permission, final int requestCode) {
        Dialog dialog = DialogUtils.showAlertDialog(this,
            getString(R.string.sc_dialog_request_permission_title),
            message,
            getString(R.string.sc_dialog_request_permission_button_deny),
            getString(R.string.sc_dialog_request_permission_button_allow),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // nothing to do
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    PermissionUtils.requestPermission(HeadImageEditActivity.this, permission, requestCode);
                }
            });
        dialog.setCancelable(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // storage
            case 8193:
                // An empty grantResults, as when the request is interrupted, is treated like a
                // denial and nothing opens.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openGallery();
                }
                break;
            // camera
            case 8194:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCamera();
                }
                break;
            default:
        }
    }

    private void openGallery() {
        // 4098 and 4099 are the request codes that onActivityResult matches for the gallery and
        // the camera.
        AppUtils.pickImage(HeadImageEditActivity.this, 4098);
    }

    private void openCamera() {
        ChallengeSdk.openProfileCamera(HeadImageEditActivity.this, 4099);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The back click is logged after the activity has started finishing.
        ChallengeSdk.trackEventWithExtras("profile_preview_click", "button", "back");
    }

    @Override
    protected void onDestroy() {
        DialogUtils.dismissQuietly(loadingDialog);
        super.onDestroy();
    }

    private void submitProfile() {
        // With no new local image there is nothing to upload, so the screen finishes with
        // RESULT_OK and the existing image stays.
        if (imageChanged) {
            uploadHeadImage();
        } else {
            setResult(RESULT_OK);
            finishWithoutAnimation();
        }
    }

    private void uploadHeadImage() {
        // Stops before the dialog opens when isNetworkAvailableOrToast() is false.
        if (!isNetworkAvailableOrToast()) {
            return;
        }
        // The dialog and the disabled button block a second upload until onFeedSaved or onFailure
        // runs.
        loadingDialog.show();
        continueButton.setEnabled(false);
        UserService.uploadPicture(imagePath, 3, stickerId, 0, new UserService.FeedUploadCallback() {
            @Override
            public void onUploaded(UserPicture picture) {
            }

            @Override
            public void onFeedSaved(PhotoList.Photo photo) {
                // Completion is handled here rather than in onUploaded, which does nothing. The
                // saved photo's URL becomes the clone's firstImage.
                if (isFinishing()) {
                    return;
                }
                continueButton.setEnabled(true);
                DialogUtils.dismissQuietly(loadingDialog);
                // Clearing imageChanged means a later continue would not upload the same image
                // again.
                imageChanged = false;
                userInfo.firstImage = photo.mUrl;
                showToast(R.string.snap_save_success);
                setResult(RESULT_OK);
                finishWithoutAnimation();
                Map<String, String> extra = new HashMap<>();
                extra.put("complete_profile_type", "complete_profile_avatar");
                ChallengeSdk.trackEventMap("event_id_complete_profile_end", extra);
            }

            @Override
            public void onFailure(int code, String error) {
                if (isFinishing()) {
                    return;
                }
                continueButton.setEnabled(true);
                DialogUtils.dismissQuietly(loadingDialog);
                // Codes 101 and 102 get their own messages, 301 also starts a relogin, and every
                // other code shows the generic failure.
                switch (code) {
                    case 101:
                        showToast(R.string.sc_toast_feedback_pictures_do_not_exist);
                        break;
                    case 102:
                        showToast(R.string.sc_toast_feedback_upload_failed);
                        break;
                    // invalid token
                    case 301:
                        showToast(R.string.text_token_invalid);
                        relogin();
                        break;
                    default:
                        showToast(R.string.sc_toast_feedback_submit_failed);
                        break;
                }
            }
        });
    }

    // Token失效，需要重新登录以获取Token。
    private void relogin() {
        // Runs only while a current user exists. That user's login model is checked for token
        // expiry with the detected package type. Only a successful login is passed on to
        // UserManager.onLogin, and the other outcomes are ignored.
        UserBaseInfo info = UserManager.getInstance().getCurrentUser();
        if (info != null) {
            new LoginManager2(this, new LoginCallback() {
                @Override
                public void onLoginSuccess(LoginResultModel loginResultModel, boolean b) {
                    UserManager.getInstance().onLogin(loginResultModel);
                }
                @Override
                public void onUserInfo(UserInfoFromThirdPart userInfo) {}
                @Override
                public void onCancel() {}
                @Override
                public void onError(int code, String error) {}
            }).checkTokenExpire(info.toLoginModel(), PackageHelper.detectPackageType());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 4098) { // 相册选取
            // Cancelled results and a null Intent are ignored, leaving the current image
            // unchanged.
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    showLocalImage(FileUtils.getPathFromUri(HeadImageEditActivity.this, data.getData()));
                }
            }
        } else if (requestCode == 4099) { // 拍照
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    // Only a camera result replaces stickerId; a gallery pick keeps whatever id
                    // was set before.
                    stickerId = data.getStringExtra("sticker_id");
                    showLocalImage(FileUtils.getPathFromUri(HeadImageEditActivity.this, data.getData()));
                }
            }
        }
    }

    private void showLocalImage(final String path) {
        if (TextUtils.isEmpty(path)) {
            showToast(R.string.sc_toast_feedback_pictures_do_not_exist);
            return;
        }
        // The placeholder is hidden before decoding, so it stays hidden even if caching then
        // fails.
        placeholderView.setVisibility(View.GONE);
        coverView.setVisibility(View.VISIBLE);

        // The file is decoded with 960 by 960 passed as its size bounds and re-saved as a JPEG in
        // the cache. That cached copy is what gets shown and uploaded.
        Bitmap bitmap = BitmapUtils.decodeFile(path, 960, 960);
        String newPath = MediaUtils.saveJpegToCache(bitmap);
        if (TextUtils.isEmpty(newPath)) {
            showToast(R.string.sc_toast_feedback_pictures_do_not_exist);
            return;
        }

        // State changes only after a successful save. Setting imageChanged and imagePath makes any
        // pending download or Glide callback for the old image skip its result.
        imageChanged = true;
        imagePath = newPath;
        headImage.setImageBitmap(bitmap);
        continueButton.setEnabled(true);
    }
}
