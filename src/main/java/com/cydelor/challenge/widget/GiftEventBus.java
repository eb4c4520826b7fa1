/*
 * Plays one animated toast at a time from a process-wide singleton and keeps it on screen while
 * its Lottie animation runs. Each show method does nothing if a toast already exists or the
 * context is null. Otherwise it inflates a layout, starts the animation, shows the toast and
 * schedules ToastRefresher on the main-thread handler. The refresher shows the same toast again
 * every 1900 ms. reset runs when the animation ends or after the fifth refresh; it cancels the
 * toast, removes the pending refresh and zeroes the count, which lets the next show call through.
 * Only showGift notifies the GiftEventListener.
 */
package com.cydelor.challenge.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.airbnb.lottie.ImageAssetDelegate;
import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieImageAsset;
import com.airbnb.lottie.OnCompositionLoadedListener;
import com.cydelor.challenge.R;
import com.cydelor.challenge.util.ToastUtils;
import com.cydelor.common.utils.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Locale;

public class GiftEventBus {
    /**
     * volatile so the double-checked lock in getInstance publishes a fully built instance to other
     * threads.
     */
    private static volatile GiftEventBus instance;

    private Handler handler;
    private ToastRefresher refresher;
    private Toast toast;
    /**
     * Counts refreshes of the current toast; reset sets it back to 0.
     */
    private int showCount;
    /**
     * One listener shared by every showGift call; setting a new one replaces the old one.
     */
    private GiftEventListener listener;

    public void setListener(GiftEventListener listener) {
        this.listener = listener;
    }

    private GiftEventBus() {
        // Bound to the main looper, so refreshes run on the UI thread whichever thread first
        // created the singleton.
        handler = new Handler(Looper.getMainLooper());
        refresher = new ToastRefresher();
    }

    public static GiftEventBus getInstance() {
        if (instance == null) {
            synchronized (GiftEventBus.class) {
                if (instance == null) {
                    instance = new GiftEventBus();
                }
            }
        }
        return instance;
    }

    /**
     * Calling this twice does no harm: the second call only logs, zeroes the count and removes
     * nothing.
     */
    public void reset() {
        LogUtils.log("LottieToast", "resetToast");
        showCount = 0;
        handler.removeCallbacks(refresher);
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }

    /**
     * True while an animated toast is up; the show methods do nothing until it is reset.
     */
    public boolean isPlaying() {
        return toast != null;
    }

    public void showCoinsGet(Context context, String count) {
        // Shows the count as text beside the coin animation from bundled assets, centred on
        // screen.
        if (toast == null && context != null) {
            toast = createToast(context);

            View view = View.inflate(context, R.layout.sc_layout_gold_coin_toast, null);
            TextView textView = view.findViewById(R.id.tv_toast_gold_count);
            LottieAnimationView lottieAnimationView = view.findViewById(R.id.iv_toast_gold_jump);
            textView.setText(count);
            lottieAnimationView.cancelAnimation();
            lottieAnimationView.setAnimation("lottie/coinsGet/data.json");
            lottieAnimationView.setImageAssetsFolder("lottie/coinsGet/images");
            lottieAnimationView.addAnimatorListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    LogUtils.log("LottieToast", "onAnimationEnd: CoinsAdd");
                    reset();
                    super.onAnimationEnd(animation);
                }
            });

            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(view);
            lottieAnimationView.playAnimation();

            toast.show();
            // The first refresh comes at 1900 ms and later ones every 1900 ms. The fifth, at about
            // 9500 ms, reaches the limit and resets, unless the animation ended first.
            handler.postDelayed(refresher, 1900);
        }
    }

    public void showCoinsSpend(Context context, int offsetX, int offsetY) {
        if (toast == null && context != null) {
            toast = createToast(context);

            View view = View.inflate(context, R.layout.sc_layout_gold_coin_toast, null);
            TextView textView = view.findViewById(R.id.tv_toast_gold_count);
            LottieAnimationView lottieAnimationView = view.findViewById(R.id.iv_toast_gold_jump);
            // Hides the count text so that only the animation shows.
            textView.setVisibility(View.GONE);
            lottieAnimationView.cancelAnimation();
            lottieAnimationView.setAnimation("lottie/coinsSpend/data.json");
            lottieAnimationView.setImageAssetsFolder("lottie/coinsSpend/images");
            lottieAnimationView.addAnimatorListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    reset();
                    super.onAnimationEnd(animation);
                }
            });

            boolean isRtl = false;
            if (Build.VERSION.SDK_INT >= 17) {
                isRtl = androidx.core.text.TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) ==
                        View.LAYOUT_DIRECTION_RTL;
            }

            // In a right-to-left locale the toast is pinned to the top-end corner, and the offsets
            // apply from that corner. Below API 17 the locale is treated as left-to-right.
            int gravity = isRtl ? Gravity.TOP | Gravity.END : Gravity.TOP | Gravity.START;

            toast.setGravity(gravity, offsetX, offsetY);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(view);
            lottieAnimationView.playAnimation();

            toast.show();
            handler.postDelayed(refresher, 1900);
        }
    }

    /**
     * Loads the animation from files on disk rather than from bundled assets. lottiePath is a JSON
     * file, and imgFolderPath is a folder whose images are decoded by each asset's file name.
     */
    public void showGift(Context context, String lottiePath, String imgFolderPath) {
        if (toast == null && context != null) {
            toast = createToast(context);

            View view = View.inflate(context, R.layout.sc_layout_gift_effect, null);
            final LottieAnimationView lottieAnimationView = view.findViewById(R.id.view_lottie_gift);
            lottieAnimationView.cancelAnimation();

            File lottieFile = new File(lottiePath);
            File imgFolderFile = new File(imgFolderPath);

            FileInputStream fis = null;
            // If the JSON file is missing or cannot be opened, fis stays null and no composition
            // is loaded. The toast is still shown and the refresher still runs, so the fifth
            // refresh ends it.
            if (lottieFile.exists()) {
                try {
                    fis = new FileInputStream(lottieFile);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            if (fis != null) {
                // Without the image folder no delegate is set, and the composition is loaded
                // anyway.
                if (imgFolderFile.exists()) {
                    final String imgDir = imgFolderFile.getAbsolutePath();
                    lottieAnimationView.setImageAssetDelegate(new ImageAssetDelegate() {
                        @Override
                        public Bitmap fetchBitmap(LottieImageAsset asset) {
                            BitmapFactory.Options opts = new BitmapFactory.Options();
                            opts.inScaled = true;
                            opts.inDensity = context.getResources().getDisplayMetrics().densityDpi;
                            return BitmapFactory.decodeFile(imgDir + File.separator + asset.getFileName(), opts);
                        }
                    });
                }

                // The composition arrives through a callback and is applied to the view only when
                // it is non-null.
                LottieComposition.Factory.fromInputStream(fis, new OnCompositionLoadedListener() {
                    @Override
                    public void onCompositionLoaded(LottieComposition composition) {
                        if (composition != null) {
                            lottieAnimationView.setComposition(composition);
                        }
                    }
                });
            }


            lottieAnimationView.addAnimatorListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // reset runs before the listener, so a show call made from onFinished finds no
                    // toast and can start a new one.
                    reset();
                    super.onAnimationEnd(animation);
                    if (listener != null) {
                        listener.onFinished();
                    }
                }
            });

            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(view);
            lottieAnimationView.playAnimation();

            toast.show();
            handler.postDelayed(refresher, 1900);
        }
    }

    public void showLottie(Context context, String lottiePath, String imgFolderPath) {
        if (toast == null && context != null) {
            // The toast is built with the application context, while the view is inflated with the
            // caller's context. No gravity is set, so the toast keeps its default position. The
            // paths are asset paths, as setAnimation and setImageAssetsFolder take them.
            toast = createToast(context.getApplicationContext());

            View view = View.inflate(context, R.layout.sc_layout_gift_effect, null);
            LottieAnimationView lottieAnimationView = view.findViewById(R.id.view_lottie_gift);
            lottieAnimationView.cancelAnimation();
            lottieAnimationView.setAnimation(lottiePath);
            lottieAnimationView.setImageAssetsFolder(imgFolderPath);
            lottieAnimationView.addAnimatorListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    reset();
                    super.onAnimationEnd(animation);
                }
            });
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(view);
            lottieAnimationView.playAnimation();

            toast.show();
            handler.postDelayed(refresher, 1900);
        }
    }

    class ToastRefresher implements Runnable {

        /**
         * If reset has already cleared the toast, nothing is posted again and the chain stops.
         */
        public void run() {
            if (toast != null) {
                showCount++;
                LogUtils.log("LottieToast", "refresh toast show, count = " + showCount);
                toast.show();
                // This is posted before the limit check. When showCount reaches 5, reset removes
                // the callback just posted and cancels the toast.
                handler.postDelayed(this, 1900);

                if (showCount >= 5) {
                    reset();
                }
            }
        }

    }

    private Toast createToast(Context context) {
        // All toasts are created through ToastUtils.makeToast; each show method then supplies its
        // own view.
        Toast toast = ToastUtils.makeToast(context);
        return toast;
    }

    public interface GiftEventListener {
        void onFinished();
    }
}
