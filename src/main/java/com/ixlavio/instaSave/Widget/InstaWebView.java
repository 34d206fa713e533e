/*
 * A cached WebView that passes each scroll change to one listener and then signals when scrolling
 * has stopped. Each scroll change forwards the offsets and reschedules a main-thread callback 300
 * ms ahead, so onScrollIdle fires only after no further scroll has arrived for that long. Without
 * a listener, nothing is reported or scheduled.
 */
package com.ixlavio.instaSave.Widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.WebView;

import ren.yale.android.cachewebviewlib.CacheWebView;

public class InstaWebView extends CacheWebView {

    private OnScrollChangeListener scrollListener;
    /**
     * Bound to the main looper so the idle callback runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable idleRunnable = new Runnable() {
        @Override
        public void run() {
            // Checked again because the listener may be cleared while the callback is still
            // pending.
            if (scrollListener != null) {
                scrollListener.onScrollIdle();
            }
        }
    };

    public InstaWebView(Context context) {
        super(context);
    }

    public InstaWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InstaWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScrolled(this, l, t, oldl, oldt);
            // Removing the pending callback first debounces it: scrolling every 100 ms keeps
            // pushing the idle event back.
            handler.removeCallbacks(idleRunnable);
            handler.postDelayed(idleRunnable, 300);
        }
    }

    public void setOnScrollChangeListener(OnScrollChangeListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    public OnScrollChangeListener getOnScrollChangeListener() {
        return scrollListener;
    }

    /**
     * Receives every scroll offset change, plus one idle notice after each burst of scrolling.
     */
    public interface OnScrollChangeListener {

        void onScrolled(WebView webView, int l, int t, int oldl, int oldt);
        void onScrollIdle();
    }
}
