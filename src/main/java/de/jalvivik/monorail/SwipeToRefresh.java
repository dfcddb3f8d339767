/*
 * Pull-to-refresh layout whose gesture is allowed or blocked in canChildScrollUp: a set UiHelper
 * decides first, otherwise the web view's scroll position does, and with neither set the gesture
 * never starts.
 */
package de.jalvivik.monorail;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class SwipeToRefresh extends SwipeRefreshLayout {

    private MonoWebView webView;
    private UiHelper uiHelper;
    private boolean lastWasTrue = false;

    public SwipeToRefresh(Context context) {
        super(context);
    }

    public SwipeToRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setUiHelper(UiHelper uiHelper) {
        this.uiHelper= uiHelper;
    }

    void setWebView(MonoWebView webView) {
        this.webView = webView;
    }

    @Override
    public boolean canChildScrollUp() {
        if (uiHelper!=null) {
            return !uiHelper.currentViewCanRefresh();
        } else if (webView==null) return true;
        // pull-to-refresh only activates while the webview is scrolled to its top
        return webView.getScrollY()>0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
