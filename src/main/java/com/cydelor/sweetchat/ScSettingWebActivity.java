/*
 * Shows a web page inside the app. initLayout reads a title from the "text" extra and a URL from
 * the "http" extra. initViews builds a title bar, a loading animation, a network-error panel with
 * a retry button, and a WebView that opens that URL. The loading image is hidden when a page
 * finishes or fails. A load error also replaces the page with mErrorHtml and shows the error
 * panel, where retry reloads mUrl if the network is available. Links open inside the same WebView.
 */
package com.cydelor.sweetchat;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydelor.challenge.R;
import com.cydelor.challenge.base.BaseActivity;
import com.cydelor.common.utils.LogUtils;
import com.cydelor.common.utils.NetworkUtils;

public class ScSettingWebActivity extends BaseActivity {
    private ImageView mBackButton;
    private TextView mTitleView;
    private WebView mWebView;
    private LinearLayout networkErrorLayout;
    private ImageView mLoadingImage;
    private TextView retryButton;
    private String mTitle;
    private String mUrl;
    /**
     * Loaded into the WebView on any load error. Nothing else in this class writes it.
     */
    private String mErrorHtml = "";


    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_setting_webview_social);

        Intent intent = getIntent();
        mTitle = intent.getStringExtra("text");
        // Null when the extra is absent. The value is passed to loadUrl as it is.
        mUrl = intent.getStringExtra("http");
        LogUtils.log("WebViewActivity", mUrl);
    }

    @Override
    protected void initData() {

    }

    @Override
    public void initViews() {
        // The title bar gets top padding only when isMarshmallowOrLater returns true.
        if (isMarshmallowOrLater()) {
            applyTopPadding(findViewById(R.id.ll_title_bar));
        }

        mLoadingImage = findViewById(R.id.loading_image);
        // The cast requires the loading image's drawable to be an AnimationDrawable. Retry
        // restarts this same instance.
        final AnimationDrawable aniDrawble = (AnimationDrawable) mLoadingImage
                .getDrawable();
        networkErrorLayout = findViewById(R.id.about_network);
        retryButton = findViewById(R.id.about_network_error_retry);

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pressed overlay shows for 100 ms through the shared handler, whether or not
                // a reload follows.
                findViewById(R.id.about_network_error_retry_press).setVisibility(View.VISIBLE);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.about_network_error_retry_press).setVisibility(View.INVISIBLE);
                    }
                }, 100);
                // Without network, retry only shows the error panel again. With network it hides
                // the panel, restarts the animation and reloads the original URL, not the page
                // last shown.
                if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                    networkErrorLayout.setVisibility(View.VISIBLE);
                    mLoadingImage.setVisibility(View.GONE);
                } else {
                    networkErrorLayout.setVisibility(View.GONE);
                    mLoadingImage.setVisibility(View.VISIBLE);
                    aniDrawble.start();
                    mWebView.loadUrl(mUrl);
                }
            }
        });

        // This check only sets the panel and the animation. The page load further down runs
        // whatever its result.
        if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            networkErrorLayout.setVisibility(View.VISIBLE);
            mLoadingImage.setVisibility(View.GONE);
        } else {
            networkErrorLayout.setVisibility(View.GONE);
           mLoadingImage.setVisibility(View.VISIBLE);
            aniDrawble.start();
        }

        mBackButton = findViewById(R.id.iv_title_bar_left);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mTitleView = findViewById(R.id.tv_title_bar_center);
        if (!TextUtils.isEmpty(mTitle)) {
            mTitleView.setText(mTitle);
        }
        findViewById(R.id.iv_title_bar_right).setVisibility(View.GONE);


        mWebView = findViewById(R.id.setting_web);

        // JavaScript and DOM storage are enabled for the loaded page, and LOAD_NO_CACHE makes each
        // load skip the cache.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
        mWebView.requestFocus();
        WebSettings mWebSettings = mWebView.getSettings();
        // 不使用缓存:
        mWebSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setLoadsImagesAutomatically(true); // 加载图片
        mWebView.getSettings().setBlockNetworkImage(false); // 加载网络中的图片
        mWebView.getSettings().setBlockNetworkLoads(false); // 加载网络资源
        // Overview mode together with a wide viewport fits wide pages to the screen width.
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setUseWideViewPort(true);

        mWebView.loadUrl(mUrl);


        // The chrome client only passes the title on to super, so the bar keeps the title from the
        // intent.
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Hides the loading image on every finished page, including pages reached through
                // links.
                mLoadingImage.setVisibility(View.GONE);
                mLoadingImage.clearAnimation();
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returns true after loading the URL here, so every navigation, including to other
                // sites, stays in this WebView.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Hides the loader, swaps the failed page for mErrorHtml and shows the error
                // panel, which retry hides again once the network is available.
                super.onReceivedError(view, errorCode, description, failingUrl);
                mLoadingImage.setVisibility(View.GONE);
                mLoadingImage.clearAnimation();
                view.loadData(mErrorHtml, "text/html", "UTF-8");
                networkErrorLayout.setVisibility(View.VISIBLE);
            }

        });

    }


    /**
     * Created when the activity is constructed, before initViews, so the retry listener can post
     * to it.
     */
    Handler handler = new Handler();
}
