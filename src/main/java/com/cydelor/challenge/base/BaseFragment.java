/*
 * Fragment base that keeps its host FragmentActivity from onAttach until onDestroy or onDetach.
 * Its network checks and toasts return a default or do nothing once that host is cleared. It also
 * tracks whether its view has been created and a hidden flag that callers set.
 */
package com.cydelor.challenge.base;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cydelor.challenge.util.AppUtils;
import com.cydelor.challenge.util.ChatTimeUtils;
import com.cydelor.challenge.util.ToastUtils;
import com.cydelor.common.utils.NetworkUtils;

public class BaseFragment extends Fragment {
    protected FragmentActivity activity;
    /**
     * Changed only through setHidden; no lifecycle method here updates it.
     */
    private boolean hidden;
    public boolean isFragmentHidden() {
        return hidden;
    }
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
    /**
     * Reset to false on each attach and set in onViewCreated; nothing here clears it when the view
     * is destroyed.
     */
    protected boolean viewCreated;
    public boolean isViewReady() {
        return viewCreated;
    }
    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        // The cast requires the host context to be a FragmentActivity; any other context throws
        // ClassCastException.
        activity = (FragmentActivity) context;
        viewCreated = false;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewCreated = true;
    }
    @Override
    public void onDestroy() {
        // Cleared in both onDestroy and onDetach, so the null checks below hold after either.
        activity = null;
        super.onDestroy();
    }
    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    public boolean isNetworkAvailable() {
        // Without a host this answers true, so a detached fragment treats the network as
        // available.
        if(activity == null)
            return true;
        return NetworkUtils.isNetworkAvailable(activity);
    }

    public boolean isNetworkAvailableOrToast() {
        if(activity == null)
            return true;
        return !ChatTimeUtils.checkNetworkAndToast(activity);
    }

    public void showToast(String content) {
        // Toasts are dropped when no host is attached.
        if(activity == null)
            return;
        ToastUtils.showShort(activity,content);
    }

    public void showToast(@StringRes int stringResId) {
        if(activity == null)
            return;
        ToastUtils.showShort(activity,stringResId);
    }
    public void showLongToast(@StringRes int stringResId) {
        if(activity == null)
            return;
        ToastUtils.showLong(activity,stringResId);
    }

    public boolean isActivityDestroyed() {
        // Passes activity as is, which may be null after detach.
        return AppUtils.isActivityDestroyed(activity);
    }

    /**
     * Whether the fragment is loaded on demand
     */
    public boolean shouldLoadOnDemand() {
        return false;
    }

}
