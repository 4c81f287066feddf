/*
 * Hides the soft keyboard for the activity's focused view, and does nothing when no view has
 * focus.
 */
package app.util;

import android.app.Activity;
import android.view.inputmethod.InputMethodManager;

public abstract class KeyboardUtils {
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService("input_method");
        if (activity.getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }
}
