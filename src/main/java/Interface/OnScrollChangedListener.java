/*
 * Callback for a view's scroll change, passing the new and previous x and y offsets.
 */
package Interface;

import android.view.View;

public interface OnScrollChangedListener {
    public void onScrollChange(
            View v,
            int scrollX,
            int scrollY,
            int oldScrollX,
            int oldScrollY
    );
}
