package Model.Web;

import Interface.OnScrollChangedListener;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView that reports scroll changes to one listener. SafeScrollTo moves the view without
 * reporting, so a listener that scrolls back does not call itself again.
 */
public class IGWebView extends WebView {
    private OnScrollChangedListener onScrollChangedListener;
    private boolean scrollingSafely;

    public IGWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        this.onScrollChangedListener = listener;
    }

    public void SafeScrollTo(int x, int y) {
        scrollingSafely = true;
        scrollTo(x, y);
        scrollingSafely = false;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollChangedListener != null && !scrollingSafely) {
            onScrollChangedListener.onScrollChange(this, l, t, oldl, oldt);
        }
    }
}
