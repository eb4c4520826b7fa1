/*
 * Shows toasts whose internal show and hide messages go to a replacement handler, which catches
 * and prints failures instead of letting them propagate. hookToast reaches into Toast's private
 * mTN object by reflection and replaces its mHandler with TnHandler. TnHandler forwards to that
 * object's own handleShow and handleHide methods. showToast applies the hook only on API 24 and
 * 25, while createToast applies it on every version. If a private field is absent, the exception
 * is printed and the toast keeps its own handler.
 */
package com.cydelor.challenge.widget;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.WindowManager;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ToastCompat {
    public static void showToast(final Context context, final String text, final int duration) {
        Toast toast = Toast.makeText(context, text, duration);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            hookToast(toast);
        }
        toast.show();
    }

    public static void showToast(final Context context, final int textRes, final int duration) {
        Toast toast = Toast.makeText(context, textRes, duration);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            hookToast(toast);
        }
        toast.show();
    }

    public static Toast createToast(Context context) {
        Toast toast = new Toast(context);
        hookToast(toast);
        return toast;
    }

    public static void hookToast(Toast toast) {
        try {
            Field tnField = toast.getClass().getDeclaredField("mTN");
            tnField.setAccessible(true);
            Object tnObj = tnField.get(toast);
            // With no mTN object there is nothing to hook, and the toast is left as it is.
            if (null == tnObj) {
                return;
            }
            Field handlerField = tnObj.getClass().getDeclaredField("mHandler");
            handlerField.setAccessible(true);
            // TnHandler uses the no-argument Handler constructor, so it binds to the Looper of the
            // thread calling hookToast, and that thread must have one.
            TnHandler tnHandler = new TnHandler(tnObj);
            handlerField.set(tnObj, tnHandler);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    private static class TnHandler extends Handler {
        private Object target;
        private Method showMethod;
        private Method hideMethod;

        TnHandler(Object tn) {
            target = tn;
            try {
                // If handleShow is missing, the lookup of hideMethod never runs, so both stay null
                // and every message is dropped.
                showMethod = tn.getClass().getDeclaredMethod("handleShow", IBinder.class);
                showMethod.setAccessible(true);
                hideMethod = tn.getClass().getDeclaredMethod("handleHide");
                hideMethod.setAccessible(true);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void handleMessage(Message msg) {

            // Message 0 carries the window token and shows the toast; 1 and 2 both hide it.
            // Failures while showing are caught and printed, so the toast simply does not appear.
            switch (msg.what) {
                case 0:
                    IBinder token = (IBinder) msg.obj;
                    if (showMethod != null) {
                        try {
                            showMethod.invoke(target, token);
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                        } catch (WindowManager.BadTokenException e) {
                            e.printStackTrace();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 1:
                case 2:
                    if (hideMethod != null) {
                        try {
                            hideMethod.invoke(target);
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    }
}
