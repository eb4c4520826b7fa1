/*
 * Builds explicit intents that carry a BaseActivityInfo under the extra key "Activity_Info", which
 * BaseActivity.onCreate reads back into its activityInfo field, and starts the target from a
 * Context, an Activity or a Fragment. The plain and for-result variants add
 * FLAG_ACTIVITY_CLEAR_TOP. With that flag, an instance of the target already in the task comes
 * forward and the activities above it are finished. The new-task variant sets
 * FLAG_ACTIVITY_NEW_TASK instead.
 */
package com.cydelor.challenge.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.cydelor.challenge.util.AppUtils;

public class ActivityLauncher {

    /** Starts activityClass from context with activityInfo, clearing the activities above it
     */
    public static void startActivity(Context context, Class activityClass, BaseActivityInfo activityInfo) {
        Intent intent = new Intent(context, activityClass);
        Bundle bundle = new Bundle();
        // The key must match the "Activity_Info" key BaseActivity.onCreate reads, or the started
        // activity sees a null activityInfo.
        bundle.putSerializable("Activity_Info", activityInfo);
        intent.putExtras(bundle);
        // setFlags replaces any flags already on the intent, unlike addFlags in the for-result
        // variants.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    public static void startActivityNewTask(Context context, Class activityClass, BaseActivityInfo activityInfo) {
        Intent intent = new Intent(context, activityClass);
        Bundle bundle = new Bundle();
        bundle.putSerializable("Activity_Info", activityInfo);
        intent.putExtras(bundle);
        // FLAG_ACTIVITY_NEW_TASK lets a non-activity context such as the application context start
        // an activity; this variant does not add CLEAR_TOP.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);;
        context.startActivity(intent);
    }

    /**
     * Starts activityClass from fragment with activityInfo, clearing the activities above it
     */
    public static void startActivity(Fragment fragment, Class activityClass, BaseActivityInfo activityInfo) {
        // The fragment must be attached, since its context supplies the intent's package and
        // fragment.startActivity needs a host.
        Intent intent = new Intent(fragment.getContext(), activityClass);
        Bundle bundle = new Bundle();
        bundle.putSerializable("Activity_Info", activityInfo);
        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        fragment.startActivity(intent);
    }

    /**
     * Starts activityClass from activity with activityInfo for a result
     */
    public static void startActivityForResult(Activity activity, Class activityClass, BaseActivityInfo activityInfo, int requestCode) {
        Intent intent = new Intent(activity, activityClass);
        Bundle bundle = new Bundle();
        bundle.putSerializable("Activity_Info", activityInfo);
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // requestCode comes back in the caller's onActivityResult; when activity is a
        // BaseActivity, its override of this call also plays the slide transition.
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Starts activityClass from fragment with activityInfo for a result
     */
    public static void startActivityForResult(Fragment fragment, Class activityClass, BaseActivityInfo activityInfo, int requestCode) {
        Intent intent = new Intent(fragment.getContext(), activityClass);
        Bundle bundle = new Bundle();
        bundle.putSerializable("Activity_Info", activityInfo);
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        fragment.startActivityForResult(intent, requestCode);
    }

    public static boolean isFlagEnabled(Context context, String flag) {
        return AppUtils.openGooglePlay(context);
    }
}
