package com.soltetec.ebagit;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONArray;

public class MainActivity extends AppCompatActivity {

    // Configuration - Change these values
    private static final String WEBVIEW_URL = "https://webshop.example"; // Website to load
    // PushCare backend API; the system property ebagit.api.base.url points it elsewhere
    private static final String API_BASE_URL = System.getProperty("ebagit.api.base.url", "https://pushcare.net");

    // Feature flags
    private static final boolean ENABLE_PULL_TO_REFRESH = true; // Enable pull-to-refresh
    private static final boolean SHOW_STATUS_BAR = true; // Show status bar
    private static final boolean SHOW_NAVIGATION_BAR = true; // Show navigation bar
    private static final boolean ENABLE_JAVASCRIPT = true; // Enable JavaScript
    private static final boolean ENABLE_DOM_STORAGE = true; // Enable DOM storage
    private static final boolean ENABLE_FILE_ACCESS = false; // Enable file access

    private WebView webView;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private View noInternetView;
    private AppEngageSDK appEngageSDK;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Apply fullscreen/hide bars based on configuration
        configureWindow();

        // Initialize views
        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progressBar);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        noInternetView = findViewById(R.id.noInternetLayout);

        // Configure WebView
        configureWebView();

        // Setup pull-to-refresh
        swipeRefreshLayout.setOnRefreshListener(() -> webView.reload());
        swipeRefreshLayout.setEnabled(ENABLE_PULL_TO_REFRESH);

        // Retry button action
        findViewById(R.id.retryButton).setOnClickListener(v -> loadWebsite());

        // Initialize AppEngage SDK
        initializePushCare();

        // Load website
        loadWebsite();
    }

    private void configureWebView() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(ENABLE_JAVASCRIPT);
        webSettings.setDomStorageEnabled(ENABLE_DOM_STORAGE);
        webSettings.setAllowFileAccess(ENABLE_FILE_ACCESS);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // Set WebViewClient to handle page loading
        webView.setWebViewClient(new WebViewClient() {
            // Pages inside the site stay in the WebView. Every other URL is handed to whatever app
            // handles ACTION_VIEW.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Handle all URLs within the WebView
                if (isWebsiteUrl(url)) {
                    return false; // Load in WebView
                } else {
                    // Open external links in browser
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // No installed app handles this link, so it is dropped
                    }
                    return true;
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
                noInternetView.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
            }

            // This overload is called only for main-frame failures, so a failed image or script
            // does not replace the page with the error view.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Show no internet view
                noInternetView.setVisibility(View.VISIBLE);
                // The next page start, from the retry button or a pull-to-refresh, shows it again.
                webView.setVisibility(View.GONE);
            }
        });

        // Set WebChromeClient for progress updates
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
            }
        });
    }

    private boolean isWebsiteUrl(String url) {
        Uri target = Uri.parse(url);
        Uri base = Uri.parse(WEBVIEW_URL);
        if (target.getHost() == null || base.getHost() == null || base.getScheme() == null) {
            return false;
        }
        String basePath = base.getPath() == null ? "" : base.getPath();
        String targetPath = target.getPath() == null ? "" : target.getPath();
        // The path test is a plain prefix test, so a base path "/shop" would also accept
        // "/shopping".
        return base.getScheme().equalsIgnoreCase(target.getScheme())
                && base.getHost().equalsIgnoreCase(target.getHost())
                && base.getPort() == target.getPort()
                && targetPath.startsWith(basePath);
    }

    private void initializePushCare() {
        // Initialize SDK (auto-registration happens automatically)
        appEngageSDK = AppEngageSDK.getInstance();
        // Passing the Activity lets the SDK show the notification permission prompt. The SDK
        // itself keeps only the application context.
        appEngageSDK.init(this, API_BASE_URL);

        // Set up popup listener to show popups when they arrive
        appEngageSDK.setPopupMessageListener(new AppEngageSDK.PopupMessageListener() {
            @Override
            public void onPopupReceived(String messageId, String title, String body,
                                       String imageUrl, JSONArray actionButtons, String popupType) {
                // This will be called when a popup message arrives
                runOnUiThread(() -> {
                    // Only title and body are shown. Image, buttons and popup type are ignored.
                    showPopupDialog(title, body);
                });
            }
        });
    }

    private void loadWebsite() {
        // Hide no-internet view
        noInternetView.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);

        // Load the WebView URL
        webView.loadUrl(WEBVIEW_URL);
    }

    /**
     * Show popup dialog with message
     */
    private void showPopupDialog(String title, String body) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(body)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Configure window bars (status bar and navigation bar)
     */
    private void configureWindow() {
        // Set fullscreen if status bar is hidden
        if (!SHOW_STATUS_BAR) {
            // The flags are compile-time constants, so only one branch of each check ever runs.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // Hide navigation bar if configured
        if (!SHOW_NAVIGATION_BAR) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    @Override
    public void onBackPressed() {
        // Handle back button
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Stop AppEngage SDK
        if (appEngageSDK != null) {
            // Rotation also destroys the activity. The new onCreate calls init again, which
            // registers again and starts fresh timers on the same singleton.
            appEngageSDK.stop();
        }
        super.onDestroy();
    }
}
