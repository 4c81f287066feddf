/*
 * Pull-to-refresh layout that declines to intercept when a gesture's down event lands below the
 * disable_swipe_after dimension.
 */
package Model;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dravevik.android.R;

public class CustomWebViewSwipeLayout extends SwipeRefreshLayout {

    private Float mPrevY;
    private boolean mDeclined;

    public CustomWebViewSwipeLayout(Context context, AttributeSet attrs) {

        super(context, attrs);
        mPrevY = Float.valueOf(0);
        mDeclined = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        // Only ACTION_DOWN and ACTION_UP reach the mDeclined check; moves and all other actions go
        // straight to SwipeRefreshLayout.
        switch (ev.getAction()) {

            case MotionEvent.ACTION_DOWN:
                mPrevY = ev.getY();
                mDeclined = false;

                // getY is relative to this layout and getDimension returns pixels, so a press at
                // y=600 against a threshold of 400 is declined.
                if (mPrevY >
                        getResources().getDimension(R.dimen.disable_swipe_after))
                    mDeclined = true;

                break;

            case MotionEvent.ACTION_UP:
                break;

            default:
                return super.onInterceptTouchEvent(ev);
        }

        if (mDeclined)
            return false;

        return super.onInterceptTouchEvent(ev);
    }
}
