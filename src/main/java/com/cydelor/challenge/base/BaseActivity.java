/*
 * Base for screens opened through ActivityLauncher. onCreate inflates the layout, reads the
 * serialized bundle info, and then either builds the screen or finishes it. A shared static
 * listener reacts to an expired chat token by logging in again. Subclasses supply initLayout,
 * initViews and initData, and may override isValidIntent, isStatusBarPadded and isImmersiveEnabled
 * to change validation and window styling. Each instance registers with EventBusManager for layout
 * events and listens for the "action.exit" broadcast, which finishes it; onDestroy releases both,
 * and onResume starts the login flow until ChallengeRouter reports it has begun.
 */
package com.cydelor.challenge.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.StringRes;
import androidx.fragment.app.FragmentActivity;

import com.cydelor.challenge.ChallengeRouter;
import com.cydelor.challenge.ChallengeSdk;
import com.cydelor.challenge.R;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.util.AppUtils;
import com.cydelor.challenge.util.ChatTimeUtils;
import com.cydelor.challenge.util.PackageHelper;
import com.cydelor.challenge.util.ToastUtils;
import com.cydelor.challenge.util.event.EventBusManager;
import com.cydelor.common.utils.ClickUtils;
import com.cydelor.common.utils.CollectionUtils;
import com.cydelor.common.utils.DisplayUtils;
import com.cydelor.common.utils.NetworkUtils;
import com.cydelor.chat.ChatApi;
import com.cydelor.im.callback.ChatEventListener;
import com.cydelor.im.conversation.ConversationManager;
import com.cydelor.im.conversation.MessageUnreadWatcher;
import com.cydelor.login.LoginManager2;
import com.cydelor.login.server.LoginResultModel;
import com.cydelor.login.thirdLogin.LoginCallback;
import com.cydelor.login.thirdLogin.UserInfoFromThirdPart;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * The cast of the extra in onCreate is unchecked because of erasure, so a launcher passing a
 * different BaseActivityInfo subclass only fails where a subclass reads the field as its own type.
 */
public abstract class BaseActivity<ActivityBundleInfo extends BaseActivityInfo> extends FragmentActivity implements EventBusManager.LayoutListener {
    /**
     * True from onResume until onStop, so it stays true while the activity is paused; volatile so
     * other threads read the latest value.
     */
    protected volatile boolean resumed = false;

    protected ActivityBundleInfo activityInfo;

    private MessageUnreadWatcher callback = null;

    /**
     * Static, so one listener is shared by every instance; it takes its context from UserManager
     * rather than from an activity, and each onCreate hands it to ChatApi.addListener.
     */
    private static ChatEventListener tokenInvalidListener = new ChatEventListener() {

        @Override
        public void onTokenInvalid() {
            ToastUtils.showLong(UserManager.getInstance().getContext(),
                    DisplayUtils.getString(UserManager.getInstance().getContext(), R.string.text_token_invalid));
            // Snap package builds log in again without a screen and store the result in
            // UserManager on success; cancel and error are ignored.
            if (PackageHelper.isSnapPackage()) {
                LoginManager2.autoLogin(UserManager.getInstance().getContext(), new LoginCallback() {
                    @Override
                    public void onLoginSuccess(LoginResultModel model, boolean registered) {
                        UserManager.getInstance().onLogin(model);
                    }

                    @Override
                    public void onUserInfo(UserInfoFromThirdPart userInfo) {

                    }

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {

                    }
                }, PackageHelper.detectPackageType());
            } else {
                // Otherwise the login screen opens on top of the most recently started activity,
                // the last element of getStartedActivities, with request code 1; with no started
                // activity nothing is opened or tracked.
                if (CollectionUtils.isEmpty(ChallengeSdk.getStartedActivities())) {
                    return;
                }
                ChallengeSdk.openLoginActivity(ChallengeSdk.getStartedActivities().get(ChallengeSdk.getStartedActivities().size() - 1), 1);
                ChallengeSdk.trackEventWithExtras("loginpage_from", "from", "socialpage");
            }
        }
    };

    @Override
    protected void onCreate(Bundle bundle) {
        // Android 8.0 (API 26) throws when a translucent or floating activity requests a fixed
        // orientation, so the orientation is cleared before super.onCreate applies it.
        if (Build.VERSION.SDK_INT == 26 && isTranslucentTheme()) {
            resetScreenOrientation();
        }
        super.onCreate(bundle);
        ChatApi.addListener(tokenInvalidListener);
        // The layout is set before activityInfo is read, so initLayout must not touch
        // activityInfo.
        initLayout();

        activityInfo = (ActivityBundleInfo) getIntent().getSerializableExtra("Activity_Info");
        // isValidIntent runs after activityInfo is assigned, so overrides can inspect it;
        // activityInfo is null when the intent has no "Activity_Info" extra.
        if (isValidIntent()) {
            initViews();
            applyWindowStyle();
            initData();
        } else {
            finish();
        }
        // The exit receiver is registered on both branches, which keeps the unconditional
        // unregisterReceiver in onDestroy balanced.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.exit");
        registerReceiver(exitReceiver, intentFilter);
    }

    private void applyWindowStyle(){
        // Unregistering first keeps one registration per instance; the activity registers itself
        // as its own LayoutListener, so onLayoutChanged receives the events.
        if(EventBusManager.getInstance().isRegistered(this)){
            EventBusManager.getInstance().unregister(this);
        }
        EventBusManager.getInstance().register(this, this);
        // With the default true returns, the status bar is made light and, in a selfie context,
        // the window goes full screen.
        if (isStatusBarPadded()) {
            AppUtils.setLightStatusBar(this, isImmersiveEnabled());
            if(PackageHelper.isSelfieContext(this)) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }

    protected boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Pads titleBar's top by the status bar height so it sits below the status bar; setTopPadding
     * resets the other three paddings to 0.
     */
    protected void applyTopPadding(View titleBar) {
        setTopPadding(titleBar, AppUtils.getStatusBarHeight((Context) this));
    }

    protected void setTopPadding(View v, int padding) {
        v.setPadding(0, padding, 0, 0);
    }

    protected abstract void initLayout();

    /**
     * Called only when isValidIntent passes, before applyWindowStyle and initData.
     */
    protected abstract void initViews();

    protected abstract void initData();

    /** Whether the ActivityBundleInfo passed to the activity is valid; an invalid one finishes the activity
     */
    protected boolean isValidIntent() {
        return true;
    }

    /**
     * Reads the theme's window attributes through the hidden com.android.internal styleable array
     * and asks the hidden ActivityInfo.isTranslucentOrFloating; any reflection failure is printed
     * and yields false, so the orientation reset is skipped.
     */
    private boolean isTranslucentTheme() {
        boolean isTranslucentOrFloating = false;
        try {
            Class<?> styleableRClass = Class.forName("com.android.internal.R$styleable");
            Field windowField = styleableRClass.getField("Window");
            int[] styleableWindow = (int[]) windowField.get(null);
            final TypedArray typedArray = obtainStyledAttributes(styleableWindow);
            try {
                Method isTranslucentOrFloatingMethod = ActivityInfo.class.getMethod(
                        "isTranslucentOrFloating", TypedArray.class
                );
                isTranslucentOrFloatingMethod.setAccessible(true);
                isTranslucentOrFloating =
                        (boolean) isTranslucentOrFloatingMethod.invoke(null, typedArray);
                isTranslucentOrFloatingMethod.setAccessible(false);
            } finally {
                // Recycled in finally, so the TypedArray is released even when the method lookup
                // or call throws.
                typedArray.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isTranslucentOrFloating;
    }

    /**
     * Sets the private mActivityInfo.screenOrientation to unspecified through reflection; the
     * returned flag reports success, but onCreate does not read it.
     */
    private boolean resetScreenOrientation() {
        boolean success = false;
        try {
            Field activityInfoField = Activity.class.getDeclaredField("mActivityInfo");
            activityInfoField.setAccessible(true);
            ActivityInfo tempInfo = (ActivityInfo) activityInfoField.get(this);
            tempInfo.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            activityInfoField.setAccessible(false);
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        // The animations are looked up by name in the app package; getIdentifier returns 0 for a
        // missing name, and 0 means no animation for that side.
        overridePendingTransition(getResources().getIdentifier("slide_in", "anim", getPackageName()),
                getResources().getIdentifier("slide_out", "anim", getPackageName()));
    }

    @Override
    public void finish() {
        super.finish();
        // The back-direction pair mirrors the forward slide and also plays when the exit broadcast
        // or a subclass calls finish.
        overridePendingTransition(getResources().getIdentifier("slide_in_back", "anim", getPackageName()),
                getResources().getIdentifier("slide_out_back", "anim", getPackageName()));
    }

    public void finishWithoutAnimation() {
        super.finish();
        // Passing 0 for both disables the transition, unlike finish.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on every focus gain; the hide-navigation flags are ORed into the current visibility
        // so existing bits stay set.
        if (hasFocus && isImmersiveEnabled() && AppUtils.hasNavigationBar(this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | AppUtils.getHideNavigationFlags());
            // Below API 23 and outside full screen, the first child of the content frame is padded
            // by the status bar height; its other paddings become 0.
            if (isStatusBarPadded() && Build.VERSION.SDK_INT < Build.VERSION_CODES.M && !AppUtils.isFullScreen(this)) {
                FrameLayout content = ((FrameLayout) findViewById(android.R.id.content));
                View contentView = content.getChildAt(0);
                contentView.setPadding(0, AppUtils.getStatusBarHeight((Context) this), 0, 0);

            }
        }
    }

    protected boolean isStatusBarPadded() {
        return true;
    }

    protected boolean isImmersiveEnabled(){
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // imLoginStarted gates the call, so each resume repeats the login start until
        // ChallengeRouter sets that flag.
        if (!ChallengeRouter.imLoginStarted) {
            if (PackageHelper.isSnapPackage()) {
                ChallengeRouter.checkUserLogin(UserManager.getInstance().getContext());
            } else {
                ChallengeRouter.loginAndInit(UserManager.getInstance().getContext());
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (null != callback) {
            ConversationManager.getInstance().removeUnreadWatcher(callback);
        }
        if (EventBusManager.getInstance().isRegistered(this)) {
            EventBusManager.getInstance().unregister(this);
        }
        super.onDestroy();
        // Unregistered after super.onDestroy; this matches the registration onCreate makes on both
        // paths.
        unregisterReceiver(exitReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        resumed = false;
    }

    public boolean isFastClick() {
        return ClickUtils.isFastClick();
    }

    public boolean isNetworkAvailable() {
        return NetworkUtils.isNetworkAvailable(this);
    }

    /**
     * Returns the negation of ChatTimeUtils.checkNetworkAndToast, which receives this activity to
     * show its toast.
     */
    public boolean isNetworkAvailableOrToast() {
        return !ChatTimeUtils.checkNetworkAndToast(this);
    }

    public void showToast(String content) {
         ToastUtils.showShort(this, content);
    }

    public void showToast(@StringRes int stringResId) {
        ToastUtils.showShort(this, stringResId);
    }

    public void showLongToast(String content) {
        ToastUtils.showLong(this, content);
    }

    /**
     * Empty by default; subclasses override it to react to the events EventBusManager delivers
     * after applyWindowStyle registers this activity.
     */
    @Override
    public void onLayoutChanged(boolean isVisible, Rect frameRect, Rect keyboardRect) {

    }

    public int currentStatusBarHeight() {
        return statusBarHeight(getApplicationContext());
    }

    /**
     * Reads the platform "status_bar_height" dimension; it returns 0 below API 21 or when the
     * resource id is 0.
     */
    public static int statusBarHeight(Context context) {
        int result = 0;
        if (Build.VERSION.SDK_INT >= 21) {
            int resourceId = context.getResources()
                    .getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = context.getResources()
                        .getDimensionPixelSize(resourceId);
            }
        }
        return result;
    }

    /**
     * Created with the instance, before onCreate, so it exists when onCreate registers it.
     */
    private ExitReceiver exitReceiver = new ExitReceiver();

    /**
     * Inner rather than static so onReceive can call this activity's finish; every live instance
     * that receives "action.exit" closes.
     */
    class ExitReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    }
}
