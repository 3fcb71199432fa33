/*
 * Turns a PrintDocumentAdapter into a PDF file in two asynchronous stages: print() starts the job
 * and asks for a layout, the layout callback calls write(), and the write callbacks end in
 * finish(). Every outcome reaches the caller's Callback through fail() or finish(), and both post
 * to the main thread. The adapter is driven in the order onStart, onLayout, onWrite, onFinish.
 */
package android.print;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

/**
 * Prints a PrintDocumentAdapter (a WebView's) straight into a PDF file: lays the document out
 * with the given attributes, writes all pages to dir/fileName and reports the result on the main
 * thread. It lives in android.print because the SDK's LayoutResultCallback and
 * WriteResultCallback constructors are visible only inside this package.
 */
public class PdfPrinter {

    /**
     * The caller receives both methods on the main thread, never directly from the adapter's
     * callbacks.
     */
    public interface Callback {
        void onSuccess();
        void onError(String error);
    }

    private final PrintAttributes attributes;
    /**
     * Bound to the main looper, so results arrive there whichever thread the adapter calls back
     * on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public PdfPrinter(PrintAttributes attributes) {
        this.attributes = attributes;
    }

    /**
     * Only starts the job and returns; the result comes later through callback. Folders missing
     * above dir/fileName are created first.
     */
    public void print(final PrintDocumentAdapter adapter, File dir, String fileName, final Callback callback) {
        if (adapter == null) {
            fail(callback, "No print adapter");
            return;
        }
        final File file = new File(dir, fileName);
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                fail(callback, "Cannot create folder " + parent);
                return;
            }
            // A folder failure returns before onStart, so no job is begun that would then need
            // onFinish.
            adapter.onStart();
            // The old attributes are null, as for a first layout. The layout info and changed flag
            // are not used, and a finished layout always leads to write().
            adapter.onLayout(null, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
                @Override
                public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                    write(adapter, file, callback);
                }

                @Override
                public void onLayoutFailed(CharSequence error) {
                    finish(adapter, null, callback, "Layout failed: " + error);
                }

                @Override
                public void onLayoutCancelled() {
                    finish(adapter, null, callback, "Layout cancelled");
                }
            }, new Bundle());
        } catch (RuntimeException e) {
            fail(callback, e.toString());
        }
    }

    private void write(final PrintDocumentAdapter adapter, File file, final Callback callback) {
        final ParcelFileDescriptor descriptor;
        try {
            // TRUNCATE empties an existing file, so a shorter new PDF keeps no trailing bytes of
            // the old one.
            descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_CREATE
                    | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_READ_WRITE);
        } catch (IOException e) {
            // There is no descriptor to close, but finish still calls onFinish to end the job
            // begun in print().
            finish(adapter, null, callback, e.toString());
            return;
        }
        try {
            adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, descriptor, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                @Override
                public void onWriteFinished(PageRange[] pages) {
                    finish(adapter, descriptor, callback, null);
                }

                @Override
                public void onWriteFailed(CharSequence error) {
                    finish(adapter, descriptor, callback, "Write failed: " + error);
                }

                @Override
                public void onWriteCancelled() {
                    finish(adapter, descriptor, callback, "Write cancelled");
                }
            });
        } catch (RuntimeException e) {
            // An exception thrown by onWrite still closes the descriptor and ends the job.
            finish(adapter, descriptor, callback, e.toString());
        }
    }

    // Closes the file and ends the print job; a null error reports success.
    private void finish(PrintDocumentAdapter adapter, ParcelFileDescriptor descriptor, Callback callback, String error) {
        if (descriptor != null) {
            try {
                descriptor.close();
            } catch (IOException e) {
                // An error passed in is kept over a close failure, but a close failure turns a
                // success into an error.
                if (error == null) {
                    error = e.toString();
                }
            }
        }
        try {
            adapter.onFinish();
        } catch (RuntimeException e) {
            if (error == null) {
                error = e.toString();
            }
        }
        if (error == null) {
            mainHandler.post(callback::onSuccess);
        } else {
            fail(callback, error);
        }
    }

    private void fail(final Callback callback, final String error) {
        mainHandler.post(() -> callback.onError(error));
    }
}
