/*
 * Writes what a WebView shows to a PDF file. exportPdf picks page size and orientation, builds
 * print attributes at 600 dpi with no minimum margins, and hands the WebView's print adapter, the
 * output file and the job name to a PdfPrinter. Its success or error is passed straight on to the
 * caller's PdfCallback. The class is abstract and holds only this static method, so it is used
 * without an instance.
 */
package com.apps.ips.rubricscorer3;

import android.app.Activity;
import android.print.PdfPrinter;
import android.print.PrintAttributes;
import android.webkit.WebView;

import java.io.File;

// -------- PDF VIA WEBVIEW PRINT ADAPTER --------
public abstract class PdfExporter {
    /**
     * Receives the outcome of one export; onError gets the message the printer reports.
     */
    public interface PdfCallback {
        void onSuccess();
        void onError(String message);
    }


    public static void exportPdf(Activity activity,
                                 WebView webView,
                                 File outputFile,
                                 String jobName,
                                 boolean isLandscape, String size,
                                 PdfCallback callback) {
        // The document title is the app name followed by " Document".
        String docTitle = activity.getString(R.string.app_name) + " Document";
        PrintAttributes attrs;
        PrintAttributes.MediaSize mediaSize;
        // Only "A" selects A4; every other size value, such as "B", gives A3, and a null size
        // throws NullPointerException.
        if(size.equals("A")){mediaSize = PrintAttributes.MediaSize.ISO_A4;}
        else{mediaSize = PrintAttributes.MediaSize.ISO_A3;}
        //QUALITY SETTING
        if (isLandscape) {
            attrs = new PrintAttributes.Builder().setMediaSize(mediaSize.asLandscape())
                    .setResolution(new PrintAttributes.Resolution("pdf","pdf",600,600))
                    .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                    .build();
        } else {
            attrs = new PrintAttributes.Builder()
                    .setMediaSize(mediaSize)
                    .setResolution(new PrintAttributes.Resolution("pdf","pdf",600,600))
                    .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                    .build();
        }
        PdfPrinter printer = new PdfPrinter(attrs);
        printer.print(webView.createPrintDocumentAdapter(docTitle),  outputFile,   jobName,
                new PdfPrinter.Callback() {
                    @Override public void onSuccess() { callback.onSuccess(); }
                    @Override public void onError(String error) { callback.onError(error); }
                });
    }
}
