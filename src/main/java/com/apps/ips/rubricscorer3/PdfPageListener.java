package com.apps.ips.rubricscorer3;

/**
 * Chains the per-student export: each written file starts the next index until the last entry of
 * GlobalVar.studentList, then emails the files.
 */
class PdfPageListener implements PdfExporter.PdfCallback {

    final PdfExportClient client;

    PdfPageListener(PdfExportClient p) {

        client = p;

    } // end PdfPageListener method


    @Override
    public void onError(String message) {
        client.activity.showMessage(client.activity.getString(R.string.error), message);
    }


    /**
     * Each written file goes on to the next student. With 3 students the indices run 0, 1, 2, and
     * the email task starts after index 2. With an empty list, index 0 is not below -1, so it
     * emails at once.
     */
    @Override
    public void onSuccess() {

        // If files for every student not yet completed
        if (client.index < (GlobalVar.studentList.size() - 1)) {

            // Call this repeating loop again with next number
            client.activity.renderAndSavePdf(client.index + 1, client.landscape);

            // All files completed
        } else {

            // landscape is passed back unchanged, so every student uses the flag chosen for the
            // first call.
            client.activity.new EmailPdfsTask().execute("hi", null, null);

        } // end checking if completed all files

    } // end onSuccess

} // end class PdfPageListener
