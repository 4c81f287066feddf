/*
 * Picks the storage permissions to request for the running Android version, and asks for them when
 * write access to external storage is not yet granted. From API 33 the storage lists are empty, so
 * no prompt is made there.
 */
package app.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

public abstract class MediaPermissions {
    public static String[] storagePermissions = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};
    public static String[] storagePermissionsApi33 = new String[0];
    public static String[] storagePermissionsApi34 = new String[0];
    public static String[] cameraPermissions = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.CAMERA"};
    public static String[] cameraOnlyPermissions = {"android.permission.CAMERA"};

    /**
     * API 34 and up, and API 33, both map to empty arrays; API 32 and below get the write and read
     * pair.
     */
    public static String[] getRequiredPermissions() {
        String[] permissions;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            permissions = storagePermissionsApi34;
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU) {
            permissions = storagePermissionsApi33;
        } else {
            permissions = storagePermissions;
        }
        return permissions;
    }

    public static boolean requestPermissions(Activity activity, int requestCode) {
        // This returns true when access is already granted or when no permission applies to this
        // API level. It returns false only after a prompt is shown, with the answer arriving under
        // requestCode.
        if (androidx.core.content.ContextCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // Example: on API 33 with write access not granted, the required list is empty, so the
            // method returns true without a prompt.
            if (getRequiredPermissions().length > 0) {
                androidx.core.app.ActivityCompat.requestPermissions(activity, getRequiredPermissions(), requestCode);
                return false;
            }
            return true;
        }
        return true;
    }
}
