/*
 * Creates and stores image files for the app: empty camera target files behind FileProvider URIs,
 * JPEG copies of bitmaps in the shared Pictures collection, and bitmaps decoded from Base64 text.
 * Saving goes through saveBitmapToGallery, which uses MediaStore from Android 10 and a direct file
 * write before that. bitmapToUris and loadBitmapUris wrap it in one-element arrays and turn an
 * IOException into an empty array. The FileProvider authority is the package prefix joined with
 * the file_provider_name string.
 */
package app.util;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.dravevik.android.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageFileHelper {
    private final Context context;

    public ImageFileHelper(Context context) {
        this.context = context;
    }

    /**
     * Creates an empty file named JPEG_<millis>.jpg in the app's external Pictures folder,
     * replacing any file of the same name, and returns its FileProvider URI. Any exception gives
     * null.
     */
    private Uri createCameraUri(Context context) {
        try {
            File imagesFolder = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "");
            imagesFolder.mkdirs();
            String imageFileName = "JPEG_" + System.currentTimeMillis() + ".jpg";
            File image = new File(imagesFolder, imageFileName);
            if (image.exists()) {
                image.delete();
            }
            image.createNewFile();
            return FileProvider.getUriForFile(context, "com.dravevik.android" + context.getString(R.string.file_provider_name), image);
        } catch (Exception ex) {

            return null;
        }
    }

    /**
     * Only builds the URI; the file in the external cache is not created here.
     */
    public static Uri createCacheUri(Context context) {
        File outputImage = new File(context.getExternalCacheDir(), "JPEG_" + System.currentTimeMillis() + ".jpg");
        Uri photoUri = FileProvider.getUriForFile(context, "com.dravevik.android" + context.getString(R.string.file_provider_name), outputImage);
        return photoUri;
    }

    /**
     * From Android 10, a MediaStore row is inserted under Pictures and the JPEG is written through
     * it at quality 100; the returned URI is null when the insert fails. Earlier versions write
     * the file straight into the public Pictures directory and return a FileProvider URI for it.
     */
    private Uri saveBitmapToGallery(Bitmap bitmap) throws IOException {
        OutputStream fos;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            String imgFileName = "JPEG_" + System.currentTimeMillis() + ".jpeg";
            values.put("_display_name", imgFileName);
            values.put("mime_type", "image/jpeg");
            values.put("relative_path", Environment.DIRECTORY_PICTURES);
            Uri uri = this.context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                fos = this.context.getContentResolver().openOutputStream(uri);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                if (fos != null) {
                    fos.close();
                }
            }
            return uri;
        }
        String imagesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
        File image = new File(imagesDir, "JPEG_" + System.currentTimeMillis() + ".jpeg");
        fos = new FileOutputStream(image);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        fos.close();
        return FileProvider.getUriForFile(this.context, "com.dravevik.android" + this.context.getString(R.string.file_provider_name), image);
    }

    public File getCameraImageFile(Context context) {
        Uri uri = createCameraUri(context);
        // The content URI's last segment names the file that createCameraUri made in Pictures.
        if (uri != null && uri.getLastPathSegment() != null) {
            return new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), uri.getLastPathSegment());
        }
        return null;
    }

    public Bitmap decodeBase64Image(String base64PhotoRaw) {
        // Malformed text throws IllegalArgumentException, and bytes that
        // are not an image give a null bitmap.
        byte[] decodedImage = Base64.decode(base64PhotoRaw, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedImage, 0, decodedImage.length);
    }

    /**
     * Returns one saved gallery URI, or an empty array on IOException. The single element can be
     * null when the MediaStore insert fails.
     */
    public Uri[] bitmapToUris(Bitmap bitmap) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        try {
            return new Uri[]{saveBitmapToGallery(bitmap)};
        } catch (IOException e) {

            return new Uri[0];
        }
    }

    /**
     * Reads the image behind the URI, such as a camera shot, and saves a new gallery copy. The
     * returned URI points to that copy, not to the source. An IOException gives an empty array.
     */
    public Uri[] loadBitmapUris(Uri uri) {
        try {
            Uri[] results = new Uri[1];
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.context.getContentResolver(), uri);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
            results[0] = saveBitmapToGallery(bitmap);
            return results;
        } catch (IOException e) {
            e.printStackTrace();
            return new Uri[0];
        }
    }
}
