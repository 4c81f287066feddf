package app.session;

import android.net.Uri;
import android.webkit.ValueCallback;

/**
 * Mutable state shared across one file-chooser request. callback and acceptType start null and
 * handled starts false.
 */
public class FileChooserState {
    public String acceptType = null;
    public boolean handled = false;
    public Uri uri;
    public ValueCallback callback = null;
}
