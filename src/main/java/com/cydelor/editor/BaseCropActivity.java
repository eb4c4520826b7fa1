/*
 * Base Activity for cropping that reads crop settings from its Intent and opens an image picker
 * when no image Uri came with it. The picked image is decoded within maxWidth by maxHeight into
 * croppedBitmap and handed to the subclass through onCropReady. Both bitmaps are recycled in
 * onDestroy, and opening and closing other screens uses slide animations looked up by name.
 */
package com.cydelor.editor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.cydelor.common.utils.BuildUtils;
import com.cydelor.common.utils.bitmap.BitmapUtils;

public abstract class BaseCropActivity extends Activity {

    protected final int cropMode = 1;

    protected Uri sourceUri;

    protected Bitmap croppedBitmap = null;

    protected Bitmap sourceBitmap = null;

    protected int aspectRatioX;

    protected int aspectRatioY;

    protected int quality;

    protected int maxWidth;

    protected int maxHeight;

    protected int minWidth = 200;

    protected int minHeight = 200;

    protected String compressFormat;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each extra falls back to its default when absent; compressFormat stays null if not
        // given.
        this.sourceUri = getIntent().getData();
        this.aspectRatioX = getIntent().getIntExtra("aspectRatioX", 1);
        this.aspectRatioY = getIntent().getIntExtra("aspectRatioY", 1);
        this.quality = getIntent().getIntExtra("quality", 75);
        this.maxWidth = getIntent().getIntExtra("maxWidth", 1024);
        this.maxHeight = getIntent().getIntExtra("maxHeight", 1024);
        this.minWidth = getIntent().getIntExtra("minWidth", 200);
        this.minHeight = getIntent().getIntExtra("minHeight", 200);
        this.compressFormat = getIntent().getStringExtra("compressFormat");
        if (sourceUri == null) {
            pickImage();
        }
    }

    private void pickImage() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_PICK);
        intent.setType("image/*");
        // The app's own picker is asked first; if none resolves, the package is cleared so any app
        // may answer, and with none at all the activity finishes.
        intent.setPackage(this.getPackageName());
        if (intent.resolveActivity(getPackageManager()) == null) {
            intent.setPackage(null);
        }
        if (intent.resolveActivity(getPackageManager()) == null) {
            BuildUtils.check(false);
            this.finish();
        } else {
            // Request code 1 is the one onActivityResult accepts.
            startActivityForResult(intent, 1);
        }
    }

    /**
     * 以下方法是layout前端确认取消按钮点击回调到后，进行的内部处理
     */
    public void onCancleClick(View view) {
        // Once an image is set, from the Intent or a finished pick, cancel closes the screen;
        // before that it reopens the picker.
        if (sourceUri != null) {
            finish();
        } else {
            pickImage();
        }
    }

    /**
     * 准备crop的图片
     */
    protected abstract void onCropReady();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick, another request code or missing data finishes the activity.
        if (requestCode != 1 || resultCode != RESULT_OK || data == null) {
            finish();
        } else {
            sourceUri = data.getData();
            // Decoded from the new sourceUri within maxWidth by maxHeight before the subclass is
            // told the crop is ready.
            croppedBitmap = BitmapUtils.decodeBitmap(sourceUri, getApplicationContext(), maxWidth, maxHeight);
            onCropReady();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Both bitmaps are recycled and dropped so subclasses must not use them after onDestroy.
        if (croppedBitmap != null && !croppedBitmap.isRecycled()) {
            croppedBitmap.recycle();
            croppedBitmap = null;
        }
        if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
            sourceBitmap.recycle();
            sourceBitmap = null;
        }
        super.onDestroy();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        // getIdentifier returns 0 for a missing animation name, and 0 here means no animation for
        // that side.
        overridePendingTransition(
                getResources().getIdentifier("slide_in", "anim", getPackageName()),
                getResources().getIdentifier("slide_out", "anim", getPackageName())
        );
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(
                getResources().getIdentifier("slide_in_back", "anim", getPackageName()),
                getResources().getIdentifier("slide_out_back", "anim", getPackageName())
        );
    }
}
