/*
 * Shows one network image full screen, closes on an image tap or back, and saves the image to the
 * gallery on request. A save click logs an event, keeps the URL in mPendingUrl and stops when
 * checkNetworkAndToast returns true. Without write-storage permission it shows an explanation
 * dialog whose confirm button asks for that permission with request code 1. The permission result
 * for code 1 saves mPendingUrl when granted, so the URL must be stored before the permission round
 * trip. Opening and finish play a paired enter and exit animation.
 */
package com.cydelor.challenge.push.im.emoji;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.cydelor.challenge.ChallengeSdk;
import com.cydelor.challenge.R;
import com.cydelor.challenge.base.BaseActivity;
import com.cydelor.challenge.base.BaseActivityInfo;
import com.cydelor.challenge.util.AppUtils;
import com.cydelor.challenge.util.ChatTimeUtils;
import com.cydelor.challenge.util.DialogUtils;
import com.cydelor.challenge.util.MediaUtils;
import com.cydelor.challenge.util.PermissionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 网络图片的预览或保存
 */
public class NetworkImagePreviewActivity extends BaseActivity<NetworkImagePreviewActivity.ActivityBundleInfo> {

    private List<String> mImageUrls;
    private ViewPager mViewPager;
    private ImagePreviewAdapter mAdapter;
    /**
     * URL of the last save request, null until a save is clicked; it is read again after the
     * permission result.
     */
    private String mPendingUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Made before super.onCreate so it exists before any base-class setup that reaches
        // initViews.
        mImageUrls = new ArrayList<>();
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.anim_dialog_enter, 0);
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.sc_activity_network_image_preview);
        AppUtils.setLightStatusBar(this);
    }

    @Override
    protected void initViews() {
        mImageUrls.add(activityInfo.imageUrl);
        mViewPager = findViewById(R.id.vp_img_preview_container);
        mViewPager.setOffscreenPageLimit(2);
        // The last argument is 1 here, where ImagePreviewActivity passes 0; bindListeners sets the
        // listener on this adapter.
        mAdapter = new ImagePreviewAdapter(this, mImageUrls, 1);
        mViewPager.setAdapter(mAdapter);
        bindListeners();
    }

    @Override
    protected boolean isStatusBarPadded() {
        return false;
    }

    private void bindListeners() {
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        mAdapter.setListener(new ImagePreviewAdapter.PreviewActionListener() {
            // Both an image tap and the back action go through finish, which plays the exit
            // animation.
            @Override
            public void onImageClick(View v) {
                finish();
            }

            @Override
            public void onSaveClick(String imgUrl) {
                ChallengeSdk.trackEvent("social_chat_photo_full_download_click");
                mPendingUrl = imgUrl;
                if (ChatTimeUtils.checkNetworkAndToast(NetworkImagePreviewActivity.this)) {
                    return;
                }
                // When permission is missing, saving resumes only from onRequestPermissionsResult,
                // not here.
                if (!PermissionUtils.checkPermission(NetworkImagePreviewActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    requestStoragePermission();
                    return;
                }
                saveImage(mPendingUrl);
            }

            @Override
            public void onBackPressed() {
                finish();
            }
        });
    }

    private void saveImage(String url) {
        // The callback only chooses between a success toast and a failure toast.
        MediaUtils.downloadToGallery(this, url, new MediaUtils.FileCallback() {
            @Override
            public void onResult(boolean success, String filePath) {
                if (success) {
                    showToast(R.string.sc_text_chat_message_successfully_saved);
                } else {
                    showToast(R.string.sc_text_chat_message_save_failed);
                }
            }
        });
    }

    private void requestStoragePermission() {
        DialogUtils.showPermissionRequestDialog(this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // cancel 不额外处理
            }
        }, new DialogInterface.OnClickListener() {
            // Request code 1 must match the check in onRequestPermissionsResult.
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PermissionUtils.requestPermission(NetworkImagePreviewActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 1);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            // Only the first result is read, since one permission is asked for; a denial shows
            // nothing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveImage(mPendingUrl);
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The exit animation is set after super.finish, pairing with the enter animation set in
        // onCreate.
        overridePendingTransition(0, R.anim.anim_dialog_exit);
    }

    @Override
    protected void initData() {

    }

    public static class ActivityBundleInfo extends BaseActivityInfo {
        private static final long serialVersionUID = 1L;

        public String imageUrl = "";
    }
}
