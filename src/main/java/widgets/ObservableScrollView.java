/*
 * Wraps HorizontalScrollView so that one optional listener hears every change of scroll position.
 */
package widgets;

import android.content.Context;
import android.widget.HorizontalScrollView;

/**
 * A HorizontalScrollView that reports each scroll to its ScrollViewListener, so that two views
 * (a header and its grid) can keep the same horizontal position.
 */
public class ObservableScrollView extends HorizontalScrollView {
    /**
     * Null until setScrollViewListener is called; a later call replaces the listener, as only one
     * is kept.
     */
    private ScrollViewListener scrollViewListener = null;

    public ObservableScrollView(Context context) {
        super(context);
    }

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        // Runs the platform's own scroll handling first, then hands the new and old offsets to the
        // listener if there is one.
        super.onScrollChanged(x, y, oldx, oldy);
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }
}
