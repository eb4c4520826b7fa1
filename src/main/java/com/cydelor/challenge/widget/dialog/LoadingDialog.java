/*
 * Loading indicator dialog that dims the screen behind it, at 0.8 by default. Each time it is
 * shown, it reloads a Lottie animation from bundled assets and loops it forever.
 */
package com.cydelor.challenge.widget.dialog;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.view.WindowManager;

import com.airbnb.lottie.LottieAnimationView;
import com.cydelor.challenge.R;

public class LoadingDialog extends Dialog {
    public LoadingDialog(Context context, float backgroundDim) {
        super(context, R.style.Theme_chat_dialog);
        setContentView(R.layout.dialog_waiting_dialog);
        WindowManager.LayoutParams param = getWindow().getAttributes();
        param.dimAmount = backgroundDim;
        getWindow().setAttributes(param);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        setCancelable(true);
        setCanceledOnTouchOutside(false);
    }

    public LoadingDialog(Context context) {
        this(context, 0.8f);
    }

    @Override
    public void show() {
        super.show();
        LottieAnimationView animationView = findViewById(R.id.lottie_loading);
        // The view is looked up only after super.show(). Cancelling first stops any run left over
        // from an earlier show before the animation is reloaded and played again.
        animationView.cancelAnimation();
        animationView.setAnimation("lottie/allLoading/data.json");
        animationView.setImageAssetsFolder("lottie/allLoading/images");
        animationView.setRepeatCount(ValueAnimator.INFINITE);
        animationView.playAnimation();
    }
}
