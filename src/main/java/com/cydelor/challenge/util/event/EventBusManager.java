package com.cydelor.challenge.util.event;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.HashMap;
import java.util.Map;

/**
 * Watches the window layout of registered activities and reports soft keyboard changes: the
 * visible frame of the window and the area the keyboard covers below it.
 */
public class EventBusManager {
    private static volatile EventBusManager instance;
    private final Map<Activity, ViewTreeObserver.OnGlobalLayoutListener> watchers = new HashMap<>();

    private EventBusManager() {
    }

    public static EventBusManager getInstance() {
        if (instance == null) {
            synchronized (EventBusManager.class) {
                if (instance == null) {
                    instance = new EventBusManager();
                }
            }
        }
        return instance;
    }

    public boolean isRegistered(Activity activity) {
        return watchers.containsKey(activity);
    }

    /**
     * The listener hears every change of keyboard visibility or height. A second register for the
     * same activity replaces the first.
     */
    public void register(Activity activity, final LayoutListener listener) {
        unregister(activity);
        final View decorView = activity.getWindow().getDecorView();
        ViewTreeObserver.OnGlobalLayoutListener watcher = new ViewTreeObserver.OnGlobalLayoutListener() {
            private boolean lastVisible;
            private int lastKeyboardHeight = -1;

            @Override
            public void onGlobalLayout() {
                Rect frameRect = new Rect();
                decorView.getWindowVisibleDisplayFrame(frameRect);
                int rootHeight = decorView.getRootView().getHeight();
                int keyboardHeight = Math.max(rootHeight - frameRect.bottom, 0);
                // Below 15% of the window the covered strip is taken for system bars, not a keyboard.
                boolean visible = keyboardHeight > rootHeight * 0.15f;
                if (visible == lastVisible && keyboardHeight == lastKeyboardHeight) {
                    return;
                }
                lastVisible = visible;
                lastKeyboardHeight = keyboardHeight;
                Rect keyboardRect = new Rect(frameRect.left, frameRect.bottom, frameRect.right, rootHeight);
                listener.onLayoutChanged(visible, frameRect, keyboardRect);
            }
        };
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(watcher);
        watchers.put(activity, watcher);
    }

    public void unregister(Activity activity) {
        ViewTreeObserver.OnGlobalLayoutListener watcher = watchers.remove(activity);
        if (watcher != null) {
            activity.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(watcher);
        }
    }

    public interface LayoutListener {
        void onLayoutChanged(boolean isVisible, Rect frameRect, Rect keyboardRect);
    }
}
