/*
 * Turns the result of a file chooser or camera intent into URIs, using the legacy rules below
 * Android 10 and the newer rules from Android 10 on. Camera shots are read from the given camera
 * URI and copied into the gallery through ImageFileHelper. When no source applies, an empty array
 * is returned.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

public class FileChooserResolver {
    private final Uri cameraUri;
    private final String fallbackUrl;
    private final ImageFileHelper imageHelper;

    public FileChooserResolver(Context context, Uri cameraImageUri, String imageUrl) {
        this.cameraUri = cameraImageUri;
        this.fallbackUrl = imageUrl;
        this.imageHelper = new ImageFileHelper(context);
    }

    /**
     * Below Q, a null intent means the camera URI, or failing that the fallback image URL. An
     * intent with data wins over the camera URI.
     */
    private Uri[] resolveLegacyUris(Intent intent) {
        Uri[] results = new Uri[0];
        if (intent == null) {
            if (this.cameraUri != null) {
                results = this.imageHelper.loadBitmapUris(this.cameraUri);
            } else if (this.fallbackUrl != null) {
                results = new Uri[]{Uri.parse(this.fallbackUrl)};
            }
        } else if (intent.getData() != null) {
            results = new Uri[]{intent.getData()};
        } else if (this.cameraUri != null) {
            results = this.imageHelper.loadBitmapUris(this.cameraUri);
        }

        return results;
    }

    /**
     * From Q, when the intent has no data the camera URI comes first. Next comes a bitmap from the
     * "data" extra, which is saved to the gallery.
     */
    private Uri[] resolveUris(Intent intent) {
        Uri[] results = new Uri[0];
        if (intent == null || intent.getData() == null) {
            if (this.cameraUri != null) {
                results = this.imageHelper.loadBitmapUris(this.cameraUri);
            } else if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("data")) {
                Bitmap bitmap = (Bitmap) intent.getExtras().get("data");
                if (bitmap != null) {
                    results = this.imageHelper.bitmapToUris(bitmap);
                }
            }
        } else {
            results = new Uri[]{intent.getData()};
        }

        return results;
    }

    public Uri[] getUris(Intent intent) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return resolveLegacyUris(intent);
        }
        return resolveUris(intent);
    }
}
