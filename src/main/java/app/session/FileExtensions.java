/*
 * Returns the lower-cased text after the last dot, such as png for a.PNG, or pdf when the url is
 * empty or the dot is missing, first or last.
 */
package app.session;

public abstract class FileExtensions {
    public static String getFileExtension(String url) {
        String extension = "pdf";

        if (!url.isEmpty()) {
            int extensionResStart = url.lastIndexOf(".");
            if (extensionResStart > 0 && extensionResStart < url.length() - 1) {
                extension = url.substring(extensionResStart + 1).toLowerCase();
            }
        }

        return extension;
    }
}
