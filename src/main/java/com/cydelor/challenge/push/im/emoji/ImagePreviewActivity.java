/*
 * Previews one image whose URL comes in the activity bundle, with a back button and a send button.
 * Send returns the URL of the page in view to the caller as the extra_image_path extra with
 * RESULT_OK, then closes. Back goes through onBackPressed. A page-change listener keeps the page
 * index in currentIndex.
 */
package com.cydelor.challenge.push.im.emoji;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.cydelor.challenge.R;
import com.cydelor.challenge.base.BaseActivity;
import com.cydelor.challenge.base.BaseActivityInfo;

import java.util.ArrayList;
import java.util.List;

public class ImagePreviewActivity extends BaseActivity<ImagePreviewActivity.ActivityBundleInfo> {
    private ImageView backButton;
    private TextView sendButton;

    private List<String> imageUrls;

    private int currentIndex = 0;
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The list is made before super.onCreate so it exists before any base-class setup that
        // reaches initViews.
        imageUrls = new ArrayList<>();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_image_preview);
    }

    @Override
    protected void initViews() {
        // The list holds just this URL, or an empty string if none was set, so currentIndex stays
        // 0.
        imageUrls.add(activityInfo.imageUrl);
        if (isMarshmallowOrLater()) {
            applyTopPadding(findViewById(R.id.ll_title_bar));
        }

        backButton = findViewById(R.id.iv_title_bar_left);
        sendButton = findViewById(R.id.tv_title_bar_right);
        sendButton.setText(getString(R.string.sc_text_chat_album_preview_button_send));
        viewPager = findViewById(R.id.vp_img_preview_container);
        // Keeps up to two pages on each side of the current one attached.
        viewPager.setOffscreenPageLimit(2);
        // The last argument is 0 here, while NetworkImagePreviewActivity passes 1.
        ImagePreviewAdapter adapter = new ImagePreviewAdapter(this, imageUrls, 0);
        viewPager.setAdapter(adapter);
        bindListeners();
    }

    private void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImagePreviewActivity.this.onBackPressed();
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the URL at currentIndex, which onPageSelected keeps equal to the visible
                // page.
                setResult(RESULT_OK, new Intent().putExtra("extra_image_path", imageUrls.get(currentIndex)));
                finish();
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                currentIndex = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    protected void initData() {

    }

    public static class ActivityBundleInfo extends BaseActivityInfo {
        private static final long serialVersionUID = 1L;

        public String imageUrl = "";
    }
}
