// Stand-in for the maker's router Router: maps each @Activity path to the app's activity and starts it with the extras and flags given.
package com.cam001.selfie.route;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Router {

    private static final String TAG = "Router";
    private static final Router instance = new Router();

    /** Route path -> activity class name. */
    private final Map<String, String> routes = new HashMap<>();

    public static Router getInstance() {
        return instance;
    }

    /**
     * Reads the activities of the app's manifest and keeps those carrying @Activity(path).
     */
    public static void init(Context context) {
        Map<String, String> found = new HashMap<>();
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        if (info.activities != null) {
            for (ActivityInfo activityInfo : info.activities) {
                try {
                    Class<?> cls = Class.forName(activityInfo.name, false, context.getClassLoader());
                    Activity route = cls.getAnnotation(Activity.class);
                    if (route != null) {
                        found.put(route.path(), activityInfo.name);
                    }
                } catch (ClassNotFoundException | LinkageError e) {
                    Log.w(TAG, "cannot read " + activityInfo.name + ": " + e);
                }
            }
        }
        synchronized (instance.routes) {
            instance.routes.clear();
            instance.routes.putAll(found);
        }
        Log.i(TAG, "routes " + found);
    }

    public Builder build(String path) {
        return new Builder(path);
    }

    private String activityOf(String path) {
        synchronized (routes) {
            return routes.get(path);
        }
    }

    public class Builder {
        private final String path;
        private final Bundle extras = new Bundle();
        private int flags;

        private Builder(String path) {
            this.path = path;
        }

        public Builder putExtra(String name, String value) {
            extras.putString(name, value);
            return this;
        }

        public Builder putExtra(String name, int value) {
            extras.putInt(name, value);
            return this;
        }

        public Builder putExtra(String name, boolean value) {
            extras.putBoolean(name, value);
            return this;
        }

        public Builder addFlags(int flags) {
            this.flags |= flags;
            return this;
        }

        /** Starts the route's activity; an unknown path starts nothing. */
        public void exec(Context context) {
            Intent intent = intent(context);
            if (intent != null) {
                context.startActivity(intent);
            }
        }

        public void exec(android.app.Activity activity, int requestCode) {
            Intent intent = intent(activity);
            if (intent != null) {
                activity.startActivityForResult(intent, requestCode);
            }
        }

        private Intent intent(Context context) {
            String activity = activityOf(path);
            if (activity == null) {
                Log.w(TAG, "no activity for route " + path);
                return null;
            }
            Intent intent = new Intent();
            intent.setClassName(context, activity);
            intent.putExtras(extras);
            intent.addFlags(flags);
            return intent;
        }
    }
}
