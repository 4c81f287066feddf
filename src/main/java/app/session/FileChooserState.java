package app.session;

import android.net.Uri;
import android.webkit.ValueCallback;

/**
 * Mutable state shared across one file-chooser request. callback and photoPath start null and
 * uploadAllowed starts false.
 */
public class FileChooserState {
    public String photoPath = null;
    public boolean uploadAllowed = false;
    public Uri uri;
    public ValueCallback callback = null;
}
