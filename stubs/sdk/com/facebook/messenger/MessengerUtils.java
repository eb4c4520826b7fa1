// Stand-in for the Messenger SDK's MessengerUtils: hands the content to the Messenger app with a send intent.
package com.facebook.messenger;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;

public class MessengerUtils {

    private static final String MESSENGER_PACKAGE = "com.facebook.orca";

    public static void shareToMessenger(Activity activity, int requestCode, ShareToMessengerParams params) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(MESSENGER_PACKAGE);
        intent.setType(params.mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, params.uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            // This only logs, while the real SDK opens Messenger's store page when Messenger is
            // not installed.
            Log.w("MessengerUtils", "Messenger is not installed");
        }
    }
}
