package com.apps.ips.rubricscorer3;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// Saves the loaded page as a PDF, then moves on to the next student.
class PdfExportClient extends WebViewClient {

    final MainActivity activity;
    final WebView webView;
    final String fileName;
    final boolean landscape;
    final int index;

    PdfExportClient(MainActivity a, WebView w, String f, boolean o, int i) {
        activity = a;
        webView = w;
        fileName = f;
        landscape = o;
        index = i;
    }


    @Override
    public void onPageFinished(WebView view, String url) {

        // The PDF goes to the PDF folder under the app's external files directory, named from
        // fileName. exportFileName holds the "A" or "B" page size that ViewModeRunnable picked
        // after measuring the page.
        PdfExporter.exportPdf(activity, webView, activity.getExternalFilesDir(null),
                "/PDF/" + fileName, landscape, activity.exportFileName,
                new PdfPageListener(this));

    } // end onPageFinished method


    /**
     * Returning false keeps every link inside this WebView instead of handing it to another app.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return false;
    }


} // end PdfExportClient class
