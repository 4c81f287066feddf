/*
 * Chrome client for the activity's main WebView that handles page progress, fullscreen video,
 * pop-up windows and file uploads. Progress goes to the ProgressListener. A fullscreen view is
 * wrapped in a black container on the window's decor view until onHideCustomView removes it and
 * tells the LoginListener. A pop-up becomes a single child WebView in the web container. File
 * uploads check camera permission, then start a camera-plus-gallery chooser with request code 154;
 * the pending ValueCallback, photo path, camera Uri and upload flag live in the shared
 * FileChooserState, exposed through getters.
 */
package Model.Web;

import Model.DownloadDataFile;

import app.util.ImageFileHelper;
import app.util.KeyboardUtils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import listeners.LoginListener;
import callback.ProgressListener;
import app.bridge.JsBridge;

import app.session.FileChooserState;

import com.dravevik.android.Activities.WebViewActivity;
import com.dravevik.android.R;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.ActivityResultCallback;

import androidx.activity.result.contract.ActivityResultContracts;

import java.io.File;

public class WebViewChromeClient extends WebChromeClient {
    private final WebViewActivity activity;

    private final FileChooserState fileChooserState;
    private final ProgressListener progressListener;
    private LoginListener loginListener;

    private View customView;
    private FrameLayout customViewContainer;
    private WebChromeClient.CustomViewCallback customViewCallback;
    private final FrameLayout container;
    private final ViewGroup rootView;
    private ActivityResultLauncher cameraPermissionLauncher;
    private ActivityResultLauncher imagePickerLauncher;

    private final FrameLayout.LayoutParams fullscreenLayoutParams
            = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT);

    public WebViewChromeClient(
            ViewGroup rootView,
            WebViewActivity activity,
            FileChooserState fileChooserState,
            FrameLayout webContainer,
            ProgressListener progressListener,
            LoginListener loginListener
    ) {
        container = webContainer;
        this.activity = activity;
        this.progressListener = progressListener;
        this.fileChooserState = fileChooserState;
        this.rootView = rootView;
        this.loginListener = loginListener;

        // Launchers must be registered before the activity is started, or
        // registerForActivityResult throws IllegalStateException. This client therefore has to be
        // built early in the activity's life.
        cameraPermissionLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                isGranted -> {
                    // Permission denied
                    if (!isGranted) {
                        // After a denial, a true rationale flag means the user can still be asked,
                        // so a dialog offers a retry. False means further requests will not
                        // prompt, so the user is pointed to settings.
                        if (activity.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                            showCameraRationaleDialog();
                        } else {
                            showPermissionDeniedDialog();
                        }
                    }
                }
        );

        imagePickerLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.GetContent(),
                new ActivityResultCallback<Uri>() {
                    @Override
                    public void onActivityResult(Uri result) {
                        if (result != null) {
                            String imagePath = result.toString();
                        }
                    }
                }
        );
    }

    /**
     * Black frame that hosts the fullscreen video view over the window.
     */
    private static class CustomViewContainer extends FrameLayout {
        public CustomViewContainer(Context context) {
            super(context);
            setBackgroundColor(context.getResources().getColor(android.R.color.black));

            updateLayoutForOrientation(context, context.getResources().getConfiguration().orientation);
        }

        /**
         * Margin values are raw pixels, not dp, so their on-screen size varies with screen
         * density.
         */
        private void updateLayoutForOrientation(Context context, int orientation) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            );


            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Landscape: side margins, no bottom margin
                layoutParams.leftMargin = 120;
                layoutParams.rightMargin = 140;
                layoutParams.bottomMargin = 0;
            } else {
                // Portrait: bottom margin only
                layoutParams.leftMargin = 0;
                layoutParams.rightMargin = 0;
                layoutParams.bottomMargin = 140;
            }

            setLayoutParams(layoutParams);
        }

        @Override
        protected void onConfigurationChanged(@NonNull Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            // Reapplies the margins when the orientation changes while the container is attached.
            updateLayoutForOrientation(getContext(), newConfig.orientation);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Prevent touch events from passing through the video view.
            return true;
        }
    }

    /**
     * The current pop-up WebView created by onCreateWindow, or null when none is open.
     */
    public WebView webView;

    /**
     * Builds the upload chooser. When no app resolves the capture intent, the gallery chooser is
     * returned right away without creating a photo file.
     */
    private Intent createCameraChooserIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(activity.getPackageManager()) == null) {
            return createImageChooserIntent(takePictureIntent);
        }

        // Create the File where the photo should go
        File photoFile = new ImageFileHelper(activity).getCameraImageFile(activity);

        takePictureIntent.putExtra("PhotoPath", fileChooserState.photoPath);

        // Continue only if the File was successfully created
        if (photoFile != null) {
            // For example, a photo file at /data/x/img.jpg is recorded as "file:/data/x/img.jpg".
            // The cache Uri becomes EXTRA_OUTPUT, with read and write grants so the camera app can
            // write the full-size image there.
            fileChooserState.photoPath = "file:" + photoFile.getAbsolutePath();
            // An IllegalArgumentException from createCacheUri is swallowed, leaving the capture
            // intent without an output Uri.
            try {
                fileChooserState.uri = ImageFileHelper.createCacheUri(activity);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileChooserState.uri);
                takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (IllegalArgumentException ex) {
            }
        } else {
            // With no photo file the camera option is dropped and only gallery pickers are
            // offered.
            takePictureIntent = null;
        }

        return createImageChooserIntent(takePictureIntent);
    }

    /**
     * Wraps an image GET_CONTENT picker in ACTION_CHOOSER. A non-null extra is added as an initial
     * intent so it appears alongside the gallery apps; null gives an empty array.
     */
    private Intent createImageChooserIntent(Intent extra){
        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
        galleryIntent.setType("image/*");

        Intent[] initialIntents = extra != null ? new Intent[]{extra} : new Intent[0];
        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, galleryIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE,  activity.getResources().getString(R.string.choose_action));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents);
        return chooserIntent;
    }

    /**
     * Returns true whenever camera permission is already held. uploadAllowed is set only when
     * requestStoragePermission reports that it had to ask, and is otherwise left unchanged.
     * Without camera permission it launches the request and returns false; a later grant does not
     * reopen the chooser by itself.
     */
    private boolean ensureCameraAccess(){
        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            if (requestStoragePermission()) {
                fileChooserState.uploadAllowed = true;
            }
            return true;
        } else {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA);
            return false;
        }
    }

    /**
     * Opens this app's details page in system settings through a package: URI.
     */
    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        activity.startActivity(intent);
    }

    /**
     * OK dismisses and launches the camera permission request again; Cancel only dismisses.
     */
    private void showCameraRationaleDialog() {
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.camera_permission_required))
                .setMessage(activity.getString(R.string.camera_permission_message))
                .setPositiveButton(activity.getString(R.string.ok), (dialog, which) -> {
                    dialog.dismiss();
                    // Retry the permission request
                    cameraPermissionLauncher.launch(Manifest.permission.CAMERA);
                })
                .setNegativeButton(activity.getString(R.string.cancel), (dialog, which) -> dialog.dismiss())
                .create()
                .show();
    }

    private void showPermissionDeniedDialog() {
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.permission_denied_title))
                .setMessage(activity.getString(R.string.permission_denied_message))
                .setPositiveButton(activity.getString(R.string.go_to_settings), (dialog, which) -> {
                    dialog.dismiss();
                    // Open the app settings so the user can grant the permission manually
                    openAppSettings();
                })
                .setNegativeButton(activity.getString(R.string.cancel), (dialog, which) -> dialog.dismiss())
                .create()
                .show();
    }

    // Returns true when the storage permissions had to be requested
    @SuppressLint("InlinedApi")
    public boolean requestStoragePermission() {
        // Checks only WRITE_EXTERNAL_STORAGE but requests it together with READ_EXTERNAL_STORAGE
        // under request code 1. The answer arrives in the activity's onRequestPermissionsResult.
        if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return false;
        } else {
            activity.requestPermissions(new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            }, 1);
            return true;
        }
    }

    public String getPhotoPath(){
        return fileChooserState.photoPath;
    }

    public boolean isCustomViewShowing(){
        return customView != null;
    }

    public ValueCallback getFileCallback(){
        return fileChooserState.callback;
    }

    public void clearWebData(){
        // hide keyboard if opened
        KeyboardUtils.hideKeyboard(activity);
    }

    /**
     * Does nothing without a pop-up. Otherwise it hides and detaches the pop-up, optionally
     * reloads the main WebView, forgets it and hides the keyboard. needToReloadMain is unboxed, so
     * null throws NullPointerException.
     */
    public void removeChildWebView(Boolean needToReloadMain){
        if(webView != null){
            webView.setVisibility(View.GONE);
            container.removeView(webView);
            if(needToReloadMain){
                activity.webView.reload();
            }
            webView = null;
            clearWebData();
        }
    }

    public Uri getCameraUri(){ return fileChooserState.uri; }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // Closing any previous pop-up first keeps at most one child WebView in the container.
        removeChildWebView(false);
        webView = new WebView(activity);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        // The child gets a GamingWebViewClient with this client and the main WebView, plus a
        // JsBridge whose onPageError does nothing.
        webView.setWebViewClient(new GamingWebViewClient(activity, this, activity.webView, new JsBridge() {
            @Override
            public void onPageError() {

            }
        }));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        container.addView(webView);
        ((WebView.WebViewTransport) resultMsg.obj).setWebView(webView);
        // WebView only finishes opening the window once the new WebView is placed in the
        // WebViewTransport and the message is sent back. Returning true says a window was created.
        resultMsg.sendToTarget();
        return true;
    }

    /**
     * Hands the file to the activity's openImageCodeScreen; nothing is downloaded in this method.
     */
    public void startDownload(DownloadDataFile downloadDataFile){
        activity.openImageCodeScreen(downloadDataFile);
    }

    @Override
    public void onHideCustomView() {
        // There is nothing to hide when no custom view is showing.
        if (customView == null)
            return;
        FrameLayout decor = (FrameLayout)activity.getWindow().getDecorView();
        decor.removeView(customViewContainer);
        customViewContainer = null;
        customView = null;
        // The container is removed and the fields cleared before WebView is told the view is
        // hidden. The LoginListener then hears that fullscreen ended.
        customViewCallback.onCustomViewHidden();
        loginListener.onFullscreenExited();
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // newProgress runs from 0 to 100 and is forwarded before the default handling.
        progressListener.onProgressChanged(newProgress);
        super.onProgressChanged(view, newProgress);
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        // Only one custom view is shown at a time: a second request is refused by telling its
        // callback the view is already hidden.
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }

        // Adding to the decor view places the container above all of the activity's content.
        FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
        customViewContainer = new CustomViewContainer(activity);
        customViewContainer.addView(view);
        decor.addView(customViewContainer);

        customView = view;
        customViewCallback = callback;
        super.onShowCustomView(view, callback);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback filePathCallback, FileChooserParams fileChooserParams) {
        // The callback is stored even when access fails and false is returned, which tells WebView
        // this client is not handling the request.
        fileChooserState.callback = filePathCallback;
        boolean ensure = ensureCameraAccess();
        if (ensure){
            Intent chooserIntent = createCameraChooserIntent();
            // The result comes back to the activity's onActivityResult under request code 154.
            activity.startActivityForResult(chooserIntent, 154);
            return true;
        }
        return false;
    }

    public void clearPhotoPath(){
        fileChooserState.photoPath = null;
    }

    public void clearFileCallback(){
        fileChooserState.callback = null;
    }

    public void setUploadAllowed(boolean isUploadAllowed){
        fileChooserState.uploadAllowed = isUploadAllowed;
    }

    public boolean isUploadAllowed(){
        return fileChooserState.uploadAllowed;
    }
}
