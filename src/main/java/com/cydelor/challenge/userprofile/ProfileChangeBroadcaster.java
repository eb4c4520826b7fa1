/*
 * Single shared instance that relays profile change events to registered listeners. Callers add
 * and remove ChangeListener instances, and each notify method calls the matching callback on every
 * listener in the order they were added, on the caller's thread.
 */
package com.cydelor.challenge.userprofile;

import java.util.ArrayList;
import java.util.List;

/**
 * 个人信息变更广播器
 */

public class ProfileChangeBroadcaster {

    private List<ChangeListener> listeners;

    /**
     * Private, so getInstance is the only way to reach the instance.
     */
    private ProfileChangeBroadcaster() {

    }

    /**
     * 获取广播器单例
     */
    public static ProfileChangeBroadcaster getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * 添加监听器
     */
    public void addListener(ChangeListener listener) {
        // The list is created on first add; notifications before that do nothing.
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        // Duplicates are allowed, and such a listener is called once per registration.
        listeners.add(listener);
    }

    /**
     * 删除指定监听器
     */
    public void removeListener(ChangeListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    public void notifyClear() {
        if (listeners != null) {
            for (ChangeListener listener : listeners) {
                listener.onClear();
            }
        }
    }

    public void notifyTagAdded(String tag) {
        if (listeners != null) {
            for (ChangeListener listener : listeners) {
                listener.onTagAdded(tag);
            }
        }
    }

    public void notifyRefresh() {
        if (listeners != null) {
            for (ChangeListener listener : listeners) {
                listener.onRefresh();
            }
        }
    }

    public interface ChangeListener {
        void onClear();

        void onTagAdded(String tag);

        void onRefresh();
    }

    /**
     * The holder class builds the instance on the first getInstance call, and class initialization
     * makes that thread-safe.
     */
    private static class InstanceHolder {
        private static final ProfileChangeBroadcaster INSTANCE = new ProfileChangeBroadcaster();
    }
}
