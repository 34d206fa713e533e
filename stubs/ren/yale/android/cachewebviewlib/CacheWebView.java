// Stand-in for the cachewebviewlib CacheWebView (not served): a plain WebView.
package ren.yale.android.cachewebviewlib;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * Unlike the library's CacheWebView, this adds no caching.
 */
public class CacheWebView extends WebView {
    public CacheWebView(Context context) {
        super(context);
    }

    public CacheWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CacheWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
