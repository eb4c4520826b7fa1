/*
 * Checks the server for a newer build and, when there is one, shows a dialog comparing the latest
 * and installed versions. show sends the package name and local version code through the shared
 * Retrofit for the fixed base URL. Retrofit delivers callbacks on the main thread through
 * RetrofitFactory's executor, which is what lets the dialog be built there. Confirm sends the user
 * to the store page; cancel only closes the dialog.
 */
package com.cydelor.common.network.update;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cydelor.common.network.ApiCallback;
import com.cydelor.common.network.R;
import com.cydelor.common.network.RetrofitFactory;
import com.cydelor.common.utils.AppUtils;
import com.cydelor.common.utils.LogUtils;

/**
 * Offers the newer version of the app that the server knows of. Install opens the app's page in
 * the Play Store app.
 */
public class UpdateDialog extends Dialog {

    private static final String TAG = "UpdateDialog";

    private static final String BASE_URL = "http://cpi.api.example/";

    private final Activity activity;

    private UpdateDialog(Activity activity, int topImageRes, String latestVersion, String description) {
        super(activity, R.style.Theme_dialog);
        this.activity = activity;
        setContentView(R.layout.layout_update_dialog);

        ImageView topImage = findViewById(R.id.iv_check_update_top);
        // A topImageRes of 0 selects the default top picture.
        topImage.setImageResource(topImageRes != 0 ? topImageRes : R.drawable.ic_checkupdate_top);

        TextView versionText = findViewById(R.id.tv_version_compare);
        // The result is two lines, for example the latest-version label followed by "2.1.0", then
        // the local-version label followed by the installed version name.
        versionText.setText(activity.getString(R.string.dialog_update_lastestversion) + " " + latestVersion + "\n"
                + activity.getString(R.string.dialog_update_localversion) + " " + AppUtils.getVersionName(activity));

        TextView descText = findViewById(R.id.tv_update_desc);
        // A null or empty description falls back to the generic update-available text.
        descText.setText(TextUtils.isEmpty(description) ? activity.getString(R.string.dialog_update_available) : description);

        findViewById(R.id.alter_dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.alter_dialog_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The store is opened before dismissing, and the dialog closes even when no store
                // app is found.
                openMarket();
                dismiss();
            }
        });
    }

    private void openMarket() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
        // Pinning the Play Store package keeps other market apps from taking the intent, so a
        // device without it gets ActivityNotFoundException and the toast.
        intent.setPackage("com.android.vending");
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.text_not_installed_market_app, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks the server for the newest version and shows the dialog when it is newer than the
     * installed one. latestVersion and description replace the server's texts when not null.
     *
     * @param topImageRes the picture at the top; 0 for the default one
     */
    public static void show(final Activity activity, final int topImageRes, final String latestVersion, final String description) {
        // The local code is read once and captured, so the request and the later comparison use
        // the same value.
        final int localVersionCode = AppUtils.getVersionCode(activity);
        RetrofitFactory.getRetrofit(BASE_URL).create(UpdateApi.class)
                .getUpdateInfo(activity.getPackageName(), localVersionCode)
                .enqueue(new ApiCallback<UpdateInfo>() {
                    @Override
                    protected void onSuccess(UpdateInfo model) {
                        UpdateInfo.Data data = model.data;
                        // For example, with a local code of 12 the dialog is shown only for a
                        // server code of 13 or more. A finishing or destroyed activity is skipped
                        // because the answer arrives later, and a dialog cannot be attached to a
                        // dead window.
                        if (data == null || data.versionCode <= localVersionCode
                                || activity.isFinishing() || activity.isDestroyed()) {
                            return;
                        }
                        // Caller texts win over the server's texts only when they are not null.
                        new UpdateDialog(activity, topImageRes,
                                latestVersion != null ? latestVersion : data.versionName,
                                description != null ? description : data.description).show();
                    }

                    @Override
                    protected void onError(String error) {
                        // A failed check is only logged, and the user sees nothing.
                        LogUtils.log(TAG, "update check failed: " + error);
                    }
                });
    }
}
