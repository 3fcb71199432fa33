package com.apps.ips.rubricscorer3;

import android.os.Handler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// Loads the page, then measures it for the requested export.
class PageLoadClient extends WebViewClient {

    final MainActivity activity;
    final WebView webView;
    final String mode;

    PageLoadClient(MainActivity a, WebView w, String m) {
        activity = a;
        webView = w;
        mode = m;
    }


    /**
     * Runs the measurement half a second after load, so the content height has settled before the
     * page size is chosen.
     */
    @Override
    public void onPageFinished(WebView view, String url) {

        super.onPageFinished(view, url);

        // Give the page half a second before measuring it
        Handler loadHandler = new Handler();
        // A Handler made without a Looper binds to the current thread. onPageFinished runs on the
        // UI thread, so the runnable runs there too.
        loadHandler.postDelayed(new ViewModeRunnable(this, view), 500);

    } // end onPageFinished method


    /**
     * Returning false lets this WebView load the URL itself.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return false;
    }


} // end PageLoadClient class
