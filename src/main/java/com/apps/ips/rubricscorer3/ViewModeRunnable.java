package com.apps.ips.rubricscorer3;

import android.webkit.WebView;

// Picks the page size from the loaded content, then runs the requested export
class ViewModeRunnable implements Runnable {

    final PageLoadClient client;
    final WebView webView;

    // Constructor
    ViewModeRunnable(PageLoadClient c, WebView w) {

        client = c;
        webView = w;

    } // end constructor


    /**
     * Sets exportFileName to "A" or "B" before any export starts, because the exporters read it.
     */
    @Override
    public void run() {

        // Whether the export turns the page to landscape.
        boolean landscape = false;

        // If the comment column and the level columns reach the number of criteria
        if ((GlobalVar.rubricData.editable ? 1 : 0) +
                GlobalVar.rubricData.comments.size() >=
                GlobalVar.rubricData.criteria.size()) {
            landscape = true;
        }

        // Choose page size based on contents height
        if (GlobalVar.rubricData.comments.size() > 7) {

            client.activity.exportFileName = "B";

        } else if (landscape) {

            // In landscape the limit is the width divided by 1.3. A width of 1000 gives a limit of
            // about 769, so a height of 800 gives "B".
            if (client.webView.getContentHeight() > webView.getWidth() / 1.3) {
                client.activity.exportFileName = "B";
            } else {
                client.activity.exportFileName = "A";
            }

        } else {

            // Otherwise the limit is the width times 1.3. A width of 1000 gives a limit of 1300,
            // so a height of 800 stays "A".
            if (client.webView.getContentHeight() > webView.getWidth() * 1.3) {
                client.activity.exportFileName = "B";
            } else {
                client.activity.exportFileName = "A";
            }


        } // end checking for max page height


        // Blank version of page
        if (client.mode.equals("blank")) {

            client.activity.saveBlankPdf(landscape);

            // View all
        } else if (client.mode.equals("viewAll")) {

            client.activity.exportReport(landscape);

            // Email all
        } else if (client.mode.equals("emailAll")) {

            client.activity.renderAndSavePdf(0, landscape);

            // Single rubric
        } else {

            // Any mode other than the three names above is passed on as the rubric to export.
            client.activity.exportRubricPdf(client.mode, landscape);

        } // end checking for web views

    } // end run method


} // end ViewModeRunnable class
