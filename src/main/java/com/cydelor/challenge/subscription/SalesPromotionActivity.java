/*
 * Shows a single sales promotion as a dialog-style screen with a title, a subtitle, a rounded
 * square picture and two buttons. The promotion comes from the launching intent, or else from JSON
 * stored in ChallengePrefs, and the screen is treated as invalid when neither yields one. onCreate
 * fills the picture size and the promotion before the base class takes over, then initViews sizes
 * and wires the views, and initData fills them. The "try" button opens SubscriptionVipActivity and
 * the cancel button goes back.
 */
package com.cydelor.challenge.subscription;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.cydelor.challenge.R;
import com.cydelor.challenge.base.BaseActivity;
import com.cydelor.challenge.data.ChallengePrefs;
import com.cydelor.challenge.server.model.SalesPromotion;
import com.cydelor.challenge.util.AppUtils;
import com.cydelor.common.utils.DisplayUtils;
import com.cydelor.common.utils.JsonUtils;

public class SalesPromotionActivity extends BaseActivity implements View.OnClickListener {

    private int imageSize;

    private SalesPromotion promotion;

    private TextView titleView, subtitleView;
    private ImageView pictureView;

    private TextView tryView, cancelView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Picture width is the screen width less 16 dp on each side; for example, if 16 dp is 48
        // px on a 1080 px wide screen, the size is 1080 - 96 = 984 px.
        imageSize = DisplayUtils.getScreenWidth(this) - DisplayUtils.dp2px(this, 16.0F) * 2;
        // The extra key matches the one written by start().
        promotion = (SalesPromotion) getIntent().getSerializableExtra("promotion");
        if (promotion == null) {
            promotion = JsonUtils.fromJson(ChallengePrefs.getSalesPromotion(this), SalesPromotion.class);
        }
        // Both fields are set before super.onCreate, so any hook below that reads them already has
        // a value if the base class calls it from there.
        super.onCreate(savedInstanceState);
        // Enter animation; finish() plays the matching exit animation.
        overridePendingTransition(R.anim.anim_dialog_enter, 0);
    }

    @Override
    protected boolean isValidIntent() {
        // A missing promotion from both the intent and the preferences makes the intent invalid,
        // so initData never dereferences null through this path.
        return promotion != null && super.isValidIntent();
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.sc_activity_sales_promotion);
        AppUtils.setTranslucentStatusBar(this);
    }

    @Override
    protected void initViews() {
        titleView = findViewById(R.id.tv_promotion_title);
        subtitleView = findViewById(R.id.tv_promotion_text);
        FrameLayout pictureContainerView = findViewById(R.id.iv_promotion_picture_container);
        pictureView = findViewById(R.id.iv_promotion_picture);
        tryView = findViewById(R.id.tv_promotion_try);
        cancelView = findViewById(R.id.tv_promotion_cancel);
        // The picture container is made square at imageSize, and the try button gets the same
        // width so the two line up.
        ViewGroup.LayoutParams lp = pictureContainerView.getLayoutParams();
        lp.width = imageSize;
        lp.height = imageSize;
        pictureContainerView.setLayoutParams(lp);
        lp = tryView.getLayoutParams();
        lp.width = imageSize;
        tryView.setLayoutParams(lp);
        applyWindowStyle();
    }

    private void applyWindowStyle() {
        tryView.setOnClickListener(this);
        cancelView.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        // Image is center-cropped and then given 12 dp rounded corners; the placeholder request
        // below uses the same transform so both have the same shape while loading.
        titleView.setText(promotion.mTitle);
        subtitleView.setText(promotion.mSubtitle);
        Glide.with(this)
                .load(promotion.mThumbnail)
                .apply(RequestOptions.bitmapTransform(
                        new MultiTransformation<>(new CenterCrop(), new RoundedCorners(DisplayUtils.dp2px(this, 12f)))))
                .thumbnail(loadPlaceholder())
                .into(pictureView);
    }

    /**
     * Builds the placeholder drawable request that initData passes as the thumbnail, shown until
     * the real image arrives.
     */
    private RequestBuilder<Drawable> loadPlaceholder() {
        return Glide.with(this)
                .load(R.drawable.sc_image_default_place_hold_432)
                .apply(RequestOptions.bitmapTransform(
                    new MultiTransformation<>(new CenterCrop(), new RoundedCorners(DisplayUtils.dp2px(this, 12f)))));
    }

    @Override
    public void finish() {
        super.finish();
        // Exit animation is applied after super.finish() so it replaces the default close
        // transition.
        overridePendingTransition(0, R.anim.anim_dialog_exit);
    }

    /**
     * Launch helper; the promotion travels as a Serializable extra under "promotion", which
     * onCreate reads back.
     */
    public static void start(Context context, SalesPromotion promotion) {
        context.startActivity(new Intent(context, SalesPromotionActivity.class).putExtra("promotion", promotion));
    }

    @Override
    public void onClick(View v) {
        // The try button opens the VIP subscription screen with extras_from set to 10, and this
        // screen stays open under it.
        if (v.getId() == R.id.tv_promotion_try) {
            startActivity(new Intent(this, SubscriptionVipActivity.class).putExtra("extras_from", 10));
        }
        else if (v.getId() == R.id.tv_promotion_cancel){
            onBackPressed();
        }
    }

}
