/*
 * Horizontal scroll view that snaps to whole pages, each one view width wide, when a touch ends or
 * is cancelled, and reports the chosen page and new scroll offsets to an optional delegate.
 * setScrollEnabled(false) turns touch handling off.
 */
package cn.seldevan.lib.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class KHorizontalPagingView extends HorizontalScrollView {

    private KHorizontalPagingViewDelegate _delegate = null;

    private boolean _scrollEnabled = true;

    public KHorizontalPagingView(Context context) {
        super(context, null);
    }

    public KHorizontalPagingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDelegate(KHorizontalPagingViewDelegate delegate) {
        this._delegate = delegate;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean ret = false;
        // When disabled, super is never called and false is returned, so the view neither scrolls
        // nor snaps.
        if (!this._scrollEnabled) return false;
        ret = super.onTouchEvent(ev);
        int action = ev.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_UP:
                this._page();
                break;
            case MotionEvent.ACTION_CANCEL:
                this._page();
                break;
        }
        return ret;
    }

    private void _page() {
        int x = this.getScrollX();
        int width = this.getWidth();
        // Rounds the offset to the nearest page: with width 1080, x 1700 gives 1.57, which rounds
        // to page 2, so the view scrolls to 2160. Negative offsets are clamped to page 0.
        int portion = (int) Math.round(x * 1.0 / width);
        if (portion < 0) {
            portion = 0;
        }

        this.smoothScrollTo(width * portion, 0);

        if (this._delegate != null) {
            this._delegate.onPaging(portion);
        }
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        // Passes each new scroll offset to the delegate after the superclass has handled it.
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);

        if (this._delegate != null) {
            this._delegate.onScroll(scrollX, scrollY);
        }
    }

    public void setScrollEnabled(boolean enabled) {
        this._scrollEnabled = enabled;
    }

    public interface KHorizontalPagingViewDelegate {
        void onPaging(int portion);

        void onScroll(int scrollX, int scrollY);
    }
}
