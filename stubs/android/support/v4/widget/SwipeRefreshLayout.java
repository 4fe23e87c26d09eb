// Stand-in for the support library's SwipeRefreshLayout (not in support-v4 r7): a plain container,
// since the app only disables it.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Unlike the support library's view, this has no pull-to-refresh gesture or spinner.
 */
public class SwipeRefreshLayout extends FrameLayout {
    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
