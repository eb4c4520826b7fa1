/*
 * Lets the user crop an image to a fixed aspect ratio and returns the path of the saved crop.
 * onCreate decodes the source image, and onCropReady either puts it into the crop view or closes
 * the page if decoding failed. Confirming crops and saves on a background thread, using ImageUtil
 * and falling back to MediaUtils when a native library fails to link, then finishes on the UI
 * thread. Layout callbacks from the event bus place the tips text below the crop frame.
 */
package com.cydelor.challenge.userprofile;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydelor.challenge.R;
import com.cydelor.challenge.util.AppUtils;
import com.cydelor.challenge.util.MediaUtils;
import com.cydelor.challenge.util.event.EventBusManager;
import com.cydelor.challenge.widget.CropImageViewDisposable;
import com.cydelor.common.utils.bitmap.BitmapUtils;
import com.cydelor.editor.BaseCropActivity;
import com.cydelor.editor.util.ImageUtil;

/**
 * 裁剪页面的控制
 */

public class SweetChatCropActivity extends BaseCropActivity implements EventBusManager.LayoutListener {

    private CropImageViewDisposable cropView;

    private TextView tipsView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sc_activity_chat_fixed_crop);

        cropView = findViewById(R.id.civ_crop_view);
        // The aspect ratio, source URI, size limits, format and quality are not declared here and
        // come from BaseCropActivity.
        cropView.setAspectRatio(aspectRatioX, aspectRatioY);
        if (sourceUri != null) {
            // Decoded within maxWidth and maxHeight; without a source URI neither decoding nor
            // onCropReady runs.
            croppedBitmap = BitmapUtils.decodeBitmap(sourceUri, getApplicationContext(), maxWidth, maxHeight);
            onCropReady();
        }

        findViewById(R.id.tv_crop_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSureClick();
            }
        });

        tipsView = findViewById(R.id.tv_crop_tips);
        reRegisterEventBus();
    }


    private void reRegisterEventBus() {
        // Any earlier registration is removed first. Full screen is applied between
        // unregistering and registering again.
        if (EventBusManager.getInstance().isRegistered(this)) {
            EventBusManager.getInstance().unregister(this);
        }
        AppUtils.setStatusBarVisible(this, false);
        EventBusManager.getInstance().register(this, this);
    }

    @Override
    protected void onDestroy() {
        // Stops the bus from calling onLayoutChanged once the page is gone.
        EventBusManager.getInstance().unregister(this);
        super.onDestroy();
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The hide-navigation flags are added to the existing flags each time the window gains
        // focus, so navigation is hidden again after focus returns.
        if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                    | AppUtils.getHideNavigationFlags());
        }
    }

    //当Crop准备好之后加载图片
    @Override
    protected void onCropReady() {
        // A null or recycled bitmap ends the page instead of showing an empty crop view.
        if (croppedBitmap != null && !croppedBitmap.isRecycled()) {
            cropView.setImageBitmap(croppedBitmap);
        } else {
            finish();
        }
    }

    //当点击取消按钮的执行函数
    public void onCancelClick(View view) {
        super.onCancleClick(view);
    }

    //确认裁剪，在子线程中保存结果后关闭页面
    private void onSureClick() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Declared outside the try so the catch branch can use it.
                Bitmap cropBitmap = null;
                try {
                    RectF rect = cropView.getCropRect();
                    Bitmap nativeCropBitmap = null;
                    // With no crop rect nothing is cropped and no result is set, but the page
                    // still closes.
                    if (rect != null) {
                        nativeCropBitmap = ImageUtil.cropBitmap(croppedBitmap, rect);
                    }

                    if ((nativeCropBitmap != null) && (!nativeCropBitmap.isRecycled())) {
                        // The saved file path, not the bitmap, goes back under "crop_bitmap_key".
                        String bitmapFile = ImageUtil.saveBitmap(getApplicationContext(), nativeCropBitmap,
                                compressFormat, quality);
                        Intent intent = new Intent();
                        intent.putExtra("crop_bitmap_key", bitmapFile);
                        setResult(RESULT_OK, intent);
                    }
                } catch (UnsatisfiedLinkError err) {
                    // 原生库不可用时改用Java实现裁剪和保存
                    RectF rect = cropView.getCropRect();
                    if (rect != null) {
                        // Same crop and save steps through MediaUtils when ImageUtil could not
                        // link.
                        cropBitmap = MediaUtils.cropBitmap(croppedBitmap, rect);
                    }
                    if (cropBitmap != null && !cropBitmap.isRecycled()) {
                        String bitmapFile = MediaUtils.saveBitmapToCache(getApplicationContext(), cropBitmap,
                                compressFormat, quality);
                        Intent intent = new Intent();
                        intent.putExtra("crop_bitmap_key", bitmapFile);
                        setResult(RESULT_OK, intent);
                    }
                }
                // finish runs on the UI thread whether or not a result was set, so a failed crop
                // returns the default canceled result.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
        }).start();
    }

    @Override
    public void onLayoutChanged(boolean isVisible, Rect frameRect, Rect keyboardRect) {
        // The tips sit just below the crop frame. For example, a frame whose bottom is at 900px
        // gives a 900px top margin.
        if (isVisible && frameRect != null) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) tipsView.getLayoutParams();
            params.topMargin = frameRect.bottom;
            tipsView.setLayoutParams(params);
        }
    }
}
