/*
 * Shows a web page inside the app. The static start methods pack a title, a url and a "lang" query
 * parameter into ActivityBundleInfo and launch this screen through ActivityLauncher. initViews
 * appends the parameters to the url, configures the WebView and loads the page. A loading
 * animation runs until the page reaches full progress or finishes. A network error panel with a
 * retry button replaces it when there is no connection or loading fails. Links open in the same
 * WebView, and a page can call the injected "Android" object's onConfirmClick to close the screen
 * with RESULT_OK.
 */
package com.cydelor.challenge.base;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cydelor.challenge.R;
import com.cydelor.common.utils.CollectionUtils;
import com.cydelor.common.utils.LogUtils;
import com.cydelor.common.utils.NetworkUtils;
import com.cydelor.common.utils.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * a {@link BaseActivity} to hold the web browser which displays the web pages that embedded in the app
 */
public class WebViewActivity extends BaseActivity<WebViewActivity.ActivityBundleInfo> {
    private WebView webView;
    private LinearLayout networkErrorView;
    private ImageView loadingImage;
    private ImageView backButton;
    private TextView titleView;
    private TextView retryButton;
    /**
     * Loaded in place of a page that fails, so the failed content is cleared before the error
     * panel shows.
     */
    private String emptyPageHtml = "";
    /**
     * The final url with query parameters, built once in initViews and reused by the retry button.
     */
    private String url = "";
    private static final String TAG = "WebViewActivity";
    /**
     * Created on the main thread with the activity, so the runnables posted to it run on the UI
     * thread.
     */
    Handler handler = new Handler();

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_webview);
    }

    @Override
    protected boolean isValidIntent() {
        // The activity finishes when the url is empty; activityInfo must be present, since its url
        // is read without a null check.
        return !StringUtils.isEmpty(activityInfo.url);
    }

    @Override
    public void initViews() {
        // The title bar is pushed below the status bar only on API 23 and later.
        if (isMarshmallowOrLater()) {
            applyTopPadding(findViewById(R.id.ll_title_bar));
        }

        StringBuffer urlBuffer = new StringBuffer(activityInfo.url);

        // With no parameters the url is used unchanged.
        if (CollectionUtils.isEmpty(activityInfo.paramMap)) {
            url = urlBuffer.toString();
        } else {
            // A separator is added only when needed: a url with no "?" gets "?", and a url that
            // has a query but does not end in "?" or "&" gets "&".
            if (!activityInfo.url.contains("?")) {
                urlBuffer.append("?");
            } else if (!activityInfo.url.endsWith("?") && !activityInfo.url.endsWith("&")) {
                urlBuffer.append("&");
            }

            // Each pair is appended as given, without encoding, followed by "&"; HashMap order is
            // unspecified, so parameter order may vary. Example: "a/p" with lang=en becomes
            // "a/p?lang=en&", and "a/p?x=1" becomes "a/p?x=1&lang=en&".
            for (String key : activityInfo.paramMap.keySet()) {
                urlBuffer.append(key)
                        .append("=")
                        .append(activityInfo.paramMap.get(key))
                        .append("&");
            }

            // Drops the trailing "&" left by the last pair; the map is non-empty here, so at least
            // one was appended. Example: "a/p?lang=en&" becomes "a/p?lang=en".
            urlBuffer.delete(urlBuffer.length() - 1, urlBuffer.length());

            url = urlBuffer.toString();
        }

        LogUtils.d(TAG,url);

        loadingImage = findViewById(R.id.loading_image);
        findViewById(R.id.iv_title_bar_right).setVisibility(View.GONE);
        // The loading image's drawable must be an AnimationDrawable, or this cast throws.
        final AnimationDrawable loadingAnimation = (AnimationDrawable) loadingImage.getDrawable();
        networkErrorView = findViewById(R.id.about_network);
        retryButton = findViewById(R.id.about_network_error_retry);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows a pressed overlay for 100 ms as click feedback.
                findViewById(R.id.about_network_error_retry_press).setVisibility(View.VISIBLE);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.about_network_error_retry_press).setVisibility(View.INVISIBLE);

                    }
                }, 100);
                // Retry checks connectivity again; with a connection it hides the error panel,
                // restarts the animation and reloads the same url.
                if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                    networkErrorView.setVisibility(View.VISIBLE);
                    loadingImage.setVisibility(View.GONE);
                } else {
                    networkErrorView.setVisibility(View.GONE);
                    loadingImage.setVisibility(View.VISIBLE);
                    loadingAnimation.start();
                    // webView is assigned later in initViews, but a click can only arrive after
                    // initViews returns, so the field is set by then.
                    webView.loadUrl(url);
                }
            }
        });

        // Sets the initial panel state only; the page load at the end of this method runs either
        // way.
        if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            networkErrorView.setVisibility(View.VISIBLE);
            loadingImage.setVisibility(View.GONE);
        } else {
            networkErrorView.setVisibility(View.GONE);
            loadingImage.setVisibility(View.VISIBLE);
            loadingAnimation.start();
        }

        backButton = findViewById(R.id.iv_title_bar_left);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleView = findViewById(R.id.tv_title_bar_center);
        if (!TextUtils.isEmpty(activityInfo.title)) {
            titleView.setText(activityInfo.title);
        }

        webView = findViewById(R.id.setting_web);
        webView.getSettings().setJavaScriptEnabled(true);
        // 对字体的大小进行设置
        webView.getSettings().setTextSize(android.webkit.WebSettings.TextSize.NORMAL);
        webView.requestFocus();
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        webView.getSettings().setLoadWithOverviewMode(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging is turned on only for debuggable builds.
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }
        // API 16 and later call setAllowUniversalAccessFromFileURLs directly; older versions try
        // it by reflection and print any failure, leaving the setting unchanged.
        if (Build.VERSION.SDK_INT >= 16) {
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        } else {
            Class<?> clazz = webView.getSettings().getClass();
            try {
                Method method = clazz.getMethod("setAllowUniversalAccessFromFileURLs", new Class[] { boolean.class });
                if (method != null) {
                    method.invoke(webView.getSettings(), false);
                }
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.loadUrl(url);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Hides the loading image once progress reaches 100, whichever of this or
                // onPageFinished comes first; the visibility check makes the later call do
                // nothing.
                if (loadingImage.getVisibility() == View.VISIBLE && newProgress >= 100) {
                    loadingImage.setVisibility(View.GONE);
                    loadingImage.clearAnimation();
                }
            }

        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (loadingImage.getVisibility() == View.VISIBLE) {
                    loadingImage.setVisibility(View.GONE);
                    loadingImage.clearAnimation();
                }
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation loads in this WebView rather than in another app; returning
                // true tells the WebView the load was handled here.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // On error the animation stops, the page is replaced by emptyPageHtml and the
                // error panel appears so the user can retry.
                loadingImage.setVisibility(View.GONE);
                loadingImage.clearAnimation();
                view.loadData(emptyPageHtml, "text/html", "UTF-8");
                networkErrorView.setVisibility(View.VISIBLE);
            }
        });
        // Exposes JsBridge to page scripts as window.Android; on API 17 and later only methods
        // annotated with @JavascriptInterface, here onConfirmClick, can be called.
        webView.addJavascriptInterface(new JsBridge(), "Android");
    }

    @Override
    protected void initData() {
    }

    /**
     * Serialized into the launch intent, so every field must stay Serializable; String and HashMap
     * are.
     */
    public static class ActivityBundleInfo extends BaseActivityInfo {

        private static final long serialVersionUID = 1L;

        /**
         * If title is not empty string, it is shown in the title bar
         */
        public String title = "";
        /**
         * Specify the url of loading web page
         */
        public String url = "";

        /**
         * Query params appended to the url as key=value pairs
         */
        public Map<String, String> paramMap = new HashMap<>();
    }

    /**
     * Opens the web page in this activity
     *
     * @param context Specify the context from which start activity
     * @param title   shown in the title bar when not empty
     * @param url     web view will be opened with the passing url
     */
    public static void start(Context context, String title, String url) {
        // The caller's locale language code, for example "en", is sent as the "lang" parameter;
        // launching goes through ActivityLauncher.startActivity with CLEAR_TOP.
        ActivityBundleInfo activityInfo = new ActivityBundleInfo();
        activityInfo.title = title;
        activityInfo.url = url;
        activityInfo.paramMap = new HashMap<>();
        activityInfo.paramMap.put("lang", context.getResources().getConfiguration().locale.getLanguage());
        ActivityLauncher.startActivity(context, WebViewActivity.class, activityInfo);
    }

    /**
     * Start the specific activity with explicit webview url to retrieve the result code
     */
    public static void start(Activity activity, String title, String url, int requestCode) {
        // Same packing as start(Context, ...), but launched for a result: the caller receives
        // RESULT_OK when the page calls onConfirmClick, otherwise the default canceled result.
        ActivityBundleInfo activityInfo = new ActivityBundleInfo();
        activityInfo.title = title;
        activityInfo.url = url;
        activityInfo.paramMap = new HashMap<>();
        activityInfo.paramMap.put("lang", activity.getResources().getConfiguration().locale.getLanguage());
        ActivityLauncher.startActivityForResult(activity, WebViewActivity.class, activityInfo, requestCode);
    }

    /**
     * Start the specific activity with explicit webview url to retrieve the result code
     */
    public static void startForResult(Fragment fragment, String title, String url, int requestCode) {
        ActivityBundleInfo activityInfo = new ActivityBundleInfo();
        activityInfo.title = title;
        activityInfo.url = url;
        activityInfo.paramMap = new HashMap<>();
        // fragment.getResources requires an attached fragment.
        activityInfo.paramMap.put("lang", fragment.getResources().getConfiguration().locale.getLanguage());
        ActivityLauncher.startActivityForResult(fragment, WebViewActivity.class, activityInfo, requestCode);
    }

    /**
     * Inner class so it can set this activity's result and finish it; JavaScript calls arrive on a
     * WebView background thread, not on the UI thread.
     */
    public class JsBridge {
        @JavascriptInterface
        public void onConfirmClick() {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }
}
