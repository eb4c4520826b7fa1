/*
 * Static helpers for an Android app: showing and hiding the soft keyboard, clipboard copy,
 * top-task checks, system bar flags, context liveness checks, gradient drawables, store and
 * image-picker intents, date and age math, and install-time checks. The methods keep no state
 * between calls. A few call each other: both status bar setters use getHideNavigationFlags,
 * isContextDestroyed defers to isActivityDestroyed, getAge(long) feeds getAge(Date), and
 * isFirstInstall compares the two package time readers. System services are fetched from the
 * passed Context on each call, and many failures end in a default return value rather than an
 * exception.
 */
package com.cydelor.challenge.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.core.text.TextUtilsCompat;
import androidx.fragment.app.Fragment;

import com.cydelor.common.network.TimeUtils;
import com.cydelor.common.utils.CollectionUtils;
import com.cydelor.common.utils.DisplayUtils;
import com.cydelor.common.utils.LogUtils;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AppUtils {

    public static void showSoftInput(Context context, View view) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED asks the input method to show even when the user did not request it; a null
        // view or a missing service makes the call a no-op.
        if (null != manager && null != view) {
            manager.showSoftInput(view, InputMethodManager.SHOW_FORCED);
        }
    }

    public static void hideSoftInput(Context context, View view) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (null != manager && null != view) {
            // Hiding goes through the view's window token, so the view should be attached to a
            // window; a detached view has no token to match.
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static boolean copyToClipboard(Context context, String copyContext) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (null == clipboard) {
            return false;
        }
        // The clip has no label, and the caller's text replaces whatever primary clip was there
        // before.
        ClipData clip = ClipData.newPlainText(null, copyContext);
        clipboard.setPrimaryClip(clip);
        return true;
    }

    public static String getTopActivityName(Context context) {

        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);

        // Without the activity service the result is an empty string, while an empty task list
        // below yields null, so callers must handle both.
        if (null == activityManager) {
            return "";
        }
        // Only the single most recent task is requested, and its top activity's class name is the
        // answer.
        List<ActivityManager.RunningTaskInfo> runningTaskInfo = activityManager
                .getRunningTasks(1);
        if (!CollectionUtils.isEmpty(runningTaskInfo)) {
            String currentClassName = runningTaskInfo.get(0).topActivity.getClassName();
            return currentClassName;
        }
        return null;
    }

    public static boolean isForeground(Context context, String className) {
        // A null context or an empty name gives false before the activity service is touched;
        // otherwise the fully qualified class name of the top activity is compared with className.
        if (context == null || TextUtils.isEmpty(className)) {
            return false;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> appTask = am.getRunningTasks(1);
        if (appTask != null && appTask.size() > 0) {
            ComponentName cn = appTask.get(0).topActivity;
            if (className.equals(cn.getClassName())) {
                // Logging happens only on a match.
                LogUtils.log("isForeground", cn.getClassName());
                return true;
            }
        }
        return false;
    }

    /**
     * 测定底部虚拟导航栏是否存在
     */
    public static boolean hasNavigationBar(Activity context) {
        WindowManager manager = context.getWindowManager();
        Display display = manager.getDefaultDisplay();
        DisplayMetrics realDisplayMetrics = new DisplayMetrics();
//此方法可以获取真实的屏幕参数。也就是说返回的结果包含的系统UI和装饰
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Real metrics include system decorations. Below API 17 this call is skipped and
            // realDisplayMetrics stays zero, so the differences below go negative and the method
            // reports no bar.
            display.getRealMetrics(realDisplayMetrics);
        }
//屏幕真实参数
        int realHeight = realDisplayMetrics.heightPixels;
        int realWidth = realDisplayMetrics.widthPixels;
//屏幕可用参数
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        int usableHeight = displayMetrics.heightPixels;
        int usableWidth = displayMetrics.widthPixels;
        int realWidth2 = realWidth - usableWidth;
        int realHeight2 = realHeight - usableHeight;
        // Any gap between real and usable size, on either axis, counts as a bar; e.g. real height
        // 2340 and usable height 2214 give 126, so the result is true.
        if (realWidth2 > 0 || realHeight2 > 0) {
            return true;
        } else {
            return false;
        }
    }

    public static Bitmap getVideoFrame(Context context, Uri videoUri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, videoUri);
            // A negative time lets the retriever return any representative frame rather than one
            // at a fixed position; any failure to read the source ends in a null return.
            Bitmap frame = retriever.getFrameAtTime(-1);
            return frame;
        } catch (RuntimeException ex) {
        } finally {
            // release runs on every path, so the native retriever is freed even when setDataSource
            // fails; exceptions from release itself are swallowed.
            try {
                retriever.release();
            } catch (RuntimeException | IOException ex) {
            }
        }
        return null;
    }

    /*
     *  获取状态栏的高度
     */
    public static int getStatusBarHeight(Context context) {
        int navigationBarHeight = 0;
        if (context == null) {
            return 0;
        }
        Resources rs = context.getResources();
        // The height comes from the framework's own dimension resource, looked up by name; a
        // lookup result of 0 means not found, and the method then returns 0, as it does for a null
        // context.
        int id = rs.getIdentifier("status_bar_height", "dimen", "android");
        //获取状态栏的高度
        if (id > 0) {
            navigationBarHeight = rs.getDimensionPixelSize(id);
        }
        return navigationBarHeight;
    }

    public static void setTranslucentStatusBar(Activity activity) {
        // Defaults lightBlack to true, which also hides the navigation bar on API 21 and up.
        setTranslucentStatusBar(activity, true);
    }


    /**
     * 修改状态栏为全透明
     *
     * @param activity
     */
    @TargetApi(19)
    public static void setTranslucentStatusBar(Activity activity, boolean lightBlack) {
        if (activity == null) {
            return;
        }
        Window window = activity.getWindow();
        // On API 21+ the translucent flag is cleared so the window can draw its own bar
        // background, which is set to transparent; the layout flags then let content extend under
        // the status bar.
        if (Build.VERSION.SDK_INT >= 21) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            // true adds the immersive hide-navigation flags from getHideNavigationFlags; false
            // keeps only the stable full-screen layout.
            int flag = lightBlack
                    ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | getHideNavigationFlags()
                    : View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            window.getDecorView().setSystemUiVisibility(flag);
        } else if (Build.VERSION.SDK_INT >= 19) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            if (lightBlack) window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

    }

    public static void setLightStatusBar(Activity activity) {
        // Defaults lightBlack to true, so the navigation bar is hidden as well.
        setLightStatusBar(activity, true);
    }

    /**
     * 修改状态栏为全透明
     *
     * @param activity
     */
    @TargetApi(23)
    public static void setLightStatusBar(Activity activity, boolean lightBlack) {
        if (activity == null) {
            return;
        }
        // Below API 23 nothing changes, because the light status bar flag needs that level.
        if (Build.VERSION.SDK_INT >= 23) {
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            // LIGHT_STATUS_BAR asks for dark icons over the transparent bar. Unlike
            // setTranslucentStatusBar, this flag set has no LAYOUT_STABLE unless lightBlack brings
            // it in through getHideNavigationFlags.
            int flag = lightBlack
                    ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | getHideNavigationFlags()
                    : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            window.getDecorView().setSystemUiVisibility(flag);
        }
    }

    /**
     * 修改状态栏
     *
     * @param activity
     * @param fullScreen
     */
    public static void setStatusBarVisible(Activity activity, boolean fullScreen) {
        if (activity == null) {
            return;
        }
        Window window = activity.getWindow();
        // true clears FLAG_FULLSCREEN so the status bar shows; false sets the flag and hides the
        // bar.
        if (fullScreen) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }


    public static boolean isFullScreen(Activity activity) {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        // Reads the window attribute flag directly, so it reflects setStatusBarVisible but not the
        // system UI visibility flags set on the decor view.
        return (params.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN)
                == WindowManager.LayoutParams.FLAG_FULLSCREEN;
    }

    /**
     * 隐藏导航栏的沉浸式标志
     */
    public static int getHideNavigationFlags() {
        // IMMERSIVE_STICKY keeps the navigation bar hidden after a swipe shows it briefly;
        // LAYOUT_HIDE_NAVIGATION lays content out as if the bar were absent.
        return View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    }

    public static boolean isContextDestroyed(Context context) {
        // An Activity is checked for a finishing or destroyed state; any other context counts as
        // destroyed only when it is null.
        if (context instanceof Activity) {
            return isActivityDestroyed(((Activity) context));
        }
        return context == null;
    }

    public static boolean isActivityDestroyed(Activity activity) {
        // Finishing counts as destroyed too. isDestroyed is consulted only on API 17 and up,
        // because the method does not exist on earlier levels.
        return activity == null || activity.isFinishing() || Build.VERSION.SDK_INT >= 17 && activity.isDestroyed();
    }


    public static boolean isDialogContextDestroyed(Dialog dialog) {
        // A null dialog counts as destroyed.
        boolean isDestroy = true;
        if (dialog != null) {
            Context context = dialog.getContext();
            // The dialog's context is unwrapped one level only. A base context that is not an
            // Activity is treated as alive.
            Context ctx = ((ContextWrapper) context).getBaseContext();
            if (ctx instanceof Activity) {
                Activity activity = (Activity) ctx;
                return activity.isFinishing() || Build.VERSION.SDK_INT >= 17 && activity.isDestroyed();
            } else {
                isDestroy = false;
            }
        }
        return isDestroy;
    }

    public static GradientDrawable createGradientDrawable(GradientDrawable.Orientation orientation, int[] colors, int radius) {
        // Colors are spread along orientation across the whole rectangle, and radius applies to
        // all four corners, in pixels.
        GradientDrawable gradientDrawable = new GradientDrawable(orientation, colors);
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setCornerRadius(radius);
        return gradientDrawable;
    }


    public static boolean openGooglePlay(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The store page is built from this app's own package name. setPackage limits the
            // intent to the store app, so if that app is not installed, startActivity throws and
            // the method returns false.
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
            intent.setPackage("com.android.vending");
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 判读两个时间戳是否在同一天
     *
     * @param preTime
     * @param nextTime
     * @return
     */
    public static boolean isSameDay(long preTime, long nextTime) {
        // Both instants are read in the default time zone, so the answer depends on the device
        // zone. The year must match as well, because day-of-year alone repeats every year.
        Calendar preTimeCalendar = Calendar.getInstance();
        Calendar currentTimeCalendar = Calendar.getInstance();
        preTimeCalendar.setTime(new Date(preTime));
        currentTimeCalendar.setTime(new Date(nextTime));
        int preTimeYear = preTimeCalendar.get(Calendar.YEAR);
        int currentTimeYear = currentTimeCalendar.get(Calendar.YEAR);
        int preTimeDay = preTimeCalendar.get(Calendar.DAY_OF_YEAR);
        int currentTimeDay = currentTimeCalendar.get(Calendar.DAY_OF_YEAR);
        if (preTimeYear == currentTimeYear && preTimeDay == currentTimeDay) {
            return true;
        } else {
            return false;
        }
    }


    public static boolean isRtl() {
        if (Build.VERSION.SDK_INT >= 17) {
            int directionality = TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault());
            // 1 is the right-to-left layout direction; before API 17 the layout is always treated
            // as left-to-right.
            if (directionality == 1) {
                return true;
            }
        }
        return false;
    }

    public static int getAge(long timestamp) {
        // timestamp is in milliseconds since the epoch, as Date expects.
        return getAge(new Date(timestamp));
    }

    /**
     * 从生日计算年龄
     *
     * @param birthDay
     * @return
     */
    public static int getAge(Date birthDay) {
        Calendar calendar = Calendar.getInstance();
        // Now comes from TimeUtils rather than from new Date(); a birthday after now yields 0.
        calendar.setTime(new Date(TimeUtils.currentTimeMillis()));
        if (calendar.getTimeInMillis() - birthDay.getTime() < 0) {
            return 0;
        }
        int yearNow;
        int monthNow;
        int dayOfMonthNow;
        int yearBirth;
        int monthBirth;
        int dayOfMonthBirth;
        int age;
        yearNow = calendar.get(Calendar.YEAR);
        monthNow = calendar.get(Calendar.MONTH);
        dayOfMonthNow = calendar.get(Calendar.DAY_OF_MONTH);
        calendar.setTime(birthDay);
        yearBirth = calendar.get(Calendar.YEAR);
        monthBirth = calendar.get(Calendar.MONTH);
        dayOfMonthBirth = calendar.get(Calendar.DAY_OF_MONTH);
        // Starts from the year difference and subtracts one if this year's birthday is still
        // ahead; months are 0-based but only compared. Example: difference 30, birth month 5 day
        // 20, now month 5 day 10 gives 29, and now month 6 gives 30.
        age = yearNow - yearBirth;
        if (monthNow <= monthBirth) {
            if (monthNow == monthBirth) {
                if (dayOfMonthNow < dayOfMonthBirth) age--;
            } else {
                age--;
            }
        }
        // Clamps any negative result to 0.
        if (age < 0) {
            age = 0;
        }
        return age;
    }

    public static void resizeByScreenWidth(Context context, View imageView, int width, int height) {
        // The view must already have layout params; they are changed in place and set back, which
        // requests a new layout.
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        // width and height are design sizes for a layout 360 units wide. The width scales with the
        // real screen and the height keeps the aspect ratio; e.g. a 1080 px screen with width 180
        // and height 90 gives 540 × 270.
        params.width = (int) (DisplayUtils.getScreenWidth(context) * 1.0f / 360 * width);
        params.height = (int) (height * 1.0f / width * params.width);
        imageView.setLayoutParams(params);
    }

    public static String getRealPathFromUri(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            // Only the DATA column is requested, which holds a file path for media store items.
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            if (cursor != null) {
                int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (column_index >= 0 && cursor.moveToFirst()) {
                    return cursor.getString(column_index);
                }
            }
            // With no such column or no row, the URI's own path is returned instead, and that need
            // not be a file path.
            return contentUri.getPath();
        } finally {
            // The cursor is closed on every path, including the early return inside try.
            if (cursor != null)
                cursor.close();
        }
    }

    public static void pickImage(Activity appCompatActivity, int requestCode) {
        try {
            // ACTION_PICK with an image MIME type lets the user choose from any gallery app. The
            // result arrives in onActivityResult under requestCode, and a failure to start is only
            // logged.
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            appCompatActivity.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void pickImage(Fragment fragment, int requestCode) {
        try {
            // Same as the Activity version, except that the result is delivered to the fragment's
            // onActivityResult.
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            fragment.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 是否是第一次安装
     * @param activity
     * @return
     */
    public static boolean isFirstInstall(Context activity) {
        if (null == activity) {
            return false;
        }
        long firstTime = getFirstInstallTime(activity);
        long lastTime = getLastUpdateTime(activity);
        // Equal times mean the package has not been updated since install; if both lookups fail,
        // both are 0 and the result is also true.
        return firstTime == lastTime;
    }

    private static long getFirstInstallTime(Context context) {
        // Returns 0 when the package info lookup fails.
        long firstInstallTime = 0;
        String pkgName = context.getPackageName();
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(pkgName, 0);
            firstInstallTime = pinfo.firstInstallTime;/*firstInstallTime是安装时间，lastUpdateTime更新时间*/
        } catch (Exception e) {
            e.printStackTrace();
        }
        return firstInstallTime;
    }

    public static long getLastUpdateTime(Context context) {
        // Returns 0 when the package info lookup fails, as getFirstInstallTime does.
        long lastUpdateTim = 0;
        String pkgName = context.getPackageName();
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(pkgName, 0);/*返回指定包有关的各种信息*/
            lastUpdateTim = pinfo.lastUpdateTime;/*返回apk更新时的时间值*/
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lastUpdateTim;
    }

    /**
     * 返回适应英文得形式i.e. 1st,2nd,3rd,4th,5th,6th,7th,8th,9th,10th,11th,12th,13th,14th,15th,
     * 16th,17th,18th,19th,20th,21st,22nd,23rd,24th,25th,26th,27th,28th,29th,30th,31st
     */
    public static String getDayOfMonthWithSuffix(int dayOfMonth) {
        // Only 1 to 31 are accepted; any other value throws.
        if (dayOfMonth < 1 || dayOfMonth > 31) {
            throw new IllegalArgumentException("illegal day of month:" + dayOfMonth);
        }
        return dayOfMonth + getDayOfMonthSuffix(dayOfMonth);
    }

    private static String getDayOfMonthSuffix(int n) {
        // 11, 12 and 13 take th whatever their last digit. For example, 12 gives th, 22 gives nd
        // via n % 10 == 2, and 31 gives st.
        if (n >= 11 && n <= 13) {
            return "th";
        }

        switch (n % 10) {
            case 1:
                return "st";
            case 2:
                return "nd";
            case 3:
                return "rd";
            default:
                return "th";
        }
    }
}
