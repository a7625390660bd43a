/*
 * Robolectric tests of MainActivity's WebView shell, launched each time through AppHost.launch
 * with no backend started. The shadow WebView only records loads, reloads and back navigations. So
 * the tests call the WebViewClient and WebChromeClient callbacks directly and check how the
 * activity switches the WebView, the offline layout, the progress bar and the refresh spinner.
 */
package com.soltetec.ebagit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import host.AppHost;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private View noInternetView;

    /**
     * Launches the activity and caches the views the tests check. Every test calls this first.
     */
    private void launch() throws Exception {
        controller = AppHost.launch();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
        noInternetView = activity.findViewById(R.id.noInternetLayout);
    }

    @After
    public void destroy() {
        // controller stays null when launch was never reached or failed, so nothing is torn down
        // then.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void launchLoadsTheSiteAndCreatesTheNotificationChannel() throws Exception {
        launch();
        WebSettings settings = webView.getSettings();
        assertEquals("https://webshop.example", shadowOf(webView).getLastLoadedUrl());
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        // The page is given JavaScript and DOM storage but no file access.
        assertFalse(settings.getAllowFileAccess());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.GONE, noInternetView.getVisibility());
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // The notification channel is created on launch, before any message arrives.
        assertNotNull(notifications.getNotificationChannel("pushcare_notifications"));
    }

    @Test
    public void siteLinksStayInTheWebViewAndOthersGoToAnotherApp() throws Exception {
        launch();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Activities started during launch are cleared, so getNextStartedActivity only sees those
        // started by links.
        shadowOf(activity).clearNextStartedActivities();
        // Returning false lets the WebView load the page itself. That happens for https links on
        // the site's own host and default port, whatever their path or query.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://webshop.example/cart?id=1"));
        // The scheme and host are compared without regard to case.
        assertFalse(client.shouldOverrideUrlLoading(webView, "HTTPS://WEBSHOP.example"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Another host, plain http, another port and a non-web scheme are each handed to another
        // app through ACTION_VIEW, and the call returns true.
        for (String other : new String[] {"https://other.example/", "http://webshop.example/",
                "https://webshop.example:8443/", "mailto:shop@webshop.example"}) {
            assertTrue(other, client.shouldOverrideUrlLoading(webView, other));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(Uri.parse(other), started.getData());
        }
        // A link that no installed app handles is dropped, not a crash
        shadowOf(activity.getApplication()).checkActivities(true);
        // true means the activity caught that failure and dropped the link rather than loading it
        // in the WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView, "unhandled-scheme:item/1"));
    }

    @Test
    public void pageLoadDrivesTheProgressBarAndRefreshSpinner() throws Exception {
        launch();
        ProgressBar progressBar = activity.findViewById(R.id.progressBar);
        SwipeRefreshLayout swipeRefreshLayout = activity.findViewById(R.id.swipeRefreshLayout);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Both views are first put in the opposite state, so the checks below prove the callbacks
        // change them.
        noInternetView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);

        // A page start shows the progress bar and hides the offline view.
        client.onPageStarted(webView, "https://webshop.example", null);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        assertEquals(View.GONE, noInternetView.getVisibility());
        // The progress value is passed to the bar unchanged.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 42);
        assertEquals(42, progressBar.getProgress());
        swipeRefreshLayout.setRefreshing(true);
        // A finished page hides the bar and stops a spinner that pull-to-refresh left running.
        client.onPageFinished(webView, "https://webshop.example");
        assertEquals(View.GONE, progressBar.getVisibility());
        assertFalse(swipeRefreshLayout.isRefreshing());
    }

    @Test
    public void loadErrorShowsOfflineViewAndRetryLoadsTheSiteAgain() throws Exception {
        launch();
        // A page deeper than the site root is loaded first, so the retry's target can be told
        // apart from the failed page.
        webView.loadUrl("https://webshop.example/cart");
        shadowOf(webView).getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP,
                "net::ERR_NAME_NOT_RESOLVED", "https://webshop.example/cart");
        assertEquals(View.VISIBLE, noInternetView.getVisibility());
        assertEquals(View.GONE, webView.getVisibility());

        // Retry swaps the views back and loads the site root, not the page that failed.
        activity.findViewById(R.id.retryButton).performClick();
        assertEquals(View.GONE, noInternetView.getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals("https://webshop.example", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void pullToRefreshReloadsTheWebView() throws Exception {
        launch();
        SwipeRefreshLayout swipeRefreshLayout = activity.findViewById(R.id.swipeRefreshLayout);
        // Robolectric draws no frames, so the gesture's end animation never calls the listener itself
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED",
                "https://webshop.example");
        // Pull-to-refresh stays enabled while the offline view is shown, so the user can retry by
        // pulling.
        assertTrue(swipeRefreshLayout.isEnabled());
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipeRefreshLayout)).onRefresh();
        // The refresh reloads the current page once, instead of loading the site root.
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        // The reload starts and the page comes back in place of the offline view
        client.onPageStarted(webView, "https://webshop.example", null);
        assertEquals(View.GONE, noInternetView.getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void backGoesBackInTheWebViewElseFinishes() throws Exception {
        launch();
        // With history in the WebView, back goes back one page and the activity stays open.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        // The go-back count is unchanged, so without history back finishes the activity instead.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }
}
