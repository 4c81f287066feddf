package window;

import android.app.Activity;
import android.view.WindowManager;

public abstract class WindowSetup {
    /**
     * Hardware acceleration must be set on the window before its views exist; the web view needs
     * it for video.
     */
    public static void apply(Activity activity) {
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    }
}
